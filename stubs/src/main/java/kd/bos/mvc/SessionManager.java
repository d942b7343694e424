// Stand-in for the host platform: the current session's open pages.
package kd.bos.mvc;
import kd.bos.form.IFormView;
public class SessionManager {
    public static SessionManager getCurrent() { return new SessionManager(); }
    public IFormView getView(String pageId) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}

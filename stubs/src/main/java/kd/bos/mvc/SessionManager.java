// Stand-in for the host platform: the current session's open pages (the store's eb_reportpage rows).
package kd.bos.mvc;

import host.FormView;
import host.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class SessionManager {

    public static SessionManager getCurrent() {
        return new SessionManager();
    }

    /** The view of an open page, or null for a page id the session does not hold. */
    public IFormView getView(String pageId) {
        if (Store.get().find("eb_reportpage", new QFilter("id", "=", pageId)).isEmpty()) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        return new FormView(parameter);
    }
}

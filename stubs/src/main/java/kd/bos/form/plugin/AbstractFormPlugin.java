// Stand-in for the host platform: the base of form plug-ins; the host sets the view, then raises events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void afterBindData(EventObject e) {
    }
}

// Stand-in for the host platform: a form page opened with a show parameter; it records the forms it
// is asked to show.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // This stub only records the parameter for getShownForms, whereas the platform's form view
        // opens the form.
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}

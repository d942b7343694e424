// Stand-in for the host platform: an open form page.
package kd.bos.form;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);
}

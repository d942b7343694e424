// Stand-in for the host platform: a non-main member of a rule formula item.
package kd.epm.eb.common.rule.edit;

public class FormulaMembPojo {

    private String dimNumber;
    private String numberString;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }
}

// Stand-in for the host platform: template variable helpers.
package kd.epm.eb.spread.utils.ReportVar;

public class TemplateVarCommonUtil {

    /** A template quotes a variable by its number with this mark in front, e.g. "$CurVersion". */
    static final String VAR_MARK = "$";

    public static boolean checkIsVar(String memberNumber, String dimensionNumber) {
        return memberNumber != null && memberNumber.startsWith(VAR_MARK);
    }
}

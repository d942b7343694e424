// Stand-in for the host platform: template variable helpers.
package kd.epm.eb.spread.utils.ReportVar;
public class TemplateVarCommonUtil {
    public static boolean checkIsVar(String memberNumber, String dimensionNumber) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}

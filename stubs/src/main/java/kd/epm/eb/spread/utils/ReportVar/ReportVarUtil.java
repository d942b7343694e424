// Stand-in for the host platform: report variable values.
package kd.epm.eb.spread.utils.ReportVar;
import java.util.Map;
import java.util.Set;
public class ReportVarUtil {
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long taskProcessId, String type) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public static void putValue2MapByRule(Map<String, Map<String, Set<String>>> map, String dimension, String varNumber, String memberNumber) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}

// Stand-in for the host platform: the sources of report processes.
package kd.epm.eb.common.reportprocess.service.impl;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
public class ReportProcessQuoteService {
    public static ReportProcessQuoteService getInstance() { return new ReportProcessQuoteService(); }
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> reportProcessIds, Long modelId, boolean onlyValid) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}

// Stand-in for the host platform: the sources of report processes, from the quotes entries of eb_reportprocess rows.
package kd.epm.eb.common.reportprocess.service.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.convert.Convert;

public class ReportProcessQuoteService {

    public static ReportProcessQuoteService getInstance() {
        return new ReportProcessQuoteService();
    }

    /** The quotes of the model's report processes, grouped by source type; quotes carry no validity, so onlyValid changes nothing. */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> reportProcessIds, Long modelId, boolean onlyValid) {
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = new EnumMap<>(ProcessTypeEnum.class);
        for (Map<String, Object> row : Store.get().find("eb_reportprocess", new QFilter("id", "in", reportProcessIds), new QFilter("model", "=", modelId))) {
            for (Object entry : (List<?>) row.getOrDefault("quotes", List.of())) {
                Map<?, ?> quoteRow = (Map<?, ?>) entry;
                ReportProcessQuote quote = new ReportProcessQuote();
                quote.setProcessTypeEnum(ProcessTypeEnum.valueOf((String) quoteRow.get("processtype")));
                quote.setSourceId(Convert.toLong(quoteRow.get("sourceid")));
                quote.setSourceId2(Convert.toLong(quoteRow.get("sourceid2")));
                quote.setSourceId3(Convert.toLong(quoteRow.get("sourceid3")));
                quote.setReportOrTaskIdLong(Convert.toLong(quoteRow.get("reportortaskid")));
                try {
                    quote.setAssignTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) quoteRow.get("assigntime")));
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
                quote.setReportProcessId(Convert.toLong(row.get("id")));
                quotes.computeIfAbsent(quote.getProcessTypeEnum(), key -> new LinkedHashSet<>()).add(quote);
            }
        }
        return quotes;
    }
}

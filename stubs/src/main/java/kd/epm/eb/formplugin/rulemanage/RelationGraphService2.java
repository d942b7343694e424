// Stand-in for the host platform: finds report processes (eb_reportprocess rows) by dimension members.
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.utils.convert.Convert;

public class RelationGraphService2 {

    /** The dimension each member field of a report process belongs to. */
    private static final Map<String, String> MEMBER_FIELDS = new LinkedHashMap<>();
    static {
        MEMBER_FIELDS.put("entity", SysDimensionEnum.Entity.getNumber());
        MEMBER_FIELDS.put("version", SysDimensionEnum.Version.getNumber());
        MEMBER_FIELDS.put("datatype", SysDimensionEnum.DataType.getNumber());
        MEMBER_FIELDS.put("period", SysDimensionEnum.BudgetPeriod.getNumber());
    }

    /**
     * The report processes of the model and business model whose members are the given ones, for each
     * dimension of the map that a process carries, and whose template's dataset holds the given account.
     */
    public static List<ReportProcessPojo> getMatchedReportProcessPojoList(ReportOrTaskPojo pojo, Map<String, String> dimensionAndMemberNumberMap) {
        List<ReportProcessPojo> list = new ArrayList<>();
        Long accountDatasetId = null;
        String accountNumber = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        if (accountNumber != null) {
            DynamicObject account = QueryServiceHelper.queryOne(SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.Account.getNumber()),
                    "dataset", new QFilter[] {new QFilter("model", "=", pojo.getModelIdLong()), new QFilter("number", "=", accountNumber)});
            accountDatasetId = account == null ? null : Convert.toLong(account.get("dataset"));
        }
        for (Map<String, Object> row : Store.get().find("eb_reportprocess", new QFilter("model", "=", pojo.getModelIdLong()),
                new QFilter("bizmodel", "=", pojo.getBusinessModelIdLong()))) {
            Map<?, ?> template = (Map<?, ?>) row.get("template");
            if (accountNumber != null) {
                DynamicObject templateRow = QueryServiceHelper.queryOne("eb_templateentity", "dataset", new QFilter[] {new QFilter("id", "=", template.get("id"))});
                if (accountDatasetId == null || templateRow == null || !Objects.equals(accountDatasetId, Convert.toLong(templateRow.get("dataset")))) {
                    continue;
                }
            }
            List<MemberPojo> members = new ArrayList<>();
            boolean matches = true;
            for (Map.Entry<String, String> field : MEMBER_FIELDS.entrySet()) {
                Map<?, ?> member = (Map<?, ?>) row.get(field.getKey());
                if (member == null) {
                    continue;
                }
                String wanted = dimensionAndMemberNumberMap.get(field.getValue());
                if (wanted != null && !wanted.equals(member.get("number"))) {
                    matches = false;
                    break;
                }
                DimensionPojo dimensionPojo = new DimensionPojo();
                dimensionPojo.setDimensionNumberString(field.getValue());
                MemberPojo memberPojo = new MemberPojo();
                memberPojo.setDimensionPojo(dimensionPojo);
                memberPojo.setMemberIdLong(Convert.toLong(member.get("id")));
                memberPojo.setMemberNameString((String) member.get("name"));
                members.add(memberPojo);
            }
            if (!matches) {
                continue;
            }
            TemplatePojo templatePojo = new TemplatePojo();
            templatePojo.setTemplateIdLong(Convert.toLong(template.get("id")));
            templatePojo.setTemplateNumberString((String) template.get("number"));
            templatePojo.setTemplateNameString((String) template.get("name"));
            ReportProcessPojo processPojo = new ReportProcessPojo();
            processPojo.setReportProcessIdLong(Convert.toLong(row.get("id")));
            processPojo.setTemplatePojo(templatePojo);
            processPojo.setMemberPojoList(members);
            list.add(processPojo);
        }
        return list;
    }
}

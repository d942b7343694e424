// Stand-in for the host platform: business rule queries over the store's eb_bizruleentity rows.
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleService {

    public static RuleService getInstance() {
        return new RuleService();
    }

    public List<RuleDto> getRuleDtos(QFilter filter) {
        List<RuleDto> rules = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_bizruleentity", "id,number,model,bizctrlrange", new QFilter[] {filter})) {
            RuleDto rule = new RuleDto();
            rule.setId(row.getLong("id"));
            rule.setNumber(row.getString("number"));
            rule.setModelId(row.getLong("model"));
            rule.setBizCtrlRangeId(row.getLong("bizctrlrange"));
            rules.add(rule);
        }
        return rules;
    }
}

/*
 * Gives rule classes lazily fetched rule and rule-graph services. Each getter calls getInstance
 * only on its first use on an object, keeps the result in an instance field, and returns that
 * cached value on later calls.
 */
package kd.epm.eb.ai.service.rule;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.olap.impl.bizrule.RuleService;

public abstract class AbstractRule {
    public static final Log log = LogFactory.getLog(AbstractRule.class);


    private RuleService ruleService = null;
    protected RuleService getRuleService() {
        if(ruleService == null){
            ruleService = RuleService.getInstance();
        }
        return ruleService;
    }

    private RuleGraphService graphService = null;
    protected RuleGraphService getGraphService(){
        if(graphService == null){
            graphService = RuleGraphService.getInstance();
        }
        return graphService;
    }

}

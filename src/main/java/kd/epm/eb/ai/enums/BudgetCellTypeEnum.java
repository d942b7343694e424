/*
 * Enumerates three budget cell kinds, aggregated, formula and input, each pairing a fixed code
 * string with a localized label held in a multilingual bridge.
 */
package kd.epm.eb.ai.enums;

import kd.bos.multilang.MultiLangEnumBridge;

public enum BudgetCellTypeEnum {

    /**
     * agg
     */
    AGG("AGG", new MultiLangEnumBridge("聚合", "BudgetCellTypeEnum_0", "epm-eb-ai")),
    /**
     * formula
     */
    RULE("RULE", new MultiLangEnumBridge("公式", "BudgetCellTypeEnum_1", "epm-eb-ai")),
    /**
     * input
     */
    INPUT("INPUT", new MultiLangEnumBridge("录入", "BudgetCellTypeEnum_2", "epm-eb-ai")),

    ;

    private final String number;
    private final MultiLangEnumBridge zh;

    BudgetCellTypeEnum(String number, MultiLangEnumBridge zh) {
        this.number = number;
        this.zh = zh;
    }

    public String getNumber() {
        return this.number;
    }

    public String getZh() {
        // Loads the label through the bridge on every call rather than caching the text.
        return this.zh.loadKDString();
    }
}

/*
 * Groups a cell's type string with the dynamic rule object and the dimension list that describe
 * it; unlike the neighbouring cell classes it carries no JSON annotations.
 */
package kd.epm.eb.ai.pojo;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

public class CellTypePojo {

    /**
     * 单元格的类型: COMPLEX,SINGLE,CALC,FORTH
     */
    private String cellTypeString;

    /**
     * 动态单元格的信息
     */
    private ReportShowBizRuleBo reportShowBizRuleBo;

    /**
     * 数据单元格的维度信息
     */
    private List<Dimension> dimensionList;


    public String getCellTypeString() {
        return cellTypeString;
    }

    public CellTypePojo setCellTypeString(String cellTypeString) {
        this.cellTypeString = cellTypeString;
        return this;
    }

    public ReportShowBizRuleBo getReportShowBizRuleBo() {
        return reportShowBizRuleBo;
    }

    /**
     * Either extra field may stay null, and nothing here ties which one is filled to the type
     * string, so readers must check for null.
     */
    public CellTypePojo setReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        this.reportShowBizRuleBo = reportShowBizRuleBo;
        return this;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public CellTypePojo setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
        return this;
    }
}

/*
 * Caches one template's structure: its id string, the report structure result, three dimension
 * item lists kept apart under the page, hide and rowcol names, and a map from string key to a set
 * of strings. Every setter returns this, so a cache entry can be assembled in one chained
 * expression, and no field has a default, so each stays null until set.
 */
package kd.epm.eb.ai.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.ReportStructureRs;

public class TemplateStructureCachePojo {

    private String templateIdString;

    private ReportStructureRs reportStructureRs;

    private List<DimsItem> pageDimsItemList;
    private List<DimsItem> hideDimsItemList;
    private List<DimsItem> rowcolDimsItemList;

    /**
     * Values are sets, so adding the same member string twice under one key keeps a single copy; a
     * caller that iterates must handle a null or missing entry.
     */
    private Map<String, Set<String>> dimAndMemberStringMap;

    public String getTemplateIdString() {
        return templateIdString;
    }

    public TemplateStructureCachePojo setTemplateIdString(String templateIdString) {
        this.templateIdString = templateIdString;
        return this;
    }

    public ReportStructureRs getReportStructureRs() {
        return reportStructureRs;
    }

    public TemplateStructureCachePojo setReportStructureRs(ReportStructureRs reportStructureRs) {
        this.reportStructureRs = reportStructureRs;
        return this;
    }

    public List<DimsItem> getPageDimsItemList() {
        return pageDimsItemList;
    }

    public TemplateStructureCachePojo setPageDimsItemList(List<DimsItem> pageDimsItemList) {
        this.pageDimsItemList = pageDimsItemList;
        return this;
    }

    public List<DimsItem> getHideDimsItemList() {
        return hideDimsItemList;
    }

    public TemplateStructureCachePojo setHideDimsItemList(List<DimsItem> hideDimsItemList) {
        this.hideDimsItemList = hideDimsItemList;
        return this;
    }

    public List<DimsItem> getRowcolDimsItemList() {
        return rowcolDimsItemList;
    }

    public TemplateStructureCachePojo setRowcolDimsItemList(List<DimsItem> rowcolDimsItemList) {
        this.rowcolDimsItemList = rowcolDimsItemList;
        return this;
    }

    public Map<String, Set<String>> getDimAndMemberStringMap() {
        return dimAndMemberStringMap;
    }

    public TemplateStructureCachePojo setDimAndMemberStringMap(Map<String, Set<String>> dimAndMemberStringMap) {
        this.dimAndMemberStringMap = dimAndMemberStringMap;
        return this;
    }
}

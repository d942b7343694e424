/*
 * Holds a trace response made of two lists, the full cell relations and the cell matches, each
 * serialized by Jackson under its field name. The setters store the given lists as they are and
 * return this for chaining.
 */
package kd.epm.eb.ai.vo.data.trace.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.eb.ai.vo.dataqueryortrace.rs.BaseRsOrChildItemPojo;

public class DataTraceRs {

    @JsonProperty("fullCellRelationList")
    private List<BaseRsOrChildItemPojo> fullCellRelationList;

    @JsonProperty("cellMatchList")
    private List<CellMatch> cellMatchList;

    public List<BaseRsOrChildItemPojo> getFullCellRelationList() {
        return fullCellRelationList;
    }

    public DataTraceRs setFullCellRelationList(List<BaseRsOrChildItemPojo> fullCellRelationList) {
        this.fullCellRelationList = fullCellRelationList;
        return this;
    }

    public List<CellMatch> getCellMatchList() {
        return cellMatchList;
    }

    public DataTraceRs setCellMatchList(List<CellMatch> cellMatchList) {
        this.cellMatchList = cellMatchList;
        return this;
    }
}

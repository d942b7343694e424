/*
 * Holds one item of a trace request. Jackson reads and writes each field under the JSON key of the
 * same name, and the setters return this so calls can be chained. The numbers are boxed, so a key
 * missing from the JSON stays null; nothing here checks the values or fills in defaults.
 */
package kd.epm.eb.ai.vo.data.trace.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.eb.ai.pojo.DimAndMember;

public class DataTraceItemRq {

    @JsonProperty("traceLevel")
    private Integer traceLevel;

    @JsonProperty("maxCellSize")
    private Integer maxCellSize;

    @JsonProperty("traceDim")
    private String traceDim;

    /**
     * The setter keeps the list it is given rather than a copy, so later changes to that list show
     * up here.
     */
    @JsonProperty("dimAndMemberList")
    private List<DimAndMember> dimAndMemberList;

    public Integer getTraceLevel() {
        return traceLevel;
    }

    public DataTraceItemRq setTraceLevel(Integer traceLevel) {
        this.traceLevel = traceLevel;
        return this;
    }

    public Integer getMaxCellSize() {
        return maxCellSize;
    }

    public DataTraceItemRq setMaxCellSize(Integer maxCellSize) {
        this.maxCellSize = maxCellSize;
        return this;
    }

    public String getTraceDim() {
        return traceDim;
    }

    public DataTraceItemRq setTraceDim(String traceDim) {
        this.traceDim = traceDim;
        return this;
    }

    public List<DimAndMember> getDimAndMemberList() {
        return dimAndMemberList;
    }

    public DataTraceItemRq setDimAndMemberList(List<DimAndMember> dimAndMemberList) {
        this.dimAndMemberList = dimAndMemberList;
        return this;
    }
}

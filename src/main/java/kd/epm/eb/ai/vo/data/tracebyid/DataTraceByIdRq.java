/*
 * Holds a trace request for one id within a session. Unlike DataTraceRq it has no item list and no
 * trace dimension: the level, cell limit and member list sit at the top level, next to a display
 * mode and a query type. Jackson binds each field to the JSON key of the same name, and the
 * setters return this so calls can be chained. All fields are boxed or references, so missing keys
 * stay null, and nothing here checks them.
 */
package kd.epm.eb.ai.vo.data.tracebyid;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.eb.ai.pojo.DimAndMember;

public class DataTraceByIdRq {

    @JsonProperty("sessionId")
    private String sessionId;

    /**
     * A free-form string; this class does not check its format.
     */
    @JsonProperty("id")
    private String id;

    /**
     * Boxed, so a request without this key leaves it null rather than 0.
     */
    @JsonProperty("traceLevel")
    private Integer traceLevel;

    @JsonProperty("maxCellSize")
    private Integer maxCellSize;

    @JsonProperty("dimAndMemberList")
    private List<DimAndMember> dimAndMemberList;

    @JsonProperty("showType")
    private String showType;

    /**
     * Kept as plain text; no allowed values are enforced here.
     */
    @JsonProperty("queryType")
    private String queryType;

    public String getSessionId() {
        return sessionId;
    }

    public DataTraceByIdRq setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getId() {
        return id;
    }

    public DataTraceByIdRq setId(String id) {
        this.id = id;
        return this;
    }

    public Integer getTraceLevel() {
        return traceLevel;
    }

    public DataTraceByIdRq setTraceLevel(Integer traceLevel) {
        this.traceLevel = traceLevel;
        return this;
    }

    public Integer getMaxCellSize() {
        return maxCellSize;
    }

    public DataTraceByIdRq setMaxCellSize(Integer maxCellSize) {
        this.maxCellSize = maxCellSize;
        return this;
    }

    public List<DimAndMember> getDimAndMemberList() {
        return dimAndMemberList;
    }

    public DataTraceByIdRq setDimAndMemberList(List<DimAndMember> dimAndMemberList) {
        this.dimAndMemberList = dimAndMemberList;
        return this;
    }

    public String getShowType() {
        return showType;
    }

    public DataTraceByIdRq setShowType(String showType) {
        this.showType = showType;
        return this;
    }

    public String getQueryType() {
        return queryType;
    }

    public DataTraceByIdRq setQueryType(String queryType) {
        this.queryType = queryType;
        return this;
    }
}

/*
 * Locates a cell by model number, dataset number and its members, given either as the data map
 * from dimension number to member number or as a list of DimAndMember entries. Parts that a
 * showType letter hides are null here, and NON_NULL drops them from the JSON.
 */
package kd.epm.eb.ai.vo.dataqueryortrace.rs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import kd.epm.eb.ai.pojo.DimAndMember;

/**
 * 单元格路径
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Path {

    /**
     * 体系编码
     */
    @JsonProperty("modelNumber")
    private String modelNumber;

    /**
     * 数据集编码
     */
    @JsonProperty("datasetNumber")
    private String datasetNumber;

    /**
     * 维度编码和成员编码
     */
    @JsonProperty("data")
    private Map<String, String> data;

    /**
     * 维度成员列表
     */
    @JsonProperty("dimAndMemberList")
    private List<DimAndMember> dimAndMemberList;

    public String getModelNumber() {
        return modelNumber;
    }

    public Path setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public String getDatasetNumber() {
        return datasetNumber;
    }

    public Path setDatasetNumber(String datasetNumber) {
        this.datasetNumber = datasetNumber;
        return this;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * One map names every dimension of one cell, for example
     * {"Entity":"E011","Account":"A300",...}, unlike the request's list of one-entry maps; the map
     * is kept as given, not copied.
     */
    public Path setData(Map<String, String> data) {
        this.data = data;
        return this;
    }

    public List<DimAndMember> getDimAndMemberList() {
        return dimAndMemberList;
    }

    public Path setDimAndMemberList(List<DimAndMember> dimAndMemberList) {
        this.dimAndMemberList = dimAndMemberList;
        return this;
    }
}

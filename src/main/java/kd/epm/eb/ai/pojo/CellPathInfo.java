/*
 * Locates one cell as JSON: a map from dimension code to member code, plus the codes of the
 * dataset and model it belongs to.
 */
package kd.epm.eb.ai.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class CellPathInfo {


    /**
     * 维度和成员编码
     */
    @JsonProperty("data")
    private Map<String, String> data;

    /**
     * 所属数据集的编码
     */
    @JsonProperty("datasetNumber")
    private String datasetNumber;

    /**
     * 所属模型编码
     */
    @JsonProperty("modelNumber")
    private String modelNumber;

    public Map<String, String> getData() {
        return data;
    }

    /**
     * The map is kept by reference with one member per dimension key; putting the same dimension
     * in twice keeps only the last member.
     */
    public CellPathInfo setData(Map<String, String> data) {
        this.data = data;
        return this;
    }

    public String getDatasetNumber() {
        return datasetNumber;
    }

    public CellPathInfo setDatasetNumber(String datasetNumber) {
        this.datasetNumber = datasetNumber;
        return this;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public CellPathInfo setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }
}

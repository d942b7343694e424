/*
 * Carries one data query or trace request read from JSON: the model and dataset to read, a list of
 * dimension and member entries that picks the cells, and the trace depth, cell budget and trace
 * dimension. It only holds values; nothing here checks them or fills in the defaults the field
 * comments give for null or blank.
 */
package kd.epm.eb.ai.vo.dataqueryortrace.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * 取数下钻请求
 */
public class DataQueryOrTraceRq {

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
     * 维度编码和成员编码组合
     */
    @JsonProperty("data")
    private List<Map<String, String>> data;

    /**
     * 追踪层级; null means 0
     */
    @JsonProperty("traceLevel")
    private Integer traceLevel;

    /**
     * 最大单元格数; null or at most 1 means no cell budget
     */
    @JsonProperty("maxCellSize")
    private Integer maxCellSize;

    /**
     * 追踪维度; blank means every aggregation dimension
     */
    @JsonProperty("traceDim")
    private String traceDim;

    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * Every setter returns this, so a request can be built in one chained expression.
     */
    public DataQueryOrTraceRq setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public String getDatasetNumber() {
        return datasetNumber;
    }

    public DataQueryOrTraceRq setDatasetNumber(String datasetNumber) {
        this.datasetNumber = datasetNumber;
        return this;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    /**
     * The list is kept as given, not copied, so later changes to the caller's list show in the
     * request.
     */
    public DataQueryOrTraceRq setData(List<Map<String, String>> data) {
        this.data = data;
        return this;
    }

    public Integer getTraceLevel() {
        return traceLevel;
    }

    public DataQueryOrTraceRq setTraceLevel(Integer traceLevel) {
        this.traceLevel = traceLevel;
        return this;
    }

    public Integer getMaxCellSize() {
        return maxCellSize;
    }

    public DataQueryOrTraceRq setMaxCellSize(Integer maxCellSize) {
        this.maxCellSize = maxCellSize;
        return this;
    }

    public String getTraceDim() {
        return traceDim;
    }

    public DataQueryOrTraceRq setTraceDim(String traceDim) {
        this.traceDim = traceDim;
        return this;
    }
}

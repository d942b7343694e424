/*
 * Describes one model by four JSON-mapped strings, id, name, number and description, with setters
 * that return the instance so an entry for a ModelRs list can be built in one chained expression.
 */
package kd.epm.eb.ai.vo.model.query.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 模型基础信息的返回值vo
 */

public class ModelItem {

    /**
     * 模型ID
     */
    @JsonProperty(value = "modelId")
    private String modelId;

    /**
     * 模型名称
     */
    @JsonProperty(value = "modelName")
    private String modelName;

    /**
     * 模型编码
     */
    @JsonProperty(value = "modelNumber")
    private String modelNumber;

    /**
     * 模型描述
     */

    @JsonProperty(value = "modelDescription")
    private String modelDescription;

    /**
     * modelId is kept as a string, so any numeric value arrives and leaves as text without
     * conversion.
     */
    public String getModelId() {
        return modelId;
    }

    public ModelItem setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public String getModelName() {
        return modelName;
    }

    public ModelItem setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public ModelItem setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    /**
     * Nothing here rejects a null or empty description; it is stored exactly as given.
     */
    public String getModelDescription() {
        return modelDescription;
    }

    public ModelItem setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
        return this;
    }
}

/*
 * Carries a request to pick members of one dimension through an F7 selector: the model, the
 * dimension and a template ID, on top of the fields inherited from F7BaseDataRq.
 */
package kd.epm.eb.ai.vo.dimension.members.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.eb.ai.vo.kwc.rq.F7BaseDataRq;

/**
 * F7选择维度成员的请求参数
 */
public class DimAndMemberF7Rq extends F7BaseDataRq {

    /**
     * 体系编码
     */
    @JsonProperty("modelNumber")
    private String modelNumber;

    /**
     * 维度编码
     */
    @JsonProperty("dimNumber")
    private String dimNumber;

    /**
     * 模板ID
     */
    @JsonProperty("templateId")
    private String templateId;

    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * These setters return DimAndMemberF7Rq, so they chain with each other without a cast.
     */
    public DimAndMemberF7Rq setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public DimAndMemberF7Rq setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
        return this;
    }

    public String getTemplateId() {
        return templateId;
    }

    public DimAndMemberF7Rq setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }
}

/*
 * Carries a template query: the model number, the user ID and a list of DimAndMember entries. It
 * only holds these values; nothing here checks that they are present.
 */
package kd.epm.eb.ai.vo.template.query.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.eb.ai.pojo.DimAndMember;

/**
 * 模板查询的请求参数
 */
public class TemplateQueryRq {

    /**
     * 体系编码
     */
    @JsonProperty("modelNumber")
    private String modelNumber;

    /**
     * 用户ID
     */
    @JsonProperty("userId")
    private String userId;

    /**
     * 维度成员组合
     */
    @JsonProperty("dimAndMemberList")
    private List<DimAndMember> dimAndMemberList;

    public String getModelNumber() {
        return modelNumber;
    }

    public TemplateQueryRq setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public TemplateQueryRq setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public List<DimAndMember> getDimAndMemberList() {
        return dimAndMemberList;
    }

    /**
     * The list is kept as given, not copied, so later changes to it show in the request.
     */
    public TemplateQueryRq setDimAndMemberList(List<DimAndMember> dimAndMemberList) {
        this.dimAndMemberList = dimAndMemberList;
        return this;
    }
}

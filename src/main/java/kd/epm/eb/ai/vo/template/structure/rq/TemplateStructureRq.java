/*
 * Asks for the structure of one template, given by its ID, together with a list of DimAndMember
 * entries.
 */
package kd.epm.eb.ai.vo.template.structure.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.eb.ai.pojo.DimAndMember;

/**
 * 模板结构查询的请求参数
 */
public class TemplateStructureRq {

    /**
     * 模板ID
     */
    @JsonProperty("templateId")
    private String templateId;

    /**
     * 维度成员组合
     */
    @JsonProperty("dimAndMemberList")
    private List<DimAndMember> dimAndMemberList;

    public String getTemplateId() {
        return templateId;
    }

    public TemplateStructureRq setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public List<DimAndMember> getDimAndMemberList() {
        return dimAndMemberList;
    }

    /**
     * The list is kept as given, not copied, so later changes to the caller's list show in the
     * request.
     */
    public TemplateStructureRq setDimAndMemberList(List<DimAndMember> dimAndMemberList) {
        this.dimAndMemberList = dimAndMemberList;
        return this;
    }
}

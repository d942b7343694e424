package kd.epm.eb.ai.service;

import java.util.List;
import java.util.Map;

import kd.epm.eb.ai.pojo.CellRelationNode;
import kd.epm.eb.ai.pojo.CellRelationPojo;
import kd.epm.eb.ai.pojo.EpmMcpTemplate;
import kd.epm.eb.ai.pojo.EpmToolSessionCachePojo;
import kd.epm.eb.ai.pojo.TemplateStructureResultPojo;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;

public interface EpmToolService {

    /**
     * 方法描述 模板id获取结构
     *
     * @param templateId 模版id
     * @param modelId 模型id
     * @return java.util.List
     */
    List<DimsItem> queryTemplateStructureByTemplateId(String templateId,String modelId);

    /**
     * 方法描述  获取单元格关联关系
     *
     * @param dim 维度
     * @param memberMap 成员map key维度number，value维度id [{"ZB":"01"},{"Account":"600001"}]
     * @return kd.epm.eb.ai.pojo.CellRelationNode
     */
    CellRelationNode getCellRelationNodeByDimAndMemberMap(String modelId, String dim, Map<String,String> memberMap);


    /**
     * 方法描述 获取单元格节点关联关系
     *
     * @param dim 维度
     * @param memberId 需要请求的成员id
     * @return kd.epm.eb.ai.pojo.CellRelationNode
     */
    CellRelationNode getCellRelationNodeByIdAndParentId(String modelId, String dim, String memberId);

    List <EpmMcpTemplate> queryTemplateList(String modelId);

    TemplateStructureResultPojo queryTemplateStructureByTemplateIdList (String modelId, List <String> templateIds);

    CellRelationPojo getCellRelationPojoByDimAndMemberMapList (String modelId, String dimNum, List<Map<String,String>> memberNumberMapList);

    CellRelationPojo getCellRelationPojoByIdAndParentId (String modelId, String dimNum, String memberId);

    CellRelationPojo getCellRelationByModelDimAndMemberMapList(String modelId, String dimNum, List<Map<String, String>> memberNumberMapList);
    EpmToolSessionCachePojo getEpmToolSessionCachePojo(String threadId);
}

/*
 * Tool-facing queries over planning templates and cell relations, most of them keyed by a session
 * id passed first. It lists templates by name, returns structure for one or several templates, and
 * resolves cell relations either from dimension-to-member maps or from a node id and its parent
 * id. Single-map variants return one CellRelationNode, while list variants return a
 * CellRelationPojo.
 */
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
     * @param sessionId 会话id
     * @param templateId 模版id
     * @return java.util.List
     */
    List<DimsItem> queryTemplateStructureByTemplateId(String sessionId,String templateId);

    /**
     * 方法描述  获取单元格关联关系
     *
     * @param templateId 模版id
     * @param dimAndMemberMap 成员map key维度number，value维度id [{"ZB":"01"},{"Account":"600001"}]
     * @return kd.epm.eb.ai.pojo.CellRelationNode
     */
    CellRelationNode getCellRelationNodeByDimAndMemberMap(String sessionId, String templateId, Map<String,String> dimAndMemberMap);


    /**
     * 方法描述 获取单元格节点关联关系
     *
     * @param id 需要请求的节点id
     * @param parentId 父节点id
     * @return kd.epm.eb.ai.pojo.CellRelationNode
     */
    CellRelationNode getCellRelationNodeByIdAndParentId(String sessionId, String id, String parentId);

    /**
     * The only query that takes no session id.
     */
    List <EpmMcpTemplate> queryTemplateList(String name);

    /**
     * Batch form of the single-template structure query, returning one combined result for all
     * listed ids.
     */
    TemplateStructureResultPojo queryTemplateStructureByTemplateIdList (String sessionId, List <String> templateIdList);

    CellRelationPojo getCellRelationPojoByDimAndMemberMapList (String sessionId, String templateId, List<Map<String,String>> dimAndMemberMapList);

    CellRelationPojo getCellRelationPojoByIdAndParentId (String sessionId, String id, String parentId);

    /**
     * Takes a model number instead of a template id.
     */
    CellRelationPojo getCellRelationByModelDimAndMemberMapList(String sessionId, String modelNumber, List<Map<String, String>> dimAndMemberMapList);
    /**
     * Returns the cache object held for the given session id.
     */
    EpmToolSessionCachePojo getEpmToolSessionCachePojo(String sessionId);
}

/*
 * Contract for the chat BI operations, each taking a loose parameter map and returning a typed
 * result: a global id string, a model query, member matching, template lookup, template structure,
 * and data tracing for a whole trace or a single node. The interface fixes no map keys; each
 * implementation decides what it reads.
 */
package kd.epm.eb.ai.service;

import java.util.Map;

import kd.epm.eb.ai.vo.data.trace.rs.DataTraceRs;
import kd.epm.eb.ai.vo.matchmember.rs.MemberMatchRs;
import kd.epm.eb.ai.vo.model.query.rs.ModelRs;
import kd.epm.eb.ai.vo.template.query.rs.TemplateQueryRs;
import kd.epm.eb.ai.vo.template.structure.rs.TemplateStructureRs;

/**
 * Its methods match EbCharbiRestfulService by name but return typed result objects instead of raw
 * maps, and it has no dimension member query.
 */
public interface BgmChatbiService  {


    /**
     * 方法描述 业务id
     *
     * @param parameter 对象param
     * @return java.lang.String
     */
    String globalIdCreate (Map<String, Object> parameter);

    /**
     * 方法描述 业务建模
     *
     * @param parameter 对象
     * @return kd.epm.eb.ai.vo.model.query.rs.ModelRs
     */
    ModelRs modelQuery (Map<String, Object> parameter);

    /**
     * 方法描述 成员匹配
     *
     * @param parameter 对象
     * @return kd.epm.eb.ai.vo.matchmember.rs.MemberMatchRs
     */
    MemberMatchRs memberMatch (Map<String, Object> parameter);

    /**
     * 方法描述 模版匹配
     *
     * @param parameter 对象
     * @return kd.epm.eb.ai.vo.template.query.rs.TemplateQueryRs
     */
    TemplateQueryRs templateQuery (Map<String, Object> parameter);

    /**
     * 方法描述 模版结构查询
     *
     * @param parameter 对象
     * @return kd.epm.eb.ai.vo.template.structure.rs.TemplateStructureRs
     */
    TemplateStructureRs templateStructureQuery (Map<String, Object> parameter);

    /**
     * 方法描述 数据追溯
     *
     * @param parameter 对象
     * @return kd.epm.eb.ai.vo.data.trace.rs.DataTraceRs
     */
    DataTraceRs dataTrace (Map<String, Object> parameter);

    /**
     * 方法描述 数据节点追溯
     *
     * @param parameter 对象
     * @return kd.epm.eb.ai.vo.data.trace.rs.DataTraceRs
     */
    DataTraceRs dataNodeTrace (Map<String, Object> parameter);
}

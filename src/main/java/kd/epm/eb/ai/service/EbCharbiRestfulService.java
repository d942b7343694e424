/*
 * Map-in, map-out form of the chat BI operations: id creation, model query, member matching,
 * template query and structure, data and data-node tracing, plus a dimension member query. Every
 * method takes and returns an untyped Map<String, Object>, so key names and value types are agreed
 * between caller and implementation rather than checked by the compiler.
 */
package kd.epm.eb.ai.service;

import java.util.Map;

/**
 * The public modifiers are redundant on interface methods; all eight methods are public either
 * way.
 */
public interface EbCharbiRestfulService {


    /**
     * 方法描述 业务id
     *
     * @param parameter 对象param
     * @return java.util.Map
     */
    public Map<String, Object> globalIdCreate (Map<String, Object> parameter);

    /**
     * 方法描述 业务建模
     *
     * @param parameter 对象
     * @return java.util.Map
     */
    public Map<String, Object> modelQuery (Map<String, Object> parameter);

    /**
     * 方法描述 成员匹配
     *
     * @param parameter 对象
     * @return java.util.Map
     */
    public Map<String, Object> memberMatch (Map<String, Object> parameter);

    /**
     * 方法描述 模版匹配
     *
     * @param parameter 对象
     * @return java.util.Map
     */
    public Map<String, Object> templateQuery (Map<String, Object> parameter);

    /**
     * 方法描述 模版结构查询
     *
     * @param parameter 对象
     * @return java.util.Map
     */
    public Map<String, Object> templateStructureQuery (Map<String, Object> parameter);

    /**
     * 方法描述 数据追溯
     *
     * @param parameter 对象
     * @return java.util.Map
     */
    public Map<String, Object> dataTrace (Map<String, Object> parameter);

    /**
     * 方法描述 数据节点追溯
     *
     * @param parameter 对象
     * @return java.util.Map
     */
    public Map<String, Object> dataNodeTrace (Map<String, Object> parameter);

    /**
     * 方法描述 查询维度成员
     *
     * @param parameter 对象
     * @return java.util.Map
     */
    Map<String, Object> queryDimensionMembers(Map<String, Object> parameter );
}

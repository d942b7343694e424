/*
 * Holds a session snapshot shaped like a graph: a list of edges, nodes looked up by key, and a
 * string-to-string id mapping, all set through setters that return this for chaining.
 */
package kd.epm.eb.ai.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.ai.vo.dataqueryortrace.rs.BaseRsOrChildItemPojo;
import kd.epm.eb.common.pojo.EdgePojo;

public class BgmChatbiSessionCachePojo {

    /**
     * 边集
     */
    private List<EdgePojo> edgePojoList;

    /**
     * 键和节点信息对照关系
     */
    private Map<String, BaseRsOrChildItemPojo> baseRsOrChildItemPojoMap;

    /**
     * 单元格数据id和数据id对照关系
     */
    private Map<String, String> keyIdMap;

    public List<EdgePojo> getEdgePojoList() {
        return edgePojoList;
    }

    public BgmChatbiSessionCachePojo setEdgePojoList(List<EdgePojo> edgePojoList) {
        this.edgePojoList = edgePojoList;
        return this;
    }

    public Map<String, BaseRsOrChildItemPojo> getBaseRsOrChildItemPojoMap() {
        return baseRsOrChildItemPojoMap;
    }

    public BgmChatbiSessionCachePojo setBaseRsOrChildItemPojoMap(Map<String, BaseRsOrChildItemPojo> baseRsOrChildItemPojoMap) {
        this.baseRsOrChildItemPojoMap = baseRsOrChildItemPojoMap;
        return this;
    }

    public Map<String, String> getKeyIdMap() {
        return keyIdMap;
    }

    /**
     * The map is stored as given, so a later change made through the caller's reference shows up
     * here too; passing null makes getKeyIdMap return null.
     */
    public BgmChatbiSessionCachePojo setKeyIdMap(Map<String, String> keyIdMap) {
        this.keyIdMap = keyIdMap;
        return this;
    }
}

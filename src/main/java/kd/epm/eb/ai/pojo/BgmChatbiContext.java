/*
 * Carries the state of one chatbi pass as three references set through chained setters: the full
 * expanded node list, the same kind of nodes grouped under string keys, and current nodes looked
 * up by string key. Nothing is copied, so every getter hands back the very collection that was
 * set, and each field stays null until its setter runs.
 */
package kd.epm.eb.ai.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.ai.vo.dataqueryortrace.rs.BaseRsOrChildItemPojo;

/**
 * 预展开总节点列表、
 * 根据聚合维度tiledFullShowBaseRsOrChildItemPojoListMap分组的主数据节点和指标节点
 * 当前单元格
 */
public class BgmChatbiContext {

    private List<BaseRsOrChildItemPojo> fullCellRelationNodeList;
    /**
     * Each key maps to a whole list, so one key can hold several nodes, and get returns null for a
     * key that was never grouped.
     */
    private Map<String, List<BaseRsOrChildItemPojo>> tiledFullShowBaseRsOrChildItemPojoListMap;
    private Map<String, BaseRsOrChildItemPojo> currentBaseRsOrChildItemPojoMap;


    public List<BaseRsOrChildItemPojo> getFullCellRelationNodeList() {
        return fullCellRelationNodeList;
    }

    public BgmChatbiContext setFullCellRelationNodeList(List<BaseRsOrChildItemPojo> fullCellRelationNodeList) {
        this.fullCellRelationNodeList = fullCellRelationNodeList;
        return this;
    }

    public Map<String, List<BaseRsOrChildItemPojo>> getTiledFullShowBaseRsOrChildItemPojoListMap() {
        return tiledFullShowBaseRsOrChildItemPojoListMap;
    }

    public BgmChatbiContext setTiledFullShowBaseRsOrChildItemPojoListMap(Map<String, List<BaseRsOrChildItemPojo>> tiledFullShowBaseRsOrChildItemPojoListMap) {
        this.tiledFullShowBaseRsOrChildItemPojoListMap = tiledFullShowBaseRsOrChildItemPojoListMap;
        return this;
    }

    public Map<String, BaseRsOrChildItemPojo> getCurrentBaseRsOrChildItemPojoMap() {
        return currentBaseRsOrChildItemPojoMap;
    }

    public BgmChatbiContext setCurrentBaseRsOrChildItemPojoMap(Map<String, BaseRsOrChildItemPojo> currentBaseRsOrChildItemPojoMap) {
        this.currentBaseRsOrChildItemPojoMap = currentBaseRsOrChildItemPojoMap;
        return this;
    }
}

/*
 * Session cache for the tool layer: the full cell node list, cell locations by id, and cached
 * template structures by string key. The constructor fills each field with an empty collection of
 * initial capacity 16, so the getters of a fresh instance return no null.
 */
package kd.epm.eb.ai.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpmToolSessionCachePojo {

    private List<CellRelationNode> fullCellRelationNodeList;

    private Map<String, CellPathInfo> idCellMap;

    private Map<String, TemplateStructureCachePojo> templateStructureCachePojoMap;


    public EpmToolSessionCachePojo() {
        this.fullCellRelationNodeList = new ArrayList<>(16);
        this.idCellMap = new HashMap<>(16);
        this.templateStructureCachePojoMap = new HashMap<>(16);
    }

    public Map<String, CellPathInfo> getIdCellMap() {
        return idCellMap;
    }

    /**
     * Unlike setTemplateStructureCachePojoMap this setter returns void and cannot be chained;
     * passing null here undoes the non-null start the constructor gives.
     */
    public void setIdCellMap(Map<String, CellPathInfo> idCellMap) {
        this.idCellMap = idCellMap;
    }

    public List<CellRelationNode> getFullCellRelationNodeList() {
        return fullCellRelationNodeList;
    }

    public void setFullCellRelationNodeList(List<CellRelationNode> fullCellRelationNodeList) {
        this.fullCellRelationNodeList = fullCellRelationNodeList;
    }

    public Map<String, TemplateStructureCachePojo> getTemplateStructureCachePojoMap() {
        return templateStructureCachePojoMap;
    }

    public EpmToolSessionCachePojo setTemplateStructureCachePojoMap(Map<String, TemplateStructureCachePojo> templateStructureCachePojoMap) {
        this.templateStructureCachePojoMap = templateStructureCachePojoMap;
        return this;
    }
}

/*
 * Bundles three views of cell relations: the full node tree list, a flat list of id and parent id
 * pairs, and a map from id to cell location. Each setter replaces one view on its own, so nothing
 * keeps the three in step and a caller that changes one must update the others.
 */
package kd.epm.eb.ai.pojo;

import java.util.List;
import java.util.Map;

public class CellRelationPojo {

    /**
     * 单元格的全集关联关系
     */
   private List<CellRelationNode> fullCellRelationNodeList;

    /**
     * 单元格id与父id之间的关联关系
     */
    private List<CellIdAndParentIdPojo> cellIdAndParentIdPojoList;

    /**
     * id与Cell信息的对照关系
     */
    private Map<String, CellPathInfo> idCellMap;


    public List<CellRelationNode> getFullCellRelationNodeList() {
        return fullCellRelationNodeList;
    }

    public CellRelationPojo setFullCellRelationNodeList(List<CellRelationNode> fullCellRelationNodeList) {
        this.fullCellRelationNodeList = fullCellRelationNodeList;
        return this;
    }

    public List<CellIdAndParentIdPojo> getCellIdAndParentIdPojoList() {
        return cellIdAndParentIdPojoList;
    }

    public CellRelationPojo setCellIdAndParentIdPojoList(List<CellIdAndParentIdPojo> cellIdAndParentIdPojoList) {
        this.cellIdAndParentIdPojoList = cellIdAndParentIdPojoList;
        return this;
    }

    /**
     * Returns the stored map itself, not a copy, or null if setIdCellMap was never called.
     */
    public Map<String, CellPathInfo> getIdCellMap() {
        return idCellMap;
    }

    public CellRelationPojo setIdCellMap(Map<String, CellPathInfo> idCellMap) {
        this.idCellMap = idCellMap;
        return this;
    }
}

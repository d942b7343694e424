/*
 * Result of matching a cell to a data node, read and written as JSON under the keys exist, id and
 * parentId.
 */
package kd.epm.eb.ai.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 *
 * 单元格匹配结果
 */
public class CellMatchResult {

    /**
     *
     * true表示匹配成功
     */
    @JsonProperty("exist")
    private Boolean exist;

    /**
     * 数据节点idString
     */
    @JsonProperty("id")
    private String id;

    /**
     * 数据节点的父节点的idString
     */
    @JsonProperty("parentId")
    private String parentId;

    /**
     * Turns the nullable exist flag into a plain boolean that is true only when exist holds true,
     * so null and false both read as not matched and no unboxing NullPointerException can occur.
     */
    public boolean isMatched() {
        return Boolean.TRUE.equals(this.exist);
    }

    public Boolean getExist() {
        return exist;
    }

    public CellMatchResult setExist(Boolean exist) {
        this.exist = exist;
        return this;
    }

    public String getId() {
        return id;
    }

    public CellMatchResult setId(String id) {
        this.id = id;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public CellMatchResult setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }
}

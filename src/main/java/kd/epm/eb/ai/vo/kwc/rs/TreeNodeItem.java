/*
 * Holds one tree node as JSON-mapped strings, id, name, number and the parentId of the node above
 * it, with chainable setters.
 */
package kd.epm.eb.ai.vo.kwc.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TreeNodeItem {

    /**
     * 成员ID
     */
    @JsonProperty(value = "id")
    private String id;

    /**
     * 成员名称
     */
    @JsonProperty(value = "name")
    private String name;

    /**
     * 成员编码
     */
    @JsonProperty(value = "number")
    private String number;

    /**
     * ParentID
     */
    @JsonProperty(value = "parentId")
    private String parentId;

    public String getId() {
        return id;
    }

    public TreeNodeItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public TreeNodeItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public TreeNodeItem setNumber(String number) {
        this.number = number;
        return this;
    }

    /**
     * The tree is carried flat: each node names its parent only through parentId and has no child
     * list, so nesting is rebuilt by matching parentId to another node's id, and nothing here
     * checks that such a node exists.
     */
    public String getParentId() {
        return parentId;
    }

    public TreeNodeItem setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }
}

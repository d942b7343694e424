/*
 * Pairs a cell id with its parent id and keeps an error message text beside them; every setter
 * returns this for chaining.
 */
package kd.epm.eb.ai.pojo;

public class CellIdAndParentIdPojo {

    /**
     * 自己的id
     */
    private String id;

    /**
     * 父id
     */
    private String parentId;

    /**
     * 异常信息
     */
    private String exceptionString;

    public String getId() {
        return id;
    }

    public CellIdAndParentIdPojo setId(String id) {
        this.id = id;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public CellIdAndParentIdPojo setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getExceptionString() {
        return exceptionString;
    }

    /**
     * Stored with no check, so a null or empty message is kept exactly as passed.
     */
    public CellIdAndParentIdPojo setExceptionString(String exceptionString) {
        this.exceptionString = exceptionString;
        return this;
    }
}

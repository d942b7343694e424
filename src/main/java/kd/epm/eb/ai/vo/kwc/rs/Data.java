/*
 * Groups a response body: a title, a total count, and lists of columns, rows, tree nodes, scopes
 * and views, each bound to its JSON key, with chainable setters; F7BaseDataRs wraps it under the
 * key data.
 */
package kd.epm.eb.ai.vo.kwc.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 接口返回信息VO
 */

public class Data {

    /**
     * 维度名称
     */
    @JsonProperty(value = "title")
    private String title;

    /**
     * 成员总数
     */
    @JsonProperty(value = "total")
    private Integer total;

    /**
     * 列
     */
    @JsonProperty(value = "columns")
    private List<ColumnItem> columns;

    /**
     * 行
     */
    @JsonProperty(value = "rows")
    private List<RowItem> rows;

    /**
     * 树
     */
    @JsonProperty(value = "tree")
    private List<TreeNodeItem> tree;

    /**
     * 维度
     */
    @JsonProperty(value = "scopes")
    private List<ScopeItem> scopes;

    /**
     * 视图
     */
    @JsonProperty(value = "views")
    private List<ViewItem> views;

    public String getTitle() {
        return title;
    }

    public Data setTitle(String title) {
        this.title = title;
        return this;
    }

    public Integer getTotal() {
        return total;
    }

    /**
     * total is stored as given and never derived from rows, so it can differ from rows.size(), for
     * example total 120 with 20 entries in rows.
     */
    public Data setTotal(Integer total) {
        this.total = total;
        return this;
    }

    public List<ColumnItem> getColumns() {
        return columns;
    }

    public Data setColumns(List<ColumnItem> columns) {
        this.columns = columns;
        return this;
    }

    public List<RowItem> getRows() {
        return rows;
    }

    /**
     * Each list setter keeps the caller's reference, and an unset list stays null rather than
     * empty, so readers should check for null before iterating.
     */
    public Data setRows(List<RowItem> rows) {
        this.rows = rows;
        return this;
    }

    public List<TreeNodeItem> getTree() {
        return tree;
    }

    public Data setTree(List<TreeNodeItem> tree) {
        this.tree = tree;
        return this;
    }

    public List<ScopeItem> getScopes() {
        return scopes;
    }

    public Data setScopes(List<ScopeItem> scopes) {
        this.scopes = scopes;
        return this;
    }

    public List<ViewItem> getViews() {
        return views;
    }

    public Data setViews(List<ViewItem> views) {
        this.views = views;
        return this;
    }
}

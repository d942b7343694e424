/*
 * Carries a request's parameters as JSON-mapped fields, each bound by @JsonProperty to a key of
 * the same spelling, with setters that return the same instance so calls can be chained, as in new
 * F7BaseDataRq().setStart(0).setLength(20).
 */
package kd.epm.eb.ai.vo.kwc.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class F7BaseDataRq {

    /**
     * The three numeric fields are boxed Integers, so a key missing from the JSON leaves them null
     * rather than 0, and callers that unbox them must check first.
     */
    @JsonProperty(value = "start")
    private Integer start;

    @JsonProperty(value = "length")
    private Integer length;

    @JsonProperty(value = "treeLength")
    private Integer treeLength;

    @JsonProperty(value = "filter")
    private String filter;

    /**
     * The setter stores the given list reference itself, so later changes to the caller's list
     * show up here.
     */
    @JsonProperty(value = "selected")
    private List<String> selected;

    @JsonProperty(value = "selectedNodeId")
    private String selectedNodeId;

    @JsonProperty(value = "view")
    private String view;

    /**
     * modal and multi are plain strings, not booleans, so whatever text the JSON holds is kept as
     * is with no parsing.
     */
    @JsonProperty(value = "modal")
    private String modal;

    @JsonProperty(value = "multi")
    private String multi;

    @JsonProperty(value = "title")
    private String title;

    public Integer getStart() {
        return start;
    }

    public F7BaseDataRq setStart(Integer start) {
        this.start = start;
        return this;
    }

    public Integer getLength() {
        return length;
    }

    public F7BaseDataRq setLength(Integer length) {
        this.length = length;
        return this;
    }

    public Integer getTreeLength() {
        return treeLength;
    }

    public F7BaseDataRq setTreeLength(Integer treeLength) {
        this.treeLength = treeLength;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    public F7BaseDataRq setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public List<String> getSelected() {
        return selected;
    }

    public F7BaseDataRq setSelected(List<String> selected) {
        this.selected = selected;
        return this;
    }

    public String getSelectedNodeId() {
        return selectedNodeId;
    }

    public F7BaseDataRq setSelectedNodeId(String selectedNodeId) {
        this.selectedNodeId = selectedNodeId;
        return this;
    }

    public String getView() {
        return view;
    }

    public F7BaseDataRq setView(String view) {
        this.view = view;
        return this;
    }

    public String getModal() {
        return modal;
    }

    public F7BaseDataRq setModal(String modal) {
        this.modal = modal;
        return this;
    }

    public String getMulti() {
        return multi;
    }

    public F7BaseDataRq setMulti(String multi) {
        this.multi = multi;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public F7BaseDataRq setTitle(String title) {
        this.title = title;
        return this;
    }
}

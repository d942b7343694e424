/*
 * Describes one data area by col, row and hideArea parts, each a separate type wrapping a DimsItem
 * list.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DataAreaItem {
	
    @JsonProperty(value = "col")
    private Col col;
    
    /**
     * HideArea matches Hide in shape but is a distinct type, so the two are not interchangeable in
     * setters.
     */
    @JsonProperty(value = "hideArea")
    private HideArea hideArea;
    
    @JsonProperty(value = "row")
    private Row row;

    public Col getCol() {
		return col;
	}

	public DataAreaItem setCol(Col col) {
		this.col = col;
		return this;
	}

	public HideArea getHideArea() {
		return hideArea;
	}

	public DataAreaItem setHideArea(HideArea hideArea) {
		this.hideArea = hideArea;
		return this;
	}

	public Row getRow() {
		return row;
	}

	public DataAreaItem setRow(Row row) {
		this.row = row;
		return this;
	}

}

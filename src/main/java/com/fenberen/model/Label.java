package com.fenberen.model;

/**
 * A label (class) the user puts local songs under.
 */
public class Label {

	private int labelId;
	private String labelName;
	private String labelFrom;//标签来源

	public Label() {
	}

	public Label(int labelId, String labelName) {
		this.labelId = labelId;
		this.labelName = labelName;
	}

	public int getLabelId() {
		return labelId;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public void setLabelFrom(String labelFrom) {
		this.labelFrom = labelFrom;
	}
}

// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location), written for
// the com.fenberen project because no registry serves that SDK: the settings the app gives the
// LocationClient (kept; the stand-in client reports a fixed position whatever they are).
package com.baidu.location;

public class LocationClientOption {
	private boolean openGps;
	private String coorType;
	private int priority;
	private String prodName;
	private int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	/** @param scanSpan milliseconds between fixes */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}

package com.fenberen.model;

import java.util.ArrayList;

/**
 * A page of honours with the total count.
 */
public class HonourList {

	private ArrayList<Honour> honourList;
	private int totalNum;

	public ArrayList<Honour> getHonourList() {
		return honourList;
	}

	public void setHonourList(ArrayList<Honour> honourList) {
		this.honourList = honourList;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
}

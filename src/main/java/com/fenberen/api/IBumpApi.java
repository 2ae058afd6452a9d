/*
 * Declares two bump calls: one turns a BumpReq into a BumpRes, the other takes a BumpRes and
 * returns nothing.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.bump.BumpReq;
import com.fenberen.model.bump.BumpRes;

import java.io.IOException;

// 撞一下接口
public interface IBumpApi {
	public BumpRes requestBump(BumpReq req)throws iMusicException, IOException;
	public void feedback(BumpRes res)throws IOException;
}

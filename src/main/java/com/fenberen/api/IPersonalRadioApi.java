package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;

import java.io.IOException;
import java.util.ArrayList;

// 个人电台的接口
public interface IPersonalRadioApi {

	/**
	 * Every method declares both IOException and iMusicException, so callers must handle network
	 * failures and server-reported errors separately.
	 */
	public int removeRadioFav(int userId,int radioId)throws IOException, iMusicException;
	
	public String[] actionFeedback(int userId,int trackId,int radioId,int ActionVal,int reason)throws IOException, iMusicException;
	
	public int addRadioFav(int userId,int radioId)throws IOException, iMusicException;
	
	public ArrayList<RadioInfo> queryFavListByUser(int userId,int page,int pageSize,int radioType)throws IOException, iMusicException;
	
	public ArrayList<RadioInfo> queryRadioList(int userId,int page,int pageSize,int radioType)throws IOException, iMusicException;
	
	public RadioInfo queryRadioInfo(int userId,int page,int pageSize,int radioId, int trackCategory)throws IOException, iMusicException;
	
	public int PublishRadio(int userId,RadioInfo radioInfo)throws IOException, iMusicException;
	
	public int updateRadioInfo(int userId,RadioInfo radioInfo)throws IOException, iMusicException;
	
	public int removeRadio(int userId,int radioId)throws IOException, iMusicException;
	
	public String saveRadioPic(int userId,int radioId,String picPath,String picType,String longStyle)throws IOException, iMusicException;
	
	public ArrayList<RadioInfo> queryRadioListByUser(int userId,int targetUserId,int page,int pageSize)throws IOException, iMusicException;
	
	public boolean radioPublishToHomePage(int userId,int radioId)throws IOException, iMusicException;
	
	public int addMusicToRadio(int userId,int radioId,int trackId)throws IOException, iMusicException;
	
	public boolean feedbackNoSongsSearch(int userId,String words,String cmdName,String ret)throws IOException, iMusicException;

}

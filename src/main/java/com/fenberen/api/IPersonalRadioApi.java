/*
 * Declares personal radio operations keyed by user and radio ids: favouriting and unfavouriting,
 * action feedback, listing radios by sort order, owner or favourites, reading one radio,
 * publishing, updating and removing a radio, saving its picture URLs, publishing to the home page,
 * adding a track, and reporting an unsuccessful song search. Six calls return an int, two a
 * boolean, one a String array and one a String; every method may throw IOException or
 * iMusicException.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;

import java.io.IOException;
import java.util.ArrayList;

// 个人电台的接口
public interface IPersonalRadioApi {

	public int removeRadioFav(int userId,int radioId)throws IOException, iMusicException;
	
	public String[] actionFeedback(int userId,int radioId,int action,int trackId,int isUseScore)throws IOException, iMusicException;
	
	public int addRadioFav(int userId,int radioId)throws IOException, iMusicException;
	
	public ArrayList<RadioInfo> queryFavListByUser(int userId,int targetUserId,int page,int pageSize)throws IOException, iMusicException;
	
	public ArrayList<RadioInfo> queryRadioList(int userId,int sortType,int page,int pageSize)throws IOException, iMusicException;
	
	public RadioInfo queryRadioInfo(int userId,int radioId,int returnAnno,int page, int pageSize)throws IOException, iMusicException;
	
	public int PublishRadio(int userId,RadioInfo radioInfo)throws IOException, iMusicException;
	
	public int updateRadioInfo(int userId,RadioInfo radioInfo)throws IOException, iMusicException;
	
	public int removeRadio(int userId,int radioId)throws IOException, iMusicException;
	
	public String saveRadioPic(int userId,int radioId,String oldURL,String smallPic,String bigPic)throws IOException, iMusicException;
	
	public ArrayList<RadioInfo> queryRadioListByUser(int userId,int targetUserId,int page,int pageSize)throws IOException, iMusicException;
	
	/**
	 * Takes radioId before userId, the reverse of the other radio methods here.
	 */
	public boolean radioPublishToHomePage(int radioId,int userId)throws IOException, iMusicException;
	
	public int addMusicToRadio(int userId,int radioId,int trackId)throws IOException, iMusicException;
	
	public boolean feedbackNoSongsSearch(int userId,String singer,String songName,String description)throws IOException, iMusicException;

}

/*
 * Contract implemented by FileUpdateApiImpl for uploads: pictures, in one form returning a new
 * ImageItem and in one filling a given item, voice files returning a URL, phase-one audio
 * registration returning an UploadRecord, a paged upload list, and deletion and
 * download-permission changes that return a server result code.
 */
package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadListMode;
import com.fenberen.model.UploadRecord;

import java.io.IOException;

// 文件上传接口
public interface IFileUpdateApi {
	public ImageItem uploadPicture(int userId,String picPath,int fileType)throws IOException, iMusicException;
	
	public UploadListMode queryUploadList(int userId,int page,int pageSize)throws IOException, iMusicException;
	
	public UploadRecord uploadAduio(String md5,String filePosfix,int userId,int rightsType,PlayListItem track,int size,String djSec)throws IOException, iMusicException;

	public ImageItem uploadPicture(int userId,String picPath,int fileType,ImageItem item)throws IOException, iMusicException;

	public String uploadAudio(int userId, String path, int fileType,int radioId,int voiceLen)throws IOException, iMusicException;
	
	public int delUploadedMusic(int userId,int trackId)throws IOException, iMusicException;
	
	public int setUploadedMusicPermission(int userId,int trackId,int permission)throws IOException, iMusicException;
	
}

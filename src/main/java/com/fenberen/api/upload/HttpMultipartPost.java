/*
 * Uploads a local audio file to the upload service in resumable blocks on a background AsyncTask.
 * The constructor copies resume state (upload id, uploaded size, block size, file suffix, DJSec)
 * from the job's UploadRecord. doInBackground first sends a phase=1 check request carrying the
 * file MD5, and retries it once with a fresh DJSec when Result is missing or -4. It then sends
 * phase=2 blocks until a reply carries a TrackId, the offset reaches the file size, or the task is
 * paused or cancelled. Outcomes are returned as makeResult JSON (state 0 failed, 2 resumable, 3
 * done) and handed to the job by onPostExecute or onCancelled.
 */
package com.fenberen.api.upload;

import android.os.AsyncTask;
import android.util.Log;

import com.fenberen.iMusicApplication;
import com.fenberen.model.SystemProperties;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadListMode;
import com.fenberen.model.UploadRecord;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String> {
	private UploadJob mJob;
	private String url;
	private String path;
	private long totalSize;
	/**
	 * Byte offset of the next block to send; it starts at the record's uploaded size and is
	 * replaced by each server reply's StartPos.
	 */
	private long startPos=0;
	private String uploadId="";
	/**
	 * Block length in bytes for the next upload call, taken from the server's PreBlkSize, or
	 * 204800 when the check reply omits it.
	 */
	private int len;
	/**
	 * Endpoint prefix ending in "UpAudio?"; the fallback loops rewrite it, so later URLs built in
	 * this task go to the backup host that answered.
	 */
	private String baseUrl;
	private String filePostfix;
	private String DJSec;
	private String title;
	private String singer;
	private int rightsType;
	/**
	 * Result code written into the JSON: 0 failed, 1 more blocks to send (loop only), 2 stopped
	 * but resumable, 3 finished.
	 */
	private int state;
	/**
	 * Volatile so that a pause() call made from another thread is seen by the block loop in
	 * doInBackground.
	 */
	private volatile boolean paused=false;
	/**
	 * Stays -1 until a finishing reply carries TrackId.
	 */
	private int trackId=-1;
	private String serverResponse=null;
	public HttpMultipartPost(UploadJob job) {
		mJob = job;
		UploadRecord ur=job.getmUploadRecord();
		url = iMusicApplication.getInstance().getProperties().getUpAudioUrl();
		len=ur.getPreBlkSize();
		baseUrl=iMusicApplication.getInstance().getProperties().getUpAudioUrl()+"UpAudio?";
		path=job.getPlayListItem().getLocalUrl();
		uploadId=ur.getUploadId()+"";
		startPos=ur.getUploadedSize();
		if(ur.getFilePostfix()!=null&&ur.getFilePostfix().length()>0){
			filePostfix=ur.getFilePostfix();
		}else{
			// With no stored postfix, the text after the last dot is used and saved back into the
			// record, e.g. "/sdcard/a.mp3" gives "mp3".
			String postfix=path.substring(path.lastIndexOf(".")+1, path.length());
			ur.setFilePostfix(postfix);
			filePostfix=ur.getFilePostfix();
		}
		
		DJSec=ur.getdJSec();
		// A null DJSec becomes "" because both URL builders pass it to URLEncoder.encode.
		if(DJSec==null)
			DJSec="";
		title=job.getPlayListItem().getTitle();
		singer=job.getPlayListItem().getCreator();
		rightsType=ur.getRightsType();
	}

	@Override
	protected void onPreExecute() {
		mJob.notifyUploadStarted();
	}

	@Override
	protected String doInBackground(HttpResponse... arg0) {

		try {
		
		// A null MD5 means the file can't be read, which is reported as a permanent failure (state
		// 0) rather than a retry.
		String md5=FileUtil.getMD5(path);
		if(md5==null){
			state=0;
			return makeResult(state, "",-1,"文件不存在或者文件不能读取");
		}
		// pollUploadParams returns null on a non-network error (state 0) and "" when the primary
		// and every backup host failed with an IOException (state 2).
		String params=pollUploadParams(md5,DJSec);
		if (params==null) {
				state=0;
				return makeResult(state, "",-1,"获取参数失败");
		} else if(params.equals("")){
			// 网络不给力
			state=2;
			return makeResult(state, "",-1,"网络不给力");
		}else{
			JSONObject obj=new JSONObject(params);
			// A missing Result or -4 means the DJSec was rejected; a fresh one is fetched through
			// queryUploadList(userId, 1, 1) and the check is repeated exactly once.
			if(obj.isNull("Result")||obj.getInt("Result")== -4){
				// 重新获取认证信息
				int ui=iMusicApplication.getInstance().getUserId();
				UploadListMode uplm=iMusicApplication.getInstance().getFileUpdateApi().queryUploadList(ui,1,1);
				if(uplm==null)
				{
					state=0;
					return makeResult(state, "",-1,"获取认证失败");
				}
			
				params=pollUploadParams(md5,uplm.getdJSec());
				if (params == null) {
					// 失败
					state=0;
					return makeResult(state, "",-1,"获取参数失败");
				} else if(params.equals("")){
					state=2;
					return makeResult(state, "",-1,"网络不给力");
				}
				{
					JSONObject obj1=new JSONObject(params);
					if(obj1.isNull("Result"))
					{
						state=0;
						String exDesc="";
						if(!obj1.isNull("exDesc"))
						exDesc=obj1.getString("exDesc");
						else
							exDesc="获取认证失败";
						return makeResult(state, "",-1,exDesc);
					}
						
					// Result 0 means the upload may start or resume at the offset the server
					// names; the new DJSec from this reply is used for the block URLs.
					if(obj1.getInt("Result")== 0){
						uploadId=obj1.isNull("UploadId")?"":obj1.getString("UploadId");
						mJob.getmUploadRecord().setUploadId(uploadId);
						len=obj1.isNull("PreBlkSize")?204800:obj1.getInt("PreBlkSize");
						startPos=obj1.isNull("StartPos")?0:obj1.getLong("StartPos");
						DJSec=obj1.isNull("DJSec")?"":obj1.getString("DJSec");
					}
					else if(obj1.getInt("Result")>0&&!obj1.isNull("TrackId")){
						// 上传服务上已有数据
						return uploadFinish(obj1);
					}else{
						state=0;
						return makeResult(state, "",-1,"获取认证失败");
					}
						
				}

			}else{
				// Same handling as the retried check, except the DJSec already held is kept.
				if(obj.getInt("Result")== 0){
					uploadId=obj.isNull("UploadId")?"":obj.getString("UploadId");
					mJob.getmUploadRecord().setUploadId(uploadId);
					len=obj.isNull("PreBlkSize")?204800:obj.getInt("PreBlkSize");
					startPos=obj.isNull("StartPos")?0:obj.getLong("StartPos");					
				}else if(obj.getInt("Result")>0&&!obj.isNull("TrackId")){
					// 上传服务上已有数据
					return uploadFinish(obj);
				}else{
					state=0;
					return makeResult(state, "",-1,"获取参数失败");
				}	
			}
		}
			File file = new File(path);
			if(file.exists()){

			totalSize = file.length();
			int isFinal=0;
			// Example: size 500000, len 204800. At offset 0 the remainder 500000 exceeds len, so
			// final=0. At offset 409600 the remainder 90400 fits, so final=1.
			if(totalSize-startPos>len)
			{
				isFinal=0;
			}else{
				isFinal=1;
			}
			
			mJob.setTotalSize((int)totalSize);
			serverResponse = pollUploadAudio(path,startPos,len,file,totalSize,isFinal);
			// getUploadState maps the reply to 1 (Result 0, keep going), 3 (Result > 0) or 2
			// (anything else); only 1 enters the loop.
			state=getUploadState(serverResponse);
			// Each Result 0 reply without TrackId names the next StartPos and PreBlkSize. The loop
			// also ends when pause() is called or the task is cancelled.
			while(state==1&&!paused&&!isCancelled()){
				JSONObject jsono = new JSONObject(serverResponse);
				if(jsono.isNull("Result")){
					// 网络异常
					state=2;
					break;
				}					
				int Result=jsono.getInt("Result");
				if(Result>0&&!jsono.isNull("TrackId")){
						// 上传完成
					return uploadFinish(jsono);
				}else if(Result==0){
					if(!jsono.isNull("TrackId")){
						// 上传完成
						return uploadFinish(jsono);
					}else{
						// The server, not the client, dictates the next offset and block size, so
						// a partly accepted block is resent from where the server stopped.
						startPos=jsono.getLong("StartPos");
						len=jsono.getInt("PreBlkSize");
						// An offset at or past the file size counts as finished even when the
						// reply has no TrackId.
						if(startPos>=totalSize){
							return uploadFinish(jsono);
						}
						// Example: offset 204800 of 409600 publishes 50.
						publishProgress((int) ((startPos / (float) totalSize) * 100));
						// 继续上传
						if(totalSize-startPos>len)
						{
							isFinal=0;
						}else{
							isFinal=1;
						}
						serverResponse = pollUploadAudio(path,startPos,len,file,totalSize,isFinal);	
						System.out.println("=====serverResponse===="+serverResponse);
						// An empty or null reply means every host failed with an IOException, so
						// the upload ends as resumable (state 2).
						if(serverResponse==null||serverResponse.equals("")){
							state=2;
							return makeResult(state, "", -1, "网络不给力");
						}
					}
				}
				else if(Result==-4){
					// 认证失效
					state=2;
					break;
				}else{
					// Any other Result is a permanent failure. exDesc is turned back into bytes
					// with ISO-8859-1 and read as UTF-8, so UTF-8 text that arrived as Latin-1
					// characters is restored.
					state=0;
					if(!jsono.isNull("exDesc"))
					{
						serverResponse=jsono.getString("exDesc");
						serverResponse=new String(serverResponse.getBytes("iso-8859-1"),"utf-8");
					}else{
						serverResponse="未知错误";
					}
					return makeResult(state, "", -1, serverResponse);
				}
			}
			// Reached when the loop stops through pause, cancel or a network break, or when the
			// first reply didn't yield state 1; the last reply is classified once more to set the
			// final state and message.
			JSONObject jsono = new JSONObject(serverResponse);
			if(!jsono.isNull("Result")){
				int Result=jsono.getInt("Result");
				if(Result>0&&!jsono.isNull("TrackId")){
						// 上传完成
					return uploadFinish(jsono);
					
				}else if(Result==0){
					if(!jsono.isNull("TrackId")){
						// 上传完成
						return uploadFinish(jsono);
					}else{
						// 上传暂停
						state=2;
						// Paused: the server's offset, clamped to the file size, is stored in the
						// job so that a later task resumes from it.
						startPos=jsono.getLong("StartPos");
						if(startPos>totalSize)
							startPos = totalSize;
						mJob.setUploadedSize(startPos);
						serverResponse = "上传暂停";
					}
				}else if(Result==-4){
					// 认证失效
					state=2;
					serverResponse="认证失效";
				}else{
					state=0;
					if(!jsono.isNull("exDesc"))
					{
						serverResponse=jsono.getString("exDesc");
						serverResponse=new String(serverResponse.getBytes("iso-8859-1"),"utf-8");
					}else{
						serverResponse="未知错误";
					}
				}
			}else{
				// With no Result, a reply that has an exDesc is treated as resumable (state 2),
				// and one without it as a failure (state 0).
				if(!jsono.isNull("exDesc"))
				{
					state=2;
					serverResponse=jsono.getString("exDesc");
					serverResponse=new String(serverResponse.getBytes("iso-8859-1"),"utf-8");
				}else{
					state=0;
					serverResponse="未知错误";
				}
			}
					
			}else{
				state=0;
				return makeResult(state, "",-1,"文件不存在或者已经损坏");
			}
		} catch (IOException e) {
			// Network errors keep the offset reached so far in the job and return the current
			// uploadId, so the next attempt can resume.
			state=2;
			e.printStackTrace();
			if(startPos>totalSize)
				startPos = totalSize;
			if(mJob!=null){
			mJob.setUploadedSize(startPos);
			}
			return makeResult(state, uploadId, trackId, "网络异常");
		}
		catch (Exception e) {
			state=2;
			if(startPos>totalSize)
				startPos = totalSize;
			if(mJob!=null){
				mJob.setUploadedSize(startPos);
				}
			e.printStackTrace();
			serverResponse = "未知错误";
		}
		return makeResult(state, uploadId, trackId, serverResponse);
	}

	@Override
	protected void onProgressUpdate(Integer... vals) {
		
		try {
			mJob.setProgress(vals[0]);
			mJob.setUploadedSize(startPos);
			Log.d("文件正在上传:", vals[0] + "%");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			new String(result.getBytes("iso-8859-1"),"utf-8");
			
			mJob.notifyUploadEnded(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 取消上传
	 */
	@Override
	protected void onCancelled() {
		try {
			// 状态设置为等待上传状态
			state=2;
			mJob.setProgress((int) ((startPos / (float) totalSize) * 100));
			mJob.setUploadedSize(startPos);
			mJob.notifyUploadEnded(makeResult(state, uploadId, trackId, "先歇歇，稍后再传"));
		} catch (Exception e) {
			e.printStackTrace();
		}			
		super.onCancelled();
	}
	
	/**
	 * 获取上传状态：上传中，上传完成，网络异常
	 */
	private int getUploadState(String serverResponse) {
		int state=2;
		if(serverResponse!=null&&!serverResponse.equals("")){
			try{
				JSONObject newObj = new JSONObject(serverResponse);
				if(!newObj.isNull("Result")){
					if(newObj.getInt("Result")==0){
						state=1;
					}else if(newObj.getInt("Result")>0){
						state=3;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		return state;
	}
	/**
	 * 生产upload地址
	 * 
	 * @param start
	 * @param len
	 * @param totalSize
	 * @param isFinal
	 */
	private String makeUrl(long start, long len,long totalSize,int isFinal) {
		String url;
		int Uid=iMusicApplication.getInstance().getUserId();
		url=baseUrl+"UserId="+Uid+"&title="+URLEncoder.encode(title)+"&singer="+URLEncoder.encode(singer)+"&rightsType="+rightsType+"&start="+start+"&len="+len+"&size="+totalSize+
		"&final="+isFinal+"&filePostfix="+filePostfix+"&uploadId="+uploadId+"&phase=2&DJSec="+URLEncoder.encode(DJSec)+"&caller=Android&SrcSysID=MyDJ&ver="+iMusicApplication.getInstance().getVersion();
		return url;
	}
	
	/**
	 * 生产校验地址
	 * 
	 * @param md5
	 * @param DJSec
	 */
private String makeCheckUrl(String md5,String DJSec) {
	String url;
	int Uid=iMusicApplication.getInstance().getUserId();
	url=baseUrl+"UserId="+Uid+"&md5="+md5+"&title="+URLEncoder.encode(title)+"&singer="+URLEncoder.encode(singer)+"&rightsType="+rightsType+
		"&filePostfix="+filePostfix+"&uploadId="+uploadId+"&phase=1&DJSec="+URLEncoder.encode(DJSec)+"&caller=Android&SrcSysID=MyDJ&ver="+iMusicApplication.getInstance().getVersion();
	return url;
	}

	/**
	 * Only sets the flags: a block already in flight completes, then the code after the loop reads
	 * its reply and stores the resume offset.
	 */
	public void pause(){
		// The block loop checks this flag, so this stops it before the next block.
		paused=true;
		state=2;
	}

/**
 * Packs the outcome into JSON with the keys state, uploadId, trackId and exDesc; it returns null
 * only if building the JSON throws.
 */
private String makeResult( int state,String uploadId,int trackId,String exDesc){
	String result=null;
	try{
	JSONObject json=new JSONObject();
	json.put("state", state);
	json.put("uploadId",uploadId);
	json.put("trackId",trackId);
	json.put("exDesc",exDesc);
	result=json.toString();
	}catch(Exception e){
		e.printStackTrace();
	}
	
	return result;
}

/**
 * A single check request with no backup hosts; an IOException propagates to the caller.
 */
private String getUploadParams(String md5,String DJSec) throws IOException
{
	String checkUrl=makeCheckUrl(md5,DJSec);
	System.out.println("=====checkUrl===="+checkUrl);
	return HttpRequest.HttpRequest4StringWithoutSession(checkUrl, "");
}
/**
 * Marks the upload complete: the offset is set to the full size so progress reads 100, state
 * becomes 3, and TrackId is kept when the reply has one. Any error gives state 2.
 */
private String uploadFinish(JSONObject jsono)
{
	try{
	// totalSize is still 0 when the check reply already reports the track, since the file length
	// is read later in doInBackground, so it is read here before the progress division.
	if(totalSize==0)
		totalSize=new File(path).length();
	startPos=totalSize;
	publishProgress((int) ((startPos / (float) totalSize) * 100));
	state = 3;
	if(!jsono.isNull("TrackId"))
		trackId=jsono.getInt("TrackId");	
	serverResponse="上传完成";
	return makeResult(state, uploadId,trackId,serverResponse);
	}
	catch(Exception e){
	e.printStackTrace();
	return makeResult(2, "", -1, "未知错误");
	}
}


/**
 * 查询上传相关信息，失败时依次尝试备用上传地址
 * 
 * @param md5
 * @param DJSec
 */
private String pollUploadParams(String md5, String DJSec) {
	String serverResponse="";
	try {
		serverResponse = HttpRequest.HttpRequest4StringWithoutSession(makeCheckUrl(md5, DJSec), "");
		System.out.print("==========params========" + serverResponse);
	} catch (IOException e) {
		e.printStackTrace();
		
		SystemProperties properties=iMusicApplication.getInstance().getProperties();
		if(properties==null){
		try{
		properties=iMusicApplication.getInstance().getSystemApi().querySystemProperties();
		}catch(Exception e2){
			e2.printStackTrace();
		}
		}
		if(properties!=null){
		ArrayList<String> urls=properties.getUploadUrls();
		if(urls!=null&&urls.size()>0){
			// Backup hosts are tried in list order. The first to give a non-empty reply is saved
			// as UpAudioUrl, so later constructors start there, and it becomes baseUrl for this
			// task's block requests.
			for(int i=0;i<urls.size();i++){
				try {
					baseUrl=urls.get(i)+"UpAudio?";
					serverResponse = HttpRequest.HttpRequest4StringWithoutSession(makeCheckUrl(md5, DJSec), "");
					System.out.print("==========param"+i+"========" + serverResponse);
				} catch (IOException e1) {
					e1.printStackTrace();
					serverResponse= "";
				}
				
				if( serverResponse!=null&&! serverResponse.equals("")){
					iMusicApplication.getInstance().getProperties().setUpAudioUrl(urls.get(i));
					baseUrl=urls.get(i)+"UpAudio?";
					return serverResponse;
				}
			}
			return serverResponse;
		}
		
		}
		
	} catch (Exception e) {
		e.printStackTrace();
		serverResponse= null;
	}
	return serverResponse;

}
/**
 * Sends one block with the same backup-host fallback as pollUploadParams. Only IOException is
 * caught here; other exceptions reach doInBackground's handlers.
 */
private String pollUploadAudio(String path,long start, int len, File file,long totalSize,int isFinal)
{
	String serverResponse="";
	try {
		String url=makeUrl(start, len, totalSize, isFinal);
		serverResponse = FileUtil.UploadAudio((url), path, start, len, file);

	} catch (IOException e) {
		e.printStackTrace();
		SystemProperties properties=iMusicApplication.getInstance().getProperties();
		if(properties==null){
		try{
		properties=iMusicApplication.getInstance().getSystemApi().querySystemProperties();
		}catch(Exception e2){
			e2.printStackTrace();
		}
		}
		if(properties!=null){
		ArrayList<String> urls=properties.getUploadUrls();
		if(urls!=null&&urls.size()>0){
			for(int i=0;i<urls.size();i++){
				try {
					baseUrl=urls.get(i)+"UpAudio?";
					String url=makeUrl(start, len, totalSize, isFinal);
					serverResponse = FileUtil.UploadAudio(url, path, start, len, file);

				} catch (IOException e1) {
					e1.printStackTrace();
					serverResponse= "";
				}
				if( serverResponse!=null&&! serverResponse.equals("")){
					iMusicApplication.getInstance().getProperties().setUpAudioUrl(urls.get(i));
					baseUrl=urls.get(i)+"UpAudio?";
					return serverResponse;
				}

			}
			return serverResponse;
		}
		
		}
	}
	return serverResponse;
}

}

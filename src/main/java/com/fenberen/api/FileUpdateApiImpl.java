/*
 * Sends user files and upload-management requests to the music service and turns the JSON replies
 * into model objects. Pictures and voice recordings are posted as multipart uploads through
 * FileUtil.HttpUpload to the host taken from the application's SystemProperties. List, delete and
 * permission calls go through HttpRequest.HttpRequest4JsonObj with a relative "auth.do?cmd=" path.
 * Audio track registration posts to the configured audio host and, after an IOException there,
 * walks the backup host list and records the first host that answers. Server errors arriving as
 * exId/exDesc or status/desc become iMusicException; other failures end in null, an empty record
 * or -1, except that the four-argument uploadPicture wraps them in an iMusicException with code 0.
 */
package com.fenberen.api;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.SystemProperties;
import com.fenberen.model.UploadListMode;
import com.fenberen.model.UploadRecord;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.JsonPaser;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 文件上传接口的实现类
public class FileUpdateApiImpl implements IFileUpdateApi {

	/**
	 * Uploads the image at picPath as the multipart field "thefile" with type image/jpeg and
	 * returns a new ImageItem holding the big and small URLs from the reply. Returns null when
	 * properties are not loaded, or when the reply is not JSON or lacks "big" or "small";
	 * iMusicException and IOException reach the caller.
	 */
	public ImageItem uploadPicture(int userId, String picPath, int fileType)
			throws IOException, iMusicException {

		String upPicUrl = null;
		if (iMusicApplication.getInstance().getProperties() != null) {
			upPicUrl = iMusicApplication.getInstance().getProperties()
					.getPortaitUpUrl()
					+ "UpFile3?";
		}
		if (upPicUrl == null) {
			return null;
		}
		// The query is appended straight after "UpFile3?", giving for example base +
		// "UpFile3?UserId=7&FileType=2".
		String param = "UserId=" + userId + "&FileType=" + fileType;
		try {
			ImageItem item = null;
			Map<String, File> fileParams = new HashMap<String, File>();
			fileParams.put("thefile", new File(picPath));
			String retStr = FileUtil.HttpUpload(upPicUrl + param, null,
					fileParams, "image/jpeg");
			JSONObject retObj = new JSONObject(retStr);
			item = new ImageItem();
			// A non-null exId means the server rejected the upload; the code arrives as a string
			// and is parsed, and exDesc becomes the message. An exId that is not a number falls to
			// the catch-all and yields null.
			if (!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				throw new iMusicException(exid, desc);

			}

			item.setBigImageUrl(retObj.getString("big"));
			item.setSmallImageUrl(retObj.getString("small"));
			return item;
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Same upload as the three-argument form, but the URLs are written into the caller's item and
	 * that item is returned, so its other fields are kept. Only missing properties still return
	 * null; any other failure besides IOException or a server error becomes iMusicException code
	 * 0.
	 */
	public ImageItem uploadPicture(int userId, String picPath, int fileType,
			ImageItem item) throws IOException, iMusicException {

		String upPicUrl = null;
		if (iMusicApplication.getInstance().getProperties() != null) {
			upPicUrl = iMusicApplication.getInstance().getProperties()
					.getPortaitUpUrl()
					+ "UpFile3?";
		}
		if (upPicUrl == null) {
			return null;
		}
		String param = "UserId=" + userId + "&FileType=" + fileType;

		Map<String, File> fileParams = new HashMap<String, File>();
		fileParams.put("thefile", new File(picPath));
		String retStr;
		try {
			retStr = FileUtil.HttpUpload(upPicUrl + param, null, fileParams,
					"image/jpeg");

			JSONObject retObj = new JSONObject(retStr);

			if (!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				throw new iMusicException(exid, desc);

			}

			item.setBigImageUrl(retObj.getString("big"));
			item.setSmallImageUrl(retObj.getString("small"));
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new iMusicException(0, "上传图片失败，请重新上传");
		}

		return item;

	}

	/**
	 * Fetches one page of the user's uploads. The request is outside the try, so its exceptions
	 * reach the caller, while any parse failure is logged and returns null. Optional counters are
	 * copied only when present, leaving UploadListMode's defaults otherwise.
	 */
	@Override
	public UploadListMode queryUploadList(int userId, int page, int pageSize)
			throws IOException, iMusicException {
		String url = "auth.do?cmd=queryUploadList&";
		String param = "UserId=" + userId + "&Page=" + page + "&Pagesize="
				+ pageSize;

		UploadListMode uploadListMode = new UploadListMode();
		PlayList info;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("TotalNum")) {
				uploadListMode.setTotalNum(retObj.getInt("TotalNum"));
			}

			// JsonPaser reads the track list from the same reply object; an exception from it
			// discards the whole result.
			info = JsonPaser.parseUploadItem(retObj);
			
			if (!retObj.isNull("SizeLimit")) {
				uploadListMode.setSizeLimit(retObj.getInt("SizeLimit"));
			}

			if (!retObj.isNull("Limit")) {
				uploadListMode.setLimit(retObj.getInt("Limit"));
			}

			if (!retObj.isNull("DJSec")) {
				// DJSec is kept as a string, unlike the numeric limits around it.
				uploadListMode.setdJSec(retObj.getString("DJSec"));
			}

			if (!retObj.isNull("DuraLimit")) {
				uploadListMode.setDuraLimit(retObj.getInt("DuraLimit"));
			}

			uploadListMode.setPlaylist(info);

		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "queryUploadList Error: url="
					+ url + " param=" + param);
			uploadListMode = null;
		}
		return uploadListMode;
	}

	/**
	 * Registers an audio track with the upload server (phase=1) and returns an UploadRecord with
	 * the result code, track id, title, singer, upload id, block size and start position. On an
	 * IOException from the primary host the same query is sent to each backup host in turn,
	 * stopping at the first reply that carries Result. If no backup answers, the record is
	 * returned empty; a reply that cannot be parsed gives null.
	 */
	@Override
	public UploadRecord uploadAduio(String md5, String filePosfix, int userId,
			int rightsType, PlayListItem track, int size, String djSec)throws IOException, iMusicException {
		String uploadUrl = null;
		if (iMusicApplication.getInstance().getProperties() != null) {
			uploadUrl = iMusicApplication.getInstance().getProperties()
					.getUpAudioUrl()
					+ "UpAudio?";
		}
		// A null djSec is replaced by an empty string so the URLEncoder call below has a value to
		// encode.
		if(djSec==null){
			djSec="";
		}
		// Title, singer and DJSec go through the one-argument URLEncoder.encode, which uses the
		// platform default charset; md5 and filePosfix are inserted as given. track is read here,
		// outside the try, so it must not be null.
		String param = "UserId=" + userId + "&md5=" + md5 + "&filePostfix="
				+ filePosfix + "&title="
				+ URLEncoder.encode(track.getTitle()) + "&size=" + size
				+ "&singer="
				+ URLEncoder.encode(track.getCreator())
				+ "&rightsType=" + rightsType
				+ "&phase=1&caller=android&ver="
				+ iMusicApplication.getInstance().getVersion()
				+ "&SrcSysID=MyDJ&DJSec=" + URLEncoder.encode(djSec)
				;
		JSONObject retObj = null;
		UploadRecord ur = new UploadRecord();
		try {
			if (uploadUrl == null) {
				// A missing host is raised as IOException so it takes the same backup-host path as
				// a network failure.
				throw new IOException("UpAudio host not set");
			}
			retObj = HttpRequest.HttpRequest4Upload(uploadUrl, param, 10000, 10000, false);
			
			// Result and TrackId arrive as strings and are parsed with Integer.valueOf; a
			// malformed value lands in the last catch and the method returns null.
			if (!retObj.isNull("Result")) {
				ur.setResult(Integer.valueOf(retObj
						.getString("Result")));

			}
			PlayListItem item = new PlayListItem();
			if (!retObj.isNull("TrackId")) {
				item.setTrackId(Integer.valueOf(retObj
						.getString("TrackId")));

			}
			if (!retObj.isNull("Title")) {
				item.setTitle(retObj.getString("Title"));

			}
			if (!retObj.isNull("Singer")) {
				item.setCreator(retObj.getString("Singer"));

			}
			ur.setPlayListItem(item);
			if (!retObj.isNull("UploadId")) {
				ur.setUploadId(retObj.getString("UploadId"));

			}
			if (!retObj.isNull("preBlkSize")) {
				ur.setPreBlkSize(retObj.getInt("preBlkSize"));

			}
			if (!retObj.isNull("startPos")) {
				ur.setStartPoint(retObj.getInt("startPos"));

			}
		}catch (iMusicException e) {
			 throw e;
		} 
		catch (IOException e) {
			//服务端下线时
			e.printStackTrace();
			// When properties were never loaded they are requested once from the system API; if
			// that fails too, property stays null and the empty record is returned.
			SystemProperties property=iMusicApplication.getInstance().getProperties();
			if(property==null)
			{
				try {
					property=iMusicApplication.getInstance().getSystemApi().querySystemProperties();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
			if(property!=null)
			{
				// Each backup host is tried with "UpAudio?" appended and the same query string as
				// the primary call.
				ArrayList<String> urls=property.getUploadUrls();//备用服务器列表
				if(urls==null||urls.size()<0)
				{
					 return ur;
				}
				else{
					for (int i = 0; i < urls.size(); i++) {
							try {
								retObj = HttpRequest.HttpRequest4Upload(urls.get(i)+"UpAudio?", param, 10000, 10000, false);
							} catch (IOException e1) {
								e1.printStackTrace();
								retObj = null;
							}
							// A host counts as answering only when its reply has Result; a failed
							// request sets retObj to null so the loop moves on.
							if(retObj!=null&&!retObj.isNull("Result"))
							{
								try {
									//保存到本地
									property.setUpAudioUrl(urls.get(i));
									if (!retObj.isNull("Result")) {
										ur.setResult(Integer.valueOf(retObj
												.getString("Result")));

									}
									PlayListItem item = new PlayListItem();
									if (!retObj.isNull("TrackId")) {
										item.setTrackId(Integer.valueOf(retObj
												.getString("TrackId")));

									}
									if (!retObj.isNull("Title")) {
										item.setTitle(retObj.getString("Title"));

									}
									if (!retObj.isNull("Singer")) {
										item.setCreator(retObj.getString("Singer"));

									}
									ur.setPlayListItem(item);
									if (!retObj.isNull("UploadId")) {
										ur.setUploadId(retObj.getString("UploadId"));

									}
									if (!retObj.isNull("preBlkSize")) {
										ur.setPreBlkSize(retObj.getInt("preBlkSize"));

									}
									if (!retObj.isNull("startPos")) {
										ur.setStartPoint(retObj.getInt("startPos"));

									}
								} catch (Exception e2) {
									e2.printStackTrace();
									// A parse failure on a backup reply discards the record and
									// still ends the loop, so no further hosts are tried.
									ur = null;
								}
								 break;
							}
						}
					}
			}
			}
		catch (Exception e) {
			// Reached by parse errors in the primary reply, such as a missing or non-numeric
			// field; the record is discarded.
			LogUtil.d(this.getClass().getName(), "UpAudio Error: url="
					+ uploadUrl + " param=" + param);
			ur = null;
		}
		return ur;
	}

	/**
	 * 音频文件上传接口
	 */
	@Override
	public String uploadAudio(int userId, String path, int fileType,
			int radioId, int voiceLen) throws IOException, iMusicException {
		// Posts the recording to the same host as portraits and returns the URL the server
		// assigns. Returns null when system properties are not loaded or the reply cannot be parsed.
		String upPicUrl = null;
		if (iMusicApplication.getInstance().getProperties() != null) {
			upPicUrl = iMusicApplication.getInstance().getProperties()
					.getPortaitUpUrl()
					+ "UpFile3?";
		}
		if (upPicUrl == null) {
			return null;
		}
		String param = "UserId=" + userId + "&FileType=" + fileType
				+ "&RadioId=" + radioId + "&VoiceLen=" + voiceLen + "&caller="
				+ "Android" + "&ver="
				+ iMusicApplication.getInstance().getVersion();

		try {
			Map<String, File> fileParams = new HashMap<String, File>();
			fileParams.put("thefile", new File(path));
			String retStr = FileUtil.HttpUpload(upPicUrl + param, null,
					fileParams, "audio");

			JSONObject retObj = new JSONObject(retStr);

			// Two error shapes are checked in turn: a nonzero status with desc, then exId with
			// exDesc.
			if (!retObj.isNull("status")
					&& retObj.getInt("status") != 0) {
				int errCode = Integer.valueOf(retObj
						.getString("status"));
				String errMsg = retObj.getString("desc");
				// The characters of desc are taken as ISO-8859-1 bytes and those bytes decoded as
				// UTF-8, recovering UTF-8 text that had been read as Latin-1.
				errMsg = new String(errMsg.getBytes("iso-8859-1"),"utf-8");
				throw new iMusicException(errCode, errMsg);
			}

			if (!retObj.isNull("exId")) {
				int errCode = Integer.valueOf(retObj.getString("exId"));
				String errMsg = retObj.getString("exDesc");
				errMsg = new String(errMsg.getBytes("iso-8859-1"),"utf-8");
				throw new iMusicException(errCode, errMsg);
			}

			// A success reply must contain "url"; without it the JSON exception leads to the null
			// return.
			return retObj.getString("url");
		} catch (iMusicException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Deletes one uploaded track and returns the server's Result, or -1 when Result is absent or
	 * not an integer. The request is made before the try, so its exceptions reach the caller.
	 */
	@Override
	public int delUploadedMusic(int userId, int trackId) throws IOException,
			iMusicException {
		String url = "auth.do?cmd=UploadMusicDel&";
		String param = "UserId=" + userId + "&TrackId=" + trackId;
		int result = -1;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("Result")) {
				result = Integer.valueOf(retObj.getString("Result"));
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(),
					"delUploadedMusic Error: url=" + url + " param=" + param);
		}
		return result;
	}

	@Override
	public int setUploadedMusicPermission(int userId, int trackId,
			int permission) throws IOException, iMusicException {
		// Same shape as delUploadedMusic; permission is passed through as DownPermission without
		// checks.
		String url = "auth.do?cmd=UploadMusicPermissionSet&";
		String param = "UserId=" + userId + "&TrackId=" + trackId
				+ "&DownPermission=" + permission;
		int result = -1;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("Result")) {
				result = Integer.valueOf(retObj.getString("Result"));
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "setUploadedMusic Error: url="
					+ url + " param=" + param);
		}
		return result;
	}

}

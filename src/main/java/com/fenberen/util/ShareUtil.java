/*
 * Shares the current music through other apps and the share SDK, and opens the screen for gifting
 * the playing song. A tap in the share menu from shareToWX goes through sendToWX, which checks the
 * installed app's API support, and then through doWXShare. doWXShare builds a music message (radio
 * types 1 and 2) or a webpage message (type 3), shows a progress dialog and loads the thumbnail on
 * a new thread. That thread sends the request and posts the dialog's dismissal back through a
 * Handler. The plain-text helpers first resolve which activities accept ACTION_SEND, then launch
 * one by explicit component.
 */
package com.fenberen.util;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.activity.SendSongActivity;
import com.fenberen.component.MMAlert;
import com.fenberen.iMusicApplication;
import com.fenberen.model.Feedback;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.Privilege;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ShareUtil
{

    /**
     * Width and height in pixels of the square thumbnail made by getBitmapFromNet; the source
     * image's aspect ratio is not kept.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Returns true only if some activity that resolves this text/plain ACTION_SEND intent has both
     * the given package name and class name, each compared case-insensitively; a null query result
     * gives false.
     */
    public static boolean isInstalled(Context context, String packageName, String actionName)
    {
        boolean bInstalled = false;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "你好");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        if (infos != null)
        {
            for (ResolveInfo info : infos)
            {
                if (info.activityInfo.packageName.compareToIgnoreCase(packageName) == 0
                        && info.activityInfo.name.compareToIgnoreCase(actionName) == 0)
                {
                    bInstalled = true;
                    break;
                }
            }
        }

        return bInstalled;
    }

    /**
     * Sends nothing, and gives no feedback, when the target activity does not resolve; otherwise
     * passes the title as EXTRA_SUBJECT and the content as EXTRA_TEXT.
     */
    public static void share(Context context, String packageName, String actionName, String title, String content)
    {
        if (isInstalled(context, packageName, actionName))
        {
            String[] keys =
            { Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT };
            String[] values =
            { title, content };
            share(context, packageName, actionName, keys, values);
        }
    }

    /**
     * Pairs keys[i] with values[i] as string extras, so both arrays must be non-null and of equal
     * length or the call returns without launching. The explicit component skips the system
     * chooser.
     */
    public static void share(Context context, String packageName, String actionName, String[] keys, String[] values)
    {
        if (keys == null || values == null || keys.length != values.length)
        {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        for (int index = 0; index < keys.length; ++index)
        {
            intent.putExtra(keys[index], values[index]);
        }

        intent.setComponent(new ComponentName(packageName, actionName));
        context.startActivity(intent);
    }

    public static void tianyiShare()
    {
    }

    /**
     * Timeline sharing needs the SDK-reported API level to reach the constant below, while chat
     * sharing only needs isWXAppSupportAPI; an exception from either check or from doWXShare ends
     * in a generic failure toast.
     */
    public static void sendToWX(final boolean isMoment, Context context, IWXAPI wxApi,RadioInfo radio,int radioType) {

        try
        {
            // 先判断是否支持朋友圈分享接口
            if(isMoment)
            {
                if(wxApi.getWXAppSupportAPI()>=0x21020001) {

                	doWXShare(isMoment,context,wxApi,radio,radioType);

                } else {
                    Toast.makeText(context, "亲，您的微信版本过低，暂不支持分享到朋友圈", Toast.LENGTH_SHORT).show();
                }
            }
            else //支持分享给好友
            {
                if (wxApi.isWXAppSupportAPI () ) {

                	doWXShare(isMoment,context,wxApi,radio,radioType);
                }
                else
                {
                    Toast.makeText(context, "亲，您的微信版本过低，暂不支持分享给朋友", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, "分享失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Builds a music message for radio type 1 (the playlist's selected track) or type 2 (the
     * channel's first item, titled with the channel). Any other type, or an empty playlist, leaves
     * the name fields empty and trackId at -1, so the placeholder title and description below are
     * used.
     */
    public static void doWXShare(final boolean isMoment,final Context context,final IWXAPI wxApi,final RadioInfo radio,int radioType){
    	
    	
    	final ProgressDialog dialog = new ProgressDialog(context);
    	
    	
    	try 
    	{
    		dialog.setMessage("分享中，请稍后...");
    		
    		// Created on the calling thread, so the dismiss posted from the worker thread runs
    		// back on this thread; the no-argument Handler needs this thread to have a Looper.
    		final Handler mHandler = new Handler();
    		
			String songName = "";
			
			String singerName = "";
			
			String songUrl = "";
			
			// Goes into the share URL's channel parameter, so the server can tell a timeline share
			// from a chat share.
			String wx_type = "";
			
			if(isMoment)
			{
				wx_type = "wx_timeline";
			}
			else
			{
				wx_type = "wx_friend";
			}
			
			PlayList playList = null;
			
			int trackId = -1;

			if (null != radio)
			{
				
				playList = radio.getPlayList();
				if (null != playList && 0 != playList.getSize())
				{
					if (radioType == 2)
					{
						
						PlayListItem selectItem = playList.getItems().get(0);
						
						songName = radio.getTitle();
						singerName = radio.getInfo();
						
						// A channel with no description falls back to the creator's name followed
						// by a fixed greeting.
						if(singerName == null || singerName.equals(""))
							singerName = radio.getCreatorName() + ":欢迎来到我的频道";
						
						if (null != selectItem)
						{
							songUrl = selectItem.getDownloadableLocation();
							trackId = selectItem.getTrackId();							
						}
					}
					else if (radioType == 1)
					{
						PlayListItem selectItem = playList.getSelectedTrack();
						if (selectItem == null)
						{
							Toast.makeText(context, "您当前没有播放歌曲，不能分享", Toast.LENGTH_SHORT).show();
							// Returns before the dialog is shown, so nothing has to be dismissed
							// on this path.
							return;
						}
						songName = selectItem.getTitle();
						singerName = selectItem.getCreator();
						songUrl = selectItem.getDownloadableLocation();
						trackId = selectItem.getTrackId();													
					}
				}
				

						// Both keys hold the same track location; the JSON is hex-encoded below
						// and carried in the URL fragment.
						JSONObject json = new JSONObject();
						json.put("song_WapLiveURL", songUrl);
						json.put("song_WifiURL", songUrl);
						
						int radioId = radio.getRadioId();
						int userId = iMusicApplication.getInstance().getUserId();

						// The query puts the radio id in trackId and the playlist item's track id
						// in songId; songId is -1 when no item was chosen.
						String songurl = iMusicApplication.getInstance().getProperties().getApiUrl()
								+ "CreateShareView?" + "userId=" + userId + "&trackId=" + radioId + "&songId=" + trackId + "&channel=" + wx_type + "&platform=Android";
						
						WXMusicObject music = new WXMusicObject();
						
						// songUrl is reused here to hold the hex-encoded JSON rather than the raw
						// track location.
						songUrl = encodeUrl(json.toString());
						
						music.musicUrl = songurl + "#wechat_music_url=" + songUrl;
						
						final WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = music;

						if(songName.equals(""))
							songName = "听我";
						
						msg.title = songName;
						
						if(singerName.equals(""))
							singerName = "听我";
						
						msg.description = singerName;
						
						dialog.show();
						
						// Thumbnail loading runs off the calling thread because getBitmapFromNet
						// downloads over the network; the message is sent from this worker thread.
						new Thread() {
							public void run() {
								Bitmap thumbBmp = null;
								String imgUrl =radio.getCreatorImage();								
								// Any blank URL, or one without "http" in it, uses the app icon
								// instead of a download.
								if (imgUrl == null || imgUrl.equals("")||!imgUrl.contains("http"))
								{
									thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
								}
								else
								{
									try
									{
										// An IOException from the first attempt gets one more try;
										// any other exception, or a failed retry, falls back to
										// the app icon.
										thumbBmp = getBitmapFromNet(context, imgUrl);								
									}
									catch (IOException e)
									{
										// 网络异常时重试一次
										try 
										{
											thumbBmp = getBitmapFromNet(context, imgUrl);								
										}
										catch (Exception exception)
										{
											exception.printStackTrace();
											thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);										
										}
										
									}
									catch (Exception e)
									{
										e.printStackTrace();
										thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
									}
								}
								// The boolean passed with the bitmap tells the SDK helper to
								// recycle it after converting it to bytes.
								msg.thumbData = Util.bmpToByteArray(thumbBmp, true); // 设置缩略图
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = buildTransaction("music");
								req.message = msg;
								req.scene = isMoment ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
								wxApi.sendReq(req);
								
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										dialog.dismiss();										
									}
								});
							};
						}.start();		
			}
			else
			{
				Toast.makeText(context, "当前没有分享的频道，暂时不能分享", Toast.LENGTH_SHORT).show();
			}
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
			if (dialog != null)
				dialog.dismiss();
			Toast.makeText(context, "分享失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}
    	
        
    }

    /**
     * Makes a transaction id from the type plus the current time in milliseconds, for example
     * "music" followed by the millis; a null type gives the millis alone.
     */
    static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Menu index 0 shares to a chat and index 1 to the timeline. Radio type 3 goes to the webpage
     * variant without a type, and every other type goes to the music variant.
     */
    public static void shareToWX(final Context context, final IWXAPI wxApi, final RadioInfo radio,final int radioType)
    {
    	MMAlert.showAlert(context, "分享", new String[] { "分享给朋友", "分享到朋友圈" },
				null, new  MMAlert.OnAlertSelectId() {
					
					@Override
					public void onClick(int whichButton) {
						
						// A network status of 0 stops the share with a toast before any SDK call
						// is made.
						if(iMusicApplication.getInstance().getNetworkStatus() == 0){
							Toast.makeText(context, "当前没有连接网络，请检查您的网络连接", Toast.LENGTH_SHORT).show();
							return;
						}
						switch (whichButton)
						{
			    		 case 0:
			    			 
			    			 if(radioType!=3)
			    			 {
			    				 sendToWX(false, context, wxApi, radio,radioType);			    				 			    			
			    			 }	
			    			 else
			    			 {
			    				 sendToWX(false, context, wxApi, radio);
			    			 }			
			    			 break;
			    		 case 1:
			    			 
			    			 if(radioType!=3)
			    			 {
			    				 sendToWX(true, context, wxApi, radio,radioType);			    				 			    			
			    			 }	
			    			 else
			    			 {
			    				 sendToWX(true, context, wxApi, radio);
			    			 }
			    			break;
			    		 default:
							break;
						}
						// Runs for any menu index other than the offline case, including the
						// default branch, and records the radio on the application object.
						iMusicApplication.getInstance().setShareRadio(radio);
					}
				});
				
	}
    /**
     * Lookup table for encodeUrl; its uppercase letters make the output uppercase hex.
     */
    private static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', 
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	// 将字符串字节编码为十六进制
	private static String encodeUrl(String url) {

		// Uses the platform default charset. Each byte becomes two characters, high nibble first,
		// so "{" (0x7B) gives "7B". Masking with 0xf undoes sign extension, so byte -1 gives "FF".
		byte[] bytes = url.getBytes();
		char[] chars = new char[bytes.length * 2];
		int j = 0;
		for (byte b : bytes) {
			chars[j++] = hexDigits[(b >> 4) & 0xf];
			chars[j++] = hexDigits[b & 0xf];
		}
		return new String(chars);
	}
	
	
	/**
	 * Webpage variant for radio type 3. The link is the share view URL with the radio's comment
	 * URL appended, and the thumbnail comes from the radio's big image URL instead of the creator
	 * image.
	 */
	public static void doWXShare(final boolean isMoment,final Context context,final IWXAPI wxApi,final RadioInfo radio){		
		
		final ProgressDialog dialog = new ProgressDialog(context);
    	
    	
    	try 
    	{
    		dialog.setMessage("分享中，请稍后...");
    		
    		final Handler mHandler = new Handler();
    		    		
			String wx_type = "";
			
			if(isMoment)
			{
				wx_type = "wx_timeline";
			}
			else
			{
				wx_type = "wx_friend";
			}
			
			String title = "";
			String summary = "";
			
			if (null != radio)
			{
						title = radio.getTitle();
						summary = radio.getInfo();
						// Final so that the worker thread below can read it.
						final String imgUrl = radio.getBigImageUrl();

						if(summary == null || summary.equals(""))
							summary = radio.getCreatorName() + ":欢迎来到我的频道";
						
						WXWebpageObject webObj = new WXWebpageObject();
						
						int radioId = radio.getRadioId();
						int userId = iMusicApplication.getInstance().getUserId();

						// The query string begins with "&" right after "?", and whatever
						// getCommentUrl returns is appended unchanged.
						final String songurl = iMusicApplication.getInstance().getProperties().getApiUrl()
								+ "CreateShareView?" + "&trackId=" + radioId + "&userId=" + 
								userId + "&channel=" + wx_type + "&platform=Android" + radio.getCommentUrl();
						

						webObj.webpageUrl = songurl;
						final WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = webObj;
						

						msg.title = title;
						
						msg.description = summary;
						
						dialog.show();
						
						new Thread() {
							public void run() {
								// the app icon unless the channel's image loads below
								Bitmap thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
								if (imgUrl != null && !imgUrl.equals("") && imgUrl.contains("http"))
								{
									try
									{
										thumbBmp = getBitmapFromNet(context, imgUrl);								
									}
									catch (IOException e)
									{
										// 网络异常时重试一次
										try 
										{
											thumbBmp = getBitmapFromNet(context, imgUrl);								
										}
										catch (Exception exception)
										{
											exception.printStackTrace();
											thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);										
										}
										
									}
									catch (Exception e)
									{
										e.printStackTrace();
										thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
									}
								}
								
								
								msg.thumbData = Util.bmpToByteArray(thumbBmp, true); // 设置缩略图
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = buildTransaction("webpage");
								req.message = msg;
								req.scene = isMoment ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
								wxApi.sendReq(req);
								
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										dialog.dismiss();										
									}
								});
							};
						}.start();		
			}
			else
			{
				Toast.makeText(context, "当前没有分享的内容，暂时不能分享", Toast.LENGTH_SHORT).show();
			}
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
			if (dialog != null)
				dialog.dismiss();
			Toast.makeText(context, "分享失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}

	}
	
	
	
    /**
     * Same version gate as the five-argument sendToWX, but it calls the webpage variant of
     * doWXShare.
     */
    public static void sendToWX(boolean isMoment,Context context,IWXAPI wxApi,RadioInfo radio)
    {

        try
        {
            // 先判断是否支持朋友圈分享接口
            if(isMoment)
            {
                if(wxApi.getWXAppSupportAPI()>=0x21020001) {

                	doWXShare(isMoment,context, wxApi, radio);
                } else {
                    Toast.makeText(context, "亲，您的微信版本过低，暂不支持分享到朋友圈", Toast.LENGTH_SHORT).show();
                }
            }
            else //支持分享给好友
            {
                if (wxApi.isWXAppSupportAPI () ) {

                	doWXShare(isMoment,context, wxApi, radio);
                }
                else
                {
                    Toast.makeText(context, "亲，您的微信版本过低，暂不支持分享给朋友", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, "分享失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a 150-pixel square scaled copy of the downloaded image, or the app icon when
     * FileUtil returns null or throws anything but an IOException. IOException is rethrown after
     * logging so that callers can retry.
     */
    static Bitmap getBitmapFromNet(Context context, String imgUrl) throws IOException {
    	
		Bitmap bmp = null;
		try {
			bmp = FileUtil.getBitmapFromNet(imgUrl, 1, 10000, 20000);
			if(bmp!=null)
				bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			else
				bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		}
		
		return bmp;
	}
    
    
        
    
    /**
     * Opens SendSongActivity for the playing track only when the player engine, its playlist and a
     * selected track all exist and the voice player is not playing. Any exception on the way, such
     * as a null voice player, ends in a toast instead of a crash.
     */
    public static void sendSong(Context context,User u,int sendType,Privilege privilege){
    
    	try 
    	{
    		if(iMusicApplication.getInstance().getPlayerEngineInterface()!=null && iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList()!=null && 
    				iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack()!=null  && !iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying())
			{
				PlayListItem selectItem = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
				// Source type 4 is turned away with a toast saying local music cannot be shared.
				if(selectItem.getSourceType() == 4)
				{
					Toast.makeText(context, "本地音乐不支持分享", Toast.LENGTH_SHORT).show();
				}
				else if (iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo() != null
						&& 9 == iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPermission())
				{
					ToastUtil.showMessage(context, "私密频道不支持分享", Toast.LENGTH_SHORT);
				}
				else
				{				
					Intent intent = new Intent();
					intent.setClass(context, SendSongActivity.class);
					// A non-null privilege is sent instead of the user, so the user may then be
					// null; without a privilege a null user aborts with a toast.
					if(privilege!=null)
					{
						intent.putExtra("privilege", privilege);							
					}
					else
					{
						if(u == null)
						{
							Toast.makeText(context, "获取用户失败", Toast.LENGTH_SHORT).show();	
							return;
						}
						intent.putExtra("user", u);						
					}
			        intent.putExtra("PlayListItem", selectItem);
			        intent.putExtra("msgType", sendType);
			        RadioInfo radioInfo = iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo();
			        // radioId is added only when a radio is loaded, so the receiving activity has
			        // to handle its absence.
			        if (radioInfo != null)
			        	intent.putExtra("radioId", radioInfo.getRadioId());
			        context.startActivity(intent);
				}			        
			}
			else
			{
				ToastUtil.showMessage(context, "您当前没有播放歌曲，无法将当前播放歌曲送给朋友！", Toast.LENGTH_SHORT);
			}
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
			Toast.makeText(context, "你还没播放歌曲！", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Both times are formatted as yyyyMMdd in the default time zone and compared as integers. A
     * difference below 1 means the same calendar day (or a later pre), and then sending is allowed
     * only while sendIndex < sendCount. Any earlier day allows it outright.
     */
    public static boolean isCanBeSend(long pre,int sendIndex,int sendCount){
    
    	long current = System.currentTimeMillis();
    	SimpleDateFormat inputDf = new SimpleDateFormat("yyyy-MM-dd");
    	
    	boolean rel = false;
    	
    	
    	
    	try
    	{
    		Date currentDate = new Date(current);
        	Date preDate = new Date(pre);
        	String currentDateString = inputDf.format(currentDate);
        	currentDateString = currentDateString.replace("-", "");
        	String preDateString = inputDf.format(preDate);
        	preDateString = preDateString.replace("-", "");
        	int currentFlag= Integer.valueOf(currentDateString);
        	int preFlag= Integer.valueOf(preDateString);
        	if(currentFlag-preFlag<1)
        	{
        		if(sendIndex<sendCount)
        		{
        			rel = true;
        		}
        	}
        	else
        	{
        		rel = true;
        	}
        	
    	}
    	catch(Exception e)
    	{
    		
    	}  	
    	
    	return rel;
    	
    
    }
    
    
	/**
	 * Reports action code 6 with the player's current position; a null radio or item is reported
	 * with id 0, and failures are only logged.
	 */
	public static void feedback(RadioInfo radio, PlayListItem item) {
		try {
			Feedback fb = new Feedback();
			fb.setAction(6);
			fb.setPlayedTime(iMusicApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
			if (radio != null) {
				fb.setRadioId(radio.getRadioId());
			} else {
				fb.setRadioId(0);
			}
			if (item != null) {
				fb.setTrackId(item.getTrackId());
			} else {
				fb.setTrackId(0);
			}
			fb.setPreTrackId(0);
			fb.setUserId(iMusicApplication.getInstance().getUserId());

			iMusicApplication.getInstance().reportUserAction(fb);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	
}

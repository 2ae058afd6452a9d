/*
 * A gift-sending screen: it reads the recipient user and gift details from the launching Intent,
 * shows the recipient's portrait, gift name and gift image, and sends the gift with a typed
 * message. The portrait is either loaded on the main thread from a numeric resource id or fetched
 * by a worker thread that caches it under a local face folder. Sending also runs on a worker
 * thread, which writes the shared isSucceed and errorMsg fields and then posts mSendFinish through
 * mHandler. mSendFinish reads those fields on the main thread to report the result.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SendGiftActivity extends BaseFragmentActivity {
	
	private Activity mActivity;
	private ImageView img_person;
	private TextView tv_name;
	private ImageView iv_gift;
	private TextView tv_giftName;
	private Button btn_send;
	private EditText et_message;
	private ProgressBar pb_sendSong;
	private ProgressDialog pd ;
	private ImageLoader loader;
	private Bitmap personImgBm;
	private User user;
	/**
	 * Gift details from the Intent extra "map"; the code reads the keys GiftName, SmallImg and
	 * GiftId.
	 */
	private HashMap<String,Object> map;
	/**
	 * Written by SendGiftThread before it posts mSendFinish, and read only inside mSendFinish.
	 */
	private boolean isSucceed = false;
	private String errorMsg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.send_gift_activity) ;
		super.onCreate(savedInstanceState,this) ;
		mActivity = this;
		
		initView();
		
		initData();
		
		viewAction();
	}
	
	private void initView(){
		img_person = (ImageView) findViewById(R.id.img_person);
		tv_name = (TextView) findViewById(R.id.tv_name); 
		iv_gift = (ImageView) findViewById(R.id.iv_gift);
		tv_giftName = (TextView) findViewById(R.id.tv_giftName);
		btn_send = (Button) findViewById(R.id.btn_send);
		et_message = (EditText) findViewById(R.id.et_message);
		
		pb_sendSong = (ProgressBar)findViewById(R.id.pb_sendSong);
		pd = new ProgressDialog(this);
		pd.setTitle("请稍后");
        pd.setMessage("正在送礼中...");

	}
	
	/**
	 * Both extras are optional; a missing user leaves the name and portrait unset, and a missing
	 * map leaves the gift views as laid out.
	 */
	private void initData(){
		loader = new ImageLoader(this);
		
		Intent intent = getIntent();
		try {
			if(intent != null){
				if (intent.hasExtra("user")) {
					user = (User) intent.getSerializableExtra("user");
				}
				if (intent.hasExtra("map")) {
	
					try{
						map = (HashMap<String,Object>) intent.getSerializableExtra("map");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			if(user != null){
				tv_name.setText(user.getNickName());
				setPersonPortrait(user);
			}
			if(map != null){
				tv_giftName.setText((String)map.get("GiftName"));
				
				String img_gift = (String) map.get("SmallImg");
				if (img_gift != null && img_gift.contains("http://")) {
					loader.DisplayImage(img_gift, iv_gift);
				} else {
					iv_gift.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void viewAction(){
		btn_send.setOnClickListener(send_listener);
	}

	private void setPersonPortrait(User user) {
		String url = user.getImage();
		// An http URL is fetched in the background; any other non-empty value is treated as a
		// drawable resource id.
		if (url != null && url.length() > 0 && url.contains("http://")) {
			SetPortraitThread spt = new SetPortraitThread();
			spt.start();
		} else if (url != null && url.length() > 0) {
			try {
				// A non-numeric value throws NumberFormatException, which falls to the default
				// portrait, while an OutOfMemoryError leaves the portrait unset.
				int tempId = Integer.valueOf(url);
				personImgBm = ImageUtil.decodeSampledBitmapFromResource(getResources(), tempId, 1);
				personImgBm = ImageUtil.toRoundBitmap(personImgBm);
				img_person.setImageBitmap(personImgBm);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				setDefaultPortrait(user);
			}

		} else {
			setDefaultPortrait(user);
		}
	}

	/**
	 * Also the fallback used by setPersonBmRunnable when no downloaded bitmap could be decoded.
	 */
	private void setDefaultPortrait(User user) {
		try {
			// 设置默认头像
			personImgBm = ImageUtil.decodeSampledBitmapFromResource(
					getResources(), R.drawable.default_avatar_sml, 1);
			personImgBm = ImageUtil.toRoundBitmap(personImgBm);

			img_person.setImageBitmap(personImgBm);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private View.OnClickListener send_listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			String message = et_message.getText().toString().trim();
			try {
				// The limit counts GBK bytes, so 60 ASCII characters pass, 30 two-byte Chinese
				// characters (60 bytes) pass, and 31 (62 bytes) are rejected.
				if(message.getBytes("gbk").length > 60){
					Toast.makeText(getApplicationContext(), "祝福语太长了哦", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If GBK encoding fails, a rough limit of 30 characters is applied instead.
				if(message.length() > 30){
					Toast.makeText(getApplicationContext(), "祝福语太长了哦", Toast.LENGTH_SHORT).show();
					return;
				}
				
			}
			
			// A message with "%" only shows a toast, and no send thread is started.
			if(message.contains("%")){
				Toast.makeText(getApplicationContext(), "祝福语不能包含%", Toast.LENGTH_SHORT).show();
			}else{
				pd.show();
				SendGiftThread sst = new SendGiftThread(message);
				sst.start();
			}
		}
		
	};
	/**
	 * Runs on the main thread after each send attempt; on success it closes the activity, on
	 * failure it shows errorMsg if non-empty.
	 */
	public Runnable mSendFinish = new Runnable(){
        public void run(){
            try{
                try{
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                if(isSucceed){
                    Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
                    SendGiftActivity.this.finish();
                }else{
                    if(errorMsg != null && errorMsg.length() > 0)
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }catch(Exception e){
                LogUtil.e("", "", e);
            }
        }
    };
	
    /**
     * Each click that passes validation starts a new thread; its result reaches the UI only
     * through the shared fields and mSendFinish.
     */
    class SendGiftThread extends Thread{
        private String msg = "";   //留言
        public SendGiftThread(String msg){
            this.msg = msg;
        }

        public void run(){
            try{
                // Cleared first so a message from an earlier failed attempt is not shown again.
                errorMsg = "";
                int sender = iMusicApplication.getInstance().getUserId();
                // If map is null or has no GiftId, this throws, which ends in the generic
                // unknown-error message.
                int giftId = (Integer) map.get("GiftId");
                // With no user, the receiver id stays 0.
                int receiver = 0;
                if(user != null){
                    receiver = user.getUserId();
                }
                // The 1 is passed as the gift count argument.
                isSucceed = iMusicApplication.getInstance().getUserApi().sendGifts(sender, receiver, 1, giftId, msg);

            }catch(iMusicException e){
               errorMsg = e.getDesc();
            }catch(IOException e){
                errorMsg = "你的网络不给力，请稍后再试！";
            }catch(Exception e){
                errorMsg = "未知错误";
            }finally{
                // Posted in finally, so the dialog is dismissed whatever exception occurs.
                mHandler.post(mSendFinish);
            }
        }
    }
	
    /**
     * Created with the activity on the main thread, so posted runnables update views safely; what
     * 0 handles is a dismiss plus a toast of msg.obj.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
            case 0:
                try{
                    pd.dismiss();
                    String desc = (String)msg.obj;
                    Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                    e.printStackTrace();
                }

                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Expects user.getImage() to hold a non-null http URL, as checked by setPersonPortrait before
     * starting it.
     */
    class SetPortraitThread extends Thread {
		@Override
		public void run() {
			try {
				String path = iMusicConstant.BASE_PATH + "Face/";
				String url = user.getImage();
				if (url.length() > 0) {
					String fileName = null;
					if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
						fileName = (url + iMusicConstant.TEMP_IMAGE_SUFFIX).replaceAll(":|/", "");
					} else {
						fileName = url.substring(url.lastIndexOf("/") + 1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
					}

					File file = new File(path + fileName);
					// A cached file that decodes to null is deleted and downloaded again, then
					// decoded with mode 2 instead of 0.
					if (file.exists()) {
						personImgBm = FileUtil.getLocalAlbumImg(path + fileName,0);
						if (personImgBm == null) {
							file.delete();
							boolean result = HttpRequest.downloadFile(path, fileName, url);
							if (result) {
								personImgBm = FileUtil.getLocalAlbumImg(path + fileName,2);
							} else {
								try {
									if (file.exists()) {
										file.delete();
									}
								} catch (Exception e) {
									LogUtil.e(this.getClass().getName(), "", e);
								}
							}
						}
					}
					// Reached when there was no cached file or the re-download did not produce a
					// bitmap, so a further download attempt is made.
					if (personImgBm == null) {
						boolean result = HttpRequest.downloadFile(path, fileName, url);
						if (result) {
							personImgBm = FileUtil.getLocalAlbumImg(path + fileName,2);
						} else {
							try {
								if (file.exists()) {
									file.delete();
								}
							} catch (Exception e) {
								LogUtil.e(this.getClass().getName(), "", e);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure clears the bitmap so setPersonBmRunnable falls back to the default
				// portrait.
				personImgBm = null;
				LogUtil.e(this.getClass().getName(), "", e);
			} finally {
				// Always posted, so the image view is updated even when loading failed.
				mHandler.post(setPersonBmRunnable);
			}

		}

	}
    Runnable setPersonBmRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (personImgBm != null) {

					// The raw decoded bitmap is rounded here on the main thread before it is
					// shown.
					personImgBm = ImageUtil.toRoundBitmap(personImgBm);
					img_person.setImageBitmap(personImgBm);
				} else {// 设置默认头像
					setDefaultPortrait(user);
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}

	};
}

/*
 * Shows the current user's profile, lets the user edit each field in a small dialog, and saves the
 * result to the server. A background thread takes the user from the application or queries it by
 * id. It then posts init to the main-thread handler, which fills the text views and starts the
 * avatar download. The edit dialogs write only into the text views and the sex field, and
 * parseUser later reads them back into a new User. Saving may first upload the cropped avatar,
 * then sends the User as a Message to mHandler, which posts it to the modifyUserInfo endpoint and,
 * on success, copies the fields into the application's user and closes the screen.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.dialog.TakePhotoDialog;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.User;
import com.fenberen.util.AsyncHttpRequest;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.StringUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PersonalInfoEditor extends NewCommonActivity {
	
	
	/**
	 * Background loader, started once from initData.
	 */
	private GetUserThread gut;
	/**
	 * Written on GetUserThread and read on the main thread after mInit is posted. It is null until
	 * loading finishes and stays null if loading fails, which makes the save button do nothing.
	 */
	private User user;
	
	private ImageView iv_avatar;
	private RadioGroup rg_sex;
	private RadioButton rb_male;
	private RadioButton rb_female;
	private RelativeLayout rl_setPortrait;
	private RelativeLayout rl_nickname;
	private RelativeLayout rl_signing;
	private RelativeLayout rl_telNum;
	private RelativeLayout rl_datePickers;
	private RelativeLayout rl_city;
	private RelativeLayout rl_love;
	private TextView tv_nicknameContent;
	private TextView tv_signingContent;
	private TextView tv_birthdayContent;
	private TextView tv_cityContent;
	private TextView tv_loveContent;
	private TextView tv_telNumContent;
	private TextView tv_lifePhotoContent;
	private TextView tv_setEmailContent;
	private TextView tv_usernameContent;
	
	private ProgressBar pb;
	private Activity mActivity;	
	/**
	 * The current date, taken each time the birthday dialog opens and used to reject dates later
	 * than today.
	 */
	private Calendar c;
	/**
	 * Text that saveRunnable shows; whichever step ends the save sets it, whether the save
	 * succeeded or failed.
	 */
	private String saveExceptionMsg;
	/**
	 * The last text-input dialog built. Each create method checks it so a second text dialog
	 * cannot open while this one is showing. The date picker is never stored here.
	 */
	private AlertDialog alertDialog;
	
	private boolean isChange=false;
	/**
	 * 0 means male and 1 means female, matching the "0" test in init. mChangeSex updates it from
	 * the radio group, and parseUser sends it.
	 */
	private int sex = 0;
	/**
	 * Request code for the album editor; its result refreshes the album counter.
	 */
	private static final int ADD_PHOTO = 100;
	
	private TextView tv_title;
	private TextView tv_save;
	/**
	 * Avatar bitmap shared by SetPortraitThread or refreshPersonImg, which fill it, and
	 * setPersonBmRunnable, which shows it.
	 */
	private Bitmap  personImgBm;
	
	
	/**
	 * Set once a cropped avatar has been written to Temp/bigPortrait.jpg; it tells the save step
	 * to upload that file first.
	 */
	private boolean changedUserPortrait = false;
	/**
	 * Read from the launching intent; when true, leaving the screen clears the tracked screens and
	 * opens the main tab activity.
	 */
	private boolean isFromReg = false;
	
	private MessageParser mParser;
	
	private ProgressDialog progressDialog;
	private Handler mHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		super.onCreate(extras, this, R.layout.personal_info_editor); 
		mActivity = this;
		if(intent.hasExtra("isFromReg")){
			isFromReg = intent.getBooleanExtra("isFromReg",false);
		}
		
		tv_title = (TextView)findViewById(R.id.tv_midTitle);
		tv_save= (TextView)findViewById(R.id.tv_rightOperation);
		
		tv_title.setText("个人资料设置");
		tv_save.setText("保存");
		tv_save.setVisibility(View.VISIBLE);
		tv_save.setOnClickListener(saveClickListener);
			
		// initView must run before initData, because the loader eventually runs init, which uses
		// the views. viewAction registers its listeners before init runs, since init is only
		// posted to the handler and runs after onCreate returns.
		initView();
		initData();
		viewAction();
	}
	
	private void initView() {
		iv_avatar = (ImageView)findViewById(R.id.iv_avatar);
		rl_setPortrait = (RelativeLayout)findViewById(R.id.rl_setPortrait);
		rl_nickname = (RelativeLayout)findViewById(R.id.rl_nickname);
		rl_signing = (RelativeLayout)findViewById(R.id.rl_signing);
		rl_telNum = (RelativeLayout)findViewById(R.id.rl_telNum);
		rl_datePickers = (RelativeLayout)findViewById(R.id.rl_datePickers);
		rl_city = (RelativeLayout)findViewById(R.id.rl_city);
		rl_love = (RelativeLayout)findViewById(R.id.rl_love);
		
		tv_nicknameContent = (TextView)findViewById(R.id.tv_nicknameContent);
		tv_signingContent = (TextView)findViewById(R.id.tv_signingContent);
		tv_birthdayContent = (TextView)findViewById(R.id.tv_birthdayContent);
		tv_cityContent = (TextView)findViewById(R.id.tv_cityContent);
		tv_loveContent = (TextView)findViewById(R.id.tv_loveContent);
		tv_telNumContent = (TextView)findViewById(R.id.tv_telNumContent);
		
		rg_sex = (RadioGroup)findViewById(R.id.rg_sex);
		rb_male = (RadioButton)findViewById(R.id.rb_male);
		rb_female = (RadioButton)findViewById(R.id.rb_female);
		
		tv_lifePhotoContent = (TextView)findViewById(R.id.tv_lifePhotoContent);
		tv_setEmailContent = (TextView)findViewById(R.id.tv_setEmailContent);
		tv_usernameContent = (TextView)findViewById(R.id.tv_usernameContent);
		
		pb=(ProgressBar)findViewById(R.id.loadDataProgressBar);
		// Stays visible until init or interfaceError hides it.
		pb.setVisibility(View.VISIBLE);
	}
	
	private void initData(){
		// Built on the main thread, so posted Runnables and handleSavingMessage run there. Posted
		// Runnables bypass handleMessage; only Messages sent with sendMessage reach it, and each
		// one is treated as a save request carrying a User in obj.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				handleSavingMessage(msg);
				super.handleMessage(msg);
			}
		};
		
		gut = new GetUserThread();
		gut.start();
	}
	
	private void viewAction(){
		rg_sex.setOnCheckedChangeListener(mChangeSex);
		rl_setPortrait.setOnClickListener(setPortrait_listener);
		rl_nickname.setOnClickListener(nickName_onClickListener);
		rl_signing.setOnClickListener(signing_onClickListener);
		rl_telNum.setOnClickListener(telNum_onClickListener);
		rl_datePickers.setOnClickListener(onClickListener);
		rl_city.setOnClickListener(city_onClickListener);
		rl_love.setOnClickListener(love_onClickListener);
	}
	
	/**
	 * Runs on the main thread through mInit. With a null user it only hides the progress bar. An
	 * exception part way through is printed, and the remaining views keep their earlier text.
	 */
	private void init()
	{
		try
		{
			mParser = MessageParser.getInstance(this);
			pb.setVisibility(View.GONE);
			if(user!=null)
			{
				// Nickname and signature go through MessageParser's HTML parsing; the other fields
				// are shown as stored.
				tv_nicknameContent.setText(mParser.parseHtmlMessage(user.getNickName()));
				tv_signingContent.setText(mParser.parseHtmlMessage(user.getSigning()));
				tv_birthdayContent.setText(user.getBirthday());
				tv_cityContent.setText(user.getCity());
				tv_loveContent.setText(user.getInterest());
				tv_telNumContent.setText(user.getMobileNumber());
				
				tv_setEmailContent.setText(user.getEmail());
				tv_usernameContent.setText(user.getUserName());
				// The counter shows count over limit, but when the count exceeds the limit the
				// count fills both halves. For example, 12 images with limit 9 give "12/12", 5
				// with 9 give "5/9", and a null list gives "0/9".
				if(user.getImages() != null){
					if(user.getImages().size() > user.getUserAlbumLimitCount()){
						tv_lifePhotoContent.setText(user.getImages().size()+"/"+user.getImages().size());
					}else{
						tv_lifePhotoContent.setText(user.getImages().size()+"/"+user.getUserAlbumLimitCount());
					}
				}else{
					tv_lifePhotoContent.setText("0"+"/"+user.getUserAlbumLimitCount());
				}
				
				// Sex is compared as text: "0" checks male and any other value checks female.
				// Because mChangeSex is already registered, setChecked fires it whenever the
				// checked button changes, which updates sex and isChange.
				if("0".equals(""+user.getSex()))
					rb_male.setChecked(true);
				else
					rb_female.setChecked(true);
				setPersonPortrait(user);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		
	}
	
	private void setPersonPortrait(User user){
		String url = user.getImage();
		if(url!=null && url.length() > 0 && url.contains("http://")){
			SetPortraitThread spt = new SetPortraitThread();
			spt.start();
		}else if(url!=null && url.length() > 0){
			try {
				int  resId = Integer.valueOf(url);
				iv_avatar.setImageResource(resId);
			} catch (Exception e) {
				setDefaultPortrait(user);
			}
			
		}else{
			setDefaultPortrait(user);
		}		
		
	}
	/**
	 * Exceptions while setting the image are only printed.
	 */
	private void setDefaultPortrait(User user){
		try {
			if((""+user.getSex()).equalsIgnoreCase("0")){
				iv_avatar.setImageResource(R.drawable.default_avatar_sml);
			}else{
				iv_avatar.setImageResource(R.drawable.default_avatar_sml);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Posted by GetUserThread when the user could not be loaded or the lookup threw.
	 */
	Runnable interfaceError= new Runnable(){
		public void run(){
			try
			{
				pb.setVisibility(View.GONE);
				Toast.makeText(mActivity, "接口调用失败，请检查网络连接", Toast.LENGTH_SHORT).show();
			} catch (Exception e)
			{
				LogUtil.e("", "", e);
			}
		}
	};
	
	/**
	 * Wraps init so the loader thread can hand it to the main thread.
	 */
	Runnable mInit = new Runnable(){

		public void run() {
			init();
		}};
	class GetUserThread extends Thread{
		public void run(){
			try {
				// Prefers the application's cached user and queries the server by the current user
				// id only when it is null. The queried user is kept only in this screen.
				if(iMusicApplication.getInstance().getUser_2()!=null){
					user = iMusicApplication.getInstance().getUser_2();
				}else{
					user = iMusicApplication.getInstance().getUserApi().queryUserInfoById(iMusicApplication.getInstance().getUserId());
				}
				// A null user posts both interfaceError and mInit; init then does nothing beyond
				// hiding the progress bar.
				if(user == null){
					mHandler.post(interfaceError);
				}
				mHandler.post(mInit);
				
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(interfaceError);
			}
		}
	}
	
	/**
	 * Downloads the avatar into the BASE_PATH/Face/ cache and decodes it into personImgBm. The
	 * finally block posts setPersonBmRunnable on every path, so the main thread shows either the
	 * bitmap or the default avatar.
	 */
	class SetPortraitThread extends Thread
	{
		public void run()
		{
			try
			{
				String path = iMusicConstant.BASE_PATH+"Face/";	
				String url = user.getImage();
				if (url.length()>0)
				{
					String fileName;
					if (url.substring(url.lastIndexOf("/")+1).indexOf(".")==-1)
					{
						fileName = (url + iMusicConstant.TEMP_IMAGE_SUFFIX).replaceAll(":|/", "");
					}else
					{						
						fileName = url.substring(url.lastIndexOf("/")+1) + iMusicConstant.TEMP_IMAGE_SUFFIX;
					}

					File file = new File(path + fileName);
					// A cached file that fails to decode is deleted and downloaded again; a failed
					// download removes any file left behind.
					if (file.exists()) 
					{							
						personImgBm = FileUtil.getLocalAlbumImg(path+fileName,0);
						if(personImgBm==null)
						{
							file.delete();
							boolean result=HttpRequest.downloadFile(path, fileName, url);
							
							if(result)
							{
								personImgBm=FileUtil.getLocalAlbumImg(path+fileName,2);						
							}	
							else
							{
								try
								{
									if(file.exists())
									{
										file.delete();
									}
								} catch (Exception e)
								{
									LogUtil.e(getClass().getName(), "", e);
								}
							}						
						}
						
					}
					
					// Reached when no cached file existed or the retry above produced no bitmap,
					// so a second download can follow a failed one.
					if(personImgBm==null)
					{
						boolean result=HttpRequest.downloadFile(path, fileName, url);
						
						if(result)
						{
							personImgBm=FileUtil.getLocalAlbumImg(path+fileName,2);						
						}	
						else
						{
							try
							{
								if(file.exists())
								{
									file.delete();
								}
							} catch (Exception e)
							{
								LogUtil.e(getClass().getName(), "", e);
							}
						}						
					}					
				}	
			}catch (Exception e) {
				// A null bitmap makes setPersonBmRunnable show the default avatar.
				personImgBm = null;
				LogUtil.e(getClass().getName(), "", e);
			}finally
			{
				mHandler.post(setPersonBmRunnable);
			}
			
		}
		
	}
	
	/**
	 * Runs on the main thread after the download thread ends. OutOfMemoryError is caught
	 * separately because it is not an Exception.
	 */
	Runnable setPersonBmRunnable = new Runnable() {
		@Override
		public void run()
		{
			try
			{
				if(personImgBm!=null)
				{				
					iv_avatar.setImageBitmap(personImgBm);
				}else
				{
					setDefaultPortrait(user);
				}
			} catch (Exception e)
			{
				LogUtil.e(getClass().getName(), "", e);
			}
			catch(OutOfMemoryError e)
			{
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	};
	
	
	
	private RadioGroup.OnCheckedChangeListener mChangeSex = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the two known button ids change sex, but every change sets isChange.
			if(checkedId==rb_male.getId()){
				sex = 0;
			}else if(checkedId==rb_female.getId()){
				sex = 1;
			}
			isChange = true;
		}
	};
	
	private View.OnClickListener setPortrait_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TakePhotoDialog dialog = new TakePhotoDialog(mActivity, R.style.takephotodialog);
    		dialog.show();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				// The crop result comes back with request code PHOTO_CROPPED, handled below.
				case ImageUtil.CAMERA_TAKEN: // 拍照
					// A camera photo is read back from ImageUtil.getImageUri, and a gallery pick
					// comes from the returned intent's data; both go to the crop step.
					ImageUtil.cropPhoto(mActivity,ImageUtil.getImageUri(mActivity), 1, 1,
							200, 200);
					break;
				case ImageUtil.PHOTO_PICKED: // 从相册选择
					ImageUtil.cropPhoto(mActivity,data.getData(), 1, 1, 200, 200);
					break;
				case ImageUtil.PHOTO_CROPPED: // 裁剪完成
					refreshPersonImg(data);
					isChange = true;
					break;
				case ADD_PHOTO:
					// Re-reads the user from the application after the album editor returns and
					// applies the same counter rule as init.
					user = iMusicApplication.getInstance().getUser_2();
					if(user != null){
						if(user.getImages() != null){
							if(user.getImages().size() > user.getUserAlbumLimitCount()){
								tv_lifePhotoContent.setText(user.getImages().size()+"/"+user.getImages().size());
							}else{
								tv_lifePhotoContent.setText(user.getImages().size()+"/"+user.getUserAlbumLimitCount());
							}
						}else{
							tv_lifePhotoContent.setText("0"+"/"+user.getUserAlbumLimitCount());
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 获取裁剪后的图片，保存为待上传的头像并显示
	 */
	public void refreshPersonImg(Intent data) {
		try {
			String path = iMusicConstant.BASE_PATH + "PersonalPic/";
			String fileName = "cropped.jpg";
			File f = new File(path + fileName);
			// Prefers PersonalPic/cropped.jpg when it exists and otherwise falls back to the
			// bitmap in the "data" extra. If neither is present, personImgBm keeps whatever it
			// held before.
			if (!f.exists()) {// 如果文件不存在
				if (data != null) {
					Bundle b = data.getExtras();
					if (b != null) {
						personImgBm = (Bitmap) b.getParcelable("data");
					}
				}
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the image size without allocating pixels, so the
				// sample size for a 200 by 200 target is known before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path + fileName, options);
				int sampleSize = ImageUtil.calculateInSampleSize(options, 200,
						200);
				personImgBm =FileUtil.getLocalAlbumImg(path + fileName,
						sampleSize);
			}

			if (personImgBm != null) {
				// Scales the bitmap to 200 by 200 and writes it to Temp/bigPortrait.jpg, the path
				// that the save step uploads.
				personImgBm = ImageUtil.resizeImage(personImgBm, 200, 200);

				ImageUtil
						.savePic(iMusicConstant.BASE_PATH + "Temp/",
								"bigPortrait.jpg", personImgBm);
				iv_avatar.setImageBitmap(personImgBm);
				changedUserPortrait = true;

				// Deleting cropped.jpg means the next crop result again chooses between the file
				// and the extra.
				if (f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

	}
	
	public View.OnClickListener nickName_onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createNickNameDialog("昵称");
		}

		
	};
	
	public void createNickNameDialog(String title) {
		// The same guard appears in every text dialog, so only one can be open at a time.
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(title);
			final EditText editText = new EditText(this);
			editText.setText(tv_nicknameContent.getText());
			editText.setSelection(tv_nicknameContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Rejects a full-width or ASCII percent sign, or a getStrLen value
							// over 30; the message gives the limit as half that number in Chinese
							// characters. Newlines are rejected separately, and rejected input
							// leaves the text view unchanged.
							if(editText.getText().toString().contains("％")||editText.getText().toString().contains("%")||StringUtils.getStrLen(editText.getText().toString())>30){
								Toast.makeText(mActivity, "昵称不允许包含字符'%',并且不能超过15个汉字！", Toast.LENGTH_SHORT).show();
							}else if(editText.getText().toString().contains("\n")){
								Toast.makeText(mActivity, "不允许输入换行符", Toast.LENGTH_SHORT).show();
							}else{
							tv_nicknameContent.setText(editText.getText());
							isChange=true;
							hideInputMethod(editText.getWindowToken());
							}
							
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			// Stored in alertDialog so that the guard sees it while it is showing.
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	public View.OnClickListener signing_onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createSigningDialog("个性签名");
		}

		
	};
	
	public void createSigningDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(title);
			final EditText editText = new EditText(this);
			editText.setText(tv_signingContent.getText());
			editText.setSelection(tv_signingContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The limit is 80 by getStrLen, and the message gives half that in
							// Chinese characters.
							if(StringUtils.getStrLen(editText.getText().toString())>80){
								Toast.makeText(mActivity, "个性签名不能超过40个汉字！", Toast.LENGTH_SHORT).show();
								return;
							}
							tv_signingContent.setText(editText.getText());
							isChange=true;
							hideInputMethod(editText.getWindowToken());
							
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	public View.OnClickListener telNum_onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createTelNumDialog("手机号码");
		}
	};
	
	public void createTelNumDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(title);
			final EditText editText = new EditText(this);
			editText.setText(tv_telNumContent.getText());
			editText.setSelection(tv_telNumContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The whole input must match '1' followed by exactly ten digits,
							// eleven digits in all, so "1234" or a twelve-digit number is
							// rejected. Empty input clears the field without setting isChange.
							Pattern p = Pattern.compile("1[0-9]{10}");
							if(editText.getText().toString().length()==0){
								tv_telNumContent.setText(editText.getText());
							}else if(!p.matcher(editText.getText()).matches()){
								Toast.makeText(mActivity, "手机号输入有误！", Toast.LENGTH_SHORT).show();
							}else{
								tv_telNumContent.setText(editText.getText());
								isChange = true;
								hideInputMethod(editText.getWindowToken());
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createDialog("出生年月");
		}
	};
	
	public void createDialog(String title) {
		
		if (alertDialog == null || !alertDialog.isShowing()) {
			c =  Calendar.getInstance();
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener(){

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// DatePicker months are 0-based, so 1 is added before comparing and
					// displaying. The text is stored unpadded as year-month-day, so month index 4
					// and day 7 show as "-5-7" after the year.
					int month = 1 + monthOfYear;
					// Rejects a later year, the same year with a later month, or the same month
					// with a later day; today itself is accepted.
					if(c.get(Calendar.YEAR) < year || ( c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH)+1 < month ) ||  (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH)+1 ==month && c.get(Calendar.DAY_OF_MONTH)<dayOfMonth))
						Toast.makeText(mActivity, "日期超过今天，请重新输入！", Toast.LENGTH_SHORT).show();
					else{
						tv_birthdayContent.setText(year+"-"+month+"-"+dayOfMonth);
						isChange=true;
					}
					
				}
				
			};			
			String dateStr = tv_birthdayContent.getText().toString();
			// The defaults apply when the text is empty. Parsing reverses the stored format,
			// subtracting 1 to return the month to 0-based. If the text has fewer than three
			// parts, the parts parsed before the failure keep their values and the rest keep the
			// defaults.
			int year=1990,month=0,day=1;
			
			if (dateStr.length() > 0)  {
				try {
					String[] str = dateStr.split("-");		  
					year = Integer.parseInt(str[0]);		
					month = Integer.parseInt(str[1])-1;
					day = Integer.parseInt(str[2]);
				} catch (Exception e) {	
					LogUtil.e(getClass().getName(), "", e);
				}		  
			}
			DatePickerDialog dialog = new DatePickerDialog(this,dateListener,year,month,day);
			dialog.show();
			
		}
	}
	public View.OnClickListener city_onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createCityDialog("城市");
		}
	};
	
	public void createCityDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(title);
			final EditText editText = new EditText(this);
			editText.setText(tv_cityContent.getText());
			editText.setSelection(tv_cityContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The limit is 20 by getStrLen, and the message gives half that in
							// Chinese characters.
							if(StringUtils.getStrLen(editText.getText().toString())>20){
								Toast.makeText(mActivity, "城市输入不能超过10个汉字！", Toast.LENGTH_SHORT).show();
							}else{
							tv_cityContent.setText(editText.getText());
							isChange=true;
							hideInputMethod(editText.getWindowToken());
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	public View.OnClickListener love_onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createLoveDialog("爱好");
		}
	};
	
	public void createLoveDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(title);
			final EditText editText = new EditText(this);
			editText.setText(tv_loveContent.getText());
			editText.setSelection(tv_loveContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The limit is 200 by getStrLen, and the message gives half that in
							// Chinese characters.
							if(StringUtils.getStrLen(editText.getText().toString())>200){
								Toast.makeText(mActivity, "爱好输入不能超过100个汉字！", Toast.LENGTH_SHORT).show();
							}else{
							tv_loveContent.setText(editText.getText());
							isChange=true;
							hideInputMethod(editText.getWindowToken());
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	public void onClickUpdateEmail(View v) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("邮箱设置");
			final EditText editText = new EditText(this);
			editText.setText(tv_setEmailContent.getText());
			editText.setSelection(tv_setEmailContent.getText().toString().length());
			builder.setView(editText);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// A valid address is stored, non-empty invalid text is rejected with a
							// toast, and empty input clears the email. The input method is hidden
							// only in the empty case.
							if (StringUtils.isEmail(editText.getText().toString())) {
								tv_setEmailContent.setText(editText.getText());
								isChange = true;
							}else if(editText.getText().toString().length()>0){
								Toast.makeText(mActivity, "输入邮箱格式不对",Toast.LENGTH_SHORT).show();
							}else{
								tv_setEmailContent.setText(editText.getText());
								isChange = true;
								hideInputMethod(editText.getWindowToken());
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInputMethod(editText.getWindowToken());
						}
					});
			alertDialog = builder.create();
			alertDialog.show();
		}
		
	}
	
	public void onClickUpdatePsw(View v) {
		try {
			Intent in = new Intent();
			in.setClass(PersonalInfoEditor.this, PrivateWebviewActivity.class);
			in.putExtra(
					"url",
					iMusicApplication.getInstance().getServer()
							+ "../web/m/meditpassword.html?");
			in.putExtra("title", "密码修改");
			startActivity(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void onClickEditLifePhoto(View v) {
		try {
			// A status of 0 means no network here and in the save listener.
			short status = iMusicApplication.getInstance().getNetworkStatus();
			if (status != 0) {
				Intent i = new Intent();
				// Passes the loaded user to the album editor; its result comes back under
				// ADD_PHOTO.
				i.putExtra("user", user);
				i.setClass(getApplicationContext(), PersonalAddPhoto.class);
				startActivityForResult(i, ADD_PHOTO);
			} else {
				Toast.makeText(getApplicationContext(), "没有网络，不支持编辑",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Save is ignored until the user has loaded. The checks run in order: network first,
			// then a non-empty nickname. One progress dialog is reused across saves.
			if (user != null) {
				if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
					Toast.makeText(mActivity, "没有网络保存失败！", Toast.LENGTH_SHORT)
							.show();
				} else if (tv_nicknameContent.getText().length() == 0) {
					Toast.makeText(mActivity, "昵称不能为空！", Toast.LENGTH_SHORT)
							.show();
				} else {
					if(progressDialog == null){
						progressDialog = new ProgressDialog(mActivity);
					}
					progressDialog.setMessage("正在保存，请稍后...");
					progressDialog.show();
					// With a new avatar, the upload and parseUser run on a worker thread. Without
					// one, the User is built on the main thread and sent straight to the handler.
					if(changedUserPortrait){
						new Thread(){
							public void run() {
								try {
									
									User user2save = parseUser();
									try {
										String fileName = iMusicConstant.BASE_PATH + "Temp/"
												+ "bigPortrait.jpg";
										// Uploads Temp/bigPortrait.jpg for the current user id; on
										// success the small image URL replaces the image that
										// parseUser copied from the application's user.
										ImageItem image = iMusicApplication.getInstance().getFileUpdateApi().uploadPicture(
												iMusicApplication.getInstance().getUserId(),
												fileName, 1);
										// A null result only records a message, and the save goes
										// on with the previous image; a later success overwrites
										// that message.
										if (image == null) {
											saveExceptionMsg = "上传头像失败，请稍候再试";
										} else {
											user2save.setImage(image.getSmallImageUrl());
										}
									} catch (iMusicException e) {
										// Upload exceptions end the save: saveRunnable shows the
										// message and leaves the screen without sending the
										// profile.
										saveExceptionMsg = e.getDesc();
										mHandler.post(saveRunnable);
										isChange = true;
										return;
									} catch (IOException e) {
										saveExceptionMsg = "你的网络不给力，请稍后再试!";
										mHandler.post(saveRunnable);
										isChange = true;
										return;
									} catch (Exception e) {
										LogUtil.e("PersonalInfoActivity_old",
												"Image Upload Error", e);
										saveExceptionMsg = "上传头像失败，请稍候再试";
										mHandler.post(saveRunnable);
										isChange = true;
										return;
									}
									// A Message carrying the User reaches handleSavingMessage
									// through handleMessage on the main thread.
									Message msg = new Message();
									msg.obj = user2save;
									mHandler.sendMessage(msg);
								} catch (Exception e) {
									LogUtil.e(getClass().getName(), "", e);
								}
							};
						}.start();
					}else{	
						Message msg = new Message();
						msg.obj = parseUser();
						mHandler.sendMessage(msg);
						
					}
				} 
			}
			
		}
	};	

	/**
	 * Builds a new User from the text views and the sex field rather than from the loaded user.
	 * The session id and image come from the application's user, and the album images come from
	 * the loaded user. Any exception, such as a null application user, makes it return null.
	 */
	private User parseUser() {
		User user = null;
		try {
				user = new User();
				user.setSessionId(iMusicApplication.getInstance().getUser_2().getSessionId());
				user.setUserId(iMusicApplication.getInstance().getUserId());
				user.setNickName(tv_nicknameContent.getText().toString());
				user.setMobileNumber(tv_telNumContent.getText().toString());
				user.setBirthday(tv_birthdayContent.getText().toString());
				user.setCity(tv_cityContent.getText().toString());
				user.setSigning(tv_signingContent.getText().toString());
				user.setInterest(tv_loveContent.getText().toString());
				user.setSex((byte) sex);
				user.setImage(iMusicApplication.getInstance().getUser_2().getImage());
				user.setImages(this.user.getImages());
				user.setEmail(tv_setEmailContent.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}
	
	/**
	 * Runs at the end of every save path, failures included. It dismisses the progress dialog,
	 * shows saveExceptionMsg, broadcasts "refresh_user_info" so other screens can reload, and
	 * closes this screen through doBack.
	 */
	Runnable saveRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				Toast.makeText(mActivity, saveExceptionMsg, Toast.LENGTH_SHORT).show();
				sendBroadcast(new Intent("refresh_user_info"));
				doBack();
			} catch (Exception e) {
				LogUtil.e("","",e);
			}
		}
	};
	
	
	/**
	 * Copies the saved fields into the application's user, so screens reading getUser_2 see them.
	 * Album images are not copied here.
	 */
	private void setUserAfterSave(User user2save){
		try {
			// Changes the application's user in place. The success message is set and saveRunnable
			// posted only after every field has been copied.
			User user = iMusicApplication.getInstance().getUser_2();
			user.setNickName(user2save.getNickName());
			user.setMobileNumber(user2save.getMobileNumber());
			user.setBirthday(user2save.getBirthday());
			user.setCity(user2save.getCity());
			user.setSigning(user2save.getSigning());
			user.setInterest(user2save.getInterest());
			user.setSex(user2save.getSex());
			user.setImage(user2save.getImage());
			user.setEmail(user2save.getEmail());
			saveExceptionMsg="保存成功！";
			mHandler.post(saveRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}	
	private void handleSavingMessage(Message msg){
		try{
			final User user2save = (User)msg.obj;
			// The User's fields become request parameters through AsyncHttpRequest.makeParams and
			// are posted asynchronously to this command.
			String url = "auth.do?cmd=modifyUserInfo&";
			RequestParams params = AsyncHttpRequest.makeParams(user2save);
			AsyncHttpRequest.post(url, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String content) {
					try{
						JSONObject retObj = new JSONObject(content);
						// The server reports an error through a non-null "exId" with text in
						// "exDesc". In that case the progress dialog is dismissed, a toast is shown
						// and the screen stays open.
						if(!retObj.isNull("exId")){
							if(progressDialog != null && progressDialog.isShowing()){
								progressDialog.dismiss();
							}
							String exDesc = retObj.getString("exDesc");
							Toast.makeText(mActivity, exDesc,Toast.LENGTH_SHORT).show();
						}else{
							setUserAfterSave(user2save);
						}
						
					}
					catch(Exception e){
						// A reply that cannot be parsed, or lacks "exDesc" when "exId" is set,
						// ends like a transport failure: a generic error message and the screen
						// closes.
						saveExceptionMsg = "未知错误";
						mHandler.post(saveRunnable);
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					saveExceptionMsg = "未知错误";
					mHandler.post(saveRunnable);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
			// An exception while building or sending the request ends the save the same way.
			saveExceptionMsg = "未知错误";
			mHandler.post(saveRunnable);
		}
	}
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // The back key runs doBack and then still passes the event to the default handling.
		 if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				doBack();
			}
		return super.onKeyDown(keyCode, event);
	}
	 
	 private void doBack(){
		 try{
			 // After registration, every screen tracked by ScreenManager is finished and the tab
			 // activity opens on the "我的" tab with the player bar. This screen finishes in both
			 // cases.
			 if(isFromReg)
			{
				 ScreenManager.getScreenManager().finishAll();
				Intent intent = new Intent();
				intent.putExtra("tag", "我的");
				intent.putExtra("hasPlayerBar", true);
				intent.setClass(mActivity,iMusicTabActivity.class);
				startActivity(intent);
			}
			 finish();
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	 }
	 private void hideInputMethod(IBinder windowToken)
		{
			try
			{
				// Hides the soft keyboard for the window that holds the dialog's text field.
				InputMethodManager imm = (InputMethodManager)getSystemService(mActivity.INPUT_METHOD_SERVICE); 

				imm.hideSoftInputFromWindow(windowToken,0);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
}

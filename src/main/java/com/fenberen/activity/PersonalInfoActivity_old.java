/*
 * Shows and edits the signed-in user's profile: nickname, phone, birthday, city, signature,
 * interests, sex and portrait. onCreate binds the views, hides the content behind a progress bar
 * and loads the user on a worker thread; mInit then runs init on the main thread to fill the rows
 * and the portrait. While userIdFlag is 0, each row's click listener opens a dialog that validates
 * input, writes it into the row's TextView and sets isChange. The portrait can come from a
 * built-in drawable or from the gallery or camera through onActivityResult and refreshPersonImg.
 * save reads the TextViews back into a new User, uploads a changed portrait first, calls
 * saveUserInfo on a worker thread and reports through saveRunnable, with threads handing results
 * over through mHandler posts and the shared fields user, personImgBm and saveExceptionMsg.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.User;
import com.fenberen.util.FileUtil;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.LoginCheckUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* 对应整个个人信息页面*tag*
 * PersonalInfoActivity_old */
public class PersonalInfoActivity_old extends NewCommonActivity {

	private final static String STRING_NAVIGATIONLABEL = "个人信息";
	/**
	 * INT_COMMENDBUTTONCOUNT sizes reusableButtonInfo, and onCreate indexes both string arrays up
	 * to the length of STRARRAY_COMMENDBUTTONDESCS, so all three must stay the same length; at 0
	 * no top-bar buttons are built.
	 */
	private final static int INT_COMMENDBUTTONCOUNT = 0;
	private final static String[] STRARRAY_COMMENDBUTTONDESCS = {};
	private final static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = {};
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

	/**
	 * After initImage, positions 0 and 1 hold the camera and gallery menu icons and the rest are
	 * the matching drawables; the grid adapter and the grid click handler index this list
	 * directly.
	 */
	ArrayList<Integer> resIDs = new ArrayList<Integer>();// 头像ID
	private GridView gridview;
	/**
	 * Shared by the text, image and return dialogs; each create method opens a new one only while
	 * this one is null or not showing, so at most one of these is up at a time.
	 */
	private AlertDialog alertDialog;// 弹出
	private Handler mHandler;// 更新ui
	/**
	 * Written by the portrait download thread in init and by refreshPersonImg, then read on the
	 * main thread by setPersonBmRunnable.
	 */
	private Bitmap personImgBm;// 头像bitmap
	/**
	 * A value above 0 is a drawable id, either parsed from the stored image value in init or
	 * picked in the grid; save sends it as the image unless a new portrait is uploaded.
	 */
	private int ivPersonImgResourId;// 个人头像资源图片ID
	private boolean isFollowed = false;// 个人用户是否关注
	private int sex = 0;// 0为男，1为女
	private boolean isSucceed;
	private String thirdPartyId = "";
	/**
	 * Set by refreshPersonImg once Temp/bigPortrait.jpg has been written; save then uploads that
	 * file before saving the profile.
	 */
	private boolean changedUserPortrait = false;// 判断用户是否更换了默认头像
	private boolean isMyHome = false;//判断是否为我的空间
	private int userId = 0;
	/**
	 * Set by every accepted edit, sex change and cropped portrait, and cleared when save is
	 * clicked or the return dialog is answered.
	 */
	private boolean isChange =false;//是否发生修改
	/**
	 * When it equals 1, a successful save opens PersonInfoActivity_new for this user.
	 */
	private String toPersonalInfo = "";
	/**
	 * When it equals PrivateWebviewActivity, a successful save opens NewPersonalChannelActivity.
	 */
	private String from =null;
	/**
	 * Editors open only while this is 0; save finishes the activity without saving when it is
	 * below 0.
	 */
	private int userIdFlag;// 判断是否是本人个人信息

	private FrameLayout fl_topbar;
	private LinearLayout ll_personalInfo;
	private ScrollView sv_contentview;
	private ProgressBar ll_progressBar;

	private RelativeLayout rl_personImg;
	private View imageDialogView;// 头像选择对话框界面
	private RelativeLayout rl_datePicker;// 出生年月
	private RelativeLayout rl_siger;// 个性签名
	private RelativeLayout rl_love;// 爱好
	private RelativeLayout rl_city;// 城市
	private RelativeLayout rl_nickName;// 昵称
	private RelativeLayout rl_telNum;// 手机号码
	private RelativeLayout rl_returnBack;// 返回按钮
	private LinearLayout rl_saveInfo;// 保保存按钮
	private RadioGroup rg_sex;// 性别设置
	private RadioButton rb_male;// 男
	private RadioButton rb_female;// 女
	private Button bt_saveBtn;// 保存

	/**
	 * Today's date, taken each time the birthday dialog opens and used to reject future dates.
	 */
	private Calendar c;// 出生年月选择
	private TextView tvAddFriend;// 加好友

	private TextView tv_birthday;//出生年月
	private TextView tv_sigerContent;//个性签名
	private TextView tv_loveContent;//爱好
	private TextView tv_cityContent;//城市
	private TextView tv_nickNameContent;//昵称
	private TextView tv_telNumContent;//电话号码
	private ImageView ivPersonImg;// 头像
	/**
	 * Assigned in initImage and compared with resIDs entries in the grid click handler to tell the
	 * two picker icons from built-in portraits.
	 */
	private int int_garelly;// 相册
	private int int_camera;// 拍照
	/**
	 * Set by the save thread just before it posts saveRunnable, which shows it as a toast, so it
	 * carries success text as well as errors.
	 */
	private String saveExceptionMsg;//保存用户信息异常提示信息
	/**
	 * Replaced by the loader threads in onCreate and bcReceiver and read on the main thread by
	 * init and the listeners; null until a load succeeds.
	 */
	private User user;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Binds views and listeners, hides the content while the profile loads on a worker thread,
	 * registers bcReceiver and adds the activity to ScreenManager's list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 通用activity组件 *tag*
		setContentView(R.layout.common_activity);
		// 为导航栏设置右上角按钮组件
		for (int i = 0; i < STRARRAY_COMMENDBUTTONDESCS.length; i++) {
			// Each entry pairs a title with the name of the method to invoke on click; with the
			// arrays empty this body does not run and an empty array goes into the bundle.
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			reusableButtonInfo[i] = rbi;
		}

		// The navigation label, button count and button array travel to NewCommonActivity.onCreate
		// in this bundle under these keys.
		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo", reusableButtonInfo);

		// Called with R.layout.personalinfo before any of the findViewById lookups below, which
		// look for the personal rows.
		super.onCreate(bundle, PersonalInfoActivity_old.this, R.layout.personalinfo);
		Intent intent = this.getIntent();

		tvAddFriend = (TextView) findViewById(R.id.tvAddFriend);
		rl_datePicker = (RelativeLayout) findViewById(R.id.rl_datePicker);//出生年月布局
		rl_datePicker.setOnClickListener(onClickListener);
		tv_birthday=(TextView) findViewById(R.id.tv_birthdayContent);//显示出生年月
		tv_sigerContent=(TextView) findViewById(R.id.tv_sigerContent);//个性签名显示内容

		rl_siger = (RelativeLayout) findViewById(R.id.rl_siger);//个性签名布局
		rl_siger.setOnClickListener(siger_onClickListener);
		rl_personImg = (RelativeLayout) findViewById(R.id.rl_personImg);//个人头像显示布局
		rl_personImg.setOnClickListener(img_onClickListener);
		ivPersonImg = (ImageView) findViewById(R.id.ivPersonImg);//个人图片显示图片
		bt_saveBtn = (Button) findViewById(R.id.bt_saveBtn);//下部保存按钮
		rl_love = (RelativeLayout) findViewById(R.id.rl_love);//爱好布局
		tv_loveContent=(TextView)findViewById(R.id.tv_loveContent);//爱好显示内容

		rl_love.setOnClickListener(love_onClickListener);

		rl_city = (RelativeLayout) findViewById(R.id.rl_city);//城市布局
		tv_cityContent=(TextView) findViewById(R.id.tv_cityContent);//城市显示内容

		rl_city.setOnClickListener(city_onClickListener);

		rl_nickName = (RelativeLayout) findViewById(R.id.rl_nickName);//昵称布局
		tv_nickNameContent=(TextView) findViewById(R.id.tv_nickNameContent);//昵称显示内容
		rl_nickName.setOnClickListener(nickName_onClickListener);
		rl_telNum = (RelativeLayout) findViewById(R.id.rl_telNum);//电话号码布局
		tv_telNumContent=(TextView) findViewById(R.id.tv_telNumContent);//手机号码显示内容

		rl_telNum.setOnClickListener(telNum_onClickListener);

		//修改密码布局填写判断是否属于99类用户，属于的话显示修改密码
		try{
			// A null otherCountType throws inside equalsIgnoreCase and, like any other exception
			// here, is logged and leaves the row as the layout sets it.
			RelativeLayout rlUpdatePsw = (RelativeLayout) findViewById(R.id.rlUpdatePsw);
			String otherCountType = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType");
			if(otherCountType.equalsIgnoreCase("99")){
				rlUpdatePsw.setVisibility(View.VISIBLE);
			};
		}catch(Exception e){
			LogUtil.e("", "", e);
		}
		rl_saveInfo = (LinearLayout) findViewById(R.id.rl_saveInfo);//保存布局按钮
		rl_saveInfo.setOnClickListener(save_onClickListener);//保存按钮实现

		rg_sex = (RadioGroup) findViewById(R.id.rg_sex);//性别选择布局
		rb_male = (RadioButton) findViewById(R.id.rb_male);//性别男
		rb_female = (RadioButton) findViewById(R.id.rb_female);//性别女
		rg_sex.setOnCheckedChangeListener(mChangeRadio);
		sv_contentview = (ScrollView) findViewById(R.id.sv_contentview);//总内容显示
		ll_progressBar = (ProgressBar) findViewById(R.id.loadDataProgressBar);//进度条
		bt_saveBtn.setOnClickListener(save_onClickListener);//下部保存按钮
		mHandler = new Handler();//获得显示ui
		// Only the field is set here; the loader threads and save call getUserId again instead of
		// reading it.
		userId = iMusicApplication.getInstance().getUserId();//获得用户ID
		//用于判断是否来自我的空间
		if(intent != null && intent.hasExtra("MyHome")){
			// Only the presence of the MyHome extra matters; with it, a successful save keeps the
			// activity open and the back key skips the return dialog.
			isMyHome = true;
		}
		if(intent != null && intent.hasExtra("toPersonalInfo")){
			toPersonalInfo = intent.getStringExtra("toPersonalInfo");
		}
		if(intent != null && intent.hasExtra("from")){
			from = intent.getStringExtra("from");
		}
		// This state holds until init runs; bcReceiver also checks the save button's visibility to
		// know whether the first load has finished.
		sv_contentview.setVisibility(View.GONE);//加载过程中不显示内容
		ll_progressBar.setVisibility(View.VISIBLE);//进度条显示加载图
		bt_saveBtn.setVisibility(View.GONE);// 信息加载到未显示出来前不可保存
		tvAddFriend.setVisibility(View.VISIBLE);

		new Thread() {
			public void run() {
				try {
					// Queries by the application's current user id; a null reply is turned into an
					// exception so that both failure cases post interfaceError.
					user = iMusicApplication.getInstance().getUserApi().queryUserInfoById(iMusicApplication.getInstance().getUserId());
					if (user == null){
						throw new Exception();
					}else{
						// The mobile number comes from the user the application already holds, not
						// from the server reply. The reload in bcReceiver repeats this
						// step.
						if(iMusicApplication.getInstance().getUser_2()!=null){
							user.setMobileNumber(iMusicApplication.getInstance().getUser_2().getMobileNumber());
						}
					}
				} catch (Exception e) {
					 //提示加载被中断
					mHandler.post(interfaceError);
				}
				// Posted after either outcome, so init also runs after a failed load; with user
				// still null it only reveals the save button.
				mHandler.post(mInit);
			}	
		}.start();

		// 刷新播放列表
		IntentFilter f = new IntentFilter("refresh_playlist");
		// bcReceiver acts only on refresh_personalradio_list; refresh_playlist is received and
		// ignored.
		f.addAction("refresh_personalradio_list");
		registerReceiver(bcReceiver, f);
		
		// The contains check keeps this activity from being added to ScreenManager's list twice.
		if (!ScreenManager.getActivities().contains(PersonalInfoActivity_old.this)) {
			ScreenManager.getActivities().add(PersonalInfoActivity_old.this);
		}
	}
	/**
	 * The returned value replaces wakeLock so the field holds what the next acquire or release
	 * call receives.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 释放屏幕锁 *tag*
		wakeLock = ScreenManager.releaseWakeLock(wakeLock);
	}

	/**
	 * A wake lock is requested only when keep-screen-light is enabled; the current wakeLock is
	 * handed over and the returned one stored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 开启屏幕锁 *tag*
		if(iMusicApplication.getInstance().isKeepScreenLight()){
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = ScreenManager.acquireWakeLock(pm, PersonalInfoActivity_old.this, wakeLock);
		}
	}
	/**
	 * bcReceiver is registered in onCreate; an unregister failure is logged so super.onDestroy
	 * still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(bcReceiver);
		} catch (Exception e) {
			LogUtil.e(PersonalInfoActivity_old.this.getClass().getName(), "", e);
		}
		super.onDestroy();
	}
	/**
	 * Non-cancelable prompt with a message and a don't-ask-again checkbox. Either button stores
	 * NotShowLoginAlert_userinfo as true when the box is ticked, which save_onClickListener checks
	 * before showing this again; the positive button goes to login and the negative one continues
	 * with save. An exception while building the dialog is swallowed, so no dialog appears and
	 * nothing is saved.
	 */
	private void showLoginAlertDialog(String Title, String Message, String btn1, String btn2) {
		try {
			LinearLayout layout = new LinearLayout(PersonalInfoActivity_old.this);
			// The checkbox sits below the message.
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView textView = new TextView(PersonalInfoActivity_old.this);
			textView.setText(Message);
			final CheckBox checkBox = new CheckBox(PersonalInfoActivity_old.this);
			checkBox.setText("下次不再询问");
			layout.addView(textView);
			layout.addView(checkBox);
			new AlertDialog.Builder(PersonalInfoActivity_old.this).setTitle(Title).setCancelable(false).setPositiveButton(btn1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (checkBox.isChecked()) {
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_userinfo", true);
					}
					iMusicApplication.getInstance().toLoginActivity(PersonalInfoActivity_old.this);
				}
			}).setNegativeButton(btn2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (checkBox.isChecked()) {
						iMusicApplication.getInstance().getDatabaseInterface().addSetting("NotShowLoginAlert_userinfo", true);
					}
					save();
				}
			}).setView(layout).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the saved profile fields onto the application's user object in place, so code reading
	 * getUser_2 sees the new values. Session id, user id and image list are left as they were;
	 * getUser_2 must not return null here.
	 */
	public void resetUser(User user2save) {
		// 更新user数据
		User user = iMusicApplication.getInstance().getUser_2();// 获取user数据表中信息
		user.setNickName(user2save.getNickName());
		user.setMobileNumber(user2save.getMobileNumber());
		user.setBirthday(user2save.getBirthday());
		user.setCity(user2save.getCity());
		user.setSigning(user2save.getSigning());
		user.setInterest(user2save.getInterest());
		user.setSex(user2save.getSex());
		// 上传头像是否为系统头像（ID为int型）
		user.setImage(user2save.getImage());
	}

	/**
	 * Validates on the main thread, then builds and sends the profile on a worker thread. The
	 * checks run in order: userIdFlag below 0 just closes, network status 0 or an empty nickname
	 * shows a toast and returns. The save row stays unclickable until saveRunnable re-enables it,
	 * and each handled outcome of the thread posts saveRunnable.
	 */
	private void save() {
		if (userIdFlag < 0) {
			finish();
			overridePendingTransition(0, 0);
		} else if (iMusicApplication.getInstance().getNetworkStatus() == 0) {// 网络状态为空
			Toast.makeText(PersonalInfoActivity_old.this, "没有网络保存失败！", Toast.LENGTH_SHORT).show();
		} else if (tv_nickNameContent.getText().length() == 0) {
			Toast.makeText(PersonalInfoActivity_old.this, "昵称不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			rl_saveInfo.setClickable(false);
			new Thread() {
				@Override
				public void run() {
					try {
						// The values come from the TextViews, so only what the dialogs accepted is
						// sent; sex is sent as the text 0 or 1.
						User user2save = new User();
						user2save.setSessionId(iMusicApplication.getInstance().getUser_2().getSessionId());
						user2save.setUserId(iMusicApplication.getInstance().getUserId());
						user2save.setNickName(tv_nickNameContent.getText().toString());
						user2save.setMobileNumber(tv_telNumContent.getText().toString());
						user2save.setBirthday(tv_birthday.getText().toString());
						user2save.setCity(tv_cityContent.getText().toString());
						user2save.setSigning(tv_sigerContent.getText().toString());
						user2save.setInterest(tv_loveContent.getText().toString());
						user2save.setSex(String.valueOf(sex));
						// The image value is chosen in three steps, each later one overriding: the
						// application's current image, then a picked drawable id above 0, then the
						// uploaded portrait's small-image URL. For example, picking a built-in
						// drawable and then cropping a photo sends the photo's URL.
						user2save.setImage(iMusicApplication.getInstance().getUser_2().getImage());
						user2save.setImages(user.getImages());
						// 上传头像是否为系统头像（ID为int型）
						if (ivPersonImgResourId > 0) {
							user2save.setImage(String.valueOf(ivPersonImgResourId));
						}
						if (changedUserPortrait) {
							try {
								String smallImgUrl = iMusicConstant.BASE_PATH + "Temp/" + "smallPortrait.jpg";
								String bigImgUrl = iMusicConstant.BASE_PATH + "Temp/" + "bigPortrait.jpg";
								// Uploads the Temp/bigPortrait.jpg written by refreshPersonImg,
								// with argument 1; each caught upload failure posts saveRunnable
								// with a message, sets isChange and returns before saveUserInfo is
								// called.
								ImageItem image = iMusicApplication.getInstance().getFileUpdateApi().uploadPicture(iMusicApplication.getInstance().getUserId(), bigImgUrl, 1);
								if (null == image) {
									saveExceptionMsg = "上传头像失败，请稍候再试";
								}
								// 设置个人信息实体中的头像
								user2save.setImage(image.getSmallImageUrl());

							} catch (iMusicException e) {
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
								LogUtil.e("PersonalInfoActivity_old", "Image Upload Error", e);
								saveExceptionMsg = "上传头像失败，请稍候再试";
								mHandler.post(saveRunnable);
								isChange = true;
								return;
							}
						}

						// On success the application's user is updated and saveRunnable posted
						// first; then the activity finishes unless opened from MyHome, and it
						// redirects when toPersonalInfo is 1 or from is PrivateWebviewActivity.
						if (iMusicApplication.getInstance().getUserApi().saveUserInfo(user2save)) {
							resetUser(user2save);
							saveExceptionMsg = "保存成功！";
							mHandler.post(saveRunnable);
							if(!isMyHome){
								finish();
								overridePendingTransition(0, 0);
							}
							if("1".equalsIgnoreCase(toPersonalInfo)){
								Intent intent = new Intent();
								intent.setClass(PersonalInfoActivity_old.this, PersonInfoActivity_new.class);
								intent.putExtra("userId", ""+iMusicApplication.getInstance().getUserId());
								startActivity(intent);	
								finish();
								overridePendingTransition(0, 0);
							}
							if(from!=null && from.equals("PrivateWebviewActivity")){
						       Intent i = new Intent();
						       i.setClass(PersonalInfoActivity_old.this, NewPersonalChannelActivity.class);
						       startActivity(i);
						       finish();
						       overridePendingTransition(0, 0);
							}
						} else {
							saveExceptionMsg = "保存失败，请稍后再试！";
							mHandler.post(saveRunnable);
						}
					} catch (iMusicException e) {// 异常发生在当时获取头像失败，保存失败，昵称已经存在表中
						saveExceptionMsg = e.getDesc();
						mHandler.post(saveRunnable);
					} catch (Exception e) {
						LogUtil.e(getClass().getName(), "", e);
						saveExceptionMsg = "保存失败，请稍后再试！";
						mHandler.post(saveRunnable);
					}
				}
			}.start();
		}
	}

	/**
	 * Runs on the main thread through mInit. The save button is shown first, even when user is
	 * null; a loaded user with a null nickname counts as a failed load and posts interfaceError
	 * instead of showing the content. Otherwise the text rows are filled and the portrait is
	 * chosen from the stored image value. Exceptions are logged and OutOfMemoryError is swallowed.
	 */
	public void init() {
		try {
			bt_saveBtn.setVisibility(View.VISIBLE);
			if (user != null) {
				String nickName = user.getNickName();
				String imageUrl = user.getImage();
				if (nickName == null) {
					// 如果返回的数据有问题 一样提示用户返回
					mHandler.post(interfaceError);
				} else {//首先显示文本部分内容
					ll_progressBar.setVisibility(View.GONE);
					sv_contentview.setVisibility(View.VISIBLE);
					tv_nickNameContent.setText(user.getNickName());
					tv_telNumContent.setText(user.getMobileNumber());
					tv_birthday.setText(user.getBirthday());
					tv_cityContent.setText(user.getCity());
					tv_sigerContent.setText(user.getSigning());
					tv_loveContent.setText(user.getInterest());
					// Sex 0 checks the male button and anything else, including null, the female
					// one; when the checked state changes this fires mChangeRadio, which sets sex
					// to match and also sets isChange.
					if("0".equals(user.getSex())){
						rb_male.setChecked(true);
					}else{
						rb_female.setChecked(true);
					}
					
					if (imageUrl != null && imageUrl.length() > 0 && imageUrl.contains("http://")) {
						new Thread() {
							public void run() {
								try {
									personImgBm = FileUtil.getNetAlbumImg(user.getImage(), 1);
								} catch (Exception e) {
									if(String.valueOf(user.getSex()).equalsIgnoreCase("0")){
										personImgBm = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_male);// 设置默认头像；
									}else{
										personImgBm = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait_female);// 设置默认头像；
									}
									LogUtil.e(getClass().getName(), "", e);
								} finally {
									// 显示图片
									mHandler.post(setPersonBmRunnable);
								}
							}
						}.start();
					} else {
						// Any other non-empty value is read as a drawable resource id and kept in
						// ivPersonImgResourId so a later save sends it back; a value that cannot
						// be parsed shows the default for the user's sex instead.
						if (imageUrl != null && imageUrl.length() > 0) {
							try {
								int resId = Integer.valueOf(imageUrl);
								ivPersonImgResourId = resId;
								ivPersonImg.setImageResource(resId);
							} catch (Exception e) {
								if(String.valueOf(user.getSex()).equalsIgnoreCase("0")){
									ivPersonImg.setImageResource(R.drawable.default_portrait_male);
								}else{
									ivPersonImg.setImageResource(R.drawable.default_portrait_female);
								}
					
							}
						} else {// imageUrl==null||imageUrl.length()==0

							if(String.valueOf(user.getSex()).equalsIgnoreCase("0")){
								ivPersonImg.setImageResource(R.drawable.default_portrait_male);
							}else{
								ivPersonImg.setImageResource(R.drawable.default_portrait_female);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(PersonalInfoActivity_old.this.getClass().getName(), "", e);
		} catch (OutOfMemoryError oOutOfMemoryError) {
		}
	}

	/**
	 * Posted by the save thread to the main thread; re-enabling rl_saveInfo here is what allows
	 * another save after save disabled it.
	 */
	Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// This runnable serves both success and failure messages, and it broadcasts
				// refresh_user_info either way.
				Toast.makeText(PersonalInfoActivity_old.this, saveExceptionMsg, Toast.LENGTH_SHORT).show();
				rl_saveInfo.setClickable(true);
				sendBroadcast(new Intent("refresh_user_info"));
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Hides the progress bar and shows a network failure toast; the content view stays hidden.
	 */
	Runnable interfaceError = new Runnable() {
		@Override
		public void run() {
			try {
				ll_progressBar.setVisibility(View.GONE);
				Toast.makeText(PersonalInfoActivity_old.this, "接口调用失败，请检查网络连接", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Shows a success toast and broadcasts refresh_personalradio_list, which bcReceiver in this
	 * activity also receives and then reloads the profile if the first load has finished.
	 */
	Runnable followSuccess = new Runnable() {
		@Override
		public void run() {
			try {
				Toast.makeText(PersonalInfoActivity_old.this, "操作成功", Toast.LENGTH_SHORT).show();
				sendBroadcast(new Intent("refresh_personalradio_list"));
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e("", "", e);
			}
		}
	};

	/**
	 * Wraps init so worker threads can run it on the main thread through mHandler.
	 */
	Runnable mInit = new Runnable() {
		@Override
		public void run() {
			// 显示活动界面
			init();
		}
	};

	/**
	 * Shows the downloaded or decoded bitmap; without one it falls back to the default for the
	 * user's sex, or to the male default when no user is loaded.
	 */
	Runnable setPersonBmRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (personImgBm != null) {
					ivPersonImg.setImageBitmap(personImgBm);// 显示照片
				} else {
					if(user!=null){
						if(String.valueOf(user.getSex()).equalsIgnoreCase("0")){
							ivPersonImg.setImageResource(R.drawable.default_portrait_male);
						}else{
							ivPersonImg.setImageResource(R.drawable.default_portrait_female);
						}
			
					}else{
						ivPersonImg.setImageResource(R.drawable.default_portrait_male);
					}

				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			} catch (OutOfMemoryError oOutOfMemoryError) {
				LogUtil.e(getClass().getName(), "", oOutOfMemoryError);
			}
		}
	};

	/**
	 * Opens MyDialog to choose between the gallery and the camera; like the other row listeners it
	 * does nothing unless userIdFlag is 0.
	 */
	public View.OnClickListener img_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (userIdFlag == 0) {
				MyDialog dialog = new MyDialog(PersonalInfoActivity_old.this, R.style.dialog);
				dialog.show();
			}
		}
	};

	/**
	 * Opens the birthday picker; bound to rl_datePicker in onCreate.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (userIdFlag == 0) {
				createDialog("出生年月");
			}
		}
	};

	public View.OnClickListener siger_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (userIdFlag == 0) {
				createSigerDialog("个性签名");
			}
		}
	};

	public View.OnClickListener love_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (userIdFlag == 0) {
				createLoveDialog("爱好");
			}
		}
	};

	public View.OnClickListener city_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (userIdFlag == 0) {
				createCityDialog("城市");
			}
		}
	};

	public View.OnClickListener telNum_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (userIdFlag == 0) {
				createTelNumDialog("手机号码");
			}
		}
	};

	public View.OnClickListener nickName_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (userIdFlag == 0) {
				createNickNameDialog("昵称");
			}
		}
	};

	/**
	 * Maps the checked button to sex, 0 for male and 1 for female; an id matching neither leaves
	 * sex as it was but still sets isChange.
	 */
	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == rb_male.getId()) {
				sex = 0;
			} else if (checkedId == rb_female.getId()) {
				sex = 1;
			}
			isChange = true;
		}
	};

	public View.OnClickListener cancel_onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * Clears isChange, then asks unregistered users to sign up unless they ticked the
	 * don't-ask-again box, and otherwise saves at once. An exception from the setting lookup or
	 * the registration check ends the click silently with nothing saved.
	 */
	public View.OnClickListener save_onClickListener = new View.OnClickListener() {// 保存话按钮
		public void onClick(View v) {
			isChange = false;
			try {
				boolean notShowLoginAlert = iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("NotShowLoginAlert_userinfo");
				if (!LoginCheckUtil.isRegisterUser() && !notShowLoginAlert) {
					showLoginAlertDialog("提示", "您还不是注册用户哦，非注册用户的个人信息在您更换手机或更换号码时可能丢失，赶紧注册一个帐号吧", "马上注册", "以后再说");
				} else {
					save();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Opens RingMessageActivity addressed to the loaded user with the signed-in user as source;
	 * user must be loaded or this click throws.
	 */
	public View.OnClickListener sendMessageListener = new View.OnClickListener() {// 发私信
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PersonalInfoActivity_old.this, RingMessageActivity.class);
			intent.putExtra("target", user.getUserId());
			intent.putExtra("source", iMusicApplication.getInstance().getUserId());
			intent.putExtra("senderName", user.getNickName());
			intent.putExtra("userImgUrl", user.getImage());
			intent.putExtra("senderSigning", user.getSigning());
			intent.putExtra("sex", user.getSex());
			startActivity(intent);
		}
	};

	/**
	 * Shares the player's selected track with the loaded user unless its source type marks it as
	 * local music; any exception is swallowed.
	 */
	public View.OnClickListener sendMusicListener = new View.OnClickListener() {// 发歌曲
		@Override
		public void onClick(View v) {
			try {
				PlayListItem currentTrack = iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack();
				// 来源类型4为本地音乐
				if (currentTrack.getSourceType() == 4) {
					Toast.makeText(PersonalInfoActivity_old.this, "本地音乐不支持分享", Toast.LENGTH_SHORT).show();
				} else {
					ShareUtil.sendSong(PersonalInfoActivity_old.this, user, 1, null);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Opens the fan list for the loaded user only when its fan count is not zero; self is passed
	 * as 0.
	 */
	public View.OnClickListener fanBtnOnClickListener = new View.OnClickListener() {// 粉丝按钮
		@Override
		public void onClick(View v) {
			if (user != null && user.getFansCount() != 0) {
				Intent intent = new Intent();
				intent.putExtra("userId", String.valueOf(user.getUserId()));
				intent.putExtra("self", "0");
				intent.putExtra("contentType", "0");// 0:粉丝 1:关注
				intent.setClass(PersonalInfoActivity_old.this, PrivateFriendsListActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	};

	/**
	 * Same as the fan list but with contentType 1, and only for a non-zero follow count.
	 */
	public View.OnClickListener followBtnOnClickListener = new View.OnClickListener() {// 关注按钮
		@Override
		public void onClick(View v) {
			if (user != null && user.getFollowCount() != 0) {
				Intent intent = new Intent();
				intent.putExtra("userId", String.valueOf(user.getUserId()));
				intent.putExtra("self", "0");
				intent.putExtra("contentType", "1");
				intent.setClass(PersonalInfoActivity_old.this, PrivateFriendsListActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	};

	/**
	 * Opens the loaded user's radio list only for a non-zero radio count.
	 */
	public View.OnClickListener radioBtnOnClickListener = new View.OnClickListener() {// 电台按钮
		@Override
		public void onClick(View v) {
			if (user != null && user.getRadioCount() != 0) {
				Intent intent = new Intent();
				intent.putExtra("userId", String.valueOf(user.getUserId()));
				intent.setClass(PersonalInfoActivity_old.this, YoulinPersonalRadioListActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	};

	/**
	 * Reloads the profile on refresh_personalradio_list, but only after the first load has made
	 * the save button visible. Unlike the loader in onCreate, a null reply posts only
	 * interfaceError and mInit runs only when a user came back; init then rewrites every row, so
	 * values edited but not yet saved are replaced by the reloaded ones.
	 */
	BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String actionString = intent.getAction();
				if (actionString.equalsIgnoreCase("refresh_personalradio_list")) {
					// 判断是否包含保存按钮
					if (bt_saveBtn.getVisibility() == View.VISIBLE) {
						new Thread() {
							public void run() {
								try {
									user = iMusicApplication.getInstance().getUserApi().queryUserInfoById(iMusicApplication.getInstance().getUserId());
									if (user == null) {
										mHandler.post(interfaceError);// 提示于错误
									} else {
										if(iMusicApplication.getInstance().getUser_2()!=null){
											user.setMobileNumber(iMusicApplication.getInstance().getUser_2().getMobileNumber());
										}
										mHandler.post(mInit);
									}
								} catch (Exception e) {
									mHandler.post(interfaceError);// 提示于错误
								}
							}
						}.start();
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	// 调用照相、相册、修改图片等返回结果做判断
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return here without reaching super.onActivityResult.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case ImageUtil.PHOTO_PICKED:
			try {
				// For PHOTO_PICKED the picked image's URI comes from data. For CAMERA_TAKEN it
				// comes from ImageUtil, and data is not read. Both crop at 1:1 to 200x200.
				Uri uri = data.getData();
				ImageUtil.cropPhoto(this, uri, 1, 1, 200, 200);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			break;
		case ImageUtil.CAMERA_TAKEN:
			try {
				Uri uri = ImageUtil.getImageUri(this);
				ImageUtil.cropPhoto(this, uri, 1, 1, 200, 200);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			break;
		case ImageUtil.PHOTO_CROPPED:
			try {
				// PHOTO_CROPPED is the crop result. isChange is set even if no bitmap was obtained.
				refreshPersonImg(data);
				isChange = true;
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the cropped portrait from PersonalPic/cropped.jpg when that file exists, otherwise
	 * from the data extra's bitmap, then scales it to 200x200, writes it to Temp/bigPortrait.jpg
	 * for save to upload, shows it and sets changedUserPortrait. Exceptions and OutOfMemoryError
	 * are swallowed.
	 */
	public void refreshPersonImg(Intent data) {
		try {
			String smallImgUrl = iMusicConstant.BASE_PATH + "PersonalPic/" + "cropped.jpg";// 裁剪后的图片
			File f = new File(smallImgUrl);
			if (!f.exists()) {// 直接从data读取裁剪后的图片
				if (data != null) {
					Bundle b = data.getExtras();
					if (b != null) {
						personImgBm = (Bitmap) b.getParcelable("data");
					}
				}
			} else {// 从缓存图读取
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;// 仅读取图片边界信息，不读取像素
				BitmapFactory.decodeFile(smallImgUrl, options);

				// Only the bounds were decoded above; ImageUtil computes the sample size for the
				// 200x200 target from them, and FileUtil's loader decodes the file with it.
				int samplesize = ImageUtil.calculateInSampleSize(options, 200, 200);
				personImgBm = FileUtil.getLocalAlbumImg(smallImgUrl, samplesize);
			}
			if (personImgBm != null) {
				personImgBm = ImageUtil.resizeImage(personImgBm, 200, 200);
				String bigImgUrl = iMusicConstant.BASE_PATH + "Temp/";

				ImageUtil.savePic(bigImgUrl, "bigPortrait.jpg", personImgBm);

				ivPersonImg.setImageBitmap(personImgBm);
				changedUserPortrait = true;
				// The temporary crop file is deleted only after the bitmap has been saved to Temp,
				// so a failed save leaves it in place.
				if (f.exists()) {//删除裁剪后的临时图片
					f.delete();
				}
			}
		} catch (Exception e) {

		} catch (OutOfMemoryError oOutOfMemoryError) {
		}
	}

	/**
	 * Builds the built-in portrait grid before the dialog, since createGridView inflates
	 * imageDialogView, which setView needs; the grid's click handler later dismisses this same
	 * alertDialog.
	 */
	public void createImgSetDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			createGridView();
			builder.setView(imageDialogView);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alertDialog = builder.create();
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.show();
		}
	}

	/**
	 * Opens a date picker initialised from the birthday row and writes the picked date back only
	 * if it is not after today. The picker itself is not stored in alertDialog.
	 */
	public void createDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			c = Calendar.getInstance();
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					monthOfYear += 1;// 默认月份值为0-11，需要加1

					// The three negated tests reject a later year, a later month in this year, and
					// a later day in this month, with the picker's month already shifted to 1-12.
					// For example, on the 10th of the current month the 11th is rejected, while
					// the 10th is stored as year-month-10 without zero padding.
					if (!(c.get(Calendar.YEAR) < year) && !((c.get(Calendar.YEAR) == year) && (c.get(Calendar.MONTH) + 1 < monthOfYear))
							&& !((c.get(Calendar.YEAR) == year) && (c.get(Calendar.MONTH) + 1 == monthOfYear) && (c.get(Calendar.DATE) < dayOfMonth))) {
						tv_birthday.setText(new StringBuilder().append(year).append("-").append(monthOfYear).append("-").append(dayOfMonth));
						isChange = true;
					} else {
						Toast.makeText(PersonalInfoActivity_old.this, "日期超过今天，你重新输入！", Toast.LENGTH_SHORT).show();
					}
				}
			};

			// Defaults to 1990, month index 0, day 1 when the row is empty. A stored year-3-7
			// gives month index 2 and day 7; if parsing fails partway, the parts parsed so far are
			// kept and the rest stay at their defaults.
			String dateStr = tv_birthday.getText().toString();
			int initYear = 1990;
			int initMonth = 0;
			int initDay = 1;

			if (dateStr.length() > 0) {
				try {
					String[] str = dateStr.split("-");
					initYear = Integer.parseInt(str[0]);
					initMonth = Integer.parseInt(str[1]) - 1;
					initDay = Integer.parseInt(str[2]);
				} catch (Exception e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}

			DatePickerDialog dialog = new DatePickerDialog(PersonalInfoActivity_old.this, dateListener, initYear, initMonth, initDay);
			dialog.show();
		}

	}

	/**
	 * Edits the signature starting from the current row text; input over 50 by
	 * StringUtils.getStrLen is rejected with a toast and the row stays unchanged, and cancel
	 * changes nothing.
	 */
	public void createSigerDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert);
			final EditText editText = new EditText(PersonalInfoActivity_old.this);
			editText.setText(tv_sigerContent.getText());
			builder.setView(editText);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (StringUtils.getStrLen(editText.getText().toString()) > 50) {
						Toast.makeText(PersonalInfoActivity_old.this, "个性签名不能超过25个汉字！", Toast.LENGTH_SHORT).show();
					} else {
						tv_sigerContent.setText(editText.getText());
						isChange = true;
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Same pattern as the signature dialog, with a limit of 200.
	 */
	public void createLoveDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert);
			final EditText editText = new EditText(PersonalInfoActivity_old.this);
			editText.setText(tv_loveContent.getText());// 初始化爱好
			builder.setView(editText);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (StringUtils.getStrLen(editText.getText().toString()) > 200) {
						Toast.makeText(PersonalInfoActivity_old.this, "爱好输入不能超过100个汉字！", Toast.LENGTH_SHORT).show();
					} else {
						tv_loveContent.setText(editText.getText());
						isChange = true;
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Same pattern as the signature dialog, with a limit of 20.
	 */
	public void createCityDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert);
			final EditText editText = new EditText(PersonalInfoActivity_old.this);
			editText.setText(tv_cityContent.getText());
			builder.setView(editText);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (StringUtils.getStrLen(editText.getText().toString()) > 20) {
						Toast.makeText(PersonalInfoActivity_old.this, "城市输入不能超过10个汉字！", Toast.LENGTH_SHORT).show();
					} else {
						tv_cityContent.setText(editText.getText());
						isChange = true;
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Accepts an empty entry, which clears the row without setting isChange, or exactly 11 digits
	 * starting with 1, since matches() must cover the whole text; for example, 10 digits or a
	 * leading 2 is rejected.
	 */
	public void createTelNumDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert);
			final EditText editText = new EditText(PersonalInfoActivity_old.this);
			editText.setText(tv_telNumContent.getText());
			builder.setView(editText);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Pattern p = Pattern.compile("1[0-9]{10}");
					if (editText.getText().toString().length() == 0) {
						tv_telNumContent.setText(editText.getText());
					} else if (!p.matcher(editText.getText()).matches()) {
						Toast.makeText(PersonalInfoActivity_old.this, "手机号输入有误！", Toast.LENGTH_SHORT).show();
					} else {
						tv_telNumContent.setText(editText.getText());
						isChange = true;
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Rejects input that contains an ASCII or full-width percent sign, exceeds 20 by
	 * StringUtils.getStrLen, or contains a newline; the first two share one toast. An empty
	 * nickname passes here and is stopped later by save.
	 */
	public void createNickNameDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_alert);
			final EditText editText = new EditText(PersonalInfoActivity_old.this);
			editText.setText(tv_nickNameContent.getText());
			builder.setView(editText);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (editText.getText().toString().contains("％") || editText.getText().toString().contains("%") || StringUtils.getStrLen(editText.getText().toString()) > 20) {
						Toast.makeText(PersonalInfoActivity_old.this, "昵称不允许包含字符'%',并且不能超过10个汉字！", Toast.LENGTH_SHORT).show();
					} else if (editText.getText().toString().contains("\n")) {
						Toast.makeText(PersonalInfoActivity_old.this, "不允许输入换行符", Toast.LENGTH_SHORT).show();
					} else {
						tv_nickNameContent.setText(editText.getText());
						isChange =true;
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Shown on back when not opened from MyHome. Yes calls save and clears isChange, and if save
	 * stops at one of its checks the activity stays open; No clears isChange and closes without
	 * saving.
	 */
	public void createReturnDialog(String title) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("您修改的内容尚未保存，是否保存后再退出？");
			// 确认
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					save();
					isChange = false;
				}
			});
			// 取消
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isChange = false;
					finish();
					overridePendingTransition(0, 0);
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * resIDs is filled only on the first call, while the view and adapter are rebuilt each time;
	 * columns are a quarter of the display width. A tap on the gallery or camera entry starts that
	 * picker, and any other tap shows that drawable and stores its id in ivPersonImgResourId for
	 * save; every tap dismisses alertDialog.
	 */
	public void createGridView() {
		// 初始化头像图片
		if (resIDs != null && resIDs.size() == 0) {
			initImage();
		}
		// 初始化GreidView控件
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageDialogView = inflater.inflate(R.layout.personal_gridview, null);
		gridview = (GridView) imageDialogView.findViewById(R.id.gridview);
		// 设置列宽
		gridview.setColumnWidth(iMusicApplication.getInstance().getDisplayWidth() / 4);
		// 绑定适配器
		gridview.setAdapter(new ImageAdapter(PersonalInfoActivity_old.this));
		// 设置监听事件
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (int_garelly == resIDs.get(position)) {// 相册
					ImageUtil.pickPhotoFromGallery(PersonalInfoActivity_old.this);
				} else if (int_camera == resIDs.get(position)) {// 照相
					ImageUtil.takePhoto(PersonalInfoActivity_old.this);
				} else {
					ivPersonImg.setImageResource(resIDs.get(position));// 设置选中系统头像
					ivPersonImgResourId = resIDs.get(position);
				}
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Lists the camera icon, then the gallery icon, then every R.drawable field whose whole name
	 * is aa followed by three digits, such as aa001 but not aa01 or aa0012, in the order getFields
	 * returns them, which Java does not specify. getInt reads a static field, so the object passed
	 * to it is ignored.
	 */
	public void initImage() {
		// 匹配规则，正确则为系统部分图片
		Pattern p = Pattern.compile("aa[0-9]{3}");

		final Class<R.drawable> c = R.drawable.class;
		int_garelly = android.R.drawable.ic_menu_gallery;
		int_camera = android.R.drawable.ic_menu_camera;
		resIDs.add(int_camera);
		resIDs.add(int_garelly);
		for (Field publicField : c.getFields()) {
			String name = publicField.getName();
			Matcher m = p.matcher(name);
			if (m.matches()) {
				try {
					int imgId = publicField.getInt(c);
					resIDs.add(imgId);
				} catch (IllegalArgumentException e) {
					LogUtil.e(getClass().getName(), "", e);
				} catch (IllegalAccessException e) {
					LogUtil.e(getClass().getName(), "", e);
				}
			}
		}
	}

	/**
	 * Adapter over resIDs for the portrait grid; items are the resource ids and item ids are the
	 * positions.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int imageWidth;

		public ImageAdapter(Context context) {
			mContext = context;
			// This value is replaced on the next line, so cells are a quarter of the display
			// width, matching the grid's column width.
			imageWidth = (int) mContext.getResources().getDimension(R.dimen.personal_image_width);
			imageWidth = iMusicApplication.getInstance().getDisplayWidth() / 4;
		}

		@Override
		public final int getCount() {
			return resIDs.size();
		}

		@Override
		public final Object getItem(int position) {
			return resIDs.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, otherwise builds a square center-cropped ImageView with
		 * 8-pixel padding; a resource that fails to load is logged and the view returned as is.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;

			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}
			try {
				imageView.setImageResource(resIDs.get(position));
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
			return imageView;
		}
	}

	/**
	 * 自定义Dialog 初始化dialog,设置dialog显示界面
	 * 
	 */
	class MyDialog extends Dialog {
		private Context context; // 接收Dialog显示的界面
		private LinearLayout photofromfolder, photobyphone;

		public MyDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		// Dialog的显示函数,创建该显示的Dialog界面显示
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// 去标题
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// The requestFeature call above has to come before the content view is set, which is
			// why it precedes setContentView.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sharedialog);
			photofromfolder = (LinearLayout) findViewById(R.id.photofromfolder);// 从文件夹中获取照片
			photobyphone = (LinearLayout) findViewById(R.id.photobyphone);// 拍照获取照片

			/** 给按钮设置点击事件监听器 */
			photofromfolder.setOnClickListener(new android.view.View.OnClickListener() {
				// Each option starts its chooser through ImageUtil and then dismisses this dialog.
				@Override
				public void onClick(View v) {
					ImageUtil.pickPhoto(PersonalInfoActivity_old.this);
					MyDialog.this.dismiss();
				}
			});
			photobyphone.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageUtil.takePicture(PersonalInfoActivity_old.this);
					MyDialog.this.dismiss();
				}
			});
		}
	}
	

	/**
	 * Intercepts back unless opened from MyHome and then always asks through the return dialog,
	 * whether or not anything changed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !isMyHome) {
			createReturnDialog("操作提示");
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/**  跳转到修改密码的接口  */
	public void onClickUpdatePsw(View v){
		// Opens PrivateWebviewActivity on the password page, whose address is a relative path
		// appended to the value of getServer(); failures are only printed.
		try{
			Intent in = new Intent();
			in.setClass(PersonalInfoActivity_old.this, PrivateWebviewActivity.class);
			in.putExtra("url", iMusicApplication.getInstance().getServer()+"../web/m/meditpassword.html?");
			in.putExtra("title", "密码修改");
            startActivity(in);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

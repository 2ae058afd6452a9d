package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenberen.R;
import com.fenberen.component.CommonAdapter;
import com.fenberen.component.EmotionGridAdapter;
import com.fenberen.component.LinearLayoutForListView;
import com.fenberen.component.ResizeLayout;
import com.fenberen.component.ShareDialogAdapter;
import com.fenberen.iMusicApplication;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.User;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

//电台播放界面
public class iMusicPlayerActivity extends BaseFragmentActivity implements ViewSwitcher.ViewFactory{

	private CommonAdapter simpleAdapter;

	private EmotionGridAdapter adapter;

	private Timer handleTimer;
	private HandleTask handleTask;

	private TextView ErrMsgLayout;
	private ProgressBar ProgressLayout;
	private TextView tv_showComment;
	private TextView tv_noVisitor;

	private String showVisitorError;
	private String commentExcep;

	private GridView visitorGrid;

	private ShareDialogAdapter visitorDapter;

	private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String,Object>>();

	/**
	 * Single calls are synchronized, but iterating the list still needs a lock on the list itself.
	 */
	private List<HashMap<String, Object>> commentData = Collections.synchronizedList(new ArrayList<HashMap<String,Object>>());

	private int creatorId;

	int radioId;

	private ArrayList<User> visitorList;

	/**
	 * Page numbering starts at 1 and is stepped back when a page fails to load.
	 */
	private int page = 1;

	private TextView tv_midTitle;
	private TextView tv_rightOperation;
	private TextView tv_song_name;
	private TextView tv_count;
	private TextView tv_flowerCount;
	private RelativeLayout rl_flower;
	private ResizeLayout rl_player_root;

	private ImageView iv_handleIcon;
	private ImageView iv_online;
	private ImageView iv_player_collect;
	private ImageView iv_portrait;

	private ImageLoader loader;

	private int rootHeight = 0;
	private static String LAST_PAGE = "已经是最后一页了";

	private static String NEXT_PAGE = "获取下一页";

	private Activity mActivity;

	private LinearLayoutForListView list_comment;

	private LinearLayout infoLayout;

	private ScrollView scrollview;

	ImageSwitcher radioImgSwitcher;
	
	private long counter = 0;

	//是否播放该电台
	private boolean playRadio = false;

	//是否第一次评论
	private boolean isFirstTime = true;

	/**
	 * 是否需要更新
	 * */
	private boolean needUpdate = false;
	Runnable showJoinLiveView = new Runnable() {

		@Override
		public void run() {
			rl_joinLive.setVisibility(View.VISIBLE);
			rl_joinLive.setOnClickListener(joinLiveListener);
		}
	};
	Runnable setAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if(isLivingRadio()){
					resumeLivingActivity();
					mHandler.post(setLiveAdapterRunnable);
				}else{
					// A live-capable radio shows the join-live entry only on API level 8 or later
					// and only while no update is pending.
					if(radio.getIsLive() == 1){

						//判断版本信息
						if(Build.VERSION.SDK_INT>=8 && (!needUpdate))
							mHandler.post(showJoinLiveView);
					}
					hideLiveView();
					showPlayerView();
					initVisitor();

					if(playRadio){
						// Pausing before openRadio stops the current source before the engine
						// switches to this radio.
						iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(radio);
						iMusicApplication.getInstance().getPlayerEngineInterface().play();	
					}

					if(radio.isFaved()){
						iv_player_collect.setImageResource(R.drawable.ic_player_uncollect);
					}else{
						iv_player_collect.setImageResource(R.drawable.ic_player_collect);
					}
					if(radio.getInfo()!=null && radio.getInfo().length() > 0){
						tv_showComment.setText(radio.getInfo());
					}else{
						tv_showComment.setText("暂时还没有频道简介哦.");
					}

					showVoiceComment();

					if(radio.isOnline()){
						iv_online.setVisibility(View.VISIBLE);
					}else{
						iv_online.setVisibility(View.GONE);
					}

					creatorId = radio.getCreatorId();
					initComments();
					tv_midTitle.setText(mParser.parseHtmlMessage(radio.getTitle()));
					setPlayerBarRadioName();
					tv_song_name.setText(mParser.parseHtmlMessage(radio.getCreatorName()+""));
					tv_count.setText(radio.getPopularity()+"");

					//默认频道，不显示鲜花
					if(radioId <= 0){
						rl_flower.setVisibility(View.GONE);
						// INVISIBLE keeps the layout space, and setClickable(false) blocks taps on
						// the hidden view.
						tv_rightOperation.setVisibility(View.INVISIBLE);
						tv_rightOperation.setClickable(false);
					}else{
						tv_flowerCount.setText(radio.getTop()+"");
					}

					String creatorImg = radio.getCreatorImage();
					if(creatorImg!=null){
						// A creator image containing "http" is loaded from the network. A numeric
						// string is used as a local resource id, and anything else leaves the
						// portrait unchanged.
						if(creatorImg.contains("http"))
							loader.DisplayImage(creatorImg, iv_portrait);
						else if(StringUtils.isNumeric(creatorImg))
							iv_portrait.setImageResource(Integer.valueOf(creatorImg));
					}
					//异步设置电台背景
					new Thread(){
						public void run(){
							try {
								if(radio!=null){
									// When big-image download is on, the fixed ic_radio image is
									// shown instead of the gallery images.
									if(iMusicApplication.getInstance().isDownloadBigImage()){				
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												try {
													radioImgSwitcher.setImageResource(R.drawable.ic_radio);
												} catch (OutOfMemoryError e) {
													e.printStackTrace();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									}else{
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												initRadioGalleryImages();
											}
										});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();


					infoLayout.setVisibility(View.VISIBLE);
					ProgressLayout.setVisibility(View.GONE);
					ErrMsgLayout.setVisibility(View.GONE);

					// getHeight returns 0 if no layout pass has run yet.
					rootHeight = rl_player_root.getHeight();
				}
			} catch (Exception e) {
				// A failure here is only logged. The progress and error views keep whatever state
				// they had.
				LogUtil.e(this.getClass().getName(), "", e);
			}
		}
	};

	Runnable NextPageView_Last = new Runnable() {
		@Override
		public void run() {
			initNextPageView(LAST_PAGE);
		}
	};

	Runnable showComment = new Runnable() {
		@Override
		public void run() {
			try {
				// The adapter is built once. The first build drops any existing child views before
				// binding, and later runs only refresh.
				if(simpleAdapter == null){
					simpleAdapter = new CommonAdapter(
							mActivity, commentData,
							R.layout.comment_list_item,
							new String[] {"headportrait","commentusernickname", "createtime", "Content","Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online"},
							new int[] {R.id.iv_avatar, R.id.tv_name,R.id.tv_time, R.id.tv_comment,R.id.iv_sex,R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete,R.id.tv_delete,R.id.online},
							R.layout.comment_list_item);
					try {
						list_comment.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}			
					list_comment.setAdapter(simpleAdapter);

					//第一次加载时不滚动到评论列表
					if(!isFirstTime)
						scrollview.smoothScrollTo(0,list_comment.getTop());
					// The scroll to comments happens only when the adapter is built after the
					// first time.
					isFirstTime = false;
				}else{
					list_comment.notifyDataSetChanged();					
				}
				// Every successful load resets the footer to the next-page text. NextPageView_Last
				// switches it to the last-page text.
				initNextPageView(NEXT_PAGE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable showLiveComment = new Runnable() {
		@Override
		public void run() {
			try {
				if(simpleAdapter == null){
					simpleAdapter = new CommonAdapter(
							mActivity, commentData,
							R.layout.comment_list_item,
							new String[] {"headportrait","commentusernickname", "createtime", "Content","Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online"},
							new int[] {R.id.iv_avatar, R.id.tv_name,R.id.tv_time, R.id.tv_comment,R.id.iv_sex,R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete,R.id.tv_delete,R.id.online},
							R.layout.comment_list_item);
					try {
						list_comment.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}			
					list_comment.setAdapter(simpleAdapter);
				}else{
					// Nothing is prepended while the adapter holds no items.
					if(simpleAdapter.getCount() > 0)
						addViewToFirst();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable showSendedLiveComment = new Runnable() {
		@Override
		public void run() {
			try {
				if(simpleAdapter == null){
					simpleAdapter = new CommonAdapter(
							mActivity, commentData,
							R.layout.comment_list_item,
							new String[] {"headportrait","commentusernickname", "createtime", "Content","Sex","iv_avatar","ll_comment","tv_delete","deleteListener","online"},
							new int[] {R.id.iv_avatar, R.id.tv_name,R.id.tv_time, R.id.tv_comment,R.id.iv_sex,R.id.iv_avatar,R.id.ll_comment,R.id.tv_delete,R.id.tv_delete,R.id.online},
							R.layout.comment_list_item);

					try {
						list_comment.removeAllViews();
					} catch (Exception e) {
						e.printStackTrace();
					}			
					list_comment.setAdapter(simpleAdapter);
					scrollview.smoothScrollTo(0,list_comment.getTop());
				}else{
					try{
						if(simpleAdapter != null){					
							// Builds a fresh view for data position 0 and inserts it as the first
							// child. This keeps the child order matching commentData.
							View convertView = simpleAdapter.getView(0, null, null);
							convertView.setOnClickListener(list_comment.getOnclickListner());	
							list_comment.addView(convertView,0);
							scrollview.smoothScrollTo(0,list_comment.getTop());
							//最多保留181条评论，超出时移除最后一条
							if(commentData.size() > 180){
								// The data entry and the child view at index 180 are removed
								// together, so the views stay aligned with commentData.
								commentData.remove(commentData.size()-1);
								list_comment.removeView(180);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable showCommentError = new Runnable() {

		@Override
		public void run() {
			try {
				Toast.makeText(getApplicationContext(), commentExcep, Toast.LENGTH_SHORT).show();
				// The list is hidden only when no comments exist at all, so a failed later page
				// leaves earlier comments on screen.
				if(commentData == null || commentData.size() == 0){
					list_comment.setVisibility(View.GONE);
				}
				//加载失败时回退页码
				page -= 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable showVisitorErrorRunnbale = new Runnable(){
		@Override
		public void run() {
			if(showVisitorError != null && showVisitorError.length() > 0){
				tv_noVisitor.setText(showVisitorError);
				tv_noVisitor.setVisibility(View.VISIBLE);
			}
		}		
	};
	Runnable showVisitorData = new Runnable(){
		@Override
		public void run() {
			// Each visitor cell is a sixth of the screen width less 6 pixels. A 720 pixel display
			// gives 720/6 - 6 = 114, which is used for both the column width and the item size.
			int gridHeight = (iMusicApplication.getInstance().getDisplayWidth()/6) - 6;
			try {
				//访客列表为空且已有数据时保持原样
				if(visitorList == null || visitorList.size() != 0 || visitorData.size() <= 0){
					visitorData.clear();
					if(visitorList != null && visitorList.size() > 0){

						for(int i=0; i<visitorList.size(); i++){
							User tempUser = visitorList.get(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("ivFriendImg", tempUser.getImage());
							map.put("userId", tempUser.getUserId());
							map.put("object", tempUser);
							//设置在线状态
							if(tempUser.isOnline())
								map.put("isOnline", "[visibility:]visible");
							else
								map.put("isOnline", "[visibility:]gone");
							//设置VIP图片
							int vipValue = tempUser.getVip();
							if(vipValue > 0 && vipValue < 6){
								// VIP levels 1 to 5 map to consecutive resource ids from this
								// base, so level 3 gives base + 2. Any other level hides the flag
								// with "gone".
								map.put("vipFlag", 2130839117+(vipValue-1));
							}else{
								map.put("vipFlag", "gone");
							}
							visitorData.add(map);
						}
						// A trailing "more" cell is always appended after real visitors. Its
						// userId of -1 is what the click handler checks for.
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ivFriendImg", R.drawable.visitors_morebox);
						map.put("userId", -1);
						map.put("isOnline", "[visibility:]gone");
						map.put("vipFlag", "gone");
						visitorData.add(map);


						visitorDapter = new ShareDialogAdapter(mActivity, visitorData,
								R.layout.visitorgalleryitem, new String[] { "ivFriendImg","isOnline","vipFlag"},
								new int[] { R.id.friendsPic ,R.id.online,R.id.iv_vflag},R.layout.visitorgalleryitem,true,gridHeight,gridHeight);

						visitorGrid.setColumnWidth(gridHeight);
						visitorGrid.setAdapter(visitorDapter);

						visitorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapter, View arg1,
									int pos, long arg3) {
								try {
									HashMap<String,Object> map = (HashMap<String, Object>) adapter.getItemAtPosition(pos);
									if(map!=null){
										int userId = (Integer) map.get("userId");
										// -1 marks only the "more" cell. It opens the full visitor
										// list for this creator and radio instead of a profile.
										if(userId == -1){
											//获取访客

											Intent in = new Intent();
											in.putExtra("type",11);
											in.putExtra("tUserId", creatorId);
											in.putExtra("radioId", radioId);
											in.putExtra("title", "访客");
											if(isLivingRadio()){
												in.putExtra("isFromLive", true);
											}
											in.setClass(getApplicationContext(), SimpleFriendListActivity.class);
											startActivity(in);
										}else{
											Intent in = new Intent();
											in.putExtra("userId", userId+"");
											in.setClass(getApplicationContext(), PersonInfoActivity_new.class);
											startActivity(in);
										}

									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}else{
						visitorGrid.setVisibility(View.GONE);
						tv_noVisitor.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};

	Bitmap creatorBmp = null;

	Runnable mFlashHandler = new Runnable() {

		@Override
		public void run() {
			try {
				counter++;
				// Odd and even counter values alternate the two handle images on each tick.
				if(counter % 2 ==0){
					iv_handleIcon.setImageResource(R.drawable.playbar_handle1);
				}else{
					iv_handleIcon.setImageResource(R.drawable.playbar_handle2);
				}

			} catch (OutOfMemoryError e) {
				//取消定时器
				e.printStackTrace();
				// After an out-of-memory error, the timer and task are cancelled and the icon is
				// hidden, so the flashing stops for good.
				try {
					iv_handleIcon.getBackground().setCallback(null);
					iv_handleIcon.setVisibility(View.GONE);
					handleTimer.cancel();
					handleTask.cancel();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	private SeekBar.OnSeekBarChangeListener seekbar_listener = new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) //滑动结束
		{
			// The seek bar progress is passed to the engine as the seek position, but only while a
			// radio is playing.
			if (isPlayingRadio()) 
				iMusicApplication.getInstance().getPlayerEngineInterface().seekTo(seekBar.getProgress());
		}
		public void onStartTrackingTouch(SeekBar seekBar) //开始滑动
		{
		}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
		}
	};

	RadioInfo radio;

	private MessageParser mParser;

}

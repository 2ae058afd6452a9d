/*
 * Backs a list of personal radio channels, binding each map in the supplied list to a row that
 * shows the channel, its creator and its counts, with two action buttons. When type is 0 the
 * buttons edit or delete the channel; for any other type they share or play it. Deletion asks for
 * confirmation, calls the personal radio API on a worker thread and posts the result to mHandler,
 * which removes the row on the main looper. The other actions start activities through the hosting
 * Activity, and tapping the creator image opens that user's profile.
 */
package com.fenberen.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.activity.ChannelEditActivity;
import com.fenberen.activity.PersonInfoActivity_new;
import com.fenberen.activity.ShareActivity;
import com.fenberen.activity.iMusicPlayerActivity;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.RadioInfo;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.LogUtil;
import com.fenberen.util.MessageParser;
import com.fenberen.util.ShareUtil;
import com.fenberen.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class RadioListAdapter extends BaseAdapter{

	private LayoutInflater mInflater; 
	/**
	 * Each map is expected to hold a RadioInfo under "radio" and optionally "radioImage" and
	 * "creatorImage"; the constructor keeps the caller's list object itself, so removals made here
	 * change that list too.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String,Object>>(); 
	private Activity mContext;
	/**
	 * Shared across calls and overwritten on every getView, so it only holds the row currently
	 * being bound.
	 */
	private ViewHolder  holder;
	/**
	 * Created on the first confirmed delete and reused for later ones.
	 */
	private ProgressDialog progressDialog;	
	private DisplayImageOptions options ;
	private ImageLoader imageLoader;
	private MessageParser mParser;
	private int width;

	/**
	 * 0 selects edit and delete actions; any other value selects share and play.
	 */
	private int type;

	public RadioListAdapter(Activity context, ArrayList<HashMap<String, Object>> appList,int rW,int type){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = appList;
		width=rW;
		this.type=type;
		initImageCache(context);
		mParser = MessageParser.getInstance(context);  
	}
	private void initImageCache(Context context){
		
		imageLoader=new ImageLoader(context);	
	}
	/**
	 * Used for image values held as String, which ImageLoader loads into the view.
	 */
	public void setViewImage(ImageView v, String value) {	
		imageLoader.DisplayImage(value, v);
	}
	
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The list position is used as the id, so ids shift when a row is removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			HashMap<String, Object> appInfo = mData.get(position);
			// On recycled rows this fresh holder is replaced by the one stored in the view's tag.
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.radio_list_activity_item, null);
				holder.iv_radioImage= (ImageView) convertView.findViewById(R.id.iv_radio);
				holder.iv_status= (ImageView) convertView.findViewById(R.id.iv_permision);
				holder.iv_creatorImage= (ImageView) convertView.findViewById(R.id.iv_creator);
				holder.tv_radioTile= (TextView) convertView.findViewById(R.id.tv_radioTitle);
				holder.tv_radioDesc= (TextView) convertView.findViewById(R.id.tv_radioDesc);
				holder.tv_nickName= (TextView) convertView.findViewById(R.id.tv_nickName);
				holder.tv_time= (TextView) convertView.findViewById(R.id.tv_time);
				holder.fl_photo=convertView.findViewById(R.id.fl_photo);
				// The photo frame is made a square of side rW, and only when a row is first
				// inflated.
				holder.fl_photo.getLayoutParams().height=width;
				holder.fl_photo.getLayoutParams().width=width;
				
				holder.iv_edit= (ImageView) convertView.findViewById(R.id.iv_edit);
				holder.iv_delete= (ImageView) convertView.findViewById(R.id.iv_delete);
				holder.tv_edit=(TextView) convertView.findViewById(R.id.tv_edit);
				holder.tv_delete=(TextView) convertView.findViewById(R.id.tv_delete);
				holder.ll_edit=convertView.findViewById(R.id.ll_edit);
				holder.ll_delete=convertView.findViewById(R.id.ll_delete);
				
				holder.tv_popular=(TextView) convertView.findViewById(R.id.tv_popular);
				holder.tv_flowers = (TextView) convertView.findViewById(R.id.tv_flowers);
				holder.tv_comments = (TextView) convertView.findViewById(R.id.tv_comments);
				/**在线实现和在线的图标的显示  start*/
				holder.iv_sex=(ImageView)convertView.findViewById(R.id.iv_sex);
				holder.iv_online=(ImageView)convertView.findViewById(R.id.online);
				/**在线实现和在线的图标的显示  end*/
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Listeners are rebound on every bind, so after a removal and notifyDataSetChanged
			// each row's listener carries its current position.
			if(type==0){
				holder.tv_edit.setText("编辑");
				holder.tv_delete.setText("删除");
				
				holder.ll_edit.setOnClickListener(new EditChannel(position));
				holder.ll_delete.setOnClickListener(new DeleteChannel(position));
				
				holder.iv_edit.setImageResource(R.drawable.icon_edit);
				holder.iv_delete.setImageResource(R.drawable.icon_delete);
			}else{
				holder.tv_edit.setText("分享");
				holder.tv_delete.setText("播放");
				
				holder.ll_edit.setOnClickListener(new ShareChannel(position));
				holder.ll_delete.setOnClickListener(new PlayChannel(position));
				
				holder.iv_edit.setImageResource(R.drawable.icon_share);
				holder.iv_delete.setImageResource(R.drawable.play_blue);
			}
			
			
			// With a null map the row keeps whatever a recycled view showed before.
			if (appInfo != null) {
				try {
					RadioInfo radio = (RadioInfo) appInfo.get("radio");
					holder.tv_radioTile.setText(radio.getTitle());
					holder.tv_radioDesc.setText(radio.getInfo());
					
					holder.tv_nickName.setText(mParser.parseHtmlMessage(radio.getCreatorName()));
					holder.tv_time.setText(radio.getUpdateTime());
					
					
					// Concatenating with an empty string makes the argument a CharSequence, so
					// setText shows the number instead of treating it as a string resource id.
					holder.tv_popular.setText(radio.getPlaytimes()+"");
					holder.tv_flowers.setText(radio.getTop()+"");
					holder.tv_comments.setText(radio.getComment()+"");
					
					

					// The image value is checked by type: a Bitmap is set directly, a String goes
					// through ImageLoader, and any other non-null value is cast to Integer and
					// used as a drawable resource; a null value leaves the previous image in
					// place.
					if (appInfo.get("radioImage") != null && appInfo.get("radioImage") instanceof Bitmap) {
						holder.iv_radioImage.setImageBitmap((Bitmap)appInfo.get("radioImage"));
					}else if(appInfo.get("radioImage") != null && appInfo.get("radioImage") instanceof String){
						setViewImage(holder.iv_radioImage, (String) appInfo.get("radioImage"));
					} else if (appInfo.get("radioImage") != null){
						holder.iv_radioImage.setImageResource((Integer)appInfo.get("radioImage"));
					}
					if (appInfo.get("creatorImage") != null && appInfo.get("creatorImage") instanceof Bitmap) {
						holder.iv_creatorImage.setImageBitmap((Bitmap)appInfo.get("creatorImage"));
					}else if(appInfo.get("creatorImage") != null && appInfo.get("creatorImage") instanceof String){
					  setViewImage(holder.iv_creatorImage, (String) appInfo.get("creatorImage"));
					} else if (appInfo.get("creatorImage") != null){
						holder.iv_creatorImage.setImageResource((Integer)appInfo.get("creatorImage"));
					}
					 /**在线实现和在线的图标的显示  start*/
					// iv_online
					if(radio.isOnline()){
						holder.iv_online.setVisibility(View.VISIBLE);
					}else{
						holder.iv_online.setVisibility(View.GONE);
					}
					// Gender 0 shows the male icon; every other value shows the female one.
					if(radio.getCreatorGender()==0){
						holder.iv_sex.setImageResource(R.drawable.male);
					}else{
						holder.iv_sex.setImageResource(R.drawable.female);
					}
					// The creator id is captured now, so the click opens the profile for this
					// row's radio.
					holder.iv_creatorImage.setOnClickListener(new PersonInfoListener(radio.getCreatorId()));					
					/**在线实现和在线的图标的显示  end*/
					if(9==radio.getPermission()){
						holder.iv_status.setImageResource(R.drawable.ic_lock);
						holder.iv_status.setVisibility(View.VISIBLE);
					}else{
						holder.iv_status.setVisibility(View.GONE);
					}
					
				
					
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

	
	public final class ViewHolder{
		
		ImageView iv_radioImage,iv_creatorImage,iv_status;
		TextView tv_radioTile,tv_radioDesc,tv_nickName,tv_time;
		TextView tv_edit,tv_delete;
		TextView tv_popular,tv_flowers,tv_comments;
		View ll_edit,ll_delete;
		ImageView iv_edit,iv_delete;
		View fl_photo;
		/**在线实现和在线的图标的显示  start*/
		ImageView iv_sex,iv_online;
		/**在线实现和在线的图标的显示  end*/
	}
	
	 /**
	  * Confirms a deletion, then removes the channel on the server and reports the outcome to
	  * mHandler.
	  */
	 class DeleteChannel implements OnClickListener{
		int pos;
		public DeleteChannel(int pos){
			this.pos=pos;
		}
		@Override
		public void onClick(View v) {
			try{
				// The radio is read at click time from the position this listener was built with.
				final RadioInfo radio = (RadioInfo) mData.get(pos).get("radio");
				final String title=radio.getTitle();
				final int radioId=radio.getRadioId();
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage("你是否要删除《"+title+"》吗？");
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(progressDialog==null){
							progressDialog=new ProgressDialog(mContext);
						}
										
						progressDialog.setMessage("正在删除...");
						progressDialog.show();						
						// The network call runs off the main thread; the dialog and the list are
						// changed only in mHandler.
						new Thread(){
							public void run() {
								Message msg = new Message();
								try{
									int result=iMusicApplication.getInstance().getPersonalRadioApi().removeRadio(iMusicApplication.getInstance().getUserId(), radioId);
									// A result of 0 or more counts as success and carries the
									// position in arg1; a negative result becomes a what of -1
									// with a generic failure text.
									if(result>=0){
										msg.what=1;
										msg.arg1=pos;
									}else{
										msg.what=-1;
										msg.obj="操作失败，请稍候再试";
									}
								}catch(iMusicException e){
									msg.what=-1;
									msg.obj=e.getDesc();
								}catch(Exception e){
									msg.what=-1;
									msg.obj="操作失败，请稍候再试";
								}finally{
									// Running in finally means exactly one message is posted on
									// every path, so the progress dialog is always dismissed.
									mHandler.sendMessage(msg);
								}
						
							};
						}.start();
					}
				})
				.show();
			}catch(Exception e){
				e.printStackTrace();
			}		
		}		
	}
	 /**
	  * Created when the adapter is constructed, so it runs on that thread's looper, which must
	  * exist.
	  */
	 private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 1:///删除
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// remove(int) deletes by index; after notifyDataSetChanged the rows rebind with
				// their new positions.
				mData.remove(msg.arg1);
				notifyDataSetChanged();
				break;
				
			case -1:// 错误处理
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// Concatenation shows "null" if obj was left unset.
				ToastUtil.showMessage(mContext, msg.obj+"");
				break;
			}
			super.handleMessage(msg);
		}
	 };
	 

	 /**
	  * Opens the channel editor, passing the radio id as an int extra.
	  */
	 class EditChannel implements OnClickListener{
			int pos;
			public EditChannel(int pos){
				this.pos=pos;
			}
			@Override
			public void onClick(View v) {
					try{
						Intent in = new Intent(mContext, ChannelEditActivity.class);
						in.putExtra("radioId", ((RadioInfo)mData.get(pos).get("radio")).getRadioId());
						mContext.startActivity(in);
						// Passing 0 and 0 turns off the enter and exit animations.
						mContext.overridePendingTransition(0,0);
					}catch(Exception e){
						e.printStackTrace();		
					}		
			}		
		}
	 /**
	  * Starts the player for this channel; the radio id is sent as a String here, unlike the int
	  * sent to the editor.
	  */
	 class PlayChannel implements OnClickListener{
			int pos;
			public PlayChannel(int pos){
				this.pos=pos;
			}
			@Override
			public void onClick(View v) {
					try{
						final RadioInfo radio = (RadioInfo) mData.get(pos).get("radio");
						Intent i = new Intent();
						i.setClass(mContext, iMusicPlayerActivity.class);
						i.putExtra("radioId", radio.getRadioId()+"");
						i.putExtra("playRadio", true);//播放的是个人频道
						mContext.startActivity(i);
						mContext.overridePendingTransition(0, 0);
					}catch(Exception e){
						e.printStackTrace();		
					}		
			}		
		}
	 /**
	  * Shows a five-item share menu and sends the channel to the chosen target.
	  */
	 class ShareChannel implements OnClickListener{
			int pos;
			public ShareChannel(int pos){
				this.pos=pos;
			}
			@Override
			public void onClick(View v) {
					try{
						final RadioInfo radio = (RadioInfo) mData.get(pos).get("radio");
						MMAlert.showAlert(mContext,"分享",
			            		new String[]{"分享到微信","分享到QQ空间", "分享到新浪","分享到豆瓣","分享到其他"},
			            		null, new MMAlert.OnAlertSelectId() {
			            			@Override
			            			public void onClick(int whichButton) {
			            				// songid stays 0 unless the playlist has at least one
			            				// item, in which case the first track's id is used, e.g. a
			            				// first track id of 42 puts 42 in the link.
			            				int songid = 0;
			            				try {
			            					if (radio.getPlayList() != null
			            							&& radio.getPlayList().getItems() != null
			            							&& radio.getPlayList().getItems().size() > 0) {
			            						songid = radio.getPlayList().getItems().get(0).getTrackId();
			            					}
			            					// The link and share text are built before the switch,
			            					// but only the choices 1 to 3 use them.
			            					String raidoUrl = "http://www.music.example/ting/?radioid="+ radio.getRadioId()+"&songid="+songid;
			            					String shareContent = "我正在收听频道《"+radio.getTitle() + "》," + "真不错！ "+raidoUrl;
			            					shareContent += "，来听我一起听歌一起玩吧"+"http://www.music.example/ting/dj";
			            					Intent in = new Intent();
			            					switch (whichButton) {
			            					case 0://微信
			            				    	// WeChat sharing goes through its SDK and is
			            				    	// attempted only when the WeChat app is installed;
			            				    	// otherwise a toast explains why nothing happens.
			            				    	IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID");
			            						api.registerApp("YOUR_WECHAT_APP_ID");
			            						if(api.isWXAppInstalled()){
			            							ShareUtil.shareToWX(mContext,api,radio,2);
			            						}else{
			            							Toast.makeText(mContext, "亲，您还没安装微信，暂不能分享", Toast.LENGTH_SHORT).show();
			            						}
			            						break;
			            					// The choices 1, 2 and 3 fall through to the same
			            					// branch, and whichButton is passed on as shareType so
			            					// ShareActivity can tell the targets apart.
			            					case 1://QQ空间
			            					case 2://新浪微博
			            					case 3://豆瓣
			            						in.setClass(mContext, ShareActivity.class);
			            						in.putExtra("shareType", whichButton);
			            						in.putExtra("content", shareContent);
			            						// The image URL extra is added only when the radio
			            						// has a non-empty big image URL.
			            						if (radio.getBigImageUrl() != null
			            								&& radio.getBigImageUrl().length() > 0) {
			            							in.putExtra("imageUrl",radio.getBigImageUrl());
			            						}
			            						mContext.startActivity(in);
			            						// The radio is stored on the application after the
			            						// activity is started.
			            						iMusicApplication.getInstance().setShareRadio(radio);
			            						break;
			            					// Other apps get a plain-text ACTION_SEND through the
			            					// system chooser, titled with the activity's title,
			            					// followed by a feedback call for this radio.
			            					case 4://其他
			            						String songurl = "http://www.music.example/ting/?radioid="+ radio.getRadioId();
			            						String songStr = " 马上试听: " + songurl;
			            						String content = "正在使用\" @"+ mContext.getString(R.string.app_name) + " \"客户端收听"
			            								+ radio.getCreatorName() 
			            								+ "创建的频道《"+ radio.getTitle()+"》 "
			            								+ songStr;
			            						Intent shareIntent = new Intent(Intent.ACTION_SEND);
			            						shareIntent.setType("text/plain");
			            						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			            						shareIntent.putExtra(Intent.EXTRA_TEXT, content);
			            						mContext.startActivity(Intent.createChooser(shareIntent, mContext.getTitle()));
			            						// feedback
			            						ShareUtil.feedback(radio, null);
			            						break;
			            					default:
			            						break;
			            					}
			            				} catch (Exception e) {
			            					e.printStackTrace();
			            					Toast.makeText(mContext, "数据有误", Toast.LENGTH_SHORT).show();
			            					iMusicApplication.getInstance().setDaultShareState();
			            				}
			            			}
			            		});
					}catch(Exception e){
						// Errors while opening the menu are only logged, including
						// OutOfMemoryError.
						LogUtil.e(getClass().getName(), "", e);		
					}catch (OutOfMemoryError e) {
						LogUtil.e(getClass().getName(), "", e);	
					}	
			}		
		}
	 /**
	  * Opens the profile screen of the given user id, sending the id as a String extra.
	  */
	 class PersonInfoListener implements OnClickListener {

	        private int userId;

	        public PersonInfoListener(int userId) {
	            this.userId = userId;
	        }

	        @Override
	        public void onClick(View v) {
	            try {
	                Intent i = new Intent();
	                i.setClass(mContext, PersonInfoActivity_new.class);
	                i.putExtra("userId", userId + "");
	                mContext.startActivity(i);
	                mContext.overridePendingTransition(0,0);
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
	 }
}

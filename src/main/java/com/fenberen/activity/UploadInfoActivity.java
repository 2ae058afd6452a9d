/*
 * Lets the user confirm the title, singer and rights type of a local track, then checks it with
 * the server on a worker thread before queuing it for upload. onCreate reads the item and limits
 * from the Intent. Tapping send validates the fields, locks the controls and starts
 * UploadFirstThread, which runs doUploadJob. doUploadJob hashes a slice of the file via
 * seekFileContent, calls the upload API and reports back to the main thread either as a Message to
 * mHandler or by posting a Runnable. The fields tip and failException are written on the worker
 * thread and read by those main-thread callbacks.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadRecord;
import com.fenberen.util.MD5HashUtil;
import com.fenberen.util.StringUtils;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

public class UploadInfoActivity extends BaseFragmentActivity{
	
	// main layout
	private RelativeLayout rl_original ,rl_cover,rl_other, rl_rigthExplain;//按钮
	private ImageView iv_original;//原创选中图片
	private ImageView       iv_cover;//翻唱选中图片
	private ImageView iv_other;//其他选中图片
	private EditText et_song;//歌曲名称编辑框
	private EditText et_singer;//歌曲所有者编辑框
	private ProgressBar uploadProgress;//文件上传进度条
	private TextView uploadDesc;//文件上传说明描述
	private TextView tv_send, tv_cancel;//button
	private PlayListItem uploadItem;//播放文件基体
	private Activity mActivity;//当前activity
	/**
	 * Set to 1, 2 or 100 by typeClickListener and passed to uploadAduio and the queued record;
	 * starts at 1 to match the tick that initView shows.
	 */
	private int  rightsType = 1;//默认原创
	private int duraLimit;
	/**
	 * sizeLimit is in bytes and compared with the file length; the Intent default 15728640 is 15 ×
	 * 1048576, shown to the user as "15.00M".
	 */
	private int sizeLimit, limit;//尺寸限制，个数限制
	private int totalNum;
	/**
	 * Passed through unchanged to uploadAduio and stored on the record for new uploads.
	 */
	private String dJSec;
	private String uploadMusicTitle;//音乐标题
	private String uploadMusicCreator;
	/**
	 * Filled by doUploadJob, read on the main thread by downUploadingRunnable and mHandler; an
	 * empty string means no toast.
	 */
	private String tip = "";//结果文本输出
	private String failException = "";//异常文本输出
	private UploadFirstThread uploadFirstThread;//线程
	/**
	 * Set true only by the cancel button; from then on mHandler ignores incoming messages, but
	 * Runnables already posted still run.
	 */
	private boolean         isCancel = false;//是否取消上传
	/**
	 * Message.what codes for mHandler. A new Message starts with what = 0, the same as
	 * UPLOAD_FAIL, so any path in doUploadJob that never sets what is handled as a failure.
	 */
	private static final int FILE_NOT_FOUND = -100;//文件找不到
	private static final int UPLOAD_FAIL = 0;//上传失败
	private static final int HAS_UPLOADED = 2;//文件已经上传过
	private static final int ADD_TO_UPLOAD = 1;//文件加入上传队列
	
	/**
	 * Server result codes compared with UploadRecord.getResult(): negatives are rejections, 1 to 3
	 * mean the track is already on the server, and 0 means it must be uploaded.
	 */
	public final static int ChkResultAuthFail = -4;//鉴权失败
	public final static int ChkResultBothMatch = 3;//上传歌名歌手都匹配
	public final static int ChkResultFormat = -5;//上传格式不匹配
	public final static int ChkResultMd5Match = 1;//上传MD5匹配
	public final static int ChkResultTitleSingerMatch = 2;//上传TITLE歌手匹配
	public final static int ChkResultNoQuota = -3;//上传歌曲数限制
	public final static int ChkResultNotFound = 0;//MD5未找到
	public final static int ChkResultSizeLimited = -1;//音乐尺寸超出范围
	public final static int ChkResultTimeLimited = -2;//音乐时长超出范围
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.upload_info_activity);
		super.onCreate(savedInstanceState,this);
		mActivity = this;
		Intent intent = getIntent();
		// Without extras every limit stays 0 and uploadItem stays null; with sizeLimit 0, any
		// non-empty file then fails the size check.
		if(intent != null && intent.getExtras() != null){
			duraLimit = intent.getIntExtra("duraLimit", 0);
			sizeLimit = intent.getIntExtra("sizeLimit", 15728640);
			limit = intent.getIntExtra("limit", 0);
			totalNum = intent.getIntExtra("totalNum", 0);
			dJSec        = intent.getStringExtra("djSec");
			if(intent.hasExtra("playListItem")){
				uploadItem = (PlayListItem) intent.getSerializableExtra("playListItem");
			}
		}	
		
		if(uploadItem != null){//文件信息
			uploadMusicTitle = uploadItem.getTitle();
			uploadMusicCreator = uploadItem.getCreator();
		}
		
		initView();//初始化
		viewAction();//绑定点击事件
	}
	
	//初始化
	private void initView(){
		
		et_song = (EditText) findViewById(R.id.et_song);//名称
		if(uploadMusicTitle != null){
			et_song.setText(uploadMusicTitle);//填入歌名
			// Puts the cursor at the trimmed length, which is the end of the text when it has no
			// surrounding spaces.
			et_song.setSelection(uploadMusicTitle.trim().length());//移动光标
		}
		et_singer = (EditText) findViewById(R.id.et_singer);
		if(uploadMusicCreator != null)
		{
			et_singer.setText(uploadMusicCreator);
			et_singer.setSelection(uploadMusicCreator.trim().length());
		}
		
		rl_original = (RelativeLayout) findViewById(R.id.rl_original);
		rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
		rl_other = (RelativeLayout) findViewById(R.id.rl_other);
		
		iv_original = (ImageView) findViewById(R.id.iv_original);
		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		iv_other = (ImageView) findViewById(R.id.iv_other);
		
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_send = (TextView) findViewById(R.id.tv_send);
		
		uploadDesc = (TextView) findViewById(R.id.uploadDesc);
		uploadProgress = (ProgressBar) findViewById(R.id.uploadProgress);
		
		iv_original.setVisibility(View.VISIBLE);
		iv_cover.setVisibility(View.GONE);
		iv_other.setVisibility(View.GONE);
		
		rl_rigthExplain = (RelativeLayout) findViewById(R.id.rl_rigthExplain);
	}

	//绑定点击事件
	private void viewAction(){
		rl_original.setOnClickListener(typeClickListener);
		rl_cover.setOnClickListener(typeClickListener);
		rl_other.setOnClickListener(typeClickListener);
		
		tv_cancel.setOnClickListener(cancelClickListener);
		tv_send.setOnClickListener(uploadClickListener);
		
		rl_rigthExplain.setOnClickListener(rightClickListener);
	}
	
	@Override
	protected void onDestroy() {
		//停止线程
		cancelUploadJob();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		cancelUploadJob();
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch the views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			/* 处理上传检查结果，已取消时不处理 */
			if(!isCancel){
				UploadRecord ur;
				switch (msg.what) {
				// obj holds the message text, and the screen closes.
				case FILE_NOT_FOUND:
					String tips;
					try {
						// Falls back to a fixed text if obj is not a String.
						tips = (String)msg.obj;
					} catch (Exception e) {
						e.printStackTrace();
						tips = "读取文件失败或者文件不存在了";
					}
					Toast.makeText(mActivity, tips, Toast.LENGTH_SHORT).show();
					finish();
					break;
					
				case UPLOAD_FAIL://上传失败
					// Unlocks the controls first so the user can edit and retry after the toast.
					restoreUploadControls();
					try {
						Bundle bundle = msg.getData();
						if(bundle != null){
							tip = bundle.getString("tips");
						}else{
							tip = "上传失败";
						}
						if(tip.length() > 0){
							ToastUtil.showMessage(mActivity,tip);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case ADD_TO_UPLOAD://加入上传队列
					try {
						ur = (UploadRecord) msg.obj;               
						// upload may already call finish(); this call closes the screen for the
						// path where it does not.
						upload(ur);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case HAS_UPLOADED://曲目已经上传到服务器
					try {
						Bundle bundle = msg.getData();
						if(bundle != null){
							tip = bundle.getString("tips");
						}else{
							tip = "上传成功,已经有相同歌手的歌曲了";
						}
						if(tip.length() > 0){
							ToastUtil.showMessage(mActivity,tip);
						}
						
						tv_send.setClickable(true);
						uploadProgress.setVisibility(View.GONE);
						uploadDesc.setVisibility(View.GONE);
						
						// Posted rather than called, so the radio add runs after this message has
						// finished.
						mHandler.post(add2RadioRunnable);
						
						System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	//选择上传方式
	private android.view.View.OnClickListener typeClickListener = new android.view.View.OnClickListener() {
		public void onClick(android.view.View v) {
			try {
				switch (v.getId()) {	
				case R.id.rl_original:
					rightsType = 1; 
					iv_original.setVisibility(View.VISIBLE);
					iv_cover.setVisibility(View.GONE);
					iv_other.setVisibility(View.GONE);
					break;
				case R.id.rl_cover://翻唱
					rightsType = 2; 
					iv_original.setVisibility(View.GONE);
					iv_cover.setVisibility(View.VISIBLE);
					iv_other.setVisibility(View.GONE);
					break;
				case R.id.rl_other://其他
					rightsType = 100; 
					iv_original.setVisibility(View.GONE);
					iv_cover.setVisibility(View.GONE);
					iv_other.setVisibility(View.VISIBLE);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private android.view.View.OnClickListener cancelClickListener = new android.view.View.OnClickListener() {
		public void onClick(android.view.View v) {
			// Set before cancelling so that a result message already in the queue is dropped by
			// mHandler.
			isCancel = true;
			cancelUploadJob();
			finish();
		}
	};
	
	private android.view.View.OnClickListener rightClickListener = new android.view.View.OnClickListener() {
		public void onClick(android.view.View v) {
			Intent intent = new Intent();
			intent.setClass(mActivity, PrivateWebviewActivity.class);
			intent.putExtra("title", "特权功能");
			// The help page is addressed relative to the server base with "../", and the display
			// size is sent as query parameters.
			intent.putExtra("url", iMusicApplication.getInstance().getServer()+"../web/help/jingyan.html?" +"width="+iMusicApplication.getInstance().getDisplayWidth()+"&height="+iMusicApplication.getInstance().getDisplayHeight());
			startActivity(intent);
		}
	};
	
	//上传文件
	private android.view.View.OnClickListener uploadClickListener = new android.view.View.OnClickListener() {
		public void onClick(android.view.View v) {
			try {
			   // Emptiness is tested on trimmed text, while the length limit of 40 below is
			   // measured by StringUtils.getStrLen on the untrimmed text.
			   if((et_song.getText().toString().trim().length() == 0) || (et_singer.getText().toString().trim().length() == 0)){
				   ToastUtil.showMessage(mActivity, "上传文件歌手和歌名不能为空");
			   }else if(StringUtils.getStrLen(et_song.getText().toString()) > 40){
				   ToastUtil.showMessage(mActivity, "上传文件歌名太长了,最多输入英文40个或者中文20个");
			   }else if(StringUtils.getStrLen(et_singer.getText().toString()) > 40){
				   ToastUtil.showMessage(mActivity, "上传文件歌名太长了,最多输入英文40个或者中文20个");
			   }else{
					// Controls stay locked while a check runs, so the title, singer and rights
					// type read by doUploadJob cannot change mid-check. A failed check unlocks
					// them again, and the HAS_UPLOADED path makes tv_send clickable again.
					tv_send.setClickable(false);
					rl_original.setClickable(false);
					rl_cover.setClickable(false);
					rl_other.setClickable(false);
					et_song.setEnabled(false);
					et_singer.setEnabled(false);
					
					uploadFirstThread = new UploadFirstThread();
					uploadFirstThread.start();
			   }   
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	class UploadFirstThread extends Thread{
		public void run() {
			try {
				System.out.println("======running========");
				doUploadJob();
				System.out.println("======finish=========");
			}catch (iMusicException ie) {
				failException = ie.getDesc();
				mHandler.post(failedRunnable);
			}catch (IOException ioException) {
				failException = "你的网络不给力，请稍后再试！";
				mHandler.post(failedRunnable);
			}catch (Exception e) {
				failException = "上传失败";
				mHandler.post(failedRunnable);
			}
		};
	}
	
	//检查文件并决定是否加入上传队列
	private void doUploadJob() throws IOException,iMusicException{
		
		// Trimmed field text is written into uploadItem, so the server receives and compares the
		// trimmed names.
		uploadItem.setTitle(et_song.getText().toString().trim());
		uploadItem.setCreator(et_singer.getText().toString().trim());
		
        mHandler.post(uploadingRunnable);//显示上传进度
			
		String[] fileContent = seekFileContent();//文件大小、校验码
		
		// seekFileContent returns null for a missing or unreadable file and for any read error.
		if(fileContent == null){//找不到文件，失败
			Message msg = new Message();
			msg.what = FILE_NOT_FOUND;
			msg.obj  = "获取文件校验码失败，文件可能不存在了或不可读取";
			mHandler.sendMessage(msg);		
		}else{
			String PostMd5Sum = "";
			int fileTotalSize  = 0;
			if(fileContent != null){
				// Size travels as a decimal string; a length beyond int range makes
				// Integer.valueOf throw, which UploadFirstThread reports as "上传失败".
				fileTotalSize = Integer.valueOf(fileContent[0]);
				PostMd5Sum = fileContent[1];
				// Example: sizeLimit 15728640 gives 15728640 / 1048576 = 15.0, formatted as
				// "15.00", so a 20 MB file is refused before any network call.
				if(fileTotalSize > sizeLimit){
					double sizeMb = (double)sizeLimit/1048576d;
					tip = "您上传文件大小不能超出"+new DecimalFormat("######.00").format(sizeMb)+"M";
					// Returns without a Message; downUploadingRunnable both shows the tip and
					// restores the controls.
					mHandler.post(downUploadingRunnable);
					return;
				}
			}
			
			String path        = uploadItem.getLocalUrl();
			// Takes the text after the last dot as the format, e.g. "/sdcard/a.mp3" gives "mp3";
			// with no dot, lastIndexOf is -1 and the whole path is used.
			String fileName    = path.substring(path.lastIndexOf(".")+1, path.length());
				
			// Blocking network call on this worker thread; an IOException goes up to
			// UploadFirstThread as the network error.
			UploadRecord ur = iMusicApplication.getInstance().getFileUpdateApi().uploadAduio(PostMd5Sum, fileName, iMusicApplication.getInstance().getUserId(), rightsType, uploadItem,
					fileTotalSize,dJSec);
			
			// key starts at 0, the same value as ChkResultNotFound, and is only used below when
			// one of the branches sets it.
			int key = 0;
			tip = "";
			failException = "";
			
			Message msg = new Message();
			Bundle bundle = new Bundle();
			if(ur != null){
				boolean isUpload = false;
				if(ur.getResult() == ChkResultBothMatch){//歌名、歌手都匹配
					key = ChkResultBothMatch;
					tip = "上传成功,已经有相同的歌曲了";
				}else if(ur.getResult() == ChkResultMd5Match){//md5匹配
					key = ChkResultMd5Match;
					PlayListItem item = ur.getPlayListItem();
					// For an MD5 match the tip names what also matches: the same title is checked
					// first, then the same singer.
					if(uploadItem.getTitle().equals(item.getTitle())){
						tip = "上传成功,已经有相同歌名的歌曲了";
					}else if(uploadItem.getCreator().equals(item.getCreator())){
						tip = "上传成功,已经有相同歌手的歌曲了";
					}else{
						tip = "上传成功,已经有相同的歌曲了";
					}
				}else if(ur.getResult() == ChkResultTitleSingerMatch){//歌名，歌手匹配
					key = ChkResultTitleSingerMatch;
					tip = "上传成功,已经有相同歌名的歌曲了";
				}else if(ur.getResult() == ChkResultFormat){//格式不支持
					key = ChkResultFormat;
					tip = "不支持此格式的文件上传";
				}else if(ur.getResult() == ChkResultAuthFail){//鉴权失败
					key = ChkResultAuthFail;
					tip = "鉴权失败";
				}else if(ur.getResult() == ChkResultNoQuota){//上传文件数达到上限
					key = ChkResultNoQuota;
					tip = "上传文件数已达该用户上限";
				}else if(ur.getResult() == ChkResultSizeLimited){//文件大小超过限制
					key = ChkResultSizeLimited;
					tip = "上传文件的大小超过限制";
				}else if(ur.getResult() == ChkResultTimeLimited){//播放时长超过限制
					key = ChkResultTimeLimited;
					tip = "上传文件的播长时长超过限制";
				}else if(ur.getResult() == ChkResultNotFound){//没有找到,需要上传
					key = ChkResultNotFound;	
					isUpload = true;
				}
				
				if(isUpload){
					if(key == ChkResultNotFound){
						// Fills the record with everything the upload queue needs for a new file;
						// isDone 0 marks it as not yet uploaded.
						ur.setFilePostfix(fileName);
					    ur.setdJSec(dJSec);
					    ur.setTotalSize(fileTotalSize);
					    ur.setRightsType(rightsType);
					    ur.setPlayListItem(uploadItem);
						ur.setIsDone(0);							
				
						msg.what = ADD_TO_UPLOAD;
					}
				}else{
					// For every result other than "not found", the server's track id, title and
					// singer replace the local ones, so add2RadioRunnable uses the server's data.
					PlayListItem item = ur.getPlayListItem();
					if(item != null){
						uploadItem.setTrackId(item.getTrackId());
						uploadItem.setTitle(item.getTitle());
						uploadItem.setCreator(item.getCreator());
					}
				}
				
				// Results 1 to 3 become HAS_UPLOADED and negatives become UPLOAD_FAIL; result 0
				// already set ADD_TO_UPLOAD above.
				if((key == ChkResultBothMatch) || (key == ChkResultMd5Match) || (key == ChkResultTitleSingerMatch)){
					bundle.putString("tips", tip);
					msg.what = HAS_UPLOADED;
				}else if(key < 0){//检查未通过
					bundle.putString("tips",tip);
					msg.what = UPLOAD_FAIL;
				}

			}else{
				// The bundle carries failException as its tips string, so the handler shows it
				// in this case.
				failException = "上传失败";
				msg.what = UPLOAD_FAIL;
				bundle.putString("tips", failException);
			}
			
			// Only the ADD_TO_UPLOAD case reads obj; the other cases read the tips string from the
			// bundle.
			msg.obj = ur;
			msg.setData(bundle);
			mHandler.sendMessage(msg);	
		}

	}

	//将记录加入上传队列
	public void upload(UploadRecord ur)
	  {
	    try
	    {
	      // When the instant queue is missing or empty, the record is added with the flag true and
	      // the screen closes here; otherwise it is added with false.
	      if ((iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue() == null) || (iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().size() == 0))
	      {
	        if (iMusicApplication.getInstance().getUploadInterface().addToInstantUploadQueue(this.uploadItem, ur, true))
	        {
	          ToastUtil.showMessage(this.mActivity, "<" + this.uploadItem.getTitle() + ">" + "已加到上传队列");
	          // The broadcast goes out only when the add succeeds, so other screens can update
	          // their progress.
	          sendBroadcast(new Intent("upload_adio_progress"));
	        }
	        finish();
	      }
	      else if (iMusicApplication.getInstance().getUploadInterface().addToInstantUploadQueue(this.uploadItem, ur, false))
	      {
	        ToastUtil.showMessage(this.mActivity, "<" + this.uploadItem.getTitle() + ">" + "已加到上传队列");
	        sendBroadcast(new Intent("upload_adio_progress"));
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }
	  
	  //读取文件中的一段内容，返回文件大小和该段内容的MD5
	  public String[] seekFileContent()
	  {
	      // Samples 100000 bytes starting at offset 100000 when the file has at least that many
	      // bytes, otherwise from the start. Example: a 5 MB file hashes bytes 100000 to 199999; a
	      // 50000-byte file hashes its 50000 bytes followed by zeros, because the unread tail of
	      // the buffer keeps its zero values.
	      int seekSize = 100000;
	      String filePath = this.uploadItem.getLocalUrl();
	      File seekFile = new File(filePath);
	      String[] result;
	      if ((seekFile.exists()) && (seekFile.canRead())) {
	        RandomAccessFile fileHandle = null;
	        try
	        {
	          byte[] buffer = new byte[seekSize];
	          fileHandle = new RandomAccessFile(seekFile, "r");
	          long totalSize = seekFile.length();
	          if(totalSize >= seekSize)
	        	  fileHandle.seek(seekSize);
	          fileHandle.read(buffer, 0, seekSize);
	          // Returns {size as text, MD5 of the buffer}; the finally block below still closes
	          // the file.
	          return new String[] {"" + totalSize, MD5HashUtil.hashCode(buffer, true) };
	        }
	        catch (Exception e)
	        {
	          e.printStackTrace();
	          result = null;
	       
	        }
	        finally
	        {
	        	try {
	        		if (fileHandle != null) {
	        			fileHandle.close();
	        		}
	        		System.gc();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
	      }
	      else
	      {
	        result = null;
	      }
	      return result;
	  }
	  
	  //显示上传进度(主线程)
	  Runnable uploadingRunnable = new Runnable() {
			public void run() {
				// Posted from the worker thread because views may only change on the main thread.
				uploadProgress.setVisibility(View.VISIBLE); 
				uploadDesc.setText("正在上传...");
			}
		};
	
	  public Runnable add2RadioRunnable = new Runnable() {
				public void run() {
					// Makes send usable again before the radio add, even if that add throws.
					tv_send.setClickable(true);
					try
					{
						// Marks the item with source type 5 before handing it to addMusic2Radio.
						uploadItem.setSourceType(5);
						iMusicApplication.getInstance().addMusic2Radio(mActivity, uploadItem);
						System.gc();
					}
		            catch (Exception e)
		            {
		              e.printStackTrace();
		            }
				}
			};
			
			public Runnable failedRunnable = new Runnable() {
				public void run() {
					// Runs even after the user has cancelled, because posted Runnables bypass the
					// isCancel check in mHandler.
					restoreUploadControls();
					if(failException.length() > 0){
						ToastUtil.showMessage(mActivity,"失败:"+failException);
					}
					
				}
			};
			
		//显示提示文本(主线程)
		Runnable downUploadingRunnable = new Runnable() {
			public void run() {
				// Used only for the local size-limit refusal, where tip holds the formatted limit.
				restoreUploadControls();
				if(tip.length() > 0){
					ToastUtil.showMessage(mActivity,tip);
				}
			}
		};
		
		//恢复上传按钮和编辑框(主线程)
		private void restoreUploadControls(){
			// Undoes every lock set by uploadClickListener and hides the progress text, so a new
			// check can start.
			tv_send.setClickable(true);
			rl_original.setClickable(true);
			rl_cover.setClickable(true);
			rl_other.setClickable(true);
			et_song.setEnabled(true);
			et_singer.setEnabled(true);
			uploadProgress.setVisibility(View.GONE);
			uploadDesc.setText("");
		}
		
		//取消线程(主线程)
		private void cancelUploadJob(){
			try{			
				if(uploadFirstThread != null){
					// Interrupts the worker and drops the reference; a call that is already
					// blocked may still finish and post its result.
					uploadFirstThread.interrupt();
					uploadFirstThread = null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
	
	
}

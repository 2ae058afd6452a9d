/*
 * Lets the user manage a grid of profile photos. It loads the user's existing images, adds new
 * ones by cropping a picked or camera picture and uploading it at once, lets the user delete
 * photos or move them left, and then saves the final list to the server. All grid state lives in
 * list_current, and the GridAdapter holds that same list by reference; a tile entry is kept after
 * the photos. Worker threads (the user query, InitDataThread and SaveAndUploadPhotoThread) do the
 * network and file work, then post runnables to mHandler that rebuild the adapter on the main
 * thread. Saving is allowed only once loading has finished and every photo entry has been
 * uploaded.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.api.IFileUpdateApi;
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
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PersonalAddPhoto extends Activity {
	private IFileUpdateApi updateApi;
	private ProgressBar loadDataProgressBar;
	/**
	 * Side length in pixels of each square grid cell. initView sets it, and it is used both for
	 * the column width and for each cell's layout params.
	 */
	private int itemSize;
	private int userId=0;
	private GridView gridview;
	private GridAdapter adapter;
	private AlertDialog alertDialog;
	/**
	 * Grid entries in display order: the photos, then one tile. onDestroy recycles every bitmap
	 * held here.
	 */
	private ArrayList<ImageItem> list_current = new ArrayList<ImageItem>();
	/**
	 * The images listed on the user's profile, which are the input to InitDataThread.
	 */
	private ArrayList<ImageItem> item_local = new ArrayList<ImageItem>();
	/**
	 * Set to true by any accepted activity result, move or delete. While it is true, the back key
	 * asks for confirmation before leaving.
	 */
	private boolean changed = false;
	/**
	 * Maximum number of photos, not counting the tile; the user's album limit replaces this
	 * default of 8.
	 */
	private int limit = 8;
	/**
	 * Set when the grid is first built. onClickSave does nothing until then.
	 */
	private boolean isLoaded = false;
	private ImageItem defaultItem;
	/**
	 * Most recent full-tile entry created by getView. onClickSave compares entries to it by
	 * identity.
	 */
	private ImageItem fullTile;
	private Handler mHandler;
	private User user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_add_photo);	
		initView();
		Intent intent=getIntent();
		mHandler=new Handler();
		// With no intent, the user is queried on a worker thread because the query can throw
		// IOException. initLocalData is then posted back to the main thread because it touches
		// views.
		if(intent==null)
		{
			userId = iMusicApplication.getInstance().getUserId();
			loadDataProgressBar.setVisibility(View.VISIBLE);
			new Thread(){
				
				@Override
				public void run() {
					try{
						user = iMusicApplication.getInstance().getUserApi().queryUserInfoById(iMusicApplication.getInstance().getUserId());
						// If the application holds a nonzero voice limit and the fetched user has
						// none, the application's value is copied onto the user.
						if(iMusicApplication.getInstance() .getVoiceLimit() != 0&&user.getVoiceLimit() == 0){
							user.setVoiceLimit(iMusicApplication.getInstance().getVoiceLimit());
						}
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								initLocalData();
							}
						});						
					}catch(iMusicException e){
						errorTip = e.getDesc();
						mHandler.post(errorQuit);
					}catch (IOException e) {
						errorTip = "你的网络不给力，请稍后再试!";
						mHandler.post(errorQuit);
					}catch (Exception e) {
						errorTip = "获取图片数据失败，请稍候再试！";
						e.printStackTrace();
						mHandler.post(errorQuit);
					}
				}
			}.start();
		}
		else
		{
			try{
				loadDataProgressBar.setVisibility(View.VISIBLE);
				// A missing "user" extra makes getUserId throw, and the catch below turns that
				// into errorQuit.
				user=(User)intent.getSerializableExtra("user");
				userId = user.getUserId();
				initLocalData();
				if(user==null)
				{
					mHandler.post(errorQuit);
				}
			}catch(Exception e)
			{
				user=null;
				mHandler.post(errorQuit);
			}
		}
		// Registers this activity with ScreenManager at most once; onDestroy removes it again.
		if(!ScreenManager.getActivities().contains(PersonalAddPhoto.this))
		{
			ScreenManager.getActivities().add(PersonalAddPhoto.this);
		}
	}
	
	Runnable refreshGridViewRunnable = new Runnable() {
		// Builds a new adapter over list_current, hides the loading bar and sets isLoaded, which
		// onClickSave requires.
		public void run() {
			loadDataProgressBar.setVisibility(View.GONE);
			adapter = new GridAdapter(PersonalAddPhoto.this, list_current);			
			gridview.setAdapter(adapter);
			isLoaded = true;
		}
	};
	
	Runnable refreshGridViewAfterUploadFail = new Runnable() {
		public void run() {
			try{
				// The last slot is reset to the add tile only while the list has fewer than
				// limit+1 entries; defaultItem is decoded again if it or its bitmap is missing.
				// Example: with limit 8 and 5 entries, entry 4 becomes the add tile.
				if(list_current.size()<limit+1){
					if(defaultItem==null||(defaultItem.getImageObject()==null)){
						Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.add_photo);
						defaultItem= new ImageItem();
						defaultItem.setImageObject(bmp);
					}
					list_current.set(list_current.size()-1, defaultItem);//将上传图片失败的位置改为默认图片
				}
				adapter = new GridAdapter(PersonalAddPhoto.this, list_current);
				gridview.setAdapter(adapter);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	Runnable uploadFailed = new Runnable() {
		// Reads msgException, which the upload thread sets before posting this; an empty message
		// shows no toast.
		public void run() {
			if(msgException.length()>0)
				Toast.makeText(PersonalAddPhoto.this, "失败:"+msgException, Toast.LENGTH_SHORT).show();
		}
	};
	
	Runnable noNetworkUploadFailed = new Runnable() {
		public void run() {
			Toast.makeText(PersonalAddPhoto.this, "没有网络，上传图片失败！", Toast.LENGTH_SHORT).show();
		}
	};
	
	private String errorTip = "";
	Runnable errorQuit = new Runnable() {
		public void run() {
			// When errorTip is empty the screen closes without a toast.
			if(errorTip.length()>0)
				Toast.makeText(PersonalAddPhoto.this, "失败:"+errorTip, Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(0, 0);
		}
	};
	
	private String msgException="";
	@Override
    public void onDestroy() {

    	try
    	{
    		// Recycles the bitmap of every grid entry and of the add tile, then detaches the
    		// adapter from the grid, all before super.onDestroy.
    		if((list_current == null)==false){
    			if(list_current.size()>0){
    				for(int i=0;i<list_current.size();i++){
				    	ImageItem item = list_current.get(i);
				    	if(item==null)
				    		continue;
				    	Bitmap bm = item.getImageObject();
				    	if((bm==null)==false)
				    	{
				    		bm.recycle();
				    	}
    				}
    			}
    		}
    		if(defaultItem!=null){
    			Bitmap bmp=defaultItem.getImageObject();
    			if(bmp!=null)
    				bmp.recycle();
    		}    		
		    if(gridview!=null){
		    	gridview.setAdapter(null);
		    }
    	}catch(Exception e)
    	{
    		LogUtil.e(getClass().getName(), "", e);
    	}
    
    	
    	super.onDestroy();
    	try {
    		// Unregistering happens after super.onDestroy; a failure here is only printed.
    		ScreenManager.getActivities().remove(PersonalAddPhoto.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    private void initView(){
		gridview = (GridView) findViewById(R.id.photosetgridview);
        // Each column is 30% of the display width; for example, a 1080-pixel display gives
        // 324-pixel columns.
        itemSize = (int)(iMusicApplication.getInstance().getDisplayWidth() * 0.3);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gridview.getLayoutParams();
        int margin = 10;
        params.leftMargin = margin;
        params.rightMargin = margin;
		gridview.setColumnWidth(itemSize);
        loadDataProgressBar=(ProgressBar)findViewById(R.id.loadDataProgressBar);
    	
    }
    private void initLocalData(){    	
    	try {  		
    		// Only a positive album limit replaces the default of 8.
    		if((user==null)==false&&user.getUserAlbumLimitCount()>0){
    			limit=user.getUserAlbumLimitCount();
    		}
    		// The click listener is installed before any data exists, so taps during loading are
    		// already handled.
    		viewAction();
    		Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.add_photo);//作为最后一个位置占位的默认图片
    		defaultItem= new ImageItem();
    		defaultItem.setImageObject(bmp);
    		// The add tile shows neither the delete button nor the move-left button.
    		defaultItem.setCanDelete(false);
    		defaultItem.setCanLeft(false);
    		item_local=user.getImages();
    		if((item_local==null)==false&&item_local.size()>0){
    			// A single image whose big URL yields no image name counts as no images, so only
    			// the add tile is shown.
    			if(item_local.size()==1 && null==ImageUtil.getImageName(item_local.get(0).getBigImageUrl())){
    				loadDataProgressBar.setVisibility(View.GONE);
    				list_current.add(defaultItem);
    				adapter = new GridAdapter(PersonalAddPhoto.this, list_current);
    				gridview.setAdapter(adapter);//只有一张默认的添加图片时，图片加载完成
    				isLoaded = true;
    			}else{
    				// Otherwise the images are decoded or downloaded off the main thread; that
    				// thread appends the add tile and posts refreshGridViewRunnable.
    				new InitDataThread(item_local).start();
    			}
    		}
    		else{
    			loadDataProgressBar.setVisibility(View.GONE);
				list_current.add(defaultItem);
				adapter = new GridAdapter(PersonalAddPhoto.this, list_current);
				gridview.setAdapter(adapter);//没有传输过来图片列表或者图片列表为空时，图片加载完成
				isLoaded = true;
    		}
    	}
    	catch (OutOfMemoryError ex) {
    		LogUtil.e("", "OutOfMemoryError", ex);
		}
    	catch (Exception ex) {
    		LogUtil.e("", "", ex);
		}
    }
    //点击最后一个位置时添加图片
    private void viewAction(){
    	gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	    		//检查网络
	    		short internetStatus = iMusicApplication.getInstance().getNetworkStatus();
	    	    // A status of 0 stops here with a message; any other value lets the click proceed.
	    	    if(internetStatus==0)
	    	    {
	    	    	ToastUtil.showMessage(PersonalAddPhoto.this,"木有网络，暂时上传不了图片");
	    	    	return;
	    	    }
	    	    // The last grid position is always the add tile. Its index equals the number of
	    	    // photos, so position < limit allows at most limit photos. For example, with limit 8
	    	    // and eight photos, 8 < 8 fails and the limit message is shown.
	    	    if(position == gridview.getAdapter().getCount()-1)//gridview的最后一个item就是添加的图片
	    	    {
	    	    	// The limit is read again on each click, and any nonzero album limit overrides
	    	    	// it, whereas initLocalData requires a positive one.
	    	    	if((user==null)==false&&user.getUserAlbumLimitCount()!=0){
	    	    		limit=user.getUserAlbumLimitCount();
	    	    	}
		    		if(position < limit)
		    		{
		        		//用户可以选择拍照或者在媒体库中选取图片
		    			TakePhotoDialog dialog = new TakePhotoDialog(PersonalAddPhoto.this,R.style.takephotodialog);
		    			dialog.show();
		    		}
		    		else
		    		{
		    			ToastUtil.showMessage(PersonalAddPhoto.this, "图片只能上传"+limit+"张，不能再上传了");
		    		}
	    	    }
			}
    	});
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. Any OK result marks the screen changed, even before a
		// photo is uploaded.
		if(resultCode!=RESULT_OK)
			return;
		changed = true;
		switch(requestCode){
		case ImageUtil.PHOTO_PICKED://截取被选择的图片
			if(data!=null)
			{
				// The picked image's URI is cropped with the fixed arguments 4, 4, 400, 400; the
				// crop's result is handled by the PHOTO_CROPPED case.
				ImageUtil.cropPhoto(PersonalAddPhoto.this,data.getData(), 4, 4, 400, 400);		
			}else return;
			break;
		case ImageUtil.CAMERA_TAKEN://截取拍照
			// The camera photo, found at the URI given by getImageUri, is cropped with the same
			// arguments.
			ImageUtil.cropPhoto(PersonalAddPhoto.this, ImageUtil.getImageUri(PersonalAddPhoto.this), 4, 4, 400, 400);
			break;
		case ImageUtil.PHOTO_CROPPED://裁剪之后
			refreshGridViewForCropPhoto(data);
			// Runs after the grid refresh has read the crop; the file at getImageUri's path is
			// then deleted if it exists.
			Uri u = ImageUtil.getImageUri(PersonalAddPhoto.this);
			if(u!=null)
			{
				File f = new File(u.getPath());
				if(f.exists())
				{
					f.delete();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * @param data 裁剪返回的数据
	 *  在图片裁剪之后，刷新已经选择或者拍摄的图片列表
	 */
	public void refreshGridViewForCropPhoto(Intent data)
	{
		Bitmap bp = null;
		try
		{
			//获取裁剪后的图片
			String path  = iMusicConstant.BASE_PATH+"PersonalPic/"+"cropped"+".jpg";
			File f = new File(path);
			File newFile = null;
			String fileName = null;
			if(!f.exists())
			{
				if(data!=null)
				{
					Bundle b = data.getExtras();
					if(b!=null)
					{
						bp = (Bitmap) b.getParcelable("data");
					}
				}
			}
			else
			{
				// The file is renamed to a millisecond-timestamp name, so each crop keeps its own
				// file and the fixed cropped.jpg path is free for the next crop.
				fileName = System.currentTimeMillis()+".jpg";//文件保存的格式为系统时间
				newFile = ImageUtil.getTempFile(fileName);
				f.renameTo(newFile);//重命名
				//压缩图片
				BitmapFactory.Options options = new BitmapFactory.Options();  
				// Two-pass decode: the first pass reads only the dimensions, then a sample size
				// for a 400x400 target is chosen and the file is decoded at that size.
				options.inJustDecodeBounds = true;  
				BitmapFactory.decodeFile(newFile.getAbsolutePath(), options);  
				int sampleSize = ImageUtil.calculateInSampleSize(options, 400, 400);  
				bp= FileUtil.getLocalAlbumImg(newFile.getAbsolutePath(),sampleSize);
			}
			if(bp==null)
			{
				ToastUtil.showMessage(PersonalAddPhoto.this, "图片裁剪失败，请重新再试！");
				return;
			}
			// The upload uses the sampled bitmap, while the grid shows a 200x200 copy.
			Bitmap uploadBitmap=bp;//压缩过原始数据的图片
			bp = ImageUtil.resizeImage(bp, 200, 200);//图片适应200,200
			ImageItem item = new ImageItem();
			item.setImageObject(bp);//图片显示对象
			item.setUploaded(false);//图片又改变，所以认为没有上传过
			// smallImageUrl holds the local file name for now (null when the bitmap came from the
			// extras). The upload thread uses it to find or save the file, then overwrites it with
			// the server URL.
			item.setSmallImageUrl(fileName);
			item.setCanDelete(true);
			item.setCanLeft(true);
			if(newFile!=null)
			{
				item.setBigImageUrl(newFile.getAbsolutePath());//在某个路径上的图片地址
			}
			if(bp!=null)
			{
				//添加到图片列表中
				list_current.remove(defaultItem);
				list_current.add(item);
				list_current.add(defaultItem);
				
				if(list_current.size()>0)//由添加位置移动到第一个位置，第一个是可以删除的
				{
					// The first entry can be deleted but not moved left; this also covers the case
					// where the new photo is the only one.
					list_current.get(0).setCanDelete(true);
					list_current.get(0).setCanLeft(false);
				}
				// The adapter is rebuilt only while photos plus tile fit in limit+1 entries; with
				// limit 8 that means up to 9 entries.
				if(list_current.size()<=limit+1)
				{
					adapter = new GridAdapter(PersonalAddPhoto.this,list_current);
		    		gridview.setAdapter(adapter);
				}
			}
			// The upload starts even when the grid was not rebuilt.
			SaveAndUploadPhotoThread thread = new SaveAndUploadPhotoThread(item, uploadBitmap);
			thread.start();
		}
		catch(Exception e)
		{
			LogUtil.e(getClass().getName(), "", e);
			ToastUtil.showMessage(PersonalAddPhoto.this, "图片裁剪失败，请重新再试！");
			
		}
		catch(OutOfMemoryError e)
		{
			// On OutOfMemoryError the display bitmap is recycled and no message is shown.
			if(bp!=null)
			{
				if(!bp.isRecycled())
				{
					bp.recycle();
				}
			}
		}
	}
	/* 
    * 点击返回按钮，根据个人资料是否修改非处理
    */ 
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	boolean flag = false;
    	// The back key is always consumed (true is returned), whether or not the dialog appears;
    	// other keys go to the default handling.
    	if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){  
    		if(changed)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle("操作提示").setMessage("您修改的内容尚未保存，是否确认退出？");
    			builder.setIcon(android.R.drawable.ic_dialog_info);
    			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					changed = false;
    					finish();
    					overridePendingTransition(0, 0);
    				}
    			});
    			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			});
    			builder.show();
    		}
    		else
    		{
    			finish();
    			overridePendingTransition(0, 0);
    		}
    		flag =  true;  
    	}else{  
    		flag =  super.onKeyDown(keyCode, event);  
    	}   	
    	return flag;
    } 
	
    public void onClickSave(View view){
    	try{
    		// Does nothing until the user is known and the first load has finished.
    		if((user==null)==false&&(list_current==null)==false&&isLoaded){
    			boolean canSave = true;
    			for(int i=0;i<list_current.size();i++)
    			{
    				ImageItem it = list_current.get(i);
    				// Tiles are skipped by identity; any other entry that is not yet uploaded
    				// blocks saving.
    				if(it!=defaultItem&&it!=fullTile&&!it.isUploaded())
    				{
    					canSave = false;
    				}
    			}
    			if(canSave==false)
    			{
    				Toast.makeText(PersonalAddPhoto.this, "图片还未上传完毕，无法保存", Toast.LENGTH_SHORT).show();
    				return;
    			}
    			// isSaving stops a second request while one is pending; onSuccess clears it in its
    			// finally block.
    			if(isSaving){
    				ToastUtil.showMessage(PersonalAddPhoto.this,"正在保存...",Toast.LENGTH_SHORT);
    				return;
    			}
	    		// Tiles are removed and bitmaps dropped, so the list set on the user holds only
	    		// photo entries without image objects.
	    		if(true== list_current.contains(defaultItem))
	    		{
	    			list_current.remove(defaultItem);
	    		}
	    		list_current.remove(fullTile);
    			for(int i=0;i<list_current.size();i++){
    				list_current.get(i).setImageObject(null);
    			}    			
    			isSaving = true;    			
    			if((user==null)==false){
    				user.setImages(list_current);
    			}
    			String url = "auth.do?cmd=modifyUserInfo&";
    			RequestParams params = AsyncHttpRequest.makeParams(user);    			
    			// Posts the modifyUserInfo request with params built from the user, which now
    			// carries the new image list.
    			AsyncHttpRequest.post(url, params, new AsyncHttpResponseHandler(){

    				@Override
    				public void onSuccess(String content) {
    					try{
    						JSONObject retObj = new JSONObject(content);
    						// A non-null "exId" means the server refused; its "exDesc" is shown
    						// and the screen stays open, while finally still clears isSaving.
    						if(retObj.isNull("exId")==false)
    						{
    							String exDesc = retObj.getString("exDesc");
    							Toast.makeText(PersonalAddPhoto.this, exDesc, Toast.LENGTH_SHORT).show();
    							return;
    						}
    						// On success the application-wide user copy gets the same list, and
    						// "refresh_user_image" is broadcast before the screen closes.
    						iMusicApplication.getInstance().getUser_2().setImages(list_current);
    						sendBroadcast(new Intent("refresh_user_image"));
    						mHandler.post(successRunnable);
    					}catch(Exception e)
    					{
    						e.printStackTrace();
    						mHandler.post(failRunnable);
    					}
    					finally{
    						isSaving = false;
                		}
    				}

    				@Override
    				public void onFailure(Throwable error, String content) {
    					super.onFailure(error, content);
    					// A request failure closes the screen through failRunnable.
    					mHandler.post(failRunnable);
    				}});
    		}
    	}catch(Exception e){
    		LogUtil.e("", "", e);
    	}
    }
    
    boolean isSaving = false;
    public Runnable failRunnable = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "更新资料失败，请稍后再试", Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(0, 0);
		}
	};
	
    public Runnable successRunnable = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "更新图片成功了", Toast.LENGTH_SHORT).show();
			// Returns RESULT_OK to the caller, with an intent whose class is set to
			// PersonalInfoEditor.
			Intent i = new Intent();
			i.setClass(PersonalAddPhoto.this, PersonalInfoEditor.class);
			setResult(RESULT_OK,i);
			finish();
			overridePendingTransition(0, 0);
		}
	};
        
	/**
	 * 显示添加图片
	 */
	class GridAdapter extends BaseAdapter {

		private LayoutInflater _inflater;
		private List<ImageItem> list;
		private Context mContext;
		
		/**
		 * The adapter keeps the list reference it is given, so its removals and swaps change
		 * list_current directly. status starts with one false flag per entry, and a delete sets
		 * the flag at the deleted view's id.
		 */
		public GridAdapter(Context c, List<ImageItem> list) {
			mContext = c;
			_inflater = LayoutInflater.from(c);
			this.list = list;
			status = new ArrayList<Boolean>(list.size());
			for (int i = 0; i < list.size(); i++) {
				status.add(false);
			}
		}
		
		private List<Boolean> status;
		public List<Boolean> getCheckBoxesStatus() {
			return status;
		}
		
		public void setList(List<ImageItem> list) {
			this.list = list;
		}

		public int getCount() {
			// The count includes the tile.
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * 移动图片位置
		 * 
		 * @param startPosition
		 * @param endPosition
		 */
		public void exchange(int startPosition, int endPosition) {
			// An arithmetic swap orders the positions so that start is at most end. For (5, 2):
			// start becomes 7, end 5, start 2. The two entries are then swapped and the screen is
			// marked changed.
			if (startPosition > endPosition) {
				startPosition = startPosition + endPosition;
				endPosition = startPosition - endPosition;
				startPosition = startPosition - endPosition;
			}
			Object endObject = getItem(endPosition);
			Object startObject = getItem(startPosition);
			list.set(startPosition, (ImageItem) endObject);
			list.set(endPosition, (ImageItem) startObject);
			changed = true;
			notifyDataSetChanged();
		}

		public class GridItem {
			public ImageView grid_img;
			public ImageButton img_delete;
			public ImageButton img_left;
			public FrameLayout fl_layout;
			public ProgressBar pbUpload;
		}

		/**
		 * One holder field is reused by every getView call; the listeners capture location, not
		 * the holder.
		 */
		private GridItem item;

		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = position;
			// A position past the end is clamped to the last index.
			if(position>=list.size())
				pos = list.size() -1;
			final int location = pos;
			ImageItem iItem = list.get(location);//根据位置获取不同的图片项
			Bitmap bmp = iItem.getImageObject();
			if (convertView == null) {
				convertView = _inflater.inflate(
						R.layout.editchannel_selectedimages_item, null);
				item = new GridItem();
				item.fl_layout = (FrameLayout) convertView
						.findViewById(R.id.fl_viewgrid);
				item.grid_img = (ImageView) convertView
						.findViewById(R.id.iv_selectedimage);
				item.img_delete = (ImageButton) convertView
						.findViewById(R.id.ib_deleteimage);
				item.img_left = (ImageButton) convertView
						.findViewById(R.id.ib_moveimage);
				item.pbUpload = (ProgressBar) convertView.findViewById(R.id.pbUpload);
				item.fl_layout.setLayoutParams(new AbsListView.LayoutParams(
						itemSize, itemSize));
				convertView.setTag(item);
			} else {
				item = (GridItem) convertView.getTag();
			}
			if(!list.get(location).isUploaded())
			{
				item.pbUpload.setVisibility(View.VISIBLE);
			}
			else
			{
				item.pbUpload.setVisibility(View.GONE);
			}
			// Only entries with a bitmap get an image, buttons and listeners; an entry without one
			// keeps whatever a recycled view already shows.
			if (bmp != null) {
				bmp=ImageUtil.AdjustImage(bmp, 200, 200);//最终存放WeakReference<Bitmap>对像，不然无法回收Bitmap对像
        		WeakReference<Bitmap> reference = new WeakReference<Bitmap>(bmp);
        		// If the weak reference has already lost its bitmap, the entry is dropped and the
        		// grid refreshed.
        		if(reference!=null&&(null!=reference.get()))
        		{
					item.grid_img.setImageBitmap(reference.get());
        		}
        		else
        		{
        			list.remove(location);
        			notifyDataSetChanged();
        			return convertView;
        		}
				if(iItem.isCanDelete())
				{
					item.img_delete.setVisibility(View.VISIBLE);
				}
				else
				{
					item.img_delete.setVisibility(View.GONE);
				}
				if(iItem.isCanLeft())
				{
					item.img_left.setVisibility(View.VISIBLE);
				}
				else
				{
					item.img_left.setVisibility(View.GONE);
				}

				int size = getCount();
				
				// The full-tile bitmap is decoded from photo_full with sample argument 2 on every
				// call for an entry that has a bitmap.
				Bitmap temp = ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.photo_full, 2);
				ImageItem fullItem = new ImageItem();
				fullItem.setImageObject(temp);
				//判断添加图片是否超出限制，超出限制的不加上去
				if(size>=limit+1){
					list.set(list.size()-1, fullItem);
					fullTile = fullItem;
				}
				// The view id is set to the position, so the delete handler can index status.
				item.img_delete.setId(location);
				item.img_delete.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						//检查网络
						short internetStatus = iMusicApplication.getInstance().getNetworkStatus();
						// Deleting runs only for network status 1 or 2; other statuses are ignored
						// silently.
						if(!(internetStatus==1||internetStatus==2))
						{
							return;
						}
						// At most one confirmation dialog is shown at a time.
						if (alertDialog == null ||!alertDialog.isShowing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(PersonalAddPhoto.this);
							builder.setTitle("提示");
							builder.setMessage("确认删除这张图片吗？");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											try{
												list.remove(location);
												status.set(v.getId(), true);
				
												// Counts the flags still false; while that count is
												// at most limit+1, the last entry is set to the add
												// tile. For example, deleting one photo from [8
												// photos, full tile] with limit 8 leaves 8 entries,
												// so the full tile becomes the add tile.
												int count = 0;
												for (Boolean stat : status) {
													if (!stat)
														count++;
												}
												if(count<=limit+1)
													list.set(list.size()-1, defaultItem);//如果可以继续添加图片，末尾以默认图片作为占位图
												// After a delete that leaves more than one entry,
												// the first entry is again deletable and not
												// movable.
												if(list.size()>1)
												{
													list.get(0).setCanDelete(true);
													list.get(0).setCanLeft(false);
												}
												changed = true;
												
												notifyDataSetChanged();
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
				
										public void onClick(DialogInterface dialog,
												int which) {
				
										}
									});
							alertDialog = builder.create();
							alertDialog.show();
						}
					}
				});

				item.img_left.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//检查网络
						short internetStatus = iMusicApplication.getInstance().getNetworkStatus();
						// Moving needs network status 1 or 2 as well.
						if(!(internetStatus==1||internetStatus==2))
						{
							return;
						}
						// Swaps the entry with its left neighbour; position 0 does nothing. The
						// neighbour that moves right becomes deletable and movable, and the first
						// entry is reset.
						int pre_location = location - 1;
						if (pre_location >= 0) {
							changed = true;
							Object preObject = getItem(pre_location);//当前位置的上一个位置图片对象
							Object currentObject = getItem(location);//当前位置的图片对象
							((ImageItem) preObject).setCanDelete(true);//图片对象提出前当前一定是可以删除的
							((ImageItem) preObject).setCanLeft(true);//移动的图片都当作可以点向左的
							//移动图片左
							list.set(pre_location,
									(ImageItem) currentObject);//交换位置
							list.set(location, (ImageItem) preObject);
							list.get(0).setCanDelete(true);//第一个位置的图片可以删除，不能左移
							list.get(0).setCanLeft(false);
							notifyDataSetChanged();
						}
					}
				});

			}
			return convertView;

		}
	}

	/**
	 * Worker thread that fills list_current with the profile images, preferring a local cached
	 * file and downloading when none can be decoded. It then appends the add tile and posts the
	 * grid build.
	 */
	class InitDataThread extends Thread{
		private ArrayList<ImageItem> items;
		public InitDataThread(ArrayList<ImageItem> item){
			items=item;
		}
		@Override
		public void run() {
			try{
				for(int i=0;i<items.size();i++){
					int k=i;
					try{
						String imageName=ImageUtil.getImageName(items.get(k).getBigImageUrl());
						// Entries without an image name are skipped without a message.
						if((imageName==null)==false&&imageName.length()>0){
							// The cache file is PersonalPic/<name><TEMP_IMAGE_SUFFIX>, the same
							// name the upload thread gives a file after a successful upload.
							String path = iMusicConstant.BASE_PATH+"PersonalPic/";
							String fileName = imageName+iMusicConstant.TEMP_IMAGE_SUFFIX;
							String URLValue = path + fileName;
							File file=new File(URLValue);
							Bitmap bmp=null;
							if(file.exists())
							{
								bmp = FileUtil.getLocalAlbumImg(URLValue,2);
								// An undecodable cached file is deleted, so the code falls through
								// to the download.
								if(bmp==null)
								{
									file.delete();
								}
							}
							if(bmp==null)
							{
								boolean result = HttpRequest.downloadFile(path, fileName, items.get(k).getBigImageUrl());//本地没有图片时从服务器端下载
								if(result)
								{
									bmp = FileUtil.getLocalAlbumImg(path+fileName,2);
								}
								else
								{
									try
									{
										File f = new File(URLValue);
										if(f.exists())
										{
											file.delete();
										}
									}catch(Exception e)
									{
										LogUtil.e(getClass().getName(), "", e);
									}
									
								}
							}
							
							if((bmp==null)==false){
								// The first image cannot move left; every later one can.
								if(k==0){
									items.get(k).setCanDelete(true);
									items.get(k).setCanLeft(false);
								}else{
									items.get(k).setCanDelete(true);
									items.get(k).setCanLeft(true);
								}
								WeakReference<Bitmap> reference = new WeakReference<Bitmap>(bmp);
								if(reference!=null&&reference.get()!=null)
								{
									items.get(k).setImageObject(reference.get());
									list_current.add(items.get(k));
								}
							}else{
								mHandler.post(new Runnable(){
									public void run() {
										// k is zero-based, so the first image is reported as 0.
										ToastUtil.showMessage(PersonalAddPhoto.this,"获取第"+k+"张图片失败");
									}
								});
							}
						}
					}catch(OutOfMemoryError e){
						e.printStackTrace();
					}catch(Exception e){
						mHandler.post(new Runnable(){
							public void run() {
								ToastUtil.showMessage(PersonalAddPhoto.this,"获取第"+k+"张图片失败");
							}
						});
						e.printStackTrace();
					}
				}
				// The add tile goes after all the images, then the grid is built on the main
				// thread.
				list_current.add(defaultItem);
				mHandler.post(refreshGridViewRunnable);//本地图片获取完后刷新列表，同时去掉图片获取过程中的进度条
			}catch(OutOfMemoryError e){
				e.printStackTrace();
				System.gc();
				Runtime.getRuntime().gc();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Worker thread that writes a cropped photo to disk if needed, uploads it, and on success
	 * copies the server's URLs and state onto the grid entry.
	 */
	class SaveAndUploadPhotoThread extends Thread{
		private ImageItem item;
		private Bitmap image;
		
		public SaveAndUploadPhotoThread(ImageItem item,Bitmap bmp){
			this.item=item;
			this.image=bmp;
		}
		
		private void removeItemOnUiThread(){
			// The removal is posted to mHandler, so it runs on the main thread before the refresh
			// runnables posted after it; the handler runs posts in order.
			mHandler.post(new Runnable(){
				public void run() {
					list_current.remove(item);
				}
			});
		}
		
		@Override
		public void run() {
			if(item!=null)
			{
				String path = iMusicConstant.BASE_PATH+"PersonalPic/";
				String fileName = "cropped.jpg";
				// The local file is bigImageUrl when set; otherwise it is PersonalPic/ plus
				// smallImageUrl, or cropped.jpg when there is no name.
				String newPath = item.getBigImageUrl();
				if(item.getSmallImageUrl()!=null)
				{
					fileName = item.getSmallImageUrl();
				}
				try
				{
					//保存到文件
					updateApi = iMusicApplication.getInstance().getFileUpdateApi();
					String localPath = "";
					if(newPath!=null){
						localPath = newPath;
					}
					else{
						localPath = path + fileName;
					}
					File file=new File(localPath);
        			// The bitmap is written only when the file is missing, which is the case where
        			// it came from the crop result's extras.
        			if(!file.exists()){
        				ImageUtil.savePic(path, fileName, image);
        			}
					try{
						ImageItem _item = updateApi.uploadPicture(userId,localPath,5);//获取上传图片之后的服务端路径地址
            			// The upload counts as successful only when an item comes back and its big
            			// URL is not empty.
            			if ( _item != null&&!"".equals(_item.getBigImageUrl())) {
            				item.setBigImageUrl(_item.getBigImageUrl());
            				item.setSmallImageUrl(_item.getSmallImageUrl());
            				item.setImageState(_item.getImageState());
            				item.setUploaded(true);//上传成功
            				String imageName = ImageUtil.getImageName(_item.getBigImageUrl());//如“1382166681442.jpg”
            				imageName=imageName+iMusicConstant.TEMP_IMAGE_SUFFIX;//“1382166681442_temp.jpg”
	            			// Renames the local file to the cache name that InitDataThread looks
	            			// for, so the next load can use it without downloading.
	            			if(imageName!=null&&file!=null&&file.exists()&&file.canWrite()){//重命名为保存本地列出个人图片的命名方式
	            				File newFile=new File(path,imageName);
	            				file.renameTo(newFile);//重命名
	            			}
            				mHandler.post(refreshGridViewRunnable);
            			} else {
            				// This path does not set msgException, so uploadFailed shows an
            				// earlier message or nothing.
            				removeItemOnUiThread();
            				mHandler.post(refreshGridViewAfterUploadFail);
            				mHandler.post(uploadFailed);
            			}						
					}
					catch(iMusicException e)
					{
						// iMusicException and IOException rebuild the grid with
						// refreshGridViewRunnable; other failures use
						// refreshGridViewAfterUploadFail. Every failure path removes the item
						// first.
						msgException=e.getDesc();
						removeItemOnUiThread();
        				mHandler.post(refreshGridViewRunnable);
        				mHandler.post(uploadFailed);
					}catch (IOException e) {
						msgException = "你的网络不给力，请稍后再试!";
						removeItemOnUiThread();
        				mHandler.post(refreshGridViewRunnable);
        				mHandler.post(uploadFailed);
					}catch (Exception e) {
						e.printStackTrace();
						msgException = "上传图片失败，请稍后再试！";
						removeItemOnUiThread();
						mHandler.post(refreshGridViewAfterUploadFail);
						mHandler.post(uploadFailed);
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					removeItemOnUiThread();
    				mHandler.post(refreshGridViewAfterUploadFail);
    				mHandler.post(uploadFailed);
				}
			}
		}
	}
}

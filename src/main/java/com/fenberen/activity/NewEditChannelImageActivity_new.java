/*
 * Lets the user build the image set, up to eight pictures, for a channel being edited, shown in a
 * grid whose last cell is an add-photo placeholder. Starting images come from the application's
 * temporary radio info; any image without a bitmap is read from a local cache or downloaded on a
 * background thread, which then posts a grid rebuild to the main thread. New pictures come from
 * the gallery or the camera through a small dialog, go through a 400x400 crop, are put before the
 * placeholder and are uploaded on another thread that either fills in the server URLs or removes
 * the item. list_current is the shared state: every GridAdapter holds it by reference, and both
 * worker threads add to it or post changes to it. The changed flag makes Back ask before leaving,
 * and Save drops the placeholder and unfinished uploads, writes list_current back into the
 * temporary radio info and opens the preview screen.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.api.IFileUpdateApi;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.model.User;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewEditChannelImageActivity_new extends BaseActivity {
    private static String STRING_NAVIGATIONLABEL = "添加图片";
    private static int INT_COMMENDBUTTONCOUNT = 0;
    private static String[] STRARRAY_COMMENDBUTTONDESCS = new String[] {};
    private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[] {};

    /**
     * INT_COMMENDBUTTONCOUNT is 0, so this array is created empty.
     */
    private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

    private GridView gridview;
    private Button btn_back;
    private boolean isMyHome = false;
    private Handler mHandler;
    private GridAdapter adapter;
    /**
     * Cell size in pixels, set once in initView to 30% of the display width and used for both
     * width and height, so cells are square; a 1080-pixel-wide display gives 324.
     */
    private int itemWidth;
    /**
     * Read from the application in onCreate and sent with every upload in
     * SaveAndUploadPhotoThread.
     */
    private int userId = 0;
    private int userIdFlag;
    private int[] resourceId = { R.drawable.default_life_photo, R.drawable.cd };
    private PowerManager.WakeLock wakeLock;
    private IFileUpdateApi updateApi;
    /**
     * The add-photo placeholder; code here keeps it as the last entry of list_current and removes
     * and re-adds it by identity, so the same instance must be reused.
     */
    private ImageItem defaultItem;
    /**
     * Set by GridAdapter.getView when the grid reaches 9 entries and the placeholder is swapped
     * for the photo_full marker; onClickSave removes it by identity.
     */
    private ImageItem fullMarkerItem;
    /**
     * Shared by the delete confirmation and the unfinished-upload prompt; a delete confirmation
     * only opens when this is null or not showing.
     */
    private AlertDialog alertDialog;
    /**
     * The model for the grid: uploaded and pending images in display order, normally followed by
     * defaultItem or fullMarkerItem.
     */
    private ArrayList<ImageItem> list_current = new ArrayList<ImageItem>();
    /**
     * Set by any add, delete, reorder or picker result; Back asks for confirmation while it is
     * true, and dispatchClickConfirm copies it to the application.
     */
    private boolean changed = false;
    private View imageDialogView;

    // myhome
    private User user;
    private static final int ADD_PHOTO = 100;

    /**
     * Parsed from the "radioId" string extra; a missing or non-numeric extra throws inside the try
     * and leaves it at 0.
     */
    private int radioId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this);
        setContentView(R.layout.new_editchannel_image);
        // initView must run before initLocalData, which sets adapters on gridview.
        initView();
        Intent intent = getIntent();
        // The handler is bound to the main thread, so runnables posted by the worker threads run
        // there; it must exist before initLocalData, which may start InitDataThread.
        mHandler = new Handler();
        try {
            radioId = Integer.valueOf(intent.getStringExtra("radioId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        userId = iMusicApplication.getInstance().getUserId();
        initLocalData();
        viewAction();
        // Registers the activity with ScreenManager only once, even if onCreate runs again on the
        // same instance.
        if (!(ScreenManager.getActivities().contains(this))) {
            ScreenManager.getActivities().add(this);
        }
    }

    private void initView() {
        gridview = (GridView) findViewById(R.id.gv_selectedimages);
        itemWidth = (int) (iMusicApplication.getInstance().getDisplayWidth() * 0.30);
        gridview.setColumnWidth(itemWidth);
        // 预览按钮 (the layout is shared with two screens that lack onClickSave, so no android:onClick)
        findViewById(R.id.btn_publishpreview).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickSave(v);
            }
        });
    }

    private void initLocalData() {
        RadioInfo obj = iMusicApplication.getInstance().getTempRadioInfo();

        // These are the images of the channel being edited, shared through the application rather
        // than passed in the intent.
        ArrayList<ImageItem> images = obj.getImages();
        try {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.add_photo);
            defaultItem = new ImageItem();
            defaultItem.setImageObject(bmp);


            if (images != null && images.size() > 0) {
                // A single image whose big URL gives no name from ImageUtil.getImageName is
                // treated like an empty list, so only the placeholder is shown.
                if (images.size() == 1 && ImageUtil.getImageName(images.get(0).getBigImageUrl()) == null) {
                    list_current.add(defaultItem);
                    adapter = new GridAdapter(NewEditChannelImageActivity_new.this, list_current);
                    gridview.setAdapter(adapter);
                    Log.i("1111111111111111111111", "11111111111111111111");
                } else {
                    // In this branch no adapter is set yet; the grid stays empty until
                    // InitDataThread posts refreshGridViewRunnable.
                    InitDataThread initDataThread = new InitDataThread(images);
                    initDataThread.start();
                    Log.i("2222222222222222222222222222", "22222222222222222222222");
                }
            } else {// 添加默认图片
                list_current.add(defaultItem);
                adapter = new GridAdapter(NewEditChannelImageActivity_new.this, list_current);
                gridview.setAdapter(adapter);
            }

        } catch (Exception e) {
            // Any failure while decoding the placeholder or starting the load is only logged,
            // leaving the grid without an adapter.
            LogUtil.e("", "", e);
        }
    }

    // 绑定数据
    private void viewAction() {
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Network status 1 or 2 is needed; with any other value taps on the grid do
                // nothing.
                short internetStatus = iMusicApplication.getInstance().getNetworkStatus();
                if (internetStatus == 1
                        || internetStatus == 2) {

                    // Only a tap on the last cell, the placeholder, opens the picker. With 3
                    // images the placeholder sits at position 3 and the dialog opens; with 8
                    // images it is at position 8 and the limit toast shows instead.
                    if (position == list_current.size() - 1) {
                        if (position < 8) {
                            MyDialog pd = new MyDialog(NewEditChannelImageActivity_new.this, R.style.dialog);
                            pd.show();
                        } else {
                            ToastUtil.showMessage(NewEditChannelImageActivity_new.this, "图片只能上传8张，不能再上传了");
                        }
                    }
                }
            }

        });

    }

    // 配置改变时调用， 一些系统为横屏竖屏切换
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Draws each entry of the list it was given as a square cell with its image, a progress bar
     * while not uploaded, and move-up and delete buttons; it edits that same list directly, so
     * changes show up in list_current.
     */
    class GridAdapter extends BaseAdapter {
        private List<ImageItem> list;
        private Context mContext;
        private GridHolder holder;
        private LayoutInflater _inflater;
        /**
         * One flag per entry at construction time, set to true when that entry is deleted; a new
         * adapter, and so fresh flags, is built on every grid rebuild.
         */
        private List<Boolean> status;

        public GridAdapter(Context c, List<ImageItem> list) {
            mContext = c;
            this._inflater = LayoutInflater.from(c);
            this.list = list;
            status = new ArrayList<Boolean>(list.size());
            for (int i = 0; i < list.size(); i++) {
                status.add(false);
            }
        }

        public List<Boolean> getCheckBoxesStatus() {
            return status;
        }

        public void setList(List<ImageItem> list) {
            this.list = list;
        }

        public class GridHolder {
            FrameLayout viewGrid;
            RelativeLayout btnLine;
            ImageView selectedImage;
            ImageButton moveImage;
            ImageButton deleteImage;
            ProgressBar pbUpload;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Swaps two entries after putting the indices in ascending order; exchange(3, 1) and
         * exchange(1, 3) both swap entries 1 and 3, then mark the screen changed and redraw.
         */
        public void exchange(int startPosition, int endPosition) {
            if (startPosition > endPosition) {
                int startTmp = startPosition;
                startPosition = endPosition;
                endPosition = startTmp;
            }
            Object startObject = getItem(startPosition);
            Object endObject = getItem(endPosition);
            list.set(startPosition, (ImageItem) endObject);
            list.set(endPosition, (ImageItem) startObject);
            changed = true;
            notifyDataSetChanged();
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The bitmap is taken before the view is bound so a recycled view can be filled from
            // it below.
            Bitmap bmp = list.get(position).getImageObject();
            final int location = position;
            // Views are inflated only when the grid has none to reuse; the holder stored as the
            // tag saves repeated findViewById calls.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.editchannel_selectedimages_item, null);
                holder = new GridHolder();
                holder.viewGrid = (FrameLayout) convertView.findViewById(R.id.fl_viewgrid);
                holder.btnLine = (RelativeLayout) convertView.findViewById(R.id.ll_btnline);
                holder.selectedImage = (ImageView) convertView.findViewById(R.id.iv_selectedimage);
                holder.moveImage = (ImageButton) convertView.findViewById(R.id.ib_moveimage);
                holder.deleteImage = (ImageButton) convertView.findViewById(R.id.ib_deleteimage);
                // Sets the cell to itemWidth by itemWidth and the button row to the same width.
                holder.viewGrid.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
                holder.btnLine.getLayoutParams().width = itemWidth;
                holder.selectedImage.setImageBitmap(list.get(position).getImageObject());
                holder.pbUpload = (ProgressBar) convertView.findViewById(R.id.pbUpload);
                convertView.setTag(holder);
            } else {
                // 得到这个行的holder，避免每次都findteview
                holder = (GridHolder) convertView.getTag();
            }

            // The progress bar stays visible until SaveAndUploadPhotoThread marks the item
            // uploaded.
            if (list.get(position).isUploaded() == false) {
                holder.pbUpload.setVisibility(View.VISIBLE);
            } else {
                holder.pbUpload.setVisibility(View.GONE);
            }

            if (bmp != null) {
                // Each bind scales the bitmap through ImageUtil.AdjustImage to 200x200 before
                // showing it.
                bmp = ImageUtil.AdjustImage(bmp, 200, 200);

                WeakReference<Bitmap> reference = new WeakReference<Bitmap>(bmp);
                if (reference != null && reference.get() != null) {
                    holder.selectedImage.setImageBitmap(reference.get());
                    holder.moveImage.setVisibility(View.VISIBLE);
                    holder.deleteImage.setVisibility(View.VISIBLE);
                    // The first cell has nothing above it, so only delete is shown there.
                    if (location == 0) {
                        holder.moveImage.setVisibility(View.GONE);
                        holder.deleteImage.setVisibility(View.VISIBLE);
                    }
                    // The last cell holds the placeholder or the full marker, so both buttons are
                    // hidden.
                    if (location == list.size() - 1) {
                        holder.deleteImage.setVisibility(View.GONE);
                        holder.moveImage.setVisibility(View.GONE);
                    }
                    // 如果上传多于9张，得到最后一项，再把加号移走
                    int size = getCount();
                    Bitmap temp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.photo_full);
                    ImageItem fullItem = new ImageItem();
                    fullItem.setImageObject(temp);
                    // Once the list holds 9 entries, 8 images plus the placeholder, the last entry
                    // is replaced with the photo_full marker; since it is no longer defaultItem,
                    // later adds through refreshGridViewForCropPhoto leave it in place.
                    if (size >= 9) {
                        list.set(list.size() - 1, fullItem);
                        fullMarkerItem = fullItem;
                    }

                    // The view id carries the position so the confirm handler can mark the
                    // matching status flag.
                    holder.deleteImage.setId(position);
                    holder.deleteImage.setOnClickListener(new View.OnClickListener() {// 删除照片按钮事件

                                @Override
                                public void onClick(final View v) {
                                    // 判断网络
                                    short internetStatus = iMusicApplication.getInstance().getNetworkStatus();
                                    // Deleting needs network status 1 or 2 and no other
                                    // alertDialog on screen, which keeps two confirmations from
                                    // stacking.
                                    if ((internetStatus == 1
                                            || internetStatus == 2)
                                            && (alertDialog == null || alertDialog.isShowing() == false)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                NewEditChannelImageActivity_new.this);
                                        builder.setTitle("提示");
                                        builder.setMessage("确认删除这张图片吗？");
                                        // 确定
                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Removes by the position captured when the cell was
                                                // bound.
                                                list.remove(location);
                                                status.set(v.getId(), true);
                                                // Counts entries not yet marked removed. With 8
                                                // images plus the full marker (9 flags), deleting
                                                // one leaves 8, which is 9 or fewer, so the last
                                                // slot is set back to the placeholder and the add
                                                // cell returns; if the last entry was already the
                                                // placeholder this set changes nothing.
                                                int size = 0;
                                                for (Boolean isRemove : status) {
                                                    if (!isRemove)
                                                        size++;
                                                }
                                                if (size <= 9) {
                                                    list.set(list.size() - 1, defaultItem);
                                                }
                                                changed = true;
                                                notifyDataSetChanged();
                                            }
                                        });
                                        // 取消
                                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                }
                            });

                    // 设置上移按钮
                    holder.moveImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            short internetStatus = iMusicApplication.getInstance().getNetworkStatus();
                            if (internetStatus == 1
                                    || internetStatus == 2) {
                                // Moving up swaps the entry with the one before it; pre_location
                                // >= 0 guards position 0.
                                int pre_location = location - 1;

                                if (pre_location >= 0) {
                                    changed = true;
                                    Object preObject = getItem(pre_location);
                                    Object currentObject = getItem(location);
                                    list.set(pre_location, (ImageItem) currentObject);
                                    list.set(location, (ImageItem) preObject);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    });
                } else {
                    // When ImageUtil.AdjustImage returns null, the entry is dropped from the
                    // shared list during binding and the grid is redrawn.
                    list.remove(position);
                    notifyDataSetChanged();
                }
            }
            return convertView;
        }
    }

    // 处理相片
    class InitDataThread extends Thread {
        private ArrayList<ImageItem> items;
        final String path = iMusicConstant.BASE_PATH + "Face/";

        public InitDataThread(ArrayList<ImageItem> item) {
            this.items = item;
        }

        @Override
        public void run() {
            ImageItem image = null;
            if (items != null && items.size() > 0) {
                File file_path = new File(path);
                // mkdir creates only the last folder, so the folders above it must already exist.
                if (!file_path.exists()) {
                    file_path.mkdir();
                }
                int len = items.size();
                for (int i = 0; i < len; i++) {
                    image = items.get(i);
                    Bitmap bmp = null;
                    if (image.getImageObject() == null) {// 如果是从web上获取的图片
                        // A null or empty big URL means the item is skipped entirely.
                        String url = image.getBigImageUrl() != null ? image.getBigImageUrl() : "";
                        if (url.length() > 0) {
                            try {
                                String fileName = null;
                                if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1) {
                                    fileName = (url + iMusicConstant.TEMP_IMAGE_SUFFIX).replaceAll(":|/", "");
                                } else {// 图片名字中包含有..
                                    fileName = url.substring(url.lastIndexOf("/") + 1)
                                            + iMusicConstant.TEMP_IMAGE_SUFFIX;
                                }
                                File f = new File(path + fileName);
                                // A cached file that decodes to null is deleted so the download
                                // below replaces it.
                                if (f.exists()) {
                                    bmp = FileUtil.getLocalAlbumImg(path + fileName, 2);
                                    // 如果bmp=null,说明该图片是下载错误的文件，删除
                                    if (bmp == null) {
                                        f.delete();
                                    }
                                }
                                if (bmp == null) {
                                    // On a failed download any partly written file is removed, and
                                    // the item is left out of the grid.
                                    boolean result = HttpRequest.downloadFile(path, fileName, url);
                                    if (result) {
                                        bmp = FileUtil.getLocalAlbumImg(path + fileName, 2);
                                    } else {
                                        try {
                                            File file = new File(path + fileName);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        } catch (Exception ex) {
                                            LogUtil.e(getClass().getName(), "", ex);
                                        }
                                    }
                                }
                                // Only items that ended up with a bitmap are shown.
                                if (bmp != null) {
                                    image.setImageObject(bmp);
                                    list_current.add(image);
                                }
                            } catch (OutOfMemoryError e) {
                                // Out of memory skips this item, asks for garbage collection and
                                // goes on with the next one.
                                if( bmp != null && !bmp.isRecycled() ) {
                                    bmp.recycle();
                                    
                                }
                                System.gc();
                                Runtime.getRuntime().gc();
                                LogUtil.e(getClass().getName(), "", e);
                            }
                        }
                    } else {
                        list_current.add(image);
                    }
                }
                // Appended only when there were items, which initLocalData ensures before starting
                // the thread.
                list_current.add(defaultItem);
                //刷新panel
                mHandler.post(refreshGridViewRunnable);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave the screen unchanged and unmarked.
        if (resultCode == RESULT_OK) {
            // 当添加成功时记录程序已经修改
            changed = true;
            switch (requestCode) {
            // PHOTO_PICKED carries the picked image Uri in the result intent, while CAMERA_TAKEN
            // gets its Uri from ImageUtil. Both are sent to a 1:1 crop at 400x400.
            case ImageUtil.PHOTO_PICKED:
                Uri picUri = data.getData();
                ImageUtil.cropPhoto(this, picUri, 1, 1, 400, 400);
                break;
            case ImageUtil.CAMERA_TAKEN:
                Uri uri = ImageUtil.getImageUri(this);
                ImageUtil.cropPhoto(this, uri, 1, 1, 400, 400);
                break;
            // The crop result is handled first, then the temporary image behind
            // ImageUtil.getImageUri is deleted; the crop output in PersonalPic/cropped.jpg is left
            // for the upload thread.
            case ImageUtil.PHOTO_CROPPED:
                refreshGridViewForCropPhoto(data);
                Uri u = ImageUtil.getImageUri(this);
                if (u != null) {
                    File file = new File(u.getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                break;
            }
            // Reached only for RESULT_OK, so the superclass never sees cancelled results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the cropped picture, shows it before the placeholder and starts its upload. The
     * picture is read from PersonalPic/cropped.jpg when that file exists, otherwise from the
     * "data" bitmap extra of the crop result.
     */
    public void refreshGridViewForCropPhoto(Intent data) {
        Bitmap bp = null;
        try {
            String path = iMusicConstant.BASE_PATH + "PersonalPic/";
            String filename = "cropped.jpg";
            File f = new File(path + filename);

            // 如果文件不存在，从返回的数据中取图片
            if (!f.exists()) {
                if (data != null) {
                    Bundle b = data.getExtras(); // data为第二步返回的Intent
                    if (b != null) {
                        bp = (Bitmap) b.getParcelable("data");
                    }
                }
            } else {
                BitmapFactory.Options option = new BitmapFactory.Options();
                // The first decode only reads the dimensions; ImageUtil.calculateInSampleSize
                // turns them into a scale for a 400x400 target before the real decode.
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path + filename, option);
                int scale = ImageUtil.calculateInSampleSize(option, 400, 400);
                bp = FileUtil.getLocalAlbumImg(path + filename, scale);
            }

            // 图片不为空
            if (bp != null) {
                // The full-size bitmap is kept for upload, while a 200x200 copy is shown in the
                // grid.
                Bitmap uploadBitmap = bp;
                bp = ImageUtil.resizeImage(bp, 200, 200);
                // 另存有大图和小图为小头像做准备
                ImageUtil.savePic(iMusicConstant.BASE_PATH + "Temp/", "bigAlbumPic.jpg", uploadBitmap);
                ImageUtil.savePic(iMusicConstant.BASE_PATH + "Temp/", "smallAlbumPic.jpg",
                        ImageUtil.resizeImage(bp, 100, 100));

                // 不上传小图，小图在原路装入list_current
                ImageItem item = new ImageItem();
                item.setImageObject(bp);
                item.setUploaded(false);
                if (bp != null) {
                    // The placeholder is moved to the end: [A, B, +] becomes [A, B, C, +].
                    list_current.remove(defaultItem);
                    list_current.add(item);
                    list_current.add(defaultItem);
                    // The adapter is rebuilt only while the list holds 9 or fewer entries; 8
                    // images plus the placeholder is exactly 9.
                    if (list_current.size() <= 9) {// 保证底部永远留空位
                        adapter = new GridAdapter(NewEditChannelImageActivity_new.this, list_current);
                        gridview.setAdapter(adapter);
                    }
                }

                // The item is already in the grid with isUploaded false, so its progress bar shows
                // until the thread finishes.
                SaveAndUploadPhotoThread thread = new SaveAndUploadPhotoThread(item, uploadBitmap);
                // 将实例图片保存为本地的存储地址
                thread.start();
            }
        } catch (Exception e) {
            // Any exception here only shows a toast; no upload thread is started.
            ToastUtil.showMessage(this, "头像上传失败");
        } catch (OutOfMemoryError e) {
            // Out of memory recycles the bitmap read so far, with no message to the user.
            if (bp != null && !bp.isRecycled()) {
                bp.recycle();
            }
        }
    }

    /**
     * Written by the upload thread before uploadFailed is posted; while it is empty, uploadFailed
     * shows nothing.
     */
    private String msgException = "";// 用于传递异常的消息

    /**
     * Builds a new adapter over list_current each time, so GridAdapter's per-entry status flags
     * start again from false.
     */
    Runnable refreshGridViewRunnable = new Runnable() {
        @Override
        public void run() {
            adapter = new GridAdapter(NewEditChannelImageActivity_new.this, list_current);
            gridview.setAdapter(adapter);
        }
    };

    Runnable uploadFailed = new Runnable() {
        @Override
        public void run() {
            if (msgException.length() > 0) {
                Toast.makeText(NewEditChannelImageActivity_new.this, "失败:" + msgException, Toast.LENGTH_SHORT).show();
            }
        }

    };

    Runnable noNetworkUploadFailed = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(NewEditChannelImageActivity_new.this, "没有网络，上传图片失败！", Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Shows a load-failure toast and closes the screen without a transition animation.
     */
    Runnable errorQuit = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(NewEditChannelImageActivity_new.this, "获取图片数据失败，请稍候再试！", Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(0, 0);
        }

    };

    /**
     * Makes sure PersonalPic/cropped.jpg exists, uploads it for userId and, on success, copies the
     * server's URLs and state into the grid item and marks it uploaded. On a null result, an
     * iMusicException, an IOException or a failure outside the upload call it removes the item and
     * shows a failure toast; because the handler runs posts in order, the removal always precedes
     * the rebuild.
     */
    class SaveAndUploadPhotoThread extends Thread {
        private Bitmap image;
        private ImageItem item;
        // The grid draws list_current on the main thread, so a failed item is removed there.
        private Runnable removeItem = new Runnable() {
            @Override
            public void run() {
                list_current.remove(item);
            }
        };

        public SaveAndUploadPhotoThread(ImageItem item, Bitmap bmp) {
            this.item = item;
            this.image = bmp;
        }

        @Override
        public void run() {
            if (item != null) {
                // 将实例图片保存为本地的存储地址
                String path = iMusicConstant.BASE_PATH + "PersonalPic/";
                try {
                    String fileName = "cropped.jpg";
                    // Stores the API in the shared activity field rather than in a local.
                    updateApi = iMusicApplication.getInstance().getFileUpdateApi();
                    File file = new File(path + fileName);
                    try {
                        // The bitmap is saved only when no crop file is there, so a file already
                        // written by the crop is reused.
                        if (!file.exists()) {
                            ImageUtil.savePic(path, fileName, image);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ImageItem _item = updateApi.uploadPicture(userId, path + fileName, 2);
                        if (_item != null) {
                            item.setBigImageUrl(_item.getBigImageUrl());
                            item.setSmallImageUrl(_item.getSmallImageUrl());
                            item.setImageState(_item.getImageState());
                            item.setUploaded(true);

                            Log.i("**************bigImageUrl*************", _item.getBigImageUrl());
                            // 上传成功后将原文件改名
                            String imageName = ImageUtil.getImageName(_item.getBigImageUrl());
                            // Because the save step above is skipped while cropped.jpg exists,
                            // moving the uploaded file to the server's image name lets the next
                            // upload write its own bitmap there.
                            if (imageName != null) {
                                if (file.exists() && file.canWrite()) {
                                    File newFile = new File(path + imageName);
                                    file.renameTo(newFile);
                                }
                            }
                            mHandler.post(refreshGridViewRunnable);
                        } else {
                            mHandler.post(removeItem);
                            mHandler.post(refreshGridViewRunnable);
                            mHandler.post(uploadFailed);

                        }
                    } catch (iMusicException me) {
                        msgException = me.getDesc();
                        mHandler.post(removeItem);
                        mHandler.post(refreshGridViewRunnable);
                        mHandler.post(uploadFailed);
                    } catch (IOException e) {
                        // Network failures replace the message with a fixed text before the
                        // failure runnables are posted.
                        msgException = "你的网络不给力，请稍后再试!";
                        mHandler.post(removeItem);
                        mHandler.post(refreshGridViewRunnable);
                        mHandler.post(uploadFailed);
                    } catch (Exception e) {
                        // Other exceptions from the upload are only printed; the item stays in the
                        // grid without being marked uploaded, so Save later treats it as
                        // unfinished.
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(removeItem);
                    mHandler.post(refreshGridViewRunnable);
                    mHandler.post(uploadFailed);
                }
            }
        }
    }

    // 按返回键要提示是否保存图片修改
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Back with unsaved changes asks first; without changes it closes at once, and both paths
        // return true. Any other key goes to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (changed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewEditChannelImageActivity_new.this);
                builder.setTitle("操作提示").setMessage("您修改的内容尚未保存，是否确认退出？");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag before finishing keeps a repeated Back from asking
                        // again.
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
            } else {
                finish();
                overridePendingTransition(0, 0);
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * 下一步点击事件处理
     * 
     * @param v
     */
    public void onClickSave(View v) {
        boolean someUnfinish = false;
        // The placeholder and the full marker have no big image URL, so they are removed first.
        // Otherwise they would always count as an unfinished upload.
        list_current.remove(defaultItem);
        list_current.remove(fullMarkerItem);
        // An item without a big image URL has not finished uploading; one such item is enough to
        // show the prompt.
        for (ImageItem item : list_current) {
            if (item.getBigImageUrl() == null || item.getBigImageUrl().length() == 0) {
                someUnfinish = true;
                break;
            }
        }

        if (someUnfinish) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NewEditChannelImageActivity_new.this);
            builder.setTitle("提示");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage("您还有图片没有上传完毕，确定要现在回到频道预览吗？(未上传完毕的图片将不作保存)");
            // Choosing to stay puts the placeholder back at the end and rebuilds the grid
            // directly, since this already runs on the main thread; the full marker is recreated
            // by getView if the list reaches 9 entries again.
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    list_current.add(defaultItem);
                    refreshGridViewRunnable.run();
                }
            });
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing to continue drops every item still without a big URL, and only the
                    // uploaded images go to the preview.
                    Iterator<ImageItem> iterator = list_current.iterator();
                    while (iterator.hasNext()) {
                        ImageItem item = iterator.next();
                        if (item.getBigImageUrl() == null || item.getBigImageUrl().length() == 0) {
                            iterator.remove();
                        }
                    }
                    dispatchClickConfirm();
                }
            });
            // Closes any dialog still on screen so only this prompt is shown.
            if ((alertDialog != null && alertDialog.isShowing())) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            dispatchClickConfirm();
        }

    }

    /**
     * Hands the current list object itself to the temporary radio info, passes radioId as a string
     * and replaces this screen with the preview.
     */
    private void dispatchClickConfirm() {

        Intent in = new Intent(NewEditChannelImageActivity_new.this, NewEditChannelPublishPreviewActivity.class);
        iMusicApplication.getInstance().getTempRadioInfo().setImages(list_current);
        in.putExtra("radioId", "" + radioId);
        startActivity(in);
        overridePendingTransition(0, 0);
        finish();
        // The application is told about edits only when something changed; this runs after finish
        // has been called.
        if (changed) {
            iMusicApplication.getInstance().setEditChannelChanged(true);
        }
    }

    // 增加按钮操作
    class MyDialog extends Dialog {
        private Context context;
        private LinearLayout photobyphone, photofromfolder;

        public MyDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // 隐藏掉标题
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.sharedialog);
            photofromfolder = (LinearLayout) findViewById(R.id.photofromfolder);
            photobyphone = (LinearLayout) findViewById(R.id.photobyphone);
            photofromfolder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    short internetStatus = iMusicApplication.getInstance().getNetworkStatus();
                    // Status 0 means no network: a toast is shown instead of opening the picker,
                    // and the dialog closes in both cases.
                    if (internetStatus == 0) {
                        ToastUtil.showMessage(NewEditChannelImageActivity_new.this, "你还没开启网络");
                    } else {
                        ImageUtil.pickPhoto(NewEditChannelImageActivity_new.this);
                    }
                    dismiss();
                }
            });
            photobyphone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    short internetStatus = iMusicApplication.getInstance().getNetworkStatus();
                    if (internetStatus == 0) {
                        ToastUtil.showMessage(NewEditChannelImageActivity_new.this, "你还没开启网络");
                    } else {
                        ImageUtil.takePicture(NewEditChannelImageActivity_new.this);
                    }
                    dismiss();
                }
            });
        }
    }
}

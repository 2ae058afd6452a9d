/*
 * Lets the user edit a channel's album of up to eight images in a grid, then hands the list on to
 * the publish preview screen. onCreate copies the images from the application's temporary radio
 * info into selectedGridData, the one list that the adapter, the dialogs, the upload threads and
 * the preview hand-off all read and change. A background thread fills in bitmaps for items that
 * lack one and posts grid refreshes or removals back to the main thread through mHandler. A new
 * image arrives through a gallery or camera result, then a crop result, then refreshAlbum, which
 * adds it as not uploaded and starts an upload thread that either fills in its URLs or removes it.
 * Saving drops any item still lacking a big image URL, writes the list back and opens the preview.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.ImageItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.FileUtil;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class Name：NewEditChannelImageActivity
 * Function：编辑频道相册图片
 * 
 */
public class NewEditChannelImageActivity extends BaseActivity
{
  /**
   * Shown as a toast when the list already holds eight images, both from the add tile and from
   * refreshAlbum.
   */
  private static String IMAGE_OVERCOUNT_PROMPT = "频道相册图片只能设置最多8张，请删除部分图片";//超出图片数量的提示
  
  /**
   * Item order matters: the chooser's click handler maps index 0 to the camera and index 1 to the
   * gallery.
   */
  private static String[] addImageDialogItems = {"拍照", "从相册选择"};//添加图片窗口列表数组
  
  private Button btn_publishpreview;//去预览按钮
  
  private GridView gv_selectedimages;//频道图片
  
  private SelectedGridAdapter selectedGridAdapter;//频道图片适配器
  
  /**
   * Shared by the adapter, the loader thread, the upload threads and the preview hand-off;
   * background threads never add or remove items themselves but post those changes through
   * mHandler.
   */
  private ArrayList<ImageItem> selectedGridData;//频道图片数据
  
  private Activity mActivity;//本身窗体
  
  /**
   * Stays 0 when the "radioId" extra is missing or not a number, because the parse failure is
   * caught; it is passed on to the preview as a string.
   */
  private int radioId = 0;//频道ID
  
  private int userId = 0;//用户ID
  
  /**
   * Built while the activity is constructed on the main thread, so runnables posted to it by the
   * loader and upload threads run on the UI thread.
   */
  private Handler mHandler = new Handler();//Handler
  
  /**
   * Set in onCreate to 0.3 of the display width; used as the column width, as every cell's square
   * size and in the grid-height estimate.
   */
  private int itemWidth;//频道图片GridView中每一列的宽度
  
  /**
   * Set by choosing an add option, confirming a delete or moving an image; it decides whether back
   * asks to save and whether dispatchClickConfirm flags the channel as edited.
   */
  private boolean isChanged = false;//是否编辑过
  
  /**
   * Written by an upload thread just before it posts uploadFailed, and never reset, so a null
   * upload result reuses whatever message is left, or shows no toast if none was ever set.
   */
  private String msgException = "";//上传失败的提示信息
  
  /**
   * Tracks the last dialog built by the add chooser, the delete prompt and the unfinished-upload
   * prompt; the first two open only when it is not showing, the last dismisses it first.
   */
  private AlertDialog alertDialog;//添加图片窗口
  
  /**
   * Order matters here: the list is filled and given to the adapter before setAdapter, and the
   * loader thread starts only once the grid and adapter exist, since its posted runnables call
   * notifyDataSetChanged.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, this);
    
    setContentView(R.layout.new_editchannel_image);
    mActivity = this;
    
    iMusicApplication.getInstance().reportUserAction("StartActivity", getClass().getName(), getClass().getName());
    
    Intent intent = getIntent();
    try
    {
      radioId = Integer.valueOf(intent.getStringExtra("radioId"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Read once here; every upload thread sends this value.
    userId = iMusicApplication.getInstance().getUserId();
    
    //异步加载频道图片
    gv_selectedimages = (GridView) findViewById(R.id.gv_selectedimages);
    selectedGridAdapter = new SelectedGridAdapter(mActivity);
    selectedGridData = new ArrayList<ImageItem>();
    
    btn_publishpreview = (Button) findViewById(R.id.btn_publishpreview); 
    //预览按钮设置监听
    btn_publishpreview.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        saveEditContent();
      }
    });  
    
    //设置GridView Item宽度
    itemWidth = (int) (iMusicApplication.getInstance().getDisplayWidth() * 0.3);
    
    // The list is new, but it holds the same ImageItem objects as the radio info, so bitmaps set
    // by the loader are set on those objects too.
    RadioInfo ri = iMusicApplication.getInstance().getTempRadioInfo();
    // Cache folder for downloaded album images, used only by the loader thread below.
    final String path = iMusicConstant.BASE_PATH + "Face/";
    ArrayList<ImageItem> images = ri.getImages();
    if(images != null && images.size() > 0)
    {
      for(ImageItem image : images)
      {
        selectedGridData.add(image);
      }
    }
    // Must come before setAdapter: getCount and getView dereference imageData, which is null until
    // this call.
    selectedGridAdapter.setGridData(selectedGridData);
    gv_selectedimages.setAdapter(selectedGridAdapter);
    // 设置GridView Item的宽度等于图片宽度
    gv_selectedimages.setColumnWidth(itemWidth);
    
    // Only items with no bitmap and a non-null, non-empty big image URL are fetched; an item with
    // neither is left in the list as it is.
    new Thread()
    {
      public void run()
      {
        try
        {
          if(selectedGridData != null && selectedGridData.size() > 0)
          {
            File file_path = new File(path);
            // mkdir creates only the last path element, not any missing parent folders.
            if (!file_path.exists())
            {
              file_path.mkdir();
            }
            // 遍历副本，循环中会从列表删除加载失败的图片
            List<ImageItem> loadImages = new ArrayList<ImageItem>(selectedGridData);
            // len is fixed from the copy, so removals posted to the main thread cannot shift the
            // indices read here.
            int len = loadImages.size();
            for(int i=0 ; i < len ; i++)
            {
              ImageItem image = loadImages.get(i);
              
              //从网络下载图片显示
              Bitmap bmp = null;
              if(image.getImageObject() == null)
              {
                String url = "";
                if(image.getBigImageUrl() != null)
                {
                  url = image.getBigImageUrl();
                }
                else
                {
                  url = "";
                }
                
                if(url.length() > 0)
                {
                  try
                  {
                    String fileName;
                    if (url.substring(url.lastIndexOf("/") + 1).indexOf(".") == -1 )
                    {
                      fileName = url.concat(iMusicConstant.TEMP_IMAGE_SUFFIX).replaceAll(":|/", "");
                    }
                    else
                    {
                      fileName = url.substring(url.lastIndexOf("/") + 1).concat(iMusicConstant.TEMP_IMAGE_SUFFIX);
                    }
                    
                    File f = new File(path + fileName);
                    // A cached file that fails to decode is deleted so the download below can
                    // replace it.
                    if (f.exists())
                    {
                      bmp = FileUtil.getLocalAlbumImg(path + fileName, 2);
                      if (bmp == null)
                      {
                        f.delete();
                      }                        
                    }
                    if (bmp == null)
                    {
                      // Reached when there is no cached file or it could not be decoded; a failed
                      // download deletes any partial file so the next load tries the network
                      // again.
                      boolean result = HttpRequest.downloadFile(path, fileName, url);
                      if (result)
                      {
                        bmp = FileUtil.getLocalAlbumImg(path + fileName, 2);
                      }
                      else
                      {
                        try
                        {
                          File file = new File(path + fileName);
                          if (file.exists())
                          {
                            file.delete();
                          }
                        }
                        catch (Exception e)
                        {
                          LogUtil.e(getClass().getName(), "", e);
                        }
                      }
                    }
                    // On success the bitmap is set and the grid redrawn; otherwise the item's
                    // removal is posted, so an image that cannot be shown is dropped from the
                    // album.
                    if(bmp != null)
                    {
                      image.setImageObject(bmp);
                      mHandler.post(new Runnable()
                      {
                        public void run()
                        {
                          selectedGridAdapter.notifyDataSetChanged();
                        }  
                      });
                    }
                    else
                    {
                      //把加载不出图的删除
                      mHandler.post(new Runnable()
                      {
                        public void run()
                        {
                          selectedGridData.remove(image);
                          selectedGridAdapter.notifyDataSetChanged();
                        }  
                      });
                    }
                  }
                  catch(OutOfMemoryError e)
                  {
                    // Out of memory is treated like a failed load: the item is dropped from the
                    // list on the main thread.
                    if (bmp != null && !bmp.isRecycled())
                    {
                      bmp.recycle();
                    }
                    //把加载不出图的删除
                    mHandler.post(new Runnable()
                    {
                      public void run()
                      {
                        selectedGridData.remove(image);
                        selectedGridAdapter.notifyDataSetChanged();
                      }  
                    });
                    LogUtil.e(getClass().getName(), "", e);
                  }
                }   
              } 
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }.start();
    
    // 窗口管理
    if (!ScreenManager.getActivities().contains(this))
    {
      ScreenManager.getActivities().add(this);
    }
  }
  
  /**
   * Function：点击“去预览”的事件
   * 
   */
  public void saveEditContent()
  {
    // An item counts as unfinished while its big image URL is null or empty, which is the state of
    // a newly cropped image until its upload succeeds.
    boolean someUnfinish = false;//是否有未完成的图片
    for(ImageItem item : selectedGridData)
    {
      if(item.getBigImageUrl() == null || item.getBigImageUrl().length() == 0)
      {
        someUnfinish = true;
        break;
      }
    }
    
    // With any unfinished item the user must confirm; yes drops every such item and continues, no
    // leaves the list and any running uploads as they are.
    if(someUnfinish)
    {
      // 设置确认信息对话框内容
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle("提示");
      builder.setIcon(android.R.drawable.ic_dialog_info);
      builder.setMessage("您还有图片没有上传完毕，确定要现在回到频道预览吗？(未上传完毕的图片将不作保存)");
      // 添加确定和取消按钮
      builder.setNegativeButton("否", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      builder.setPositiveButton("是", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // Iterator.remove is used because removing from the list inside a for-each loop would
          // throw ConcurrentModificationException.
          Iterator<ImageItem> iterator = selectedGridData.iterator();
          while(iterator.hasNext())
          {
            ImageItem item = iterator.next();
            if(item.getBigImageUrl() == null || item.getBigImageUrl().length() == 0)
            {
              iterator.remove();
            }
          }
          dispatchClickConfirm();
        }
      });
      if (alertDialog != null && alertDialog.isShowing())
      {
        alertDialog.dismiss();
      }
      alertDialog = builder.create();
      alertDialog.show();
    }
    else
    {
      dispatchClickConfirm();
    }
  }
  
  /**
   * Stores selectedGridData, with its deletions and new order, on the temporary radio info before
   * starting the preview and closing this screen.
   */
  private void dispatchClickConfirm()
  {
    Intent in = new Intent(mActivity, NewEditChannelPublishPreviewActivity.class);
    
    iMusicApplication.getInstance().getTempRadioInfo().setImages(selectedGridData);
    
    // 将频道ID数据传递至下个页面
    in.putExtra("radioId", radioId + "");
    startActivity(in);
    overridePendingTransition(0, 0);
    finish();
    // finish only schedules the close, so the edited flag below is still set on the application.
    if (isChanged)
    {
      iMusicApplication.getInstance().setEditChannelChanged(true);
    }
  }
  
  /**
   * Function：把频道图片GridView重新设置高度
   * 
   */
  private void resetGridViewHeight()
  {
    // Rows are size / 3 + 1, which leaves room for the add tile: 3 images give 2 rows for 4 cells,
    // 5 give 2 rows for 6 cells; each row adds itemWidth plus 20.
    int line = (selectedGridData.size() / 3) + 1;
    gv_selectedimages.getLayoutParams().height = (line * itemWidth) + (line * 20);
  }
  
  /**
   * Function：创建一个设置图片的窗口
   * 
   */
  private void createImgSetDialog()
  {
    // While a tracked dialog is showing nothing happens, so repeated taps on the add tile open at
    // most one chooser.
    if (alertDialog == null || !alertDialog.isShowing())
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("添加频道图片");
      builder.setItems(addImageDialogItems, new DialogInterface.OnClickListener()
      {

        public void onClick(DialogInterface dialog, int which)
        {
          
          // isChanged is set as soon as the camera or gallery is launched, whether or not an image
          // comes back.
          switch (which)
          {
            // 拍照
            case 0:
              ImageUtil.takePicture(mActivity);
              isChanged = true;
              break;
            // 从相册选择
            case 1: 
              ImageUtil.pickPhoto(mActivity);
              isChanged = true;
              break;
          }

        }
      });
      builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
        }
      });
      
      alertDialog = builder.create();
      alertDialog.show();
    }
  }

  /**
   * Function：交换list中两个图片的位置
   * 
   * @param positionA 下标A
   * @param positionB 下标B
   */
  private void swapImgPosition(int positionA, int positionB)
  {
    // Collections.swap throws IndexOutOfBoundsException for an index outside the list;
    // SwapImageOnClickListener catches that and shows a toast.
    Collections.swap(selectedGridData, positionA, positionB);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only successful results are handled, and super.onActivityResult is called only on this path.
    if (resultCode == Activity.RESULT_OK)
    {
      switch (requestCode)
      {
        // Gallery and camera results are both sent on to cropping, the gallery one with the picked
        // URI and the camera one with the URI from ImageUtil.getImageUri; only the crop result
        // reaches refreshAlbum.
        case ImageUtil.PHOTO_PICKED:
          try
          {
            ImageUtil.cropPhoto(this, data.getData(), 1, 1, 400, 400);
          }
          catch (Exception e)
          {
            LogUtil.e(getClass().getName(), "", e);
          }
          break;
        case ImageUtil.CAMERA_TAKEN:
          try
          {
            ImageUtil.cropPhoto(this, ImageUtil.getImageUri(this), 1, 1, 400, 400);
          }
          catch (Exception e)
          {
            LogUtil.e(getClass().getName(), "", e);
          }
          break;
        // 跳转裁切返回后
        case ImageUtil.PHOTO_CROPPED:
          // 刷新并上传图片
          try
          {
            refreshAlbum(data);
          }
          catch (Exception e)
          {
            LogUtil.e(getClass().getName(), "", e);
          }
          break;
      }

      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  /**
   * Function：裁剪完成后刷新频道图片中的Item
   * 
   * @param data 裁剪返回的数据，可能为null
   */
  public void refreshAlbum(Intent data)
  {
    // A crop that arrives while eight images are listed is dropped with the cap prompt.
    if (selectedGridData.size() >= 8)
    {
      Toast.makeText(mActivity, IMAGE_OVERCOUNT_PROMPT, Toast.LENGTH_SHORT).show();
    }
    else
    {
      Bitmap sdCardPhoto = null;
      try
      {
        // 目标文件夹
        String path = iMusicConstant.BASE_PATH + "PersonalPic/";
        // The crop is read from PersonalPic/cropped.jpg when that file exists; otherwise the
        // bitmap in the result's "data" extra is used, and with neither nothing is added.
        File f = new File(path + "cropped.jpg");
        if (!f.exists())
        {
          if (data != null)
          {
            Bundle b = data.getExtras();
            if (b != null)
            {
              sdCardPhoto = (Bitmap) b.getParcelable("data");
            }
          }
        }
        else
        {
          BitmapFactory.Options options = new BitmapFactory.Options();
          // With inJustDecodeBounds set, decodeFile fills in only the dimensions and returns no
          // bitmap, so the sample size can be chosen before the real decode.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(path + "cropped.jpg", options);
          int sampleSize = ImageUtil.calculateInSampleSize(options, 400, 400);
          sdCardPhoto = FileUtil.getLocalAlbumImg(path + "cropped.jpg", sampleSize);
        }

        // The bitmap is resized with 400, 400 and saved as Temp/bigAlbumPic.jpg, the file that is
        // uploaded, then resized with 100, 100 and saved as smallAlbumPic.jpg; that smaller bitmap
        // then passes through createRectImage and becomes the grid thumbnail.
        if (sdCardPhoto != null)
        {
          // 重设图片大小
          // 设置为大图
          sdCardPhoto = ImageUtil.resizeImage(sdCardPhoto, 400, 400);
          // 生成文件并保存
          ImageUtil.savePic(iMusicConstant.BASE_PATH + "Temp/", "bigAlbumPic.jpg", sdCardPhoto);
          sdCardPhoto = ImageUtil.resizeImage(sdCardPhoto, 100, 100);
          ImageUtil.savePic(iMusicConstant.BASE_PATH + "Temp/", "smallAlbumPic.jpg", sdCardPhoto);
          
          sdCardPhoto = ImageUtil.createRectImage(sdCardPhoto);
          
          ImageItem sdCardImage = new ImageItem();
          sdCardImage.setImageObject(sdCardPhoto);
          // Starting as not uploaded makes the grid show its progress bar; saveEditContent treats
          // it as unfinished until the thread sets its URLs.
          sdCardImage.setUploaded(false);
          
          selectedGridData.add(sdCardImage);
          selectedGridAdapter.setGridData(selectedGridData);
          selectedGridAdapter.notifyDataSetChanged();
          
          // Every crop reuses this same file name; the upload thread renames the file after a
          // successful upload.
          String picPathName = iMusicConstant.BASE_PATH + "Temp/" + "bigAlbumPic.jpg";
          //执行上传
          (new UploadImageAndUpdateThread(sdCardImage, picPathName)).start();
          
          // 删除裁剪后的临时文件cropped.jpg
          if (f.exists())
          {
            // Deleted only after the item is added, so a later result does not pick up this stale
            // crop in place of its own data.
            f.delete();
          }
        }
      }
      catch (Exception ex)
      {
      }
      catch (OutOfMemoryError ex)
      {
        if (sdCardPhoto != null && !sdCardPhoto.isRecycled())
        {
          sdCardPhoto.recycle();
        }
      }
    }
  }
  
//**********************************Adapter**********************************//
  
  /**
   * Class Name：SelectedGridAdapter
   * Function：生成频道图片的GridView的Adapter
   * 
   */
  class SelectedGridAdapter extends BaseAdapter
  {
    /**
     * After setGridData this is the same list object as selectedGridData, so a change made through
     * either name is seen through the other.
     */
    private List<ImageItem> imageData;//图片数据
    private LayoutInflater inflater;//LayoutInflater
    private Context context;//Context
    
    /**
     * imageData stays null until setGridData is called.
     */
    private SelectedGridAdapter(Context context)
    {
      this.context = context;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
      // One extra cell for the trailing add tile, so an empty album still shows one cell.
      return (imageData.size() + 1);
    }

    @Override
    public Object getItem(int position)
    {
       // Valid only below imageData.size(); the add tile's position has no item behind it.
       return imageData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }
    
    /**
     * Function：设置图片数据
     * 
     * @param imageData 图片数据
     */
    public void setGridData(List<ImageItem> imageData)
    {
      this.imageData = imageData;
    }
    
    /**
     * The last position is the add tile, a plain ImageView that shows the full image and the cap
     * toast at eight items and otherwise opens the add chooser; every other position is an image
     * cell.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      try
      {
        // 超出数组长度，加入一个＋
        if (position == imageData.size())
        {
          ImageView imageView = new ImageView(mActivity);
          
          if (imageData.size() >= 8)
          {
            imageView.setImageResource(R.drawable.channelimage_full);
          }
          else
          {
            imageView.setImageResource(R.drawable.channelimage_add);
          }
          
          // 点击时添加照片
          imageView.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              if (imageData.size() >= 8)
              {
                Toast.makeText(mActivity, IMAGE_OVERCOUNT_PROMPT, Toast.LENGTH_SHORT).show();
              }
              else
              {
                createImgSetDialog();
              }
            }
          });
          imageView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
          
          return imageView;
        }
        
        // 赋值编辑相册数据
        convertView = inflater.inflate(R.layout.editchannel_selectedimages_item, null);
        
        GridHolder holder = new GridHolder();
        holder.viewGrid = (FrameLayout) convertView.findViewById(R.id.fl_viewgrid);
        holder.btnLine = (RelativeLayout) convertView.findViewById(R.id.ll_btnline);
        holder.selectedImage = (ImageView) convertView.findViewById(R.id.iv_selectedimage);
        holder.moveImage = (ImageButton) convertView.findViewById(R.id.ib_moveimage);
        holder.deleteImage = (ImageButton) convertView.findViewById(R.id.ib_deleteimage);
        
        // 设置图片的宽高
        holder.viewGrid.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        // 设置按钮条宽度
        holder.btnLine.getLayoutParams().width = itemWidth;
        
        // 设置图片
        holder.selectedImage.setImageBitmap(imageData.get(position).getImageObject());
        
        holder.pbUpload = (ProgressBar) convertView.findViewById(R.id.pbUpload);
        
        // 第一张图片不可移动，因此隐藏移动按钮
        if (position == 0)
        {
          holder.moveImage.setVisibility(View.GONE);
        }
        else
        {
          holder.moveImage.setVisibility(View.VISIBLE);
          // 把当前的position与position-1交换顺序
          holder.moveImage.setOnClickListener(new SwapImageOnClickListener(position, position - 1));
        }
        
        // 进行数据传输时，显示进度条
        if (!imageData.get(position).isUploaded())
        {
          holder.pbUpload.setVisibility(View.VISIBLE);
        }
        else
        {
          holder.pbUpload.setVisibility(View.GONE);
        }
        
        // Delete removes by the position captured when this cell was drawn, and only after the
        // user confirms.
        holder.deleteImage.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            if (alertDialog == null || !alertDialog.isShowing())
            {
              AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
              builder.setTitle("提示");
              builder.setMessage("确认删除这张图片吗？");
              builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  isChanged = true;
                  selectedGridData.remove(position);
                  selectedGridAdapter.setGridData(selectedGridData);
                  selectedGridAdapter.notifyDataSetChanged();
                }
              });
              builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                }
              });
              
              alertDialog = builder.create();
              alertDialog.show();
            }
          }
        });
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      return convertView;
    }
    
    /**
     * Class Name：GridHolder
     * Function：相册图片GridView中Item的界面显示组件
     * 
     */
    private class GridHolder
    {
      FrameLayout viewGrid;// 容器
      RelativeLayout btnLine;// 底下的按钮条
      ImageView selectedImage;// 显示的图片
      ImageButton moveImage;// 移动按钮
      ImageButton deleteImage;// 删除按钮
      ProgressBar pbUpload;
    }
  }
  
  /**
   * Class Name：SwapImageOnClickListener
   * Function：相册的图片交换移动的事件
   * 
   */
  class SwapImageOnClickListener implements View.OnClickListener
  {
    /**
     * Fixed when the cell is drawn; each redraw builds new listeners, so the indices follow the
     * current order.
     */
    private int swapPositionA;//交换下标A
    private int swapPositionB;//交换下标B
    
    public SwapImageOnClickListener(int positionA, int positionB)
    {
      this.swapPositionA = positionA;
      this.swapPositionB = positionB;
    }
    
    @Override
    public void onClick(View v)
    {
      try
      {
        // isChanged is set before the swap, so a swap that throws still marks the album edited.
        isChanged = true;
        swapImgPosition(swapPositionA, swapPositionB);
        selectedGridAdapter.setGridData(selectedGridData);
        selectedGridAdapter.notifyDataSetChanged();
      }
      catch(Exception e)
      {
        Toast.makeText(mActivity,"图片未移动", Toast.LENGTH_SHORT).show();
        e.printStackTrace();
      }
    }

  }
  
  /**
   * Class Name：UploadImageAndUpdateThread
   * Function：提交大图到服务器，上传成功后将本地文件按图片名重命名
   * 
   */
  class UploadImageAndUpdateThread extends Thread
  {
    /**
     * Updated in place on a successful upload, or removed from the list on failure.
     */
    private ImageItem mImageItem;
    private String mPicPathName;
    
    public UploadImageAndUpdateThread(ImageItem imageItem, String picPathName)
    {
      mImageItem = imageItem;
      mPicPathName = picPathName;
    }
    
    // The grid draws selectedGridData on the main thread, so a failed image is removed there.
    private Runnable removeItem = new Runnable()
    {
      public void run()
      {
        selectedGridData.remove(mImageItem);
      }
    };
    
    @Override
    public void run()
    {
      try
      {
        String path = iMusicConstant.BASE_PATH + "Temp/";
        String fileName = "bigAlbumPic.jpg";
        
        File bigImageFile = new File(mPicPathName);
        try
        {
          // A missing big image file is written again at the same path, from the item's bitmap,
          // which is the grid thumbnail.
          if (!bigImageFile.exists())
          {
            ImageUtil.savePic(path, fileName, mImageItem.getImageObject());
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        // Blocks this thread until the upload returns; the URLs and state of a non-null result are
        // copied onto mImageItem from this background thread.
        ImageItem item = iMusicApplication.getInstance().getFileUpdateApi().uploadPicture(userId, mPicPathName, 2);
        if (item != null)
        {
          mImageItem.setBigImageUrl(item.getBigImageUrl());
          mImageItem.setSmallImageUrl(item.getSmallImageUrl());
          mImageItem.setImageState(item.getImageState());
          mImageItem.setUploaded(true);
          
          // The uploaded file is renamed to the image name of its new big URL followed by
          // TEMP_IMAGE_SUFFIX.
          String bigImageUrl = ImageUtil.getImageName(mImageItem.getBigImageUrl()) + iMusicConstant.TEMP_IMAGE_SUFFIX;
          if (bigImageUrl != null && bigImageFile.exists() && bigImageFile.canWrite())
          {
            File newFile = new File(bigImageUrl);
            bigImageFile.renameTo(newFile);
          }
          
          // The adapter reset redraws every cell, which hides this item's progress bar.
          mHandler.post(refreshGridViewRunnable);
        }
        else
        {
          // On a null result or a failure, the image's removal is posted first and the
          // failure toast after the refresh.
          mHandler.post(removeItem);
          mHandler.post(refreshGridViewRunnable);
          mHandler.post(uploadFailed);
        }
      }
      catch (iMusicException e)
      {
        // Server errors show their own description, IO errors a fixed network message; any other
        // exception is only printed and leaves the item listed and not uploaded.
        msgException = e.getDesc();
        mHandler.post(removeItem);
        mHandler.post(refreshGridViewRunnable);
        mHandler.post(uploadFailed);
      }
      catch (IOException e)
      {
        msgException = "你的网络不给力，请稍后再试!";
        mHandler.post(removeItem);
        mHandler.post(refreshGridViewRunnable);
        mHandler.post(uploadFailed);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Function：刷新频道图片GridView
   * 
   */
  Runnable refreshGridViewRunnable = new Runnable()
  {
    // Setting the adapter again rebinds and redraws the whole grid, where other changes in this
    // class call notifyDataSetChanged.
    public void run()
    {
      selectedGridAdapter.setGridData(selectedGridData);
      gv_selectedimages.setAdapter(selectedGridAdapter);
    }
  };
  
  /**
   * Function：提交异常，弹出提示框
   * 
   */
  Runnable uploadFailed = new Runnable()
  {
    public void run()
    {
      // An empty message shows no toast.
      if (msgException.length() > 0)
      {
        Toast.makeText(NewEditChannelImageActivity.this, "失败:" + msgException, Toast.LENGTH_SHORT).show();
      }
    }
  };
  
  /**
   * Function：处理返回按键事件，编辑过时提示是否保存数据
   * 
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back with changes asks first: confirming goes through saveEditContent and its
    // unfinished-upload prompt, cancelling closes without writing the list back; without changes
    // it just closes.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    {
      if (isChanged)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("操作提示").setMessage("是否保存已做的修改？");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // isChanged stays true so that dispatchClickConfirm marks the channel as edited.
            isChanged = true;
            saveEditContent();
          }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            finish();
            overridePendingTransition(0, 0);
          }
        });
        builder.show();
        return true;
      }
      else
      {
        finish();
        overridePendingTransition(0, 0);
        return true;
      }
    }
    else
    {
      // Other keys get the default handling.
      return super.onKeyDown(keyCode, event);
    }
  }
  
}

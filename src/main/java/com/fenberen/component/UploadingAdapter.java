/*
 * Shows the rows of an upload queue and lets the user pause, resume or delete uploads through the
 * application's upload interface and database. Each row is a map with entries such as "pi",
 * "trackId", "progress", "processing" and "uId" plus display text. The row whose trackId matches
 * the first instant upload job gets a progress label and a pause or start button, and every other
 * row shows a waiting label and a delete button. A timer started in the constructor has
 * refreshStatus copy the processing job's progress into its row every 1.5 seconds and redraw the
 * list.
 */
package com.fenberen.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadRecord;
import com.fenberen.service.UploadService;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UploadingAdapter extends BaseAdapter
{

    /**
     * The empty list is replaced by the caller's list in the constructor, and that list is kept
     * rather than copied.
     */
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

    private LayoutInflater mInflater;

    public Context mContext;

    public UploadingAdapter(Context context, ArrayList<HashMap<String, Object>> data)
    {
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        mData = data;
        if ( mTimer == null )
        {
            // A daemon timer does not keep the process alive; its task only posts to mHandler,
            // which was created on the thread that built the adapter.
            mTimer = new Timer(true);
        }
        if ( mTimer != null && mStatusTimer == null )
        {
            mStatusTimer = new StatusTimer();
            // The first refresh runs after 1500 ms and then repeats every 1500 ms.
            mTimer.schedule(mStatusTimer, 1500, 1500);
        }
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    /**
     * This does not notify the list, so the caller must call notifyDataSetChanged afterwards.
     */
    public void removeItem(int index)
    {
        mData.remove(index);
    }

    @Override
    public Object getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Holds the holder of the row most recently bound by getView.
     */
    ViewHolder holder = null;

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        try
        {

            // General ListView optimization code.
            if ( view == null )
            {
                holder = new ViewHolder();

                view = mInflater.inflate(R.layout.uploaded_music_playlistitem, null);

                holder.number = (TextView) view.findViewById(R.id.tvTrackNo);
                holder.title = (TextView) view.findViewById(R.id.tvTrackTitle);
                holder.singer = (TextView) view.findViewById(R.id.tvTrackCreator);
                holder.progress = (TextView) view.findViewById(R.id.progress);
                holder.upload = (TextView) view.findViewById(R.id.tv_upload);
                holder.iv_rightType = (ImageView) view.findViewById(R.id.iv_rightType);
                // The right-hand type icon is hidden on every row created here.
                holder.iv_rightType.setVisibility(View.GONE);
                
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }
            HashMap<String, Object> appInfo = mData.get(position);
            if ( appInfo != null )
            {
                // Concatenating with an empty string turns any value, including null, into text
                // without a cast.
                holder.number.setText(appInfo.get("tvTrackNo") + "");
                holder.title.setText(appInfo.get("tvTrackTitle") + "");
                holder.singer.setText(appInfo.get("tvTrackCreator") + "");
                // Only the row matching the head of the instant upload queue by trackId gets
                // upload controls; a missing trackId throws, and the catch below returns the
                // partly bound view.
                if ( iMusicApplication.getInstance().getUploadInterface()
                                                                 .getFirstInstantUploadJob() != null
                     && iMusicApplication.getInstance()
                                                                       .getUploadInterface()
                                                                       .getFirstInstantUploadJob()
                                                                       .getPlayListItem()
                                                                       .getTrackId() == (Integer) appInfo.get("trackId") )
                {
                    holder.upload.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setText("已上传" + appInfo.get("progress") + "%");
                    // A "processing" value of 1 means the upload is running, so the button offers
                    // pause; any other value offers start.
                    if ( ((Integer) appInfo.get("processing")).intValue() == 1 )
                    {
                        holder.upload.setText("暂停");
                    }
                    else
                    {
                        holder.upload.setText("开始");
                    }
                    // The head row's button goes to StopListener, while waiting rows get a delete
                    // handler instead.
                    holder.upload.setOnClickListener(new StopListener(position));
                }
                else
                {
                    holder.upload.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setText("等待上传");
                    holder.upload.setText("删除");
                    holder.upload.setOnClickListener(new DelUploadingMusic(position));
                }

            }
        }
        catch ( Exception e )
        {
            // Any failure while binding is printed, and the view is still returned in whatever
            // state it reached.
            e.printStackTrace();
        }

        return view;
    }

    public final class ViewHolder
    {
        ImageView iv_rightType;
        
        TextView number;
        
        TextView title;
        
        TextView upload;
        
        TextView progress;
        
        TextView singer;
    }
    
    
    /**
     * Asks for confirmation, then deletes the row's upload record by "uId", removes the row and
     * its job from the upload interface, redraws, and broadcasts "upload_adio_delete".
     */
    class DelUploadingMusic implements View.OnClickListener
    {

        private int pos;

        DelUploadingMusic(int pos)
        {
            this.pos = pos;

        }

        @Override
        public void onClick(View view)
        {
            try 
            {

                final HashMap<String, Object> appInfo = mData.get(pos);

                
                if ( appInfo != null )
                {
                    // A row without "pi" leaves item null, so getTitle throws and the catch below
                    // prints it before any dialog appears.
                    final PlayListItem item = (PlayListItem) appInfo.get("pi");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("提示").setMessage("你确定要删除<" + item.getTitle() + ">吗？");
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        	iMusicApplication.getInstance().getDatabaseInterface().delUploadRecord((Integer) appInfo.get("uId"));
                        	// Removal uses the position captured at bind time.
                        	mData.remove(pos);
                        	iMusicApplication.getInstance()
                                                      .getUploadInterface()
                                                      .removeInstantUploadJob(item);
                            notifyDataSetChanged();
                            Intent in = new Intent("upload_adio_delete");
                            in.putExtra("delete", 0);
                            mContext.sendBroadcast(in);
                        }
                    });

                    // Cancel does nothing beyond closing the dialog.
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    }).show();

                }

            }
            catch (Exception e) 
            {
              
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * The same text as the extra key put on the delete broadcast.
     */
    public final String DELETE_FLAG = "delete";
    /**
     * Pauses the head upload when its row's "processing" is 1, and resumes or discards it when the
     * value is 0.
     */
    class StopListener implements View.OnClickListener
    {
        private int pos;

        StopListener(int pos)
        {
            this.pos = pos;

        }

        @Override
        public void onClick(View view)
        {
            try
            {
                HashMap<String, Object> appInfo = mData.get(pos);
                if ( ((Integer) appInfo.get("processing")).intValue() == 1 )// 要停止上传
                {
                    // A pause only happens when this row is still the head job, compared by the
                    // trackId of its "pi".
                    if ( iMusicApplication.getInstance()
                                                    .getUploadInterface()
                                                    .getFirstInstantUploadJob() != null
                         && iMusicApplication.getInstance()
                                                                           .getUploadInterface()
                                                                           .getFirstInstantUploadJob()
                                                                           .getPlayListItem()
                                                                           .getTrackId() == ((PlayListItem) appInfo.get("pi")).getTrackId() )
                    {
                        appInfo.put("processing", 0);
                        UploadJob job =
                            iMusicApplication.getInstance()
                                                                    .getUploadInterface()
                                                                    .getFirstInstantUploadJob();
                        // Pauses the job, then saves its uploaded size into the upload record
                        // before UploadService is stopped.
                        job.setProcessingStatus((short) 0);
                        job.pause();
                        UploadRecord uploadRecord = job.getmUploadRecord();
                        uploadRecord.setUploadedSize(job.getUploadedSize());
                        iMusicApplication.getInstance().getDatabaseInterface()
                                         .updateUploadRecord(uploadRecord);
                        Toast.makeText(mContext, "暂停上传<" + appInfo.get("tvTrackTitle") + ">",
                                       Toast.LENGTH_SHORT)
                             .show();
                        Intent us = new Intent();
                        us.setClass(mContext, UploadService.class);
                        mContext.stopService(us);
                    }
                }
                else if ( ((Integer) appInfo.get("processing")).intValue() == 0 )// 开始上传
                {
                   
                    UploadJob job =
                            iMusicApplication.getInstance()
                            .getUploadInterface()
                            .getFirstInstantUploadJob();
                   
                    // A network status of 0 skips every step and shows a toast saying the network
                    // is not on.
                    if(iMusicApplication.getInstance().getNetworkStatus() != 0 )                  
                    {
                    
                    // The head job is only examined when it has a non-empty local file path.
                    if ( job != null
                         && job.getPlayListItem() != null
                         && job.getPlayListItem().getLocalUrl().length() > 0 )
                    {
                        File file = new File(job.getPlayListItem().getLocalUrl());
                        // When the local file is gone, the job leaves the queue, the row leaves
                        // mData and the record leaves the database, and then the new head job, if
                        // any, is started.
                        if ( !file.exists() )// 文件不存在，移除该上传任务
                        {
                         
                            Toast.makeText(mContext, "找不到<" + appInfo.get("tvTrackTitle") + ">文件",
                                           Toast.LENGTH_SHORT)
                                 .show();
                            iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue().remove(job);
                            mData.remove(appInfo);
                            iMusicApplication.getInstance().getDatabaseInterface().delUploadRecord(job.getmUploadRecord().getuId());
                            if(iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob()!=null)
                            {
                                iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob().start();
                            }
                        }
                        else if ( iMusicApplication.getInstance()
                                        .getUploadInterface()
                                        .getFirstInstantUploadJob() != null
                             && iMusicApplication.getInstance()
                                                                               .getUploadInterface()
                                                                               .getFirstInstantUploadJob()
                                                                               .getPlayListItem()
                                                                               .getTrackId() == ((PlayListItem) appInfo.get("pi")).getTrackId() )
                        {
                            // Resuming marks both the row and the job as processing, restores the
                            // job's progress from the row, copies the application's upload dJSec
                            // into the record and starts UploadService with action
                            // "instant_upload".
                            appInfo.put("processing", 1);
                            UploadJob uJob =
                                iMusicApplication.getInstance()
                                                .getUploadInterface()
                                                .getFirstInstantUploadJob();
                            uJob.setProcessingStatus((short) 1);
                            uJob.setProgress((Integer) appInfo.get("progress"));
                            uJob.getmUploadRecord().setdJSec(iMusicApplication.getInstance().getUpload_djSec());
                            // 开启上传音频服务
                            Intent intent = new Intent(mContext, UploadService.class);
                            intent.setAction("instant_upload");
                            mContext.startService(intent);
                            
                            Toast.makeText(mContext,
                                "开始上传<" + appInfo.get("tvTrackTitle") + ">",
                                Toast.LENGTH_SHORT).show();
                        }
                     
                       
                    }
                    // The list is redrawn after either branch, so removed rows and changed button
                    // text show at once.
                    notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(mContext, "你的网络还没开启...", Toast.LENGTH_SHORT).show();
                    }
                }

            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs on the timer thread and only posts refreshStatus, so the row data and the list are
     * touched on the handler's thread.
     */
    public class StatusTimer  extends TimerTask
    {

        @Override
        public void run()
        {
            mHandler.post(refreshStatus);
        }

    }

    public Timer mTimer;

    public StatusTimer mStatusTimer;

    public Handler mHandler = new Handler();

    /**
     * Finds the first row whose "pi" trackId equals the processing job's trackId, copies the job's
     * progress into it and redraws the list.
     */
    public Runnable refreshStatus = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The flag is static, so it is shared by every UploadingAdapter instance.
                if ( isRefreshStatus )
                {
                    return;
                }
                isRefreshStatus = true;
                for ( int j = 0; j < mData.size(); j++ )
                {
                    PlayListItem pi = (PlayListItem) mData.get(j).get("pi");
                    // If there is no processing job this throws; the catch logs the error,
                    // notifyDataSetChanged is skipped and the finally block clears the flag.
                    if ( pi.getTrackId() == iMusicApplication.getInstance()
                                                                        .getUploadInterface()
                                                                        .getProcessingInstantUploadJob()
                                                                        .getPlayListItem()
                                                                        .getTrackId() )
                    {
                        mData.get(j)
                             .put("progress",
                                  iMusicApplication.getInstance()
                                                                   .getUploadInterface()
                                                                   .getProcessingInstantUploadJob()
                                                                   .getProgress());
                        System.out.println("上传进度：" + mData.get(j).get("progress") + "%");
                        // Only the first matching row is updated.
                        break;
                    }

                }
                isRefreshStatus = false;
                notifyDataSetChanged();
            }
            catch ( Exception e )
            {
                LogUtil.e(this.getClass().getName(), e.getMessage());
            }
            finally
            {
                // Clears the flag even when the loop threw, so the next tick can refresh again.
                isRefreshStatus = false;
            }
        }

    };

    public static boolean isRefreshStatus = false;
}

/*
 * Handles a tap on a track by showing a two-item dialog whose first item queues the track for
 * download and whose second adds it to the user's channel through the application. The download
 * path checks in turn the player's current playlist, the favourites database, the track's download
 * permission and the instant download queue, and adds a copy of the track only when none of them
 * stops it; each outcome is reported with a toast.
 */
package com.fenberen.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.fenberen.iMusicApplication;
import com.fenberen.model.DownloadJob2;
import com.fenberen.model.PlayListItem;
import com.fenberen.util.LogUtil;

import java.util.ArrayList;

public class MoreClickListenner implements View.OnClickListener {

    private PlayListItem item;
    private Context mContext;

    public MoreClickListenner(Context context, PlayListItem pi) {
        this.item = pi;
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {
        // Any exception while building the dialog is ignored, so the tap then does nothing.
        try {
            operatorSelectDialog(mContext, item);
        } catch (Exception e) {
        }
    }

    private void download(Context mContext, PlayListItem item) {
        try {
            // Refuses when the track is the playlist's selected track and the playlist source type
            // is 4, which the toast reports as local music.
            if (iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && item.getTrackId() == iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId() && iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSourceType() == 4) {
                Toast.makeText(mContext, "本地音乐无需下载", Toast.LENGTH_SHORT).show();
            } else {
                PlayListItem pi = iMusicApplication.getInstance().getDatabaseInterface().queryFromFavorites(item.getTrackId());
                // A favourites record counts as already downloaded only if it is marked downloaded
                // and its file exists; otherwise the checks continue.
                if (pi != null && pi.isDownloaded() && pi.isFileExists()) {
                    Toast.makeText(mContext, "歌曲已经下载，无需重新下载", Toast.LENGTH_SHORT).show();
                } else {
                    if (item.getDownPermission() == 1) {
                        Toast.makeText(mContext, "该歌曲被设置了不允许下载", Toast.LENGTH_SHORT).show();
                    } else {
                        // 首先查询是否已在下载对列
                        ArrayList<DownloadJob2> list = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue();
                        // Matching is by track id; if the scan throws, the error is printed and
                        // the track is queued anyway.
                        try {
                            for (int i = 0; i < list.size(); i++) {
                                if (item.getTrackId() == list.get(i).getPlayListItem().getTrackId()) {
                                    Toast.makeText(mContext, "《" + item.getTitle() + "》已在下载队列", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The clone, not the caller's item, has its local URL cleared and its
                        // downloaded flag reset, so the queue treats it as a fresh download.
                        PlayListItem addQueueItem = (PlayListItem) item.clone();
                        addQueueItem.setLocalUrl("");
                        addQueueItem.setDownloaded(false);
                        iMusicApplication.getInstance().getDownloadInterface().addToInstantDownloadQueue(addQueueItem);
                        Toast.makeText(mContext, "已经加入下载队列", Toast.LENGTH_SHORT).show();
                        iMusicApplication.getInstance().notifyUpdateDownLoadStatus();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
    }

    private void operatorSelectDialog(final Context mContext, final PlayListItem item) {
        final String[] operator = {"下载", "加入我的频道"};
        new AlertDialog.Builder(mContext).setTitle("请选择操作").setItems(operator, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        download(mContext, item);
                        break;
                    case 1:
                        iMusicApplication.getInstance().addMusic2Radio(mContext, item);
                        break;
                }
            }
        }).show();
    }
}

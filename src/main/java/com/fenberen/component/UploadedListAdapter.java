/*
 * Adapts upload data for an expandable list. Group 0 holds the instant upload queue, group 1 holds
 * uploaded tracks, and any other group shows plain text rows. Each child row is a HashMap keyed by
 * strings such as "pi", "trackId", "progress", "processing" and "uId". The constructor starts a
 * daemon Timer that posts refreshStatus to mHandler every 1.5 s; it copies the running job's
 * progress into the matching group 0 row and redraws. Listeners built in getChildView do the rest:
 * they pause or resume the first queued job through UploadService, drop queued rows locally, or
 * call the remote API on a worker thread and post the result back through mHandler.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.UploadJob;
import com.fenberen.model.UploadRecord;
import com.fenberen.service.UploadService;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UploadedListAdapter extends BaseExpandableListAdapter {
	/**
	 * Only getChildView reads this, and only for group 1 rows. A value of 0 shows the right-type
	 * icon, and any other value shows the set and delete controls. After changing it, call
	 * notifyDataSetChanged so visible rows rebind.
	 */
	public int editMode = 0;
	/**
	 * Each map's "group" entry is the header text. childs is indexed in parallel, so childs.get(n)
	 * holds the rows of groups.get(n).
	 */
	private List<HashMap<String, Object>> groups;
	private List<List<HashMap<String, Object>>> childs;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Key of the int extra on the "upload_adio_delete" broadcast. It is 1 after an uploaded track
	 * is deleted on the server and 0 after a queued upload is dropped locally.
	 */
	public final String DELETE_FLAG = "delete";
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter. Timer
	 * ticks and worker-thread results therefore run on that thread.
	 */
	public Handler mHandler = new Handler();

	public Timer mTimer;
	public UploadedListAdapter.StatusTimer mStatusTimer;
	/**
	 * This flag is static, so one refresh in progress blocks refreshStatus in every instance of
	 * this adapter.
	 */
	public static boolean isRefreshStatus = false;

	/**
	 * Scans group 0 for the row whose PlayListItem trackId equals the processing job's trackId. It
	 * stores the job's progress under "progress" and stops at the first match. For example, a job
	 * at 42 gives that row 42, and the next bind shows "已上传42%".
	 */
	public Runnable refreshStatus = new Runnable() {
		public void run() {
			try {
				if (isRefreshStatus) return;
				isRefreshStatus = true;

				List<HashMap<String, Object>> child = childs.get(0);
				for (int i = 0; i < child.size(); i++) {
					PlayListItem item = (PlayListItem) child.get(i).get("pi");

					if (item.getTrackId() == iMusicApplication.getInstance().getUploadInterface()
							.getProcessingInstantUploadJob().getPlayListItem().getTrackId()) {
						child.get(i).put("progress",
								iMusicApplication.getInstance().getUploadInterface().getProcessingInstantUploadJob()
										.getProgress());
						System.out.println("上传进度：" + child.get(i).get("progress") + "%");
						break;
					}
				}

				// The flag is cleared before redrawing, so a tick that arrives during the redraw
				// is not skipped.
				isRefreshStatus = false;

				UploadedListAdapter.this.notifyDataSetChanged();

			} catch (Exception e) {
				isRefreshStatus = false;
			} finally {
				isRefreshStatus = false;
			}
		}
	};

	/**
	 * The lists are stored by reference, so the row removals done by the listeners below change
	 * the caller's lists too.
	 */
	public UploadedListAdapter(Context context, List<HashMap<String, Object>> groups,
			List<List<HashMap<String, Object>>> childs) {
		mContext = context;
		this.groups = groups;
		this.childs = childs;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// In a fresh instance mTimer and mStatusTimer are null, so each construction starts its
		// own timer. The first tick comes 1500 ms after construction and then every 1500 ms.
		if (mTimer == null) {
			mTimer = new Timer(true);
		}
		if (mTimer != null) {
			if (mStatusTimer == null) {
				mStatusTimer = new UploadedListAdapter.StatusTimer();
				mTimer.schedule(mStatusTimer, 1500, 1500);
			}
		}
	}

	/**
	 * Caches a row's subviews. It is stored as the inflated view's tag so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		TextView number;
		TextView title;
		TextView singer;
		TextView startBtn;
		ImageView ivRightType;
		TextView progress;
		LinearLayout editMode;
		TextView set;
		TextView delete;
	}

	/**
	 * A single field shared by all getChildView calls; each call overwrites it.
	 */
	private ViewHolder holder;
	private String errorMsg;

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	/**
	 * Positions serve as ids, which matches hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	/**
	 * Binds one of four row states, chosen in this order. A group 0 row that is the first queued
	 * job gets progress and a start/pause button. Any other group 0 row gets "等待上传" and a delete
	 * button. Group 1 gets the rights icon or the edit controls. Everything else, including group
	 * 0 when no job is queued, hides all extras.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		try {
			// A new holder is built on every call, but when a view is recycled it is replaced by
			// the one taken from the tag.
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.uploaded_music_playlistitem, null);
				holder.number = (TextView) convertView.findViewById(R.id.tvTrackNo);
				holder.title = (TextView) convertView.findViewById(R.id.tvTrackTitle);
				holder.singer = (TextView) convertView.findViewById(R.id.tvTrackCreator);
				holder.startBtn = (TextView) convertView.findViewById(R.id.tv_upload);
				holder.progress = (TextView) convertView.findViewById(R.id.progress);
				holder.ivRightType = (ImageView) convertView.findViewById(R.id.iv_rightType);

				holder.set = (TextView) convertView.findViewById(R.id.tv_set);
				holder.delete = (TextView) convertView.findViewById(R.id.tv_delete);
				holder.editMode = (LinearLayout) convertView.findViewById(R.id.ll_editMode);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 绑定页面与数据
			@SuppressWarnings("unchecked")
			HashMap<String, Object> appInfo = (HashMap<String, Object>) getChild(groupPosition, childPosition);
			if (appInfo != null) {
				// String concatenation turns a missing key into the text "null" rather than
				// throwing.
				holder.number.setText("" + appInfo.get("tvTrackNo"));
				holder.title.setText("" + appInfo.get("tvTrackTitle"));
				holder.singer.setText("" + appInfo.get("tvTrackCreator"));

				if (groupPosition == 0
						&& iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null
						&& iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob()
								.getPlayListItem().getTrackId() == (Integer) appInfo.get("trackId")) {
					holder.startBtn.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
					holder.progress.setText("已上传" + appInfo.get("progress") + "%");

					// A "processing" value of 1 means the upload is running, so the button offers
					// pause. Any other value offers start.
					if ((Integer) appInfo.get("processing") == 1) {
						holder.startBtn.setText("暂停");
					} else {
						holder.startBtn.setText("开始");
					}
					// A new listener is attached on each bind, so a recycled row always carries
					// the positions of the row it now shows.
					holder.startBtn.setOnClickListener(new StopListener(groupPosition, childPosition));
					holder.ivRightType.setVisibility(View.GONE);
					holder.editMode.setVisibility(View.GONE);
				} else if (groupPosition == 0
						&& iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null
						&& iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob()
								.getPlayListItem().getTrackId() != (Integer) appInfo.get("trackId")) {
					holder.startBtn.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
					holder.progress.setText("等待上传");
					holder.startBtn.setText("删除");
					holder.startBtn.setOnClickListener(new DelUploadingMusic(groupPosition, childPosition));
					holder.ivRightType.setVisibility(View.GONE);
					holder.editMode.setVisibility(View.GONE);
				} else if (groupPosition == 1) {
					if (this.editMode == 0) {
						// A rigthType of 1 shows rigth_self and 2 shows rigth_copy. A null or any
						// other value hides the icon.
						if (appInfo.get("rigthType") != null && (Integer) appInfo.get("rigthType") == 1) {
							holder.ivRightType.setImageResource(R.drawable.rigth_self);
							holder.ivRightType.setVisibility(View.VISIBLE);
						} else if (appInfo.get("rigthType") != null && (Integer) appInfo.get("rigthType") == 2) {
							holder.ivRightType.setImageResource(R.drawable.rigth_copy);
							holder.ivRightType.setVisibility(View.VISIBLE);
						} else {
							holder.ivRightType.setVisibility(View.GONE);
						}
						holder.editMode.setVisibility(View.GONE);
					} else {
						holder.editMode.setVisibility(View.VISIBLE);
						holder.ivRightType.setVisibility(View.GONE);
						// The set and delete listeners are attached only in edit mode, because
						// outside it the controls are hidden.
						holder.set.setOnClickListener(new SetUploadedMusic(groupPosition, childPosition));
						holder.delete.setOnClickListener(new DelUploadedMusic(groupPosition, childPosition));
					}
					holder.startBtn.setVisibility(View.GONE);
					holder.progress.setVisibility(View.GONE);
				} else {
					holder.startBtn.setVisibility(View.GONE);
					holder.progress.setVisibility(View.GONE);
					holder.ivRightType.setVisibility(View.GONE);
					holder.editMode.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 返回
		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public void setGroup(List<HashMap<String, Object>> group) {
		this.groups = group;
	}

	/**
	 * Inflates a new header on every call and ignores convertView. It expects the "group" value to
	 * be a String.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		try {
			// 文本
			String text = (String) groups.get(groupPosition).get("group");
			convertView = mInflater.inflate(R.layout.upload_group, null);
			TextView textView = (TextView) convertView.findViewById(R.id.tv_group);
			textView.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 返回
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Toggles the first queued upload between paused and running, deciding by the row's
	 * "processing" value.
	 */
	class StopListener implements View.OnClickListener {
		private int groupPosition;
		private int childPosition;

		StopListener(int gpos, int cpos) {
			groupPosition = gpos;
			childPosition = cpos;
		}

		@Override
		public void onClick(View v) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> appInfo = (HashMap<String, Object>) (getChild(groupPosition, childPosition));
				// Pausing acts only if this row is still the first queued job. The job's uploaded
				// size is written into its UploadRecord and saved to the database before the
				// service stops, so a later resume can pick the size up from the stored record.
				if ((Integer) appInfo.get("processing") == 1) {
					if (iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null
							&& iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob()
									.getPlayListItem().getTrackId() == ((PlayListItem) appInfo.get("pi")).getTrackId()) {
						appInfo.put("processing", 0);
						UploadJob job = iMusicApplication.getInstance().getUploadInterface()
								.getFirstInstantUploadJob();
						job.setProcessingStatus((short) 0);
						job.pause();
						UploadRecord ur = job.getmUploadRecord();
						ur.setUploadedSize(job.getUploadedSize());
						iMusicApplication.getInstance().getDatabaseInterface().updateUploadRecord(ur);
						Toast.makeText(mContext, "暂停上传<" + appInfo.get("tvTrackTitle") + ">", Toast.LENGTH_SHORT)
								.show();

						Intent us = new Intent();
						us.setClass(mContext, UploadService.class);

						mContext.stopService(us);
					}
				} else if ((Integer) appInfo.get("processing") == 0) {
					UploadJob job = iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob();

					if (iMusicApplication.getInstance().getNetworkStatus() != 0) {
						if (job != null && job.getPlayListItem() != null) {

							if (job.getPlayListItem().getLocalUrl().length() > 0) {
								File f = new File(job.getPlayListItem().getLocalUrl());

								// When the file is gone, the job leaves the queue, its row and
								// database record are removed, and whichever job is now first is
								// started directly with start(), not through UploadService.
								if (!f.exists()) {
									Toast.makeText(mContext, "找不到<" + appInfo.get("tvTrackTitle") + ">文件",
											Toast.LENGTH_SHORT).show();
									iMusicApplication.getInstance().getUploadInterface().getInstantUploadQueue()
											.remove(job);
									// List.remove(Object) uses equals, and HashMap compares
									// contents, so the first row with equal contents is removed.
									childs.get(groupPosition).remove(appInfo);
									iMusicApplication
											.getInstance()
											.getDatabaseInterface()
											.delUploadRecord(
													job.getmUploadRecord()
															.getuId());

									if (iMusicApplication.getInstance().getUploadInterface()
											.getFirstInstantUploadJob() != null) {
										iMusicApplication.getInstance().getUploadInterface()
												.getFirstInstantUploadJob().start();
									}
								} else {
									if (iMusicApplication.getInstance().getUploadInterface().getFirstInstantUploadJob() != null
											&& iMusicApplication
													.getInstance()
													.getUploadInterface()
													.getFirstInstantUploadJob()
													.getPlayListItem()
													.getTrackId() == ((PlayListItem) appInfo.get("pi")).getTrackId()) {
										// The row is marked running, and the job takes its
										// progress from the row and dJSec from the application
										// before UploadService is started with action
										// "instant_upload".
										appInfo.put("processing", 1);
										UploadJob uJob = iMusicApplication.getInstance().getUploadInterface()
												.getFirstInstantUploadJob();
										uJob.setProcessingStatus((short) 1);
										uJob.setProgress((Integer) appInfo.get("progress"));
										uJob.getmUploadRecord().setdJSec(
												iMusicApplication.getInstance().getUpload_djSec());

										Intent intent = new Intent(mContext,
												UploadService.class);

										intent.setAction("instant_upload");

										mContext.startService(intent);

										Toast.makeText(mContext, "开始上传<" + appInfo.get("tvTrackTitle") + ">",
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
						// The redraw runs whenever the network branch is taken, whether or not
						// anything changed.
						notifyDataSetChanged();
					} else {
						Toast.makeText(mContext, "你的网络还没开启...", Toast.LENGTH_SHORT).show();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows whatever errorMsg holds when it runs on the handler thread. It is used for success
	 * text such as "设置成功！" as well as errors.
	 */
	Runnable errorRunnable = new Runnable() {
		public void run() {
			ToastUtil.showMessage(mContext, errorMsg);
		}
	};

	/**
	 * Deletes an uploaded track on the server after the user confirms. The call runs on a new
	 * thread, and a result of 0 or more posts the row removal and a broadcast with flag 1. A
	 * negative result does nothing and shows no message.
	 */
	class DelUploadedMusic implements View.OnClickListener {
		private int groupPosition;
		private int childPosition;

		DelUploadedMusic(int gpos, int cpos) {
			groupPosition = gpos;
			childPosition = cpos;
		}

		@Override
		public void onClick(View v) {
			try {
				errorMsg = "";
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> appInfo = (HashMap<String, Object>) getChild(groupPosition, childPosition);

				final PlayListItem item = (PlayListItem) appInfo.get("pi");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示").setMessage("要在所有的频道删除<" + item.getTitle() + ">这首歌吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						new Thread() {
							public void run() {
						try {
							int result = iMusicApplication.getInstance().getFileUpdateApi()
									.delUploadedMusic(iMusicApplication.getInstance().getUserId(), item.getTrackId());

							if (result >= 0) { // ok
								// The row list is changed only inside this posted runnable, so the
								// adapter's data changes on the handler thread and not on the
								// worker.
								mHandler.post(new Runnable() {
									public void run() {

										childs.get(groupPosition).remove(appInfo);
										UploadedListAdapter.this.notifyDataSetChanged();

										Intent in = new Intent("upload_adio_delete");
										in.putExtra(DELETE_FLAG, 1);
										mContext.sendBroadcast(in);
									}
								});
							}

						} catch (iMusicException ime) {
							// Errors map to messages in this order: an iMusicException shows its
							// description, an IOException shows a network message, and anything
							// else shows "未知错误" and is logged.
							errorMsg = ime.getDesc();
							mHandler.post(errorRunnable);
						} catch (IOException e) {
							errorMsg = "你的网络不给力，请稍后再试！";
							mHandler.post(errorRunnable);
						} catch (Exception e) {
							errorMsg = "未知错误";
							mHandler.post(errorRunnable);
							LogUtil.e("", "", e);
						}
							}
						}.start();
					}

				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Edits an uploaded track's download permission through a dialog with one checkbox. A checked
	 * box sends 0 and an unchecked box sends 1.
	 */
	class SetUploadedMusic implements View.OnClickListener {
		private int groupPosition;
		private int childPosition;

		SetUploadedMusic(int gpos, int cpos) {
			groupPosition = gpos;
			childPosition = cpos;
		}

		@Override
		public void onClick(View v) {
			try {
				errorMsg = "";
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> appInfo = (HashMap<String, Object>) getChild(groupPosition, childPosition);

				final PlayListItem item = (PlayListItem) appInfo.get("pi");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(item.getTitle());

				final CheckBox cb = new CheckBox(mContext);

				cb.setText("允许别人下载这首歌");
				// For example, with downPermission 0 the box starts checked. If the user unchecks
				// it, permission 1 goes to the server.
				if (item.getDownPermission() == 0)
					cb.setChecked(true);

				builder.setView(cb);

				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						new Thread() {
							public void run() {

								try {
									errorMsg = "";
									int permission = 0;
									if (!cb.isChecked())
										permission = 1;

									int result = iMusicApplication
											.getInstance()
											.getFileUpdateApi()
											.setUploadedMusicPermission(iMusicApplication.getInstance().getUserId(),
													item.getTrackId(), permission);

									if (result >= 0) { // ok
										((PlayListItem) appInfo.get("pi")).setDownPermission(permission);
										errorMsg = "设置成功！";
										mHandler.post(errorRunnable);
									}

								} catch (iMusicException ime) {
									errorMsg = ime.getDesc();
									mHandler.post(errorRunnable);
								} catch (IOException e) {
									errorMsg = "你的网络不给力，请稍后再试！";
									mHandler.post(errorRunnable);
								} catch (Exception e) {
									errorMsg = "未知错误";
									mHandler.post(errorRunnable);
									LogUtil.e("", "", e);
								}
							};
						}.start();
					}

				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops a waiting upload entirely on the device, with no server call. Its database record (by
	 * "uId"), its row and its queue job are removed on the dialog's thread, followed by a redraw
	 * and a broadcast with flag 0.
	 */
	class DelUploadingMusic implements View.OnClickListener {
		private int groupPosition;
		private int childPosition;

		DelUploadingMusic(int gpos, int cpos) {
			groupPosition = gpos;
			childPosition = cpos;
		}

		@Override
		public void onClick(View v) {
			try {
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> appInfo = (HashMap<String, Object>) getChild(groupPosition, childPosition);

				final PlayListItem item = (PlayListItem) appInfo.get("pi");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示").setMessage("你确定要删除<" + item.getTitle() + ">吗？");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						iMusicApplication.getInstance().getDatabaseInterface()
								.delUploadRecord((Integer) appInfo.get("uId"));

						childs.get(groupPosition).remove(appInfo);
						iMusicApplication.getInstance().getUploadInterface().removeInstantUploadJob(item);

						UploadedListAdapter.this.notifyDataSetChanged();

						Intent in = new Intent("upload_adio_delete");
						in.putExtra(DELETE_FLAG, 0);
						mContext.sendBroadcast(in);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the Timer's own thread and only posts refreshStatus. The list reads and
	 * notifyDataSetChanged therefore happen on the handler thread.
	 */
	public class StatusTimer extends TimerTask {
		public void run() {
			mHandler.post(refreshStatus);
		}
	}
}

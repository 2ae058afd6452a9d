/*
 * Shows the local music screen: three header counts (all local tracks, downloaded tracks, queued
 * downloads) above a list of user labels read from the application's database interface.
 * freshClassListStatus is the central refresh. It reloads the counts and labels, sizes the
 * ListView to fit every row, installs a new adapter and scrolls the ScrollView found by
 * R.id.scrollView back to the top. It runs in onCreate, on every resume after the first, after a
 * label is added, renamed or deleted, and on a "fav_fresh" broadcast. A tap on a label opens its
 * detail screen, and a long press offers play, edit and delete. The shared builder field is a
 * dialog guard: the add dialog and the edit-mode row buttons open nothing while it is non-null,
 * and each dialog's exit paths set it back to null.
 */
package com.fenberen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.Label;
import com.fenberen.model.PlayList;
import com.fenberen.model.ReusableButtonInfo;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateLocalMusicActivity extends NewCommonActivity {
	/**
	 * The title shown in the navigation bar, passed to the base class in the Bundle built by
	 * onCreate.
	 */
	private static String STRING_NAVIGATIONLABEL = "本地音乐";
	private static int INT_COMMENDBUTTONCOUNT = 2;
	/**
	 * Parallel to the next array: index i gives a button title and the name of the method its
	 * click invokes, so the first button runs addPlayListTag and the second runs changeEditMode.
	 * Both arrays must keep the same length, and it must not exceed INT_COMMENDBUTTONCOUNT,
	 * because that count sizes reusableButtonInfo, which onCreate fills by index.
	 */
	private static String[] STRARRAY_COMMENDBUTTONDESCS = new String[]{"添加", "编辑"};
	private static String[] STRARRAY_COMMENDBUTTONONCLICKMETHOD = new String[]{"addPlayListTag", "changeEditMode"};
	private ReusableButtonInfo[] reusableButtonInfo = new ReusableButtonInfo[INT_COMMENDBUTTONCOUNT];

	/**
	 * Filled from a string-array resource in onCreate and used as the spinner entries of the add
	 * dialog.
	 */
	private static String[] defaultClassListNames = null;

	/**
	 * One map per label, holding the keys classId (Integer), className (String) and classSize
	 * (String). The adapter and the click listeners read these keys, and freshClassListStatus
	 * replaces the whole list.
	 */
	private List<Map<String, Object>> classListData = new ArrayList<Map<String, Object>>();
	private ClassListAdapter classListAdapter = null;
	private ListView classListView = null;
	/**
	 * True while the add dialog takes the name from the spinner and false once its checkbox
	 * switches to free text. showAddTadDialog resets it to true each time it runs.
	 */
	private boolean isFromSpinner = true;
	/**
	 * Toggled by changeEditMode. When true, getView shows edit and delete buttons in place of the
	 * play button and the playing marker.
	 */
	private boolean isClassListEditMode = false;
	private Handler mHandler;
	/**
	 * Non-null while a label dialog built here is open; every positive, negative, cancel and back
	 * path resets it to null.
	 */
	private AlertDialog.Builder builder = null;
	private String[] operator;

	private TextView allMusicDesc;
	private TextView tvDownloadedDesc;
	private TextView tvDownloadingDesc;
	
	/**
	 * Size of the instant download queue at the last refresh. onClickDownloading treats 0 as
	 * "nothing to show".
	 */
	private int downloadTaskSize = 0;

	/**
	 * Stays false until the first onResume, so the resume that follows onCreate skips a second
	 * refresh.
	 */
	private boolean isCreate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		// Builds one button descriptor per title, each with the same gray background and the click
		// method name taken from the same index.
		for (int i = 0; i < STRARRAY_COMMENDBUTTONDESCS.length; i++) {
			ReusableButtonInfo rbi = new ReusableButtonInfo();
			rbi.setButtonBackgroundImage(R.drawable.circle_gray_bg);
			rbi.setButtonTitle(STRARRAY_COMMENDBUTTONDESCS[i]);
			rbi.setOnClickInvokeMethod(STRARRAY_COMMENDBUTTONONCLICKMETHOD[i]);
			this.reusableButtonInfo[i] = rbi;
		}

		// The base class receives the navigation label, the button count, the button descriptors
		// and the id of the menu entry to disable through this Bundle.
		Bundle bundle = new Bundle();
		bundle.putString("string_navigationlabel", STRING_NAVIGATIONLABEL);
		bundle.putInt("int_commendbuttoncount", INT_COMMENDBUTTONCOUNT);
		bundle.putParcelableArray("reusableButtonInfo", this.reusableButtonInfo);
		bundle.putInt("disableMenu", R.id.llMenuLocalBtn);
		super.onCreate(bundle, this, R.layout.private_music_activity);

		defaultClassListNames = getResources().getStringArray(R.array.default_classlist_name_entry);
		classListView = (ListView) findViewById(R.id.FavClassList);

		allMusicDesc = (TextView) findViewById(R.id.tvAllMusicDesc);
		tvDownloadedDesc = (TextView) findViewById(R.id.tvDownloadedDesc);
		tvDownloadingDesc = (TextView) findViewById(R.id.tvDownloadingDesc);

		mHandler = new Handler();
		// NOTE: 定义广播监听对象，监听刷新歌单列表的消息
		IntentFilter favFilter = new IntentFilter("fav_fresh");
		// Both actions share one receiver, and onReceive tells them apart by action. Registration
		// here is paired with unregisterReceiver in onDestroy.
		favFilter.addAction("refresh_downloadstatus");
		this.registerReceiver(this.mReceiver, favFilter);

		// The first fill of the header counts and label list. onResume skips its first call
		// because isCreate is still false at that point.
		freshClassListStatus();

		// Adds this activity to the ScreenManager list only if it is not already there, so the
		// list never holds it twice.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.isCreate) {
			freshClassListStatus();
		}
		this.isCreate = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.mReceiver);
	}

	public void onClickAll(View view) {
		Intent intent = new Intent();
		intent.setClass(this, PrivateAllLocalMusicActivity.class);
		this.startActivity(intent);
		this.overridePendingTransition(0, 0);
	}

	public void onClickDownloaded(View view) {
		Intent intent = new Intent();
		intent.setClass(this, PrivateAllDownloadedMusicActivity.class);
		this.startActivity(intent);
		this.overridePendingTransition(0, 0);
	}

	public void onClickDownloading(View view) {
		// The count can be stale between refreshes, because only freshClassListStatus and the
		// "refresh_downloadstatus" broadcast update it.
		if(downloadTaskSize == 0) {
			Toast.makeText(this, "当前没有下载任务", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, DownloadManagerActivity.class);
			this.startActivity(intent);
			this.overridePendingTransition(0, 0);
		}
	}

	public void onClickAddMusicTag(View view) {
		showAddTadDialog();
	}

	/**
	 * Opens the add-label dialog only when no other dialog is held in builder. A fresh view is
	 * inflated on each call, so the spinner, text box and checkbox always start in spinner mode.
	 */
	private void showAddTadDialog() {
		this.isFromSpinner = true;
		View view = LayoutInflater.from(this).inflate(R.layout.fav_addnewclasslist_dialog, null);
		final EditText text = (EditText) view.findViewById(R.id.newclasslist_edittext);
		final Spinner spin = (Spinner) view.findViewById(R.id.newclasslist_spinner);
		spin.setVisibility(View.VISIBLE);
		text.setVisibility(View.GONE);
		CheckBox check = (CheckBox) view.findViewById(R.id.newclasslist_checkbox);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking the checkbox disables the spinner, shows the text box and switches the
				// name source to free text; unticking reverses all three.
				if (isChecked) {
					spin.setFocusable(false);
					spin.setEnabled(false);
					text.setVisibility(View.VISIBLE);
					PrivateLocalMusicActivity.this.isFromSpinner = false;
				} else {
					spin.setFocusable(true);
					spin.setEnabled(true);
					text.setVisibility(View.GONE);
					PrivateLocalMusicActivity.this.isFromSpinner = true;
				}
			}

		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, defaultClassListNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
		if (this.builder == null) {
			this.builder = new AlertDialog.Builder(this);
			this.builder.setTitle("添加列表");
			this.builder.setMessage("请输入新列表的名称：");
			this.builder.setIcon(android.R.drawable.ic_dialog_info);
			this.builder.setView(view);
			this.builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String newClassListName = "";
					// The name comes from the spinner selection, or from the trimmed text box when
					// the checkbox is ticked.
					if (isFromSpinner) {
						newClassListName = spin.getSelectedItem().toString();
					} else {
						newClassListName = text.getText().toString();
						if (newClassListName != null) newClassListName = newClassListName.trim();
					}
					// NOTE: 输入的列表名有效，则更新列表
					if (newClassListName.length() == 0) {
						Toast.makeText(PrivateLocalMusicActivity.this, "输入的列表名无效，请检查列表名是否为空！", Toast.LENGTH_LONG).show();
					} else if (newClassListName.length() > 6) {
						Toast.makeText(PrivateLocalMusicActivity.this, "列表名太长了，长度应在6个字符以内。", Toast.LENGTH_LONG).show();
					} else {
						// A negative return from addLabel is reported as a duplicate name. The
						// list is refreshed in either case.
						int returnValue = iMusicApplication.getInstance().getDatabaseInterface().addLabel(newClassListName);
						if (returnValue < 0) Toast.makeText(PrivateLocalMusicActivity.this, "输入的列表名无效，已有一个列表名为<" + newClassListName + ">了！", Toast.LENGTH_LONG).show();

						freshClassListStatus();
					}
					// Cleared after every outcome, including a rejected name, so the next Add
					// opens a new dialog.
					PrivateLocalMusicActivity.this.builder = null;
				}

			});
			this.builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PrivateLocalMusicActivity.this.builder = null;
				}
			});

			this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					PrivateLocalMusicActivity.this.builder = null;
				}
			});
			// The back key dismisses the dialog and clears the guard. Returning false leaves the
			// key event unconsumed.
			this.builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
						dialog.dismiss();
						PrivateLocalMusicActivity.this.builder = null;
					}
					return false;
				}
			});
			this.builder.show();
		}
	}

	public void addPlayListTag(View v) {
		showAddTadDialog();
	}

	/**
	 * Toggles edit mode, but refuses to enter it while there are no labels, so edit mode is never
	 * shown for an empty list.
	 */
	public void changeEditMode(View v) {
		if (this.isClassListEditMode == true) {
			this.isClassListEditMode = false;
		} else if (this.isClassListEditMode == false) {
			if (this.classListData.size() == 0) {
				Toast.makeText(this, "您的本地没有播放列表，不能编辑哦!", Toast.LENGTH_SHORT).show();
				return;
			} else this.isClassListEditMode = true;
		}

		// Makes the list rebuild every row, so getView applies the new mode.
		this.classListAdapter.notifyDataSetChanged();
	}

	private void freshClassListStatus() {
		try {
			// 刷新头顶栏上音乐数据
			int size = iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(true).getSize();
			allMusicDesc.setText("全部音乐(共" + size + "首)");
			int downloaded = iMusicApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2).getSize();
			tvDownloadedDesc.setText("已下载音乐(共" + downloaded + "首)");
			downloadTaskSize = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue().size();
			tvDownloadingDesc.setText("正在下载(" + downloadTaskSize + ")");
			// NOTE: 通用查询
			this.classListData = iMusicApplication.getInstance().getDatabaseInterface().queryLabel();
			// NOTE: 重新计算列表高度
			int devideHeight = (int) Math.ceil(1 * getResources().getDisplayMetrics().density) * classListData.size();
			float height = getResources().getDimension(R.dimen.favclasslist_item_height) * classListData.size() + devideHeight;
			ViewGroup.LayoutParams params = classListView.getLayoutParams();
			params.height = (int) height;
			classListView.setLayoutParams(params);
			// A new adapter is created on each refresh, and both item listeners are set again on
			// the list.
			classListAdapter = new ClassListAdapter();
			classListView.setAdapter(classListAdapter);
			classListView.setOnItemLongClickListener(onItemLongClickListener);
			classListView.setOnItemClickListener(onItemClickListener);
			classListAdapter.notifyDataSetChanged();
			// NOTE: Force the ScrollView to move up
			final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
			// Posted so the scroll runs after the new height and adapter have been laid out.
			sv.post(new Runnable() {
				@Override
				public void run() {
					sv.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {
			// Any failure during the refresh is only logged, so the parts of the screen already
			// updated keep their new values and the rest keep their old ones.
			LogUtil.e("freshClassListStatus", "QueryLabel throw exception.", e);
		}
	}

	public void onClickHome(View target) {
		iMusicApplication.getInstance().finishActivity();
	}

	/**
	 * Loads the label's tracks, sorts them by title and starts playback from the first track,
	 * passing the label id. Then it refreshes the rows so the playing marker can move, and calls
	 * the application's finishActivity. An empty label only shows a toast.
	 */
	private void playLabelMusic(int classListId, String classListName) {
		PlayList playList = iMusicApplication.getInstance().getDatabaseInterface()
				.getPlayListByLabelIdFromBuffer(classListId, classListName);

		playList.sortItemsAsTitle();// NOTE: 用于对列表进行升序排列

		if (playList.getSize() > 0) {
			playList.select(0);
			iMusicApplication.getInstance().getPlayerEngineInterface().playFavoriteSpecificList(playList, classListId);
			this.classListAdapter.notifyDataSetChanged();

			iMusicApplication.getInstance().finishActivity();
		} else {
			Toast.makeText(this, "你所选择的列表内没有歌曲！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens a rename dialog pre-filled with the current name. It sets builder unconditionally, so
	 * the guard only limits the callers that check it first.
	 */
	private void editClass(final int classId, final String className, final int position) {
		final EditText text = new EditText(this);
		text.setText(className);
		this.builder = new AlertDialog.Builder(this);
		this.builder.setTitle("编辑列表名称");
		this.builder.setMessage("请输入列表的新名称：");
		this.builder.setIcon(android.R.drawable.ic_dialog_info);
		this.builder.setView(text);
		this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				PrivateLocalMusicActivity.this.builder = null;
			}
		});
		this.builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The text is not trimmed here, so spaces count toward the 6-character limit.
				String updatedClassListName = text.getText().toString();
				if (updatedClassListName.length() == 0) {
					Toast.makeText(PrivateLocalMusicActivity.this, "输入的列表名无效，请检查列表名是否为空！", Toast.LENGTH_SHORT).show();
				} else if (updatedClassListName.length() > 6) {
					Toast.makeText(PrivateLocalMusicActivity.this, "列表名太长了，长度应在6个字符以内。", Toast.LENGTH_LONG).show();
				} else {
					// updateLabel receives both the label id and the row position. A negative
					// result is reported as a duplicate name, and the list is refreshed either
					// way.
					int returnValue = iMusicApplication.getInstance().getDatabaseInterface().updateLabel(classId, position, updatedClassListName);
					if (returnValue < 0) Toast.makeText(PrivateLocalMusicActivity.this, "输入的列表名无效，已有一个列表名为<" + updatedClassListName + ">了！", Toast.LENGTH_LONG).show();
					freshClassListStatus();
				}
				PrivateLocalMusicActivity.this.builder = null;
			}
		});
		this.builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PrivateLocalMusicActivity.this.builder = null;
			}
		});
		this.builder.show();
	}

	/**
	 * Asks for confirmation. On confirm, it removes the label locally, refreshes the list, then
	 * reports the removal through the user API on a separate thread.
	 */
	private void delClass(final String className, final int classId) {
		this.builder = new AlertDialog.Builder(this);
		this.builder.setTitle("操作提示").setMessage("是否确认删除列表\"" + className + "\"？");
		this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				PrivateLocalMusicActivity.this.builder = null;
			}
		});
		this.builder.setIcon(android.R.drawable.ic_dialog_info);
		this.builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//删除前，保存状态，以便向服务器同步
				final Label label = new Label(classId, className);
				// The track ids are read before removeLabel, so the report carries every track
				// that had the label. The name and id arrays are parallel to it: with 3 tracks,
				// each array holds 3 copies of the same name and the same id.
				final int[] trackId = iMusicApplication.getInstance().getDatabaseInterface().getTrackIdsByLabel(label);
				final String[] tagName = new String[trackId.length];
				final int[] tagId = new int[trackId.length];
				for(int i=0; i<trackId.length; i++) {
					tagName[i] = className;
					tagId[i] = classId;
				}
				
				iMusicApplication.getInstance().getDatabaseInterface().removeLabel(classId);
				
				PrivateLocalMusicActivity.this.builder = null;
				freshClassListStatus();
				
				// Runs off the UI thread. A failure is only logged, and the local removal is kept.
				new Thread() {
					@Override
					public void run() {
						try {
							iMusicApplication.getInstance().getUserApi().removeMusicTag(trackId, tagName, tagId);
						} catch (Exception e) {
							LogUtil.e(this.getClass().getName(), "", e);
						}
					}
				}.start();
			}
		});
		this.builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PrivateLocalMusicActivity.this.builder = null;
			}
		});
		this.builder.show();
	}

	/**
	 * 当长按某个列表条目所触发的对话框的相关事件响应
	 * 
	 * @param classListId 列表编号
	 * @param classListName 列表名字
	 * @param position 当前列表条目的位置
	 */
	public void operatorSelectDialog(final int classListId, final String classListName, final int position) {
		// The item order must match the switch below: 0 plays, 1 renames, 2 deletes.
		this.operator = new String[]{"播放", "编辑", "删除"};
		new AlertDialog.Builder(this).setTitle("请选择操作").setItems(this.operator, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						playLabelMusic(classListId, classListName);
						break;
					case 1:
						editClass(classListId, classListName, position);
						break;
					case 2:
						delClass(classListName, classListId);
						break;
				}

			}
		}).show();
	}

	/**
	 * Reads classListData directly, so an adapter works on whatever list the latest
	 * freshClassListStatus stored in the activity.
	 */
	class ClassListAdapter extends BaseAdapter {

		public int getCount() {
			return classListData.size();
		}

		public Object getItem(int position) {
			return classListData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call; convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.private_music_taglist_item, null);
			TextView className = (TextView) view.findViewById(R.id.favClassName);
			TextView classSize = (TextView) view.findViewById(R.id.favClassSize);
			ImageView isPlayingImg = (ImageView) view.findViewById(R.id.ClassListIsPlaying);
			ImageButton playButton = (ImageButton) view.findViewById(R.id.ClassListPlayBtn);
			playButton.setImageDrawable(iMusicApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.play_blue));
			ImageButton editButton = (ImageButton) view.findViewById(R.id.ClassListEditBtn);
			ImageButton delButton = (ImageButton) view.findViewById(R.id.ClassListDelBtn);
			final int classListId = (Integer) classListData.get(position).get("classId");
			final String classListName = (String) classListData.get(position).get("className");
			className.setText(classListName);
			classSize.setText((String) classListData.get(position).get("classSize"));
			boolean isPlaying = false;
			try {
				// The row is marked as playing when its label id equals the player's playing list
				// id. Any exception is logged, and the row is treated as not playing.
				if (classListId == iMusicApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getPlayingListId()) {
					isPlaying = true;
				}
			} catch (Exception e) {
				LogUtil.d("", e.getMessage());
			}
			playButton.setTag(position);
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playLabelMusic(classListId, classListName);
				}
			});

			if (isClassListEditMode == true) {
				isPlayingImg.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				delButton.setVisibility(View.VISIBLE);
				editButton.setTag(position);
				editButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The position is read back from the button's tag, and the id and name are
						// looked up again in classListData at that position.
						int position = Integer.parseInt(v.getTag().toString());
						int classId = (Integer) classListData.get(position).get("classId");
						String className = (String) classListData.get(position).get("className");
						// Does nothing while another dialog is held in builder, so repeated taps
						// cannot stack rename dialogs.
						if (builder == null) {
							editClass(classId, className, position);
						}
					}
				});
				delButton.setTag(position);
				delButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag().toString());
						int classId = (Integer) classListData.get(position).get("classId");
						String className = (String) classListData.get(position).get("className");
						if (builder == null) delClass(className, classId);
					}
				});
			} else {
				// Outside edit mode, the playing marker replaces the play button on the label now
				// playing.
				if (isPlaying) {
					isPlayingImg.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.GONE);
				} else {
					isPlayingImg.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
				}
				editButton.setVisibility(View.GONE);
				delButton.setVisibility(View.GONE);
			}
			return view;
		}

	}

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The map comes from ClassListAdapter.getItem and is cast to HashMap, so the list
			// returned by queryLabel must hold HashMap instances. Returning true consumes the long
			// press, so the tap listener does not also fire.
			final HashMap<String, Object> pair = (HashMap<String, Object>) parent.getItemAtPosition(position);
			PrivateLocalMusicActivity.this.operatorSelectDialog((Integer) pair.get("classId"), (String) pair.get("className"), position);
			return true;
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final HashMap<String, Object> pair = (HashMap<String, Object>) parent.getItemAtPosition(position);
			final String labelName = (String) pair.get("className");
			final Intent intent = new Intent();
			// The detail screen receives the label's id and name as the extras "labelId" and
			// "labelName".
			intent.putExtra("labelId", (Integer) pair.get("classId"));
			intent.putExtra("labelName", labelName);
			intent.setClass(PrivateLocalMusicActivity.this, PrivatePlaylistDetailActivity.class);
			PrivateLocalMusicActivity.this.startActivity(intent);
			PrivateLocalMusicActivity.this.overridePendingTransition(0, 0);
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("fav_fresh")) {
				freshClassListStatus();
			} else if (intent.getAction().equalsIgnoreCase("refresh_downloadstatus")) {
				// Updates only the three header counts and leaves the label list unchanged.
				int size = iMusicApplication.getInstance().getDatabaseInterface().loadLocalMusicPlayList(false).getSize();
				allMusicDesc.setText("全部音乐(共" + size + "首)");
				int downloaded = iMusicApplication.getInstance().getDatabaseInterface().loadPlaylist((short) -2).getSize();
				tvDownloadedDesc.setText("已下载音乐(共" + downloaded + "首)");
				downloadTaskSize = iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue().size();
				tvDownloadingDesc.setText("正在下载(" + downloadTaskSize + ")");
			}
		}

	};

}

/*
 * Drives the local-music hub screen. It shows three count rows (all local tracks, downloaded
 * tracks and active download tasks) and a label list whose height is set so that every row fits
 * inside the page's scroll view. freshClassListStatus rebuilds the counts and the label list. It
 * runs on create, on every resume after the first, after each add, rename or delete attempt, and
 * when a "fav_fresh" broadcast arrives. A "refresh_downloadstatus" broadcast updates only the
 * three counts. The add, rename and delete dialogs share the builder field, which is reset to null
 * when they close; the add dialog and the row buttons open a dialog only while it is null.
 */
package com.fenberen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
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
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地音乐管理
 * */
public class LocalMusicManageActivity extends NewCommonActivity {
	/**
	 * Rows of the label list. Each row is a map read by the keys "classId" (Integer), "className"
	 * and "classSize" (String). Each refresh replaces the whole list with queryLabel's result, and
	 * the adapter and row buttons index into it by position.
	 */
	private List<Map<String, Object>> classListData = new ArrayList<Map<String, Object>>();
	private ClassListAdapter classListAdapter = null;
	private ListView classListView = null;
	/**
	 * Static, filled from a string-array resource in onCreate and offered as the spinner choices
	 * of the add-label dialog.
	 */
	private static String[] defaultClassListNames;
	/**
	 * True when the add dialog takes the name from the spinner, false when the checkbox has
	 * switched to free text. It is reset to true each time the add dialog is built.
	 */
	private boolean isFromSpinner = true;
	/**
	 * When true, rows show edit and delete buttons instead of the play button or playing
	 * indicator.
	 */
	private boolean isClassListEditMode = false;
	/**
	 * Shared by the add, rename and delete dialogs. It is non-null while one of them is open, and
	 * each of their OK, Cancel and cancel paths sets it back to null.
	 */
	private AlertDialog.Builder builder = null;
	/**
	 * Size of the instant download queue at the last refresh. onClickDownloading reads this cached
	 * value, so it can lag behind the real queue until the next refresh or broadcast.
	 */
	private int downloadTaskSize = 0;
	private boolean noNetwork = false;
	/**
	 * Lets onResume skip its first call, since onCreate has just run a full refresh.
	 */
	private boolean isCreate = false;
	private Handler mHandler;
	private Activity mActivity;
	private String[] operator;

	private TextView allMusicDesc;
	private TextView tvDownloadedDesc;
	private TextView tvDownloadingDesc;
	private TextView tv_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.common_activity);
		Bundle b = getIntent().getExtras();
		// The page layout id is handed to the base class's onCreate together with the intent
		// extras, not the saved state bundle.
		super.onCreate(b, this, R.layout.local_music_manage_activity);
		mActivity = this;
		defaultClassListNames = getResources().getStringArray(
				R.array.default_classlist_name_entry);
		classListView = (ListView) findViewById(R.id.FavClassList);

		allMusicDesc = (TextView) findViewById(R.id.tvAllMusicDesc);
		tvDownloadedDesc = (TextView) findViewById(R.id.tvDownloadedDesc);
		tvDownloadingDesc = (TextView) findViewById(R.id.tvDownloadingDesc);

		tv_title = (TextView) findViewById(R.id.tv_midTitle);
		tv_title.setText("本地音乐");

		mHandler = new Handler();
		Intent intent = getIntent();
		// Without the extra, noNetwork keeps its default of false.
		if (intent != null && intent.hasExtra("noNetwork")) {
			noNetwork = intent.getBooleanExtra("noNetwork", false);
		}

		// One receiver handles both actions. It is unregistered in onDestroy, so every create must
		// be paired with a destroy.
		IntentFilter favFilter = new IntentFilter("fav_fresh");
		favFilter.addAction("refresh_downloadstatus");
		registerReceiver(mReceiver, favFilter);
		freshClassListStatus();
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (isCreate) {
			freshClassListStatus();
		}
		isCreate = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		try {
			// Removes this activity from the collection ScreenManager.getActivities() returns; any
			// exception is printed and ignored so destroy still completes.
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * "全部音乐"文本响应
	 * */
	public void onClickAll(View v) {
		try {
			// The tap check passes false, as the broadcast refresh does, while the count text in
			// freshClassListStatus passes true.
			int size = iMusicApplication.getInstance().getDatabaseInterface()
					.loadLocalMusicPlayList(false).getSize();
			if (size == 0) {
				Toast.makeText(this.getApplicationContext(), "本地还没有音乐",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The downloaded-music entry opens the same LocalMusicActivity, but with a "type" of 2
			// and no "tabType".
			Intent i = new Intent();
			i.putExtra("tabType", "moreTab");
			i.putExtra("title", "本地音乐");
			i.putExtra("type", -101);
			i.setClass(this, LocalMusicActivity.class);

			startActivity(i);
			// Passing zero for both animation ids turns off the transition; every screen opened
			// from here does the same.
			this.overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(), "未知错误",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * "已下载音乐"文本响应
	 * */
	public void onClickDownloaded(View v) {
		try {
			// Checks the same playlist whose size freshClassListStatus and the receiver display,
			// so an empty list shows a toast instead of opening the screen.
			int size = iMusicApplication.getInstance().getDatabaseInterface()
					.loadPlaylist((short) -2).getSize();
			if (size == 0) {
				Toast.makeText(this.getApplicationContext(),
						"亲，您还没下载过音乐哦，赶紧去下载一首吧", Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent();
			intent.putExtra("title", "已下载音乐");
			intent.putExtra("type", 2);
			intent.setClass(this, LocalMusicActivity.class);
			startActivity(intent);
			this.overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(), "未知错误",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * "正在下载"文本响应
	 * */
	public void onClickDownloading(View v) {
		// Relies on the count cached at the last refresh rather than querying the queue again.
		if (downloadTaskSize == 0) {
			Toast.makeText(this, "当前没有下载任务", Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent();
			i.setClass(this, DownloadManagerActivity.class);
			startActivity(i);
			this.overridePendingTransition(0, 0);
		}
	}

	/**
	 * "新建标签"按钮响应
	 * */
	public void onClickAddMusicTag(View v) {
		showAddTadDialog();
	}

	/**
	 * 显示新建歌单对话框
	 * */
	private void showAddTadDialog() {
		// Each new dialog starts in spinner mode, matching the visible spinner and hidden text box
		// set just below.
		isFromSpinner = true;

		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.fav_addnewclasslist_dialog,
				null);

		final EditText text = (EditText) view
				.findViewById(R.id.newclasslist_edittext);
		final Spinner spin = (Spinner) view
				.findViewById(R.id.newclasslist_spinner);
		spin.setVisibility(View.VISIBLE);
		text.setVisibility(View.GONE);
		final CheckBox check = (CheckBox) view
				.findViewById(R.id.newclasslist_checkbox);
		// Checking the box disables the spinner and shows the text box; unchecking reverses this.
		// The flag tells the OK handler which widget supplies the name.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					spin.setFocusable(false);
					spin.setEnabled(false);
					text.setVisibility(View.VISIBLE);
					isFromSpinner = false;
				} else {
					spin.setFocusable(true);
					spin.setEnabled(true);
					text.setVisibility(View.GONE);
					isFromSpinner = true;
				}
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, defaultClassListNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);

		// The dialog is built and shown only when no shared dialog is open, so a second tap while
		// one is showing does nothing.
		if (null == builder) {
			builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("添加列表");
			builder.setMessage("请输入新列表的名称：");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setView(view);

			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String newClassListName = null;
							// Spinner names come from the resource array as they are. Typed names
							// are trimmed, so "  ab " becomes "ab" and an all-blank entry becomes
							// empty.
							if (isFromSpinner) {
								newClassListName = spin.getSelectedItem()
										.toString();
							} else {
								newClassListName = text.getText().toString();
								if (newClassListName != null) {
									newClassListName = newClassListName.trim();
								}
							}
							// Names must be 1 to 6 characters long. A 7-character name gets the
							// too-long toast and nothing is stored.
							if (newClassListName.length() == 0) {
								Toast.makeText(LocalMusicManageActivity.this,
										"输入的列表名无效，请检查列表名是否为空！",
										Toast.LENGTH_LONG).show();
							} else if (newClassListName.length() > 6) {
								Toast.makeText(LocalMusicManageActivity.this,
										"列表名太长了，长度应在6个字符以内。",
										Toast.LENGTH_LONG).show();
							} else {
								// A negative result from addLabel is reported as a duplicate name.
								// The list is refreshed in either case.
								int returnValue = iMusicApplication
										.getInstance().getDatabaseInterface()
										.addLabel(newClassListName);
								if (returnValue < 0) {
									Toast.makeText(
											LocalMusicManageActivity.this,
											"输入的列表名无效，已有一个列表名为<"
													+ newClassListName + ">了！",
											Toast.LENGTH_LONG).show();

								}
								freshClassListStatus();
							}
							// Cleared on every OK, valid or not, so the next tap can build a fresh
							// dialog.
							builder = null;
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							builder = null;
						}
					});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					builder = null;
				}
			});

			// Back dismisses the dialog and clears builder. Returning false leaves the key to the
			// default handling as well.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
						dialog.dismiss();
						builder = null;
					}
					return false;
				}
			});
			builder.show();
		}
	}

	/**
	 * Has the same effect as onClickAddMusicTag. Its View parameter lets it serve as a click
	 * handler.
	 */
	public void addPlayListTag(View view)
	{
		showAddTadDialog();
	}
	
	/**
	 * 刷新音乐标签列表
	 * */
	private void freshClassListStatus() {
		try {
			int size=iMusicApplication.getInstance().getDatabaseInterface()
					.loadLocalMusicPlayList(true).getSize();
			// The count text passes true to loadLocalMusicPlayList, unlike onClickAll and the
			// receiver.
			allMusicDesc.setText("全部音乐(共" + size + "首)");

			int size1=iMusicApplication.getInstance().getDatabaseInterface()
					.loadPlaylist((short) -2).getSize();
			tvDownloadedDesc.setText("已下载音乐(共" + size1 + "首)");

			downloadTaskSize = iMusicApplication.getInstance()
					.getDownloadInterface().getInstantDownloadQueue().size();
			tvDownloadingDesc.setText("正在下载(" + downloadTaskSize + ")");

			classListData = iMusicApplication.getInstance().getDatabaseInterface().queryLabel();

			// 列表高度 = 条目高度 * 条目数 + 分隔线高度 * 条目数
			int dividerHeight = (int) Math
					.ceil(1.0F
							* getResources()
									.getDisplayMetrics().density);
			// Take an item height of 72 px, 5 labels and the 2 px divider: the height is 72*5 +
			// 2*5 = 370 px. With no labels the height is 0. The fixed height makes the ListView
			// lay out all its rows inside the outer ScrollView.
			float height = getResources()
					.getDimension(
							R.dimen.favclasslist_item_height)
					* classListData.size()
					+ dividerHeight
					* (classListData.size());
			ViewGroup.LayoutParams params = classListView
					.getLayoutParams();
			params.height = (int) height;
			classListView.setLayoutParams(params);

			// A new adapter is built on every refresh, and the same two listener objects are
			// attached again.
			classListAdapter = new ClassListAdapter();
			classListView.setAdapter(classListAdapter);
			classListView
					.setOnItemLongClickListener(onItemLongClickListener);
			classListView
					.setOnItemClickListener(onItemClickListener);

			final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
			// Posting runs the scroll after the pending layout work, so the page returns to the
			// top once the list has been resized.
			sv.post(new Runnable() {
				public void run() {
					sv.scrollTo(0, 0);
				}
			});
		} catch (Exception e) {
			// On failure only a log entry is written, and the texts and list keep whatever was set
			// before the exception.
			LogUtil.e("freshClassListStatus",
					"QueryLabel throw exception.", e);
		}
	}

	public void onClickHome(View v){
		iMusicApplication.getInstance().finishActivity();
	}

	/**
	 * Loads the label's tracks, sorts them by title, selects the first and passes the list with
	 * the label id to the player. The app-level finishActivity then runs; with an empty label it
	 * only shows a toast.
	 */
	private void playLabelMusic(int classListId, String classListName) {
		PlayList playlist = iMusicApplication.getInstance()
				.getDatabaseInterface()
				.getPlayListByLabelIdFromBuffer(classListId, classListName);
		playlist.sortItemsAsTitle();
		if (playlist.getSize() > 0) {
			playlist.select(0);
			iMusicApplication
					.getInstance()
					.getPlayerEngineInterface()
					.playFavoriteSpecificList(playlist,
							classListId);
			// Redraws the rows, whose playing indicator compares each label id with the player's
			// playing list id.
			classListAdapter.notifyDataSetChanged();
			iMusicApplication.getInstance().finishActivity();
		} else {
			Toast.makeText(this, "你所选择的列表内没有歌曲！",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The rename dialog is prefilled with the current name and applies the same 1-to-6 length rule
	 * as adding. The text is not trimmed here, so "ab " counts as 3 characters.
	 */
	private void editClass(int classId, String className,int position) {
		final int tmpPosition=position;
		final int tmpClassId=classId;
		final EditText text = new EditText(this);
		text.setText(className);

		// Assigned without checking for an open dialog. The row edit button checks first, but the
		// long-press chooser calls this directly.
		builder = new AlertDialog.Builder(this);
		builder.setTitle("编辑列表名称");
		builder.setMessage("请输入列表的新名称：");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(text);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				builder = null;
			}
		});
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String updatedClassListName = text.getText().toString();
						if (updatedClassListName.length() == 0) {
							Toast.makeText(LocalMusicManageActivity.this,
									"输入的列表名无效，请检查列表名是否为空！",
									Toast.LENGTH_SHORT).show();

						} else if (updatedClassListName.length() > 6) {
							Toast.makeText(LocalMusicManageActivity.this,
									"列表名太长了，长度应在6个字符以内。",
									Toast.LENGTH_LONG).show();
						} else {
							// updateLabel receives the id, the row position and the new name. A
							// negative result is shown as a duplicate name.
							int returnValue = iMusicApplication.getInstance()
									.getDatabaseInterface()
									.updateLabel(tmpClassId,tmpPosition, updatedClassListName);
							if (returnValue < 0) {
								Toast.makeText(
										LocalMusicManageActivity.this,
										"输入的列表名无效，已有一个列表名为<"
												+ updatedClassListName + ">了！",
										Toast.LENGTH_LONG).show();
							}
							freshClassListStatus();
						}
						builder = null;
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						builder = null;
					}
				});
		
		builder.show();
	}

	/**
	 * Asks for confirmation, then removes the label locally at once and sends the tag removal on a
	 * background thread.
	 */
	private void delClass(String className,int classId) {
		final int tmpClassId=classId;
		final String tmpClassName=className;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("操作提示").setMessage(
				"是否确认删除列表" + "\"" + className + "\"？");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				builder = null;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Track ids are looked up before removeLabel runs. tagName and tagId
						// repeat the label's name and id once per track, so a label with 3 tracks
						// gives three equal entries in each array.
						final Label label = new Label(tmpClassId,
								tmpClassName);
						final int[] trackId = iMusicApplication.getInstance()
								.getDatabaseInterface().getTrackIdsByLabel(label);
						final String[] tagName = new String[trackId.length];
						final int[] tagId = new int[trackId.length];
						for (int i = 0; i < trackId.length; i++) {
							tagName[i] = tmpClassName;
							tagId[i] = tmpClassId;
						}
						// The local removal and refresh run on the UI thread. A failure of the
						// background removeMusicTag call is only logged, and the local delete
						// stays in place.
						iMusicApplication.getInstance().getDatabaseInterface()
								.removeLabel(tmpClassId);
						builder = null;
						freshClassListStatus();
						new Thread() {
							public void run() {
								try {
									iMusicApplication.getInstance().getUserApi()
											.removeMusicTag(trackId, tagName,
											tagId);
								} catch (Exception e) {
									LogUtil.e(this.getClass().getName(), "", e);
								}
							}
						}.start();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						builder = null;
					}
				});

		builder.show();

	}

	/**
	 * Item ids are the row positions. Each getView call inflates a new row view and does not reuse
	 * convertView.
	 */
	class ClassListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return classListData.size();
		}

		@Override
		public Object getItem(int position) {
			return classListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = getLayoutInflater().inflate(
					R.layout.private_music_taglist_item, null);

			TextView className = (TextView) view.findViewById(R.id.favClassName);
			TextView classSize = (TextView) view.findViewById(R.id.favClassSize);
			ImageView isPlaying = (ImageView) view
					.findViewById(R.id.ClassListIsPlaying);
			ImageButton classPlay = (ImageButton) view
					.findViewById(R.id.ClassListPlayBtn);
			// The play icon comes from the Resources of the context returned by getFriendsContext,
			// not from this activity's resources.
			Drawable d = iMusicApplication.getInstance().getFriendsContext()
					.getResources().getDrawable(R.drawable.play_blue);
			classPlay.setImageDrawable(d);

			ImageButton classEditBtn = (ImageButton) view
					.findViewById(R.id.ClassListEditBtn);
			ImageButton classDelBtn = (ImageButton) view
					.findViewById(R.id.ClassListDelBtn);

			// The Integer cast unboxes, so a row map with no "classId" would throw a
			// NullPointerException here.
			final int classListId = (Integer) classListData.get(position).get(
					"classId");

			final String classListName = (String) classListData.get(position)
					.get("className");

			boolean isPlayingLabel = false;
			className.setText(classListName);
			classSize.setText((String) classListData.get(position).get(
					"classSize"));

			// Marks the row whose id equals the player's playing list id. Any exception along that
			// call chain is logged, and the row is treated as not playing.
			try {
				if ((classListId == iMusicApplication.getInstance()
						.getPlayerEngineInterface().getRadioInfo()
						.getPlayingListId())) {
					isPlayingLabel = true;
				}
			} catch (Exception e) {
				LogUtil.d("", e.getMessage());

			}

			classPlay.setTag(position);
			// The listener uses the id and name captured for this row, not the tag set above.
			classPlay.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					playLabelMusic(classListId, classListName);
				}
			});

			// In edit mode the buttons read the position back from their tag. They look up the id
			// and name in classListData when clicked, and open a dialog only if builder is null.
			if (isClassListEditMode) {
				isPlaying.setVisibility(View.GONE);
				classPlay.setVisibility(View.GONE);
				classEditBtn.setVisibility(View.VISIBLE);
				classDelBtn.setVisibility(View.VISIBLE);

				classEditBtn.setTag(position);
				classEditBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag().toString());
						int classId = (Integer) classListData.get(position)
								.get("classId");
						String className = (String) classListData.get(position)
								.get("className");
						if (builder == null) {
							editClass(classId, className,position);
						}
					}
				});

				classDelBtn.setTag(position);
				classDelBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag()
								.toString());
						int classId = (Integer) classListData.get(position)
								.get("classId");
						String className = (String) classListData.get(position)
								.get("className");
						if (builder == null) {
							delClass(className, classId);
						}

					}
				});
			} else {
				// Outside edit mode, the playing label shows the indicator in place of its play
				// button, and the edit and delete buttons are hidden.
				if (isPlayingLabel) {
					isPlaying.setVisibility(View.VISIBLE);
					classPlay.setVisibility(View.GONE);
				} else {
					isPlaying.setVisibility(View.GONE);
					classPlay.setVisibility(View.VISIBLE);
				}
				classEditBtn.setVisibility(View.GONE);
				classDelBtn.setVisibility(View.GONE);
			}

			return view;
		}

	}

	/**
	 * Gets the row map through getItemAtPosition, which returns the adapter's getItem. Returning
	 * true consumes the long press so the item click does not also fire.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override 
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			Map<String, Object> map = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			operatorSelectDialog((Integer) map.get("classId"),
					(String) map.get("className"),position);

			return true;
		}
	};
	/**
	 * A tap opens PrivatePlaylistDetailActivity with the row's "labelId" and "labelName".
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, Object> map = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			final String labelName = (String) map.get("className");
			Intent intent = new Intent();
			intent.putExtra("labelId", (Integer) map.get("classId"));
			intent.putExtra("labelName", labelName);
			intent.setClass(LocalMusicManageActivity.this, PrivatePlaylistDetailActivity.class);
			startActivity(intent);
			LocalMusicManageActivity.this.overridePendingTransition(0, 0);
		}
	};


	/**
	 * 长按显示的对话框，"播放列表"和“编辑列表”和“删除列表”
	 * */
	public void operatorSelectDialog(final int classListId,
			final String classListName, final int position) {
		// The index of each choice matches the switch below: 0 plays, 1 renames, 2 deletes. This
		// chooser does not use the builder field, so a choice can open a dialog while another is
		// showing.
		operator = new String[] { "播放", "编辑", "删除" };
		new AlertDialog.Builder(this)
				.setTitle("请选择操作")
				.setItems(operator,
						new DialogInterface.OnClickListener() {

							// 按钮点击后
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									playLabelMusic(classListId, classListName);
									break;
								case 1:
									editClass(classListId, classListName,position);
									break;
								case 2:
									delClass(classListName, classListId);
									break;
								}
							}
						}).show();
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Actions are compared case-insensitively, while the filter registered in onCreate
			// matches them exactly.
			if (intent.getAction().equalsIgnoreCase("fav_fresh")) {
				freshClassListStatus();
			} else if (intent.getAction().equalsIgnoreCase(
					"refresh_downloadstatus")) {

				// Updates only the three counts and leaves the label list as it is. The all-music
				// count here passes false, unlike freshClassListStatus.
				int size = iMusicApplication.getInstance().getDatabaseInterface()
						.loadLocalMusicPlayList(false).getSize();
				allMusicDesc.setText("全部音乐(共" + size + "首)");

				size=iMusicApplication.getInstance().getDatabaseInterface()
						.loadPlaylist((short) -2).getSize();
				tvDownloadedDesc.setText("已下载音乐(共" + size + "首)");

				downloadTaskSize = iMusicApplication.getInstance()
						.getDownloadInterface().getInstantDownloadQueue().size();
				tvDownloadingDesc.setText("正在下载(" + downloadTaskSize + ")");

			}

		}
	};

}

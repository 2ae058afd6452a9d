package com.fenberen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.fenberen.model.Label;
import com.fenberen.model.Message;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.Privilege;
import com.fenberen.model.SyncOperationRecord;
import com.fenberen.model.UploadRecord;
import com.fenberen.model.User;
import com.fenberen.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IDatabase over the "iMusic" database of DatabaseOpenHelper. The listenType
 * arguments pick the track table: -2 is t_favorites (下载/收藏), any other value t_buffer (缓存).
 * Local music is read from the MediaStore; a local track's trackId is the negative media id.
 * Label play lists are kept in memory (mLableBuffer) once loaded and changed together with the
 * database.
 */
public class DatabaseImpl implements IDatabase {

	private static final String TAG = "DatabaseImpl";

	private static final String T_FAVORITES = "t_favorites";
	private static final String T_BUFFER = "t_buffer";

	private static final String OPERATION_ADD = "add";
	private static final String OPERATION_DELETE = "delete";

	/** Source type of the tracks from the MediaStore (本地音乐). */
	private static final int SOURCE_TYPE_LOCAL = 4;

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Context mContext;
	private DatabaseOpenHelper mHelper;

	/** 标签 -> 标签内歌曲, null until first used. */
	private Map<Label, PlayList> mLableBuffer = null;

	public DatabaseImpl(Context context) {
		mContext = context;
		mHelper = new DatabaseOpenHelper(context);
	}

	private SQLiteDatabase getDb() {
		return mHelper.getWritableDatabase();
	}

	private static String trackTable(int listenType) {
		return listenType == -2 ? T_FAVORITES : T_BUFFER;
	}

	private static String now() {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	private static void closeCursor(Cursor c) {
		if (c != null)
			c.close();
	}

	// ---------------------------------------------------------------- favorites and buffer

	private ContentValues trackValues(PlayListItem item) {
		ContentValues values = new ContentValues();
		values.put("trackId", item.getTrackId());
		values.put("title", item.getTitle());
		values.put("localUrl", item.getLocalUrl());
		values.put("localLyricUrl", item.getLocalLyricUrl());
		values.put("creator", item.getCreator());
		values.put("annotation", item.getAnnotation());
		values.put("info", item.getInfo());
		values.put("localImageUrl", item.getLocalImageUrl());
		values.put("album", item.getAlbum());
		values.put("duration", item.getDuration());
		values.put("downloaded", item.isDownloaded() ? 1 : 0);
		values.put("insertTime", System.currentTimeMillis());
		values.put("contentId", item.getContentId());
		values.put("style", item.getStyle());
		return values;
	}

	/**
	 * Reads one row of t_favorites or t_buffer. A downloaded row is ready to play.
	 */
	private PlayListItem readTrack(Cursor c, boolean fromFav) {
		PlayListItem item = new PlayListItem();
		item.setTrackId(c.getInt(c.getColumnIndex("trackId")));
		item.setTitle(c.getString(c.getColumnIndex("title")));
		item.setLocalUrl(c.getString(c.getColumnIndex("localUrl")));
		item.setLocalLyricUrl(c.getString(c.getColumnIndex("localLyricUrl")));
		item.setCreator(c.getString(c.getColumnIndex("creator")));
		item.setAnnotation(c.getString(c.getColumnIndex("annotation")));
		item.setInfo(c.getString(c.getColumnIndex("info")));
		item.setLocalImageUrl(c.getString(c.getColumnIndex("localImageUrl")));
		item.setAlbum(c.getString(c.getColumnIndex("album")));
		item.setDuration(c.getLong(c.getColumnIndex("duration")));
		boolean downloaded = c.getInt(c.getColumnIndex("downloaded")) == 1;
		item.setDownloaded(downloaded);
		item.setPrepared(downloaded);
		item.setInsertTime(c.getLong(c.getColumnIndex("insertTime")));
		item.setContentId(c.getString(c.getColumnIndex("contentId")));
		item.setStyle(c.getString(c.getColumnIndex("style")));
		item.setFromFav(fromFav);
		return item;
	}

	private PlayList queryTracks(String table, String selection, String[] args, String orderBy) {
		return queryTracks(table, selection, args, orderBy, null);
	}

	private PlayList queryTracks(String table, String selection, String[] args, String orderBy, String limit) {
		PlayList list = new PlayList();
		Cursor c = null;
		try {
			c = getDb().query(table, null, selection, args, null, null, orderBy, limit);
			while (c.moveToNext()) {
				list.addItem(readTrack(c, T_FAVORITES.equals(table)));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return list;
	}

	private PlayListItem queryTrack(String table, int trackId) {
		PlayList list = queryTracks(table, "trackId=?", new String[] { String.valueOf(trackId) }, null);
		return list.getSize() > 0 ? list.getTrack(0) : null;
	}

	private PlayListItem queryRandomTrack(String table) {
		PlayList list = queryTracks(table, null, null, "RANDOM()", "1");
		return list.getSize() > 0 ? list.getTrack(0) : null;
	}

	/**
	 * title and creator match as substrings; an empty filter matches every row.
	 */
	private PlayList queryTracksLike(String table, String title, String creator) {
		return queryTracks(table, "title LIKE ? AND creator LIKE ?", new String[] {
				"%" + (title == null ? "" : title) + "%", "%" + (creator == null ? "" : creator) + "%" },
				"insertTime DESC");
	}

	@Override
	public boolean removeItemFromFavoritesTable(PlayListItem item) {
		try {
			getDb().delete(T_FAVORITES, "trackId=?", new String[] { String.valueOf(item.getTrackId()) });
			updateRemoveFavoriteBuffer(item);
			return true;
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return false;
		}
	}

	@Override
	public boolean isInFavorite(int trackId) {
		return queryTrack(T_FAVORITES, trackId) != null;
	}

	@Override
	public boolean addItemToFavoriteTable(PlayListItem item) {
		try {
			getDb().replace(T_FAVORITES, null, trackValues(item));
			updateAddFavoriteBuffer(item);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		return isInFavorite(item.getTrackId());
	}

	@Override
	public void addToFavorites(PlayListItem item) {
		addItemToFavoriteTable(item);
	}

	@Override
	public void removeFromFavorites(PlayListItem item) {
		removeItemFromFavoritesTable(item);
	}

	@Override
	public void addServerFavItemToLocal(PlayListItem item) {
		// Only the id, title and singer are known; the row is not downloaded.
		try {
			ContentValues values = new ContentValues();
			values.put("trackId", item.getTrackId());
			values.put("title", item.getTitle());
			values.put("creator", item.getCreator());
			values.put("downloaded", 0);
			values.put("insertTime", System.currentTimeMillis());
			getDb().insert(T_FAVORITES, null, values);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	@Override
	public void addToBuffer(PlayListItem item) {
		try {
			getDb().replace(T_BUFFER, null, trackValues(item));
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	@Override
	public void removeFromBuffer(PlayListItem item) {
		try {
			getDb().delete(T_BUFFER, "trackId=?", new String[] { String.valueOf(item.getTrackId()) });
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	@Override
	public void deleteAllFromBuffer() {
		try {
			getDb().delete(T_BUFFER, null, null);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	@Override
	public PlayList loadPlaylist(short listenType) {
		return queryTracks(trackTable(listenType), null, null, "insertTime DESC");
	}

	@Override
	public PlayList loadDownloadedPlaylist(short listenType) {
		return queryTracks(trackTable(listenType), "downloaded=1", null, "insertTime DESC");
	}

	@Override
	public PlayList loadDownloadFailedPlaylist(short listenType) {
		return queryTracks(trackTable(listenType), "downloaded IS NULL OR downloaded<>1", null,
				"insertTime DESC");
	}

	@Override
	public PlayListItem queryFromFavorites(int trackId) {
		return queryTrack(T_FAVORITES, trackId);
	}

	@Override
	public PlayListItem queryFromBuffer(int trackId) {
		return queryTrack(T_BUFFER, trackId);
	}

	@Override
	public PlayListItem queryRandomFromFavorites() {
		return queryRandomTrack(T_FAVORITES);
	}

	@Override
	public PlayListItem queryRandomFromBuffer() {
		return queryRandomTrack(T_BUFFER);
	}

	/**
	 * Callers pass the song name as keyword.
	 */
	@Override
	public PlayList queryFromFavoritesOrBuffer(String keyword, String singer, int listenType) {
		return queryTracksLike(trackTable(listenType), keyword, singer);
	}

	/**
	 * Callers pass the song name as filterKey.
	 */
	@Override
	public PlayList queryLocalPlayList(String filterKey, String singer) {
		return queryTracksLike(T_FAVORITES, filterKey, singer);
	}

	@Override
	public Set<Integer> getFavoriteTrackIds() {
		Set<Integer> ids = new HashSet<Integer>();
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT trackId FROM t_favorites", null);
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return ids;
	}

	@Override
	public void dbClose(SQLiteDatabase db) {
		if (db != null && db.isOpen())
			db.close();
	}

	// ---------------------------------------------------------------- local music (MediaStore)

	private PlayList queryMediaStore(String selection, String[] args) {
		PlayList list = new PlayList();
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA },
					selection, args, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
			while (c != null && c.moveToNext()) {
				PlayListItem item = new PlayListItem();
				// 本地歌曲的Track ID为媒体库ID的负数
				item.setTrackId(0 - c.getInt(0));
				item.setTitle(c.getString(1));
				item.setCreator(c.getString(2));
				item.setAlbum(c.getString(3));
				item.setDuration(c.getLong(4));
				item.setLocalUrl(c.getString(5));
				item.setDownloaded(true);
				item.setPrepared(true);
				item.setSourceType(SOURCE_TYPE_LOCAL);
				list.addItem(item);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return list;
	}

	/**
	 * Only music is listed, with or without system tracks: ringtones, alarms and notification
	 * sounds never are.
	 */
	@Override
	public PlayList loadLocalMusicPlayList(boolean bShowSysTracks) {
		return queryMediaStore(MediaStore.Audio.Media.IS_MUSIC + "<>0", null);
	}

	/**
	 * Callers pass the song name as keyword.
	 */
	@Override
	public PlayList queryFromLocalMusic(String keyword, String singer, int listenType) {
		return queryMediaStore(MediaStore.Audio.Media.TITLE + " LIKE ? AND "
				+ MediaStore.Audio.Media.ARTIST + " LIKE ?", new String[] {
				"%" + (keyword == null ? "" : keyword) + "%", "%" + (singer == null ? "" : singer) + "%" });
	}

	// ---------------------------------------------------------------- favorite/label fail logs

	private Date parseTime(String time) {
		try {
			return new SimpleDateFormat(TIME_FORMAT).parse(time);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public List<SyncOperationRecord<PlayListItem>> queryClientFavoriteFailOperations() {
		List<SyncOperationRecord<PlayListItem>> records = new ArrayList<SyncOperationRecord<PlayListItem>>();
		Cursor c = null;
		try {
			c = getDb().rawQuery(
					"SELECT operation, trackId, operationTime FROM t_favorite_local_fail_log ORDER BY operationTime",
					null);
			while (c.moveToNext()) {
				SyncOperationRecord<PlayListItem> record = new SyncOperationRecord<PlayListItem>();
				record.setOperation(c.getString(0));
				PlayListItem item = new PlayListItem();
				item.setTrackId(c.getInt(1));
				record.setOperatedObject(item);
				record.setOperatedTime(parseTime(c.getString(2)));
				records.add(record);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return records;
	}

	/**
	 * Drops every logged operation of the track.
	 */
	@Override
	public void removeFavoriteOperationHistory(int trackId) {
		try {
			getDb().delete("t_favorite_local_fail_log", "trackId=?", new String[] { String.valueOf(trackId) });
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	@Override
	public void clearFavoriteOperationTableData() {
		try {
			getDb().delete("t_favorite_local_fail_log", null, null);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	private void logFavoriteOperation(String operation, int trackId) {
		try {
			ContentValues values = new ContentValues();
			values.put("operation", operation);
			values.put("trackId", trackId);
			values.put("operationTime", now());
			getDb().insert("t_favorite_local_fail_log", null, values);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	@Override
	public void logAddFavoriteOperation(int trackId) {
		logFavoriteOperation(OPERATION_ADD, trackId);
	}

	@Override
	public void logRemoveFavoriteOperation(int trackId) {
		logFavoriteOperation(OPERATION_DELETE, trackId);
	}

	/**
	 * The track id, when there is one, goes to the record's extra as text.
	 */
	@Override
	public List<SyncOperationRecord<Label>> queryClientLabelFailOperations() {
		List<SyncOperationRecord<Label>> records = new ArrayList<SyncOperationRecord<Label>>();
		Cursor c = null;
		try {
			c = getDb().rawQuery(
					"SELECT operation, labelId, labelName, trackId, operationTime FROM t_label_local_fail_log ORDER BY operationTime",
					null);
			while (c.moveToNext()) {
				SyncOperationRecord<Label> record = new SyncOperationRecord<Label>();
				record.setOperation(c.getString(0));
				record.setOperatedObject(new Label(c.getInt(1), c.getString(2)));
				if (!c.isNull(3))
					record.setExtra(String.valueOf(c.getInt(3)));
				record.setOperatedTime(parseTime(c.getString(4)));
				records.add(record);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return records;
	}

	@Override
	public void removeLabelOperationHistory(int labelId, String labelName) {
		try {
			getDb().delete("t_label_local_fail_log", "labelId=? AND labelName=?",
					new String[] { String.valueOf(labelId), labelName });
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	private void logLabelOperation(String operation, int trackId, int labelId, String labelName) {
		try {
			ContentValues values = new ContentValues();
			values.put("operation", operation);
			values.put("labelId", labelId);
			values.put("labelName", labelName);
			values.put("trackId", trackId);
			values.put("operationTime", now());
			getDb().insert("t_label_local_fail_log", null, values);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	/**
	 * UserApiImpl passes (trackId, tagId, tagName).
	 */
	@Override
	public void logAddLabelOperation(int trackId, int labelId, String labelName) {
		logLabelOperation(OPERATION_ADD, trackId, labelId, labelName);
	}

	/**
	 * UserApiImpl passes (trackId, tagId, tagName).
	 */
	@Override
	public void logRemoveLabelOperation(int trackId, int labelId, String labelName) {
		logLabelOperation(OPERATION_DELETE, trackId, labelId, labelName);
	}

	@Override
	public void clearLabelOperationTableData() {
		try {
			getDb().delete("t_label_local_fail_log", null, null);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	// ---------------------------------------------------------------- settings

	private void saveSetting(String id, String content) {
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("content", content);
			values.put("updateTime", System.currentTimeMillis());
			getDb().replace("t_settings", null, values);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	/**
	 * @return the stored text, or null when the setting was never added
	 */
	private String loadSetting(String id) {
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT content FROM t_settings WHERE id=?", new String[] { id });
			if (c.moveToFirst())
				return c.getString(0);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return null;
	}

	@Override
	public void addSetting(String id, boolean value) {
		saveSetting(id, String.valueOf(value));
	}

	@Override
	public void addSetting(String id, float value) {
		saveSetting(id, String.valueOf(value));
	}

	@Override
	public void addSetting(String id, int value) {
		saveSetting(id, String.valueOf(value));
	}

	@Override
	public void addSetting(String id, long value) {
		saveSetting(id, String.valueOf(value));
	}

	@Override
	public void addSetting(String id, String value) {
		saveSetting(id, value);
	}

	/** false when not set. */
	@Override
	public boolean queryBooleanSetting(String id) {
		return "true".equals(loadSetting(id));
	}

	/** 0 when not set. */
	@Override
	public float queryFloatSetting(String id) {
		try {
			return Float.parseFloat(loadSetting(id));
		} catch (Exception e) {
			return 0;
		}
	}

	/** 0 when not set. */
	@Override
	public int queryIntSetting(String id) {
		try {
			return Integer.parseInt(loadSetting(id));
		} catch (Exception e) {
			return 0;
		}
	}

	/** 0 when not set. */
	@Override
	public long queryLongSetting(String id) {
		try {
			return Long.parseLong(loadSetting(id));
		} catch (Exception e) {
			return 0;
		}
	}

	/** "" when not set. */
	@Override
	public String queryStringSetting(String id) {
		String content = loadSetting(id);
		return content == null ? "" : content;
	}

	// ---------------------------------------------------------------- labels

	/**
	 * Finds a label's track: a negative id in the MediaStore, any other in the favorites, then
	 * the buffer.
	 */
	private PlayListItem findTrack(int trackId) {
		if (trackId < 0) {
			PlayList list = queryMediaStore(MediaStore.Audio.Media._ID + "=?",
					new String[] { String.valueOf(0 - trackId) });
			return list.getSize() > 0 ? list.getTrack(0) : null;
		}
		PlayListItem item = queryTrack(T_FAVORITES, trackId);
		return item != null ? item : queryTrack(T_BUFFER, trackId);
	}

	private int[] queryTrackIdsOfLabel(int labelId) {
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT trackId FROM t_favorites_labels WHERE labelId=? ORDER BY orderNum",
					new String[] { String.valueOf(labelId) });
			int[] ids = new int[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getInt(0);
			}
			return ids;
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return new int[0];
		} finally {
			closeCursor(c);
		}
	}

	private Label findBufferedLabel(int labelId) {
		for (Label label : getMLableBuffer().keySet()) {
			if (label.getLabelId() == labelId)
				return label;
		}
		return null;
	}

	private int queryLabelId(String labelName) {
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT labelId FROM t_label WHERE labelName=?", new String[] { labelName });
			if (c.moveToFirst())
				return c.getInt(0);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return -1;
	}

	private void updateTrackCount(int labelId) {
		getDb().execSQL("UPDATE t_label SET trackCount=(SELECT COUNT(*) FROM t_favorites_labels WHERE labelId=?) WHERE labelId=?",
				new Object[] { labelId, labelId });
	}

	/**
	 * Loads every label with its tracks on first use.
	 */
	@Override
	public synchronized Map<Label, PlayList> getMLableBuffer() {
		if (mLableBuffer == null) {
			Map<Label, PlayList> buffer = new LinkedHashMap<Label, PlayList>();
			Cursor c = null;
			try {
				c = getDb().rawQuery("SELECT labelId, labelName FROM t_label ORDER BY labelId", null);
				while (c.moveToNext()) {
					int labelId = c.getInt(0);
					PlayList list = new PlayList();
					for (int trackId : queryTrackIdsOfLabel(labelId)) {
						PlayListItem item = findTrack(trackId);
						if (item != null)
							list.addItem(item);
					}
					buffer.put(new Label(labelId, c.getString(1)), list);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "", e);
			} finally {
				closeCursor(c);
			}
			mLableBuffer = buffer;
		}
		return mLableBuffer;
	}

	@Override
	public synchronized void clearLabelBuffer() {
		mLableBuffer = null;
	}

	/**
	 * A removed favorite leaves every buffered label.
	 */
	@Override
	public synchronized void updateRemoveFavoriteBuffer(PlayListItem item) {
		if (mLableBuffer == null)
			return;
		for (PlayList list : mLableBuffer.values()) {
			PlayListItem buffered = list.getPlayListeItemByTrackId(item.getTrackId());
			if (buffered != null)
				list.remove(buffered);
		}
	}

	/**
	 * A stored favorite replaces its older copy in the buffered labels.
	 */
	@Override
	public synchronized void updateAddFavoriteBuffer(PlayListItem item) {
		if (mLableBuffer == null)
			return;
		for (PlayList list : mLableBuffer.values()) {
			PlayListItem buffered = list.getPlayListeItemByTrackId(item.getTrackId());
			if (buffered != null)
				list.replace(item, list.indexOf(buffered));
		}
	}

	@Override
	public synchronized int addLabel(String labelName) {
		try {
			ContentValues values = new ContentValues();
			values.put("labelName", labelName);
			values.put("trackCount", 0);
			long labelId = getDb().insertOrThrow("t_label", null, values);
			if (mLableBuffer != null)
				mLableBuffer.put(new Label((int) labelId, labelName), new PlayList());
			return (int) labelId;
		} catch (Exception e) {
			// labelName is NOT NULL UNIQUE
			LogUtil.e(TAG, "", e);
			return -1;
		}
	}

	/**
	 * Callers pass the list position as labelCount; the track count is kept from the links, so
	 * only the name changes. Returns -1 when another label has the name.
	 */
	@Override
	public synchronized int updateLabel(int labelId, int labelCount, String newLabelName) {
		try {
			ContentValues values = new ContentValues();
			values.put("labelName", newLabelName);
			int rows = getDb().updateWithOnConflict("t_label", values, "labelId=?",
					new String[] { String.valueOf(labelId) }, SQLiteDatabase.CONFLICT_ABORT);
			Label label = mLableBuffer == null ? null : findBufferedLabel(labelId);
			if (label != null)
				label.setLabelName(newLabelName);
			return rows;
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return -1;
		}
	}

	@Override
	public List<Map<String, Object>> queryLabel() {
		return queryLabelMaps("SELECT labelId, labelName, trackCount FROM t_label ORDER BY labelId", null);
	}

	/**
	 * The labels that don't hold the track yet.
	 */
	@Override
	public List<Map<String, Object>> queryLabelSongNotExist(int labelId, int trackId) {
		return queryLabelMaps("SELECT labelId, labelName, trackCount FROM t_label WHERE labelId NOT IN "
				+ "(SELECT labelId FROM t_favorites_labels WHERE trackId=?) ORDER BY labelId",
				new String[] { String.valueOf(trackId) });
	}

	/**
	 * Rows as the label lists read them: classId (Integer), className and classSize (String).
	 */
	private List<Map<String, Object>> queryLabelMaps(String sql, String[] args) {
		List<Map<String, Object>> labels = new ArrayList<Map<String, Object>>();
		Cursor c = null;
		try {
			c = getDb().rawQuery(sql, args);
			while (c.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("classId", c.getInt(0));
				map.put("className", c.getString(1));
				map.put("classSize", c.getInt(2) + "首");
				labels.add(map);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return labels;
	}

	@Override
	public int[] getTrackIdsByLabel(Label label) {
		return queryTrackIdsOfLabel(label.getLabelId());
	}

	/**
	 * The label's tracks from the buffer, in the order they were added. Callers pass the label
	 * name as order.
	 */
	@Override
	public synchronized PlayList getPlayListByLabelIdFromBuffer(int labelId, String order) {
		PlayList result = new PlayList();
		Label label = findBufferedLabel(labelId);
		if (label != null) {
			for (PlayListItem item : mLableBuffer.get(label).getItems()) {
				result.addItem(item);
			}
		}
		return result;
	}

	/**
	 * @return false when the track is already in the label
	 */
	@Override
	public synchronized boolean addSongToLabelDB(int currentLabelId, PlayListItem item) {
		try {
			SQLiteDatabase db = getDb();
			ContentValues values = new ContentValues();
			values.put("trackId", item.getTrackId());
			values.put("labelId", currentLabelId);
			Cursor c = db.rawQuery("SELECT IFNULL(MAX(orderNum), 0) + 1 FROM t_favorites_labels WHERE labelId=?",
					new String[] { String.valueOf(currentLabelId) });
			try {
				c.moveToFirst();
				values.put("orderNum", c.getInt(0));
			} finally {
				c.close();
			}
			db.insertOrThrow("t_favorites_labels", null, values);
			updateTrackCount(currentLabelId);
			return true;
		} catch (Exception e) {
			// (trackId, labelId) is the primary key
			LogUtil.e(TAG, "", e);
			return false;
		}
	}

	@Override
	public synchronized boolean delSongByLabelIdDB(int labelId, PlayListItem item) {
		try {
			int rows = getDb().delete("t_favorites_labels", "trackId=? AND labelId=?",
					new String[] { String.valueOf(item.getTrackId()), String.valueOf(labelId) });
			updateTrackCount(labelId);
			return rows > 0;
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return false;
		}
	}

	/**
	 * Order 1 adds the track to the label, -1 takes it out, in the database and the buffer.
	 * 
	 * @return 1 when the label changed, else 0
	 */
	@Override
	public synchronized int addPlayListItemToMLableBuffer(int currentLabelId, PlayListItem item, int order) {
		Label label = findBufferedLabel(currentLabelId);
		if (order > 0) {
			if (!addSongToLabelDB(currentLabelId, item))
				return 0;
			if (label != null)
				mLableBuffer.get(label).addItem(item);
			return 1;
		}
		return delSongByLabelId(currentLabelId, item);
	}

	/**
	 * @return 1 when the track was in the label, else 0
	 */
	@Override
	public synchronized int delSongByLabelId(int currentLabelId, PlayListItem mItem) {
		if (!delSongByLabelIdDB(currentLabelId, mItem))
			return 0;
		Label label = mLableBuffer == null ? null : findBufferedLabel(currentLabelId);
		if (label != null) {
			PlayListItem buffered = mLableBuffer.get(label).getPlayListeItemByTrackId(mItem.getTrackId());
			if (buffered != null)
				mLableBuffer.get(label).remove(buffered);
		}
		return 1;
	}

	/**
	 * The track (of a deleted song) leaves every label.
	 */
	@Override
	public synchronized void removeFromLabel(int trackId) {
		try {
			SQLiteDatabase db = getDb();
			int[] labelIds = queryIds("SELECT labelId FROM t_favorites_labels WHERE trackId=?", trackId);
			db.delete("t_favorites_labels", "trackId=?", new String[] { String.valueOf(trackId) });
			for (int labelId : labelIds) {
				updateTrackCount(labelId);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		PlayListItem item = new PlayListItem();
		item.setTrackId(trackId);
		updateRemoveFavoriteBuffer(item);
	}

	/**
	 * Empties the label of that name.
	 */
	@Override
	public synchronized void removeFromLabel(String labelName) {
		int labelId = queryLabelId(labelName);
		if (labelId < 0)
			return;
		try {
			getDb().delete("t_favorites_labels", "labelId=?", new String[] { String.valueOf(labelId) });
			updateTrackCount(labelId);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		Label label = mLableBuffer == null ? null : findBufferedLabel(labelId);
		if (label != null)
			mLableBuffer.put(label, new PlayList());
	}

	private int[] queryIds(String sql, int arg) {
		Cursor c = null;
		try {
			c = getDb().rawQuery(sql, new String[] { String.valueOf(arg) });
			int[] ids = new int[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getInt(0);
			}
			return ids;
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * The label and its links go.
	 */
	@Override
	public synchronized void removeLabel(int labelId) {
		try {
			SQLiteDatabase db = getDb();
			db.delete("t_favorites_labels", "labelId=?", new String[] { String.valueOf(labelId) });
			db.delete("t_label", "labelId=?", new String[] { String.valueOf(labelId) });
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		Label label = mLableBuffer == null ? null : findBufferedLabel(labelId);
		if (label != null)
			mLableBuffer.remove(label);
	}

	@Override
	public void removeLabel(String labelName) {
		int labelId = queryLabelId(labelName);
		if (labelId >= 0)
			removeLabel(labelId);
	}

	@Override
	public synchronized void clearLabelTableData() {
		try {
			getDb().delete("t_label", null, null);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		mLableBuffer = null;
	}

	@Override
	public synchronized void clearFavoriteLabelTableData() {
		try {
			getDb().delete("t_favorites_labels", null, null);
			getDb().execSQL("UPDATE t_label SET trackCount=0");
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		mLableBuffer = null;
	}

	// ---------------------------------------------------------------- YouLin messages

	/**
	 * The conversation of a message is attrUserId: the sender of a received message, the
	 * receiver of a sent one. t_youlin_last_message keeps one row per conversation (userId) with
	 * the other user's nick, gender and portrait, the unread count and the last message.
	 */
	private void logMessage(Message m, int attrUserId) {
		ContentValues values = new ContentValues();
		values.put("senderId", m.getSender());
		values.put("senderNick", m.getSenderNick());
		values.put("receiverId", m.getReceiver());
		values.put("receiverNick", m.getReceiverNick());
		values.put("content", m.getContent());
		values.put("sendTime", m.getSendTime());
		values.put("msgType", m.getMsgType());
		values.put("extended", m.getExtended());
		values.put("attrUserId", attrUserId);
		values.put("isReaded", m.isRead() ? 1 : 0);
		values.put("herPic", m.getSenderHeadPortrait());
		values.put("herSex", m.getSenderSex());
		getDb().insert("t_youlin_message", null, values);
	}

	/**
	 * nick, gender and portrait are kept when null.
	 */
	private void logLastMessage(Message m, int userId, int tUserId, String nick, String gender,
			String portrait, int unread) {
		SQLiteDatabase db = getDb();
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		values.put("tUserId", tUserId);
		if (nick != null)
			values.put("nickName", nick);
		if (gender != null)
			values.put("gender", gender);
		if (portrait != null)
			values.put("portrait", portrait);
		values.put("lastTime", m.getSendTime());
		values.put("content", m.getContent());
		Cursor c = db.rawQuery("SELECT msgCount FROM t_youlin_last_message WHERE userId=?",
				new String[] { String.valueOf(userId) });
		try {
			if (c.moveToFirst()) {
				values.put("msgCount", c.getInt(0) + unread);
				db.update("t_youlin_last_message", values, "userId=?", new String[] { String.valueOf(userId) });
			} else {
				values.put("msgCount", unread);
				db.insert("t_youlin_last_message", null, values);
			}
		} finally {
			c.close();
		}
	}

	@Override
	public synchronized void logYouLinReceivedMessage(ArrayList<Message> list) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (Message m : list) {
				logMessage(m, m.getSender());
				logLastMessage(m, m.getSender(), m.getReceiver(), m.getSenderNick(), m.getSenderSex(),
						m.getSenderHeadPortrait(), m.isRead() ? 0 : 1);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public synchronized void logYouLinSentOutMessage(ArrayList<Message> list) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (Message m : list) {
				logMessage(m, m.getReceiver());
				logLastMessage(m, m.getReceiver(), m.getSender(), m.getReceiverNick(), null, null, 0);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int countAllUnReadedMessage() {
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT COUNT(*) FROM t_youlin_message WHERE isReaded=0", null);
			if (c.moveToFirst())
				return c.getInt(0);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return 0;
	}

	/**
	 * Marks the conversation's messages read.
	 * 
	 * @return how many were unread
	 */
	@Override
	public int updateUnReadMessageByUser(int userId) {
		try {
			ContentValues values = new ContentValues();
			values.put("isReaded", 1);
			return getDb().update("t_youlin_message", values, "attrUserId=? AND isReaded=0",
					new String[] { String.valueOf(userId) });
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return 0;
		}
	}

	/**
	 * Sets the conversation's unread count back to 0.
	 */
	@Override
	public int setUnReadMessageCountByUser(int userId) {
		try {
			ContentValues values = new ContentValues();
			values.put("msgCount", 0);
			return getDb().update("t_youlin_last_message", values, "userId=?",
					new String[] { String.valueOf(userId) });
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return 0;
		}
	}

	@Override
	public void deleteYouLinMessageByUserId(int userId) {
		try {
			getDb().delete("t_youlin_message", "attrUserId=?", new String[] { String.valueOf(userId) });
			getDb().delete("t_youlin_last_message", "userId=?", new String[] { String.valueOf(userId) });
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	@Override
	public void clearAllYouLinMessage() {
		try {
			getDb().delete("t_youlin_message", null, null);
			getDb().delete("t_youlin_last_message", null, null);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	@Override
	public void deleteYouLinMessage(int mid) {
		try {
			getDb().delete("t_youlin_message", "messageId=?", new String[] { String.valueOf(mid) });
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	/**
	 * Builds the conversation rows (t_youlin_last_message, added in version 15) from the stored
	 * messages, then records that it was done in the "message_record" setting.
	 */
	@Override
	public synchronized boolean importOldMessageRecord() {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			db.delete("t_youlin_last_message", null, null);
			db.execSQL("INSERT INTO t_youlin_last_message (userId, tUserId, nickName, gender, portrait, msgCount, lastTime, content) "
					+ "SELECT m.attrUserId, "
					+ "CASE WHEN m.senderId=m.attrUserId THEN m.receiverId ELSE m.senderId END, "
					+ "CASE WHEN m.senderId=m.attrUserId THEN m.senderNick ELSE m.receiverNick END, "
					+ "CASE WHEN m.senderId=m.attrUserId THEN m.herSex END, "
					+ "CASE WHEN m.senderId=m.attrUserId THEN m.herPic END, "
					+ "(SELECT COUNT(*) FROM t_youlin_message u WHERE u.attrUserId=m.attrUserId AND u.isReaded=0), "
					+ "m.sendTime, m.content FROM t_youlin_message m "
					+ "WHERE m.messageId IN (SELECT MAX(messageId) FROM t_youlin_message WHERE attrUserId IS NOT NULL GROUP BY attrUserId)");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return false;
		} finally {
			db.endTransaction();
		}
		addSetting("message_record", true);
		return true;
	}

	/**
	 * The DJ's messages used user id -1, now 1.
	 */
	@Override
	public synchronized void updateDJMessageUserId() {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			db.execSQL("UPDATE t_youlin_message SET senderId=? WHERE senderId=?", new Object[] { 1, -1 });
			db.execSQL("UPDATE t_youlin_message SET receiverId=? WHERE receiverId=?", new Object[] { 1, -1 });
			db.execSQL("UPDATE t_youlin_message SET attrUserId=? WHERE attrUserId=?", new Object[] { 1, -1 });
			db.execSQL("UPDATE t_youlin_last_message SET userId=? WHERE userId=?", new Object[] { 1, -1 });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return;
		} finally {
			db.endTransaction();
		}
		addSetting("update_dj_message_-1_to_1", true);
	}

	@Override
	public List<User> queryAllMessageRecordUsers() {
		List<User> users = new ArrayList<User>();
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT userId, nickName, portrait FROM t_youlin_last_message ORDER BY lastTime DESC, mId DESC", null);
			while (c.moveToNext()) {
				User user = new User();
				user.setUserId(c.getInt(0));
				user.setNickName(c.getString(1));
				user.setImage(c.getString(2));
				users.add(user);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return users;
	}

	/**
	 * The conversation with the user, newest first. Callers pass (user, pageSize, page) with
	 * pages counted from 1.
	 */
	@Override
	public List<Message> queryMessageRecordsByUser(User user, int pageSize, int page) {
		List<Message> messages = new ArrayList<Message>();
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT messageId, senderId, senderNick, receiverId, receiverNick, content, sendTime, "
					+ "msgType, extended, isReaded, herPic, herSex FROM t_youlin_message WHERE attrUserId=? "
					+ "ORDER BY messageId DESC LIMIT ? OFFSET ?", new String[] { String.valueOf(user.getUserId()),
					String.valueOf(pageSize), String.valueOf((page - 1) * pageSize) });
			while (c.moveToNext()) {
				Message m = new Message();
				m.setMessageId(c.getInt(0));
				m.setSender(c.getInt(1));
				m.setSenderNick(c.getString(2));
				m.setReceiver(c.getInt(3));
				m.setReceiverNick(c.getString(4));
				m.setContent(c.getString(5));
				m.setSendTime(c.getString(6));
				m.setMsgType(c.getInt(7));
				m.setExtended(c.getString(8));
				m.setRead(c.getInt(9) == 1);
				m.setSenderHeadPortrait(c.getString(10));
				m.setSenderSex(c.getString(11));
				messages.add(m);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return messages;
	}

	/**
	 * One message per conversation, the latest conversation first: the sender fields describe
	 * the other user and the unread count is the conversation's. Callers pass (pageSize, page)
	 * with pages counted from 1.
	 */
	@Override
	public List<Message> queryAllMessageRecordMessages(int pageSize, int page) {
		List<Message> messages = new ArrayList<Message>();
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT userId, nickName, gender, portrait, msgCount, lastTime, content "
					+ "FROM t_youlin_last_message ORDER BY lastTime DESC, mId DESC LIMIT ? OFFSET ?",
					new String[] { String.valueOf(pageSize), String.valueOf((page - 1) * pageSize) });
			while (c.moveToNext()) {
				Message m = new Message();
				m.setSender(c.getInt(0));
				m.setSenderNick(c.getString(1));
				m.setSenderSex(c.getString(2));
				m.setSenderHeadPortrait(c.getString(3));
				m.setUnReadNum(c.getInt(4));
				m.setRead(c.getInt(4) == 0);
				m.setSendTime(c.getString(5));
				m.setContent(c.getString(6));
				messages.add(m);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return messages;
	}

	// ---------------------------------------------------------------- privileges

	/**
	 * One record per type.
	 */
	@Override
	public synchronized void updatePrivilege(Privilege privilege) {
		try {
			ContentValues values = new ContentValues();
			values.put("sendTime", String.valueOf(privilege.getSendTime()));
			values.put("sendCount", privilege.getSendCount());
			values.put("type", privilege.getType());
			values.put("limitCount", privilege.getLimitCount());
			int rows = getDb().update("t_privilege_record", values, "type=?",
					new String[] { String.valueOf(privilege.getType()) });
			if (rows == 0)
				getDb().insert("t_privilege_record", null, values);
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
	}

	/**
	 * @return null when nothing of the type was sent yet
	 */
	@Override
	public Privilege queryPrivilege(int type) {
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT sendTime, sendCount, type, limitCount FROM t_privilege_record WHERE type=?",
					new String[] { String.valueOf(type) });
			if (c.moveToFirst()) {
				Privilege p = new Privilege();
				p.setSendTime(Long.parseLong(c.getString(0)));
				p.setSendCount(c.getInt(1));
				p.setType(c.getInt(2));
				p.setLimitCount(c.getInt(3));
				return p;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return null;
	}

	// ---------------------------------------------------------------- upload records

	/**
	 * Stores a new record (uId 0), which then gets its uId, or updates a stored one.
	 */
	@Override
	public synchronized boolean updateUploadRecord(UploadRecord uploadRecord) {
		try {
			ContentValues values = new ContentValues();
			PlayListItem item = uploadRecord.getPlayListItem();
			if (item != null) {
				values.put("trackId", item.getTrackId());
				values.put("title", item.getTitle());
				values.put("creator", item.getCreator());
				values.put("path", item.getLocalUrl());
			}
			values.put("totalSize", uploadRecord.getTotalSize());
			values.put("uploadedSize", uploadRecord.getUploadedSize());
			values.put("isDone", uploadRecord.getIsDone());
			values.put("rigthType", uploadRecord.getRightsType());
			values.put("uploadId", uploadRecord.getUploadId());
			if (uploadRecord.getuId() > 0) {
				return getDb().update("t_upload_record", values, "uId=?",
						new String[] { String.valueOf(uploadRecord.getuId()) }) > 0;
			}
			long uId = getDb().insert("t_upload_record", null, values);
			if (uId < 0)
				return false;
			uploadRecord.setuId((int) uId);
			return true;
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return false;
		}
	}

	@Override
	public boolean delUploadRecord(int uid) {
		try {
			return getDb().delete("t_upload_record", "uId=?", new String[] { String.valueOf(uid) }) > 0;
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return false;
		}
	}

	/**
	 * Callers pass the user id whose upload is paused: the record's uploaded size is saved under
	 * that user.
	 */
	@Override
	public boolean saveUploadedSize(UploadRecord uploadRecord, int userId) {
		try {
			ContentValues values = new ContentValues();
			values.put("uploadedSize", uploadRecord.getUploadedSize());
			values.put("userId", userId);
			return getDb().update("t_upload_record", values, "uId=?",
					new String[] { String.valueOf(uploadRecord.getuId()) }) > 0;
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
			return false;
		}
	}

	/**
	 * The records still to upload (waiting, paused or failed); a finished one stays stored but is
	 * not queued again.
	 */
	@Override
	public ArrayList<UploadRecord> queryUploadRecord() {
		ArrayList<UploadRecord> records = new ArrayList<UploadRecord>();
		Cursor c = null;
		try {
			c = getDb().rawQuery("SELECT uId, trackId, totalSize, uploadedSize, title, creator, path, isDone, rigthType, uploadId "
					+ "FROM t_upload_record WHERE IFNULL(isDone, 0)<>1 ORDER BY uId", null);
			while (c.moveToNext()) {
				UploadRecord record = new UploadRecord();
				record.setuId(c.getInt(0));
				PlayListItem item = new PlayListItem();
				item.setTrackId(c.getInt(1));
				item.setTitle(c.getString(4));
				item.setCreator(c.getString(5));
				item.setLocalUrl(c.getString(6));
				record.setPlayListItem(item);
				record.setTotalSize(c.getLong(2));
				record.setUploadedSize(c.getLong(3));
				record.setIsDone(c.getInt(7));
				record.setRightsType(c.getInt(8));
				record.setUploadId(c.getString(9));
				records.add(record);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		} finally {
			closeCursor(c);
		}
		return records;
	}
}

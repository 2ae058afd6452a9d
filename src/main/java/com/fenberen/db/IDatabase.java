package com.fenberen.db;

import android.database.sqlite.SQLiteDatabase;

import com.fenberen.model.Label;
import com.fenberen.model.Message;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.Privilege;
import com.fenberen.model.SyncOperationRecord;
import com.fenberen.model.UploadRecord;
import com.fenberen.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local storage for favorites, the buffer, labels, settings, failed-sync logs, YouLin messages,
 * privileges and upload records. Favorites and buffer share one column layout.
 */
public interface IDatabase {

    /**
     * 根据TrackId移除收藏表中指定歌曲
     * 
     * @param item 指定的歌曲 <tt>TrackId<tt>
     * @return 是否删除成功
     */
    public boolean removeItemFromFavoritesTable(PlayListItem item);
    
    /**
     * 判断歌曲是否已经在收藏表中
     * 
     * @param trackId 指定的歌曲 <tt>TrackId<tt>
     * @return 是否存在
     */
    public boolean isInFavorite(int trackId);

    /**
     * 加入歌曲到收藏表
     * 
     * @return 是否已经在收藏表中
     */
    public boolean addItemToFavoriteTable(PlayListItem item);

    /**
     * Favorite fail-log rows in t_favorite_local_fail_log carry only an operation, a trackId and a
     * time.
     */
    public List<SyncOperationRecord<PlayListItem>> queryClientFavoriteFailOperations();

    public void removeFavoriteOperationHistory(int trackId);

    public void clearFavoriteOperationTableData();

    public void logAddFavoriteOperation(int trackId);

    public void logRemoveFavoriteOperation(int trackId);

    /**
     * In t_label_local_fail_log, labelId and labelName are required but trackId may be NULL. A
     * label operation therefore need not name a track.
     */
    public List<SyncOperationRecord<Label>> queryClientLabelFailOperations();

    /**
     * The key is both labelId and labelName, not the id alone.
     */
    public void removeLabelOperationHistory(int labelId, String labelName);

    public void logAddLabelOperation(int id, int trackId, String labelName);

    public void logRemoveLabelOperation(int id, int trackId, String labelName);

    public void clearLabelOperationTableData();

    /**
     * 清空缓存中的所有歌曲
     */
    public void deleteAllFromBuffer();

    /**
     * 添加歌曲到本地收藏
     * 
     * @param item
     */
    public void addToFavorites(PlayListItem item);

    /**
     * 从本地收藏中删除该歌曲
     * 
     * @param item
     */
    public void removeFromFavorites(PlayListItem item);

    /**
     * 从缓存中删除该歌曲
     * 
     * @param item
     */
    public void removeFromBuffer(PlayListItem item);

    /**
     * 添加歌曲到缓存
     * 
     * @param item
     */
    public void addToBuffer(PlayListItem item);

    /**
     * 加载本地歌曲
     * 
     * @return
     */
    public PlayList loadLocalMusicPlayList(boolean bShowSysTracks);

    /**
     * 加载下载歌曲列表
     * 
     * @return
     */
    public PlayList loadDownloadedPlaylist(short listenType);

    /**
     * 加载下载失败歌曲列表
     * 
     * @return
     */
    public PlayList loadDownloadFailedPlaylist(short listenType);

    /**
     * 加载缓存
     * 
     * @return
     */
    public PlayList loadPlaylist(short listenType);

    /**
     * 添加服务器收藏记录添到本地
     * 
     * @param item
     */
    public void addServerFavItemToLocal(PlayListItem item);

    /**
     * 添加设置 boolean
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     */
    public void addSetting(String id, boolean value);

    /**
     * 添加设置 float
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     */
    public void addSetting(String id, float value);

    /**
     * 添加设置 int
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     */
    public void addSetting(String id, int value);

    /**
     * 添加设置 long
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     */
    public void addSetting(String id, long value);

    /**
     * 添加设置 String
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     */
    public void addSetting(String id, String value);

    /**
     * 查询设置 boolean
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     * @return
     */
    public boolean queryBooleanSetting(String id);

    /**
     * 查询设置 float
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     * @return
     */
    public float queryFloatSetting(String id);

    /**
     * 查询设置 int
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     * @return
     */
    public int queryIntSetting(String id);

    /**
     * 查询设置 long
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     * @return
     */
    public long queryLongSetting(String id);

    /**
     * 查询设置 String
     * 
     * @param id
     *            DatabaseConst 中SETTING_ID
     * @return
     */
    public String queryStringSetting(String id);

    /**
     * 从收藏中随机取一首歌曲
     * 
     * @return
     */
    public PlayListItem queryRandomFromFavorites();

    /**
     * 从缓存中随机取一首歌曲
     * 
     * @return
     */
    public PlayListItem queryRandomFromBuffer();

    /**
     * 关闭数据库连接
     * 
     * @param db
     */
    public void dbClose(SQLiteDatabase db);

    /**
     * 根据过滤条件和歌手从本地歌曲中取相应的歌曲
     * 
     * @param keyword
     * @param singer
     * @param listenType
     * @return
     */
    public PlayList queryFromLocalMusic(String keyword, String singer,
            int listenType);

    /**
     * 根据过滤条件和歌手从本地收藏中取相应的歌曲
     * 
     * @param keyword
     * @param singer
     * @param listenType
     * @return
     */
    public PlayList queryFromFavoritesOrBuffer(String keyword, String singer,
            int listenType);

    /**
     * 根据过滤条件和歌手从收藏库中查询
     * 
     * @param filterKey
     * @param singer
     * @return
     */
    public PlayList queryLocalPlayList(String filterKey, String singer);

    public Map<Label, PlayList> getMLableBuffer();
    
    /**
     * t_label.labelName is NOT NULL UNIQUE, so the schema rejects a null name or a name already
     * used. labelId is assigned by AUTOINCREMENT.
     */
    public int addLabel(String labelName);

    public void updateRemoveFavoriteBuffer(PlayListItem item);

    public void clearLabelBuffer();


    public PlayListItem queryFromFavorites(int trackId);

    public PlayListItem queryFromBuffer(int trackId);

    public void updateAddFavoriteBuffer(PlayListItem item);

    /**
     * t_favorites_labels is keyed on (trackId, labelId), so the same track cannot be linked to the
     * same label twice.
     */
    public boolean addSongToLabelDB(int currentLabelId, PlayListItem item);

    public int addPlayListItemToMLableBuffer(int currentLabelId, PlayListItem item, int order);

    /**
     * removeFromLabel(int) takes a track out of every label; removeFromLabel(String) empties the
     * label of that name.
     */
    public void removeFromLabel(int trackId);

    public void removeFromLabel(String labelName);

    public void removeLabel(int labelId);

    public void removeLabel(String labelName);

    public void clearLabelTableData();

    public PlayList getPlayListByLabelIdFromBuffer(int labelId, String order);

    public boolean delSongByLabelIdDB(int labelId, PlayListItem item);

    public int updateLabel(int labelId, int labelCount, String newLabelName);

    public void clearFavoriteLabelTableData();

    public List<Map<String, Object>> queryLabelSongNotExist(int labelId,
            int trackId);

    public List<Map<String, Object>> queryLabel();
    
	public int delSongByLabelId(int currentLabelId, PlayListItem mItem);
	
    public void updateDJMessageUserId();
	/**
	 * Unread state comes from t_youlin_message.isReaded, which defaults to 0 for rows that never
	 * set it.
	 */
	public int countAllUnReadedMessage();
	public int updateUnReadMessageByUser(int userId);
	public int setUnReadMessageCountByUser(int userId);
	public void deleteYouLinMessageByUserId(int userId);
	
	public void updatePrivilege(Privilege privilege);
	/**
	 * type matches the type column of t_privilege_record. That table also stores sendCount and
	 * limitCount per record.
	 */
	public Privilege queryPrivilege(int type);
	
    public void clearAllYouLinMessage();
    public void deleteYouLinMessage(int mid);
    public boolean importOldMessageRecord();
    public  List<User> queryAllMessageRecordUsers();
    /**
     * page and pageSize split the results into pages. pageSize is the number of messages per page.
     */
    public List<Message> queryMessageRecordsByUser(User user, int page, int pageSize);
    public List<Message> queryAllMessageRecordMessages(int page, int pageSize);
    public void logYouLinReceivedMessage(ArrayList<Message> list);
    public void logYouLinSentOutMessage(ArrayList<Message> list);
    
    public int[] getTrackIdsByLabel(Label label);
    
    /**
     * trackId is UNIQUE in t_favorites, so a Set loses no entries.
     */
    public Set<Integer> getFavoriteTrackIds();
    
    public boolean updateUploadRecord(UploadRecord uploadRecord);
    /**
     * uid is the AUTOINCREMENT uId of t_upload_record, not the trackId.
     */
    public boolean delUploadRecord(int uid);
    public boolean saveUploadedSize(UploadRecord uploadRecord, int userId);
    public ArrayList<UploadRecord> queryUploadRecord();
}

package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.model.HotRadio;
import com.fenberen.model.LiveInfo;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.TopRadio;
import com.fenberen.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every network call here declares both IOException and iMusicException, so callers must handle a
 * transport failure and the application exception as separate cases. Only getRadioTotalNum
 * declares neither.
 */
public interface IRadioApi {

    ArrayList<HotRadio> queryHotRadioMenu(int userId) throws IOException, iMusicException;

    /**
     * The page and pageSize parameters page the results. Rows come back as untyped maps, so callers
     * read each field by key and cast it from Object.
     */
    ArrayList<HashMap<String, Object>> queryHomePRadioList(int userId, int type, int page, int pageSize) throws IOException, iMusicException;

    ArrayList<HashMap<String, Object>> queryHomeUserList(int userId, int type, int page, int pageSize) throws IOException, iMusicException;

    ArrayList<TopRadio> queryRadioTopList(int userId, int topType, int page, int pageSize) throws IOException, iMusicException;

    /**
     * GetHomeModules and GetHomeModulesAsync share one parameter list and return type. Despite its
     * name, the Async variant still hands the list back as the method's result.
     */
    ArrayList<HashMap<String, Object>> GetHomeModules(int userId, String clientType, String version, String deviceType) throws IOException, iMusicException;

    ArrayList<HashMap<String, Object>> GetHomeModulesAsync(int userId, String clientType, String version, String deviceType) throws IOException, iMusicException;

    /**
     * queryRadioList and GetLiveRadios take identical parameters. Keep the order (userId,
     * type, page, page size) when switching from one to the other.
     */
    ArrayList<RadioInfo> queryRadioList(int userId, int radioType, int page, int pageSize) throws IOException, iMusicException;

    ArrayList<RadioInfo> GetLiveRadios(int userId, int sort, int start, int size) throws IOException, iMusicException;

    /**
     * Takes userId first, as the two-argument queryRadioInfo does, but returns a
     * PlayListItem instead of a RadioInfo.
     */
    PlayListItem queryTrackInfo(int userId, int trackId) throws IOException, iMusicException;

    /**
     * 获取电台歌曲
     * @param userId        用户ID
     * @param radioId       电台ID
     * @return              返回歌曲信息
     */
    RadioInfo queryRadioInfo(int userId, int radioId) throws IOException, iMusicException;

    /**
     * The two-argument overload with start and size added for paging.
     */
    RadioInfo queryRadioInfo(int userId, int radioId, int start, int size) throws IOException, iMusicException;

    /**
     * Returns a single RadioInfo rather than a list, even though it takes start and size.
     */
    RadioInfo queryGuessYouLike(int userId, int start, int size, int returnAnno) throws IOException, iMusicException;

    /**
     * Declares no checked exceptions, so an implementation cannot surface an IOException through
     * this method.
     */
    int getRadioTotalNum();

    /**
     * 获取电台评论
     */
    ArrayList<HashMap<String, Object>> getComment(int userId, int radioId, int type, int start, int size) throws IOException, iMusicException;

    /**
     * A false result and a thrown exception are separate outcomes, and callers should handle both.
     */
    boolean deleteComment(int commentId)throws IOException, iMusicException;

    LiveInfo requestLive(int userId, int radioId, int type) throws IOException, iMusicException;

    /**
     * Takes the same parameters as getComment.
     */
    ArrayList<HashMap<String, Object>> getCommentsById(int userId, int radioId, int type, int start, int size) throws IOException, iMusicException;

    ArrayList<User> QueryActionsByRadioId(int userId, int radioId, int page, int pageSize)throws IOException, iMusicException;
    /**
     * 查询电台动作
     * @param userId  用户ID
     * @param radioId 电台ID
     * @param type    0: 喜欢 ， 1：听过
     * @param start   开始位置
     * @param rows    条数
     */
    ArrayList<HashMap<String, Object>> queryRadioAction(int userId, int radioId, int type, int start, int rows) throws IOException, iMusicException;
}

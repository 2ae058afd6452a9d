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
     * The start and count parameters page the results. Rows come back as untyped maps, so callers
     * read each field by key and cast it from Object.
     */
    ArrayList<HashMap<String, Object>> queryHomePRadioList(int userId, int start, int count, int type) throws IOException, iMusicException;

    ArrayList<HashMap<String, Object>> queryHomeUserList(int userId, int start, int count, int type) throws IOException, iMusicException;

    ArrayList<TopRadio> queryRadioTopList(int radioId, int start, int count, int type) throws IOException, iMusicException;

    /**
     * GetHomeModules and GetHomeModulesAsync share one parameter list and return type. Despite its
     * name, the Async variant still hands the list back as the method's result.
     */
    ArrayList<HashMap<String, Object>> GetHomeModules(int cityId, String version, String token, String sdkVersion) throws IOException, iMusicException;

    ArrayList<HashMap<String, Object>> GetHomeModulesAsync(int cityId, String version, String token, String sdkVersion) throws IOException, iMusicException;

    /**
     * queryRadioList and GetLiveRadios take identical parameters. Keep the order (categoryId,
     * start, count, radioType) when switching from one to the other.
     */
    ArrayList<RadioInfo> queryRadioList(int categoryId, int start, int count, int radioType) throws IOException, iMusicException;

    ArrayList<RadioInfo> GetLiveRadios(int categoryId, int start, int count, int radioType) throws IOException, iMusicException;

    /**
     * Takes the same (radioId, trackId) pair as the two-argument queryRadioInfo but returns a
     * PlayListItem instead of a RadioInfo.
     */
    PlayListItem queryTrackInfo(int radioId, int trackId) throws IOException, iMusicException;

    /**
     * 获取电台歌曲
     * @param radioId       电台ID
     * @param trackId       歌曲ID
     * @return              返回歌曲信息
     */
    RadioInfo queryRadioInfo(int radioId, int trackId) throws IOException, iMusicException;

    /**
     * This overload starts with userId, not radioId. Passing arguments in the two-argument order
     * shifts every value by one position.
     */
    RadioInfo queryRadioInfo(int userId, int radioId, int trackId, int type) throws IOException, iMusicException;

    /**
     * Returns a single RadioInfo rather than a list, even though it takes start and count.
     */
    RadioInfo queryGuessYouLike(int userId, int feature, int start, int count) throws IOException, iMusicException;

    /**
     * Declares no checked exceptions, so an implementation cannot surface an IOException through
     * this method.
     */
    int getRadioTotalNum();

    /**
     * 获取电台评论
     */
    ArrayList<HashMap<String, Object>> getComment(int userId, int commentId, int radioId, int start, int rows) throws IOException, iMusicException;

    /**
     * A false result and a thrown exception are separate outcomes, and callers should handle both.
     */
    boolean deleteComment(int commentId)throws IOException, iMusicException;

    /**
     * Takes a start offset but no row count, unlike the other paged calls here.
     */
    LiveInfo requestLive(int userId, int liveId, int start) throws IOException, iMusicException;

    /**
     * Uses the same comment and radio ids as getComment, but drops userId and adds a trailing
     * type.
     */
    ArrayList<HashMap<String, Object>> getCommentsById(int commentId, int radioId, int start, int rows, int type) throws IOException, iMusicException;

    ArrayList<User> QueryActionsByRadioId(int radioId, int actionType, int start, int rows)throws IOException, iMusicException;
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

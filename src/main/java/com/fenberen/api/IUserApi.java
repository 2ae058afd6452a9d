package com.fenberen.api;

import com.fenberen.iMusicException;
import com.fenberen.live.model.LiveUser;
import com.fenberen.model.Account;
import com.fenberen.model.Dynamic;
import com.fenberen.model.Feedback;
import com.fenberen.model.FeedbackRes;
import com.fenberen.model.Friend;
import com.fenberen.model.GiftInfo;
import com.fenberen.model.HonourList;
import com.fenberen.model.Label;
import com.fenberen.model.Location;
import com.fenberen.model.LoginInfo;
import com.fenberen.model.Message;
import com.fenberen.model.MyTast;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.ShareItem;
import com.fenberen.model.SyncOperationRecord;
import com.fenberen.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * IOException covers transport failure and iMusicException covers errors raised by the service.
 * Boolean results are a third outcome, distinct from both.
 */
public interface IUserApi {

    /**
     * login is overloaded by argument count. One String is a device id, and two Strings are a
     * username and password. login2 takes a third-party id and type, then the IMSI.
     */
    User login(String deviceId) throws IOException, iMusicException;

    User login(String username, String password) throws IOException, iMusicException;

    User login2(String weiboId, String weiboType, String imsi) throws IOException, iMusicException;

    /**
     * Returns a boolean, while modifyNickName and modifyMobileNumber return an int.
     */
    boolean saveUserInfo(User user) throws IOException, iMusicException;

    /**
     * Returns an int rather than a boolean, unlike most update calls in this interface.
     */
    int modifyNickName(String nickName) throws IOException, iMusicException;

    int modifyMobileNumber(String mobile) throws IOException, iMusicException;

    LoginInfo queryLoginPageInfo() throws IOException, iMusicException;

    User queryUserInfoById(int userId) throws IOException, iMusicException;

    /**
     * liveId is a short, so an int must be cast before passing it. Values outside -32768..32767
     * wrap: 40000 becomes -25536. The same applies to the short giftId and type of queryGiftInfo.
     */
    LiveUser queryUserByLiveId(int radioId, short liveId) throws IOException, iMusicException;

    /**
     * Returns a String result, unlike saveUserInfo, which reports only a boolean.
     */
    String saveUserPortrait(int userId, String oldURL, String smallPic, String bigPic) throws IOException, iMusicException;

    /**
     * 添加关注
     * @param sourceId  当前用户的Id
     * @param targetId  要关注的用户的Id
     */
    boolean follow(int sourceId, int targetId) throws IOException, iMusicException;

    /**
     * 取消关注
     * @param sourceId  当前用户的Id
     * @param targetId  要取关的用户的Id
     */
    boolean unfollow(int sourceId, int targetId) throws IOException, iMusicException;

    /**
     * 获取好友动态列表
     * @param userId    用户Id
     * @param offset    开始
     * @param pageSize  条数
     */
    ArrayList<Dynamic> queryFriendDynamic(int userId, int offset, int pageSize) throws IOException, iMusicException;

    /**
     * 获取所有好友动态
     * @param userId    用户Id
     * @param offset    开始
     * @param pageSize  条数
     */
    ArrayList<Dynamic> queryAllDynamic(int userId, int offset, int pageSize) throws IOException, iMusicException;

    /**
     * 选择位置信息
     * @param locationId    位置信息id
     */
    boolean settingLocation(int locationId) throws IOException, iMusicException;

    /**
     * 获取用户的动态列表
     * @param userId    用户id
     * @param tUserId   目标用户id
     * @param page      页码
     * @param pageSize  条数
     */
    ArrayList<Dynamic> queryDynamicByUserId(int userId, int tUserId, int page, int pageSize) throws IOException, iMusicException;

    /**
     * 获取粉丝列表
     * @param userId    用户Id
     * @param offset    开始
     * @param pageSize  条数
     */
    ArrayList<Friend> queryFans(int userId, int offset, int pageSize) throws IOException, iMusicException;

    /**
     * 获取关注列表
     * @param userId    用户Id
     * @param offset    开始
     * @param pageSize  条数
     */
    ArrayList<Friend> queryFollowers(int userId, int offset, int pageSize) throws IOException, iMusicException;

    /**
     * 查询绑定的外部平台账户
     */
    ArrayList<Account> queryBindingAccount() throws IOException, iMusicException;

    /**
     * 绑定外部平台账户
     */
    boolean bindingAccount(Account account)throws IOException, iMusicException;

    /**
     * 获取任务列表
     */
    ArrayList<MyTast> queryMyTast(int userId) throws IOException, iMusicException;

    /**
     * 关注用户/取消关注用户
     * @param userId    目标用户id
     * @param actionId  动作
     */
    boolean care(int userId,int actionId) throws IOException, iMusicException;

    /**
     * 用户签到
     * @param userId    用户Id
     * @param type      动作
     */
    boolean userSignIn(int userId, int type) throws IOException, iMusicException;

    /**
     * 点赞
     */
    int praising(int userId, int tUserId, int type)throws IOException, iMusicException;

    /**
     * 我要反馈
     */
    FeedbackRes feedback(Feedback feedback)throws IOException, iMusicException;


    /**
     * 添加黑名单
     * @param userId    用户Id
     * @param fUserId    我得关注列表中的Id
     */
    boolean setIntoBlackList(int userId, int fUserId, int type) throws IOException, iMusicException ;

    /**
     * 获取黑名单
     */
    ArrayList<User> getBlackList(int userId,int offset,int pageSize) throws IOException, iMusicException ;

    /**
     *  我要反馈 获取建议列表
     */
    ArrayList<ArrayList<ShareItem>> queryFeedbackSession(int userId, String cellId, Location location, double range, int lastUid, int page, int pageSize)
            throws IOException, iMusicException;

    /**
     * 举报不良信息
     */
    boolean reportBadMessage(int radioId, int userId, int tUserId, int type, String content) throws IOException, iMusicException;

    /**
     * 消息设置 获取消息通知列表
     */
    ArrayList<Message> queryMessages(int userId) throws IOException, iMusicException;

    /**
     * 查询荣誉信息
     */
    void queryHonourInfo(int userId,int honourId) throws IOException, iMusicException;

    /**
     * 用户荣誉中心 查询荣誉中心列表
     */
    HonourList queryHonourList(int userId,int tUserId, int page, int pageSize) throws IOException, iMusicException;

    /**
     * 用户 修改密码 发送手机验证码
     */
    boolean findUserPsw(String email)throws IOException, iMusicException;

    /**
     * 查询音乐标签
     */
    String[] queryMusicTag(int trackId)throws IOException, iMusicException;

    /**
     * 批量更新音乐标签
     */
    boolean batchUpdateServerTag(String[] addedTrack, String[] addedTag, String[] deletedTrack, String[] deletedTag)throws IOException, iMusicException;

    /**
     * 批量删除音乐标签
     */
    boolean removeMusicTag(int[] trackId, String[] tagName, int[] tagId)throws IOException, iMusicException;

    /**
     * 添加音乐标签
     */
    boolean addMusicTag(int[] trackId, String[] tagName, int[] tagId)throws IOException, iMusicException;

    /**
     * 查询用户打赏礼物列表
     */
    ArrayList<HashMap<String,Object>> queryGifts(int userId, int sort, int type, int page, int pageSize)
            throws IOException, iMusicException;

    /**
     * 查询用户收藏的声音
     */
    PlayList queryFavorite(int page, int pageSize, boolean retLrc) throws IOException, iMusicException;
    /**
     * 添加声音到收藏夹
     */
    boolean addToFavorite(int trackId) throws IOException, iMusicException;

    /**
     * 从收藏夹中删除声音
     */
    boolean removeFromFavorite(int trackId) throws IOException, iMusicException;

    /**
     * 修改设为默认荣誉
     */
    boolean SetDefaultHonour(int userId, int honourId) throws IOException, iMusicException;

    /**
     * 增量同步用户的订阅。
     */
    ArrayList<SyncOperationRecord<Label>> queryServerTagIncrement() throws IOException, iMusicException;

    /**
     * 增量同步用户的专辑、电台、单曲。
     */
    ArrayList<SyncOperationRecord<PlayListItem>> queryServerFavoriteIncrement() throws IOException, iMusicException;

    /**
     * 批量更新服务器收藏。
     */
    boolean batchUpdateServerFavorite(Integer[] addedTrackId, Integer[] deletedTrackId) throws IOException, iMusicException;

    boolean isFollowed(int userId, int followId) throws IOException, iMusicException;

    /**
     * 发送私信
     */
    boolean sendMessage(String param) throws IOException, iMusicException;

    /**
     * 发送礼物
     */
    boolean sendGifts(int userId, int tUserId, int type, int giftId, String msg) throws IOException, iMusicException;

    /**
     * 获取用户打赏
     */
    public GiftInfo queryGiftInfo(short giftId, int userId, short type) throws IOException, iMusicException;

    /**
     * 获取用户战绩
     * @param type  1:我接受的 2:赠送的
     */
    ArrayList<HashMap<String, Object>> queryUserGifts(int userId, int tUserId, int type, int page, int pageSize)
            throws IOException, iMusicException;

    /**
     * 批量查询用户
     */
    ArrayList<User> queryUsersByUserIds(String userIds) throws IOException, iMusicException;

    ArrayList<User> queryUser(int userId, String nickName, int page, int pageSize) throws IOException, iMusicException;

    ArrayList<HashMap<String, Object>> queryUserScoreDetails(int userId, int offset, int pageSize) throws IOException, iMusicException;

    ArrayList<User> queryLRadioSeats(int userId, int radioId, int pageSize) throws IOException, iMusicException;

    ArrayList<User> queryLRadioAudiences(int userId, int sort, int radioId, int page, int pageSize)throws IOException, iMusicException;
    /**
     * 获取电台人脉（最近来访）
     *
     * @param userId   用户ID
     * @param page     页码
     * @param pageSize 条数
     * @param type     1:最近来访 2:我关注的用户  3:关注我的用户  4:相互关注
     * @param radioId  电台ID
     */
    ArrayList<User> queryResentVisitor(int userId, int page, int pageSize, int type, int radioId) throws IOException, iMusicException;
}

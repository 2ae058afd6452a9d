/*
 * Converts server JSON responses into the app's model objects and into list-of-map rows for
 * display, and turns radios and local tracks back into JSON. Every method is static, and most read
 * a field only when it is present and non-null. Where each try block sits decides what a failure
 * costs: some list parsers skip the bad element, some stop and return what they have, and some
 * return null for the whole list. Radio parsing nests: parseRadioInfo and parsePersonalRadioInfo
 * call parsePlayList, which calls parsePlayListItem for each track, and that method checks a
 * favorite-track id set loaded lazily from the database into a static field. Several parsers also
 * call the iMusicApplication singleton for settings, network status, the emoticon map or UI
 * actions, so they need that singleton to be ready.
 */
package com.fenberen.util;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.iMusicException;
import com.fenberen.model.Account;
import com.fenberen.model.AdvItem;
import com.fenberen.model.ClientVersion;
import com.fenberen.model.Dynamic;
import com.fenberen.model.ExtRadios;
import com.fenberen.model.Feedback;
import com.fenberen.model.Friend;
import com.fenberen.model.Honour;
import com.fenberen.model.HotRadio;
import com.fenberen.model.ImageItem;
import com.fenberen.model.LiveInfo;
import com.fenberen.model.Location;
import com.fenberen.model.Login;
import com.fenberen.model.Message;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.model.RadioItem;
import com.fenberen.model.SystemProperties;
import com.fenberen.model.TopRadio;
import com.fenberen.model.User;
import com.fenberen.model.UserAction;
import com.fenberen.model.WelcomeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPaser {

    /**
     * Favorite track ids shared by every parsePlayListItem call; it stays null until
     * getFavTrackIdSet first loads it from the database, and once it holds a non-null set the
     * shown code reuses that set instead of reloading it.
     */
    private static Set<Integer> favTrackIdSet = null;

    /**
     * Builds a User from one user object. The User is created before any field is read, so a
     * failure part way through (for example a non-numeric "EXP") is logged and the caller still
     * gets a partly filled User holding only the fields read before the failing one. A missing
     * "UserId" therefore yields a User with nothing set rather than null.
     */
    public static User parseUser(JSONObject obj) {
        User user = null;
        try {
            user = new User();
            user.setUserId(obj.getInt("UserId"));
            if (!obj.isNull("NickName")) {
                String nick = obj.getString("NickName");

                // A nickname beginning with the fixed prefix literal is cleared to an empty
                // string; parseFriend2 later turns empty nicknames back into that prefix followed
                // by the user id.
                if (nick != null && nick.startsWith("用户")) {
                    nick = "";
                }

                user.setNickName(nick);
            }
            if (!obj.isNull("UserName")) {
                user.setUserName(obj.getString("UserName"));
            }
            if (!obj.isNull("UserPhoneNum")) {
                String mobileNumber = obj.getString("UserPhoneNum");
                if (mobileNumber != null)
                    user.setMobileNumber(mobileNumber);
            }
            if (!obj.isNull("Interest")) {
                user.setInterest(obj.getString("Interest") == null ? "" : obj.getString("Interest"));
            }
            if (!obj.isNull("Sex")) {
                // An empty string or "0" maps to 0 and any other text, such as "1" or "2", maps to
                // 1; a present but non-string value still goes through getString.
                if (obj.getString("Sex").equals("") || obj.getString("Sex").equals("0")) {
                    user.setSex((byte) 0);
                } else {
                    user.setSex((byte) 1);
                }
            }
            if (!obj.isNull("Birthday")) {
                user.setBirthday(obj.getString("Birthday") == null ? "" : obj.getString("Birthday"));
            }
            if (!obj.isNull("City")) {
                user.setCity(obj.getString("City") == null ? "" : obj.getString("City"));
            }
            if (!obj.isNull("Signing")) {
                user.setSigning(obj.getString("Signing") == null ? "" : obj.getString("Signing"));
            }
            if (!obj.isNull("HeadPortrait")) {
                user.setImage(obj.getString("HeadPortrait") == null ? "0" : obj.getString("HeadPortrait"));// 头像url
            }
            if (!obj.isNull("IsThirdPartyLogin")) {
                // Any non-zero integer counts as a third-party login; a non-integer value throws
                // here and leaves every later field unset.
                user.setThirdPartyLogin((obj.getInt("IsThirdPartyLogin") == 0) ? false : true);
            }
            if (!obj.isNull("SessionId")) {
                user.setSessionId(obj.getString("SessionId"));
            }
            if (!obj.isNull("EXP")) {
                user.setExp(obj.getInt("EXP"));
            }
            if (!obj.isNull("Level")) {
                user.setLevel(obj.getInt("Level"));
            }
            if (!obj.isNull("Flowers")) {
                user.setFlowers(obj.getInt("Flowers"));
            }
            if (!obj.isNull("Eggs")) {
                user.setEggs(obj.getInt("Eggs"));
            }
            if (!obj.isNull("UserScore")) {
                // The server's "UserScore" value is stored as the user's money.
                user.setMoney(obj.getInt("UserScore"));
            }
            // A non-empty "Tips" string is passed to the application singleton while parsing, so
            // every response parsed through here that carries Tips reaches
            // whenLoginShowFollowerTips, including calls from parseFriend2.
            if (!obj.isNull("Tips") && obj.getString("Tips").length() > 0) {
                iMusicApplication.getInstance().whenLoginShowFollowerTips(obj.getString("Tips"));
            }

            if (!obj.isNull("RVIL")) {// 标记是否可以录制正反声音
                user.setVoiceLimit(obj.getInt("RVIL"));
            }
            if (!obj.isNull("HonourCount")) {
                user.setHonourCount(obj.getInt("HonourCount"));
            }
            if (!obj.isNull("ThirdPartyId")) {// 第三方登陆id
                user.setOtherCountId(obj.getString("ThirdPartyId"));
            }
            if (!obj.isNull("ThirdPartyType")) {// 第三方登陆来源
                // When "ThirdPartyType" is absent the type defaults to the string "0", so a parse
                // that reaches this point leaves a non-null type.
                user.setOtherCountType(obj.getString("ThirdPartyType"));
            } else {
                user.setOtherCountType("0");
            }
            // The flag is true only for the integer 1; an absent key, JSON null or any other
            // integer all give false.
            if (!obj.isNull("LF")) {
                // 0 标识无绑定手机 1 标识已绑定
                if (obj.getInt("LF") == 1) {
                    user.setLF(true);
                } else {
                    user.setLF(false);
                }
            } else {
                user.setLF(false);
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
        }
        return user;
    }

    /**
     * Parses the "Friends" array into Friend objects that wrap a parseUser result and add online
     * state, score, star and title. The whole loop sits inside one try, so a missing "Friends" key
     * or a single bad element (for instance one without "Score") discards every friend and the
     * method returns null.
     */
    public static ArrayList<Friend> parseFriend2(JSONObject obj) {
        ArrayList<Friend> friends = new ArrayList<Friend>();
        try {
            JSONArray jArray = obj.getJSONArray("Friends");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject friendObj = jArray.getJSONObject(i);

                Friend friend = new Friend();
                User user = parseUser(friendObj);
                // Gives a display name to users whose nickname parseUser left unset or blanked:
                // user 42 with an empty nickname becomes the fixed prefix followed by "42".
                if (user.getNickName() == null || user.getNickName().length() == 0) {
                    user.setNickName("用户" + user.getUserId());
                }
                // Applies the same empty-or-"0" sex mapping as parseUser to the friend's "Sex"
                // value.
                if (!friendObj.isNull("Sex")) {
                    if (friendObj.getString("Sex").equals("") || friendObj.getString("Sex").equals("0")) {
                        user.setSex((byte) 0);
                    } else {
                        user.setSex((byte) 1);
                    }
                }

                friend.setUser(user);
                // The key here is the lowercase "isOnline" and it is required: only a value
                // reading "1" marks the friend online, and a missing key throws and empties the
                // whole result to null.
                if ("1".equals(friendObj.getString("isOnline"))) {
                    friend.setOnline(true);
                } else {
                    friend.setOnline(false);
                }
                // "Score", "Star" and "Title" are required; "Distance" is optional and keeps the
                // Friend's default when absent.
                friend.setScore(friendObj.getDouble("Score"));
                friend.setStar(friendObj.getInt("Star"));
                friend.setTitle(friendObj.getString("Title"));
                if (!friendObj.isNull("Distance")) {
                    friend.setDistance(friendObj.getInt("Distance"));
                }
                friends.add(friend);
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
            return null;
        }

        return friends;
    }

    /**
     * Converts a radio array into a RadioInfo array. Each element has its own try, so a bad
     * element (not an object, no "RadioId" or "Title", or a non-numeric id) is logged with its
     * index and skipped while later elements still load. An empty input yields an empty array.
     */
    public static RadioInfo[] parseRadioInfoList(JSONArray radioList) {
        List<RadioInfo> infoList = new ArrayList<RadioInfo>();
        for (int i = 0; i < radioList.length(); i++) {
            RadioInfo info = new RadioInfo();
            try {
                JSONObject radioObj = (JSONObject) radioList.get(i);
                // The id is read as text and converted with Integer.valueOf, so text such as "abc"
                // throws and drops only this element.
                info.setRadioId(Integer.valueOf(radioObj.getString("RadioId")));
                info.setTitle(radioObj.getString("Title"));

                String allimgs = null;
                if (!radioObj.isNull("Image")) {
                    allimgs = radioObj.getString("Image");
                }

                // "Image" holds pipe-separated URLs: the first becomes the small image and the
                // last the big one, so "s.jpg|m.jpg|b.jpg" gives small s.jpg and big b.jpg, and a
                // single URL serves as both. An empty string sets neither.
                if (allimgs != null && allimgs.length() > 0) {
                    String imgs[] = allimgs.split("\\|");
                    if (imgs != null && imgs.length > 0) {
                        info.setSmallImageUrl(imgs[0]);
                        info.setBigImageUrl(imgs[imgs.length - 1]);
                    }
                }
                if (!radioObj.isNull("IsLive")) {
                    info.setIsLive(radioObj.getInt("IsLive"));
                }
                if (!radioObj.isNull("StartLiveTime")) {
                    info.setStartLiveTime(radioObj.getString("StartLiveTime"));
                }
                if (!radioObj.isNull("AudienceCount")) {
                    info.setAudienceCount(radioObj.getInt("AudienceCount"));
                }
                if (!radioObj.isNull("AudienceLimit")) {
                    info.setAudienceLimit(radioObj.getInt("AudienceLimit"));
                }
                if (!radioObj.isNull("VoiceUrl")) {
                    info.setVoiceUrl(radioObj.getString("VoiceUrl"));
                }
                if (!radioObj.isNull("VoiceLen")) {
                    info.setVoiceLen(radioObj.getInt("VoiceLen"));
                }
                if (!radioObj.isNull("Singer")) {
                    info.setSinger(radioObj.getString("Singer"));
                }
                // The unsplit "Image" text is also kept whole as the full image URL, next to the
                // two URLs picked from it.
                if (!radioObj.isNull("Image")) {
                    info.setFullImageUrl(radioObj.getString("Image"));
                }
                if (!radioObj.isNull("Annotation")) {
                    info.setAnnotation(radioObj.getString("Annotation"));
                }
                // A present but non-integer "NewFlag" falls back to 0 in its own try instead of
                // dropping the radio.
                if (!radioObj.isNull("NewFlag")) {
                    try {
                        info.setNewFlag(radioObj.getInt("NewFlag"));
                    } catch (Exception e) {
                        info.setNewFlag(0);
                    }
                }
                infoList.add(info);
            } catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "", e);
            }
        }
        return infoList.toArray(new RadioInfo[] {});
    }

    /**
     * Parses radios that carry creator details, counts and state into an ArrayList of RadioInfo.
     * Unlike parseRadioInfoList, most keys are required here: separate "SmallImage" and
     * "BigImage", creator id, image and name, score, top and down votes, play and favorite counts,
     * permission, play mode, state, "CommentCount", "Info" and "Annotation". Any one missing drops
     * that element, which is logged, while the other elements still load.
     */
    public static ArrayList<RadioInfo> parsePersonalRadioInfoList(JSONArray radioList) {
        ArrayList<RadioInfo> infoList = new ArrayList<RadioInfo>();
        for (int i = 0; i < radioList.length(); i++) {
            RadioInfo info = new RadioInfo();
            try {
                JSONObject radioObj = (JSONObject) radioList.get(i);
                info.setRadioId(Integer.valueOf(radioObj.getString("RadioId")));
                info.setTitle(radioObj.getString("Title"));
                info.setSmallImageUrl(radioObj.getString("SmallImage"));
                info.setBigImageUrl(radioObj.getString("BigImage"));
                info.setCreatorId(radioObj.getInt("Creator"));
                info.setCreatorImage(radioObj.getString("CreatorImage"));
                info.setCreatorName(radioObj.getString("CreatorName"));
                info.setScore(radioObj.getInt("Score"));
                info.setTop(radioObj.getInt("Top"));
                info.setDown(radioObj.getInt("Down"));
                // "Playtimes" feeds both popularity and the play count, so radios parsed here
                // carry the same value in both.
                info.setPopularity(radioObj.getInt("Playtimes"));
                info.setUpdateTime(radioObj.getString("Updatetime"));
                info.setPlaytimes(radioObj.getInt("Playtimes"));
                info.setFavortimes(radioObj.getInt("Favortimes"));
                info.setPermission(radioObj.getInt("Permission"));
                info.setPlaymode(radioObj.getInt("Playmode"));
                info.setState(radioObj.getInt("State"));
                info.setComment(radioObj.getInt("CommentCount"));
                info.setInfo(radioObj.getString("Info"));
                info.setAnnotation(radioObj.getString("Annotation"));
                if (!radioObj.isNull("CreatorGender")) {
                    // "0" gives 0 and anything else gives 1; unlike the sex rule in parseUser, an
                    // empty string here gives 1.
                    if (radioObj.getString("CreatorGender").equalsIgnoreCase("0")) {
                        info.setCreatorGender((byte) 0);
                    } else {
                        info.setCreatorGender((byte) 1);
                    }
                }

                if (!radioObj.isNull("VoiceUrl")) {
                    info.setVoiceUrl(radioObj.getString("VoiceUrl"));
                }
                if (!radioObj.isNull("VoiceLen")) {
                    info.setVoiceLen(radioObj.getInt("VoiceLen"));
                }
                if (!radioObj.isNull("MusicCount")) {
                    info.setRadioTotalSize(radioObj.getInt("MusicCount"));
                }

                if (!radioObj.isNull("IsLive")) {
                    info.setIsLive(radioObj.getInt("IsLive"));
                }
                if (!radioObj.isNull("StartLiveTime")) {
                    info.setStartLiveTime(radioObj.getString("StartLiveTime"));
                }
                if (!radioObj.isNull("AudienceCount")) {
                    info.setAudienceCount(radioObj.getInt("AudienceCount"));
                }
                if (!radioObj.isNull("AudienceLimit")) {
                    info.setAudienceLimit(radioObj.getInt("AudienceLimit"));
                }

                if (!radioObj.isNull("NewFlag")) {
                    try {
                        info.setNewFlag(radioObj.getInt("NewFlag"));
                    } catch (Exception e) {
                        info.setNewFlag(0);
                    }
                }

                if (!radioObj.isNull("State")) {
                    info.setState(radioObj.getInt("State"));
                }
                if (!radioObj.isNull("Distance")) {
                    info.setDistance(radioObj.getInt("Distance"));
                }
                // Online only when the value reads "1"; an absent key or any other value gives
                // false.
                if (!radioObj.isNull("IsOnline")) {
                    if ("1".equals(radioObj.getString("IsOnline"))) {
                        info.setOnline(true);
                    } else {
                        info.setOnline(false);
                    }
                } else {
                    info.setOnline(false);
                }
                // A present but non-integer "CreatorLevel" falls back to 0 rather than dropping
                // the radio.
                if (!radioObj.isNull("CreatorLevel")) {
                    try {
                        info.setCreatorLevel(radioObj.getInt("CreatorLevel"));
                    } catch (Exception e) {
                        info.setCreatorLevel(0);
                    }
                }

                // "SpecialFlag" and "VIP" are optional integers; a non-integer value in either
                // throws and drops this radio.
                if (!radioObj.isNull("SpecialFlag")) {
                    info.setSpecialFlag(radioObj.getInt("SpecialFlag"));
                }

                if(!radioObj.isNull("VIP")) {
                    info.setVipFlag(radioObj.getInt("VIP"));
                }

                infoList.add(info);
            } catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "", e);
            }
        }
        return infoList;
    }

    /**
     * Parses a feed of track feedback entries into Feedback objects, choosing a playable audio URL
     * for each and telling apart repeated nicknames. Each element has its own try, so a failed
     * entry is logged and skipped. The nickname map lives for the whole loop, so only repeats
     * within one response are marked.
     */
    public static ArrayList<Feedback> parseFeedbackList(JSONArray feedbackList) {
        ArrayList<Feedback> list = new ArrayList<Feedback>();
        // Holds each nickname already emitted in this call; values are only ever put as true, so a
        // lookup that returns null means the nickname is new.
        Map<String, Boolean> nickMap = new HashMap<String, Boolean>();
        for (int i = 0; i < feedbackList.length(); i++) {
            Feedback feedback = new Feedback();
            try {
                JSONObject feedbackObj = (JSONObject) feedbackList.get(i);
                // Action, PlayedTime, TrackId, RadioId and UserId are read as text and converted
                // with Integer.valueOf, so a non-numeric value in any of them drops the whole
                // entry.
                feedback.setAction(Integer.valueOf(feedbackObj.getString("Action")));
                feedback.setCellID(feedbackObj.getString("CellID"));
                feedback.setCreator(feedbackObj.getString("Creator"));
                feedback.setImageUrl(feedbackObj.getString("ImageUrl"));
                feedback.setPlayedTime(Integer.valueOf(feedbackObj.getString("PlayedTime")));
                // The one "TrackId" value fills both the previous-track id and the track id.
                feedback.setPreTrackId(Integer.valueOf(feedbackObj.getString("TrackId")));
                feedback.setRadioId(Integer.valueOf(feedbackObj.getString("RadioId")));
                feedback.setTitle(feedbackObj.getString("Title"));
                feedback.setTrackId(Integer.valueOf(feedbackObj.getString("TrackId")));
                feedback.setUserId(Integer.valueOf(feedbackObj.getString("UserId")));
                if (!feedbackObj.isNull("Source")) {
                    feedback.setSource(feedbackObj.getString("Source"));
                }
                // A present but non-integer "SourceType" falls back to 1, not 0, and the entry is
                // kept.
                if (!feedbackObj.isNull("SourceType")) {
                    try {
                        feedback.setSourceType(feedbackObj.getInt("SourceType"));
                    } catch (Exception e) {
                        feedback.setSourceType(1);
                    }
                }
                if (!feedbackObj.isNull("BigImageUrl")) {
                    feedback.setBigImageUrl(feedbackObj.getString("BigImageUrl"));
                }
                // "Location" is a pipe-separated list of audio URLs. An empty string is replaced
                // by three empty entries so that the index choice below yields "" instead of going
                // out of bounds.
                if (!feedbackObj.isNull("Location")) {
                    String[] locations;
                    String fullLocation = feedbackObj.getString("Location");
                    if (fullLocation != null && fullLocation.length() > 0) {
                        locations = fullLocation.split("\\|");
                    } else {
                        locations = new String[] {
                                "", "", ""
                        };
                    }
                    // Picks the URL to play. With the "music_size" setting off, or with
                    // getNetworkStatus() returning 2, the last entry is used and marked high
                    // quality; otherwise the second entry (or the only one) is used and marked low
                    // quality. For "a|b|c", the setting off gives "c", and the setting on with
                    // another status gives "b"; "a" alone gives "a" on either path.
                    if (!iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("music_size")) {
                        feedback.setMusicUrl(locations[locations.length - 1]);
                        feedback.setHighQuality(true);
                    } else {
                        if (iMusicApplication.getInstance().getNetworkStatus() == 2) {
                            feedback.setMusicUrl(locations[locations.length - 1]);
                            feedback.setHighQuality(true);
                        } else {
                            feedback.setHighQuality(false);
                            // 低质量音频
                            if (locations.length > 1) {
                                feedback.setMusicUrl(locations[1]);
                            } else {
                                feedback.setMusicUrl(locations[0]);
                            }
                        }
                    }
                    // The unsplit location text is stored next to the chosen URL.
                    feedback.setFullLocation(fullLocation);
                }
                // "HasLrc", in this spelling, is true only for "1" compared case-insensitively; a
                // missing key throws inside this inner try and gives false rather than dropping
                // the entry.
                try {
                    if (feedbackObj.getString("HasLrc").equalsIgnoreCase("1")) {
                        feedback.setHasLrc(true);
                    } else {
                        feedback.setHasLrc(false);
                    }
                } catch (Exception e) {
                    feedback.setHasLrc(false);
                }
                // "X" and "Y" are required. When both parse to exactly 0.0, the distance is set to
                // the sentinel "-1000" instead of the server's "Distance". A non-numeric
                // coordinate throws and drops the entry.
                double Y = Double.parseDouble(feedbackObj.getString("Y"));
                double X = Double.parseDouble(feedbackObj.getString("X"));

                if (Y == 0.00 && X == 0.00) {
                    feedback.setDistance("-1000");
                }
                else {
                    feedback.setDistance(feedbackObj.getString("Distance"));
                }

                // "Nick", "ThirdPartyId", "IsThirdPartyLogin" and "ThirdPartyType" are all
                // required here; the last two must also be integer text.
                String nick = feedbackObj.getString("Nick");

                feedback.setThirdPartyId(feedbackObj.getString("ThirdPartyId"));
                feedback.setIsThirdPartyLogin(Integer.valueOf(feedbackObj.getString("IsThirdPartyLogin")));
                feedback.setThirdPartyType(Integer.valueOf(feedbackObj.getString("ThirdPartyType")));

                if (nick != null) {
                    // a nick not yet in the map fails on unboxing and is taken as-is in the catch
                    try {
                        // An empty nickname leaves the nick unset and is not recorded. A nickname
                        // already seen in this response gets this entry's "ClientName" appended:
                        // the first "Ann" stays "Ann", and a later "Ann" from client "ios" becomes
                        // "Ann@ios". If "ClientName" is missing, the catch below falls back to the
                        // bare nickname.
                        if (nick.length() > 0) {
                            if(nickMap.get(nick)){
                                feedback.setNick(nick + "@" + feedbackObj.getString("ClientName"));
                            }else{
                                feedback.setNick(nick);
                                nickMap.put(nick, true);
                            }
                        }
                    } catch (Exception e) {
                        feedback.setNick(nick);
                        nickMap.put(nick, true);
                    }
                }
                // The signature is optional: a missing "Signing" is printed and ignored so the
                // entry is still added.
                try{
                   feedback.setUserSignature(feedbackObj.getString("Signing"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (!feedbackObj.isNull("Sex")) {
                    feedback.setSex(feedbackObj.getString("Sex"));
                }
                if(!feedbackObj.isNull("VIP")) {
                    feedback.setVip(feedbackObj.getInt("VIP"));
                }

                list.add(feedback);

            } catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse feedback list error: index=" + i
                        + "obj=" + feedbackList.toString());
                LogUtil.e("", "", e);
            }
        }
        return list;
    }

    /**
     * Builds a PlayList by handing each element to parsePlayListItem. Items that come back null
     * because a required track field was missing are left out, and non-object elements are logged
     * and skipped, so the list can be shorter than the input while keeping input order.
     */
    public static PlayList parsePlayList(JSONArray playList) {
        PlayList list = new PlayList();
        PlayListItem item;
        for (int i = 0; i < playList.length(); i++) {
            try {
                JSONObject radioObj = (JSONObject) playList.get(i);

                item = parsePlayListItem(radioObj);

                if (item != null) {
                    list.addItem(item);
                }
            } catch (Exception e) {

                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + playList.toString());
                LogUtil.e("", "", e);
            }
        }
        return list;
    }

    /**
     * Each image needs "BigImage", "SmallImage" and "ImageState"; an element missing any of them
     * is logged and skipped, and the rest keep their input order.
     */
    public static ArrayList<ImageItem> parseImageList(JSONArray imageList) {
        ArrayList<ImageItem> list = new ArrayList<ImageItem>();
        ImageItem item;
        for (int i = 0; i < imageList.length(); i++) {
            item = new ImageItem();
            try {
                JSONObject imageObj = (JSONObject) imageList.get(i);
                item.setBigImageUrl(imageObj.getString("BigImage"));
                item.setSmallImageUrl(imageObj.getString("SmallImage"));
                item.setImageState(imageObj.getString("ImageState"));
                list.add(item);
            } catch (Exception e) {
                LogUtil.e("", "", e);
            }
        }

        return list;
    }

    /**
     * Parses one radio in which only "RadioId" and "Title" are required and everything else is
     * optional. Any exception, including a non-numeric "Type" or "Creator" or a "PlayList" that is
     * not an array, is logged and the method returns null instead of a partial radio.
     */
    public static RadioInfo parseRadioInfo(JSONObject obj) {
        RadioInfo info = new RadioInfo();
        try {
            info.setRadioId(Integer.valueOf(obj.getString("RadioId")));
            if (!obj.isNull("Type")) {
                info.setType(Integer.valueOf(obj.getString("Type")));
            }
            info.setTitle(obj.getString("Title"));

            // Uses the same pipe-split rule as parseRadioInfoList: first URL small, last URL big,
            // full text kept as the full image URL.
            if (!obj.isNull("Image")) {
                String allimgs = obj.getString("Image");
                if (allimgs != null && allimgs.length() > 0) {
                    String imgs[] = allimgs.split("\\|");
                    if (imgs != null && imgs.length > 0) {
                        info.setSmallImageUrl(imgs[0]);
                        info.setBigImageUrl(imgs[imgs.length - 1]);
                    }
                }
                info.setFullImageUrl(obj.getString("Image"));
            }
            if (!obj.isNull("IsLive")) {
                info.setIsLive(obj.getInt("IsLive"));
            }
            if (!obj.isNull("StartLiveTime")) {
                info.setStartLiveTime(obj.getString("StartLiveTime"));
            }
            if (!obj.isNull("AudienceCount")) {
                info.setAudienceCount(obj.getInt("AudienceCount"));
            }
            if (!obj.isNull("AudienceLimit")) {
                info.setAudienceLimit(obj.getInt("AudienceLimit"));
            }
            if (!obj.isNull("VoiceUrl")) {
                info.setVoiceUrl(obj.getString("VoiceUrl"));
            }
            if (!obj.isNull("VoiceLen")) {
                info.setVoiceLen(obj.getInt("VoiceLen"));
            }
            if (!obj.isNull("Creator")) {
                info.setCreatorId(Integer.valueOf(obj.getString("Creator")));
            }
            if (!obj.isNull("Annotation")) {
                info.setAnnotation(obj.getString("Annotation"));
            }
            if (!obj.isNull("Info")) {
                info.setInfo(obj.getString("Info"));
            }

            // Tracks go through parsePlayList, which drops bad tracks on its own, so a malformed
            // track does not fail the radio; only a "PlayList" value that is not an array does.
            if (!obj.isNull("PlayList")) {
                PlayList list = parsePlayList(obj.getJSONArray("PlayList"));
                info.setPlayList(list);
            }
        } catch (Exception e) {
            LogUtil.d(JsonPaser.class.getName(), "parse radioinfo error: obj=" + obj.toString());
            LogUtil.e("", "", e);
            info = null;
        }
        return info;
    }

    /**
     * Serializes a radio's descriptive fields, its track ids and its images into a JSON string. A
     * getter returning null leaves its key out, because JSONObject.put with a null value removes
     * that mapping. Any exception is swallowed and the empty string is returned.
     */
    public static String toJSONString(RadioInfo radio) {
        String s = "";
        try {

            JSONObject radioObj = new JSONObject();
            radioObj.put("RadioId", radio.getRadioId());
            radioObj.put("Title", radio.getTitle());
            radioObj.put("Annotation", radio.getAnnotation());
            radioObj.put("Info", radio.getInfo());
            radioObj.put("Playmode", radio.getPlaymode());
            radioObj.put("Permission", radio.getPermission());
            radioObj.put("VoiceUrl", radio.getVoiceUrl());
            radioObj.put("VoiceLen", radio.getVoiceLen());
            radioObj.put("StartLiveTime", radio.getStartLiveTime());
            radioObj.put("AudienceCount", radio.getAudienceCount());
            radioObj.put("AudienceLimit", radio.getAudienceLimit());
            radioObj.put("IsLive", radio.getIsLive());
            // Only track ids are written, as one {"TrackId": id} object per track in play-list
            // order; the "PlayList" key is left out for a null or empty list.
            if (radio.getPlayList() != null && radio.getPlayList().getSize() > 0) {
                JSONArray list = new JSONArray();

                for (int i = 0; i < radio.getPlayList().getSize(); i++) {
                    JSONObject item = new JSONObject();
                    item.put("TrackId", radio.getPlayList().getTrack(i).getTrackId());

                    list.put(item);
                }
                radioObj.put("PlayList", list);
            }

            // "ImageList" is written in either branch, as an empty array when there are no images,
            // and each image carries "SN" as a 1-based position string, so the third image gets
            // "3".
            if (radio.getImages() != null && radio.getImages().size() > 0) {
                JSONArray imageList = new JSONArray();
                for (int i = 0; i < radio.getImages().size(); i++) {
                    JSONObject image = new JSONObject();
                    image.put("SmallImage", radio.getImages().get(i).getSmallImageUrl());
                    image.put("BigImage", radio.getImages().get(i).getBigImageUrl());
                    image.put("ImageState", radio.getImages().get(i).getImageState());
                    image.put("SN", (i + 1) + "");
                    imageList.put(image);
                }
                radioObj.put("ImageList", imageList);
            } else {
                JSONArray imageList = new JSONArray();
                radioObj.put("ImageList", imageList);
            }

            s = radioObj.toString();
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Parses the detailed form of one radio, including its play list, image list, favorite and
     * follow flags. Most descriptive keys are required, the same set as in
     * parsePersonalRadioInfoList but with "ActionCount" in place of "CommentCount" and with no
     * required "Updatetime". Any failure is logged and returns null rather than a partial radio.
     */
    public static RadioInfo parsePersonalRadioInfo(JSONObject obj) {
        RadioInfo info = new RadioInfo();
        try {
            info.setRadioId(Integer.valueOf(obj.getString("RadioId")));
            info.setTitle(obj.getString("Title"));
            info.setSmallImageUrl(obj.getString("SmallImage"));
            info.setBigImageUrl(obj.getString("BigImage"));
            info.setCreatorImage(obj.getString("CreatorImage"));
            info.setCreatorName(obj.getString("CreatorName"));
            info.setCreatorId(obj.getInt("Creator"));
            info.setScore(obj.getInt("Score"));
            info.setTop(obj.getInt("Top"));
            info.setDown(obj.getInt("Down"));
            // As in the list parser, "Playtimes" feeds both popularity and the play count.
            info.setPopularity(obj.getInt("Playtimes"));
            info.setPlaytimes(obj.getInt("Playtimes"));
            info.setFavortimes(obj.getInt("Favortimes"));
            info.setPermission(obj.getInt("Permission"));
            info.setPlaymode(obj.getInt("Playmode"));
            info.setState(obj.getInt("State"));
            if (!obj.isNull("CreatorGender")) {
                if (obj.getString("CreatorGender").equalsIgnoreCase("0")) {
                    info.setCreatorGender((byte) 0);
                } else {
                    info.setCreatorGender((byte) 1);
                }
            }

            info.setInfo(obj.getString("Info"));
            info.setAnnotation(obj.getString("Annotation"));
            if (!obj.isNull("VoiceUrl")) {
                info.setVoiceUrl(obj.getString("VoiceUrl"));
            }
            if (!obj.isNull("VoiceLen")) {
                info.setVoiceLen(obj.getInt("VoiceLen"));
            }

            if (!obj.isNull("IsLive")) {
                info.setIsLive(obj.getInt("IsLive"));
            }
            if (!obj.isNull("StartLiveTime")) {
                info.setStartLiveTime(obj.getString("StartLiveTime"));
            }
            if (!obj.isNull("AudienceCount")) {
                info.setAudienceCount(obj.getInt("AudienceCount"));
            }
            if (!obj.isNull("AudienceLimit")) {
                info.setAudienceLimit(obj.getInt("AudienceLimit"));
            }
            if (!obj.isNull("NewFlag")) {
                try {
                    info.setNewFlag(obj.getInt("NewFlag"));
                } catch (Exception e) {
                    info.setNewFlag(0);
                }
            }
            if (!obj.isNull("CreatorLevel")) {
                try {
                    info.setCreatorLevel(obj.getInt("CreatorLevel"));
                } catch (Exception e) {
                    info.setCreatorLevel(0);
                }
            }
            // "FavorRadio" equal to 1 marks the radio as a favorite, any other integer clears it,
            // and an absent key leaves the RadioInfo default.
            if (!obj.isNull("FavorRadio")) {
                if (obj.getInt("FavorRadio") == 1) {
                    info.setFaved(true);
                } else {
                    info.setFaved(false);
                }
            }

            if (!obj.isNull("PlayList")) {
                PlayList list = parsePlayList(obj.getJSONArray("PlayList"));
                info.setPlayList(list);
            }

            // Images go through parseImageList, which silently drops images lacking any of their
            // three keys.
            if (!obj.isNull("ImageList")) {
                ArrayList<ImageItem> imageList = parseImageList(obj.getJSONArray("ImageList"));
                info.setImages(imageList);
            }

            // The comment count comes from "ActionCount" in this detailed form, whereas
            // parsePersonalRadioInfoList reads "CommentCount".
            if (!obj.isNull("ActionCount")) {
                info.setComment(obj.getInt("ActionCount"));
            }
            if (!obj.isNull("CommentUrl")) {
                info.setCommentUrl(obj.getString("CommentUrl"));
            }

            // "FollowDJ" is true only for 1; an absent key explicitly gives false.
            if (!obj.isNull("FollowDJ")) {
                if (obj.getInt("FollowDJ") == 1) {
                    info.setFollowDJ(true);
                } else {
                    info.setFollowDJ(false);
                }
            } else {
                info.setFollowDJ(false);
            }

            if (!obj.isNull("IsOnline")) {
                if ("1".equals(obj.getString("IsOnline"))) {
                    info.setOnline(true);
                } else {
                    info.setOnline(false);
                }
            } else {
                info.setOnline(false);
            }

            if(!obj.isNull("VIP")) {
                info.setVipFlag(obj.getInt("VIP"));
            }
            // "Type" arrives as text and is converted with Integer.valueOf; a non-numeric type
            // fails the whole radio.
            if(!obj.isNull("Type")) {
                info.setType(Integer.valueOf(obj.getString("Type")));
            }
            if(!obj.isNull("RadioImageLimit")) {
                info.setRadioImageLimit(obj.getInt("RadioImageLimit"));
            }
        } catch (Exception e) {
            LogUtil.d(JsonPaser.class.getName(), "parse radioinfo error: obj=" + obj.toString());
            LogUtil.e("", "", e);
            info = null;
        }
        return info;
    }

    /**
     * Parses one track. "TrackId", "Title", "Location", "LRC", "Creator", "Annotation" and
     * "AllImageUrl" are required; if any is missing, or an integer field is not numeric, the error
     * is logged and null is returned, which parsePlayList treats as "skip this track". The track
     * is flagged as a favorite when its id is in the cached favorite set.
     */
    public static PlayListItem parsePlayListItem(JSONObject obj) {
        PlayListItem item = new PlayListItem();

        // The favorite set is fetched before parsing starts, so the first call on a fresh process
        // reads the database even if the track then fails to parse.
        favTrackIdSet = getFavTrackIdSet();

        try {
            item.setTrackId(Integer.valueOf(obj.getString("TrackId")));
            item.setTitle(obj.getString("Title"));
            // The location text is stored whole; unlike parseFeedbackList, no URL is picked from
            // it here.
            String fullLocation = obj.getString("Location");

            item.setFullLocation(fullLocation);
            // "HasLRC", in this spelling, is true only for "1"; a missing key is caught here and
            // gives false without failing the track.
            try {
                if (obj.getString("HasLRC").equalsIgnoreCase("1")) {
                    item.setHasLrc(true);
                } else {
                    item.setHasLrc(false);
                }
            } catch (Exception e) {
                item.setHasLrc(false);
            }

            item.setLrc(obj.getString("LRC"));
            item.setCreator(obj.getString("Creator"));
            item.setAnnotation(obj.getString("Annotation"));

            if (!obj.isNull("Info")) {
                item.setInfo(obj.getString("Info"));
            }
            String allimgs = obj.getString("AllImageUrl");
            item.setAllImageUrl(allimgs);
            if (allimgs != null && allimgs.length() > 0) {
                String imgs[] = allimgs.split("\\|");
                if (imgs != null && imgs.length > 0) {
                    item.setSmallImageUrl(imgs[0]);
                    item.setBigImageUrl(imgs[imgs.length - 1]);
                }
            }
            if (!obj.isNull("Album")) {
                // Keeps only the text before the first ※ character: "Best Of※Disc 2" becomes "Best
                // Of", and a title without ※ is kept whole.
                String album = obj.getString("Album").split("※")[0];
                item.setAlbum(album);
            }

            if (!obj.isNull("ContentId")) {
                item.setContentId(obj.getString("ContentId"));
            }
            if (!obj.isNull("Style")) {
                item.setStyle(obj.getString("Style"));
            }

            // The server's "ResultType" is stored as the item's source type.
            if (!obj.isNull("ResultType")) {
                item.setSourceType(obj.getInt("ResultType"));
            }

            if (!obj.isNull("Source")) {
                item.setSource(obj.getString("Source"));
            }

            // Membership in the cached favorite set only ever sets the flag to true; a track not
            // in the set keeps the item's default.
            if (favTrackIdSet.contains(item.getTrackId())) {
                item.setSet2Fav(true);
            }

            // "RightsType" is read as text and converted with Integer.valueOf, so a non-numeric
            // value fails the whole track.
            if (!obj.isNull("RightsType")) {
                item.setRightType(Integer.valueOf(obj.getString("RightsType")));
            }

            if (!obj.isNull("DownPermission")) {
                item.setDownPermission(obj.getInt("DownPermission"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(JsonPaser.class.getName(), "parse radioinfo error: obj=" + obj.toString());
            LogUtil.e("", "", e);
            item = null;
        }
        return item;
    }

    /**
     * Builds a PlayList from the "PlayList" array of an upload response in which every track field
     * is optional. The whole loop shares one try, so a single bad value (for example "TrackId" of
     * "x") discards the list and null is returned. Compared with parsePlayListItem, it also keeps
     * "StoreFilePath" but reads no "LRC", "Source" or favorite flag.
     */
    public static PlayList parseUploadItem(JSONObject jObject) {
        PlayList playList = new PlayList();

        try {
            JSONArray jArray = jObject.getJSONArray("PlayList");

            for (int i = 0; i < jArray.length(); i++) {
                PlayListItem item = new PlayListItem();

                JSONObject obj = jArray.getJSONObject(i);
                if (!obj.isNull("TrackId")) {
                    item.setTrackId(Integer.valueOf(obj.getString("TrackId")));
                }
                if (!obj.isNull("Title")) {
                    item.setTitle(obj.getString("Title"));
                }
                if (!obj.isNull("StoreFilePath")) {
                    item.setStoreFilePath(obj.getString("StoreFilePath"));
                }
                if (!obj.isNull("Location")) {
                    String fullLocation = obj.getString("Location");
                    item.setFullLocation(fullLocation);
                }
                try {
                    // A missing "HasLRC" gives false directly, and any other failure in reading it
                    // is caught and also gives false.
                    if (!obj.isNull("HasLRC")) {
                        if (obj.getString("HasLRC").equalsIgnoreCase("1")) {
                            item.setHasLrc(true);
                        } else {
                            item.setHasLrc(false);
                        }
                    } else {
                        item.setHasLrc(false);
                    }
                } catch (Exception e) {
                    item.setHasLrc(false);
                }

                if (!obj.isNull("Creator")) {
                    item.setCreator(obj.getString("Creator"));
                }
                if (!obj.isNull("Annotation")) {
                    item.setAnnotation(obj.getString("Annotation"));
                }
                if (!obj.isNull("Info")) {
                    item.setInfo(obj.getString("Info"));
                }
                if (!obj.isNull("AllImageUrl")) {
                    String allimgs = obj.getString("AllImageUrl");
                    item.setAllImageUrl(allimgs);
                    if (allimgs != null && allimgs.length() > 0) {
                        String imgs[] = allimgs.split("\\|");
                        if (imgs != null && imgs.length > 0) {
                            item.setSmallImageUrl(imgs[0]);
                            item.setBigImageUrl(imgs[imgs.length - 1]);
                        }
                    }
                }
                // An empty "Album" leaves the album unset; otherwise only the text before the
                // first ※ is kept, as in parsePlayListItem.
                if (!obj.isNull("Album")) {
                    String album = obj.getString("Album");
                    if (album.length() > 0) {
                        album = album.split("※")[0];
                        item.setAlbum(album);
                    }
                }

                if (!obj.isNull("ContentId")) {
                    item.setContentId(obj.getString("ContentId"));
                }
                if (!obj.isNull("Style")) {
                    item.setStyle(obj.getString("Style"));
                }

                if (!obj.isNull("RightsType")) {
                    item.setRightType(Integer.valueOf(obj.getString("RightsType")));
                }
                if (!obj.isNull("ResultType")) {
                    item.setSourceType(obj.getInt("ResultType"));
                }

                if (!obj.isNull("DownPermission")) {
                    item.setDownPermission(obj.getInt("DownPermission"));
                }
                playList.addItem(item);
            }
        } catch (Exception e) {
            LogUtil.d(JsonPaser.class.getName(),
                    "parse radioinfo error: obj=" + jObject.toString());
            LogUtil.e("", "", e);
            playList = null;
        }
        return playList;
    }

    /**
     * Writes a track's local fields under the lowercase keys that parseLocalJSONStr and
     * parseMapJSONStr read back. Null values leave their keys out, which the readers turn into
     * defaults. Returns null if building the object throws.
     */
    public static JSONObject createLocalJSON(PlayListItem item) {
        JSONObject jObject = new JSONObject();

        try {
            // The id is written as text; the readers use optInt, which converts numeric text, so
            // 42 comes back as 42.
            jObject.put("trackId", String.valueOf(item.getTrackId()));
            jObject.put("title", item.getTitle());
            jObject.put("localUrl", item.getLocalUrl());
            jObject.put("localLyricUrl", item.getLocalLyricUrl());
            jObject.put("creator", item.getCreator());
            jObject.put("annotation", item.getAnnotation());
            jObject.put("info", item.getInfo());
            jObject.put("localImageUrl", item.getLocalImageUrl());
            jObject.put("album", item.getAlbum());
            jObject.put("duration", item.getDuration());
            jObject.put("downloaded", item.isDownloaded());
        } catch (Exception e) {
            e.printStackTrace();
            jObject = null;
        }
        return jObject;
    }

    /**
     * Reads a JSON array of objects in the createLocalJSON format back into PlayListItems. The
     * lenient opt getters turn missing keys into defaults (0, "", false). Invalid text or a
     * non-object element stops parsing, and the items collected before it are returned, an empty
     * list for text that is not a JSON array.
     */
    public static ArrayList<PlayListItem> parseLocalJSONStr(String JSONStr) {
        ArrayList<PlayListItem> list = new ArrayList<PlayListItem>();

        try {
            JSONArray jArray = new JSONArray(JSONStr);

            for (int i = 0; i < jArray.length(); i++) {
                PlayListItem item = new PlayListItem();

                JSONObject jObject = jArray.getJSONObject(i);

                item.setTrackId(jObject.optInt("trackId"));
                item.setTitle(jObject.optString("title"));
                item.setLocalUrl(jObject.optString("localUrl"));
                item.setLocalLyricUrl(jObject.optString("localLyricUrl"));
                item.setCreator(jObject.optString("creator"));
                item.setAnnotation(jObject.optString("annotation"));
                item.setInfo(jObject.optString("info"));
                item.setLocalImageUrl(jObject.optString("localImageUrl"));
                item.setAlbum(jObject.optString("album"));
                item.setDuration(jObject.optLong("duration"));
                item.setDownloaded(jObject.optBoolean("downloaded"));

                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Reads a JSON array of {"key": int, "items": [...]} groups into a map from key to track list,
     * with items in the createLocalJSON format. A repeated key replaces the earlier group's list.
     * A group without "key" or "items" stops parsing, and the map built up to that group is
     * returned.
     */
    public static Map<Integer, ArrayList<PlayListItem>> parseMapJSONStr(String JSONStr) {
        Map<Integer, ArrayList<PlayListItem>> map = new HashMap<Integer, ArrayList<PlayListItem>>();

        try {
            JSONArray jArray = new JSONArray(JSONStr);

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                int key = jObject.getInt("key");
                JSONArray itemArray = jObject.getJSONArray("items");

                ArrayList<PlayListItem> list = new ArrayList<PlayListItem>();

                for (int j = 0; j < itemArray.length(); j++) {
                    PlayListItem item = new PlayListItem();

                    JSONObject obj = itemArray.getJSONObject(j);

                    item.setTrackId(obj.optInt("trackId"));
                    item.setTitle(obj.optString("title"));
                    item.setLocalUrl(obj.optString("localUrl"));
                    item.setLocalLyricUrl(obj.optString("localLyricUrl"));
                    item.setCreator(obj.optString("creator"));
                    item.setAnnotation(obj.optString("annotation"));
                    item.setInfo(obj.optString("info"));
                    item.setLocalImageUrl(obj.optString("localImageUrl"));
                    item.setAlbum(obj.optString("album"));
                    item.setDuration(obj.optLong("duration"));
                    item.setDownloaded(obj.optBoolean("downloaded"));

                    list.add(item);

                }

                map.put(key, list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * All six keys are required; "IgnoreVersion" is pipe-separated, so "1.0|1.1" becomes {"1.0",
     * "1.1"}. Any missing key is logged and null is returned, which parseSystemProperties accepts
     * as a null current version.
     */
    public static ClientVersion parseClientVersion(JSONObject obj) {
        ClientVersion version = new ClientVersion();
        try {
            version.setDownloadUrl(obj.getString("DownloadURL"));
            version.setVersion(obj.getString("VersionNum"));
            version.setDesc(obj.getString("Desc"));
            version.setSize(obj.getString("Size"));
            version.setUpdateDate(obj.getString("UpdateDate"));
            version.setIgnoreVersion(obj.getString("IgnoreVersion").split("\\|"));
        } catch (Exception e) {
            LogUtil.d(JsonPaser.class.getName(),
                    "parse ClientVersion error: obj=" + obj.toString());
            LogUtil.e("", "", e);
            version = null;
        }
        return version;
    }

    /**
     * Parses a message array into Message objects, each element inside its own try so that a
     * failed message is logged and skipped. "SendTime", "Content" and "MsgType" are required;
     * sender, receiver and track ids are optional.
     */
    public static ArrayList<Message> parseIMList(JSONArray IMList) {
        ArrayList<Message> list = new ArrayList<Message>();
        for (int i = 0; i < IMList.length(); i++) {
            Message message = new Message();
            try {
                JSONObject messageObj = (JSONObject) IMList.get(i);
                // Receiver, track and sender ids are set only when present and non-empty, then
                // converted with Integer.parseInt, so an empty string leaves the default while
                // non-numeric text drops the message.
                if ((!messageObj.isNull("ToUserId")) && (messageObj.getString("ToUserId").length() > 0)) {

                    message.setReceiver(Integer.parseInt(messageObj.getString("ToUserId")));

                }

                if (!messageObj.isNull("TrackId") && messageObj.getString("TrackId").length() > 0) {
                    message.setTrackId(Integer.parseInt(messageObj.getString("TrackId")));
                }

                if ((!messageObj.isNull("FromUserId")) && (messageObj.getString("FromUserId").length() > 0)) {
                    message.setSender(Integer.parseInt(messageObj.getString("FromUserId")));
                }

                if ((!messageObj.isNull("Nick")) && (messageObj.getString("Nick").length() > 0))
                    message.setSenderNick(messageObj.getString("Nick"));
                message.setSendTime(messageObj.getString("SendTime"));
                String content = messageObj.getString("Content");
                if (!messageObj.isNull("Sex")) {
                    message.setSenderSex(messageObj.getString("Sex"));
                }

                message.setContent(content);
                if (!messageObj.isNull("PhoneNum")) {
                    message.setPhoneNum(messageObj.getString("PhoneNum"));
                }

                if (!messageObj.isNull("Title")) {
                    message.setTitle(messageObj.getString("Title"));
                }
                if (!messageObj.isNull("Creator")) {
                    message.setCreater(messageObj.getString("Creator"));
                }

                // Every message produced here starts out marked unread.
                message.setRead(false);

                if (!messageObj.isNull("Extended")) {
                    message.setExtended(messageObj.getString("Extended"));
                }
                message.setMsgType(messageObj.getInt("MsgType"));
                if (!messageObj.isNull("NoticeType")) {
                    message.setNoticType(messageObj.getInt("NoticeType"));
                }
                // 消息唯一标示

                if (!messageObj.isNull("MsgId")) {
                    message.setMsgId(messageObj.getString("MsgId"));
                }

                // The sender's portrait and signature are read in their own try, so a failure
                // there is printed and the message is still added.
                try {
                    if (!messageObj.isNull("HeadPortrait")) {
                        message.setSenderHeadPortrait(messageObj.getString("HeadPortrait"));
                    }

                    if (!messageObj.isNull("Signing")) {
                        message.setSenderSignature(messageObj.getString("Signing"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!messageObj.isNull("Flowers")) {
                    message.setFlowers(messageObj.getInt("Flowers"));
                }
                if (!messageObj.isNull("Eggs")) {
                    message.setEggs(messageObj.getInt("Eggs"));
                }
                if (!messageObj.isNull("UserScore")) {
                    message.setUserScore(messageObj.getInt("UserScore"));
                }
                list.add(message);
            } catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse IM list error: index=" + i + "obj="
                        + list.toString());
                LogUtil.e("", "", e);
            }
        }
        return list;
    }

    /**
     * Loads the favorite ids from the database only while the cached set is null; if the database
     * returns null, the next call tries again.
     */
    private static Set<Integer> getFavTrackIdSet() {
        if (favTrackIdSet == null) {
            favTrackIdSet = iMusicApplication.getInstance().getDatabaseInterface()
                    .getFavoriteTrackIds();
        }

        return favTrackIdSet;
    }

    /**
     * Reads the point under "content" of a geocoding response: "y" is parsed as latitude and "x"
     * as longitude, both from text. A missing level or non-numeric text is logged and gives null.
     */
    public static Location parseLocationFromBaidu(JSONObject obj) {
        Location location = new Location();

        try {
            JSONObject point = obj.getJSONObject("content").getJSONObject("point");

            location.setLatitude(Double.parseDouble(point.getString("y")));
            location.setLongitude(Double.parseDouble(point.getString("x")));
        } catch (Exception e) {
            LogUtil.e("", "", e);
            location = null;
        }

        return location;
    }

    /**
     * Parses a user list into User objects with every field optional, including follow and online
     * flags and an optional latest action. The whole loop shares one try, so a missing "ListItems"
     * array or a non-integer "UserId" discards everything and null is returned.
     */
    public static ArrayList<User> parseFriend(JSONObject jsonObj) {
        ArrayList<User> friends = new ArrayList<User>();
        try {
            JSONArray jArray = jsonObj.getJSONArray("ListItems");//注意此接口返回的不是Friends

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                User user = new User();

                if (!obj.isNull("UserId")) {
                    user.setUserId(obj.getInt("UserId"));
                }
                if (!obj.isNull("HeadPortrait")) {
                    user.setImage(obj.getString("HeadPortrait"));
                }
                // An empty nickname is replaced by the fixed prefix plus the id read above, so
                // UserId 7 with NickName "" shows as the prefix followed by "7"; an absent
                // "NickName" key leaves the nickname unset.
                if (!obj.isNull("NickName")) {
                    user.setNickName(obj.getString(("NickName")));
                    if (user.getNickName() == null || user.getNickName().length() == 0) {
                        user.setNickName("用户" + user.getUserId());
                    }
                }
                if (!obj.isNull("Sex")) {
                    if (obj.getString("Sex").equals("") || obj.getString("Sex").equals("0")) {
                        user.setSex((byte) 0);
                    } else {
                        user.setSex((byte) 1);
                    }
                }
                if (!obj.isNull("Vip")) {
                    user.setVip(obj.getInt("Vip"));
                }

                // 签名
                if (!obj.isNull("Signing")) {
                    user.setSigning(obj.getString("Signing"));
                }
                if (!obj.isNull("Distance")) {
                    user.setDistanceStr(obj.getString("Distance"));
                }
                // "IsFollowed" and "IsOnline" are read as integers here: 1 gives true, any other
                // integer gives false, and an absent key also gives false.
                if (!obj.isNull("IsFollowed")) {
                    if (obj.getInt("IsFollowed") == 1) {
                        user.setFollowed(true);
                    } else {
                        user.setFollowed(false);
                    }
                } else {
                    user.setFollowed(false);
                }
                if (!obj.isNull("IsOnline")) {
                    if (obj.getInt("IsOnline") == 1) {
                        user.setOnline(true);
                    } else {
                        user.setOnline(false);
                    }
                } else {
                    user.setOnline(false);
                }
                // "Action" is used only when it is a nested object; a string or number there is
                // ignored. Its fields are optional, and a failure inside is printed so the user is
                // kept without an action.
                if(!obj.isNull("Action") && obj.get("Action") instanceof JSONObject) {
                    try{
                        UserAction ua = new UserAction();
                        JSONObject jobj = obj.getJSONObject("Action");
                        if(!jobj.isNull("TargetId")){
                            ua.setTargetId(jobj.getInt("TargetId"));
                        }
                        if(!jobj.isNull("TypeName")) {
                            ua.setTypeName(jobj.getString("TypeName")) ;
                        }
                        if(!jobj.isNull("Type")) {
                            ua.setType(jobj.getInt("Type"));
                        }
                        if(!jobj.isNull("Content")) {
                            ua.setContent(jobj.getString("Content"));
                        }
                        if(!jobj.isNull("UpdateTime")) {
                            ua.setActionTime(jobj.getString("UpdateTime"));
                        }
                        user.setUserAction(ua);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                friends.add(user);
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
            return null;
        }

        return friends;
    }

    /**
     * Parses the "ans" array into ad items. "tType", "content", "target" and "cType" are required,
     * and one ad missing any of them discards the whole list and returns null.
     */
    public static ArrayList<AdvItem> parseAdv(JSONObject obj) {
        ArrayList<AdvItem> advList = new ArrayList<AdvItem>();
        try {
            JSONArray jArray = obj.getJSONArray("ans");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject advObj = jArray.getJSONObject(i);
                AdvItem item = new AdvItem();
                item.setActionType(advObj.getInt("tType"));
                item.setImageUrl(advObj.getString("content"));
                item.setTarget(advObj.getString("target"));
                item.setTargetType(advObj.getInt("cType"));
                // "ShowUrl" is optional: its "Url" with "X" as width and "Y" as height; a failure
                // here is printed and the ad is kept without them.
                try{
                    if(!advObj.isNull("ShowUrl")) {
                        JSONObject sObj=advObj.getJSONObject("ShowUrl");
                        item.setShowUrl(sObj.getString("Url"));
                        item.setWidth(sObj.getInt("X"));
                        item.setHeight(sObj.getInt("Y"));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                advList.add(item);
            }
        } catch (Exception e) {
            LogUtil.e("", "", e);
            return null;
        }
        return advList;

    }

    /**
     * Builds the client configuration from one object. Any failure outside the inner tries is
     * logged and gives null, discarding everything set so far.
     */
    public static SystemProperties parseSystemProperties(JSONObject obj){
        SystemProperties p = null;
        try {
            p = new SystemProperties();
            // parseClientVersion reads the same object and returns null instead of throwing, so a
            // configuration without the version keys still loads with a null current version.
            ClientVersion version = parseClientVersion(obj);
            p.setCurrentVersion(version);
            // "Url" and "upFileUrl" are required and have surrounding whitespace trimmed.
            p.setApiUrl(obj.getString("Url").trim());
            p.setPortaitUpUrl(obj.getString("upFileUrl").trim());
            // Holds only the four "Newflag_" keys that are present; a present but non-integer flag
            // is stored as 0. The map is installed on the properties at the end, after all other
            // fields.
            HashMap<String, Integer> newFlag = new HashMap<String, Integer>();
            if(!obj.isNull("Newflag_public")) {
                try {
                    newFlag.put("Newflag_public", obj.getInt("Newflag_public"));
                }catch (Exception e) {
                    newFlag.put("Newflag_public", 0);
                }
            }
            if(!obj.isNull("RechargeScoreUrl")) {
                p.setRechargeScoreUrl(obj.getString("RechargeScoreUrl"));
            }
            if(!obj.isNull("Newflag_album")) {
                try {
                    newFlag.put("Newflag_album", obj.getInt("Newflag_album"));
                }catch (Exception e) {
                    newFlag.put("Newflag_album", 0);
                }
            }
            if(!obj.isNull("Newflag_singer")) {
                try {
                    newFlag.put("Newflag_singer", obj.getInt("Newflag_singer"));
                }catch (Exception e) {
                    newFlag.put("Newflag_singer", 0);
                }
            }
            if(!obj.isNull("Newflag_hottop")) {
                try {
                    newFlag.put("Newflag_hottop", obj.getInt("Newflag_hottop"));
                }catch (Exception e) {
                    newFlag.put("Newflag_hottop", 0);
                }
            }

            if(!obj.isNull("ImServer")) {
                p.setImServer(obj.getString("ImServer")) ;
            }

            // The raw "ExtRadios" text is kept, and parseExtRadios turns it into objects, skipping
            // records it cannot read.
            if(!obj.isNull("ExtRadios")) {
                String radioListStr=obj.getString("ExtRadios");
                p.setStrRadios(radioListStr);
                ArrayList<ExtRadios> extRadios=parseExtRadios(radioListStr);
                p.setExtRadios(extRadios);
            }
            // "StartShell" is a string that itself contains JSON and is parsed a second time. The
            // first shell becomes welcome image A and every later shell overwrites B, so with
            // three shells B ends up as the third. A shell missing any of its four keys fails the
            // whole configuration.
            if(!obj.isNull("StartShell")) {
                JSONObject shellObj=new JSONObject(obj.getString("StartShell"));
                if(!shellObj.isNull("shells")) {
                    JSONArray shellArray = shellObj.getJSONArray("shells");
                    for(int i = 0;i < shellArray.length(); i++ ){
                        WelcomeImage image = new WelcomeImage();

                        image.setBackGroundColor(shellArray.getJSONObject(i).getString("backgroundColor"));
                        image.setForeGroundImage(shellArray.getJSONObject(i).getString("imageUrl"));
                        image.setStartTime(shellArray.getJSONObject(i).getString("startTime"));
                        image.setEndTime(shellArray.getJSONObject(i).getString("expireTime"));
                        if(i==0) {
                            p.setWelcomeImageA(image);
                        }else {
                            p.setWelcomeImageB(image);
                        }
                    }
                }
            }

            // "UpAudioList" is also JSON inside a string; every entry's "Url" is collected in
            // order, and an entry without one fails the whole configuration.
            if(!obj.isNull("UpAudioList")) {
                JSONObject shellObj=new JSONObject(obj.getString("UpAudioList"));
                if(!shellObj.isNull("List")) {
                    JSONArray shellArray = shellObj.getJSONArray("List");
                    ArrayList<String> urls = new  ArrayList<String>();
                    for(int i = 0;i < shellArray.length(); i++ ){
                        urls.add(shellArray.getJSONObject(i).getString("Url")) ;
                    }
                    p.setUploadUrls(urls);
                }
            }
            if(!obj.isNull("DomobID")) {
                p.setDomobId(obj.getString("DomobID")) ;
            }
            if(!obj.isNull("UiFbUrl")) {
                p.setReportUrl(obj.getString("UiFbUrl")) ;
            }
            // An explicit "upAudioUrl" wins; otherwise the first URL from "UpAudioList" is used,
            // which is why the list is parsed above this point. With neither, the upload URL stays
            // unset.
            if(!obj.isNull("upAudioUrl")) {
                p.setUpAudioUrl(obj.getString("upAudioUrl")) ;
            }else {
                if(p.getUploadUrls() != null && p.getUploadUrls().size() > 0) {
                    p.setUpAudioUrl(p.getUploadUrls().get(0));
                }
            }

            if(!obj.isNull("DJ_Signature")) {
                p.setSignature(obj.getString("DJ_Signature"));
            }
            
            if(!obj.isNull("HomeFlushInterval")) {
                p.setFirstpageRegreshtime(obj.getInt("HomeFlushInterval"));
            }
            
            if(!obj.isNull("AdNoHitFlushInterval")) {
                p.setYoulinadvRefreshtime(obj.getInt("AdNoHitFlushInterval"));
            }
            p.setNewFlag(newFlag);
        } catch (Exception e) {
            LogUtil.e("", "", e);
            p=null;
        }
        return p;
    }

    /**
     * Parses records separated by ";" whose fields are separated by ",": name, type, new flag and
     * an optional image field. For "Rock,3,1,a.png|b.png" the name is "Rock", the type 3, the new
     * flag 1 and the image "a.png".
     */
    public static ArrayList<ExtRadios> parseExtRadios(String strRadios){
        ArrayList<ExtRadios> extRadios=new ArrayList<ExtRadios>();
        String radios[]=strRadios.split(";");
        String radioStr[];
        ExtRadios radio;
        for(int i=0;i<radios.length;i++){
            try {
                radioStr=radios[i].split(",");
                radio=new ExtRadios();
                radio.setRadioName(radioStr[0]);
                // A record with fewer than three fields or non-numeric numbers throws and is
                // skipped silently: "Rock,3" and "Rock,x,1" both produce nothing.
                radio.setNewFlag(Integer.parseInt(radioStr[2]));
                radio.setRadioType(Integer.parseInt(radioStr[1]));
                // Only the text before the first "|" of the fourth field is used as the image.
                if(radioStr.length>3){
                    radio.setImageUrl(radioStr[3].split("\\|")[0]);
                }
                extRadios.add(radio);
            } catch (Exception e) {

            }
        }
        return extRadios;
    }

    /**
     * Parses the "List" array of activity entries into Dynamic objects with every field optional,
     * turning bracketed emoticon tokens in "Content" into the application's replacements. The
     * whole loop shares one try, so a failure stops parsing and the entries built before it are
     * returned.
     */
    public static ArrayList<Dynamic> parseDynamic(JSONObject retObj){
        ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
        try{
            JSONArray list = retObj.getJSONArray("List");
            if(list != null && list.length() > 0) {
                for(int i = 0;i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    Dynamic dynamic = new Dynamic();
                    if(!obj.isNull("ActionId")) {
                        dynamic.setActionId(obj.getInt("ActionId"));
                    }
                    if(!obj.isNull("ActionTime")) {
                        dynamic.setActionTime(obj.getString("ActionTime"));
                    }
                    if(!obj.isNull("ToImgUrl")) {
                        dynamic.setToImageUrl(obj.getString("ToImgUrl"));
                    }
                    if(!obj.isNull("HeadPortrait")) {
                        dynamic.setHeadProtrail(obj.getString("HeadPortrait"));
                    }
                    if(!obj.isNull("NickName")) {
                        dynamic.setUserName(obj.getString("NickName"));
                    }
                    if(!obj.isNull("UserSex")) {
                        dynamic.setSex(obj.getString("UserSex"));
                    }
                    if(!obj.isNull("TargetType")) {
                        dynamic.setActionType(obj.getInt("TargetType"));
                    }
                    if(!obj.isNull("TypeName")) {
                        dynamic.setActionName(obj.getString("TypeName"));
                    }
                    // The lazy pattern finds the shortest bracketed runs, so "hi[a][b]" yields
                    // "[a]" and then "[b]". Each token that is a key of the emotion map is
                    // replaced everywhere in the message, and unknown tokens stay as they are. The
                    // matcher scans the original text, so a replacement never changes which tokens
                    // are found; a repeated token whose text is already gone fails the contains
                    // check and is skipped.
                    if(!obj.isNull("Content")) {
                        String msg = obj.getString("Content");
                        Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
                        Matcher matcher = pattern.matcher(msg);
                        while (matcher.find()){
                            String find = matcher.group();
                            if(iMusicApplication.getInstance().getEmotionMap() != null){
                                if(msg.contains(find)){
                                    if(iMusicApplication.getInstance().getEmotionMap().containsKey(find)){
                                        msg = msg.replace(find,iMusicApplication.getInstance().getEmotionMap().get(find));
                                    }
                                }
                            }
                        }
                        dynamic.setActionDesc(msg);
                    }
                    if(!obj.isNull("ToTitle")) {
                        dynamic.setToTitle(obj.getString("ToTitle"));
                    }
                    if(!obj.isNull("ToSubTitle")) {
                        dynamic.setToSunTitle(obj.getString("ToSubTitle"));
                    }
                    if(!obj.isNull("ToId")) {
                        dynamic.setToId(obj.getInt("ToId"));
                    }
                    if(!obj.isNull("ToUserSex")) {
                        // The target user's sex is read as an integer and stored as text, so 1
                        // becomes "1".
                        dynamic.setToUserSex(obj.getInt("ToUserSex")+"");
                    }
                    if(!obj.isNull("ToType")) {
                        dynamic.setToType(obj.getInt("ToType"));
                    }
                    if(!obj.isNull("Distance")){
                        dynamic.setDistance(obj.getString("Distance"));
                    }
                    // "IsFollowed", "IsOnline" and "ToIsOnline" are each true only for the integer
                    // 1, and false when absent.
                    if(!obj.isNull("IsFollowed")){
                        if(obj.getInt("IsFollowed") == 1){
                            dynamic.setIsFollowed(true);
                        }else {
                            dynamic.setIsFollowed(false);
                        }
                    }else{
                        dynamic.setIsFollowed(false);
                    }
                    if(!obj.isNull("UserId")) {
                        dynamic.setUserId(obj.getInt("UserId"));
                    }

                    if(!obj.isNull("IsOnline")) {
                        if(obj.getInt("IsOnline") == 1){
                            dynamic.setOnline(true);
                        }else {
                            dynamic.setOnline(false);
                        }
                    }else{
                        dynamic.setOnline(false);
                    }

                    if(!obj.isNull("ToIsOnline")) {
                        if(obj.getInt("ToIsOnline") == 1){
                            dynamic.setToIsOnline(true);
                        }else {
                            dynamic.setToIsOnline(false);
                        }
                    }else{
                        dynamic.setToIsOnline(false);
                    }

                    if (!obj.isNull("VIP")) {
                        dynamic.setVip(obj.getInt("VIP"));
                    }
                    dynamics.add(dynamic);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return dynamics;
    }

    /**
     * Parses a single user's activity list into the same Dynamic model. Compared with parseDynamic
     * it reads "Type" instead of "TargetType", has no target fields and leaves "Content" without
     * emoticon replacement. One shared try means a failure returns the entries built before it.
     */
    public static ArrayList<Dynamic> parseUserDynamic(JSONObject retObj){
        ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
        try{
            JSONArray list = retObj.getJSONArray("List");
            if(list != null && list.length() > 0) {
                for(int i = 0;i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    Dynamic dynamic = new Dynamic();
                    if(!obj.isNull("ActionId")) {
                        dynamic.setActionId(obj.getInt("ActionId"));
                    }
                    if(!obj.isNull("ActionTime")) {
                        dynamic.setActionTime(obj.getString("ActionTime"));
                    }

                    if(!obj.isNull("HeadPortrait")) {
                        dynamic.setHeadProtrail(obj.getString("HeadPortrait"));
                    }
                    if(!obj.isNull("NickName")) {
                        dynamic.setUserName(obj.getString("NickName"));
                    }
                    if(!obj.isNull("Type")) {
                        dynamic.setActionType(obj.getInt("Type"));
                    }
                    if(!obj.isNull("TypeName")) {
                        dynamic.setActionName(obj.getString("TypeName"));
                    }
                    if(!obj.isNull("Content")) {
                        dynamic.setActionDesc(obj.getString("Content"));
                    }
                    // "UserSex" must be an integer here and is stored as its text form; a textual
                    // value such as "male" throws and ends the list.
                    if(!obj.isNull("UserSex")) {
                        dynamic.setSex(obj.getInt("UserSex")+"");
                    }

                    if(!obj.isNull("UserId")) {
                        dynamic.setUserId(obj.getInt("UserId"));
                    }
                    if(!obj.isNull("IsOnline")) {
                        if(obj.getInt("IsOnline") == 1){
                            dynamic.setOnline(true);
                        }else {
                            dynamic.setOnline(false);
                        }
                    }else{
                        dynamic.setOnline(false);
                    }

                    if (!obj.isNull("VIP")) {
                        dynamic.setVip(obj.getInt("VIP"));
                    }

                    dynamics.add(dynamic);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return dynamics;
    }

    /**
     * Parses the "ListItems" array into Honour objects with every field optional; a failure stops
     * parsing and returns the honours collected before it.
     */
    public static ArrayList<Honour> parseHonour(JSONObject retObj) {
        ArrayList<Honour> honourList = new ArrayList<Honour>();
        try{
            JSONArray list = retObj.getJSONArray("ListItems");
            if(list != null && list.length() > 0){
                for(int i = 0;i < list.length();i++){
                    JSONObject obj = list.getJSONObject(i);
                    Honour honour = new Honour();
                    if(!obj.isNull("HonourIcon")){
                        honour.setImageUrl(obj.getString("HonourIcon"));
                    }
                    if(!obj.isNull("HonourTitle")){
                        honour.setHonourTitle(obj.getString("HonourTitle"));
                    }
                    if(!obj.isNull("State")){
                        honour.setState(obj.getInt("State"));
                    }
                    if(!obj.isNull("Desc")){
                        honour.setDesc(obj.getString("Desc"));
                    }
                    if(!obj.isNull("HonourId")){
                        honour.setHonourId(obj.getInt("HonourId"));
                    }
                    if(!obj.isNull("UpdateTime")){
                        honour.setHonourTime(obj.getString("UpdateTime"));
                    }
                    honourList.add(honour);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return honourList;
    }

    /**
     * Parses the "List" array into Login entries holding logo URL, title and target URL; all keys
     * are optional, and a failure returns the entries read so far.
     */
    public static ArrayList<Login> parseLogin(JSONObject retObj) {
        ArrayList<Login> login = new ArrayList<Login>();
        try{
            JSONArray list = retObj.getJSONArray("List");
            if(list != null && list.length() > 0){
                for(int i = 0;i < list.length();i++){
                    JSONObject obj = list.getJSONObject(i);
                    Login l = new Login();
                    if(!obj.isNull("ImageUrl")){
                        l.setLogoUrl(obj.getString("ImageUrl"));
                    }
                    if(!obj.isNull("Name")){
                        l.setTitle(obj.getString("Name"));
                    }
                    if(!obj.isNull("TargetUrl")) {
                        l.setTargetUrl(obj.getString("TargetUrl"));
                    }
                    login.add(l);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return login;
    }

    /**
     * Parses the "List" array into Account objects with optional fields; a failure stops the loop
     * and returns the accounts built so far.
     */
    public static ArrayList<Account> parseAccount(JSONObject retObj) {
        ArrayList<Account> accountList = new ArrayList<Account>();

        try{
            JSONArray list = retObj.getJSONArray("List");
            if(list != null && list.length() > 0){
                for(int i = 0;i < list.length();i++){
                    JSONObject obj = list.getJSONObject(i);
                    Account a = new Account();
                    if(!obj.isNull("OID")){
                        a.setoId(obj.getString("OID"));
                    }
                    if(!obj.isNull("TPId")){
                        a.setTpType(obj.getInt("TPId"));
                    }
                    if(!obj.isNull("ETime")){
                        a.seteTime(obj.getString("ETime"));
                    }
                    if(!obj.isNull("TPType")) {
                        a.setTpType(obj.getInt("TPType"));
                    }
                    if(!obj.isNull("AToken")) {
                        a.setaToken(obj.getString("AToken"));
                    }
                    if(!obj.isNull("BType")) {
                        a.setbType(obj.getInt("BType"));
                    }
                    accountList.add(a);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return accountList;
    }

    /**
     * Parses live-session parameters, all optional. Each numeric value is read as text and
     * converted to an integer, so text such as "12.5" fails the whole parse, which is logged and
     * returns null.
     */
    public static LiveInfo parseLiveInfo(JSONObject obj) {
        LiveInfo info = new LiveInfo();
        try {
            if(!obj.isNull("LiveId")) {
                info.setLiveId(Integer.valueOf(obj.getString("LiveId")));
            }
            if(!obj.isNull("LiveIp")) {
                info.setLiveIp(obj.getString("LiveIp"));
            }
            if(!obj.isNull("LivePort")) {
                info.setLivePort(Integer.valueOf(obj.getString("LivePort")));
            }
            if(!obj.isNull("AudienceLimit")) {
                info.setAudienceLimit(Integer.valueOf(obj.getString("AudienceLimit")));
            }
            if(!obj.isNull("LiveTimeLimit")) {
                info.setLiveTimeLimit(Integer.valueOf(obj.getString("LiveTimeLimit")));
            }
            if(!obj.isNull("MsgLength")) {
                info.setMsgLength(Integer.valueOf(obj.getString("MsgLength")));
            }
            if(!obj.isNull("MsgInterval")) {
                info.setMsgInterval(Integer.parseInt(obj.getString("MsgInterval")));
            }
            if(!obj.isNull("MsgTotalTimes")) {
                info.setMsgTotalTimes(Integer.parseInt(obj.getString("MsgTotalTimes")));
            }
            if(!obj.isNull("MsgStartSec")) {
                info.setMsgStartSec(Integer.parseInt(obj.getString("MsgStartSec")));
            }
        } catch (Exception e) {
            LogUtil.d(JsonPaser.class.getName(), "parse liveinfo error: obj=" + obj.toString());
            LogUtil.e("", "", e);
            info = null;
        }
        return info;
    }

    /**
     * Parses ranking rows into TopRadio objects, each element in its own try so a bad row (for
     * example a non-numeric "RadioId") is logged and skipped.
     */
    public static ArrayList<TopRadio> parseTopRadio(JSONArray radioList) {
        ArrayList<TopRadio> infoList = new ArrayList<TopRadio>();
        for (int i = 0; i < radioList.length(); i++) {
            try {
                JSONObject radioObj = (JSONObject) radioList.get(i);
                TopRadio tp = new TopRadio();
                if(!radioObj.isNull("RadioId")) {
                    tp.setRadioId(Integer.valueOf(radioObj.getString("RadioId")));
                }
                if(!radioObj.isNull("BigImgUrl")) {
                    tp.setBigImage(radioObj.getString("BigImgUrl"));
                }
                if(!radioObj.isNull("SmallImgUrl")) {
                    tp.setSmallImage(radioObj.getString("SmallImgUrl"));
                }
                if(!radioObj.isNull("UserId")) {
                    tp.setUserId(Integer.valueOf(radioObj.getString("UserId")));
                }
                if(!radioObj.isNull("Val1")) {
                    tp.setValue1(radioObj.getString("Val1"));
                }
                if(!radioObj.isNull("Val2")) {
                    tp.setValue2(radioObj.getString("Val2"));
                }
                if(!radioObj.isNull("Val3")) {
                    tp.setValue3(radioObj.getString("Val3"));
                }
                if(!radioObj.isNull("Icon1")) {
                    tp.setImage1(radioObj.getString("Icon1"));
                }
                if(!radioObj.isNull("Icon2")) {
                    tp.setImage2(radioObj.getString("Icon2"));
                }
                // Online is stored as an int: 1 only for an "IsOnline" of 1, otherwise 0,
                // including when the key is absent.
                if(!radioObj.isNull("IsOnline")) {
                    if(radioObj.getInt("IsOnline") == 1) {
                        tp.setOnline(1);
                    }else {
                        tp.setOnline(0);
                    }

                }else{
                    tp.setOnline(0);
                }
                // "VIP" has its own try, so a non-numeric value is printed and the row is kept
                // without it.
                try {
                    if (!radioObj.isNull("VIP")) {
                        tp.setVip(Integer.valueOf(radioObj.getString("VIP")));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                infoList.add(tp);
            } catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "", e);
            }
        }
        return infoList;
    }

    /**
     * Each menu entry needs "TypeId", "TypeName" and "TargetType", the ids as numeric text; an
     * entry missing one is logged and skipped.
     */
    public static ArrayList<HotRadio> parseTopRadioMenu(JSONArray radioList){
        ArrayList<HotRadio> infoList=new ArrayList<HotRadio>();
        for (int i = 0; i < radioList.length(); i++) {
            HotRadio info=new HotRadio();
            try {
                JSONObject radioObj = (JSONObject) radioList.get(i);
                info.setTypeId(Integer.valueOf(radioObj.getString("TypeId")));
                info.setRadioTitle(radioObj.getString("TypeName"));
                info.setTargetType(Integer.valueOf(radioObj.getString("TargetType")));
                infoList.add(info);
            } catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parseTopRadioMenu error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "", e);
            }

        }
        return infoList;
    }

    /**
     * Parses page modules into one map per module, keyed by the server's field names, with
     * "Content" holding a list of RadioItem built from the module's item array. Icon and Type
     * become Integers and the other module fields stay text. Any failure in a module or in one of
     * its items drops the whole module, which is logged, and the remaining modules still load.
     */
    public static ArrayList<HashMap<String, Object>> parseModuleList(JSONArray radioList) {
        ArrayList<HashMap<String, Object>> infoList = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < radioList.length(); i++) {

            HashMap<String,Object> map = new HashMap<String, Object>();
            try {
                RadioItem info;
                JSONObject radioObj = (JSONObject) radioList.get(i);
                if(!radioObj.isNull("Icon")) {
                    map.put("Icon",Integer.valueOf(radioObj.getString("Icon")));
                }
                if(!radioObj.isNull("Text")) {
                    map.put("Text", radioObj.getString("Text"));
                }
                if(!radioObj.isNull("Target")) {
                    map.put("Target", radioObj.getString("Target"));
                }
                if(!radioObj.isNull("TargetParam")){
                    map.put("TargetParam", radioObj.getString("TargetParam"));
                }
                if(!radioObj.isNull("FontColor")) {
                    map.put("FontColor", radioObj.getString("FontColor"));
                }
                if(!radioObj.isNull("BackgroundColor")) {
                    map.put("BackgroundColor", radioObj.getString("BackgroundColor"));
                }

                if(!radioObj.isNull("Type")) {
                    map.put("Type", Integer.valueOf(radioObj.getString("Type")));
                }
                // "Content" is added to the map only when the array has at least one item; an
                // empty array leaves the key out.
                if(!radioObj.isNull("Content")) {
                    JSONArray array=radioObj.getJSONArray("Content");
                    if(array!=null&&array.length()>0){
                        ArrayList<RadioItem> itemList = new  ArrayList<RadioItem>();
                        for(int j=0;j<array.length();j++){
                            JSONObject obj=array.getJSONObject(j);
                            info=new RadioItem();
                            if(!obj.isNull("ImageUrl")) {
                                info.setImageUrl(obj.getString("ImageUrl"));
                            }
                            if(!obj.isNull("Title")) {
                                info.setTitle(obj.getString("Title"));
                            }
                            // "Highlight" and "Flicker" are read as numeric text, and any non-zero
                            // value turns the flag on.
                            if(!obj.isNull("Highlight")) {
                                int Highlight = Integer.valueOf(obj.getString("Highlight"));
                                info.setHighlight(Highlight == 0 ? false:true);
                            }
                            if(!obj.isNull("Flicker")){
                                int Flicker=Integer.valueOf(obj.getString("Flicker"));
                                info.setFlicker(Flicker == 0 ? false:true);
                            }
                            if(!obj.isNull("Target")) {
                                info.setDestination(obj.getString("Target"));
                            }
                            // The raw "TargetParam" text is stored, then parsed as JSON only to
                            // read "IsLive" (1 gives live); text that is not JSON is printed and
                            // the item is kept.
                            if (!obj.isNull("TargetParam")) {
                                String targetParam = obj.getString("TargetParam");
                                info.setParams(targetParam);
                                try {
                                    JSONObject json = new JSONObject(targetParam);
                                    if (!json.isNull("IsLive")) {
                                        if (Integer.valueOf(json.getString("IsLive")) == 1) {
                                            info.setLive(true);
                                        }else {
                                            info.setLive(false);
                                        }
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if(!obj.isNull("Icon1")) {
                                info.setHotIcon(Integer.valueOf(obj.getString("Icon1")));
                            }
                            if(!obj.isNull("Value1")) {
                                info.setHotCount(obj.getString("Value1"));
                            }
                            if(!obj.isNull("Icon2")) {
                                info.setLocationIcon(Integer.valueOf(obj.getString("Icon2")));
                            }
                            if(!obj.isNull("Value2")) {
                                info.setDistance(obj.getString("Value2"));
                            }

                            if(!obj.isNull("VIP")) {
                                info.setVip(Integer.valueOf(obj.getString("VIP")));
                            }

                            // Only a "SimplifyDisplay" of 1 sets the simple flag; any other number
                            // leaves the item's default.
                            if(!obj.isNull("SimplifyDisplay")) {
                                int simple = Integer.valueOf(obj.getString("SimplifyDisplay"));
                                if (simple == 1) {
                                    info.setSimple(true);
                                }
                            }
                            itemList.add(info);

                        }
                        map.put("Content", itemList);
                    }
                }
                infoList.add(map);
            } catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "",e );
            }

        }
        return infoList;
    }

    /**
     * Parses task rows into maps whose "Icon" is resolved to an entry of
     * iMusicConstant.TASK_UNFINISHED and whose other fields are copied under the server's key
     * names. Each row has its own try, so a bad row is logged and skipped.
     */
    public static ArrayList<HashMap<String,Object>> parseTaskList(JSONArray radioList) {
        ArrayList<HashMap<String,Object>> infoList = new ArrayList<HashMap<String,Object>>();
        for (int i = 0; i < radioList.length(); i++) {
            HashMap<String,Object> map = new HashMap<String,Object>();
            try {
                JSONObject radioObj = (JSONObject) radioList.get(i);
                if(!radioObj.isNull("Icon")) {
                    try {
                        // The server icon is 1-based and out-of-range values fall back to 1: with
                        // five entries, "3" picks the entry at index 2 and "7" or "0" picks index
                        // 0. Non-numeric text is printed and leaves "Icon" out.
                        int icon=Integer.valueOf(radioObj.getString("Icon"));
                        if(icon<=0||icon>iMusicConstant.TASK_UNFINISHED.length) {//暂时只判断一下是否越界
                            icon=1;
                        }
                        map.put("Icon",iMusicConstant.TASK_UNFINISHED[icon - 1]);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if(!radioObj.isNull("Text")) {
                    map.put("Text", radioObj.getString("Text"));
                }
                if(!radioObj.isNull("Target")) {
                    // "Target" is copied with get, so it keeps whatever JSON type the server sent
                    // instead of being turned into text.
                    map.put("Target", radioObj.get("Target"));
                }
                if(!radioObj.isNull("TargetParam")){
                    map.put("TargetParam", radioObj.getString("TargetParam"));
                }
                if(!radioObj.isNull("FontColor")) {
                    map.put("FontColor", radioObj.getString("FontColor"));
                }
                if(!radioObj.isNull("BackgroundColor")) {
                    map.put("BackgroundColor", radioObj.getString("BackgroundColor"));
                }
                if(!radioObj.isNull("Type")) {
                    map.put("Type", Integer.valueOf(radioObj.getString("Type")));
                }
                if(!radioObj.isNull("Height")) {
                    map.put("Height", Integer.valueOf(radioObj.getString("Height")));
                }
                infoList.add(map);
            } catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "", e);
            }
        }

        return infoList;
    }

    /**
     * Parses a raw response string, turning a server error object into an iMusicException and
     * running the optional "ShowUrl" dialog before returning the object. Text that is not valid
     * JSON is logged and gives null.
     */
    public static JSONObject parstStringToJSON(String retStr) throws iMusicException{
        JSONObject object;
        try {
            object=new JSONObject(retStr);
            // An "exId" marks an error response and is thrown as iMusicException with "exDesc". If
            // "exDesc" is missing, the JSON exception goes to the general catch instead and the
            // method returns null. This check runs first, so an error response never reaches the
            // dialog below.
            if(!object.isNull("exId")){
                int exid=Integer.valueOf(object.getString("exId"));
                String desc=object.getString("exDesc");
                throw new iMusicException(exid, desc);
            }

            // A "ShowUrl" object with "X", "Y" and "Url" asks the application to show a web-view
            // dialog as a side effect of parsing; failures here are printed and the parsed object
            // is still returned.
            try{
                if(!object.isNull("ShowUrl")) {
                    JSONObject obj = object.getJSONObject("ShowUrl");
                    int x = obj.getInt("X");
                    int y = obj.getInt("Y");
                    String url = obj.getString("Url");
                    iMusicApplication.getInstance().showWebViewDialog(url,x,y);
                }
            }catch (Exception e2){
                e2.printStackTrace();
            }

        } catch(iMusicException e1){
            // Rethrown so the general Exception catch below does not turn the server error into a
            // null result.
            throw e1;
        }catch (Exception e) {
            LogUtil.e("", "", e);
            object=null;
        }
        return object;
    }

    /**
     * Parses radio activity rows into maps keyed by the server's names, each row in its own try so
     * a bad row is logged and skipped. "ActionTime" goes through TimeUtil.parseTime, and "At" is
     * kept as the raw JSONArray.
     */
    public static ArrayList<HashMap<String,Object>> parseRadioActionList(JSONArray radioList) {
        ArrayList<HashMap<String,Object>> infoList = new ArrayList<HashMap<String,Object>>();
        for(int i=0;i<radioList.length();i++){
            HashMap<String,Object> map = new HashMap<String,Object>();
            try {
                JSONObject radioObj = (JSONObject) radioList.get(i);
                if(!radioObj.isNull("ActionName")){
                    map.put("ActionName", radioObj.getString("ActionName"));
                }
                if(!radioObj.isNull("ActionType")){
                    map.put("ActionType", radioObj.getInt("ActionType"));
                }
                if(!radioObj.isNull("HeadPortrait")) {
                    map.put("HeadPortrait", radioObj.get("HeadPortrait"));
                }
                if(!radioObj.isNull("ActionTime")) {
                    map.put("ActionTime", TimeUtil.parseTime(radioObj.getString("ActionTime")));
                }
                if(!radioObj.isNull("NickName")) {
                    map.put("NickName", radioObj.getString("NickName"));
                }
                if(!radioObj.isNull("UserId")) {
                    map.put("UserId",radioObj.getInt("UserId"));
                }
                if(!radioObj.isNull("Content")) {
                    map.put("Content", radioObj.getString("Content"));
                }
                if(!radioObj.isNull("ActionId")){
                    map.put("ActionId", radioObj.getInt("ActionId"));
                }

                // A "Sex" of 0 is mapped to the male drawable id and every other integer to the
                // female one.
                if(!radioObj.isNull("Sex")) {
                    int sex = radioObj.getInt("Sex");
                    if(sex == 0){
                        map.put("Sex", R.drawable.male);
                    }else{
                        map.put("Sex", R.drawable.female);
                    }
                }

                if(!radioObj.isNull("At")){
                    JSONArray obj=radioObj.getJSONArray("At");
                    map.put("At", obj);
                }

                infoList.add(map);
            }catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "", e);
            }
        }
        return infoList;
    }

    /**
     * Parses comment rows, with lowercase keys, into maps for display; one MessageParser is
     * created per call and reused for every row. Each row has its own try, so a bad row is logged
     * and skipped.
     */
    public static ArrayList<HashMap<String,Object>> parseRadioCommentList(JSONArray radioList) {
        ArrayList<HashMap<String,Object>> infoList = new ArrayList<HashMap<String,Object>>();
        MessageParser mParser = new MessageParser(iMusicApplication.getInstance());
        for(int i=0;i<radioList.length();i++){
            HashMap<String,Object> map = new HashMap<String,Object>();
            try {
                JSONObject radioObj = (JSONObject) radioList.get(i);
                if(!radioObj.isNull("commentid")){
                    map.put("commentid", radioObj.getInt("commentid"));
                }
                if(!radioObj.isNull("commentuserid")){
                    map.put("commentuserid", radioObj.getInt("commentuserid"));
                }

                if(!radioObj.isNull("createtime")) {
                    map.put("createtime", TimeUtil.parseTime(radioObj.getString("createtime")));
                }

                if(!radioObj.isNull("commentusernickname")) {
                    map.put("commentusernickname", radioObj.getString("commentusernickname"));
                }

                if(!radioObj.isNull("commentusersex")) {
                    map.put("commentusersex", radioObj.getInt("commentusersex"));
                }

                // The comment text gets the emoticon replacement used in parseDynamic and is then
                // passed through parseHtmlMessage before being stored as "Content".
                if(!radioObj.isNull("comment")){
                    JSONObject json=radioObj.getJSONObject("comment");
                    if(!json.isNull("msg")){
                        String msg = json.getString("msg");
                        Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
                        Matcher matcher = pattern.matcher(msg);
                        while (matcher.find()){
                            String find = matcher.group();
                            if(iMusicApplication.getInstance().getEmotionMap() != null){
                                if(msg.contains(find)){
                                    if(iMusicApplication.getInstance().getEmotionMap().containsKey(find)){
                                        msg = msg.replace(find,iMusicApplication.getInstance().getEmotionMap().get(find));
                                    }
                                }
                            }
                        }
                        map.put("Content",mParser.parseHtmlMessage(msg));
                    }
                    // Only the first "at" entry is used, with its user id stored as text and its
                    // nickname alongside; an empty array adds neither key.
                    if(!json.isNull("at")){
                        JSONArray array=json.getJSONArray("at");
                        if(array.length()>0){
                           map.put("atUserId", array.getJSONObject(0).getInt("userid")+"");
                           map.put("atNickname", array.getJSONObject(0).getString("nickname"));
                        }
                    }
                }
                if(!radioObj.isNull("headportrait")) {
                    map.put("headportrait", radioObj.getString("headportrait"));
                }
                // The commenter's sex is kept both as the raw integer under "commentusersex" and
                // as a drawable id under "Sex": 0 gives male, anything else female.
                if(!radioObj.isNull("commentusersex")) {
                    int sex = radioObj.getInt("commentusersex");
                    if(sex == 0){
                        map.put("Sex", R.drawable.male);
                    }else{
                        map.put("Sex", R.drawable.female);
                    }
                }
                infoList.add(map);
            }catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "", e);
            }
        }
        return infoList;
    }


    /**
     * Parses comment rows whose keys are capitalized into maps using the same lowercase map keys
     * as parseRadioCommentList, so both produce rows of the same shape. Unlike that method,
     * "CreateTime" is stored without TimeUtil.parseTime, the text gets no HTML parsing, and an
     * "online" entry is added.
     */
    public static ArrayList<HashMap<String,Object>> parseRadioComments(JSONArray radioList) {
        ArrayList<HashMap<String,Object>> infoList = new ArrayList<HashMap<String,Object>>();
        for(int i=0;i<radioList.length();i++){
            HashMap<String,Object> map = new HashMap<String,Object>();
            try {
                JSONObject radioObj = (JSONObject) radioList.get(i);
                if(!radioObj.isNull("CommentId")){
                    map.put("commentid", radioObj.getInt("CommentId"));
                }
                if(!radioObj.isNull("UserId")){
                    map.put("commentuserid", radioObj.getInt("UserId"));
                }
                if(!radioObj.isNull("CreateTime")){
                    map.put("createtime", radioObj.getString("CreateTime"));
                }
                if(!radioObj.isNull("NickName")){
                    map.put("commentusernickname", radioObj.getString("NickName"));
                }
                if(!radioObj.isNull("UserSex")){
                    map.put("commentusersex", radioObj.getInt("UserSex"));
                }
                // "online" holds either the online drawable id (an Integer) or the string "gone",
                // so readers of this key get mixed types.
                if(!radioObj.isNull("IsOnline")){
                    if(Integer.valueOf(radioObj.getString("IsOnline"))==1){
                        map.put("online", R.drawable.online);
                    }else{
                        map.put("online", "gone");
                    }
                }
                if(!radioObj.isNull("Comment")){
                    JSONObject json=radioObj.getJSONObject("Comment");
                    if(!json.isNull("Msg")){
                        String msg = json.getString("Msg");
                        Pattern pattern = Pattern.compile("\\[([\\s\\S]+?)\\]");
                        Matcher matcher = pattern.matcher(msg);
                        while (matcher.find()){
                            String find = matcher.group();
                            if(iMusicApplication.getInstance().getEmotionMap() != null){
                                if(msg.contains(find)){
                                    if(iMusicApplication.getInstance().getEmotionMap().containsKey(find)){
                                        msg = msg.replace(find,iMusicApplication.getInstance().getEmotionMap().get(find));
                                    }
                                }
                            }
                        }
                        map.put("Content",msg);
                    }
                    if(!json.isNull("At")){
                        JSONArray array=json.getJSONArray("At");
                        if(array.length()>0){
                           map.put("atUserId", array.getJSONObject(0).getInt("AtUserId")+"");
                           map.put("atNickname", array.getJSONObject(0).getString("AtNickName"));
                        }
                    }
                }
                if(!radioObj.isNull("HeadPortrait")){
                    map.put("headportrait", radioObj.getString("HeadPortrait"));
                }
                // "UserSex" is read here as text and converted with Integer.valueOf, whereas the
                // integer copy above uses getInt; 0 maps to the male drawable and anything else to
                // the female one.
                if(!radioObj.isNull("UserSex")){
                    int sex=Integer.valueOf(radioObj.getString("UserSex"));
                    if(sex==0){
                        map.put("Sex", R.drawable.male);
                    }else{
                        map.put("Sex", R.drawable.female);
                    }
                }
                infoList.add(map);
            }catch (Exception e) {
                LogUtil.d(JsonPaser.class.getName(), "parse radio list error: index=" + i
                        + "obj=" + radioList.toString());
                LogUtil.e("", "", e);
            }
        }
        return infoList;
    }

    /**
     * Converts home-page radio rows into maps for display. The try wraps the whole loop, so a
     * failure ends parsing and returns the rows built before it; a row is added only after all of
     * its fields succeed.
     */
    public static ArrayList<HashMap<String,Object>> parseHomePageRadio(JSONArray radioList) {
        ArrayList<HashMap<String,Object>> infoList = new ArrayList<HashMap<String,Object>>();
        try {
            for(int i=0;i<radioList.length();i++){
                HashMap<String,Object> map = new HashMap<String,Object>();
                JSONObject radioObj = (JSONObject) radioList.get(i);
                if(!radioObj.isNull("RadioId")){
                   map.put("radioId", radioObj.getInt("RadioId")) ;
                }
                if(!radioObj.isNull("SmallImage")) {
                    map.put("smallImage", radioObj.getString("SmallImage"));
                }
                if(!radioObj.isNull("BigImage")) {
                    map.put("bigImage", radioObj.getString("BigImage"));
                }
                if(!radioObj.isNull("Title")) {
                    map.put("title", radioObj.getString("Title"));
                }
                // "online" is the online drawable id only for an integer 1; any other value, or an
                // absent key, stores the string "gone".
                if(!radioObj.isNull("IsOnline")) {
                    if(radioObj.getInt("IsOnline") == 1){
                        map.put("online", R.drawable.online);
                    }else {
                        map.put("online", "gone");
                    }
                }else {
                    map.put("online", "gone");
                }

                // "Icon1" is 1-based into iMusicConstant.COLOR_ICONS and out-of-range values leave
                // "icon1" out: with four colors, 4 picks index 3 while 0 or 5 adds nothing.
                if(!radioObj.isNull("Icon1")) {
                    int icon=radioObj.getInt("Icon1");
                    if(icon>0&&icon<=iMusicConstant.COLOR_ICONS.length){
                        map.put("icon1", iMusicConstant.COLOR_ICONS[icon-1]);
                    }
                }
                if(!radioObj.isNull("Value1")) {
                    map.put("value1", radioObj.getString("Value1"));
                }
                infoList.add(map);
            }
            return infoList;
        }catch (Exception e){
            e.printStackTrace();
        }
        return infoList;
    }

    /**
     * Converts home-page user rows into maps that reuse the keys of parseHomePageRadio
     * ("smallImage", "title", "online", "icon1", "value1"), so both produce rows of the same
     * shape, with "userId" in place of "radioId". The same single try returns the rows built
     * before any failure.
     */
    public static ArrayList<HashMap<String,Object>> parseHomePageUser(JSONArray radioList) {
        ArrayList<HashMap<String,Object>> infoList = new ArrayList<HashMap<String,Object>>();
        try {
            for(int i=0;i<radioList.length();i++){
                HashMap<String,Object> map = new HashMap<String,Object>();
                JSONObject radioObj = (JSONObject) radioList.get(i);
                if(!radioObj.isNull("UserId")){
                    map.put("userId", radioObj.getInt("UserId")) ;
                }
                // The user's portrait goes under "smallImage" and the nickname under "title",
                // mirroring a radio's image and title.
                if(!radioObj.isNull("HeadPortrait")) {
                    map.put("smallImage", radioObj.getString("HeadPortrait"));
                }
                if(!radioObj.isNull("NickName")) {
                    map.put("title", radioObj.getString("NickName"));
                }
                if(!radioObj.isNull("IsOnline")) {
                    if(radioObj.getInt("IsOnline") == 1){
                        map.put("online", R.drawable.online);
                    }else {
                        map.put("online", "gone");
                    }
                }else {
                    map.put("online", "gone");
                }

                if(!radioObj.isNull("Icon1")) {
                    int icon=radioObj.getInt("Icon1");
                    if(icon>0&&icon<=iMusicConstant.COLOR_ICONS.length){
                        map.put("icon1", iMusicConstant.COLOR_ICONS[icon-1]);
                    }
                }
                if(!radioObj.isNull("Value1")) {
                    map.put("value1", radioObj.getString("Value1"));
                }
                infoList.add(map);
            }
            return infoList;
        }catch (Exception e){
            e.printStackTrace();
        }
        return infoList;
    }
}

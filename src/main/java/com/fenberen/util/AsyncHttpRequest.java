/*
 * Sends GET and POST requests through one shared asynchronous HTTP client to paths relative to the
 * application's second server. The session id is attached as a Cookie header each time. It also
 * builds the form parameters for a user profile, including its album list as JSON.
 */
package com.fenberen.util;

import com.fenberen.iMusicApplication;
import com.fenberen.model.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncHttpRequest
{
    /**
     * Shared by every request, so a header added to it applies to all later calls.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(); // 实例化对象

    public static void get(String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler)
    {

        // url is a path appended directly to the second server address; the header is set just
        // before the call so each request carries the session id current at that moment.
        String server = iMusicApplication.getInstance().getSecondServer();
        client.addHeader("Cookie", getSessionId());
        client.get(server + url, params, responseHandler);
    }

    public static void post(String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler)
    {

        String server = iMusicApplication.getInstance().getSecondServer();
        client.addHeader("Cookie", getSessionId());
        client.post(server + url, params, responseHandler);
    }

    public static String getSessionId()
    {
        String sessionId = "";
        String session = iMusicApplication.getInstance().getSessionId();
        // Keeps only the first ';'-separated part of the stored session, with ';' appended:
        // "SID=abc; Path=/" becomes "SID=abc;". A null or empty session gives an empty string.
        if (session != null && session.length() > 0)
        {
            String[] s = session.split(";");
            sessionId = s[0] + ";";
        }
        return sessionId;
    }

    /**
     * Missing string fields are sent as empty strings, and Sex is turned into text with +"". Any
     * exception, including one from a null user, is printed and null is returned, so callers must
     * check the result.
     */
    public static RequestParams makeParams(User user) {
        try {
            RequestParams params = new RequestParams();
            params.put("Interest",
                    user.getInterest() == null ? "" : user.getInterest());
            params.put("NickName",
                    user.getNickName() == null ? "" : user.getNickName());
            params.put("UserPhoneNum",
                    user.getMobileNumber() == null ? "" : user
                            .getMobileNumber());
            params.put("HeadPortrait",
                    user.getImage() == null ? "" : user.getImage());
            params.put("Sex", user.getSex() + "");
            params.put("Birthday",
                    user.getBirthday() == null ? "" : user.getBirthday());
            params.put("City", user.getCity() == null ? "" : user.getCity());
            params.put("Signing",
                    user.getSigning() == null ? "" : user.getSigning());
            params.put("Email", user.getEmail() == null ? "" : user.getEmail());
            JSONObject obj = new JSONObject();
            JSONArray imageList = new JSONArray();
            if (user.getImages() != null && user.getImages().size() > 0) {
                for (int i = 0; i < user.getImages().size(); i++) {
                    JSONObject image = new JSONObject();
                    image.put("SmallImage", user.getImages().get(i)
                            .getSmallImageUrl());
                    image.put("BigImage", user.getImages().get(i)
                            .getBigImageUrl());
                    image.put("ImageState",
                            user.getImages().get(i).getImageState());
                    // SN numbers the images from 1 in list order.
                    image.put("SN", (i + 1) + "");
                    imageList.put(image);
                }
                obj.put("UserAlbumList", imageList);
            }
            else {
                // The key is always present; with no images it holds an empty array, i.e.
                // {"UserAlbumList":[]}.
                obj.put("UserAlbumList", imageList);
            }
            // The whole album list travels as one JSON string in the UserAlbums field.
            params.put("UserAlbums", obj.toString());
            return params;
        }
        catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

}

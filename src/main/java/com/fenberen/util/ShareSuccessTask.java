/*
 * Reports a successful share in the background. doInBackground builds a Feedback with action 6,
 * zero time and ids, and the current user id, then passes it to the application's
 * reportUserAction. It only logs failures, and the string params are not read.
 */
package com.fenberen.util;

import android.content.Context;
import android.os.AsyncTask;

import com.fenberen.iMusicApplication;
import com.fenberen.model.Feedback;

public class ShareSuccessTask extends AsyncTask<String, Void, Void>{
    private Context context;
    
    public ShareSuccessTask(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            Feedback feedback = new Feedback();
            feedback.setAction(6);
            feedback.setPlayedTime(0);
            feedback.setRadioId(0);
            feedback.setTrackId(0);
            feedback.setPreTrackId(0);
            feedback.setUserId(iMusicApplication.getInstance().getUserId());
            iMusicApplication.getInstance().reportUserAction(feedback);
        } catch (Exception e) {
            LogUtil.e(getClass().getName(), "", e);
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Adds nothing to the default post-execute step.
        super.onPostExecute(result);
    }

}

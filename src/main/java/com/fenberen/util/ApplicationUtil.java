/*
 * Ends the application's current live session when one is active, printing and swallowing any
 * exception raised while ending it.
 */
package com.fenberen.util;

import com.fenberen.iMusicApplication;

public class ApplicationUtil
{
    public static void endCurrentLive() {
        try {
            if (iMusicApplication.getInstance().isLiving()) {
                iMusicApplication.getInstance().getLiveEngine().endLive();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

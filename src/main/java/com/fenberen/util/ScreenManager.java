/*
 * Keeps static bookkeeping of activities: a lazily built list of all of them, the current and
 * current live activity, and per-navigation-id lists that form a path. The singleton and the
 * static methods share these fields. Paths grow through addActivityToNavigationMap, shrink through
 * finishNavigationActivity down to their first entry, and are all dropped by finishAll or
 * clearNavigationActivityMap.
 */
package com.fenberen.util;

import android.app.Activity;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ScreenManager {
    private static ArrayList<Activity> activities;
    private static ScreenManager instance;
    private static Activity currentActivity;
    private static Activity currentLiveActivity;
    // 存放导航activity
    public static HashMap<Integer, ArrayList<Activity>> navigationActivityMap;

    public static ScreenManager getScreenManager() {
        if (instance == null) {
            instance = new ScreenManager();
            }
        return instance;
        }

    /**
     * Creates the shared list on first call, so callers never receive null.
     */
    public static ArrayList<Activity> getActivities() {
        if (activities == null)
            activities = new ArrayList<Activity>();
        return activities;
        }

    /**
     * Clears the navigation map first, then finishes each tracked activity without removing it
     * from the list; an exception ends the loop and is only logged.
     */
    public void finishAll() {
        try {
            clearNavigationActivityMap();
            if (activities != null) {
                for (int i = 0; i < activities.size(); i++) {
                    activities.get(i).finish();
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("", "", e);
            }
        }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * When pm is non-null, returns a new, acquired screen-bright lock tagged with the activity's
     * class name; otherwise returns the passed lock.
     */
    public static PowerManager.WakeLock acquireWakeLock(PowerManager pm, Activity activity, PowerManager.WakeLock wakeLock) {
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, activity.getClass().getCanonicalName());
            wakeLock.acquire();
            }
        return wakeLock;
        }

    /**
     * Returns null only after releasing a held lock; a null or unheld lock comes back unchanged.
     */
    public static PowerManager.WakeLock releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            }
        return wakeLock;
        }

    /**
     * 获取当前路径的子activity
     */
    public static ArrayList<Activity> getActivitysByNavigation(int navigationId) {
        if (navigationActivityMap == null) {
            navigationActivityMap = new HashMap<Integer, ArrayList<Activity>>();
            }
        // An unknown id gets a fresh list that is not stored in the map.
        return (navigationActivityMap.get(navigationId) == null) ? new ArrayList<Activity>() : navigationActivityMap.get(navigationId);
        }

    /**
     * 添加activity至当前的路径
     */
    public static void addActivityToNavigationMap(int navigatinoId, Activity activity) {
        ArrayList<Activity> activitys = getActivitysByNavigation(navigatinoId);
        // The put stores a fresh list in the map; the earlier call has already created the map if
        // needed.
        activitys.add(activity);
        navigationActivityMap.put(navigatinoId, activitys);
    }

    /**
     * 关闭某路径下的所以子activity
     */
    public static void finishNavigationActivity(int navigatinoId) {
        if (navigationActivityMap == null)
            return;
        ArrayList<Activity> activitys = navigationActivityMap.get(navigatinoId);
        if (activitys == null)
            return;
        // Walks from the end down to index 1, so the first activity stays: [A, B, C] finishes C,
        // then B, leaving [A]. It stops early once the global list has exactly one activity.
        for (int i = activitys.size() - 1; i > 0; i--) {
            if (getActivities().size() == 1) {
                return;
                }
            try {
                activitys.get(i).finish();
            } catch (Exception e) {
                e.printStackTrace();
                }
            activitys.remove(i);
            }
        }

    /**
     * 从当前导航路径中移除activity记录
     */
    public static void removeNavigationMap(int navigatinoId, Activity activity) {
        ArrayList<Activity> activitys = getActivitysByNavigation(navigatinoId);
        if (activitys != null && activitys.size() > 0) {
            activitys.remove(activity);
            }
        }

    public static void clearNavigationActivityMap() {
        if (navigationActivityMap != null)
            navigationActivityMap.clear();
        }

    public static void setCurrentLiveActivity(Activity liveActivity) {
        currentLiveActivity = liveActivity;
        }

    public static Activity getCurrentLiveActivity() {
        return currentLiveActivity;
        }
}

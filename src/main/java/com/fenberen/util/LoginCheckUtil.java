package com.fenberen.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenberen.iMusicApplication;

/**
 * 登录状态检查。按IMSI自动登录的用户不是注册用户；用帐号或第三方帐号登录后，afterLogin
 * 会保存 otherCountId 和 otherCountType（帐号登录为 "99"，按IMSI登录为 "0"）。
 */
public class LoginCheckUtil {

	/**
	 * 是否注册用户：保存过 otherCountId
	 */
	public static boolean isRegisterUser() {
		String otherCountId = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
		return otherCountId != null && otherCountId.length() > 0;
	}

	/**
	 * 同 isRegisterUser()；不是注册用户时弹出注册提示框。
	 */
	public static boolean isRegisterUser(Activity activity) {
		if (isRegisterUser()) {
			return true;
		}
		AlertDialog dialog = iMusicApplication.getInstance().showRegistDialog(activity, "非注册用户，不能新建频道，马上注册一个账号吧？");
		if (dialog != null) {
			dialog.show();
		}
		return false;
	}

	/**
	 * 是否用帐号或第三方帐号登录：otherCountType 不为空也不是 "0"
	 */
	public static boolean isOtherCountLoginUser() {
		String otherCountType = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType");
		return otherCountType != null && otherCountType.length() > 0 && !"0".equals(otherCountType);
	}
}

package com.fenberen.util;

import android.graphics.BitmapFactory;

import com.fenberen.iMusicConstant;

/**
 * 用户头像等图片：头像可以是网络地址，也可以是系统头像的资源id（数字）。
 */
public class PictureUtil {

	/**
	 * 地址是数字时返回资源id(Integer)；是网络地址时下载到 dirPath 目录（已下载过的直接读文件），
	 * 返回Bitmap；其他情况或下载失败返回null。
	 */
	public static Object getPic(String url, String dirPath) {
		if (url == null || url.length() == 0) {
			return null;
		}
		if (StringUtils.isNumeric(url)) {
			return Integer.valueOf(url);
		}
		if (!url.startsWith("http")) {
			return null;
		}
		String fileName = ImageUtil.getImageName(url);
		if (fileName == null) {
			return null;
		}
		fileName = fileName + iMusicConstant.TEMP_IMAGE_SUFFIX;
		if (!HttpRequest.downloadFile(dirPath, fileName, url)) {
			return null;
		}
		return BitmapFactory.decodeFile(dirPath + fileName);
	}
}

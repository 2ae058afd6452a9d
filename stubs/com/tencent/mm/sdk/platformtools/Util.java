// Stand-in for the WeChat SDK's Util (com.tencent.mm.sdk.platformtools), written for the
// com.fenberen project because no registry serves that SDK: turns the thumbnail of a shared
// message into bytes.
package com.tencent.mm.sdk.platformtools;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

public class Util {
	/**
	 * Compresses bmp to PNG bytes, and recycles it when needRecycle is set. ShareUtil passes a
	 * null bitmap for a web page without an image: that message goes without a thumbnail (null).
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}

package com.fenberen.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.fenberen.iMusicConstant;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把消息、评论和昵称的文字转成界面显示的内容。
 * 表情有两种写法：文字代码（如 "[微笑]"，见 iMusicConstant.EMOTION_TEXT）和
 * &lt;img src="表情图片的资源id"/&gt;（聊天输入框插入的表情经 Html.toHtml 后就是这种写法）。
 * parseEmotion 把文字代码换成 img 标签，parseHtmlMessage 再把 img 标签显示成表情图片。
 */
public class MessageParser {

	private static final Pattern EMOTION_PATTERN = Pattern.compile("\\[([\\s\\S]+?)\\]");
	/** 表情在文字中显示的边长(dp) */
	private static final int FACE_SIZE_DP = 22;

	private static MessageParser instance;

	private final Context mContext;
	private final HashMap<String, String> emotionMap = new HashMap<String, String>();
	private final HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();

	private final Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			return getFaceDrawable(source);
		}
	};

	public MessageParser(Context context) {
		mContext = context;
		for (int i = 0; i < iMusicConstant.EMOTION_TEXT.length; i++) {
			emotionMap.put(iMusicConstant.EMOTION_TEXT[i], "<img src=\"" + iMusicConstant.EMOTION_RES[i] + "\"/>");
		}
	}

	public static synchronized MessageParser getInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new MessageParser(app != null ? app : context);
		}
		return instance;
	}

	/**
	 * 把文字中的表情代码换成 &lt;img src="资源id"/&gt;；不是表情的方括号内容原样保留。
	 */
	public String parseEmotion(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Matcher matcher = EMOTION_PATTERN.matcher(text);
		while (matcher.find()) {
			String img = emotionMap.get(matcher.group());
			matcher.appendReplacement(sb, Matcher.quoteReplacement(img != null ? img : matcher.group()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 把带表情的消息（HTML，表情为 img 标签或文字代码）转成可以直接 setText 的内容，表情显示为图片。
	 * null 转为空串。
	 */
	public CharSequence parseHtmlMessage(String message) {
		if (message == null) {
			return "";
		}
		return Html.fromHtml(parseEmotion(message), imageGetter, null);
	}

	/**
	 * 释放缓存的表情图片
	 */
	public void clear() {
		synchronized (drawableCache) {
			drawableCache.clear();
		}
	}

	private Drawable getFaceDrawable(String source) {
		synchronized (drawableCache) {
			Drawable cached = drawableCache.get(source);
			if (cached != null) {
				return cached;
			}
			try {
				int resId = Integer.parseInt(source.trim());
				Drawable drawable = mContext.getResources().getDrawable(resId);
				int size = (int) (FACE_SIZE_DP * mContext.getResources().getDisplayMetrics().density + 0.5f);
				drawable.setBounds(0, 0, size, size);
				drawableCache.put(source, drawable);
				return drawable;
			} catch (Exception e) {
				LogUtil.e("MessageParser", "no face for " + source, e);
				return null;
			}
		}
	}
}

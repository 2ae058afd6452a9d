package com.fenberen.component;

import android.text.style.URLSpan;
import android.view.View;

/**
 * Link over an "@nickname" in a comment. Its url is the user id of that nickname; a click hands
 * the id to the listener, which opens the user's page, instead of opening a browser.
 */
public class TextURLSpan extends URLSpan {
	private OnClickListener mListener;

	public interface OnClickListener {
		void onClick(String url);
	}

	public TextURLSpan(String url) {
		super(url);
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) {
			mListener.onClick(getURL());
		}
	}
}

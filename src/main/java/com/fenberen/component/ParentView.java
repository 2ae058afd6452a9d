package com.fenberen.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Random;

/**
 * A gift dropped in the live room: the gift's picture falls from above the top of its parent to
 * below its bottom once it is added to the parent. Each view falls at its own speed; getDuration
 * tells how long the fall takes, so the caller knows when all gifts are down and removes them.
 */
public class ParentView extends ImageView {
	private static final int MIN_DURATION = 2000;
	private static final int MAX_DURATION = 4000;

	private short giftId;
	private int duration;

	public ParentView(Context context) {
		super(context);
		duration = MIN_DURATION + new Random().nextInt(MAX_DURATION - MIN_DURATION + 1);
	}

	/**
	 * image is a drawable resource id (Integer), a Drawable or a Bitmap.
	 */
	public void setImageObject(Object image) {
		if (image instanceof Integer) {
			setImageResource((Integer) image);
		} else if (image instanceof Drawable) {
			setImageDrawable((Drawable) image);
		} else if (image instanceof Bitmap) {
			setImageBitmap((Bitmap) image);
		}
	}

	public void setGiftId(short giftId) {
		this.giftId = giftId;
	}

	/**
	 * Length of the fall in milliseconds.
	 */
	public int getDuration() {
		return duration;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		TranslateAnimation fall = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_PARENT, 1f);
		fall.setDuration(duration);
		fall.setInterpolator(new LinearInterpolator());
		// The gift stays below the bottom until the caller removes it.
		fall.setFillAfter(true);
		startAnimation(fall);
	}
}

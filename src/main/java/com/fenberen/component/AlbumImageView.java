/*
 * Shows an image like a plain ImageView, then paints a five-pixel solid border over it. The
 * constructor reads the border color once from the layout attributes. Each onDraw strokes five
 * nested one-pixel rectangles, each inset one pixel further from the canvas clip bounds.
 */
package com.fenberen.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlbumImageView extends ImageView {
	private String namespace = "http://shadow.com";
	private int color;

	/**
	 * The BorderColor attribute in the custom namespace must be a string that Color.parseColor
	 * accepts, such as "#FF0000", or construction throws.
	 */
	public AlbumImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = Color.parseColor(attrs.getAttributeValue(namespace,
				"BorderColor"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For a 100x100 view the rectangles run from (1,1)-(99,99) in to (5,5)-(95,95).
		Rect rec = canvas.getClipBounds();
		rec.top += 1;
		rec.left += 1;
		rec.bottom -= 1;
		rec.right -= 1;
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rec, paint); // 绘制矩形框1

		rec.top += 1;
		rec.left += 1;
		rec.bottom -= 1;
		rec.right -= 1;
		Paint paint1 = new Paint();
		paint1.setColor(color);
		paint1.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rec, paint1); // 绘制矩形框2

		rec.top += 1;
		rec.left += 1;
		rec.bottom -= 1;
		rec.right -= 1;
		Paint paint2 = new Paint();
		paint2.setColor(color);
		paint2.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rec, paint2); // 绘制矩形框3

		rec.top += 1;
		rec.left += 1;
		rec.bottom -= 1;
		rec.right -= 1;
		Paint paint3 = new Paint();
		paint3.setColor(color);
		paint3.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rec, paint3); // 绘制矩形框4

		rec.top += 1;
		rec.left += 1;
		rec.bottom -= 1;
		rec.right -= 1;
		Paint paint4 = new Paint();
		paint4.setColor(color);
		paint4.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rec, paint4); // 绘制矩形框5
	}
}

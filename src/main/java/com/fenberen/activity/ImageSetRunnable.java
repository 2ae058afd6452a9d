/*
 * Runnable that wraps the bitmap given at construction in a BitmapDrawable, shows it in
 * radioImgSwitcher and then hides image_progressbar, both reached through parent.this$0.
 */
package com.fenberen.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

class ImageSetRunnable implements Runnable
{
   private final Bitmap firstBmp;
   
   ImageSetRunnable(iMusicPlayerActivity$71 parent, Bitmap bitmap) { this.parent = parent; this.firstBmp= bitmap; }

   final    iMusicPlayerActivity$71 parent;
   @Override
   public void run() {
    // Exceptions are printed and swallowed; if setting the image throws, the next step is skipped
    // and the progress bar stays visible.
    try {
      BitmapDrawable drawable=new BitmapDrawable(this.firstBmp);    
      parent.this$0.radioImgSwitcher.setImageDrawable(drawable);
      parent.this$0.image_progressbar.setVisibility(View.GONE);
    }catch(Exception e) {
    	e.printStackTrace();
     }
  }
}

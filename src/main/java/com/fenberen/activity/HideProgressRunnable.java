/*
 * Runnable that, when run, hides the image_progressbar reached through parent.this$0 by setting it
 * to View.GONE, so it also stops taking layout space.
 */
package com.fenberen.activity;

import android.view.View;

class HideProgressRunnable implements Runnable
{

   HideProgressRunnable(iMusicPlayerActivity$71 parent) { this.parent = parent; }

   final    iMusicPlayerActivity$71 parent;
   @Override
    public void run()
    {
  		parent.this$0.image_progressbar.setVisibility(View.GONE);
    }                                                                          
}

/*
 * Runnable that sets the image_progressbar reached through parent.this$0 to View.GONE when run,
 * hiding it and freeing its space.
 */
package com.fenberen.activity;

import android.view.View;

class HideProgressRunnable2
    implements Runnable
{

    HideProgressRunnable2(iMusicPlayerActivity$71 parent)
    {
        this.parent = parent;
    }

    final iMusicPlayerActivity$71 parent;

    public void run()
    {
        parent.this$0.image_progressbar.setVisibility(View.GONE);
    }
}

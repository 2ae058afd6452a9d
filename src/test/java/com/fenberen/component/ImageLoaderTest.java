package com.fenberen.component;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.fenberen.picture.utils.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * com.fenberen.picture.utils.ImageLoader, which the adapters of this package use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {

	private File writePng(Application app, String name) throws Exception {
		File f = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	@Test
	public void imageLoadedOnceIsShownAtOnceFromMemoryByAnyLoader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String path = writePng(app, "memory.png").getAbsolutePath();
		ImageView first = new ImageView(app);

		new ImageLoader(app).DisplayImage(path, first);
		long end = System.currentTimeMillis() + 5000;
		while (first.getDrawable() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(first.getDrawable());

		ImageView second = new ImageView(app);
		new ImageLoader(app).DisplayImage(path, second);
		// No worker and no main-loop turn: the bitmap comes from the memory cache.
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(),
				((BitmapDrawable) second.getDrawable()).getBitmap());
	}

	@Test
	public void localLookupFindsOnlyDownloadedImagesAndKeepsThemOnDisk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File source = writePng(app, "disk.png");
		String url = "file://" + source.getAbsolutePath();
		ImageLoader loader = new ImageLoader(app);

		assertNull(loader.getBitmapFromLocal(url));
		assertNotNull(loader.getDrawable(url));
		loader.clearCache();
		assertTrue(source.delete());

		assertNotNull(loader.getBitmapFromLocal(url));
	}
}

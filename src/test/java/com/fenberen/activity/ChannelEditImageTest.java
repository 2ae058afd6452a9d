package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.ImageItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChannelEditImageTest extends ChannelTestBase {

	/** A real small photo, as the gallery or the camera leaves it. */
	private static File photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** The add tile, then the dialog's item (0 camera, 1 album); returns the picker's intent. */
	private static Intent addImage(ChannelEditImageActivity screen, int item) {
		GridView grid = (GridView) screen.findViewById(R.id.gv_selectedimages);
		int last = grid.getAdapter().getCount() - 1;
		grid.getAdapter().getView(last, null, grid).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Plays the crop screen: writes the crop to the file it was asked for and returns OK. */
	private static void crop(Activity screen) throws Exception {
		Intent cropIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", cropIntent.getAction());
		Uri out = cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(photo(File.createTempFile("crop", ".jpg")).toPath(), new File(out.getPath()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		shadowOf(screen).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
	}

	private static void waitUploaded(ChannelEditImageActivity screen, int count) {
		runUntil(() -> {
			ArrayList<ImageItem> shown = new ArrayList<ImageItem>();
			GridView grid = (GridView) screen.findViewById(R.id.gv_selectedimages);
			for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) {
				if (((ImageItem) grid.getAdapter().getItem(i)).isUploaded()) {
					shown.add((ImageItem) grid.getAdapter().getItem(i));
				}
			}
			return shown.size() == count;
		}, 20000);
	}

	@Test
	public void galleryImagesAreUploadedOrderedAndRemoved() throws Exception {
		ChannelEditActivity editor = openEditor(1001);
		ChannelEditImageActivity screen = clickTo(editor, editor.findViewById(R.id.ll_addImage), ChannelEditImageActivity.class);
		for (int n = 1; n <= 2; n++) {
			Intent pick = addImage(screen, 1);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			File picked = photo(File.createTempFile("gallery", ".jpg"));
			shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			crop(screen);
			waitUploaded(screen, n);
		}
		GridView grid = (GridView) screen.findViewById(R.id.gv_selectedimages);
		ImageItem first = (ImageItem) grid.getAdapter().getItem(0);
		ImageItem second = (ImageItem) grid.getAdapter().getItem(1);
		assertTrue(first.getBigImageUrl(), first.getBigImageUrl().contains("/files/"));
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.ib_moveimage).performClick();
		assertEquals(second, grid.getAdapter().getItem(0));
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.ib_deleteimage).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, grid.getAdapter().getCount());
		screen.findViewById(R.id.tv_rightOperation).performClick();
		shadowOf(screen.getMainLooper()).idle();
		ArrayList<ImageItem> saved = iMusicApplication.getInstance().getTempRadioInfo().getImages();
		assertEquals(1, saved.size());
		assertEquals(second.getBigImageUrl(), saved.get(0).getBigImageUrl());
		assertTrue(visibleTexts(editor).toString(), visibleTexts(editor).contains("频道图(1)"));
	}

	/** The phone's media store: the camera intent has its file scanned in before the camera starts. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aCameraPhotoIsCroppedFromWhereTheCameraSavedIt() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ChannelEditActivity editor = openNewChannel();
		ChannelEditImageActivity screen = clickTo(editor, editor.findViewById(R.id.ll_addImage), ChannelEditImageActivity.class);
		Intent camera = addImage(screen, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri saved = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(saved.getPath()));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(saved, shadowOf(screen).peekNextStartedActivityForResult().intent.getData());
		crop(screen);
		waitUploaded(screen, 1);
	}
}

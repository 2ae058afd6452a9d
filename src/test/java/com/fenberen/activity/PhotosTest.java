package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.ImageItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotosTest extends AppTestBase {

	/** The start has logged the phone's user in and loaded the properties (the upload host), as WelcomeActivity does. */
	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(app.getImsi()));
		app.setProperties(app.getSystemApi().querySystemProperties());
	}

	/** A real small photo, as the gallery or the camera leaves it. */
	private static File photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** The photo dialog's choice (photofromfolder or photobyphone); returns the picker's intent. */
	private static Intent choose(Activity screen, int choice) {
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Plays the crop screen: writes the crop to the file it was asked for and returns OK. */
	private static void crop(Activity screen) throws Exception {
		Intent cropIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", cropIntent.getAction());
		Uri out = cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(out.getPath()));
		shadowOf(screen).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
	}

	private static PersonalInfoEditor editor() {
		PersonalInfoEditor editor = start(PersonalInfoEditor.class, new Intent());
		idleUntil(() -> editor.findViewById(R.id.loadDataProgressBar).getVisibility() != View.VISIBLE, 20000);
		return editor;
	}

	@Test
	public void aGalleryPortraitIsCroppedAndUploadedWithTheProfile() throws Exception {
		PersonalInfoEditor editor = editor();
		editor.findViewById(R.id.rl_setPortrait).performClick();
		Intent pick = choose(editor, R.id.photofromfolder);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo(File.createTempFile("gallery", ".jpg")))));
		crop(editor);
		editor.findViewById(R.id.tv_rightOperation).performClick();
		idleUntil(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		List<Map<String, String>> up = server().received("UpFile3");
		assertEquals(1, up.size());
		assertEquals("1", up.get(0).get("FileType"));
		// the profile is saved with the uploaded portrait's address
		String image = server().received("modifyUserInfo").get(0).get("HeadPortrait");
		assertTrue(image, image.contains("/files/"));
	}

	@Test
	public void aCameraLifePhotoIsCroppedUploadedAndSaved() throws Exception {
		PersonalInfoEditor editor = editor();
		((View) editor.findViewById(R.id.tv_lifePhotoContent).getParent()).performClick();
		Intent next = nextStarted(editor, 20000);
		PersonalAddPhoto screen = start(PersonalAddPhoto.class, next);
		GridView grid = (GridView) screen.findViewById(R.id.photosetgridview);
		idleUntil(() -> grid.getAdapter() != null, 20000);
		int count = grid.getAdapter().getCount();
		org.robolectric.Robolectric.setupContentProvider(ChannelEditImageTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
		grid.performItemClick(null, count - 1, 0);
		Intent camera = choose(screen, R.id.photobyphone);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		crop(screen);
		idleUntil(() -> grid.getAdapter().getCount() == count + 1
				&& ((ImageItem) grid.getAdapter().getItem(count - 1)).isUploaded(), 20000);
		List<Map<String, String>> up = server().received("UpFile3");
		assertEquals(1, up.size());
		assertEquals("5", up.get(0).get("FileType"));
		clickText(screen, "保存");
		idleUntil(() -> "更新图片成功了".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(count, iMusicApplication.getInstance().getUserApi().queryUserInfoById(1).getImages().size());
	}
}

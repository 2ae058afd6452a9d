package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.PlayListItem;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The older local music screens: the music home, a tag's songs, downloaded songs (and their re-download), uploaded songs. */
public class OlderLocalMusicTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		Robolectric.setupContentProvider(LocalMusicTest.MediaProvider.class, android.provider.MediaStore.AUTHORITY);
		iMusicApplication app = iMusicApplication.getInstance();
		app.setProperties(app.getSystemApi().querySystemProperties());
		app.setUser(app.getUserApi().login(IMSI));
		app.getDatabaseInterface().addSetting("otherCountId", "xiaoyu");
	}

	/** A server song in the downloaded list; finished when its file is there. */
	private static PlayListItem downloadedSong(int trackId, boolean finished) throws Exception {
		PlayListItem item = iMusicApplication.getInstance().getRadioApi().queryTrackInfo(0, trackId);
		if (finished) {
			File f = LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Download/" + item.getTitle() + ".wav", item.getTitle(), item.getCreator());
			item.setLocalUrl(f.getPath());
		}
		item.setDownloaded(finished);
		iMusicApplication.getInstance().getDatabaseInterface().addToFavorites(item);
		return item;
	}

	@Test
	public void musicHomeMakesATagAndOpensItAndTheDownloads() {
		PrivateLocalMusicActivity home = start(PrivateLocalMusicActivity.class, new Intent());
		clickText(home, "新建列表");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.newclasslist_checkbox)).setChecked(true);
		((EditText) dialog.findViewById(R.id.newclasslist_edittext)).setText("跑步");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(visibleTexts(home).toString(), visibleTexts(home).contains("跑步"));

		ListView tags = home.findViewById(R.id.FavClassList);
		tags.performItemClick(tags.getChildAt(0), 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(PrivatePlaylistDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("跑步", open.getStringExtra("labelName"));
		clickText(home, "已下载音乐(共0首)");
		assertEquals(PrivateAllDownloadedMusicActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTagTakesALocalSong() throws Exception {
		LocalMusicTest.addLocalSong(iMusicConstant.BASE_PATH + "Music/晴天.wav", "晴天", "周杰伦");
		int labelId = iMusicApplication.getInstance().getDatabaseInterface().addLabel("跑步");
		PrivatePlaylistDetailActivity tag = start(PrivatePlaylistDetailActivity.class,
				new Intent().putExtra("labelId", labelId).putExtra("labelName", "跑步"));
		clickText(tag, "添加歌曲");
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView songs = pop.getContentView().findViewById(R.id.lv_song_list_view);
		View row = songs.getAdapter().getView(0, null, songs);
		row.findViewById(R.id.id_cbox).performClick();
		pop.getContentView().findViewById(R.id.popwin_submit).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(visibleTexts(tag).toString(), visibleTexts(tag).contains("播放全部（共1首）"));
		assertTrue(visibleTexts(tag).contains("晴天"));
	}

	@Test
	public void aFailedDownloadIsQueuedAgain() throws Exception {
		downloadedSong(102, false);
		PrivateAllDownloadedMusicActivity downloads = start(PrivateAllDownloadedMusicActivity.class, new Intent());
		assertTrue(visibleTexts(downloads).toString(), visibleTexts(downloads).contains("稻香"));
		clickText(downloads, "重新下载");
		idleUntil(() -> "已经加入下载队列".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(102, iMusicApplication.getInstance().getDownloadInterface().getInstantDownloadQueue().get(0).getPlayListItem().getTrackId());
	}

	@Test
	public void aDownloadedSongPlaysFromItsList() throws Exception {
		LocalMusicTest.startPlayer();
		downloadedSong(101, true);
		DownloadedMusicActivity downloads = start(DownloadedMusicActivity.class, new Intent());
		assertTrue(visibleTexts(downloads).toString(), visibleTexts(downloads).contains("晴天"));
		ListView list = downloads.findViewById(R.id.downloadedMusicListView);
		list.performItemClick(list.getChildAt(1), 1, 0);
		idleUntil(() -> { runStartedServices(); return iMusicApplication.getInstance().getPlayerEngineInterface().isPlaying(); }, 20000);
		assertEquals(101, iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().getTrackId());
	}

	@Test
	public void uploadedSongsAreListedAndMoreCanBeChosen() {
		UploadedMusicActivity uploaded = start(UploadedMusicActivity.class, new Intent());
		idleUntil(() -> visibleTexts(uploaded).contains("雨后的吉他"), 20000);
		clickText(uploaded, "上传");
		Intent choose = shadowOf(uploaded).getNextStartedActivity();
		assertEquals(PrivateAllLocalMusicActivity.class.getName(), choose.getComponent().getClassName());
		assertEquals(1, choose.getIntExtra("toActivity", 0));
	}
}

package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChannelSongsTest extends ChannelTestBase {

	private static List<Integer> ids(List<PlayListItem> items) {
		List<Integer> ids = new ArrayList<Integer>();
		for (PlayListItem item : items) {
			ids.add(item.getTrackId());
		}
		return ids;
	}

	private static void clickInRow(ListView lv, int row, int id) {
		lv.getAdapter().getView(row, null, lv).findViewById(id).performClick();
	}

	/** The songs of a result list, picked by title, then 确定. */
	private static void pickAndSave(ChannelSearchMusicResultActivity result, String title) {
		ListView lv = (ListView) result.findViewById(R.id.lv_song);
		runUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 20000);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object row = lv.getAdapter().getItem(i);
			if (row != null && row.toString().contains(title)) {
				clickInRow(lv, i, R.id.iv_check);
			}
		}
		result.findViewById(R.id.tv_rightOperation).performClick();
		shadowOf(result.getMainLooper()).idle();
	}

	@Test
	public void songsAreMovedAndDeletedAndTheListGoesBackToTheEditor() {
		ChannelEditActivity editor = openEditor(1001);
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ListView lv = (ListView) pick.findViewById(R.id.lv_addedcontent);
		clickInRow(lv, 0, R.id.ibToDown);
		assertEquals("[103, 101, 107]", ids(iMusicApplication.getInstance().getEditChannelPlayList()).toString());
		clickInRow(lv, 0, R.id.ibToUp);
		assertEquals("[101, 107, 103]", ids(iMusicApplication.getInstance().getEditChannelPlayList()).toString());
		clickInRow(lv, 1, R.id.ibDeleteMusic);
		assertEquals(2, lv.getAdapter().getCount());
		pick.findViewById(R.id.tv_rightOperation).performClick();
		shadowOf(pick.getMainLooper()).idle();
		assertTrue(pick.isFinishing());
		PlayList saved = iMusicApplication.getInstance().getTempRadioInfo().getPlayList();
		assertEquals("[101, 103]", ids(saved.getItems()).toString());
		assertTrue(iMusicApplication.getInstance().getTempRadioInfo().isEdited());
		assertTrue(visibleTexts(editor).toString(), visibleTexts(editor).contains("歌曲(2)"));
	}

	@Test
	public void backAfterAMoveAsksWhetherToSaveAndKeepsTheScreen() {
		ChannelEditActivity editor = openEditor(1001);
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ListView lv = (ListView) pick.findViewById(R.id.lv_addedcontent);
		clickInRow(lv, 0, R.id.ibToDown);
		pick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(pick.getMainLooper()).idle();
		assertFalse(pick.isFinishing());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(pick.isFinishing());
		assertEquals("[103, 101, 107]", ids(iMusicApplication.getInstance().getTempRadioInfo().getPlayList().getItems()).toString());
	}

	@Test
	public void aSongAddedFromTheFirstRowGoesAfterIt() {
		ChannelEditActivity editor = openEditor(1001);
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		clickInRow((ListView) pick.findViewById(R.id.lv_addedcontent), 0, R.id.ibToSearchAddMusic);
		ChannelAddMusicActivity add = start(ChannelAddMusicActivity.class, nextStarted(pick, 20000));
		((EditText) add.findViewById(R.id.searchbox)).setText("稻香");
		ChannelSearchMusicResultActivity result = clickTo(add, add.findViewById(R.id.searchbtn), ChannelSearchMusicResultActivity.class);
		pickAndSave(result, "稻香");
		assertEquals("[101, 102, 103, 107]", ids(iMusicApplication.getInstance().getEditChannelPlayList()).toString());
	}

	@Test
	public void aSearchAddsItsPicksAtTheEndOfTheList() {
		ChannelEditActivity editor = openEditor(1001);
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ChannelAddMusicActivity add = clickTo(pick, pick.findViewById(R.id.rl_belowtip), ChannelAddMusicActivity.class);
		((EditText) add.findViewById(R.id.searchbox)).setText("稻香");
		ChannelSearchMusicResultActivity result = clickTo(add, add.findViewById(R.id.searchbtn), ChannelSearchMusicResultActivity.class);
		pickAndSave(result, "稻香");
		assertEquals("[101, 103, 107, 102]", ids(iMusicApplication.getInstance().getEditChannelPlayList()).toString());
		assertEquals(4, ((ListView) pick.findViewById(R.id.lv_addedcontent)).getAdapter().getCount());
		assertTrue(add.isFinishing());
	}

	@Test
	public void aFoundSongAlreadyInTheChannelIsNotAddedTwice() {
		ChannelEditActivity editor = openEditor(1001);
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ChannelAddMusicActivity add = clickTo(pick, pick.findViewById(R.id.rl_belowtip), ChannelAddMusicActivity.class);
		((EditText) add.findViewById(R.id.searchbox)).setText("董小姐");
		ChannelSearchMusicResultActivity result = clickTo(add, add.findViewById(R.id.searchbtn), ChannelSearchMusicResultActivity.class);
		pickAndSave(result, "董小姐");
		assertEquals("[101, 103, 107]", ids(iMusicApplication.getInstance().getEditChannelPlayList()).toString());
	}

	@Test
	public void aNewChannelTakesSongsFromAnotherChannel() {
		ChannelEditActivity editor = openNewChannel();
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ChannelAddMusicActivity add = clickTo(pick, pick.findViewById(R.id.rl_belowtip), ChannelAddMusicActivity.class);
		SimpleRadioListActivity radios = clickTo(add, add.findViewById(R.id.rl_otherRadio), SimpleRadioListActivity.class);
		ListView lv = (ListView) radios.findViewById(R.id.lv_radio);
		runUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 20000);
		shadowOf(lv).performItemClick(0);
		ChannelSearchMusicResultActivity result = start(ChannelSearchMusicResultActivity.class, nextStarted(radios, 5000));
		pickAndSave(result, "董小姐");
		assertEquals("[103]", ids(iMusicApplication.getInstance().getEditChannelPlayList()).toString());
		assertTrue(radios.isFinishing());
		pick.findViewById(R.id.tv_rightOperation).performClick();
		assertEquals("董小姐", iMusicApplication.getInstance().getTempRadioInfo().getTitle());
	}

	@Test
	public void aNewChannelTakesSongsFromOnesUploads() {
		ChannelEditActivity editor = openNewChannel();
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ChannelAddMusicActivity add = clickTo(pick, pick.findViewById(R.id.rl_belowtip), ChannelAddMusicActivity.class);
		ChannelSearchMusicResultActivity uploads = clickTo(add, add.findViewById(R.id.rl_upload), ChannelSearchMusicResultActivity.class);
		pickAndSave(uploads, "雨后的吉他");
		assertEquals("[109]", ids(iMusicApplication.getInstance().getEditChannelPlayList()).toString());
	}

	@Test
	public void picksBeyondTheUsersSongLimitAreRefused() {
		ChannelEditActivity editor = openNewChannel();
		for (int i = 0; i < 30; i++) {
			PlayListItem song = new PlayListItem();
			song.setTrackId(101);
			iMusicApplication.getInstance().addToEditChannelPlayList(song);
		}
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ChannelAddMusicActivity add = clickTo(pick, pick.findViewById(R.id.rl_belowtip), ChannelAddMusicActivity.class);
		((EditText) add.findViewById(R.id.searchbox)).setText("稻香");
		ChannelSearchMusicResultActivity result = clickTo(add, add.findViewById(R.id.searchbtn), ChannelSearchMusicResultActivity.class);
		pickAndSave(result, "稻香");
		assertEquals("频道根据用户级别最多允许添加30首歌曲。", toast());
		assertEquals(30, iMusicApplication.getInstance().getEditChannelPlayList().size());
	}
}

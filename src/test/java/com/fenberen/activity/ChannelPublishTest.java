package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.RadioInfo;

import org.junit.Test;

public class ChannelPublishTest extends ChannelTestBase {

	/** A new channel whose song list holds what a search for keyword finds; returns the editor. */
	private static ChannelEditActivity newChannelWith(String keyword) {
		ChannelEditActivity editor = openNewChannel();
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ChannelAddMusicActivity add = clickTo(pick, pick.findViewById(R.id.rl_belowtip), ChannelAddMusicActivity.class);
		((EditText) add.findViewById(R.id.searchbox)).setText(keyword);
		ChannelSearchMusicResultActivity result = clickTo(add, add.findViewById(R.id.searchbtn), ChannelSearchMusicResultActivity.class);
		ListView lv = (ListView) result.findViewById(R.id.lv_song);
		runUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 20000);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) != null) {
				lv.getAdapter().getView(i, null, lv).findViewById(R.id.iv_check).performClick();
			}
		}
		result.findViewById(R.id.tv_rightOperation).performClick();
		shadowOf(result.getMainLooper()).idle();
		pick.findViewById(R.id.tv_rightOperation).performClick();
		shadowOf(pick.getMainLooper()).idle();
		return editor;
	}

	private static RadioInfo onServer(int radioId) throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		return app.getPersonalRadioApi().queryRadioInfo(app.getUserId(), radioId, 1, 1, 50);
	}

	@Test
	public void aPublicChannelIsKeptByTheServerWithItsSongsInOrder() throws Exception {
		ChannelEditActivity editor = newChannelWith("周杰伦");
		ChannelPickMusicActivity pick = clickTo(editor, editor.findViewById(R.id.ll_addSong), ChannelPickMusicActivity.class);
		ListView songs = (ListView) pick.findViewById(R.id.lv_addedcontent);
		songs.getAdapter().getView(0, null, songs).findViewById(R.id.ibToDown).performClick();
		pick.findViewById(R.id.tv_rightOperation).performClick();
		ChannelPublishConfirmActivity confirm = clickTo(editor, editor.findViewById(R.id.ll_publish), ChannelPublishConfirmActivity.class);
		confirm.findViewById(R.id.tv_save).performClick();
		Intent success = nextStarted(confirm, 20000);
		assertEquals(ChannelPublishSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals("0", success.getStringExtra("permission"));
		RadioInfo kept = onServer(Integer.parseInt(success.getStringExtra("radioId")));
		assertEquals("晴天", kept.getTitle());
		assertEquals(0, kept.getPermission());
		assertEquals(2, kept.getPlayList().getSize());
		assertEquals(102, kept.getPlayList().getTrack(0).getTrackId());
		assertEquals(101, kept.getPlayList().getTrack(1).getTrackId());
	}

	@Test
	public void aPrivateChannelOpensMyChannels() throws Exception {
		ChannelEditActivity editor = newChannelWith("甜蜜蜜");
		ChannelPublishConfirmActivity confirm = clickTo(editor, editor.findViewById(R.id.ll_publish), ChannelPublishConfirmActivity.class);
		confirm.findViewById(R.id.rb_close).performClick();
		confirm.findViewById(R.id.tv_save).performClick();
		Intent mine = nextStarted(confirm, 20000);
		assertEquals(RadioListActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals("私密频道发布成功", toast());
		// the list of my channels is loaded again after the success
		idleUntil(() -> {
			java.util.List<RadioInfo> list = iMusicApplication.getInstance().getPersonalRadioList();
			return list != null && list.stream().anyMatch(r -> "甜蜜蜜".equals(r.getTitle()));
		}, 20000);
		boolean kept = false;
		for (RadioInfo r : iMusicApplication.getInstance().getPersonalRadioList()) {
			kept |= "甜蜜蜜".equals(r.getTitle()) && onServer(r.getRadioId()).getPermission() == 9;
		}
		assertTrue(kept);
	}

	@Test
	public void theSuccessPageAppliesToTheHomePageOnceInvitesAndOpensMyChannels() {
		Intent in = new Intent().putExtra("permission", "0").putExtra("radioId", "1001");
		ChannelPublishSuccessActivity success = start(ChannelPublishSuccessActivity.class, in);
		success.findViewById(R.id.btn_applyhome).performClick();
		runUntil(() -> "你的申请已登记！".equals(toast()), 20000);
		java.util.List<java.util.Map<String, String>> applied = server().received("applyPRadio2Home");
		assertEquals("1001", applied.get(applied.size() - 1).get("RadioId"));
		success.findViewById(R.id.btn_applyhome).performClick();
		shadowOf(success.getMainLooper()).idle();
		assertEquals("你已提交过申请了！", toast());
		success.findViewById(R.id.btn_invitefriends).performClick();
		Intent invite = shadowOf(success).getNextStartedActivity();
		assertEquals(PrivateWebviewActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals("邀请好友", invite.getStringExtra("title"));
		success.findViewById(R.id.btn_channellist).performClick();
		Intent mine = shadowOf(success).getNextStartedActivity();
		assertEquals(RadioListActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(iMusicApplication.getInstance().getUserId(), mine.getIntExtra("tUserId", 0));
	}

	@Test
	public void aPrivateChannelsSuccessPageHasNoInvite() {
		Intent in = new Intent().putExtra("permission", "9").putExtra("radioId", "1001");
		ChannelPublishSuccessActivity success = start(ChannelPublishSuccessActivity.class, in);
		assertTrue(!visibleTexts(success).contains("邀请好友"));
	}
}

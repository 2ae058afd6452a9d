package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** In the player: the channel's picture, comments, @replies, flowers, favourite, report. */
public class PlayerActionsTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
	}

	static iMusicPlayerActivity open(String radioId, String title) {
		iMusicPlayerActivity player = start(iMusicPlayerActivity.class, new Intent().putExtra("radioId", radioId));
		idleUntil(() -> title.equals(((TextView) player.findViewById(R.id.tv_midTitle)).getText().toString()), 20000);
		return player;
	}

	private static void comment(iMusicPlayerActivity player, String text) {
		player.findViewById(R.id.iv_player_comment).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.rl_comment_bar).getVisibility());
		EditText box = (EditText) player.findViewById(R.id.et_comment);
		box.setText(box.getText() + text);
		player.findViewById(R.id.btn_send).performClick();
	}

	/** Whether the comment list shows a comment with this text (the comment box may show it too). */
	private static boolean listed(iMusicPlayerActivity player, String text) {
		android.view.ViewGroup list = (android.view.ViewGroup) player.findViewById(R.id.list_comment);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView comment = (TextView) list.getChildAt(i).findViewById(R.id.tv_comment);
			if (comment != null && text.equals(comment.getText().toString())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theChannelsPictureShows() {
		iMusicPlayerActivity player = open("1003", "老王的老歌");
		// the carousel's placeholder gives way to the channel's picture
		idleUntil(() -> player.radioImageMap.get(0) instanceof android.graphics.drawable.Drawable, 20000);
	}

	@Test
	public void aPostedCommentIsListedAndItsWriterDeletesIt() {
		iMusicPlayerActivity player = open("1003", "老王的老歌");
		comment(player, "老歌好听");
		idleUntil(() -> listed(player, "老歌好听"), 20000);
		assertEquals(View.GONE, player.findViewById(R.id.rl_comment_bar).getVisibility());

		View row = ((android.view.ViewGroup) player.findViewById(R.id.list_comment)).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_delete).getVisibility());
		int deletes = server().received("DeleteComment").size();
		row.findViewById(R.id.tv_delete).performClick();
		idleUntil(() -> !listed(player, "老歌好听"), 20000);
		assertEquals(deletes + 1, server().received("DeleteComment").size());
	}

	@Test
	public void theNextPageOfCommentsListsAllItsComments() throws Exception {
		// 阿杰 writes 22 comments: the second page holds the second and the first, newest first
		for (int n = 1; n <= 22; n++) {
			requestAs("460001234567891", "share.do?cmd=Comment&Type=1&Id=1003&UserId=2&Content=%E7%AC%AC" + n + "%E6%9D%A1");
		}
		iMusicPlayerActivity player = open("1003", "老王的老歌");
		idleUntil(() -> visibleTexts(player).contains("第22条") && visibleTexts(player).contains("获取下一页"), 20000);
		clickText(player, "获取下一页");
		idleUntil(() -> visibleTexts(player).contains("第1条"), 20000);
		List<String> texts = visibleTexts(player);
		assertTrue(texts.toString(), texts.indexOf("第3条") < texts.indexOf("第2条") && texts.indexOf("第2条") < texts.indexOf("第1条"));
		// a comment posted now reloads the list from its first page, where the newest stands
		comment(player, "老歌好听");
		idleUntil(() -> listed(player, "老歌好听"), 20000);
	}

	@Test
	public void tappingACommentRepliesToItsWriter() {
		iMusicPlayerActivity player = open("1001", "小雨的午后");
		idleUntil(() -> visibleTexts(player).contains("好听！"), 20000);
		android.view.ViewGroup list = (android.view.ViewGroup) player.findViewById(R.id.list_comment);
		View byAjie = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_comment);
			if (text != null && "好听！".equals(text.getText().toString())) {
				byAjie = list.getChildAt(i);
			}
		}
		byAjie.findViewById(R.id.ll_comment).performClick();
		assertEquals("@阿杰 ", ((EditText) player.findViewById(R.id.et_comment)).getText().toString());
		comment(player, "同感");
		idleUntil(() -> listed(player, "@阿杰 同感"), 20000);
		List<Map<String, String>> sent = server().received("Comment");
		String content = sent.get(sent.size() - 1).get("Content");
		assertTrue(content, content.contains("\"userid\":2") && content.contains("阿杰"));
	}

	@Test
	public void flowerAndFavouriteReachTheServerAndReportOpensItsScreen() {
		iMusicPlayerActivity player = open("1003", "老王的老歌");
		assertEquals("5", ((TextView) player.findViewById(R.id.tv_flowerCount)).getText().toString());
		player.findViewById(R.id.rl_flower).performClick();
		idleUntil(() -> "6".equals(((TextView) player.findViewById(R.id.tv_flowerCount)).getText().toString()), 20000);
		// the flower was one of 小雨's 12
		assertEquals(11, iMusicApplication.getInstance().getUser_2().getFlowers());

		int favs = server().received("AddFavorPRadio").size();
		player.findViewById(R.id.iv_player_collect).performClick();
		// a user who has not registered is told about it first; "later" still adds the favourite
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> server().received("AddFavorPRadio").size() == favs + 1, 20000);

		for (View v : player.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && "举报".equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		Intent report = nextStarted(player, 20000);
		assertEquals(ReportBadMessageActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(4, report.getIntExtra("tUserId", 0));
	}

	@Test
	public void theChannelsFeedListsWhoActedOnIt() {
		iMusicPlayerActivity player = open("1001", "小雨的午后");
		player.findViewById(R.id.tv_rightOperation).performClick();
		Intent feed = nextStarted(player, 20000);
		assertEquals(1001, feed.getIntExtra("radioId", 0));
		RadioDynamicActivity dynamic = start(RadioDynamicActivity.class, feed);
		// 阿杰 commented on it: the feed shows him (with his distance) and what he wrote
		idleUntil(() -> visibleTexts(dynamic).contains("好听！"), 20000);
		assertTrue(visibleTexts(dynamic).stream().anyMatch(t -> t.startsWith("阿杰(")));
	}
}

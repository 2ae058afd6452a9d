package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ChannelListsTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
	}

	@Test
	public void aHomeModulesChannelsAreListedHottestFirstAndPaged() {
		// as AdapterForLinearLayout opens a module of target 9
		Intent in = new Intent().putExtra("target", 9).putExtra("params", "{\"Type\":\"1\"}").putExtra("title", "热门频道");
		QueryHomeRadioActivity list = start(QueryHomeRadioActivity.class, in);
		idleUntil(() -> visibleTexts(list).contains("老王的老歌"), 20000);
		List<String> texts = visibleTexts(list);
		assertTrue(texts.contains("热门频道"));
		assertTrue(texts.indexOf("01") < texts.indexOf("阿杰的摇滚夜") && texts.indexOf("阿杰的摇滚夜") < texts.indexOf("小雨的午后")
				&& texts.indexOf("小雨的午后") < texts.indexOf("老王的老歌"));

		ListView rows = (ListView) list.findViewById(R.id.lv_dynamic);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent player = nextStarted(list, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("1002", player.getStringExtra("radioId"));

		int asked = server().received("QueryHomePRadioList").size();
		rows.getChildAt(3).performClick();
		idleUntil(() -> server().received("QueryHomePRadioList").size() == asked + 1, 20000);
		assertEquals("2", server().received("QueryHomePRadioList").get(asked).get("Page"));
		idleUntil(() -> !visibleTexts(list).contains("正在获取下一页"), 20000);
		assertFalse(visibleTexts(list).contains("04"));
	}

	@Test
	public void anEmptyNextPageOfAHomeModuleSaysItWasTheLast() {
		Intent in = new Intent().putExtra("target", 9).putExtra("params", "{\"Type\":\"1\"}").putExtra("title", "热门频道");
		QueryHomeRadioActivity list = start(QueryHomeRadioActivity.class, in);
		idleUntil(() -> visibleTexts(list).contains("获取下一页"), 20000);
		clickText(list, "获取下一页");
		idleUntil(() -> visibleTexts(list).contains("已经是最后一页了"), 20000);
		assertFalse(visibleTexts(list).contains("获取下一页"));
	}

	@Test
	public void aUsersChannelsAreListedAndOnePlays() {
		// as PersonInfoActivity_new opens another user's channels
		Intent in = new Intent().putExtra("type", 1).putExtra("title", "TA的频道").putExtra("tUserId", 2);
		RadioListActivity list = start(RadioListActivity.class, in);
		ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		View[] play = new View[1];
		// the rows as the list draws them (the list lies in a wrap_content frame, so it is laid out 0 high here)
		idleUntil(() -> {
			for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
				View row = rows.getAdapter().getView(i, null, rows);
				TextView title = (TextView) row.findViewById(R.id.tv_radioTitle);
				if (title != null && "阿杰的摇滚夜".equals(title.getText().toString())) {
					play[0] = row;
				}
			}
			return play[0] != null;
		}, 20000);
		assertFalse(visibleTexts(list).contains("新建频道"));
		assertEquals("播放", ((TextView) play[0].findViewById(R.id.tv_delete)).getText().toString());
		play[0].findViewById(R.id.ll_delete).performClick();
		Intent player = nextStarted(list, 20000);
		assertEquals("1002", player.getStringExtra("radioId"));
		assertTrue(player.getBooleanExtra("playRadio", false));
	}

	@Test
	public void anEmptyFavouritesListSaysSo() {
		Intent in = new Intent().putExtra("type", 2).putExtra("title", "收藏").putExtra("tUserId", 3);
		RadioListActivity list = start(RadioListActivity.class, in);
		idleUntil(() -> visibleTexts(list).contains("还没有收藏频道？赶快收藏喜欢的频道吧！"), 20000);
	}

	@Test
	public void anotherUsersFavouritesListTheirChannelsToTakeSongsFrom() {
		// 阿杰 (user 2) keeps 小雨的午后; 小雨, who is logged in, keeps 阿杰的摇滚夜
		Intent in = new Intent().putExtra("type", 2).putExtra("title", "TA的收藏").putExtra("tUserId", 2);
		SimpleRadioListActivity list = start(SimpleRadioListActivity.class, in);
		ListView rows = (ListView) list.findViewById(R.id.lv_radio);
		idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 20000);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("小雨的午后", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("title"));
	}
}

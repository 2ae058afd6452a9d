package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The older channel screens: the channels main page, my channels, a channel's page, favourites, a user's channels, the old profile editor. */
public class OlderChannelsTest extends ChannelTestBase {

	@Before
	public void accountType() {
		iMusicApplication.getInstance().getDatabaseInterface().addSetting("otherCountType", "1");
	}

	private static void assertOpensChannel(Activity from, String radioId) {
		Intent detail = nextStarted(from, 20000);
		assertEquals(PrivatePersonalRadioDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(radioId, detail.getStringExtra("radioId"));
	}

	/** Clicks the list row that shows this text. */
	private static void clickRow(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static String texts(android.view.View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append('|');
			}
		}
		return sb.toString();
	}

	@Test
	public void channelsPageShowsTheChannelsStartsTheMessageThreadAndOpensAChannel() {
		NewPersonalChannelActivity page = start(NewPersonalChannelActivity.class, new Intent());
		idleUntil(() -> visibleTexts(page).containsAll(java.util.Arrays.asList("阿杰的摇滚夜", "小雨的午后", "老王的老歌")), 20000);
		assertTrue(iMusicApplication.getInstance().getMessageThread().isAlive());
		page.findViewById(R.id.rlPic1).performClick();
		Intent detail = nextStarted(page, 20000);
		assertEquals(PrivatePersonalRadioDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("radioId").matches("100[123]"));
	}

	@Test
	public void myChannelsListsMineAndOpensTheDefaultOne() {
		PrivatePersonalRadioActivity mine = start(PrivatePersonalRadioActivity.class, new Intent());
		idleUntil(() -> visibleTexts(mine).contains("《小雨的午后》"), 20000);
		clickText(mine, "默认频道");
		assertOpensChannel(mine, "1001");
		clickText(mine, "+ 新建个人频道");
		assertEquals(NewEditChannelPublishPreviewActivity.class.getName(), nextStarted(mine, 5000).getComponent().getClassName());
	}

	@Test
	public void channelPageShowsCommentsAndTakesAFavourite() throws Exception {
		PrivatePersonalRadioDetailActivity page = start(PrivatePersonalRadioDetailActivity.class,
				new Intent().putExtra("radioId", "1003").putExtra("creatorId", "4"));
		idleUntil(() -> visibleTexts(page).contains("老王的老歌"), 20000);
		// its picture replaces the placeholder
		idleUntil(() -> page.radioImageMap.get(0) instanceof android.graphics.Bitmap, 20000);
		page.add2Fav(null);
		idleUntil(() -> server().received("AddFavorPRadio").stream().anyMatch(p -> "1003".equals(p.get("RadioId"))), 20000);
		iMusicApplication.getInstance().getPersonalRadioApi().removeRadioFav(1, 1003);
	}

	@Test
	public void aFavouriteTakenOnAChannelPageReachesTheOpenFavouritesList() throws Exception {
		PersonalRadioFavlistActivity favs = start(PersonalRadioFavlistActivity.class, new Intent().putExtra("userId", "1"));
		idleUntil(() -> visibleTexts(favs).contains("《阿杰的摇滚夜》"), 20000);
		PrivatePersonalRadioDetailActivity page = start(PrivatePersonalRadioDetailActivity.class,
				new Intent().putExtra("radioId", "1003").putExtra("creatorId", "4"));
		idleUntil(() -> visibleTexts(page).contains("老王的老歌"), 20000);
		page.add2Fav(null);
		idleUntil(() -> visibleTexts(favs).contains("《老王的老歌》"), 20000);
		iMusicApplication.getInstance().getPersonalRadioApi().removeRadioFav(1, 1003);
	}

	@Test
	public void ownChannelPageOpensTheEditor() {
		PrivatePersonalRadioDetailActivity page = start(PrivatePersonalRadioDetailActivity.class,
				new Intent().putExtra("radioId", "1001").putExtra("creatorId", "1"));
		idleUntil(() -> visibleTexts(page).contains("午后安静的歌"), 20000);
		clickText(page, "设为公开");
		Intent edit = nextStarted(page, 20000);
		assertEquals(NewEditChannelDetailActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("小雨的午后", iMusicApplication.getInstance().getTempRadioInfo().getTitle());
		assertEquals(3, iMusicApplication.getInstance().getEditChannelPlayList().size());
	}

	@Test
	public void favouritesListOpensAFavouredChannel() {
		PersonalRadioFavlistActivity favs = start(PersonalRadioFavlistActivity.class, new Intent().putExtra("userId", "1"));
		idleUntil(() -> visibleTexts(favs).contains("《阿杰的摇滚夜》"), 20000);
		clickRow((ListView) favs.findViewById(R.id.lv_radiolist), "《阿杰的摇滚夜》");
		assertOpensChannel(favs, "1002");
	}

	@Test
	public void aUsersChannelListOpensItsChannel() {
		YoulinPersonalRadioListActivity list = start(YoulinPersonalRadioListActivity.class, new Intent().putExtra("userId", "2"));
		idleUntil(() -> visibleTexts(list).contains("《阿杰的摇滚夜》"), 20000);
		clickRow((ListView) list.findViewById(R.id.lv_radiolist), "《阿杰的摇滚夜》");
		assertOpensChannel(list, "1002");
	}

	@Test
	public void oldProfileEditorSavesTheNickname() throws Exception {
		PersonalInfoActivity_old profile = start(PersonalInfoActivity_old.class, new Intent().putExtra("MyHome", "1"));
		idleUntil(() -> visibleTexts(profile).contains("每天一首歌"), 20000);
		((TextView) profile.findViewById(R.id.tv_nickNameContent)).setText("小雨点");
		clickText(profile, "保存");
		idleUntil(() -> "小雨点".equals(iMusicApplication.getInstance().getUser_2().getNickName()), 20000);
		assertTrue(server().received("modifyUserInfo").stream().anyMatch(p -> "小雨点".equals(p.get("NickName"))));
		// the stand-in keeps its data for the whole run
		iMusicApplication.getInstance().getUser_2().setNickName("小雨");
		iMusicApplication.getInstance().getUserApi().saveUserInfo(iMusicApplication.getInstance().getUser_2());
	}

	private static void deleteOnItsPage(String radioId, String creatorId, String title) {
		PrivatePersonalRadioDetailActivity page = start(PrivatePersonalRadioDetailActivity.class,
				new Intent().putExtra("radioId", radioId).putExtra("creatorId", creatorId));
		idleUntil(() -> visibleTexts(page).contains(title), 20000);
		clickText(page, "删除");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
	}

	@Test
	public void onlyTheOwnerDeletesAChannel() throws Exception {
		RadioInfo mine = new RadioInfo();
		mine.setTitle("要删的频道");
		mine.setInfo("马上删掉");
		PlayListItem song = new PlayListItem();
		song.setTrackId(101);
		mine.setPlayList(new PlayList());
		mine.getPlayList().addItem(song);
		int id = iMusicApplication.getInstance().getPersonalRadioApi().PublishRadio(1, mine);

		deleteOnItsPage(String.valueOf(id), "1", "要删的频道");
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(iMusicApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(1, 1, 1, 50).stream().noneMatch(r -> r.getRadioId() == id));

		ShadowToast.reset();
		deleteOnItsPage("1002", "2", "阿杰的摇滚夜");
		assertEquals("操作失败，请稍候再试", ShadowToast.getTextOfLatestToast());
		assertTrue(iMusicApplication.getInstance().getPersonalRadioApi().queryRadioListByUser(1, 2, 1, 50).stream().anyMatch(r -> r.getRadioId() == 1002));
	}

	@Test
	public void cancellingTheNoFlowersPromptSendsNoFlower() {
		PrivatePersonalRadioDetailActivity page = start(PrivatePersonalRadioDetailActivity.class,
				new Intent().putExtra("radioId", "1003").putExtra("creatorId", "4"));
		idleUntil(() -> visibleTexts(page).contains("老王的老歌"), 20000);
		iMusicApplication.getInstance().getUser_2().setFlowers(0);
		iMusicApplication.getInstance().getUser_2().setMoney(5);
		page.findViewById(R.id.rl_follower).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("你的花花已经送完了，去看看怎么获取花花吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> !ask.isShowing(), 20000);
		// with a flower again, the next tap sends it at once
		iMusicApplication.getInstance().getUser_2().setFlowers(1);
		page.findViewById(R.id.rl_follower).performClick();
		idleUntil(() -> server().received("TopdownPRadio").stream().anyMatch(p -> "0".equals(p.get("IsUseScore"))), 20000);
		assertTrue(server().received("TopdownPRadio").stream().noneMatch(p -> "1".equals(p.get("IsUseScore"))));
	}
}

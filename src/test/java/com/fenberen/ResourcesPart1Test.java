package com.fenberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The layouts a to m inflate, and the drawable ids the code writes as numbers or reaches by an
 * offset are the drawables meant.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesPart1Test {

	@Test
	public void everyLayoutFromAToMInflates() throws Exception {
		assertLayoutsInflate(name -> name.charAt(0) < 'n');
	}

	/** Inflates every layout whose name is chosen, attached, so that <merge> layouts inflate too. */
	static void assertLayoutsInflate(Predicate<String> which) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(app);
		List<String> failed = new ArrayList<String>();
		int inflated = 0;
		for (Field f : R.layout.class.getFields()) {
			if (!which.test(f.getName())) {
				continue;
			}
			try {
				inflater.inflate(f.getInt(null), new FrameLayout(app), true);
				inflated++;
			} catch (Exception e) {
				failed.add(f.getName() + ": " + e);
			}
		}
		assertTrue(failed.toString(), failed.isEmpty());
		assertTrue(inflated > 0);
	}

	/** VIP badges, bundled ads and shake temperatures are reached as number + level. */
	@Test
	public void numericDrawableIdsNameTheirRuns() {
		Application app = RuntimeEnvironment.getApplication();
		// YoulinActivity: 2130839117 + vipValue - 1, SearchResultActivity: upload_top_bar_bg + vip
		assertEquals("v_vipof_3", app.getResources().getResourceEntryName(2130839117 + 3 - 1));
		assertEquals(R.drawable.v_vipof_1 + 2, R.drawable.upload_top_bar_bg + 3);
		// NewPersonalChannelActivity: 2130837968 + vipValue - 1, PlayerActivity: gv1 + vip - 1
		assertEquals("gv5", app.getResources().getResourceEntryName(2130837968 + 5 - 1));
		// NewPersonalChannelActivity: 2130837617 + n, iMusicMainActivity: bg_banner + n
		assertEquals("bg_banner1", app.getResources().getResourceEntryName(2130837617 + 1));
		// ShakeActivity: level + 2130839085 for 0 <= level < 8, tmp_08 above
		assertEquals("tmp_07", app.getResources().getResourceEntryName(2130839085 + 7));
		assertEquals(R.drawable.tmp_08, 2130839085 + 8);
		// FriendDetailActivity: heart00 + star; PersonInfoActivity_new: upload icon + grade level
		assertEquals(R.drawable.heart05, R.drawable.heart00 + 5);
		assertEquals(R.drawable.person_level10, R.drawable.person_info_upload_icon + 10);
		// MyFriendsActivity: friend_02 + row, one row for each title
		int rows = app.getResources().getStringArray(R.array.friend_list_item_title).length;
		assertEquals("friend_08", app.getResources().getResourceEntryName(R.drawable.friend_02 + rows - 1));
	}
}

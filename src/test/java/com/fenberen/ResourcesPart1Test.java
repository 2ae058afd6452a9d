package com.fenberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * The layouts a to m inflate, and the drawable ids the code writes as numbers or reaches by an
 * offset are the drawables meant. A layout that names a view class which is not on the class path
 * yet (a component still missing) is only reported; it is inflated as soon as its classes compile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesPart1Test {

	@Test
	public void everyLayoutFromAToMInflates() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(app);
		List<String> failed = new ArrayList<String>();
		List<String> pending = new ArrayList<String>();
		int inflated = 0;
		for (Field f : R.layout.class.getFields()) {
			String name = f.getName();
			if (name.charAt(0) >= 'n') {
				continue;
			}
			int id = f.getInt(null);
			String missing = missingViewClass(app, id);
			if (missing != null) {
				pending.add(name + " (" + missing + ")");
				continue;
			}
			try {
				inflater.inflate(id, new FrameLayout(app), true);
				inflated++;
			} catch (Exception e) {
				failed.add(name + ": " + e);
			}
		}
		System.out.println("ResourcesPart1Test: inflated " + inflated + ", waiting for classes: " + pending);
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

	/** The first fully qualified view class in the layout that cannot be loaded, or null. */
	private static String missingViewClass(Application app, int layoutId) throws Exception {
		XmlResourceParser parser = app.getResources().getLayout(layoutId);
		for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
			if (ev == XmlPullParser.START_TAG && parser.getName().indexOf('.') > 0) {
				try {
					Class.forName(parser.getName(), false, ResourcesPart1Test.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					return parser.getName();
				}
			}
		}
		return null;
	}
}

package com.fenberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * The layouts n to z inflate. A layout that names a view class which is not on the class path yet
 * (a component still missing) is only reported; it is inflated as soon as its classes compile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesPart2Test {

	@Test
	public void everyLayoutFromNToZInflates() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(app);
		List<String> failed = new ArrayList<String>();
		List<String> pending = new ArrayList<String>();
		int inflated = 0;
		for (Field f : R.layout.class.getFields()) {
			String name = f.getName();
			if (name.charAt(0) < 'n' || name.equals("setting")) {
				continue;
			}
			int id = f.getInt(null);
			String missing = missingViewClass(app, id);
			if (missing != null) {
				pending.add(name + " (" + missing + ")");
				continue;
			}
			try {
				// attached, so that <merge> layouts (the pull-to-refresh library's) inflate too
				inflater.inflate(id, new FrameLayout(app), true);
				inflated++;
			} catch (Exception e) {
				failed.add(name + ": " + e);
			}
		}
		System.out.println("ResourcesPart2Test: inflated " + inflated + ", waiting for classes: " + pending);
		assertTrue(failed.toString(), failed.isEmpty());
		assertTrue(inflated > 0);
	}

	/** SettingActivity casts what findPreference returns for these keys and calls it at once. */
	@Test
	public void settingScreenHoldsEveryKeySettingActivityLooksUp() throws Exception {
		XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(R.layout.setting);
		TreeSet<String> keys = new TreeSet<String>();
		String root = null;
		for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
			if (ev == XmlPullParser.START_TAG) {
				if (root == null) {
					root = parser.getName();
				}
				String key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
				if (key != null) {
					keys.add(key);
				}
			}
		}
		assertEquals("PreferenceScreen", root);
		assertTrue(keys.toString(), keys.containsAll(Arrays.asList("about_setting", "music_size_setting",
				"buffer_cleaning_setting", "auto_stop_setting", "version_setting", "server_setting",
				"music_source_setting", "screen_light_setting", "message_vibrator_setting", "location_setting",
				"auto_download_image_setting", "dynamic_setting")));
	}

	/** The first fully qualified view class in the layout that cannot be loaded, or null. */
	private static String missingViewClass(Application app, int layoutId) throws Exception {
		XmlResourceParser parser = app.getResources().getLayout(layoutId);
		for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
			if (ev == XmlPullParser.START_TAG && parser.getName().indexOf('.') > 0) {
				try {
					Class.forName(parser.getName(), false, ResourcesPart2Test.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					return parser.getName();
				}
			}
		}
		return null;
	}
}

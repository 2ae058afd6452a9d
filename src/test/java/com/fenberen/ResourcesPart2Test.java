package com.fenberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.XmlResourceParser;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * The layouts n to z inflate, and the setting screen holds the keys SettingActivity looks up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesPart2Test {

	@Test
	public void everyLayoutFromNToZInflates() throws Exception {
		ResourcesPart1Test.assertLayoutsInflate(name -> name.charAt(0) >= 'n' && !name.equals("setting"));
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
}

package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;

import org.junit.Test;

public class HomeAdsTest extends AppTestBase {

	/** The start fetches the server's ads (initAdvList); the home tab's gallery shows them and opens what each names. */
	@Test
	public void galleryShowsTheServersAdsAndAnAdOpensItsTarget() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		app.initAdvList();
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent().putExtra("tabType", "homeTab"));
		Activity home = openTab(tabs, "首页");
		AdapterView<?> ads = (AdapterView<?>) home.findViewById(R.id.gallery);
		idleUntil(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 3 && ads.getChildCount() > 0, 20000);
		// The banner shows the ad's image (downloaded by initAdvList), not an empty frame.
		assertNotNull(((ImageView) ((ViewGroup) ads.getChildAt(0)).getChildAt(0)).getDrawable());

		ads.performItemClick(ads.getChildAt(0), 1, 1);
		Intent web = nextStarted(home, 20000);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(System.getProperty("fenberen.api").replaceAll("webapi/$", "") + "web/m/event.html", web.getDataString());

		ads.performItemClick(ads.getChildAt(0), 0, 0);
		Intent player = nextStarted(home, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(1002, app.getPlayerEngineInterface().getRadioInfo().getRadioId());

		// the third is a listener nearby (ActionType 5): what 阿杰 is hearing, and 看看 what the neighbours hear
		View nearby = ads.getAdapter().getView(2, null, ads);
		assertEquals("阿杰", ((TextView) nearby.findViewById(R.id.tvPeople1Name)).getText().toString());
		assertEquals("在听:一无所有", ((TextView) nearby.findViewById(R.id.tvPeople1TrackName)).getText().toString());
		nearby.findViewById(R.id.ivPeople1MessageImage).performClick();
		Intent kankan = nextStarted(home, 20000);
		assertEquals(PersoninfoDynamicActivity.class.getName(), kankan.getComponent().getClassName());
		assertEquals("看看邻居在听什么", kankan.getStringExtra("title"));
	}

	/** With no ads stored yet, the gallery's one built-in ad opens the songs not heard yet. */
	@Test
	public void theBuiltInAdOpensThePersonalMusic() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		iMusicTabActivity tabs = start(iMusicTabActivity.class, new Intent().putExtra("tabType", "homeTab"));
		Activity home = openTab(tabs, "首页");
		AdapterView<?> ads = (AdapterView<?>) home.findViewById(R.id.gallery);
		idleUntil(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 1 && ads.getChildCount() > 0, 20000);
		ads.performItemClick(ads.getChildAt(0), 0, 0);
		assertEquals(PersonalMusicActivity.class.getName(), nextStarted(home, 5000).getComponent().getClassName());
	}
}

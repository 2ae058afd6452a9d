package com.fenberen.component;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RefreshListViewTest {

	private void pull(RefreshListView list, float distance) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 10; i++) {
			list.onTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, 10 + distance * i / 10, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
	}

	@Test
	public void onlyAPullPastTheHeaderRefreshesUntilComplete() {
		Application app = RuntimeEnvironment.getApplication();
		RefreshListView list = new RefreshListView(app, null);
		list.layout(0, 0, 480, 800);
		final int[] refreshes = new int[1];
		list.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes[0]++;
			}
		});

		// The finger moves three times as far as the header, so a tiny pull stays short of it.
		pull(list, 3);
		assertEquals(0, refreshes[0]);

		pull(list, 3000);
		assertEquals(1, refreshes[0]);
		// Still loading: another pull asks for nothing more.
		pull(list, 3000);
		assertEquals(1, refreshes[0]);

		list.onRefreshComplete();
		pull(list, 3000);
		assertEquals(2, refreshes[0]);
	}
}

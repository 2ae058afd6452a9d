package com.fenberen.component;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResizeLayoutTest {

	@Test
	public void keyboardOpeningReportsTheSmallerHeightWithTheOldOne() {
		Application app = RuntimeEnvironment.getApplication();
		ResizeLayout layout = new ResizeLayout(app, null);
		final int[] last = new int[4];
		layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			public void OnResize(int w, int h, int oldw, int oldh) {
				last[0] = w;
				last[1] = h;
				last[2] = oldw;
				last[3] = oldh;
			}
		});

		layout.layout(0, 0, 480, 800);
		assertArrayEquals(new int[] { 480, 800, 0, 0 }, last);
		// The window shrinks the layout when the keyboard opens.
		layout.layout(0, 0, 480, 500);
		assertArrayEquals(new int[] { 480, 500, 480, 800 }, last);
	}
}

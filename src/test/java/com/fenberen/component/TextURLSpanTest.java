package com.fenberen.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextURLSpanTest {

	@Test
	public void clickHandsTheUserIdToTheListenerInsteadOfABrowser() {
		Application app = RuntimeEnvironment.getApplication();
		final String[] clicked = new String[1];
		TextURLSpan span = new TextURLSpan("1024");
		span.setOnClickListener(new TextURLSpan.OnClickListener() {
			public void onClick(String url) {
				clicked[0] = url;
			}
		});

		span.onClick(new TextView(app));

		assertEquals("1024", clicked[0]);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

package com.fenberen;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The layouts n to z inflate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesPart2Test {

	@Test
	public void everyLayoutFromNToZInflates() throws Exception {
		ResourcesPart1Test.assertLayoutsInflate(name -> name.charAt(0) >= 'n' && !name.equals("setting"));
	}
}

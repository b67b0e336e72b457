/*
 * Checks that the launcher intent declared for the package opens an activity which, after two
 * seconds of main-looper time, starts Home.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/** The app's start: the launcher activity from the manifest, through the splash into Home. */
public class AppStartTest extends AppTestBase {
	@Test
	public void startsFromTheLauncherIntoHome() throws Exception {
		grantPermissions();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Activity welcome = open((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
		idleFor(2000);
		Activity home = openNext(welcome);
		// A condition that already holds runs the main looper once, so Home's posted work shows
		// before its texts are printed.
		waitFor(() -> true);
		System.out.println("On screen: " + home.getClass().getName() + "\n" + visibleTexts(home.getWindow().getDecorView()));
		assertEquals(Home.class, home.getClass());
	}
}

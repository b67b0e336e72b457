package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/** The app's start: the launcher activity from the manifest, through the splash into Home. */
public class AppStartTest extends AppTestBase {
	@Test
	public void startsFromTheLauncherIntoHome() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Activity welcome = open((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
		idleFor(2000);
		Activity home = openNext(welcome);
		waitFor(() -> true);
		System.out.println("On screen: " + home.getClass().getName() + "\n" + visibleTexts(home.getWindow().getDecorView()));
		assertEquals(Home.class, home.getClass());
	}
}

package com.brivetro.compasswallpaper;

import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithCompassViewAndAd() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout ll = (LinearLayout) activity.findViewById(R.id.llCompass);
		assertTrue(ll.getChildAt(0) instanceof MainActivity.CompassSurfaceView);
		assertTrue(activity.findViewById(R.id.adViewCompass) instanceof AdView);
	}
}

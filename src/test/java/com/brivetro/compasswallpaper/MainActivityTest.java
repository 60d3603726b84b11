package com.brivetro.compasswallpaper;

import static com.brivetro.compasswallpaper.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private MainActivity.CompassSurfaceView view;
	private SurfaceHolder holder;
	/**
	 * The bitmap that each posted frame is copied into. A new one is made for each test in launch,
	 * so no frame carries over from an earlier test.
	 */
	private Bitmap screen;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = Start.compassView(activity);
		// Start.screen sizes its bitmaps from the view's width and height, so it must follow
		// setup. It must also come before any surface, because it replaces the holder that the
		// render thread locks.
		screen = Start.screen(view);
		holder = view.getHolder();
	}

	private boolean touch(int action, float x, float y) {
		// Down time and event time are both 0 and there is no meta state. The result is whether
		// the view consumed the event.
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void showsTheLiveCompassWhileItsSurfaceExists() throws Exception {
		assertTrue(activity.findViewById(R.id.adViewCompass) instanceof AdView);
		ShadowSensorManager sensors = Device.sensors(activity);
		Start.surface(view);
		headEast(sensors);
		// Read straight after the sensor events, before any frame: heading east, with an azimuth
		// of 90, gives an arrow angle of -90.
		assertEquals(-90f, view.angle_arrow, 0.01f);
		// Smoothed over frames, the arrow comes to rest turned a quarter to the left.
		int x = (int) (view.getWidth() / 2f + 100 * view.mScale);
		// 100 art pixels right of the centre, scaled by mScale, on the row shifted by
		// mAlignOffset. An arrow turned by -90 has its tail there.
		int y = (int) (view.getHeight() / 2f + view.mAlignOffset);
		// Both parts are needed: angle_pre must have settled, and the screen must hold a whole
		// frame drawn at that angle.
		await(() -> Math.abs(view.angle_pre + 90) < 0.01f && screen.getPixel(x, y) == AR_1);
		view.surfaceDestroyed(holder);
		// Once surfaceDestroyed returns, the render thread has ended and no listener is left. So
		// the pixels checked below belong to the last frame and can no longer change.
		assertFalse(ReflectionHelpers.<Thread>getField(view, "thread").isAlive());
		assertTrue(sensors.getListeners().isEmpty());
		assertEquals(PIN_1, screen.getPixel(view.getWidth() / 2, y));
		assertEquals(AR_1, screen.getPixel(x, y));

		// A theme writes its preset through the view, and the next surface reads it.
		activity.getSharedPreferences(CompassWallpaper.PREFERENCES, 0).edit()
				.putString(CompassWallpaper.PREF_THEME, "2").commit();
		// The theme is written before this surface is created, and the new surface reads it. Theme
		// "2" gives the BACK_3 background at the left edge.
		Start.surface(view);
		await(() -> screen.getPixel(1, view.getHeight() / 2) == BACK_3);
		// The same surface changed again: a new thread draws the rebuilt scene.
		activity.getSharedPreferences(CompassWallpaper.PREFERENCES, 0).edit()
				.putString(CompassWallpaper.PREF_BACKGROUND, "0").commit();
		// The surface is changed without being destroyed first. This surfaceChanged alone must
		// bring a new thread that draws the background stored just above.
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		await(() -> screen.getPixel(1, view.getHeight() / 2) == BACK_1);
		view.surfaceDestroyed(holder);
	}

	@Test
	public void headingsEitherSideOfSouthAverageToSouth() {
		// Creating and then destroying a surface leaves the view sized and its scene built, with
		// no render thread drawing while onDraw is called directly.
		Start.surface(view);
		view.surfaceDestroyed(holder);
		Canvas canvas = new Canvas(screen);
		for (int frame = 0; frame < 8; frame++) {
			// The headings alternate between 179 and -179, whose plain mean is 0. The smoothing
			// must handle the wrap at 180 degrees to come to rest at south.
			view.angle_arrow = frame % 2 == 0 ? 179 : -179;
			view.onDraw(canvas);
		}
		assertEquals(180f, Math.abs(view.angle_pre), 0.5f);
		assertEquals(255, view.p_arrow_i.getAlpha(), 2);
		// Turning slowly: the plain bitmaps, the tail above the centre.
		int y = (int) (view.getHeight() / 2f + view.mAlignOffset - 100 * view.mScale);
		// With the arrow at 180 the tail points up, so the sample is 100 scaled art pixels above
		// the shifted centre.
		assertEquals(AR_1, screen.getPixel(view.getWidth() / 2, y));
	}

	@Test
	public void settingsButtonOpensSettingsOnlyWhenReleasedInside() throws Exception {
		Start.surface(view);
		// The bottom-left corner: x = 1 lies inside x_btn_delta, and the last row lies inside
		// y_btn_delta.
		float bottom = view.getHeight() - 1;
		// The pressed image is the button enlarged: its case reaches past the button's edge.
		int x = (int) (view.x_btn_delta / 2 + 93 * view.mScale);
		int y = (int) (view.getHeight() - view.y_btn_delta / 2);
		// The press is consumed, and the view redraws with the pressed image.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 1, bottom));
		assertTrue(view.btn_pressed);
		await(() -> screen.getPixel(x, y) == CA_1);
		touch(MotionEvent.ACTION_UP, 1, bottom);
		assertFalse(view.btn_pressed);
		await(() -> screen.getPixel(x, y) != CA_1);
		// Only a release inside the button starts the settings, and the intent carries
		// EXTRA_FROM_ACTIVITY set to true.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CompassWallpaperSettings.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(CompassWallpaper.EXTRA_FROM_ACTIVITY, false));

		touch(MotionEvent.ACTION_DOWN, 1, bottom);
		// Pressed inside, released at the right edge outside the button: nothing is started.
		touch(MotionEvent.ACTION_UP, view.getWidth() - 1, bottom);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A press just right of the button's width does not count as pressing it.
		touch(MotionEvent.ACTION_DOWN, view.x_btn_delta + 1, bottom);
		assertFalse(view.btn_pressed);
		// The release is one row above the button's top edge, so nothing opens.
		touch(MotionEvent.ACTION_UP, 1, view.getHeight() - view.y_btn_delta - 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		view.surfaceDestroyed(holder);
	}
}

package com.brivetro.compasswallpaper;

import static com.brivetro.compasswallpaper.CompassWallpaper.*;
import static com.brivetro.compasswallpaper.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	private final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, 0);
	private CompassWallpaper service;
	private ShadowSensorManager sensors;
	private WallpaperService.Engine engine;
	private Bitmap screen;

	/** As the host does: an engine from the service, a surface for it, then visible. */
	private void show() {
		// A new service each time. After setQualifiers, calling show again gives an engine built
		// for the new configuration.
		service = Robolectric.setupService(CompassWallpaper.class);
		sensors = Device.sensors(service);
		engine = service.onCreateEngine();
		int width = service.getResources().getDisplayMetrics().widthPixels;
		int height = service.getResources().getDisplayMetrics().heightPixels;
		screen = Start.show(engine, width, height);
	}

	private static void frames(int count) {
		// The looper is idled for 20 ms per frame; frames(3), for example, idles 60 ms.
		ShadowLooper.idleMainLooper(20L * count, TimeUnit.MILLISECONDS);
	}

	private static boolean framePending() {
		// A zero time for the next scheduled task means nothing is posted, so no frame is pending.
		return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
	}

	/**
	 * The frame's pixel this far, in unscaled art pixels, from the compass centre along the tail of
	 * an arrow turned by these degrees; a turn of -90 puts the tail to the right.
	 */
	private int tail(double degrees, float art) {
		// For -90, sin gives -1 and cos gives 0, so the point is distance right of the centre on
		// the shifted row. For 0 it lies distance below the centre. A negative art value gives the
		// point on the tip's side.
		double turn = Math.toRadians(degrees);
		float distance = art * service.mScale;
		return screen.getPixel((int) (screen.getWidth() / 2f - distance * Math.sin(turn)),
				(int) (screen.getHeight() / 2f + service.mAlignOffset + distance * Math.cos(turn)));
	}

	private int right(float art) {
		return tail(-90, art);
	}

	private int background(int y) {
		return screen.getPixel(1, y);
	}

	@Test
	public void surfaceChangeComposesTheSceneAndFramesRunWhileVisible() {
		show();
		// The composed background is exactly the size of the screen.
		assertEquals(screen.getWidth(), service.b_back.getWidth());
		assertEquals(screen.getHeight(), service.b_back.getHeight());
		assertEquals(BACK_1, background(screen.getHeight() / 2));
		// Moving inward along the right, from 280 art pixels to the centre, the samples cross the
		// ring, the case, the compass background, the digits, the compass background again and the
		// pin.
		assertEquals(RING_1, right(280));
		assertEquals(CA_1, right(250));
		assertEquals(CB_1, right(225));
		assertEquals(DI_1, right(192));
		assertEquals(CB_1, right(100));
		assertEquals(PIN_1, right(0));
		assertEquals(AR_1, tail(0, 100));

		// While visible, a next frame is always posted.
		assertTrue(framePending());
		engine.onVisibilityChanged(false);
		assertFalse(framePending());
		engine.onVisibilityChanged(true);
		// It is visible again here, yet destroying the surface still leaves no frame posted.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertFalse(framePending());
		// Becoming visible with no surface posts no frame, and onDestroy leaves none either.
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertFalse(framePending());
	}

	@Test
	public void arrowTurnsAgainstTheHeadingSmoothedOverFourFrames() {
		show();
		headEast(sensors);
		frames(1);
		// From rest at 0, one frame turns the arrow to -36, then -63 after the next, and -90 after
		// three more.
		assertEquals(-36f, service.angle_pre, 0.5f);
		// Turning 36 degrees in a frame: the fast bitmaps.
		assertEquals(AR_1_B, tail(-36, 100));
		frames(1);
		assertEquals(-63f, service.angle_pre, 0.5f);
		frames(3);
		assertEquals(-90f, service.angle_pre, 0.5f);
		// At rest, turned a quarter to the left: the plain bitmaps, the tip under the half-opaque
		// overlay.
		assertEquals(AR_1, tail(-90, 100));
		// The tip is 100 art pixels on the other side of the centre. Its colour is the arrow
		// blended with the half-opaque overlay.
		int tip = tail(-90, -100);
		assertEquals(231, Color.red(tip), 3);
		assertEquals(112, Color.green(tip), 3);
		assertEquals(16, Color.blue(tip), 3);

		// Headings either side of south average to south: the plain bitmaps, under the opaque
		// overlay.
		for (int frame = 0; frame < 8; frame++) {
			// angle_arrow is set directly between frames, with no sensor events.
			service.angle_arrow = frame % 2 == 0 ? 179 : -179;
			frames(1);
		}
		assertEquals(180f, Math.abs(service.angle_pre), 0.5f);
		assertEquals(255, service.p_arrow_i.getAlpha(), 2);
		assertEquals(AR_1, tail(180, 100));
	}

	@Test
	public void settingChangeRebuildsTheSceneOnTheNextFrame() {
		show();
		store.edit().putString(PREF_BACKGROUND, "2").commit();
		// Committing the change sets the flag at once. The scene is rebuilt only on the next
		// frame, which clears it.
		assertTrue(service.pref_engine_reinit);
		frames(1);
		assertFalse(service.pref_engine_reinit);
		assertEquals(BACK_3, background(screen.getHeight() / 2));
	}

	@Test
	public void themeWritesItsPresetAndTheSceneFollows() {
		show();
		// The arrow value each preset writes, by preset index: presets 0 to 2 use "0", and 3 to 5
		// use "1".
		String[] arrows = { "0", "0", "0", "1", "1", "1" };
		String[] themes = { "0", "1", "2", "4", "5", "9", "3" };
		for (String theme : themes) {
			store.edit().putString(PREF_THEME, theme).commit();
			// Theme "9" writes preset 5. Every other theme here writes its own number.
			String set = theme.equals("9") ? "5" : theme;
			for (String key : new String[] { PREF_BACKGROUND, PREF_COMPASS_CASE, PREF_COMPASS_BACKGROUND,
					PREF_COMPASS_DIGITS, PREF_COMPASS_RING }) {
				assertEquals(key, set, store.getString(key, null));
			}
			assertEquals(arrows[Integer.parseInt(set)], store.getString(PREF_COMPASS_ARROW, null));
		}
		frames(1);
		// The last theme, "3", stays stored, so the frame shows its background and arrow.
		assertEquals(BACK_4, background(screen.getHeight() / 2));
		assertEquals(AR_2, tail(0, 100));
	}

	@Test
	public void scaleChoicesSizeTheCompass() {
		show();
		float[] factors = { 1.1f, 0.9f, 0.7f, 0.5f, 1f };
		for (int choice = 0; choice < factors.length; choice++) {
			store.edit().putString(PREF_LAYOUT_SCALE, String.valueOf(choice)).commit();
			frames(1);
			// mScale is the screen width divided by 800, times the choice's factor. On a 320 pixel
			// wide screen, for example, choice 0 gives 0.4 × 1.1 = 0.44.
			assertEquals(screen.getWidth() / 800f * factors[choice], service.mScale, 1e-5f);
		}
	}

	@Test
	public void alignChoicesShiftTheCompass() {
		// 320 x 470 at density 1: a 25 px status bar and a 320 px compass box.
		show();
		// The expected offsets for choices 0 to 2, all from the 470 pixel screen described above.
		float[] offsets = { 12, -50, 75 };
		for (int choice = 0; choice < offsets.length; choice++) {
			store.edit().putString(PREF_LAYOUT_ALIGN, String.valueOf(choice)).commit();
			frames(1);
			assertEquals(offsets[choice], service.mAlignOffset, 0f);
		}
		// Landscape keeps the compass centred whatever the choice.
		RuntimeEnvironment.setQualifiers("+land");
		show();
		assertEquals(12f, service.mAlignOffset, 0f);
		assertTrue(service.b_back.getWidth() > service.b_back.getHeight());
	}

	@Test
	public void checkBoxesDropTheEdgeGradientAndTheRing() {
		show();
		// By default the edge gradient leaves the top-left pixel black.
		assertEquals(Color.BLACK, background(0));
		store.edit().putBoolean(PREF_BACKGROUND_PERSPECTIVE_ENABLE, false)
				.putBoolean(PREF_COMPASS_RING_ENABLE, false).commit();
		frames(1);
		assertEquals(BACK_1, background(0));
		// With the ring turned off, the background shows where the ring was, 280 art pixels right
		// of the centre.
		assertEquals(BACK_1, right(280));
	}
}

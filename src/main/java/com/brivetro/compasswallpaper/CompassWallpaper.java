/*
 * Renders an animated compass as a live wallpaper: a static scene (background image, optional edge
 * gradient, ring, dial, digits and case) is composed once into one screen-sized bitmap, and every
 * frame copies it and draws a rotating arrow on top. Accelerometer and magnetometer events update
 * the heading, and the draw loop smooths it into the arrow's rotation. Preference changes only set
 * a flag, and the next frame rebuilds all bitmaps on the drawing path. The draw loop reposts
 * itself every 20 ms while the wallpaper is visible and stops when it is hidden or destroyed. All
 * rendering and sensor state sits on the service, so every engine it creates reads and writes the
 * same fields.
 */
package com.brivetro.compasswallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class CompassWallpaper extends WallpaperService {

	/**
	 * Name of the private SharedPreferences file that the engine listens to and that onThemeSet
	 * writes into.
	 */
	public static final String PREFERENCES = "com.brivetro.compasswallpaper";

	public static final String PREF_VERSION_CODE = "pref_version_code";
	public static final String PREF_RATEIT = "pref_rateit";
	/**
	 * All of these keys except the two enable flags hold an integer index stored as a string,
	 * which is parsed with Integer.parseInt; the theme index picks a preset for several of the
	 * others.
	 */
	public static final String PREF_THEME = "pref_theme";
	public static final String PREF_BACKGROUND = "pref_background";
	public static final String PREF_BACKGROUND_PERSPECTIVE_ENABLE = "pref_background_perspective_enable";
	public static final String PREF_COMPASS_CASE = "pref_compass_case";
	public static final String PREF_COMPASS_DIGITS = "pref_compass_digits";
	public static final String PREF_COMPASS_BACKGROUND = "pref_compass_background";
	public static final String PREF_COMPASS_ARROW = "pref_compass_arrow";
	public static final String PREF_COMPASS_RING = "pref_compass_ring";
	public static final String PREF_COMPASS_RING_ENABLE = "pref_compass_ring_enable";
	public static final String PREF_LAYOUT_SCALE = "pref_layout_scale";
	public static final String PREF_LAYOUT_ALIGN = "pref_layout_align";

	public static final String EXTRA_FROM_ACTIVITY = "extra_from_activity";

	@Override
	public Engine onCreateEngine() {
		return new CompassWallpaperEngine();
	}

	/**
	 * b_back holds the composed static scene at display size. The arrow bitmaps and b_pimpochka
	 * are scaled once and then drawn every frame. b_cache only holds each layer while it is
	 * painted into b_back.
	 */
	Bitmap b_back;
	Bitmap b_arrow;
	Bitmap b_arrow_b;
	Bitmap b_arrow_i;
	Bitmap b_arrow_i_b;
	Bitmap b_pimpochka;

	Bitmap b_cache;

	/**
	 * Surface size from onSurfaceChanged, used only as the dirty rect when locking the canvas; the
	 * layout uses the display size in width_canvas and height_canvas.
	 */
	Rect mScreenRect;
	boolean mPortret;
	float width_canvas;
	float height_canvas;

	Canvas c_back;

	Paint p_bars;

	/**
	 * Pixel heights converted from dp as ceil(25 × density) and ceil(60 × density), for example 50
	 * and 120 at density 2.0.
	 */
	int height_buttons;
	int height_statusbar;

	/**
	 * Top-left corners for the layer being painted, the arrow and b_pimpochka; each one centers
	 * its bitmap horizontally and centers it vertically shifted by mAlignOffset.
	 */
	float x_cache;
	float y_cache;
	float x_arrow;
	float y_arrow;
	float x_pimpochka;
	float y_pimpochka;

	/**
	 * Vertical shift of the compass center from the screen center, set from pref_layout_align in
	 * onBitmapLoad; a negative value moves it up.
	 */
	float mAlignOffset;

	/**
	 * mMinSize is the shorter display side, and mScale sizes every compass bitmap relative to it.
	 */
	float mMinSize;
	float mScale = 1.0F;

	Paint p_grad;
	Paint p_arrow;
	Paint p_arrow_i;

	boolean pref_background_perspective_enable;
	boolean pref_compass_ring_enable;
	/**
	 * Set by the preference listener; onDraw sees it and rebuilds everything before the next
	 * frame, and onEngineInit clears it.
	 */
	boolean pref_engine_reinit = false;
	int pref_theme;
	int pref_background;
	int pref_compass_case;
	int pref_compass_digits;
	int pref_compass_background;
	int pref_compass_arrow;
	int pref_compass_ring;
	int pref_layout_scale;
	int pref_layout_align;

	/**
	 * angle_arrow is the latest raw rotation from the sensors in degrees; angle_filter keeps the
	 * last four raw values, newest first and each older one within half a turn of the newest, and
	 * angle_pre holds the previous smoothed value.
	 */
	float angle_arrow = 0;
	float angle_pre = 0;
	float[] angle_filter = new float[4];

	// sensors stuff
	SensorManager mSensorManager;
	/**
	 * Rotation and inclination matrices filled by SensorManager.getRotationMatrix; orientVals
	 * receives azimuth, pitch and roll in radians.
	 */
	float[] inR = new float[9];
	float[] I = new float[9];
	/**
	 * Latest accelerometer and magnetometer readings, each replaced by a clone of its event's
	 * values.
	 */
	float[] gravity = new float[3];
	float[] geomag = new float[3];
	float[] orientVals = new float[3];
	double azimuth = 0;
	double pitch = 0;
	double roll = 0;

	// /////////////////////////////////////////////////////////////////
	// begin
	// /////////////////////////////////////////////////////////////////
	private class CompassWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

		private SharedPreferences pref = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		private boolean mVisible = false;
		private final Handler mHandler = new Handler();
		/**
		 * Draws one frame per run; draw reposts this same runnable, so the loop keeps itself going
		 * while mVisible is true.
		 */
		private final Runnable mUpdateDisplay = new Runnable() {
			public void run() {
				draw();
			}
		};


		public CompassWallpaperEngine() {
			// The preference listener stays registered for the engine's lifetime, while the
			// sensors are registered only while the wallpaper is visible.
			pref.registerOnSharedPreferenceChangeListener(this);
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}

		// /////////////////////////////////////////
		// main init
		// /////////////////////////////////////////
		private void onEngineInit() {
			// Rebuilds all state from scratch: preferences, display metrics, paints, then bitmaps
			// through onBitmapLoad. It runs on every surface change and whenever
			// pref_engine_reinit is set, and it must finish before onDraw uses b_back or the arrow
			// bitmaps.
			mScale = 1.0F;

			// "zero" matches no key, so only the initall branches run: every setting except the
			// theme is read. Passing reinit false keeps the rebuild flag from being set during
			// initialization.
			onPreferencesInit(pref, "zero", false, true);

			final Resources res = getResources();
			final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();

			// The layout follows the full display size, not the surface size passed to
			// onSurfaceChanged.
			width_canvas = display.getWidth();
			height_canvas = display.getHeight();

			height_statusbar = (int) Math.ceil(25 * res.getDisplayMetrics().density);
			height_buttons = (int) Math.ceil(60 * res.getDisplayMetrics().density);

			// The shorter side decides both the orientation and the base size; a square display
			// counts as landscape.
			if (width_canvas < height_canvas) {
				mPortret = true;
				mMinSize = width_canvas;
			} else {
				mPortret = false;
				mMinSize = height_canvas;
			}

			// init compas bars
			{
				p_bars = new Paint();
				p_bars.setColor(Color.BLACK);
			}

			// init arrow

			p_arrow = new Paint();
			// Filtering smooths the arrow bitmaps when they are drawn through a rotation matrix.
			p_arrow.setFilterBitmap(true);
			p_arrow_i = new Paint();
			p_arrow_i.setFilterBitmap(true);

			onBitmapLoad();

			// Cleared after the rebuild so onDraw does not repeat it on the next frame.
			pref_engine_reinit = false;
		}

		// /////////////////////////////////////////
		// onBitmapLoad
		// /////////////////////////////////////////
		private void onBitmapLoad() {
			// The base scale fits the assets to an 800 px shorter side: a 720 px wide portrait
			// display gives 0.9, and pref_layout_scale 0 then makes it 0.99. Values outside 0 to 3
			// leave the base scale as it is.
			if (mMinSize < 800) {
				mScale = mMinSize / 800;
			} else {
				mScale = mMinSize / 800;
			}

			if (pref_layout_scale == 0) {
				mScale *= 1.1F;
			} else if (pref_layout_scale == 1) {
				mScale *= 0.9F;
			} else if (pref_layout_scale == 2) {
				mScale *= 0.7F;
			} else if (pref_layout_scale == 3) {
				mScale *= 0.5F;
			}

			final Resources res = getResources();

			// clean
			onClean();

			// /// init background image
			// /////////////////////////////////////////
			if (pref_background == 0) {
				// Background indexes 0 to 4 pick their own image pair and any other value uses the
				// sixth pair; the _p or _l resource follows the orientation. The decoded image is
				// copied as a mutable ARGB_8888 bitmap.
				if (mPortret) {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_1_p).copy(Bitmap.Config.ARGB_8888, true);
				} else {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_1_l).copy(Bitmap.Config.ARGB_8888, true);
				}
			} else if (pref_background == 1) {
				if (mPortret) {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_2_p).copy(Bitmap.Config.ARGB_8888, true);
				} else {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_2_l).copy(Bitmap.Config.ARGB_8888, true);
				}
			} else if (pref_background == 2) {
				if (mPortret) {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_3_p).copy(Bitmap.Config.ARGB_8888, true);
				} else {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_3_l).copy(Bitmap.Config.ARGB_8888, true);
				}
			} else if (pref_background == 3) {
				if (mPortret) {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_4_p).copy(Bitmap.Config.ARGB_8888, true);
				} else {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_4_l).copy(Bitmap.Config.ARGB_8888, true);
				}
			} else if (pref_background == 4) {
				if (mPortret) {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_5_p).copy(Bitmap.Config.ARGB_8888, true);
				} else {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_5_l).copy(Bitmap.Config.ARGB_8888, true);
				}
			} else {
				if (mPortret) {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_6_p).copy(Bitmap.Config.ARGB_8888, true);
				} else {
					b_back = BitmapFactory.decodeResource(res, R.drawable.b_6_l).copy(Bitmap.Config.ARGB_8888, true);
				}
			}

			// Stretched to the display size, so drawing b_back at 0,0 each frame covers the whole
			// screen.
			b_back = Bitmap.createScaledBitmap(b_back, (int) width_canvas, (int) height_canvas, true);

			// /// init background canvs (for perspective)
			// /////////////////////////////////////////
			c_back = new Canvas(b_back);
			p_grad = new Paint();

			// In portrait the compass box is the display width. In landscape it becomes the scaled
			// background height, which after the stretch above equals height_canvas × mScale.
			float mMinSizeCache = mMinSize;
			if (!mPortret) {
				mMinSizeCache = b_back.getHeight() * mScale;
			}

			// Alignment 1 is top, 2 is bottom and any other value is center. For a 720 × 1280
			// portrait display at density 2 (status bar 50), top gives -(640 - 360) + 50 = -230,
			// bottom gives +280 and center gives 50 / 2 = 25. Landscape always uses half the
			// status bar height, with integer division.
			if (pref_layout_align == 1) {
				// top
				if (mPortret) {
					mAlignOffset = -(height_canvas / 2.0f - mMinSizeCache / 2.0f) + height_statusbar;
				} else {
					mAlignOffset = height_statusbar / 2;
				}
				p_grad.setShader(null);
				if (mPortret) {
					// Six evenly spaced stops (positions null) run from opaque black at both ends,
					// and the transparent stop lies toward the side the compass is aligned to.
					p_grad.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, height_canvas, new int[] { 0xFF000000, 0x11000000, 0x00000000, 0x55000000, 0xAA000000, 0xFF000000 }, null, Shader.TileMode.CLAMP));
				} else {
					// Landscape uses the same horizontal edge darkening for every alignment.
					p_grad.setShader(new LinearGradient(0.0F, 0.0F, width_canvas, 0.0F, new int[] { 0xFF000000, 0x55000000, 0x00000000, 0x00000000, 0x55000000, 0xFF000000 }, null, Shader.TileMode.CLAMP));
				}
			} else if (pref_layout_align == 2) {
				// bottom
				if (mPortret) {
					mAlignOffset = height_canvas / 2.0f - mMinSizeCache / 2.0f;
				} else {
					mAlignOffset = height_statusbar / 2;
				}
				p_grad.setShader(null);
				if (mPortret) {
					p_grad.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, height_canvas, new int[] { 0xFF000000, 0xAA000000, 0x55000000, 0x00000000, 0x11000000, 0xFF000000 }, null, Shader.TileMode.CLAMP));
				} else {
					p_grad.setShader(new LinearGradient(0.0F, 0.0F, width_canvas, 0.0F, new int[] { 0xFF000000, 0x55000000, 0x00000000, 0x00000000, 0x55000000, 0xFF000000 }, null, Shader.TileMode.CLAMP));
				}
			} else {
				// center
				mAlignOffset = height_statusbar / 2;

				p_grad.setShader(null);
				if (mPortret) {
					p_grad.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, height_canvas, new int[] { 0xFF000000, 0x99000000, 0x00000000, 0x00000000, 0x33000000, 0xFF000000 }, null, Shader.TileMode.CLAMP));
				} else {
					p_grad.setShader(new LinearGradient(0.0F, 0.0F, width_canvas, 0.0F, new int[] { 0xFF000000, 0x55000000, 0x00000000, 0x00000000, 0x55000000, 0xFF000000 }, null, Shader.TileMode.CLAMP));
				}
			}

			// The gradient is painted into b_back before any compass layer, so it darkens only the
			// background image.
			if (pref_background_perspective_enable) {
				c_back.drawRect(0, 0, width_canvas, height_canvas, p_grad);
			}

			// ring
			if (pref_compass_ring_enable) {
				if (pref_compass_ring == 0) {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.ri_1);
				} else if (pref_compass_ring == 1) {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.ri_2);
				} else if (pref_compass_ring == 2) {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.ri_3);
				} else if (pref_compass_ring == 3) {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.ri_4);
				} else if (pref_compass_ring == 4) {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.ri_5);
				} else {
					b_cache = BitmapFactory.decodeResource(res, R.drawable.ri_6);
				}

				// A 600 px wide layer at mScale 0.99 becomes 594 px; the int cast truncates.
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);

				// A 594 px square layer on a 720 × 1280 screen with offset 25 lands at x = 360 -
				// 297 = 63 and y = 640 - 297 + 25 = 368.
				x_cache = (width_canvas / 2.0f) - b_cache.getWidth() / 2.0f;
				y_cache = (height_canvas / 2.0f) - b_cache.getHeight() / 2.0f + mAlignOffset;
				c_back.drawBitmap(b_cache, x_cache, y_cache, null);
				b_cache.recycle();
				b_cache = null;
			}

			// background
			if (pref_compass_background == 0) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.cb_1);
			} else if (pref_compass_background == 1) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.cb_2);
			} else if (pref_compass_background == 2) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.cb_3);
			} else if (pref_compass_background == 3) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.cb_4);
			} else if (pref_compass_background == 4) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.cb_5);
			} else {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.cb_6);
			}

			b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);

			x_cache = (width_canvas / 2.0f) - b_cache.getWidth() / 2.0f;
			y_cache = (height_canvas / 2.0f) - b_cache.getHeight() / 2.0f + mAlignOffset;
			c_back.drawBitmap(b_cache, x_cache, y_cache, null);
			b_cache.recycle();
			b_cache = null;

			// digits
			if (pref_compass_digits == 0) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.di_1);
			} else if (pref_compass_digits == 1) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.di_2);
			} else if (pref_compass_digits == 2) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.di_3);
			} else if (pref_compass_digits == 3) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.di_4);
			} else if (pref_compass_digits == 4) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.di_5);
			} else {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.di_6);
			}

			b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);

			x_cache = (width_canvas / 2.0f) - b_cache.getWidth() / 2.0f;
			y_cache = (height_canvas / 2.0f) - b_cache.getHeight() / 2.0f + mAlignOffset;
			c_back.drawBitmap(b_cache, x_cache, y_cache, null);
			b_cache.recycle();
			b_cache = null;

			// case
			if (pref_compass_case == 0) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_1);
			} else if (pref_compass_case == 1) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_2);
			} else if (pref_compass_case == 2) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_3);
			} else if (pref_compass_case == 3) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_4);
			} else if (pref_compass_case == 4) {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_5);
			} else {
				b_cache = BitmapFactory.decodeResource(res, R.drawable.ca_6);
			}

			b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth() * mScale), (int) (b_cache.getHeight() * mScale), true);
			x_cache = (width_canvas / 2.0f) - b_cache.getWidth() / 2.0f;
			y_cache = (height_canvas / 2.0f) - b_cache.getHeight() / 2.0f + mAlignOffset;
			c_back.drawBitmap(b_cache, x_cache, y_cache, null);
			b_cache.recycle();
			b_cache = null;

			// /// init arrow
			// /////////////////////////////////////////
			if (pref_compass_arrow == 0) {
				b_arrow = BitmapFactory.decodeResource(res, R.drawable.ar_1);
				b_arrow_b = BitmapFactory.decodeResource(res, R.drawable.ar_1_b);
				b_arrow_i = BitmapFactory.decodeResource(res, R.drawable.ar_1_i);
				b_arrow_i_b = BitmapFactory.decodeResource(res, R.drawable.ar_1_i_b);
				b_pimpochka = BitmapFactory.decodeResource(res, R.drawable.pi_1);
			} else {
				b_arrow = BitmapFactory.decodeResource(res, R.drawable.ar_2);
				b_arrow_b = BitmapFactory.decodeResource(res, R.drawable.ar_2_b);
				b_arrow_i = BitmapFactory.decodeResource(res, R.drawable.ar_2_i);
				b_arrow_i_b = BitmapFactory.decodeResource(res, R.drawable.ar_2_i_b);
				b_pimpochka = BitmapFactory.decodeResource(res, R.drawable.pi_2);
			}

			// Scaled once here, so each frame's rotation works on these scaled copies.
			b_arrow = Bitmap.createScaledBitmap(b_arrow, (int) (b_arrow.getWidth() * mScale), (int) (b_arrow.getHeight() * mScale), true);
			b_arrow_b = Bitmap.createScaledBitmap(b_arrow_b, (int) (b_arrow_b.getWidth() * mScale), (int) (b_arrow_b.getHeight() * mScale), true);
			b_arrow_i = Bitmap.createScaledBitmap(b_arrow_i, (int) (b_arrow_i.getWidth() * mScale), (int) (b_arrow_i.getHeight() * mScale), true);
			b_arrow_i_b = Bitmap.createScaledBitmap(b_arrow_i_b, (int) (b_arrow_i_b.getWidth() * mScale), (int) (b_arrow_i_b.getHeight() * mScale), true);
			b_pimpochka = Bitmap.createScaledBitmap(b_pimpochka, (int) (b_pimpochka.getWidth() * mScale), (int) (b_pimpochka.getHeight() * mScale), true);

			// Corner of the unrotated arrow. onArrowDraw rotates about the bitmap center and then
			// translates to this point, so the arrow turns in place.
			x_arrow = (width_canvas / 2.0f) - b_arrow.getWidth() / 2.0f;
			y_arrow = (height_canvas / 2.0f) - b_arrow.getHeight() / 2.0f + mAlignOffset;

			x_pimpochka = (width_canvas / 2.0f) - b_pimpochka.getWidth() / 2.0f;
			y_pimpochka = (height_canvas / 2.0f) - b_pimpochka.getHeight() / 2.0f + mAlignOffset;
		}

		private void onClean() {
			// Runs before new bitmaps are decoded, so the previous set is released first; each
			// field is nulled after recycle so a second call skips it.
			if (b_back != null) {
				b_back.recycle();
				b_back = null;
			}

			if (b_cache != null) {
				b_cache.recycle();
				b_cache = null;
			}

			if (b_arrow != null) {
				b_arrow.recycle();
				b_arrow = null;
			}

			if (b_arrow_b != null) {
				b_arrow_b.recycle();
				b_arrow_b = null;
			}

			if (b_arrow_i != null) {
				b_arrow_i.recycle();
				b_arrow_i = null;
			}

			if (b_arrow_i_b != null) {
				b_arrow_i_b.recycle();
				b_arrow_i_b = null;
			}

			if (b_pimpochka != null) {
				b_pimpochka.recycle();
				b_pimpochka = null;
			}

			if (c_back != null) {
				c_back = null;
			}
		}

		// /////////////////////////////////////////
		// engine methods
		// /////////////////////////////////////////
		@Override
		public void onVisibilityChanged(boolean visible) {
			// The sensors run only while the wallpaper is visible, and this draw starts the frame
			// loop.
			mVisible = visible;
			if (visible) {
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
				draw();
			} else {
				// Stops both sensors and drops any pending frame, so nothing runs while the
				// wallpaper is hidden.
				mSensorManager.unregisterListener(this);
				mHandler.removeCallbacks(mUpdateDisplay);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Every size change rebuilds the whole scene before drawing, because the background
			// size and all positions depend on the display.
			mScreenRect = new Rect(0, 0, width, height);
			onEngineInit();
			draw();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible keeps draw from reposting, and removing the callback drops the
			// frame that is already queued.
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			pref.unregisterOnSharedPreferenceChangeListener(this);
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}

		@SuppressLint("WrongCall")
		private void draw() {
			// Locks the canvas, paints one frame and posts it, then schedules the next frame 20 ms
			// later (about 50 frames a second) while the wallpaper is visible.
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas(mScreenRect);
				if (c != null) {
					onDraw(c);
				}
			} finally {
				if (c != null) {
					try {
						// An IllegalArgumentException from posting is caught and ignored, so the
						// loop still reschedules.
						holder.unlockCanvasAndPost(c);
					} catch (IllegalArgumentException e) {
					}
				}
			}
			// Removing the callback first keeps at most one frame pending, even when draw is also
			// called from onVisibilityChanged or onSurfaceChanged while a frame is queued.
			mHandler.removeCallbacks(mUpdateDisplay);

			if (mVisible) {
				mHandler.postDelayed(mUpdateDisplay, 20);
			}
		}

		// /////////////////////////////////////////
		// onArrowDraw
		// /////////////////////////////////////////

		private void onArrowDraw(Canvas c) {
			// smoothing filter over the last four angles
			angle_filter[3] = angle_filter[2];
			angle_filter[2] = angle_filter[1];
			angle_filter[1] = angle_filter[0];
			angle_filter[0] = angle_arrow;
			// Older angles are moved by whole turns to within 180 degrees of the newest, so
			// readings either side of south (179 and -179) average near 180, not near 0.
			for (int i = 1; i < 4; i++) {
				angle_filter[i] -= 360 * Math.round((angle_filter[i] - angle_filter[0]) / 360);
			}

			// The weights 0.4, 0.3, 0.2 and 0.1 sum to 1, so a steady input passes through
			// unchanged. A jump from 0 to 40 moves the arrow to 16, 28, 36 and then 40 over four
			// frames.
			float angle = angle_filter[0] * 0.4F + angle_filter[1] * 0.3F + angle_filter[2] * 0.2F + angle_filter[3] * 0.1F;
			angle -= 360 * Math.round(angle / 360);
			// Change in the smoothed angle since the last frame, the short way round; at 4 degrees
			// or more per frame the _b bitmaps are drawn instead.
			float angle_delta = Math.abs(angle - angle_pre);
			angle_delta = Math.min(angle_delta, 360 - angle_delta);
			angle_pre = angle;

			// Overlay opacity grows with how far the arrow is turned: 0 at 0 degrees, 127 at ±90
			// and 255 at ±180.
			float alpha_real = Math.abs(angle) / 180.0f;
			int alpha = (int) (alpha_real * 255.0f);
			p_arrow_i.setAlpha(alpha);

			// matrix
			final Matrix rotate = new Matrix();

			final float x_rotate = b_arrow.getWidth() / 2.0f;
			final float y_rotate = b_arrow.getHeight() / 2.0f;

			// Rotates about the bitmap center, then translates to x_arrow and y_arrow.
			rotate.setRotate(angle, x_rotate, y_rotate);
			rotate.postTranslate(x_arrow, y_arrow);

			if (angle_delta >= 4.0f) {
				c.drawBitmap(b_arrow_b, rotate, p_arrow);
				c.drawBitmap(b_arrow_i_b, rotate, p_arrow_i);

			} else {
				c.drawBitmap(b_arrow, rotate, p_arrow);
				c.drawBitmap(b_arrow_i, rotate, p_arrow_i);
			}

			// b_pimpochka is drawn last and unrotated, on top of the arrow's center.
			c.drawBitmap(b_pimpochka, x_pimpochka, y_pimpochka, null);
		}

		// /////////////////////////////////////////
		// onDraw
		// /////////////////////////////////////////
		private void onDraw(Canvas c) {
			// A rebuild requested by a preference change runs here, on the drawing path, before
			// b_back is used.
			if (pref_engine_reinit) {
				onEngineInit();
			}

			c.drawBitmap(b_back, 0.0F, 0.0F, null);

			// draw arrow
			onArrowDraw(c);

			// Fills a black strip height_buttons tall starting at the display height, so any
			// surface area past the display-sized scene is black instead of left undrawn.
			c.drawRect(0, height_canvas, width_canvas, height_canvas + height_buttons, p_bars);
		}

		// /////////////////////////////////////////
		// onPreferencesInit
		// /////////////////////////////////////////
		private void onPreferencesInit(SharedPreferences sharedPreferences, String key, boolean reinit, boolean initall) {
			// Reads the setting named by key, or with initall every setting except the theme;
			// reinit true marks the engine for a rebuild. Values are parsed with Integer.parseInt,
			// so a non-numeric stored string throws NumberFormatException. The theme is handled
			// only when its own key changes.
			if (key.equals(PREF_THEME)) {
				pref_theme = Integer.parseInt(sharedPreferences.getString(PREF_THEME, "0"));
				// onThemeSet writes the preset values, and its commit notifies this listener for
				// each changed key, which reloads those fields.
				onThemeSet(pref_theme);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_BACKGROUND) | initall) {
				pref_background = Integer.parseInt(sharedPreferences.getString(PREF_BACKGROUND, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_BACKGROUND_PERSPECTIVE_ENABLE) | initall) {
				// Both enable flags are real booleans and default to true; the other settings are
				// strings and default to "0".
				pref_background_perspective_enable = sharedPreferences.getBoolean(PREF_BACKGROUND_PERSPECTIVE_ENABLE, true);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_COMPASS_CASE) | initall) {
				pref_compass_case = Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_CASE, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_COMPASS_DIGITS) | initall) {
				pref_compass_digits = Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_DIGITS, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_COMPASS_BACKGROUND) | initall) {
				pref_compass_background = Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_BACKGROUND, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_COMPASS_ARROW) | initall) {
				pref_compass_arrow = Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_ARROW, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_COMPASS_RING) | initall) {
				pref_compass_ring = Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_RING, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_COMPASS_RING_ENABLE) | initall) {
				pref_compass_ring_enable = sharedPreferences.getBoolean(PREF_COMPASS_RING_ENABLE, true);
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_LAYOUT_SCALE) | initall) {
				pref_layout_scale = Integer.parseInt(sharedPreferences.getString(PREF_LAYOUT_SCALE, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}

			if (key.equals(PREF_LAYOUT_ALIGN) | initall) {
				pref_layout_align = Integer.parseInt(sharedPreferences.getString(PREF_LAYOUT_ALIGN, "0"));
				if (reinit) {
					pref_engine_reinit = true;
				}
			}
		}

		// /////////////////////////////////////////
		// onThemeSet
		// /////////////////////////////////////////
		private void onThemeSet(int mTheme) {
			// Themes 0 to 4 set background, case, compass background, digits and ring to their own
			// index, and any other theme sets them to 5. The arrow set is 0 for themes 0 to 2 and
			// 1 otherwise. Layout scale, alignment and the two enable flags are left unchanged.
			SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (mTheme == 0) {
				editor.putString(PREF_BACKGROUND, "0");
				editor.putString(PREF_COMPASS_CASE, "0");
				editor.putString(PREF_COMPASS_BACKGROUND, "0");
				editor.putString(PREF_COMPASS_DIGITS, "0");
				editor.putString(PREF_COMPASS_ARROW, "0");
				editor.putString(PREF_COMPASS_RING, "0");
			} else if (mTheme == 1) {
				editor.putString(PREF_BACKGROUND, "1");
				editor.putString(PREF_COMPASS_CASE, "1");
				editor.putString(PREF_COMPASS_BACKGROUND, "1");
				editor.putString(PREF_COMPASS_DIGITS, "1");
				editor.putString(PREF_COMPASS_ARROW, "0");
				editor.putString(PREF_COMPASS_RING, "1");
			} else if (mTheme == 2) {
				editor.putString(PREF_BACKGROUND, "2");
				editor.putString(PREF_COMPASS_CASE, "2");
				editor.putString(PREF_COMPASS_BACKGROUND, "2");
				editor.putString(PREF_COMPASS_DIGITS, "2");
				editor.putString(PREF_COMPASS_ARROW, "0");
				editor.putString(PREF_COMPASS_RING, "2");
			} else if (mTheme == 3) {
				editor.putString(PREF_BACKGROUND, "3");
				editor.putString(PREF_COMPASS_CASE, "3");
				editor.putString(PREF_COMPASS_BACKGROUND, "3");
				editor.putString(PREF_COMPASS_DIGITS, "3");
				editor.putString(PREF_COMPASS_ARROW, "1");
				editor.putString(PREF_COMPASS_RING, "3");
			} else if (mTheme == 4) {
				editor.putString(PREF_BACKGROUND, "4");
				editor.putString(PREF_COMPASS_CASE, "4");
				editor.putString(PREF_COMPASS_BACKGROUND, "4");
				editor.putString(PREF_COMPASS_DIGITS, "4");
				editor.putString(PREF_COMPASS_ARROW, "1");
				editor.putString(PREF_COMPASS_RING, "4");
			} else {
				editor.putString(PREF_BACKGROUND, "5");
				editor.putString(PREF_COMPASS_CASE, "5");
				editor.putString(PREF_COMPASS_BACKGROUND, "5");
				editor.putString(PREF_COMPASS_DIGITS, "5");
				editor.putString(PREF_COMPASS_ARROW, "1");
				editor.putString(PREF_COMPASS_RING, "5");
			}

			// commit writes synchronously and returns only after the values are stored.
			editor.commit();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Changes from settings or from onThemeSet only update fields and set
			// pref_engine_reinit; the costly rebuild waits for the next frame.
			onPreferencesInit(sharedPreferences, key, true, false);
		}

		// /////////////////////////////////////////
		// sensor methods
		// /////////////////////////////////////////

		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			// Each event updates only its own reading; the other reading keeps the last value
			// received.
			switch (sensorEvent.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomag = sensorEvent.values.clone();
				break;
			case Sensor.TYPE_ACCELEROMETER:
				gravity = sensorEvent.values.clone();
				break;
			default:
				break;
			}

			if ((gravity != null) && (geomag != null)) {
				// getRotationMatrix returns false when the readings cannot give an orientation,
				// for example in free fall, and azimuth then keeps its previous value.
				boolean success = SensorManager.getRotationMatrix(inR, I, gravity, geomag);
				if (success) {
					SensorManager.getOrientation(inR, orientVals);
					// getOrientation gives an azimuth from -π to π, so azimuth ranges from -180 to
					// 180 degrees.
					azimuth = Math.toDegrees(orientVals[0]);
					pitch = Math.toDegrees(orientVals[1]);
					roll = Math.toDegrees(orientVals[2]);
				}
			}

			// Negated so the arrow turns against the device heading: a heading of 30 degrees gives
			// -30, which rotates the arrow 30 degrees counterclockwise.
			angle_arrow = -(float) azimuth;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}

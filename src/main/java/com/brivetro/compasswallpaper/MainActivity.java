/*
 * Shows a full-screen compass: the activity puts a SurfaceView and an ad banner on its layout, and
 * the view draws a sensor-driven needle on top of a prebuilt backdrop. The view loads integer
 * choices from SharedPreferences, decodes and scales the matching drawables into a cached
 * background bitmap and a settings-button bitmap, and then a render thread redraws every frame.
 * Accelerometer and magnetometer readings set the needle angle, and onDraw smooths that angle
 * before drawing. The surface callbacks control the order: surfaceCreated makes the thread and
 * registers the sensors, surfaceChanged sizes the bitmaps and starts the thread, and
 * surfaceDestroyed stops and joins it.
 */
package com.brivetro.compasswallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Hosts the compass view and the banner; the two inner classes are non-static so they can reach
 * the activity's context methods, such as getSharedPreferences and startActivity.
 */
public class MainActivity extends Activity {

	private Intent i;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature is requested before setContentView, because Android rejects window
		// features requested after content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		

		setContentView(R.layout.compass_activity);

		// Создаем и добавляем компас на лайоут
		LinearLayout ll = (LinearLayout) findViewById(R.id.llCompass); 
		// The view is created in code with this activity as its context and added to the container
		// in the layout; its surface callbacks drive the rest of the setup.
		ll.addView(new CompassSurfaceView(this));

		// Инициализация АД
		AdView adView = (AdView) this.findViewById(R.id.adViewCompass);
		// A default request with no targeting options is built and handed to the banner defined in
		// the layout.
		AdRequest adRequest = new AdRequest.Builder()
		.build();		
		adView.loadAd(adRequest);

	}   


	// Thread с перерисовкой компаса
	public class CompassSurfaceThread extends Thread {

		/**
		 * The same holder both supplies canvases and serves as the lock object around each draw.
		 */
		private SurfaceHolder mSurfaceHolder;
		private CompassSurfaceView mSurfaceView;

		/**
		 * The volatile flag is the only stop signal; setRunning(false) ends the loop after the
		 * current frame.
		 */
		private volatile boolean mThreadRun = false;

		public CompassSurfaceThread(SurfaceHolder surfaceHolder, CompassSurfaceView surfaceView) {
			mSurfaceHolder = surfaceHolder;
			mSurfaceView = surfaceView;
		}

		public void setRunning(boolean running) {
			mThreadRun = running;
		}

		/**
		 * The lint warning is suppressed because onDraw is called directly on a locked surface
		 * canvas instead of through the view's invalidate path.
		 */
		@SuppressLint("WrongCall")
		@Override
		public void run() {
			Canvas c;
			// The flag is volatile, so a stop written on the UI thread is seen here.
			while (mThreadRun) {
				// The canvas is reset each pass so the finally block never posts a canvas left
				// over from an earlier frame.
				c = null;
				try {
					// lockCanvas can return null while the surface is not ready, so the draw and
					// the post both check for null.
					c = mSurfaceHolder.lockCanvas();
					synchronized (mSurfaceHolder) {
						if (c != null) {

							mSurfaceView.onDraw(c);
						}
					}
				} finally {
					// Posting in finally returns the canvas to the surface even if onDraw throws,
					// so the holder is never left locked.
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}


	// View с перерисовкой компаса
	public class CompassSurfaceView extends SurfaceView implements
	SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

		// ключи настроек
		public static final String PREFERENCES = "com.brivetro.compasswallpaper";

		/**
		 * These keys must match the ones the settings screen writes; each list choice is stored as
		 * a numeric string and parsed as an int here.
		 */
		public static final String PREF_RATEIT = "pref_rateit";
		public static final String PREF_VERSION_CODE = "pref_version_code";		
		public static final String PREF_THEME = "pref_theme";
		public static final String PREF_LAYOUT_SCALE = "pref_layout_scale";
		public static final String PREF_LAYOUT_ALIGN = "pref_layout_align";
		public static final String PREF_COMPASS_BACKGROUND = "pref_compass_background";
		public static final String PREF_COMPASS_DIGITS = "pref_compass_digits";
		public static final String PREF_COMPASS_ARROW = "pref_compass_arrow";
		public static final String PREF_COMPASS_RING = "pref_compass_ring";	
		public static final String PREF_COMPASS_RING_ENABLE = "pref_compass_ring_enable";	
		public static final String PREF_COMPASS_CASE = "pref_compass_case";
		public static final String PREF_BACKGROUND = "pref_background";
		public static final String PREF_BACKGROUND_PERSPECTIVE_ENABLE = "pref_background_perspective_enable";

		/**
		 * Shared store read at surface init and watched through the listener registered in the
		 * constructor.
		 */
		private SharedPreferences pref;

		/**
		 * Added to the settings intent as true, so the settings screen can tell that it was opened
		 * from this activity.
		 */
		public static final String EXTRA_FROM_ACTIVITY = "extra_from_activity";

		/**
		 * Side of the square settings-button bitmap before scaling; with mScale 0.99 it becomes
		 * 198 pixels.
		 */
		static final float SIDE_BUTTON_PIXELS = 200;

		// Thread - основной поток перерисовки - он создается при создании холста
		private CompassSurfaceThread thread;

		// флаг переинициализации движка - выставляется при изменении настроек
		boolean pref_engine_reinit = false;

		// предпочтения - считываются в начале работы и изменяются по событию onSharedPreferenceChanged
		int pref_theme;
		/**
		 * Index 0 multiplies the base scale by 1.1, 1 by 0.9, 2 by 0.7, 3 by 0.5; any other value
		 * keeps the base scale.
		 */
		int pref_layout_scale;
		int pref_layout_align;
		int pref_compass_background;
		int pref_compass_digits;
		int pref_compass_arrow;
		int pref_compass_ring;	
		boolean pref_compass_ring_enable;	
		int pref_compass_case;
		int pref_background;
		boolean pref_background_perspective_enable;
		/**
		 * True when the surface is narrower than it is tall; it picks the _p or _l background and
		 * the gradient direction.
		 */
		boolean mPortret;

		// Битмапы с компасом 
		Bitmap b_arrow, b_arrow_b;
		Bitmap b_arrow_i, b_arrow_i_b;
		Bitmap b_pimpochka;
		/**
		 * Scratch bitmaps reused for each decoded layer; they are recycled and nulled right after
		 * being drawn into the cache.
		 */
		Bitmap b_cache, b_cache_1;		
		/**
		 * Full-screen cached backdrop holding background, gradient, ring, dial, digits and case,
		 * so each frame only draws it and the needle.
		 */
		Bitmap b_back;
		Bitmap b_settings;
		Bitmap b_settings_pressed;

		// Палитра
		Paint p_arrow, p_arrow_i, p_bars, p_grad;

		// Холсты для формирования фона и кнопок
		Canvas c_back;
		Canvas c_settings;		

		// смещение центра холста с учетом высоты статусбара
		float mAlignOffset; 	
		// Коэф-т масштабирования битмапов
		float mScale = 1;

		Rect mScreenRect;

		// Геометрические размеры контрольных точек
		float height_statusbar = 0;
		float width_canvas, height_canvas;
		/**
		 * Shorter surface side; the scale is this divided by 800, so a 720-pixel width gives 0.9.
		 */
		float mMinSize;
		float x_arrow, y_arrow;	
		float x_cache, y_cache;	
		float x_pimpochka, y_pimpochka;		
		float x_settings, y_settings;	
		/**
		 * Width and height of the settings button, used as the hit area in the bottom-left corner
		 * by onTouchEvent.
		 */
		float x_btn_delta, y_btn_delta;	
		float x_settings_pressed, y_settings_pressed;

		// Переменные для рассчета угла на который должна быть развернута стрелка
		SensorManager mSensorManager;

		float   			angle_arrow = 0;
		float   			angle_pre = 0;
		/**
		 * Last four raw needle angles, newest at index 0, for the weighted smoothing in
		 * onArrowDraw.
		 */
		float[] 			angle_filter = new float [4];

		/**
		 * Set on touch down inside the button and cleared on touch up; onDraw reads it to swap in
		 * the enlarged bitmap.
		 */
		boolean btn_pressed = false;
		
		// переменные для расчета ориентации датчиков и компаса в частности
		float[] 			inR = new float[9];
		/**
		 * getRotationMatrix fills this inclination matrix as an output; only inR is used
		 * afterwards.
		 */
		float[] 			I = new float[9];
		float[] 			gravity = new float[3];
		float[] 			geomag = new float[3];
		float[] 			orientVals = new float[3];

		/**
		 * Last good orientation angles in degrees; they keep their old values when a rotation
		 * matrix cannot be formed.
		 */
		double 				azimuth = 0; 
		double 				pitch = 0;
		double 				roll = 0;

		public CompassSurfaceView(Context context) {
			// The view listens to its own holder, so surface lifecycle events reach the methods
			// below.
			super(context);
			getHolder().addCallback(this);
			setFocusable(true);

			// читаем сохраненные настойки
			pref = getSharedPreferences(PREFERENCES, MODE_PRIVATE);    
			// The listener is registered for the view's lifetime; each committed preference change
			// calls onSharedPreferenceChanged.
			pref.registerOnSharedPreferenceChangeListener(this);


			// Подготовимся к считыванию данных с датчиков
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}

		/**
		 * Runs once per surfaceChanged with the real surface size, before the render thread
		 * starts, so every bitmap exists when onDraw first runs.
		 */
		private void onSurfaceInit(float mWidth, float mHeight)
		{

			width_canvas = mWidth;
			height_canvas = mHeight;

			// mScale is reset because onBitmapLoad recomputes it from the minimum side; a value
			// left from an earlier surface would otherwise carry over.
			mScale = 1;
			// The key "zero" matches no preference, so the theme branch is skipped and the initall
			// flag loads every other choice; reinit false leaves pref_engine_reinit alone.
			onPreferencesInit(pref, "zero", false, true);

			// Ориентация
			if (width_canvas<height_canvas){mPortret = true;mMinSize = width_canvas;}else {mPortret = false;mMinSize = height_canvas;}

			p_bars = new Paint();
			p_bars.setColor(Color.BLACK);   	 	

			// палитры стрелки со сглаживанием при повороте
			p_arrow = new Paint();
			// Filtering smooths the needle bitmaps when they are drawn through a rotation matrix.
			p_arrow.setFilterBitmap(true);  

			p_arrow_i = new Paint();
			p_arrow_i.setFilterBitmap(true);

			// Загрузка битмапов
			onBitmapLoad();

			// The flag is cleared after a full rebuild, so it only shows preference changes made
			// since then.
			pref_engine_reinit = false;
		}		

		/**
		 * Composes the static layers onto b_back in a fixed order (background, optional
		 * perspective gradient, ring, dial, digits, case) so later layers cover earlier ones,
		 * builds the settings button the same way, then scales the needle bitmaps and computes
		 * every draw position. With a 720 by 1280 portrait surface and scale choice 0, mScale is
		 * 0.9 times 1.1, which is 0.99.
		 */
		private void onBitmapLoad()
		{
			if (mMinSize < 800) {mScale = mMinSize/800;} else {mScale = mMinSize/800;}
			if (pref_layout_scale == 0){mScale = mScale*1.1f;} else if (pref_layout_scale == 1){mScale = mScale*0.9f;} else if (pref_layout_scale == 2){mScale = mScale*0.7f;} else if (pref_layout_scale == 3){mScale = mScale*0.5f;}


			Resources mResources = getResources();

			// Earlier bitmaps are recycled before new ones are decoded, so a reload does not keep
			// two full sets in memory.
			onClean();

			// Выгрузка битмапов в зависимости от текущих настроек

			// Фон
			if (pref_background == 0){if (mPortret) b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_1_p).copy(Bitmap.Config.ARGB_8888,true);
			else
				b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_1_l).copy(Bitmap.Config.ARGB_8888,true);}

			else if(pref_background == 1){if (mPortret) b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_2_p).copy(Bitmap.Config.ARGB_8888,true);
			else
				b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_2_l).copy(Bitmap.Config.ARGB_8888,true);}

			else if(pref_background == 2){if (mPortret) b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_3_p).copy(Bitmap.Config.ARGB_8888,true);
			else
				b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_3_l).copy(Bitmap.Config.ARGB_8888,true);}

			else if(pref_background == 3){if (mPortret) b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_4_p).copy(Bitmap.Config.ARGB_8888,true);
			else
				b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_4_l).copy(Bitmap.Config.ARGB_8888,true);}

			else if(pref_background == 4){if (mPortret) b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_5_p).copy(Bitmap.Config.ARGB_8888,true);
			else
				b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_5_l).copy(Bitmap.Config.ARGB_8888,true);}

			else {if (mPortret) b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_6_p).copy(Bitmap.Config.ARGB_8888,true);
			else
				b_back = BitmapFactory.decodeResource(mResources, R.drawable.b_6_l).copy(Bitmap.Config.ARGB_8888,true);}	

			// The decoded background is stretched to exactly the surface size, so the onDraw call
			// at 0,0 covers the whole canvas; the result is drawn on below, so it must be mutable.
			b_back = Bitmap.createScaledBitmap(b_back, (int) width_canvas, (int) height_canvas, true);					
			c_back = new Canvas(b_back);

			// битмап кнопки настроек, на нём рисуется сама кнопка
			b_settings = Bitmap.createBitmap((int) (SIDE_BUTTON_PIXELS*mScale), (int) (SIDE_BUTTON_PIXELS*mScale), Bitmap.Config.ARGB_8888);
			// Every layer of the settings button is drawn into this square; its centre matches the
			// centre of each layer drawn on it.
			c_settings = new Canvas(b_settings);						

			p_grad = new Paint();
			// Computed from the background after scaling, so the offset follows the surface height
			// and not the drawable's own size.
			mAlignOffset = (0.03f * b_back.getHeight()) + height_statusbar;

			p_grad.setShader(null);  
			if (mPortret) {	
				// In portrait the gradient runs top to bottom, dark at both ends and clear in the
				// middle; in landscape it runs left to right.
				p_grad.setShader(new LinearGradient(0, 0, 0, height_canvas, new int[] { Color.BLACK, 0x99000000, 0, 0, 0x33000000, Color.BLACK }, null, Shader.TileMode.CLAMP));}
			else
			{p_grad.setShader(new LinearGradient(0, 0, width_canvas, 0, new int[] { Color.BLACK, 0x55000000, 0, 0, 0x55000000, Color.BLACK }, null, Shader.TileMode.CLAMP));}
			if (pref_background_perspective_enable){c_back.drawRect(0, 0, width_canvas, height_canvas, p_grad);}

			// Кольцо рисуем первым 
			if (pref_compass_ring_enable)
			{
				if (pref_compass_ring == 0){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ri_1);}
				else if(pref_compass_ring == 1){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ri_2);}
				else if(pref_compass_ring == 2){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ri_3);}
				else if(pref_compass_ring == 3){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ri_4);}	
				else if(pref_compass_ring == 4){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ri_5);}			
				else {b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ri_6);}
				// Each layer is scaled by mScale about its own size and then centred horizontally
				// and vertically, with the vertical centre shifted down by mAlignOffset.
				b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth()*mScale), (int) (b_cache.getHeight()*mScale), true);
				x_cache = (width_canvas / 2) - b_cache.getWidth() /2f;
				y_cache = (height_canvas / 2) - b_cache.getHeight() /2f + mAlignOffset;
				c_back.drawBitmap(b_cache, x_cache, y_cache, null);
				// The layer is already merged into b_back, so the decoded copy is freed at once.
				b_cache.recycle();
				b_cache = null;
			}

			// Подложку компаса рисуем следующей
			if (pref_compass_background == 0){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.cb_1); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_b_1);}
			else if(pref_compass_background == 1){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.cb_2); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_b_2);}
			else if(pref_compass_background == 2){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.cb_3); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_b_3);}
			else if(pref_compass_background == 3){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.cb_4); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_b_3);}	
			else if(pref_compass_background == 4){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.cb_5); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_b_2);}			
			else {b_cache = BitmapFactory.decodeResource(mResources, R.drawable.cb_6); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_b_3);}
			b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth()*mScale), (int) (b_cache.getHeight()*mScale), true);
			// The button layers use 0.9 times mScale, so they sit inside the 200 times mScale
			// square with a margin.
			b_cache_1 = Bitmap.createScaledBitmap(b_cache_1, (int) (b_cache_1.getWidth()*mScale*0.9f), (int)(b_cache_1.getHeight()*mScale*0.9f), true);
			x_cache = (width_canvas / 2) - b_cache.getWidth() /2f;
			y_cache = (height_canvas / 2) - b_cache.getHeight() /2f + mAlignOffset;
			c_back.drawBitmap(b_cache, x_cache, y_cache, null);
			// Button layers are centred in b_settings, not on the screen.
			x_cache = (b_settings.getWidth() / 2f) - b_cache_1.getWidth() /2f; 
			y_cache = ((b_settings.getHeight()) / 2f) - b_cache_1.getHeight() /2f; 
			c_settings.drawBitmap(b_cache_1, x_cache, y_cache, null);			
			b_cache.recycle();
			b_cache = null;
			b_cache_1.recycle();
			b_cache_1 = null;

			// Надписи рисуем после подложки
			if (pref_compass_digits == 0){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.di_1); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_set_1);}
			else if(pref_compass_digits == 1){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.di_2); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_set_1);}
			else if(pref_compass_digits == 2){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.di_3); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_set_1);}
			else if(pref_compass_digits == 3){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.di_4); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_set_1);}	
			else if(pref_compass_digits == 4){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.di_5); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_set_1);}			
			else {b_cache = BitmapFactory.decodeResource(mResources, R.drawable.di_6); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_set_1);}
			b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth()*mScale), (int) (b_cache.getHeight()*mScale), true);	
			b_cache_1 = Bitmap.createScaledBitmap(b_cache_1, (int) (b_cache_1.getWidth()*mScale*0.9f), (int)(b_cache_1.getHeight()*mScale*0.9f), true);	
			x_cache = (width_canvas / 2) - b_cache.getWidth() /2f;
			y_cache = (height_canvas / 2) - b_cache.getHeight() /2f + mAlignOffset;
			c_back.drawBitmap(b_cache, x_cache, y_cache, null);
			x_cache = (b_settings.getWidth() / 2f) - b_cache_1.getWidth() /2f; 
			y_cache = ((b_settings.getHeight()) / 2f) - b_cache_1.getHeight() /2f; 
			c_settings.drawBitmap(b_cache_1, x_cache, y_cache, null);	
			b_cache.recycle();
			b_cache = null;
			b_cache_1.recycle();
			b_cache_1 = null;			

			// Рамку рисуем после всего - перед стрелкой
			if (pref_compass_case == 0){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ca_1); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_ca_1);}
			else if(pref_compass_case == 1){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ca_2); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_ca_2);}
			else if(pref_compass_case == 2){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ca_3); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_ca_3);}
			else if(pref_compass_case == 3){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ca_4); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_ca_1);}	
			else if(pref_compass_case == 4){b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ca_5); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_ca_5);}			
			else {b_cache = BitmapFactory.decodeResource(mResources, R.drawable.ca_6); b_cache_1 = BitmapFactory.decodeResource(mResources, R.drawable.btn_ca_3);}
			b_cache = Bitmap.createScaledBitmap(b_cache, (int) (b_cache.getWidth()*mScale), (int) (b_cache.getHeight()*mScale), true);	
			b_cache_1 = Bitmap.createScaledBitmap(b_cache_1, (int) (b_cache_1.getWidth()*mScale*0.9f), (int)(b_cache_1.getHeight()*mScale*0.9f), true);
			x_cache = (width_canvas / 2) - b_cache.getWidth() /2f;
			y_cache = (height_canvas / 2) - b_cache.getHeight() /2f + mAlignOffset;
			c_back.drawBitmap(b_cache, x_cache, y_cache, null);		
			x_cache = (b_settings.getWidth() / 2f) - b_cache_1.getWidth() /2f; 
			y_cache = ((b_settings.getHeight()) / 2f) - b_cache_1.getHeight() /2f; 
			c_settings.drawBitmap(b_cache_1, x_cache, y_cache, null);		
			// The pressed button is the composed button enlarged by 10%; it is created only after
			// the last layer, the case, has been drawn into b_settings.
			b_settings_pressed = Bitmap.createScaledBitmap(b_settings, (int) (b_settings.getWidth()*1.1f), (int)(b_settings.getHeight()*1.1f), true); 						
			b_cache.recycle();
			b_cache = null;
			b_cache_1.recycle();
			b_cache_1 = null;				

			// Стрелка и центральная пимпочка
			if (pref_compass_arrow == 0){b_arrow = BitmapFactory.decodeResource(mResources, R.drawable.ar_1); b_arrow_b = BitmapFactory.decodeResource(mResources, R.drawable.ar_1_b);
			b_arrow_i = BitmapFactory.decodeResource(mResources, R.drawable.ar_1_i); b_arrow_i_b = BitmapFactory.decodeResource(mResources, R.drawable.ar_1_i_b); b_pimpochka = BitmapFactory.decodeResource(mResources, R.drawable.pi_1);}
			else {b_arrow = BitmapFactory.decodeResource(mResources, R.drawable.ar_2); b_arrow_b = BitmapFactory.decodeResource(mResources, R.drawable.ar_2_b);
			b_arrow_i = BitmapFactory.decodeResource(mResources, R.drawable.ar_2_i); b_arrow_i_b = BitmapFactory.decodeResource(mResources, R.drawable.ar_2_i_b); b_pimpochka = BitmapFactory.decodeResource(mResources, R.drawable.pi_2);}

			// The needle layers stay separate from b_back because they are rotated on every frame.
			b_arrow = Bitmap.createScaledBitmap(b_arrow, (int) (b_arrow.getWidth()*mScale), (int) (b_arrow.getHeight()*mScale), true);	
			b_arrow_b = Bitmap.createScaledBitmap(b_arrow_b, (int) (b_arrow_b.getWidth()*mScale), (int) (b_arrow_b.getHeight()*mScale), true);
			b_arrow_i = Bitmap.createScaledBitmap(b_arrow_i, (int) (b_arrow_i.getWidth()*mScale), (int) (b_arrow_i.getHeight()*mScale), true);
			b_arrow_i_b = Bitmap.createScaledBitmap(b_arrow_i_b, (int) (b_arrow_i_b.getWidth()*mScale), (int) (b_arrow_i_b.getHeight()*mScale), true);
			b_pimpochka = Bitmap.createScaledBitmap(b_pimpochka, (int) (b_pimpochka.getWidth()*mScale), (int) (b_pimpochka.getHeight()*mScale), true);

			// The needle's top-left corner is placed so that its centre meets the dial centre;
			// onArrowDraw rotates about the bitmap centre and then moves it here.
			x_arrow = (width_canvas / 2) - b_arrow.getWidth() /2f; 
			y_arrow = (height_canvas / 2) - b_arrow.getHeight() /2f + mAlignOffset;
			x_pimpochka = (width_canvas / 2) - b_pimpochka.getWidth() /2f; 
			y_pimpochka = (height_canvas / 2) - b_pimpochka.getHeight() /2f + mAlignOffset;

			x_settings = 0;
			// The button sits flush with the bottom-left corner of the surface.
			y_settings = height_canvas-b_settings.getHeight();
			x_btn_delta = b_settings.getWidth();
			y_btn_delta = b_settings.getHeight(); 

			// Centres the 10% larger bitmap on the same point as the normal button; with a
			// 198-pixel button, the pressed one is 217 wide and starts at 99 minus 108.5, which is
			// -9.5.
			x_settings_pressed = (b_settings.getWidth() / 2f) - b_settings_pressed.getWidth() /2f; 
			y_settings_pressed = (height_canvas) - (b_settings.getHeight() /2f) - b_settings_pressed.getHeight() /2f;     	
		}     	

		/**
		 * Frees earlier bitmaps before a reload so that a settings change does not keep two sets
		 * in memory.
		 */
		private void onClean()
		{
			// Удаление кэш-битмапов и холстов
			if (b_back!=null){b_back.recycle();b_back = null;}
			// Each bitmap is recycled and nulled only if present, so the first call, when nothing
			// is loaded, does nothing.
			if (b_cache!=null){b_cache.recycle();b_cache = null;}
			if (b_arrow!=null){b_arrow.recycle(); b_arrow = null;} 
			if (b_arrow_b!=null){b_arrow_b.recycle(); b_arrow_b = null;} 
			if (b_arrow_i!=null){b_arrow_i.recycle(); b_arrow_i = null;} 
			if (b_arrow_i_b!=null){b_arrow_i_b.recycle(); b_arrow_i_b = null;} 
			if (b_pimpochka!=null){b_pimpochka.recycle(); b_pimpochka = null;}
			if (b_settings_pressed!=null){b_settings_pressed.recycle(); b_settings_pressed = null;}
			if (b_settings!=null){b_settings.recycle(); b_settings = null;}
			if (b_cache_1!=null){b_cache_1.recycle(); b_cache_1 = null;}
			// Canvases hold no native memory of their own, so dropping the references is enough
			// once their bitmaps are recycled.
			if (c_back!=null){c_back = null; c_settings = null;}
		}

		/**
		 * Smooths the needle angle with weights 0.4, 0.3, 0.2 and 0.1 over the last four readings,
		 * picks the normal or the alternate needle bitmaps from how much the angle moved, fades
		 * the inner layer by heading, and draws the centre cap last. For readings -179 and 179,
		 * the second is shifted to -181, so the average stays near -180.
		 */
		private void onArrowDraw (Canvas c)
		{
			// The history is shifted one slot before the newest angle goes in, so index 0 always
			// holds the current reading.
			angle_filter[3] = angle_filter[2];
			angle_filter[2] = angle_filter[1];
			angle_filter[1] = angle_filter[0];
			angle_filter[0] = angle_arrow;
			// Older headings are moved by whole turns to within 180 degrees of the newest, so
			// readings either side of south (179 and -179) average near 180, not near 0.
			for (int i = 1; i < 4; i++) {angle_filter[i] -= 360 * Math.round((angle_filter[i] - angle_filter[0]) / 360);}

			float angle = angle_filter[0]*0.4f+angle_filter[1]*0.3f+angle_filter[2]*0.2f+angle_filter[3]*0.1f;
			// The average is wrapped back into -180..180, so the alpha and the per-frame
			// difference below work on a bounded value.
			angle -= 360 * Math.round(angle / 360);

			float angle_delta;
			// Per-frame change of the smoothed angle, the short way round; it is compared with 4
			// degrees below to pick the alternate "_b" bitmaps while the arrow is turning fast.
			angle_delta = Math.abs(angle - angle_pre); 
			// From 178 to -178 the raw difference is 356; the minimum with 360 minus that gives 4,
			// which crosses the threshold.
			angle_delta = Math.min(angle_delta, 360 - angle_delta);
			angle_pre = angle;

			float alpha_real; 
			int alpha; 
			// Inner layer opacity rises with distance from north: 0 degrees gives alpha 0, 90
			// gives 127, 180 gives 255.
			alpha_real = Math.abs(angle)/180; 
			alpha = (int) (255*alpha_real);
			p_arrow_i.setAlpha(alpha);


			// Rotation about the bitmap centre comes first and the move to the screen position
			// second, so the needle turns in place.
			Matrix rotate_photo = new Matrix();
			float x_rotate, y_rotate;
			x_rotate = b_arrow.getWidth()/2f;
			y_rotate = b_arrow.getHeight()/2f; 
			rotate_photo.setRotate(angle, x_rotate, y_rotate); 
			rotate_photo.postTranslate(x_arrow, y_arrow);


			if (angle_delta>=4)
			{
				c.drawBitmap(b_arrow_b, rotate_photo, p_arrow);
				c.drawBitmap(b_arrow_i_b, rotate_photo, p_arrow_i);
			}
			else
			{
				c.drawBitmap(b_arrow, rotate_photo, p_arrow);
				c.drawBitmap(b_arrow_i, rotate_photo, p_arrow_i);
			}
			// The centre cap is drawn without rotation and last, so it covers the needle pivot.
			c.drawBitmap(b_pimpochka, x_pimpochka, y_pimpochka, null);

		}

		/**
		 * Called by the render thread, not by the view system; the order is backdrop, then needle,
		 * then button, so the button stays on top.
		 */
		@Override
		protected void onDraw(Canvas c) {
			c.drawBitmap(b_back, 0, 0, null);
			onArrowDraw(c);

			if (btn_pressed) {c.drawBitmap(b_settings_pressed, x_settings_pressed, y_settings_pressed, null);}
			else
			{
				c.drawBitmap(b_settings, x_settings, y_settings, null);
			}
		}

		/* 
         * Обработка тычков по ВСЕМУ сенсору
         */       
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// Only down and up are handled; moves are ignored, and lifting outside the button only
			// clears the pressed state.
			int action = event.getAction();

			// The hit area is the button square in the bottom-left corner, x from 0 to the button
			// width and y from the surface height minus the button height to the bottom.
			if (action==MotionEvent.ACTION_DOWN){if ((event.getX()<=x_btn_delta)&(event.getY()>=height_canvas-y_btn_delta)){btn_pressed = true;}else{btn_pressed = false;}}  


			if (action==MotionEvent.ACTION_UP)
			{
				btn_pressed = false;
				// The settings screen opens only when the finger lifts inside the button; pressing
				// inside and lifting outside cancels it.
				if ((event.getX()<=x_btn_delta)&(event.getY()>=height_canvas-y_btn_delta))
				{
					Intent intent = new Intent(MainActivity.this, CompassWallpaperSettings.class);
					intent.putExtra(EXTRA_FROM_ACTIVITY, true);
					startActivity(intent);   	
				}
			}			
			// Returning true keeps every gesture, so the up event still arrives after a down
			// anywhere on the view.
			return true;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new thread is made for every surface. Thread.start may be called only once per
			// Thread, so it is started in surfaceChanged, which makes another for a later change.
			thread = new CompassSurfaceThread(getHolder(), this);

			// Подготовимся к считыванию данных с датчиков
			mSensorManager.registerListener(this, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);

			// Both sensors report to the same listener; onSensorChanged tells them apart by sensor
			// type.
			mSensorManager.registerListener(this, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_NORMAL);

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// Bitmaps are sized from the real surface dimensions, which are known only here and
			// not in surfaceCreated. A change after the first one stops the running thread and
			// makes a new one, as a new surface does, before the bitmaps are rebuilt.
			if (thread.getState() != Thread.State.NEW) {surfaceDestroyed(holder); surfaceCreated(holder);}
			// The bitmaps are rebuilt before start, so the first frame of the new thread has valid
			// sizes and positions.
			onSurfaceInit(width, height);
			thread.setRunning(true);
			thread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Join is retried after an interrupt, so the method returns only after the render loop
			// has ended and no longer touches the surface or bitmaps.
			boolean retry = true;
			thread.setRunning(false);
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			// Unregistering without a sensor argument removes this listener from both sensors
			// registered in surfaceCreated.
			mSensorManager.unregisterListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// reinit true flags that an engine rebuild is needed; initall false limits the reload
			// to the changed key.
			onPreferencesInit(sharedPreferences, key, true, false);
		}

		/**
		 * Reloads the field for the given key, or every field except the theme when initall is
		 * true. Values are stored as strings and parsed, so a stored value that is not a number
		 * throws NumberFormatException; a missing key falls back to "0", and the two booleans fall
		 * back to true.
		 */
		private void onPreferencesInit(SharedPreferences sharedPreferences, String key, boolean reinit, boolean initall) {

			if (key.equals(PREF_THEME))
			{
				pref_theme = 
						Integer.parseInt(sharedPreferences.getString(PREF_THEME, "0"));  
				// Applying a theme writes and commits six other keys; each changed key then comes
				// back through the listener and reloads its own field.
				onThemeSet(pref_theme);
				if (reinit){pref_engine_reinit = true;}
			}			

			// The single | evaluates both operands, which gives the same result as || here because
			// both are plain boolean values.
			if ((key.equals(PREF_BACKGROUND))|(initall)){pref_background = Integer.parseInt(sharedPreferences.getString(PREF_BACKGROUND, "0"));
			if (reinit){pref_engine_reinit = true;}}       	

			if ((key.equals(PREF_BACKGROUND_PERSPECTIVE_ENABLE))|(initall)){pref_background_perspective_enable = sharedPreferences.getBoolean(PREF_BACKGROUND_PERSPECTIVE_ENABLE, true);
			if (reinit){pref_engine_reinit = true;}}  

			if ((key.equals(PREF_COMPASS_CASE))|(initall)){pref_compass_case = 
					Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_CASE, "0")); 
			if (reinit){pref_engine_reinit = true;}}  			

			if ((key.equals(PREF_COMPASS_DIGITS))|(initall))
			{ 
				pref_compass_digits =
						Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_DIGITS, "0"));
				if (reinit){pref_engine_reinit = true;}
			}    

			if ((key.equals(PREF_COMPASS_BACKGROUND))|(initall)){ pref_compass_background =
					Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_BACKGROUND, "0")); 
			if (reinit){pref_engine_reinit = true;}}

			if ((key.equals(PREF_COMPASS_ARROW))|(initall)){ pref_compass_arrow = 
					Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_ARROW, "0"));  
			if (reinit){pref_engine_reinit = true;}}

			if ((key.equals(PREF_COMPASS_RING))|(initall)){	pref_compass_ring = 
					Integer.parseInt(sharedPreferences.getString(PREF_COMPASS_RING, "0"));  
			if (reinit){pref_engine_reinit = true;}}	

			if ((key.equals(PREF_COMPASS_RING_ENABLE))|(initall)){	pref_compass_ring_enable = sharedPreferences.getBoolean(PREF_COMPASS_RING_ENABLE, true); 
			if (reinit){pref_engine_reinit = true;}}  				

			if ((key.equals(PREF_LAYOUT_SCALE))|(initall)){pref_layout_scale = 
					Integer.parseInt(sharedPreferences.getString(PREF_LAYOUT_SCALE, "0")); 
			if (reinit){pref_engine_reinit = true;}}
			if ((key.equals(PREF_LAYOUT_ALIGN))|(initall)){				pref_layout_align = 
					Integer.parseInt(sharedPreferences.getString(PREF_LAYOUT_ALIGN, "0")); 
			if (reinit){pref_engine_reinit = true;}}
		}
		/**
		 * Maps a theme index to a fixed set of component choices: indexes 0 to 4 get the matching
		 * background, case, dial, digits and ring, and any other value gets 5. Arrow style is 0
		 * for themes 0 to 2 and 1 otherwise. The ring-enable, perspective and layout keys are left
		 * unchanged.
		 */
		private void onThemeSet(int mTheme) {

			SharedPreferences mSettings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor editor = mSettings.edit();

			if (mTheme == 0) 
			{
				editor.putString(PREF_BACKGROUND, "0");
				editor.putString(PREF_COMPASS_CASE, "0");
				editor.putString(PREF_COMPASS_BACKGROUND, "0");   
				editor.putString(PREF_COMPASS_DIGITS, "0");
				editor.putString(PREF_COMPASS_ARROW,"0");
				editor.putString(PREF_COMPASS_RING,"0");
			}

			else if (mTheme == 1)
			{
				editor.putString(PREF_BACKGROUND, "1");
				editor.putString(PREF_COMPASS_CASE, "1");
				editor.putString(PREF_COMPASS_BACKGROUND, "1");   
				editor.putString(PREF_COMPASS_DIGITS, "1");
				editor.putString(PREF_COMPASS_ARROW,"0");
				editor.putString(PREF_COMPASS_RING,"1");
			}

			else if (mTheme == 2)
			{
				editor.putString(PREF_BACKGROUND, "2");
				editor.putString(PREF_COMPASS_CASE, "2");
				editor.putString(PREF_COMPASS_BACKGROUND, "2");   
				editor.putString(PREF_COMPASS_DIGITS, "2");
				editor.putString(PREF_COMPASS_ARROW,"0");
				editor.putString(PREF_COMPASS_RING,"2");
			}

			else if (mTheme == 3)
			{
				editor.putString(PREF_BACKGROUND, "3");
				editor.putString(PREF_COMPASS_CASE, "3");
				editor.putString(PREF_COMPASS_BACKGROUND, "3");   
				editor.putString(PREF_COMPASS_DIGITS, "3");
				editor.putString(PREF_COMPASS_ARROW,"1");
				editor.putString(PREF_COMPASS_RING,"3");
			}		

			else if (mTheme == 4)
			{
				editor.putString(PREF_BACKGROUND, "4");
				editor.putString(PREF_COMPASS_CASE, "4");
				editor.putString(PREF_COMPASS_BACKGROUND, "4");   
				editor.putString(PREF_COMPASS_DIGITS, "4");
				editor.putString(PREF_COMPASS_ARROW,"1");
				editor.putString(PREF_COMPASS_RING,"4");		
			}

			else 
			{
				editor.putString(PREF_BACKGROUND, "5");
				editor.putString(PREF_COMPASS_CASE, "5");
				editor.putString(PREF_COMPASS_BACKGROUND, "5");   
				editor.putString(PREF_COMPASS_DIGITS, "5");
				editor.putString(PREF_COMPASS_ARROW,"1");
				editor.putString(PREF_COMPASS_RING,"5");		
			}

			// commit writes synchronously and notifies listeners, so the new values are in the
			// store before onPreferencesInit reloads them.
			editor.commit();
		}

		/**
		 * Accuracy changes do not affect the display and are ignored.
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {

			switch (sensorEvent.sensor.getType()) {

			case Sensor.TYPE_ACCELEROMETER:
				// Values are copied because the platform may reuse the event array after this
				// callback returns.
				gravity = sensorEvent.values.clone();
				break;

			case Sensor.TYPE_MAGNETIC_FIELD:
				geomag = sensorEvent.values.clone(); 
				break;
			}

			if ((gravity != null) && (geomag != null)) {
				// A rotation matrix is formed only from the two latest readings; if
				// getRotationMatrix returns false, the previous azimuth, pitch and roll stay in
				// place.
				boolean success = SensorManager.getRotationMatrix(inR, I, gravity, geomag);
				if (success) {
					SensorManager.getOrientation(inR, orientVals);
					// getOrientation gives radians, and index 0 is azimuth around the vertical
					// axis, converted here to degrees.
					azimuth = Math.toDegrees(orientVals[0]);
					pitch = Math.toDegrees(orientVals[1]);
					roll = Math.toDegrees(orientVals[2]);
				}
			}

			// The needle turns opposite to the device heading, so a phone facing 30 degrees east
			// of north draws the needle at -30 degrees; the render thread reads this on its next
			// frame.
			angle_arrow = (float) -azimuth;
			
		}

	}
}

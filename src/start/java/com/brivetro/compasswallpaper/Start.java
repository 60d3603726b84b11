/*
 * The start: runs the app as Android would, with Robolectric as Android's host. It launches
 * MainActivity and gives its compass view a surface, opens the settings screen, creates the live
 * wallpaper's engine and makes it visible, saves what each of the three shows under target/ and
 * prints the paths, then destroys the surfaces. Robolectric gives no surface to draw on, so the
 * Screen methods below stand in for the screen alone: a canvas over a bitmap that the app's own
 * drawing code paints. Run it with: mvn -B test -Dtest=Start
 */
package com.brivetro.compasswallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity.CompassSurfaceView view = compassView(main.get());
		Bitmap compass = screen(view);
		surface(view);
		Thread.sleep(500);
		view.surfaceDestroyed(view.getHolder());
		main.pause().stop().destroy();
		save(compass, "start-compass.png");

		CompassWallpaperSettings settings = Robolectric.buildActivity(CompassWallpaperSettings.class).setup().get();
		View root = settings.getWindow().getDecorView();
		Bitmap list = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(list));
		save(list, "start-settings.png");

		WallpaperService.Engine engine = Robolectric.setupService(CompassWallpaper.class).onCreateEngine();
		int width = settings.getResources().getDisplayMetrics().widthPixels;
		int height = settings.getResources().getDisplayMetrics().heightPixels;
		Bitmap wallpaper = show(engine, width, height);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		save(wallpaper, "start-wallpaper.png");
	}

	static MainActivity.CompassSurfaceView compassView(MainActivity activity) {
		LinearLayout ll = (LinearLayout) activity.findViewById(R.id.llCompass);
		return (MainActivity.CompassSurfaceView) ll.getChildAt(0);
	}

	/** As the host does: a surface for the compass view, created and then sized as the view. */
	static void surface(MainActivity.CompassSurfaceView view) {
		SurfaceHolder holder = view.getHolder();
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
	}

	/** As the host does: a surface for the engine, on the screen stand-in, then visible. */
	static Bitmap show(WallpaperService.Engine engine, int width, int height) {
		Bitmap wallpaper = screen(engine, width, height);
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return wallpaper;
	}

	/**
	 * Stands in for the compass view's screen: its holder locks a canvas over a back buffer, and a
	 * posted frame is copied to the returned bitmap, so that the bitmap, like a screen, shows only
	 * whole frames while the render thread draws the next one.
	 */
	static Bitmap screen(View view) {
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		final Bitmap back = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		ShadowSurfaceView shadow = Shadow.extract(view);
		ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(back);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				new Canvas(bitmap).drawBitmap(back, 0, 0, null);
			}
		});
		return bitmap;
	}

	/** Stands in for the wallpaper's screen: the engine may draw, on a surface over the bitmap. */
	static Bitmap screen(WallpaperService.Engine engine, int width, int height) {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(bitmap);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		};
		return bitmap;
	}

	static void save(Bitmap bitmap, String name) throws IOException {
		File file = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file);
	}
}

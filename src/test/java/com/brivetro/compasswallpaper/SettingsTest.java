/*
 * Tests the settings activity under Robolectric, reading and writing the same named preferences
 * file that the app uses. open builds a new activity for each call, and each launch moves the rate
 * prompt's count, so the order of open calls in a test matters. click finds a preference's row in
 * the list and taps it, just as a user would. The dialogs, started intents and toasts are then
 * read back through Robolectric's shadows. A test media provider and registered share apps let the
 * share path run without the real system. The rate tests move the stored first launch date back by
 * a day instead of waiting for the clock.
 */
package com.brivetro.compasswallpaper;

import static com.brivetro.compasswallpaper.CompassWallpaper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The preferences file opened with mode 0, under the same PREFERENCES name that the settings
	 * use, so both see the same values.
	 */
	private final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, 0);
	private CompassWallpaperSettings settings;

	private CompassWallpaperSettings open(boolean fromActivity) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompassWallpaperSettings.class);
		if (fromActivity) {
			intent.putExtra(EXTRA_FROM_ACTIVITY, true);
		}
		// The new activity is kept in settings, so click and started act on the latest one opened.
		return settings = Robolectric.buildActivity(CompassWallpaperSettings.class, intent).setup().get();
	}

	/** Taps the preference's row in the settings list. */
	private void click(String key) {
		// The search matches the same Preference object. If the key is not in the list, nothing is
		// clicked. The loop has no break, so if the object appeared twice both rows would be
		// clicked.
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == preference) {
				// The row's position is also passed as its id, and no row view is given.
				list.performItemClick(null, i, i);
			}
		}
	}

	private Intent started() {
		// Takes the next started intent off the shadow's queue, or null if nothing was started
		// since the last call.
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void opensEveryPreferenceOnTheStoreWithTheAdAndCountsTheLaunch() {
		open(false);
		// The count of preferences matches the 17 keys checked below.
		assertEquals(17, settings.getPreferenceScreen().getPreferenceCount());
		for (String key : new String[] { PREF_THEME, PREF_BACKGROUND, PREF_BACKGROUND_PERSPECTIVE_ENABLE,
				PREF_COMPASS_BACKGROUND, PREF_COMPASS_CASE, PREF_COMPASS_DIGITS, PREF_COMPASS_RING_ENABLE,
				PREF_COMPASS_RING, PREF_COMPASS_ARROW, PREF_LAYOUT_SCALE, PREF_LAYOUT_ALIGN, "pref_setas",
				"pref_share", PREF_RATEIT, "pref_buyit", "pref_sta", "pref_twitter" }) {
			assertSame(key, store, settings.findPreference(key).getSharedPreferences());
		}
		assertTrue(settings.findViewById(R.id.adViewSettings) instanceof AdView);
		// The first open stores a launch count of 1.
		assertEquals(1, store.getLong("pref_dr_launch_count", 0));
	}

	@Test
	public void eachIconListShowsItsRowsChecksTheStoredOrFirstAndStoresTheTappedPosition() {
		// Each row holds a preference key, the class expected for it and the string array with its
		// row names.
		Object[][] lists = { { PREF_THEME, ThemeListPreferences.class, R.array.pref_theme_array_names },
				{ PREF_BACKGROUND, BackgroundListPreferences.class, R.array.pref_background_array_names },
				{ PREF_COMPASS_BACKGROUND, CBackgroundListPreferences.class, R.array.pref_compass_background_array_names },
				{ PREF_COMPASS_CASE, CaseListPreferences.class, R.array.pref_compass_case_array_names },
				{ PREF_COMPASS_DIGITS, DigitsListPreferences.class, R.array.pref_compass_digits_array_names },
				{ PREF_COMPASS_RING, RingListPreferences.class, R.array.pref_compass_ring_array_names },
				{ PREF_COMPASS_ARROW, ArrowSListPreferences.class, R.array.pref_compass_arrow_array_names },
				{ PREF_LAYOUT_SCALE, ScaleListPreferences.class, R.array.pref_layout_scale_array_names },
				{ PREF_LAYOUT_ALIGN, AlignListPreferences.class, R.array.pref_layout_align_array_names } };
		open(false);
		for (Object[] list : lists) {
			String key = (String) list[0];
			String[] names = settings.getResources().getStringArray((Integer) list[2]);
			// Nothing stored: the first row is checked, the one the engines fall back to.
			click(key);
			// The dialog the click just opened. With nothing stored, its row 0 must be checked.
			ListView fresh = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			assertTrue(key, ((RadioButton) fresh.getAdapter().getView(0, null, fresh).findViewById(R.id.rbCheck)).isChecked());
			// The dialog is dismissed, so the next click opens a fresh one that reads the value
			// stored next.
			ShadowDialog.getLatestDialog().dismiss();
			// The stored value is the row's position, as a string.
			store.edit().putString(key, "1").commit();
			assertSame(list[1], settings.findPreference(key).getClass());
			click(key);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView rows = dialog.getListView();
			ListAdapter adapter = rows.getAdapter();
			// The list has one row for each name in the array.
			assertEquals(key, names.length, adapter.getCount());
			for (int i = 0; i < names.length; i++) {
				View row = adapter.getView(i, null, rows);
				assertEquals(names[i], ((TextView) row.findViewById(R.id.tvNamesValue)).getText().toString());
				assertNotNull(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
				// Only row 1 is checked, the one matching the stored "1".
				assertEquals(key, i == 1, ((RadioButton) row.findViewById(R.id.rbCheck)).isChecked());
			}
			// Tapping the last row stores its position. With five names, for example, that is "4".
			// The tap also closes the dialog.
			adapter.getView(names.length - 1, null, rows).performClick();
			assertEquals(String.valueOf(names.length - 1), store.getString(key, null));
			assertFalse(dialog.isShowing());
		}
		for (String key : new String[] { PREF_BACKGROUND_PERSPECTIVE_ENABLE, PREF_COMPASS_RING_ENABLE }) {
			click(key);
			// One tap on each of these check boxes leaves false stored.
			assertFalse(store.getBoolean(key, true));
		}
	}

	@Test
	public void setAsOpensTheLivePreviewOnlyFromTheActivity() {
		open(false);
		// Opened without EXTRA_FROM_ACTIVITY, the entry is disabled.
		assertFalse(settings.findPreference("pref_setas").isEnabled());

		open(true);
		click("pref_setas");
		// The live preview is started for a result. It names this package's wallpaper service as
		// the component.
		Intent preview = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
		assertEquals(new ComponentName(settings, CompassWallpaper.class),
				preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertTrue(settings.isFinishing());

		// No wallpaper screen: a toast, and the settings close all the same.
		open(true);
		// Robolectric now throws for an intent that no activity resolves. The app answers that
		// with the toast checked below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click("pref_setas");
		assertEquals(settings.getString(R.string.wallpaper_cant_load), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void linkEntriesOpenTheirPages() {
		open(false);
		// Each link entry is paired with the exact URI that its ACTION_VIEW intent must carry.
		String[][] links = { { "pref_twitter", "https://twitter.com/ExampleDev" },
				{ "pref_sta", "https://play.google.com/store/apps/developer?id=ExampleDev" },
				{ PREF_RATEIT, "http://play.google.com/store/apps/details?id=com.brivetro.compasswallpaper" },
				{ "pref_buyit", "http://play.google.com/store/apps/details?id=com.brivetro.compasswallpaperpro" } };
		for (String[] link : links) {
			click(link[0]);
			Intent intent = started();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link[1], intent.getDataString());
		}
	}

	/** Plays Android's media store: a row for each insert, a file to write it to. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Counts the inserts. Each insert's id is the count so far, so the second insert gets id
		 * 2.
		 */
		private int rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Appends the new id to the given URI, for example media/1 after the first insert.
			return ContentUris.withAppendedId(uri, ++rows);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// Each open gets a new temporary file, which is removed when the JVM exits, so the
				// image bytes have somewhere to go.
				File file = File.createTempFile("media", ".jpg");
				file.deleteOnExit();
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
			} catch (IOException e) {
				// createTempFile's IOException is wrapped, because openFile here declares no
				// checked exception.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Every update reports that one row changed, and nothing else is kept.
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The share path under test needs no query results, so null is returned.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is reported for any URI.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes report no rows removed.
			return 0;
		}
	}

	private void jpegApp(String packageName) {
		// Registers an app that answers ACTION_SEND with the image/jpeg type, so the share path
		// finds it.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		shadowOf(settings.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), info);
	}

	@Test
	public void shareStoresTheImageAndOffersEachJpegApp() {
		Robolectric.setupContentProvider(MediaStore.class, "media");
		open(false);
		click("pref_share");
		// With no app for JPEG images nothing is started, although the first insert has already
		// been made.
		assertNull(started());

		jpegApp("com.example.one");
		jpegApp("com.example.two");
		// This second share makes the second insert, which is why the stream ends in media/2.
		click("pref_share");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The first app found becomes the chooser's main intent. Each app after it goes into
		// EXTRA_INITIAL_INTENTS.
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.one", first.getPackage());
		assertEquals("image/*", first.getType());
		assertTrue(first.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.brivetro.compasswallpaper"));
		assertEquals(Uri.parse("content://media/external/images/media/2"), first.getParcelableExtra(Intent.EXTRA_STREAM));
		Object[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, others.length);
		assertEquals("com.example.two", ((Intent) others[0]).getPackage());
	}

	private Dialog rateDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog that has the rate button counts as the prompt. Any other dialog,
		// or none, gives null.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnRate) != null ? dialog : null;
	}

	/** The app reads the wall clock, so the first launch is moved a day back. */
	private void dayPasses() {
		long first = store.getLong("pref_dr_date_firstlaunch", 0);
		// The stored first launch date is moved back by exactly one day in milliseconds. It is
		// read back first, so each call moves it another day.
		store.edit().putLong("pref_dr_date_firstlaunch", first - Duration.ofDays(1).toMillis()).commit();
	}

	@Test
	public void rateDialogShowsOnTheFourthLaunchADayOnAndRateStopsIt() {
		open(false);
		dayPasses();
		// Launches 2 and 3, a day after the first launch: still no prompt.
		for (int launch = 2; launch <= 3; launch++) {
			open(false);
			assertNull(rateDialog());
		}
		// The fourth launch, a day on, shows the prompt.
		open(false);
		Dialog dialog = rateDialog();
		ImageView background = (ImageView) dialog.findViewById(R.id.ivDRBackground);
		// The prompt's background image runs an alpha animation.
		assertTrue(shadowOf(background).getAnimations().get(0) instanceof AlphaAnimation);
		dialog.findViewById(R.id.btnRate).performClick();
		assertFalse(dialog.isShowing());
		// Rate opens the store's market link. The next launch then shows no prompt, because the
		// don't-show-again flag is now stored.
		assertEquals("market://details?id=com.brivetro.compasswallpaper", started().getDataString());
		open(false);
		assertNull(rateDialog());

		// With no app for the store link, rate still closes the prompt.
		store.edit().remove("pref_dr_dontshowagain").commit();
		// Starting the store link now fails, and the prompt must close all the same.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		open(false);
		dialog = rateDialog();
		dialog.findViewById(R.id.btnRate).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rateDialogWaitsADayLaterOnlyClosesItAndNoStopsIt() {
		// Not on the same day as the first launch, however many.
		for (int launch = 1; launch <= 4; launch++) {
			open(false);
			assertNull(rateDialog());
		}
		dayPasses();
		open(false);
		// Remind closes the prompt and starts nothing. The prompt comes back on the next launch.
		rateDialog().findViewById(R.id.btnRemind).performClick();
		assertNull(rateDialog());
		assertNull(started());
		open(false);
		// No stores the flag, so this launch and the next one show no prompt.
		rateDialog().findViewById(R.id.btnNo).performClick();
		assertNull(rateDialog());
		open(false);
		assertNull(rateDialog());
	}
}

/*
 * Hosts the wallpaper's settings screen: it binds the preferences to a named SharedPreferences
 * file, loads a banner ad and attaches click handlers to several preference rows. The set-as row
 * hands the system this wallpaper's component and falls back through older chooser actions and a
 * toast, then closes the screen. Other rows open web or store pages or call shareViaSoc.
 * shareViaSoc stores a bundled image in the media store and offers it, with a fixed text, through
 * a chooser limited to apps that accept image sends. The change listener registered in onCreate is
 * removed in onDestroy.
 */
package com.brivetro.compasswallpaper;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CompassWallpaperSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Holds the intent most recently built by the set-as handler; each attempt in that handler
	 * replaces it before starting it.
	 */
	private Intent i;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.config);

		// Must run before addPreferencesFromResource so the inflated preferences read and persist
		// their values in this named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("com.brivetro.compasswallpaper");

		addPreferencesFromResource(R.xml.settings);

		// Paired with the unregister call in onDestroy, so the registration lasts only as long as
		// this activity.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		Preference pref_setas = findPreference("pref_setas");
		// The set-as row is enabled only when the starting intent carries extra_from_activity as
		// true; the default false leaves it disabled.
		pref_setas.setEnabled(getIntent().getBooleanExtra("extra_from_activity", false));
		pref_setas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Newer systems can open the preview of this wallpaper directly; older ones only the chooser
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					i = new Intent();
					i.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
					// The component is built from CompassWallpaper's Java package and canonical
					// class name, so this works only while that package equals the application
					// package the wallpaper is registered under.
					String p = CompassWallpaper.class.getPackage().getName();
					String c = CompassWallpaper.class.getCanonicalName();
					i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(p, c));
					try {
						// If no activity answers the preview action, the catch shows a toast; the
						// older chooser actions are not tried on this branch.
						startActivityForResult(i, 0);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(getApplicationContext(), R.string.wallpaper_cant_load, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					try {
						i = new Intent();
						// Older systems try the generic live wallpaper chooser first; if it is
						// missing, a device-specific action string is tried next, started without
						// asking for a result.
						i.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
						startActivityForResult(i, 0);
					} catch (ActivityNotFoundException e) {
						try {
							i = new Intent();
							i.setAction("com.bn.nook.CHANGE_WALLPAPER");
							startActivity(i);
						} catch (ActivityNotFoundException e2) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.wallpaper_cant_load, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				// Runs on every path, including after a failure toast, so the settings screen
				// closes once set-as is tapped.
				finish();
				// Returning false lets the preference continue with its default click handling, as
				// do the other row handlers below.
				return false;
			}
		});

		Preference pref_twitter = findPreference("pref_twitter");
		pref_twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleDev"));
				startActivity(intent);
				return false;
			}
		});

		Preference pref_sta = findPreference("pref_sta");
		pref_sta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDev"));
				startActivity(intent);
				return false;
			}
		});

		Preference pref_rateit = findPreference("pref_rateit");
		pref_rateit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brivetro.compasswallpaper"));
				startActivity(intent);
				return false;
			}
		});

		Preference pref_share = findPreference("pref_share");
		pref_share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				shareViaSoc();
				return false;
			}
		});

		Preference pref_buyit = findPreference("pref_buyit");
		pref_buyit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brivetro.compasswallpaperpro"));
				startActivity(intent);
				return false;
			}
		});

		// The layout set above must contain this view id; each onCreate asks for a new ad with a
		// default request.
		AdView adView = (AdView)this.findViewById(R.id.adViewSettings);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		CompassWallpaperRater.appLaunched(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Required by the interface; a preference change triggers no work here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	/**
	 * Builds one send intent per app that accepts an image send, each pinned to that app's package
	 * and carrying the same text and image, and shows them through one chooser; with no matching
	 * app nothing is shown.
	 */
	private void shareViaSoc() {
		List<Intent> targetShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(share, 0);
		Bitmap b_shot = BitmapFactory.decodeResource(getResources(), R.drawable.colite);
		// The bundled drawable is written to the media store before the empty check, so every call
		// adds a new image there whether or not a target exists.
		String path=MediaStore.Images.Media.insertImage(getContentResolver(), b_shot,"Compass", null);
		Uri bshotUri = Uri.parse(path);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				Intent targetShare = new Intent(Intent.ACTION_SEND);
				targetShare.setType("image/*");
				String tweetText = "Compass + Wallpaper #CompassLiveWallpaper https://play.google.com/store/apps/details?id=com.brivetro.compasswallpaper";
				targetShare.putExtra(Intent.EXTRA_TEXT, tweetText);
				targetShare.putExtra(Intent.EXTRA_STREAM,bshotUri);
				targetShare.setPackage(info.activityInfo.packageName);
				targetShareIntents.add(targetShare);
			}
			// The first intent becomes the chooser's main target and the rest go into the
			// initial-intents array: with three matching apps, app one is wrapped and apps two and
			// three form the array.
			Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0),getResources().getString(R.string.select_app_to));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetShareIntents.toArray(new Parcelable[]{}));
			startActivity(chooserIntent);
		}
	}
}

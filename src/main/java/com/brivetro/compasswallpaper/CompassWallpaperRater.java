/*
 * Decides when to ask the user to rate the app, and shows that request as a full-screen dialog.
 * appLaunched keeps a launch count, the time of the first launch and a "don't show again" flag in
 * a private preferences file. Once the count reaches four and a day has passed since the first
 * launch, it calls showRateDialog and hands it the same editor. The dialog's buttons use that
 * editor to set the flag, which stops any later prompt.
 */
package com.brivetro.compasswallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CompassWallpaperRater {

    /**
     * Used both as the name of the preferences file and as the package id in the store link.
     */
    private final static String APP_PNAME = "com.brivetro.compasswallpaper";

    private final static String PREF_DONTSHOWAGAIN = "pref_dr_dontshowagain";
    private final static String PREF_DATE_FIRSTLAUNCH = "pref_dr_date_firstlaunch";
    private final static String PREF_LAUNCH_COUNT = "pref_dr_launch_count";

    /**
     * One day in milliseconds is 1 × 24 × 60 × 60 × 1000 = 86,400,000. That still fits in an int,
     * so the multiplication does not overflow.
     */
    private final static int DAYS_UNTIL_PROMPT = 1;
    // Número de aperturas de la activity
    private final static int LAUNCHES_UNTIL_PROMPT = 4;

    /**
     * mContext must be an Activity, because showRateDialog casts it to get a layout inflater.
     */
    public static void appLaunched(Context mContext) {

        // Decide whether to show the dialog
        SharedPreferences prefs = mContext.getSharedPreferences(APP_PNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // If "don't show again" has been checked, just return
        if (prefs.getBoolean(PREF_DONTSHOWAGAIN, false))
            return;

        // Count app launches and, if necessary, store first launch date
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // A stored 0 means the first launch time has not been recorded yet. In that case the
        // current time is saved as the first launch.
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRSTLAUNCH, 0);
        if ( date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRSTLAUNCH, date_firstLaunch);
        }

        // Check if the conditions are met and showDialog
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // For example, the dialog does not appear on the fourth launch if it comes an hour
            // after the first. It does appear on the fifth launch if that comes two days later.
            // Since the count keeps rising, every launch after both conditions are met shows the
            // dialog until the flag is set.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
                 showRateDialog(mContext, editor);
        }

        // This commit runs after showRateDialog returns, and that happens right after the dialog
        // is shown, before any button is pressed. So the count and the date are saved whether or
        // not the dialog appears.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        // The full-screen theme makes the dialog cover the whole screen.
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setTitle(R.string.app_name);

        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rate, null, false);

        RelativeLayout btnRate = (RelativeLayout) view.findViewById(R.id.btnRate);
        btnRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean(PREF_DONTSHOWAGAIN, true);
                    editor.commit();
                }
                // Opens the store page by package name; with no app able to handle the market
                // scheme, nothing opens and the dialog still closes.
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                }

                dialog.dismiss();
            }
        });

        RelativeLayout btnRemind = (RelativeLayout) view.findViewById(R.id.btnRemind);
        // "Remind" only closes the dialog without setting the flag, so the next launch asks again.
        btnRemind.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        RelativeLayout btnNo = (RelativeLayout) view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean(PREF_DONTSHOWAGAIN, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        ImageView ivDRBackground = (ImageView) view.findViewById(R.id.ivDRBackground);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeinslow);
        ivDRBackground.startAnimation(fadeInAnimation);

        dialog.setContentView(view);
        // Opaque black is set to an alpha of 200 out of 255, which lets the screen behind show
        // faintly through the dialog.
        Drawable d = new ColorDrawable(0xFF000000);
        d.setAlpha(200);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();
    }
}

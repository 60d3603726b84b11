/*
 * Stand-in for the ad service's banner view, which is not rebuilt here: a plain View that the
 * layouts inflate and on which loadAd can be called. It shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}

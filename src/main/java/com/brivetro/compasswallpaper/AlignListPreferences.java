/*
 * Gives the layout alignment setting a dialog whose rows each show an icon, a name and a radio
 * button, instead of ListPreference's plain text list. The constructor loads the names and icons
 * once. onPrepareDialogBuilder works out which row holds the stored value and hands that index to
 * the inner adapter. A click on a row passes the row's position to setResult, which offers it to
 * the change listener, saves it under the preference key and closes the dialog.
 */
package com.brivetro.compasswallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class AlignListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;
	
	public AlignListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get resources
		Resources res = context.getResources();

		// initialize names
		entries = res.getStringArray(R.array.pref_layout_align_array_names);

		// initialize icons
		b_icons = new Bitmap[entries.length];
		// Icons are placed at fixed indexes, so the names array needs at least three items. If it
		// has more than three, the extra rows get a null icon and show no image.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_layout_align_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_layout_align_2);
		b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_layout_align_3);
	}

	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// A missing key is read as "0". findIndexOfValue returns -1 when the stored text is not
		// one of the entry values, and then no row is checked.
		final int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		// The adapter is attached to the builder before ListPreference's own setup runs on that
		// same builder.
		final ListAdapter adapter = new AlignListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	public class AlignListAdapter extends BaseAdapter {

		Context mContext;
		AlignListPreferences alp;
		int index;

		public AlignListAdapter(Context c, AlignListPreferences alp, int index) {
			this.mContext = c;
			this.alp = alp;
			this.index = index;
		}

		public int getCount() {
			return alp.entries.length;
		}

		public Object getItem(int position) {
			return alp.entries[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);

			// The id carries the row position so the click listener can read it back from the
			// clicked view.
			row.setId(position);

			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					alp.setResult(v.getId());
				}
			});

			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(alp.b_icons[position]);
			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
			tv.setText(alp.entries[position]);
			RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);
			if (position == index)
				rb.setChecked(true);
			else
				rb.setChecked(false);

			return row;
		}
	}

	/**
	 * Saves the position as text, so a click on the third row stores "2". If the change listener
	 * rejects the value, nothing is written, but the dialog still closes.
	 */
	public void setResult(int id) {
		if (callChangeListener(String.valueOf(id))) {
			final SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putString(getKey(), String.valueOf(id));
			editor.commit();
			// Keeps the value that the preference holds in step with the one stored.
			setValue(String.valueOf(id));
		}
		getDialog().dismiss();
	}

}

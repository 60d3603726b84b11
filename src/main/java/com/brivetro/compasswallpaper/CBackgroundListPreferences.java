/*
 * Offers the compass background styles as a dialog list of rows, each with an icon, a name and a
 * radio button. Names and six bitmaps are loaded from resources when the preference is
 * constructed. Preparing the dialog maps the saved value to a row index and hands it to the inner
 * adapter. A row tap reports the row's position to setResult, which stores the position under the
 * preference key and closes the dialog.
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

public class CBackgroundListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;

	public CBackgroundListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get resources
		Resources res = context.getResources();

		// initialize names
		entries = res.getStringArray(R.array.pref_compass_background_array_names);

		// initialize icons
		b_icons = new Bitmap[entries.length];
		// The bitmap array is sized by the names, but it is filled at six fixed indexes. Fewer
		// than six names would overflow the array, and more than six leaves the extra icons null.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_background_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_background_2);
		b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_background_3);
		b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_background_4);
		b_icons[4] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_background_5);
		b_icons[5] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_background_6);
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// "0" stands in when the key has no saved value. If the saved text is not among the entry
		// values, findIndexOfValue returns -1 and the adapter checks no row.
		final int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		final ListAdapter adapter = new CBackgroundListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	public class CBackgroundListAdapter extends BaseAdapter {

		Context mContext;
		CBackgroundListPreferences clp;
		int index;

		public CBackgroundListAdapter(Context context, CBackgroundListPreferences clp, int index) {
			this.mContext = context;
			this.clp = clp;
			this.index = index;
		}

		public int getCount() {
			return clp.entries.length;
		}

		public Object getItem(int position) {
			return clp.entries[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);

			// The row's id is its position, read back through v.getId() when the row is clicked.
			row.setId(position);

			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					clp.setResult(v.getId());
				}
			});

			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(clp.b_icons[position]);
			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
			tv.setText(clp.entries[position]);
			RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);

			// At most one row is checked: the one whose position equals the looked-up index.
			if (position == index)
				rb.setChecked(true);
			else
				rb.setChecked(false);

			return row;
		}
	}

	/**
	 * Saves the clicked position as a string, so row 0 stores "0". When the change listener
	 * refuses, nothing is saved, and the dialog still closes.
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

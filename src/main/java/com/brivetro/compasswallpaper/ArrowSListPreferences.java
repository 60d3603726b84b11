/*
 * Shows the compass arrow choices as icon, name and radio rows in the preference dialog. The names
 * and the two icons are decoded once, when the preference is built. When the dialog is prepared,
 * the stored value is turned into an index that marks the checked row. Tapping a row sends that
 * row's position to setResult, which saves it and dismisses the dialog.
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

public class ArrowSListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;

	public ArrowSListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get resources
		Resources res = context.getResources();

		// initialize names
		entries = res.getStringArray(R.array.pref_compass_arrow_array_names);

		// initialize icons
		b_icons = new Bitmap[entries.length];
		// Only two icons are filled in by fixed index, so the names array must have at least two
		// items. Any rows after the second get a null bitmap.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_arrow_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_arrow_2);
	}

	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// A key that has never been saved counts as "0". A stored value that matches no entry
		// value gives -1, which leaves every radio button unchecked.
		final int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		final ListAdapter adapter = new ArrowSListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	public class ArrowSListAdapter extends BaseAdapter {

		Context mContext;
		ArrowSListPreferences alp;
		int index;

		public ArrowSListAdapter(Context c, ArrowSListPreferences alp, int index) {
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

			// The id is set to the position, so v.getId() in the listener tells which row was
			// tapped.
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

			// The checked row matches the stored value only when the entry values are "0", "1", …
			// in row order, because setResult stores positions.
			if (position == index)
				rb.setChecked(true);
			else
				rb.setChecked(false);

			return row;
		}
	}

	/**
	 * If callChangeListener returns false, the old value stays in place. Either way the dialog is
	 * dismissed.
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

/*
 * Replaces the compass case selection list with rows that pair each case name with its icon and a
 * radio button. The six icons and the names are decoded once, in the constructor. When the dialog
 * is set up, the saved value's position among the entry values is given to the inner adapter,
 * which checks that row. Clicking a row hands its position to setResult, which saves it and
 * dismisses the dialog.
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

public class CaseListPreferences extends ListPreference {

	public final String[] entries;
	public final Bitmap[] b_icons;

	public CaseListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get resources
		Resources res = context.getResources();

		// initialize names
		entries = res.getStringArray(R.array.pref_compass_case_array_names);

		// initialize icons
		b_icons = new Bitmap[entries.length];
		// Icons go into six fixed slots, so the names array must have at least six items. Any
		// names past six show no icon.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_case_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_case_2);
		b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_case_3);
		b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_case_4);
		b_icons[4] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_case_5);
		b_icons[5] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_case_6);
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// An unset key is read as "0". A saved value not found among the entry values gives index
		// -1, and then every radio button is left unchecked.
		final int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		final ListAdapter adapter = new CaseListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	public class CaseListAdapter extends BaseAdapter {

		Context mContext;
		CaseListPreferences clp;
		int index;

		public CaseListAdapter(Context c, CaseListPreferences clp, int index) {
			this.mContext = c;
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

			// Holding the position in the view id lets the listener tell which row was clicked.
			row.setId(position);

			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Calls the outer instance directly; it is the same object that was passed in
					// as clp, since the adapter is built with this.
					CaseListPreferences.this.setResult(v.getId());
				}
			});

			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
			tv.setText(clp.entries[position]);

			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(clp.b_icons[position]);

			RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);

			// For the checked row to match the saved value, the entry values must be the row
			// positions as text, because setResult saves positions.
			if (index == position)
				rb.setChecked(true);
			else
				rb.setChecked(false);

			return row;
		}

	}

	/**
	 * The position is committed as text under the preference key only when callChangeListener
	 * allows it. The dialog is dismissed in both cases.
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

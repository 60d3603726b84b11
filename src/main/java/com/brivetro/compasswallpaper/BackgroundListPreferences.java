/*
 * Lets the user choose the wallpaper background from a dialog of picture rows. The constructor
 * reads the names array, a second values array and six icons, all by fixed resource ids.
 * onPrepareDialogBuilder looks up the stored value's index and gives it to the inner adapter,
 * which builds one row per name and checks the row at that index. Each row's click handler calls
 * setResult with the row position, which is saved under the preference key before the dialog is
 * closed.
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

public class BackgroundListPreferences extends ListPreference {

	public final String[] entries;
	/**
	 * Holds the strings of a separate values array, loaded once next to the names.
	 */
	public final String[] entry;
	public final Bitmap[] b_icons;

	public BackgroundListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get resources
		Resources res = context.getResources();

		// initialize names
		entries = res.getStringArray(R.array.pref_background_array_names);
		entry = res.getStringArray(R.array.pref__array_values);
		// initialize icons
		b_icons = new Bitmap[entries.length];
		// Six slots are written by index, so the names array needs six or more items. With more
		// than six, the later rows have no icon.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_background_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_background_2);
		b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_background_3);
		b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_background_4);
		b_icons[4] = BitmapFactory.decodeResource(res, R.drawable.ic_p_background_5);
		b_icons[5] = BitmapFactory.decodeResource(res, R.drawable.ic_p_background_6);
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// When nothing is saved yet, the lookup uses "0". Text that matches no entry value yields
		// -1, and with -1 no radio button is checked.
		final int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		final ListAdapter adapter = new BackgroundListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	public class BackgroundListAdapter extends BaseAdapter {

		Context mContext;
		BackgroundListPreferences blp;
		int index;

		public BackgroundListAdapter(Context context, BackgroundListPreferences blp, int index) {
			this.mContext = context;
			this.blp = blp;
			this.index = index;
		}

		public int getCount() {
			return blp.entries.length;
		}

		public Object getItem(int position) {
			return blp.entries[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);

			// Storing the position as the view id lets the click listener recover the row from the
			// view it receives.
			row.setId(position);

			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					blp.setResult(v.getId());
				}
			});

			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
			iv.setImageBitmap(blp.b_icons[position]);
			TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
			tv.setText(blp.entries[position]);
			RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);

			// With the stored value "3" and entry values "0" to "5", index is 3, so only the
			// fourth row is checked.
			if (position == index)
				rb.setChecked(true);
			else
				rb.setChecked(false);

			return row;
		}
	}

	/**
	 * Writes String.valueOf(id) under getKey() and commits it at once. A false result from the
	 * change listener skips the save, but the dialog is dismissed anyway.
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

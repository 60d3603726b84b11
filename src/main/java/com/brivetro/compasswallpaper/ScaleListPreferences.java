/*
 * Presents the layout scale options as dialog rows pairing a name, an icon and a radio button. The
 * constructor reads the names and decodes four icons. onPrepareDialogBuilder converts the stored
 * value into the index of the row to mark checked and gives it to the inner adapter. A row tap
 * hands its position to setResult, which saves it as text under the preference key, syncs the
 * value and closes the dialog.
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

public class ScaleListPreferences extends ListPreference {
		
	/**
	 * Row names from a string array resource; the adapter reads them through slp.
	 */
	public final String[] entries;
	
	/**
	 * Same indexing as entries; row n pairs entries[n] with b_icons[n].
	 */
	public final Bitmap[] b_icons;
	
	public ScaleListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_layout_scale_array_names);
		b_icons = new Bitmap[entries.length];
		// Four fixed slots, so the names array needs at least four items or this throws
		// ArrayIndexOutOfBoundsException; extra names would show a null icon.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_layout_scale_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_layout_scale_2);
		b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_layout_scale_3);
		b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_layout_scale_4);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// A stored value missing from the entry values makes findIndexOfValue return -1, and then
		// no row is checked; an absent key falls back to "0".
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new ScaleListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Saves the row position as a string, so the second row gives "1". A vetoing change listener
	 * skips the save, but the dialog is dismissed either way.
	 */
	public void setResult(int index) {
		if (callChangeListener(String.valueOf(index))) {
			final SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putString(getKey(), String.valueOf(index));
			editor.commit();
			// Keeps the value that the preference holds in step with the one stored.
			setValue(String.valueOf(index));
		}
		getDialog().dismiss();
	}
	
	public class ScaleListAdapter extends BaseAdapter {

	    Context mContext;
	    ScaleListPreferences slp;
	    int index;
	    
	    public ScaleListAdapter(Context c, ScaleListPreferences slp, int i) {
	        mContext = c;
	        this.slp = slp;
	        index = i;
	    }

	    public int getCount() {
	        return slp.entries.length;
	    }

	    public Object getItem(int position) {
	        return slp.entries[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Inflates a new row per call without reusing convertView; the cast fails unless the
	     * context is an Activity.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    
	    	View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);
	    	
	    	// The row's id is its position, read back in onClick.
	    	row.setId(position);
	    	row.setOnClickListener(new View.OnClickListener() {
	    	    
	    	    @Override
	    	    public void onClick(View v) {
	    	    	// Reports the tapped position to the owning preference, which saves it and
	    	    	// closes the dialog.
	    	    	slp.setResult(v.getId());
	    	    }
	    	});
	    	
	         ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
	         iv.setImageBitmap(slp.b_icons[position]);
	    	
	         TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
	         tv.setText(slp.entries[position]);
	         
	         RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);
	         if (position == index) {
	        	 rb.setChecked(true);
	         } else {
	        	 rb.setChecked(false);
	         }
	         return row;
	    }
	}
}

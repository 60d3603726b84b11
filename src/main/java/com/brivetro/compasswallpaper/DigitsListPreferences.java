/*
 * Lets the user choose a digits style from a dialog whose rows each show a name, an icon and a
 * radio button. The constructor loads the names and their icons once. onPrepareDialogBuilder looks
 * up the stored choice and hands its index to the inner adapter, whose rows report taps back to
 * setResult. setResult stores the tapped position as text under this preference's key, updates the
 * preference value and closes the dialog.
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

public class DigitsListPreferences extends ListPreference {
		
	/**
	 * Row names from a string array resource; public so the adapter can read them through its dlp
	 * reference.
	 */
	public final String[] entries;
	
	/**
	 * Indexed like entries, so row n shows entries[n] with b_icons[n].
	 */
	public final Bitmap[] b_icons;
	
	public DigitsListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);		
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_compass_digits_array_names);		
		b_icons = new Bitmap[entries.length];
		// The six fixed slots require the names array to hold at least six items, or this throws
		// ArrayIndexOutOfBoundsException; any later rows would get a null icon.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_digits_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_digits_2);
		b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_digits_3);
		b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_digits_4);
		b_icons[4] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_digits_5);
		b_icons[5] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_digits_6);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// findIndexOfValue compares the stored string with the entry values and returns -1 when
		// none match, in which case no row is shown checked.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new DigitsListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Stores the tapped row's position as text: tapping the third row stores "2". A change
	 * listener that vetoes leaves the stored value untouched, but the dialog is still dismissed.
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
	
	public class DigitsListAdapter extends BaseAdapter {

	    private Context mContext;
	    private DigitsListPreferences dlp;
	    /**
	     * The checked position, fixed when the dialog is built.
	     */
	    private int index;
	    
	    public DigitsListAdapter(Context c, DigitsListPreferences dlp, int i) {
	        mContext = c;
	        this.dlp = dlp;
	        index = i;
	    }

	    public int getCount() {
	        return dlp.entries.length;
	    }

	    public Object getItem(int position) {
	        return dlp.entries[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    
	    	// A fresh row is inflated on every call, ignoring convertView, and the context must be
	    	// an Activity for this cast to succeed.
	    	View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);
	    	
	    	// The view id carries the row's position into onClick.
	    	row.setId(position);
	    	row.setOnClickListener(new View.OnClickListener() {     	    	
	    	    @Override
	    	    public void onClick(View v) {
    				// Calls the enclosing preference's setResult, which is the same object as dlp
    				// because onPrepareDialogBuilder passes this.
    				setResult(v.getId());
	    	    }
	    	});
	         
	         TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
	         tv.setText(dlp.entries[position]);
	         
	         ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
	         iv.setImageBitmap(dlp.b_icons[position]);
	         
	         RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);
	         if (index == position) {
	        	 rb.setChecked(true);
	         } else {
	        	 rb.setChecked(false);
	         }
	        
	         return row;
	    }
	}
}

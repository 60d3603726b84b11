/*
 * Lets the user pick a theme from a dialog listing each theme's name, icon and a radio button. The
 * constructor loads the theme names and six icons. onPrepareDialogBuilder finds which row matches
 * the stored value and passes that index to the inner adapter. A tap on a row sends its position
 * to setResult, which saves it as text under this preference's key, updates the value and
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

/**
 * Icon list preference for themes; like the others its fallback selection is "0".
 */
public class ThemeListPreferences extends ListPreference {
		
	/**
	 * Theme names from a string array resource, read by the adapter through tlp.
	 */
	public final String[] entries;
	
	/**
	 * Indexed in step with entries: b_icons[n] belongs to entries[n].
	 */
	public final Bitmap[] b_icons;
	
	public ThemeListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_theme_array_names);
		b_icons = new Bitmap[entries.length];
		// Slots 0 to 5 are filled directly, so fewer than six names throws
		// ArrayIndexOutOfBoundsException and more than six leaves the extra rows iconless.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_theme_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_theme_2);
		b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_theme_3);
		b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_theme_4);
		b_icons[4] = BitmapFactory.decodeResource(res, R.drawable.ic_p_theme_5);
		b_icons[5] = BitmapFactory.decodeResource(res, R.drawable.ic_p_theme_6);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// With no stored theme the value "0" is looked up, so the row whose entry value is "0"
		// shows as checked.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		// If the stored value matches no entry value the index is -1 and the adapter checks no
		// row.
		ListAdapter adapter = new ThemeListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * The saved value is the row position as text, so the sixth theme saves "5". A change listener
	 * that rejects it prevents the save, while the dialog still closes.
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
	
	public class ThemeListAdapter extends BaseAdapter {

	    Context mContext;
	    ThemeListPreferences tlp;
	    int index;
	    
	    public ThemeListAdapter(Context c, ThemeListPreferences tlp, int i) {
	        mContext = c;
	        this.tlp = tlp;
	        index = i;
	    }

	    public int getCount() {
	        return tlp.entries.length;
	    }

	    public Object getItem(int position) {
	        return tlp.entries[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    
	    	// A new row is inflated for each call with convertView unused, and the context must be
	    	// an Activity for the cast.
	    	View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);
	    	
	    	// The position is kept as the view id so onClick can read it back.
	    	row.setId(position);
	    	row.setOnClickListener(new View.OnClickListener() {	    	    
	    	    @Override
	    	    public void onClick(View v) {
	    	    	tlp.setResult(v.getId());
	    	    }
	    	});
	    	
	         ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
	         // Reads the enclosing preference's b_icons directly; it is the same array as
	         // tlp.b_icons because the adapter is built with this.
	         iv.setImageBitmap(b_icons[position]);
	    	
	         TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
	         tv.setText(tlp.entries[position]);
	         
	         RadioButton rb = (RadioButton) row.findViewById(R.id.rbCheck);
	         // At most one row is checked, and none when index is -1.
	         if (index == position) {
	        	 rb.setChecked(true);
	         } else {
	        	 rb.setChecked(false);
	         }
	         return row;
	    }
	}
}

/*
 * Offers the compass ring styles in a dialog of rows that each show a name, an icon and a radio
 * button. Names and icons are loaded once in the constructor. When the dialog is prepared, the
 * stored value is turned into a row index for the inner adapter. Tapping a row passes its position
 * to setResult, which writes that position as text under this preference's key, updates the value
 * and dismisses the dialog.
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

public class RingListPreferences extends ListPreference {
		
	/**
	 * Row names from a string array resource, read by the adapter through rlp.
	 */
	public final String[] entries;
	
	/**
	 * Parallel to entries: b_icons[n] is drawn beside entries[n].
	 */
	public final Bitmap[] b_icons;
	
	public RingListPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);		
		Resources res = context.getResources();
		entries = res.getStringArray(R.array.pref_compass_ring_array_names);		
		b_icons = new Bitmap[entries.length];
		// Filling slots 0 to 5 needs at least six names, else ArrayIndexOutOfBoundsException; a
		// seventh name or more would leave those rows without an icon.
		b_icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_ring_1);
		b_icons[1] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_ring_2);
		b_icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_ring_3);
		b_icons[3] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_ring_4);
		b_icons[4] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_ring_5);
		b_icons[5] = BitmapFactory.decodeResource(res, R.drawable.ic_p_compass_ring_6);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// With no stored value "0" is looked up; a value absent from the entry values yields -1,
		// so no radio button is checked.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
		ListAdapter adapter = new RingListAdapter(getContext(), this, index);
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * The position, not a looked-up entry value, is saved: the fifth row saves "4". If the change
	 * listener refuses, nothing is saved, yet the dialog still closes.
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
	
	public class RingListAdapter extends BaseAdapter {
		
	    /**
	     * Must be an Activity, because getView casts it to reach a layout inflater.
	     */
	    Context mContext;
	    RingListPreferences rlp;
	    int index;
	    
	    public RingListAdapter(Context c, RingListPreferences rlp, int i) {
	        mContext = c;
	        this.rlp = rlp;
	        index = i;
	    }

	    public int getCount() {
	        return rlp.entries.length;
	    }

	    public Object getItem(int position) {
	        return rlp.entries[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    
	    	// Every call inflates a new row; convertView is never reused.
	    	View row = ((Activity) mContext).getLayoutInflater().inflate(R.layout.my_list_item, parent, false);
	    	
	    	// The position travels to the click handler as the view id.
	    	row.setId(position);
	    	row.setOnClickListener(new View.OnClickListener() {
	    	    
	    	    @Override
	    	    public void onClick(View v) {
    				// Each row handles its own click and reports the position through the
    				// preference's setResult.
    				rlp.setResult(v.getId());
	    	    }
	    	});
	    	
	         ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);
	         iv.setImageBitmap(rlp.b_icons[position]);
	    	
	         TextView tv = (TextView) row.findViewById(R.id.tvNamesValue);
	         tv.setText(rlp.entries[position]);
	         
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

/*
 * Supplies Mode rows to a list view through ArrayAdapter. Each row's item_list_mode layout is
 * inflated only when no view is recycled, and its text and image views are cached in a holder
 * stored as the view's tag. Count, items and ids are read directly from the list given to the
 * constructor.
 */
package mx.com.tellalio.coolmanager.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mx.com.tellalio.coolmanager.R;

public class TemperatureModeAdapter extends ArrayAdapter<Mode>{
	private List<Mode> modeList;
	private Context context;
	
	public TemperatureModeAdapter(List<Mode> modeList,Context ctx) {
		super(ctx,R.layout.item_list_mode,modeList);
		this.modeList = modeList;
		this.context = ctx;
	}
	
	public int getCount() {
		return modeList.size();
	}
	
	public Mode getItem(int position) {
		return modeList.get(position);
	}
	
	public long getItemId(int position) {
		// Mode does not override hashCode, so the id is its identity hash widened to long, and two
		// distinct modes can share an id.
		return modeList.get(position).hashCode();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        // A new holder is built on every call but kept only when a view is inflated; recycled
        // views reuse the holder in their tag.
        ModeHolder holder = new ModeHolder();
    
        // First let's verify the convertView is not null
        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
              (Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout parameters on the row layout's root
            // element are not applied.
            v = inflater.inflate(R.layout.item_list_mode, null);
            // Now we can fill the layout with the right values
            TextView tv = (TextView) v.findViewById(R.id.name);
            ImageView img = (ImageView) v.findViewById(R.id.img);
         
            
            holder.modeDescriptionView = tv;
            holder.img = img;
            v.setTag(holder);
        }
        else 
            holder=(ModeHolder)v.getTag();
        
        Mode m = modeList.get(position);
        holder.modeDescriptionView.setText(m.getdescription());
        // An idImg of 0, as left by Mode's first two constructors, clears the image.
        holder.img.setImageResource(m.getIdImg());
		
		return v;
	}
    private static class ModeHolder {
        public ImageView img;
        public TextView modeDescriptionView;
    }
}

/*
 * Supplies the cells of a jigsaw grid from a list of image resource names, inflating a fresh cell
 * on every getView call. Each piece is stretched to the given height and tagged with its position
 * as a string, and the activity is set as its drag listener. getItems returns the adapter's own
 * list rather than a copy.
 */
package com.fenvovio.treasurehunt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenvovio.treasurehunt.JigsawActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class JigsawAdapter extends BaseAdapter{
	private JigsawActivity context;
    private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
    private ArrayList<String> items;
    private float height;
	private float width;


	public JigsawAdapter(JigsawActivity context, ArrayList<String> items, float width, float height) {
		this.context = context;
		this.items = items;
		this.width = width;
		this.height = height;
	}

	public int getCount() {
	    return items.size();
	}

	public Object getItem(int position) {
	    return items.get(position);
	}

	public long getItemId(int position) {
	    return position;
	}
	public ArrayList<String> getItems(){
		return items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    String src = items.get(position);
	    LayoutInflater layoutInflater =
	    	    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View image = layoutInflater.inflate(R.layout.jigsaw_image, null);
	    ImageView imgView = (ImageView)image.findViewById(R.id.jigsawImage);
	    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
	    imgView.getLayoutParams().height = (int) height;
	    // Each name is decoded only once per adapter, so pieces that repeat a name share one
	    // bitmap.
	    if(!bitmapCache.containsKey(src)){
	        bitmapCache.put(src, ResourceDisplayUtils.getScaledBitMap(src, context, false));
	    }
	    // The tag holds the position as a string for the drag listener to read.
	    imgView.setTag(String.valueOf(position));
	    imgView.setOnDragListener(context);
	    imgView.setImageBitmap(bitmapCache.get(src));
	    return image;

	}

}

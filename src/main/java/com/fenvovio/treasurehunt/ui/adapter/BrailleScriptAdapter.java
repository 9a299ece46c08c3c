/*
 * Shows one image per grid cell, wrapping each image in a FrameLayout whose border draws the grid
 * lines in the screen's grid background colour. Every cell draws its right and bottom lines. Cells
 * in the first row also draw a top line, and cells in the first column a left line, so the outer
 * edge is drawn once and inner lines are not doubled. A new view is built on every call and
 * convertView is ignored.
 */
package com.fenvovio.treasurehunt.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.ui.TextDrawable;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;

public class BrailleScriptAdapter extends BaseAdapter {

	private String[] brailleImages;
	private GameConfigDto gameConfig;
	private ScreenConfigDto screenConfig;
	private Activity activity;

	public BrailleScriptAdapter(Activity activity, ScreenConfigDto screenConfig, String[] brailleImages, GameConfigDto gameConfig) {
		this.activity = activity;
		this.brailleImages = brailleImages;
		this.gameConfig = gameConfig;
		this.screenConfig = screenConfig;
	}

	@Override
	public int getCount() {
		return brailleImages.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Line thickness in pixels, read from the grid_line_padding dimension.
		int width = (int) activity.getResources().getDimension(R.dimen.grid_line_padding);

		final FrameLayout frameView = new FrameLayout(this.activity);

		int top = 0;
		// Positions 0 to columns-1 form the first row, and a position divisible by the column
		// count starts a row. With 3 columns, positions 0 to 2 get a top line, and positions 0, 3
		// and 6 get a left line.
		if (position <= screenConfig.getNoOfColumns() - 1) {
			top = width;
		}
		int left = 0;
		if (position % screenConfig.getNoOfColumns() == 0) {
			left = width;
		}
		// The border rect and the padding below use the same left, top, right and bottom values,
		// so the image sits inside the drawn lines.
		TextDrawable drawable = TextDrawable.builder().beginConfig().withBorder(width * 2).borderColor(Color.parseColor(screenConfig.getGridBackgroundColour()))
				.border(new Rect(left, top, width, width)).endConfig().buildRect("", Color.TRANSPARENT);

		frameView.setBackgroundDrawable(drawable);
		frameView.setPadding(left, top, width, width);

		final ImageView imageView = new ImageView(activity);
		AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(layout);

		// Loads the image named for this position into the view.
		ResourceDisplayUtils.displayImage(imageView, brailleImages[position], activity);

		frameView.addView(imageView);

		return frameView;
	}
}

/*
 * Fills a grid with clue texts taken from a screen config, with each cell sized to half the grid's
 * width and a third of its height, and with an optional image per cell. Positions passed to
 * pushAnswer are drawn faded to 30% opacity, marked unselected and tagged false; every other cell
 * is selected and tagged null. Decoded bitmaps are kept in a map keyed by image name, so each name
 * is decoded only once.
 */
package com.fenvovio.treasurehunt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class AnimalSelectAdapter extends BaseAdapter {

	private String[] gridCellText;
	private String[] clueImageResources;
	private LayoutInflater inflater;
	private GridView grid;

	/**
	 * These are the positions already answered. Because this is a set, pushing the same position
	 * twice has no extra effect.
	 */
	private Set<Integer> answeredPositions = new HashSet<Integer>();
	private BaseActivity context;
	private int cellWidth;
	private int cellHeight;
	private GameConfigDto gameConfig;
	/**
	 * Maps an image name to its decoded bitmap. Entries are never removed, so each distinct image
	 * stays held for the adapter's lifetime.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();

	public AnimalSelectAdapter(BaseActivity context, ScreenConfigDto screenConfig, GameConfigDto gameConfig) {

		this.context = context;
		this.gameConfig = gameConfig;
		// The cell count and order follow the clue text set's size and iteration order.
		this.gridCellText = screenConfig.getClueTextSet().toArray(new String[screenConfig.getClueTextSet().size()]);
		this.grid = (GridView) this.context.findViewById(R.id.animalSelectGridView);
		// The sizes come from the grid's current size, so the grid must already be laid out; an
		// unmeasured view reports 0. For example, a 600x900 grid gives 300x300 cells.
		this.cellWidth = grid.getWidth() / 2;
		this.cellHeight = grid.getHeight() / 3;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		String imageResource = screenConfig.getClueImageResource();
		if (!StringUtils.isEmpty(imageResource)) {
			// With one name, every cell shows the same image. Otherwise the list is indexed by
			// position, so it needs at least as many entries as there are clue texts.
			this.clueImageResources = imageResource.split(",");
		}
	}

	public void pushAnswer(Integer position) {
		this.answeredPositions.add(position);
	}

	@Override
	public int getCount() {
		return gridCellText.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String imageName;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_activity_animal_select, null);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.rowGridText);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);

		UiUtils.setHtmlText(gridCellText[position], textView, gameConfig);

		// When no image resource is configured, the image view is not touched here.
		if (clueImageResources != null) {
			if (clueImageResources.length == 1) {
				imageName = clueImageResources[0];
			} else {
				imageName = clueImageResources[position];
			}

			if (!bitmapCache.containsKey(imageName)) {
				Bitmap bitmap = ResourceDisplayUtils.getScaledBitMap(imageName, this.context, false);
				bitmapCache.put(imageName, bitmap);
			}
			Bitmap bitmap = bitmapCache.get(imageName);
			imageView.setImageBitmap(bitmap);
		}
		
		// The size is set on every call so that recycled cells also get the computed cell size.
		convertView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));

		// The tag and the selected state record whether the cell is answered: a false tag means
		// answered and a null tag means open. A zero-length AlphaAnimation with fill-after holds
		// the 0.3 alpha.
		if (answeredPositions.contains(position)) {
			AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true); // Tell it to persist after the animation ends
			convertView.startAnimation(alpha);
			convertView.setSelected(false);
			convertView.setTag(false);
		} else {
			convertView.setSelected(true);
			convertView.setTag(null);
			// This removes the fade a recycled view may still carry from an answered position.
			convertView.clearAnimation();
		}

		return convertView;
	}

}

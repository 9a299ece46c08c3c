/*
 * Lists clue bag entries, one row per entry. A row shows the clue's image when its display flag is
 * 1 and the theme's empty-bag image otherwise, under a caption of the index string followed by a
 * number that starts at 1. The empty image is decoded once in the constructor. Clue images are
 * decoded on first use and cached by image id.
 */
package com.fenvovio.treasurehunt.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.ClueBagDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;

import java.util.LinkedHashMap;
import java.util.List;

public class ClueBagAdapter extends BaseAdapter {

	private List<ClueBagDto> clueBagDtos;
	private Activity context;
	private GameConfigDto gameConfig;
	private Bitmap clueBagEmptyBitMap;
	/**
	 * Maps a clue image id to its decoded bitmap. Entries are never removed.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();

	public ClueBagAdapter(Activity context, List<ClueBagDto> clueBagDtos, GameConfigDto gameConfig) {
		this.clueBagDtos = clueBagDtos;
		this.context = context;
		this.gameConfig = gameConfig;
		// Decoded once, so every row that is not displayed shares this one bitmap.
		clueBagEmptyBitMap = ResourceDisplayUtils.getScaledBitMap(gameConfig.getThemeImages().getClueBagEmpty(), this.context, false);
	}

	@Override
	public int getCount() {
		return clueBagDtos.size();
	}

	@Override
	public Object getItem(int position) {
		return clueBagDtos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from each entry's level id, not from its position.
		return Long.valueOf(clueBagDtos.get(position).getLevelId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ClueBagDto clueBagDto = clueBagDtos.get(position);
		// A new row is inflated on every call; convertView is not reused.
		View view = LayoutInflater.from(this.context).inflate(R.layout.row_activity_bag_of_clues, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.clueBag);

		// Any display value other than 1 shows the empty-bag image.
		if (clueBagDto.getDisplay() == 1) {
			String imageId = clueBagDto.getClueImage();
			if (!bitmapCache.containsKey(imageId)) {
				Bitmap bitmap = ResourceDisplayUtils.getScaledBitMap(imageId, this.context, false);
				bitmapCache.put(imageId, bitmap);
			}
			Bitmap bitmap = bitmapCache.get(imageId);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageBitmap(clueBagEmptyBitMap);
		}

		TextView indexText = (TextView) view.findViewById(R.id.index);
		// Numbering starts at 1, so position 0 is captioned with the index string followed by 1.
		FontUtils.setClueBagTextStyle(context, gameConfig, context.getResources().getString(R.string.index) + " " + (position + 1), indexText);

		return view;

	}
}

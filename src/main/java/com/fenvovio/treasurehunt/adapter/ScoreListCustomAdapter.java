/*
 * Backs a list of player scores from one ScoreResponseDto: each row shows rank, name, score, date,
 * a completion bar and the player's picture, and the current user's row gets a highlight colour.
 * Pictures are fetched through the game adapter's getPlayerImage with the ImageView, email and
 * spinner bundled as the cookie. onFetchComplete posts back through the Handler, caches the bitmap
 * by email and draws it only if the view still shows that email. Recycled row views keep their
 * ViewHolder in the view tag, and each ImageView's tag holds the email it currently shows.
 */
package com.fenvovio.treasurehunt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.ScoreResponseDto;
import com.fenvovio.treasurehunt.dto.ScoreRowItem;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.ui.TextProgressBar;
import com.fenvovio.treasurehunt.utils.DateUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;

public class ScoreListCustomAdapter extends android.widget.BaseAdapter implements
		OnFetchCompleteListener {
	private List<ScoreRowItem> rowItems;
	/**
	 * Bitmaps keyed by email; a hit skips the network fetch for that player.
	 */
	private LinkedHashMap<String, Bitmap> imageCache = new LinkedHashMap<String, Bitmap>();
	private Context context;
	private Handler mHandler;
	private ITreasureHuntAdapter treasureHuntAdapter;
	private TreasureHuntSqlLiteAccess sqlLiteAccess;

	private class ViewHolder {
		TextView name;
		ImageView imageView;
		String email;
		TextView score;
		TextView date;
		TextView scoreIndex;
		ProgressBar progressBar;
		TextProgressBar textProgressBar;
		UserProfileDto userProfileDto;

	}

	private class ImageHolder {
		ImageView imageView;
		String email;
		ProgressBar progressBar;

		public ImageHolder(ImageView imageView, String email,
				ProgressBar progressBar) {
			this.imageView = imageView;
			this.email = email;
			this.progressBar = progressBar;
		}
	}

	private ScoreResponseDto scoreResponseDto;

	public ScoreListCustomAdapter(Context context,
			ScoreResponseDto scoreResponseDto) {
		this.context = context;
		this.rowItems = scoreResponseDto.getUserScoreList();
		this.scoreResponseDto = scoreResponseDto;
		// A no-argument Handler binds to the looper of the thread building the adapter, so fetched
		// images are applied on that thread.
		mHandler = new Handler();
		treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(context);
		sqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the index of the first equal item, which is the position itself unless an equal
		// item appears earlier.
		return rowItems.indexOf(getItem(position));
	}

	/**
	 * Overrides default implementation of {@link #getView(int, View, ViewGroup)}
	 * 
	 * This is called to draw the list item at the given position
	 * 
	 * @param position
	 *            position of the item
	 * 
	 * @param convertView
	 *            {@link View} associated with the list item to draw if empty
	 *            inflated from R.layout.score_list_item
	 * 
	 * @param parent
	 *            {@link ViewGroup} to update if necessary
	 * 
	 * @return View to display
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.score_list_item, parent,
					false);
			holder = new ViewHolder();
			// The user profile is read from sqlite once per inflated row and reused whenever that
			// view is recycled.
			holder.userProfileDto = sqlLiteAccess.getUserProfileData();
			holder.scoreIndex = (TextView) convertView
					.findViewById(R.id.scoreRanking);
			holder.name = (TextView) convertView
					.findViewById(R.id.scorePlayerName);
			holder.score = (TextView) convertView
					.findViewById(R.id.scorePlayerScore);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.scorePlayerImage);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			holder.textProgressBar = (TextProgressBar) convertView
					.findViewById(R.id.progressBar1);
			
			holder.textProgressBar.setTextColor(context.getResources().getColor(R.color.list_item_name_color));
			holder.date = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ScoreRowItem rowItem = (ScoreRowItem) getItem(position);
		// The else branch resets the colour because a recycled view keeps the previous row's
		// background.
		if (rowItem.getEmail().equals(holder.userProfileDto.getEmail())) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.list_item_current_user_color));
		}else {
			convertView.setBackgroundColor(Color.WHITE);
		}
		holder.scoreIndex.setText(String.valueOf(rowItem.getRank()));
		holder.email = rowItem.getEmail();
		// The email tag lets onFetchComplete notice that a recycled view now shows another player
		// and skip the late bitmap.
		holder.imageView.setTag(rowItem.getEmail());
		// The spinner shows until one of the branches below decides which picture to display.
		hideImage(holder);
		if (imageCache.containsKey(rowItem.getEmail())) {
			Bitmap image = imageCache.get(holder.email);
			holder.imageView.setImageBitmap(image);
			showImage(holder);
		} else {
			// A row with no picture modified time gets the blank profile picture without a network
			// call, and that bitmap is not cached.
			if (StringUtils.isEmpty(rowItem.getUserImageModifiedTime())) {
				Bitmap image = BitmapFactory.decodeResource(context
						.getResources(), R.drawable.user_profile_blank_profile_pic);
				holder.imageView.setImageBitmap(image);
				showImage(holder);
			} else {
				hideImage(holder);
				treasureHuntAdapter.getPlayerImage(rowItem.getEmail(),
						rowItem.getUserImageModifiedTime(), new ImageHolder(
								holder.imageView, rowItem.getEmail(),
								holder.progressBar), this);
			}

		}

		holder.date.setText(DateUtils.getDateFromString(context, rowItem.getPlayedDate()));
		holder.name.setText(rowItem.getFirstname());
		holder.score.setText(rowItem.getScore());
		// Completion is levels completed over total levels, truncated: 3 of 8 gives 0.375 * 100 =
		// 37. The float cast avoids integer division, which would give 0 for any partial count;
		// with zero total levels the result is infinity or NaN, which the int cast turns into
		// Integer.MAX_VALUE or 0.
		holder.textProgressBar.setProgress((int)(((float)rowItem
				.getNumberOfLevelsCompleted() / scoreResponseDto
				.getTotalNumberOfLevels()) * 100));
		holder.textProgressBar.setText(String.valueOf((int)(((float)rowItem
				.getNumberOfLevelsCompleted() / scoreResponseDto
				.getTotalNumberOfLevels()) * 100)));
		return convertView;

	}

	private void hideImage(ViewHolder holder) {
		holder.progressBar.setVisibility(View.VISIBLE);
		holder.imageView.setVisibility(View.INVISIBLE);
	}

	private void showImage(ViewHolder holder) {
		holder.progressBar.setVisibility(View.INVISIBLE);
		holder.imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFetchComplete(final Object cookie, final Bitmap result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageHolder imageHolder = (ImageHolder) cookie;
				// The bitmap is cached under the email even when the row has moved on, so the next
				// getView for that player uses it directly.
				imageCache.put(imageHolder.email, result);

				// Draw only if the view's tag still equals the email that was requested; otherwise
				// the view belongs to another row now.
				if (imageHolder.email.equals(imageHolder.imageView.getTag())) {
					ImageView view = imageHolder.imageView;
					view.setImageBitmap(result);
					view.setVisibility(View.VISIBLE);
					imageHolder.progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

}

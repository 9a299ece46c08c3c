/*
 * Pages a list of games into rows that show name, location, duration, a status icon and the game's
 * icon. Cached icons appear at once. Other icons are requested from the treasure hunt adapter with
 * a Holder as the cookie. onFetchComplete posts back through the Handler created in the
 * constructor, caches the bitmap, and shows it only if the row's icon tag still holds the
 * requested key. updateList swaps the backing list and asks the grid to redraw.
 */
package com.fenvovio.treasurehunt.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.OnFetchCompleteListener;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.GameStatusKey;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.platform.PlatFormFactory;
import com.fenvovio.treasurehunt.ui.gridview.paging.PagingBaseAdapter;
import com.fenvovio.treasurehunt.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class GameSelectAdapter extends PagingBaseAdapter<GameDto> implements OnFetchCompleteListener {

	private ITreasureHuntAdapter treasureHuntAdapter;
	/**
	 * Holds the row most recently built by getView and is overwritten on every call. The fetch
	 * callback uses the view stored in the Holder instead.
	 */
	private View view;
	/**
	 * Maps a key built from a location image id and its modified time to the icon bitmap. A
	 * changed modified time gives a new key, so the updated image is fetched again.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
	private Handler mHandler;
	private Activity context;

	public GameSelectAdapter(Activity context, List<GameDto> gameIntroductions) {
		super(gameIntroductions);
		this.context = context;
		// new Handler() binds to the looper of the thread that builds the adapter, so the posted
		// icon updates run on that thread.
		this.mHandler = new Handler();
		treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(context);

	}

	/**
	 * Replaces the list reference without copying it. notifyDataSetChanged makes the grid request
	 * its views again.
	 */
	public void updateList(List<GameDto> newlist) {
		this.items = newlist;
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GameDto gameIntroduction = items.get(position);
		LayoutInflater inflater = context.getLayoutInflater();

		// When the platform disables reuse, a fresh view is inflated every time. Otherwise a
		// recycled view drops its old texts, hides its old icon and shows the progress bar until
		// the new icon arrives.
		if (PlatFormFactory.getPlatForm(context).disablePageAdapterOptimization()) {
			view = inflater.inflate(R.layout.custom_games_introduction, parent, false);
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			if (convertView == null) {
				view = inflater.inflate(R.layout.custom_games_introduction, parent, false);
			} else {
				view = convertView;
				ImageView gameIcon = (ImageView) convertView.findViewById(R.id.gameIcon);
				gameIcon.setVisibility(View.INVISIBLE);
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
				progressBar.setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.gameName)).setText("");
				((TextView) view.findViewById(R.id.location)).setText("");
				((TextView) view.findViewById(R.id.duration)).setText("");
			}
		}
		// Defaults are a down arrow on a white background. Draft status, checked first, changes
		// both the icon and the colour. Locked, checked only when not draft, changes the icon
		// alone. An empty status keeps the defaults.
		ImageView downArrow = (ImageView) view.findViewById(R.id.downArrow);
		RelativeLayout gameSelectLayout = (RelativeLayout) view.findViewById(R.id.gameSelectLayout);
		int downArrowImage = R.drawable.game_introduction_down_arrow;
		String bgColor = "#ffffff";
		if (!StringUtils.isEmpty(gameIntroduction.getGameStatus())) {
			if (gameIntroduction.getGameStatus().equalsIgnoreCase(GameStatusKey.draft.toString())) {
				downArrowImage = R.drawable.game_introduction_draft_icon;
				bgColor = "#E3EBEE";
			} else if (gameIntroduction.isLocked()) {
				downArrowImage = R.drawable.game_introduction_lock_icon;
			}
		}
		// Every row gets a 2-pixel border in a fixed brown-grey colour around its background.
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor(bgColor)); // Changes this drawbale to use a single color instead of a gradient
		gd.setStroke(2, Color.parseColor("#908072"));
		gameSelectLayout.setBackgroundDrawable(gd);

		downArrow.setImageResource(downArrowImage);
		// An empty name, location or duration leaves that TextView blank.
		if (!StringUtils.isEmpty(gameIntroduction.getGameName())) {
			TextView gameName = (TextView) view.findViewById(R.id.gameName);
			gameName.setText(gameIntroduction.getGameName().toUpperCase(Locale.getDefault()));
		}
		if (!StringUtils.isEmpty(gameIntroduction.getLocation())) {
			TextView location = (TextView) view.findViewById(R.id.location);
			location.setText(parent.getResources().getString(R.string.localisation) + " " + gameIntroduction.getLocation());
		}
		if (!StringUtils.isEmpty(gameIntroduction.getDuration())) {
			TextView duration = (TextView) view.findViewById(R.id.duration);
			duration.setText(parent.getResources().getString(R.string.duration) + " " + gameIntroduction.getDuration());
		}
		// The icon stays hidden behind the loading image until a bitmap is set.
		ImageView icon = (ImageView) view.findViewById(R.id.gameIcon);
		icon.setScaleType(ImageView.ScaleType.CENTER);
		String gameIconDictKey = gameIntroduction.getLocationImageId() + gameIntroduction.getLocationImageModifiedTime();
		icon.setImageResource(R.drawable.image_loading);
		icon.setVisibility(View.INVISIBLE);
		// The tag records which icon this row is now waiting for. onFetchComplete compares against
		// it, so a late result for a recycled row is cached but not drawn.
		icon.setTag(gameIconDictKey);
		if (bitmapCache.containsKey(gameIconDictKey)) {
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.INVISIBLE);
			icon.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bitmap = bitmapCache.get(gameIconDictKey);
			icon.setVisibility(View.VISIBLE);
			icon.setImageBitmap(bitmap);

		} else {
			// Each cache miss starts a fetch, so one key can be requested several times before the
			// first result arrives.
			treasureHuntAdapter.getImage(gameIntroduction, new Holder(view, gameIconDictKey), this, gameIntroduction.getAccountId());
		}

		return view;
	}

	/**
	 * Pairs the row that requested an icon with that icon's cache key, and travels through the
	 * fetch as the cookie.
	 */
	class Holder {
		String resourceName;
		View view;

		public Holder(View view, String resourceName) {
			this.view = view;
			this.resourceName = resourceName;
		}
	}

	@Override
	public void onFetchComplete(final Object cookie, final Bitmap result) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				final Holder holder = (Holder) cookie;
				// The bitmap is cached even when the row has moved on, so the next getView for
				// that game shows it at once.
				bitmapCache.put(holder.resourceName, result);
				ImageView imgView = (ImageView) holder.view.findViewById(R.id.gameIcon);
				if (holder.resourceName.equals(imgView.getTag())) {
					ProgressBar progressBar = (ProgressBar) holder.view.findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.INVISIBLE);
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					imgView.setImageBitmap(result);
					imgView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}

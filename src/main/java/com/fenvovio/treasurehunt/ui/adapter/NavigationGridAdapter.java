package com.fenvovio.treasurehunt.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.CompassUtils;
import com.fenvovio.treasurehunt.utils.ImageUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;

import java.util.List;

/**
 * Tiles of the level-navigation grid: each level shows its image (round), number, name and, once a
 * location fix is known, the distance to the level's coordinates. Completed levels are dimmed.
 */
public class NavigationGridAdapter extends android.widget.BaseAdapter {

    /** Alpha of the tile of a completed level. */
    private static final float COMPLETED_ALPHA = 0.5f;

    private final BaseActivity activity;
    private final GameConfigDto gameConfiguration;
    private List<ScreenConfigDto> levels;
    private Location currentLocation;

    /**
     * Tag of a tile: the level it shows and its views.
     */
    public static class ViewHolder {
        /** Screen config of the level's first screen. */
        public ScreenConfigDto dto;
        ImageView levelImage;
        TextView levelNumber;
        TextView levelName;
        TextView levelDistance;
    }

    public NavigationGridAdapter(BaseActivity activity, GameConfigDto gameConfiguration, List<ScreenConfigDto> levels) {
        this.activity = activity;
        this.gameConfiguration = gameConfiguration;
        this.levels = levels;
    }

    /**
     * Shows another list of levels.
     */
    public void update(List<ScreenConfigDto> levels) {
        this.levels = levels;
        notifyDataSetChanged();
    }

    /**
     * Sets the location the tile distances are measured from; null hides the distances.
     */
    public void updateLocation(Location location) {
        this.currentLocation = location;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return levels.size();
    }

    @Override
    public Object getItem(int position) {
        return levels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_navigation_grid, parent, false);
            holder = new ViewHolder();
            holder.levelImage = (ImageView) convertView.findViewById(R.id.navGridLevelImage);
            holder.levelNumber = (TextView) convertView.findViewById(R.id.navGridLevelNumber);
            holder.levelName = (TextView) convertView.findViewById(R.id.navGridLevelName);
            holder.levelDistance = (TextView) convertView.findViewById(R.id.navGridLevelDistance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ScreenConfigDto dto = levels.get(position);
        holder.dto = dto;

        Bitmap image = null;
        if (!StringUtils.isEmpty(dto.getLevelImage())) {
            image = ResourceDisplayUtils.getBitMap(dto.getLevelImage(), activity);
        }
        if (image == null) {
            image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_round_image);
        }
        holder.levelImage.setImageBitmap(ImageUtils.getCircleBitmap(image));

        holder.levelNumber.setText(dto.getLevelNumber());
        holder.levelName.setText(dto.getLevelName());
        if (!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
            int color = Color.parseColor(gameConfiguration.getLevelColor());
            holder.levelNumber.setTextColor(color);
            holder.levelName.setTextColor(color);
        }

        // A level without coordinates (0,0) shows no distance.
        if (currentLocation != null && (dto.getLatitude() != 0 || dto.getLongitude() != 0)) {
            Location target = new Location("");
            target.setLatitude(dto.getLatitude());
            target.setLongitude(dto.getLongitude());
            // The distance is in metres; "[]" is replaced by the formatted distance.
            CompassUtils.displayDistance(activity, currentLocation.distanceTo(target),
                    holder.levelDistance, gameConfiguration, "[]");
            holder.levelDistance.setVisibility(View.VISIBLE);
        } else {
            holder.levelDistance.setVisibility(View.INVISIBLE);
        }

        convertView.setAlpha(activity.isLevelComplete(dto.getLevelNumber()) ? COMPLETED_ALPHA : 1f);
        return convertView;
    }
}

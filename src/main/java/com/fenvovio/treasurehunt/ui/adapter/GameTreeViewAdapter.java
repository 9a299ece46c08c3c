/*
 * Backs an expandable list of game levels. Each header string maps to a list of screen configs. A
 * group row shows a 1-based number and the first page's level name. A child row shows an indented
 * page name and a level label. The constructor reads the game configuration from SQLite. When
 * scoring is enabled, group rows add a total score and child rows add per-level score, attempts
 * and play time, each fetched from the database while the row is built.
 */
package com.fenvovio.treasurehunt.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScoreDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;
import java.util.Map;

public class GameTreeViewAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> listDataHeader; // header titles
	// child data in format of header title, child title
	private Map<String, List<ScreenConfigDto>> listDataChild;
	private TreasureHuntSqlLiteAccess sqlLiteAccess;
	private GameConfigDto gameConfiguration;
	/**
	 * Read once in the constructor, so a later change to the stored setting is not seen by this
	 * adapter.
	 */
	boolean isScoringEnabled;

	public GameTreeViewAdapter(Context context, List<String> listDataHeader, Map<String, List<ScreenConfigDto>> listDataChild) {
		this.context = context;
		this.listDataHeader = listDataHeader;
		this.listDataChild = listDataChild;
		this.sqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
		this.gameConfiguration = this.sqlLiteAccess.getGameConfiguration();
		isScoringEnabled = (this.gameConfiguration.getEnableScoring() == 1);
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		int indentLevel = 0;
		StringBuilder levelPrefix = new StringBuilder();
		ScreenConfigDto childObject = (ScreenConfigDto) getChild(groupPosition, childPosition);
		indentLevel = childObject.getIndentLevel();
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.row_activity_tree_listview_item, null);
		}
		if (childObject != null) {
			convertView.setTag(childObject);
		}

		TextView txtListChild = (TextView) convertView.findViewById(R.id.treeviewListItem);
		// Indent level 0 gets no prefix. Level 1 gets no tab spaces. Any higher level gets one tab
		// space per level: level 3 gives three.
		if (!StringUtils.isZero(childObject.getIndentLevel())) {
			for (int i = 0; i < indentLevel; i++) {
				if (indentLevel != 1) {
					levelPrefix.append(context.getResources().getString(R.string.tab_space_sub_level));
				}
			}
			// Level 1 entries, and entries with touch navigation or a hotspot level, get the
			// sub-level header symbol. All others get the child symbol.
			if (childObject.getIndentLevel() == 1 || !StringUtils.isEmpty(childObject.getTouchNavigation()) || !StringUtils.isEmpty(childObject.getHotspotLevel())) {
				levelPrefix.append(context.getResources().getString(R.string.sub_level_heder_symbol));
			} else {
				levelPrefix.append(context.getResources().getString(R.string.child_level_symbol));
			}
		}
		String levelName = childObject.getLevelType();
		// Hotspot entries show their level name in place of the level type.
		if (!StringUtils.isEmpty(childObject.getHotspotLevel())) {
			levelName = childObject.getLevelName();
		}

		// With an empty prefix, page "Intro" and type "Quiz", this gives " Intro - Quiz".
		String levelText = levelPrefix + " " + childObject.getPageName() + " - " + levelName;
		levelText = getDisplayText(childObject, levelText);
		txtListChild.setText(levelText);
		return convertView;
	}

	private String getDisplayText(ScreenConfigDto childObject, String levelText) {
		if (!isScoringEnabled) {
			return levelText;
		}
		String timeBasedScoringBandId = childObject.getTimeBasedScoringBandId();
		String tapBasedScoringBandId = childObject.getTapBasedScoringBandId();
		// A time or tap scoring band adds score, attempts and play time. For example, score 40, 3
		// attempts and duration 95 append " - [ 40 ] - A [3] - T [95 ]". A plain score adds only
		// the score, and neither leaves the text unchanged.
		if (!(StringUtils.isEmpty(timeBasedScoringBandId) && StringUtils.isEmpty(tapBasedScoringBandId))) {
			ScoreDto screenScores = sqlLiteAccess.getLevelScores(childObject.getLevelId());
			levelText = levelText + " - " + "[ " + getScreenScore(childObject) + " ]" + " - A [" + screenScores.getNoOfAttempts() + "]";
			levelText = levelText + " - T [" + getPlayDuration(screenScores) + " ]";
		} else if (!StringUtils.isEmpty(childObject.getScore())) {
			levelText = levelText + " - [ " + getScreenScore(childObject) + " ]";
		}
		return levelText;
	}

	private long getPlayDuration(ScoreDto screenScores) {
		long duration = screenScores.getPlayDuration();
		// A negative stored duration is shown as 0.
		if (duration < 0) {
			return 0;
		}
		return duration;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.row_activity_game_select_group, null);
		}
		List<ScreenConfigDto> pages = this.listDataChild.get(this.listDataHeader.get(groupPosition));
		LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
		linearLayout.setBackgroundColor(Color.parseColor("#1498AD"));
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		// Group position 0 is shown as "1. " followed by the first page's level name.
		String text = groupPosition + 1 + ". " + pages.get(0).getLevelName();
		if (isScoringEnabled) {
			lblListHeader.setText(text + " - " + "[ " + UiUtils.getTotalScore(sqlLiteAccess, pages) + " ]");
		} else {
			lblListHeader.setText(text);
		}
		return convertView;

	}

	private int getScreenScore(ScreenConfigDto screen) {
		ScoreDto screenScores = sqlLiteAccess.getLevelScores(screen.getLevelId());
		// A screen's score is the sum of its attempts-based and time-based scores.
		return screenScores.getAttemptsBasedScore() + screenScores.getTimeBasedScore();
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they change when the lists change.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}

/*
 * Shows the game's screens as an expandable tree grouped by level number, with the total score
 * shown when scoring is enabled. onCreate loads the clue list and, for each screen with a hotspot
 * level, puts a copied "Hotspot" entry one indent shallower just before it. It then builds the
 * group list and child map. getLevelNamesList must run before getChildDataList, because the latter
 * walks the set the former fills; Java's left-to-right argument evaluation keeps that order in the
 * adapter constructor call. Tapping a child moves to that screen's level.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScoreDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.adapter.GameTreeViewAdapter;
import com.fenvovio.treasurehunt.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameTreeViewActivity extends BaseActivity{

	private ExpandableListView dataList;
	private GameTreeViewAdapter gametreeViewAdapter;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ScreenConfigDto scrnConfigDto;
	private List<ScreenConfigDto> dtoList;
	/**
	 * Insertion order is kept and duplicates dropped; level numbers "1","2","1","3" give the
	 * groups 1, 2, 3.
	 */
	private Set<String> levelNoset = new LinkedHashSet<String>();
	private List<String> levelIdList = new LinkedList<String>();
	private Map<String, List<ScreenConfigDto>> listDataChild = new HashMap<String, List<ScreenConfigDto>>();
	private List<ScreenConfigDto> levelTypeList;
	private ScreenManager scrMngr = new ScreenManager(this);
	private GameConfigDto gameConfigDto;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_tree_view);
		dtoList = sqlLiteAccess.getCluesList();
		List<ScreenConfigDto> newDtoList = new ArrayList<ScreenConfigDto>();
		for (ScreenConfigDto dto : dtoList) {
			if(!StringUtils.isEmpty(dto.getHotspotLevel())){
				// The copy carries the hotspot entry, so renaming it leaves the original
				// untouched. Example: indent 2 gives the hotspot entry indent 1.
				ScreenConfigDto hotspotDto = (ScreenConfigDto) dto.clone();
				hotspotDto.setPageName("Hotspot");
				hotspotDto.setIndentLevel(hotspotDto.getIndentLevel()-1);
				newDtoList.add(hotspotDto);
				// Clearing the field makes the original screen show as a normal entry after its
				// hotspot entry.
				dto.setHotspotLevel(null);
			}
			newDtoList.add(dto);
		}
		gameConfigDto = sqlLiteAccess.getGameConfiguration();
		dtoList = newDtoList;
		gametreeViewAdapter = new GameTreeViewAdapter(this,
				getLevelNamesList(), getChildDataList());
		dataList = (ExpandableListView) findViewById(R.id.left_drawer);
		dataList.setAdapter(gametreeViewAdapter);
		if (gameConfigDto.isScoringEnabled()) {
			TextView text = (TextView) findViewById(R.id.totalScore);
			text.setVisibility(View.VISIBLE);
			// The total is appended to the label's existing text.
			text.setText(text.getText().toString() + getTotalScore());
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrMngr.goToScoreBoard();
				}
			});
		}
		dataList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				v.findViewById(R.id.treeviewListItem).setBackgroundColor(Color.LTGRAY);
				// The clicked view's tag is cast to the screen config it stands for.
				scrnConfigDto = (ScreenConfigDto) v.getTag();
				scrMngr.moveToSpecificLevel(scrnConfigDto);
				// Returning true marks the click as handled.
				return true;
			}
		});

		// closeButton
		final ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ScreenConfigDto screenconfigdto = sqlLiteAccess
						.getCurrentScreenConfig();
				scrMngr.moveToSpecificLevel(screenconfigdto);
				finish();
			}
		});

		//collapse all expanded items
		View collapseBtn = findViewById(R.id.collapseButton);
		collapseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				collapseAllGroups();
			}
		});

		//expand all items
		View expandBtn = findViewById(R.id.expandButton);
		expandBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				expandAllGroups();
			}
		});
	}

	/**
	 * This method is used to get the list of data for each header and
	 * subscreens
	 * */
	private Map<String, List<ScreenConfigDto>> getChildDataList() {
		// Each group lists the screens with that level number in list order, so each hotspot entry
		// stays before its screen; screens with an empty level number belong to no group.
		for (Iterator<String> iterator = levelNoset.iterator(); iterator
				.hasNext();) {
			levelTypeList = new ArrayList<ScreenConfigDto>();
			String levelNumber = iterator.next();
			for (ScreenConfigDto screen : dtoList) {
				if (!StringUtils.isEmpty(screen.getLevelNumber()) && levelNumber.equals(
						screen.getLevelNumber())) {
					levelTypeList.add(screen);
				}
			}
			listDataChild.put(levelNumber, levelTypeList);
		}
		return listDataChild;
	}

	/**
	 * This method collects the distinct level numbers of the screen records
	 * */
	private List<String> getLevelNamesList() {
		for (ScreenConfigDto screen : dtoList) {
			if (!StringUtils.isEmpty(screen.getLevelNumber())) {
				levelNoset.add(screen.getLevelNumber());
			}
		}
		levelIdList.addAll(levelNoset);
		return levelIdList;
	}

	@Override
	public void swipeLeft() {
		

	}

	@Override
	public void swipeRight() {
		

	}

	@Override
	public boolean isRestore() {

		return false;
	}

	private void collapseAllGroups() {
		final int groupCount = gametreeViewAdapter.getGroupCount();
		for (int i = 0; i < groupCount; ++i) {
			dataList.collapseGroup(i);
		}
	}

	private void expandAllGroups() {
		final int groupCount = gametreeViewAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			dataList.expandGroup(i);
		}
	}
	
	/**
	 * @return total of the attempts and time based scores
	 */
	private int getTotalScore() {
		// Sums both score parts over all records; example: records (10, 5) and (3, 0) give 18, and
		// an empty list gives 0.
		int score = 0;
		List<ScoreDto> scoreList = sqlLiteAccess.getScoresList();
		for (ScoreDto scoreDto : scoreList) {
			score = score + scoreDto.getAttemptsBasedScore()
					+ scoreDto.getTimeBasedScore();
		}    
		return score;
	}

}

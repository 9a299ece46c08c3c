/*
 * Builds a symbol-selection screen for the current level. It reads the game and screen settings
 * from the local SQLite store, fills a GridView through IncaSymbolAdapter, and styles the header,
 * instruction and footer from those settings. The ScoreManager created in onCreate is shared with
 * the adapter and the timeout callback, and it receives the activity's onResume and onPause calls.
 * Layout is adjusted once from the settings during onCreate, and again in a global layout listener
 * when an instruction is shown. Swipes hand navigation to ScreenManager.
 */
package com.fenvovio.treasurehunt;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.adapter.IncaSymbolAdapter;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.List;

public class IncaSymbolSelectActivity extends BaseActivity{

    private GameConfigDto gameConfiguration;
    private ScreenConfigDto dto;
    /**
     * Created at field initialization with this activity; only the two swipe handlers use it.
     */
    private ScreenManager screenManager = new ScreenManager(this);
    /**
     * Assigned in onCreate; onResume and onPause dereference it, so they depend on onCreate having
     * run first.
     */
    private ScoreManager scoreManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inca_symbol_select);
        TextView instructionText = (TextView) findViewById(R.id.scriptText);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.textRelativeLayout);

        UiUtils.setLayoutBackgroundColor(this,R.id.scriptText,R.id.incaInstruction,
                R.id.gridRelativeLayout,R.id.incaRelativeLayout);
        final TreasureHuntSqlLiteAccess treasureHuntSqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
        gameConfiguration=treasureHuntSqlLiteAccess.getGameConfiguration();
        dto = treasureHuntSqlLiteAccess.getCurrentScreenConfig();

        // The first argument to enableSwipe is true only when UiUtils reports the next screen as
        // already visited; the second argument is true in both branches.
        if(UiUtils.isNextScreenVisited(treasureHuntSqlLiteAccess,dto)) {
            enableSwipe(true, true);
        } else {
            enableSwipe(false, true);
        }
        // The bundle is null on a fresh start. This one ScoreManager instance is passed to the
        // adapter and to the timeout callback.
        scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);
        final GridView incaGrid = (GridView) findViewById(R.id.incaSymbolGrid);
        // A column count of -1 is replaced by 4 on the dto itself, before both the grid and the
        // adapter read it.
        if(dto.getNoOfColumns() == -1){
            dto.setNoOfColumns(4);
        }
        incaGrid.setNumColumns(dto.getNoOfColumns());
        incaGrid.setAdapter(new IncaSymbolAdapter(this, dto,gameConfiguration, scoreManager));
        incaGrid.setVerticalScrollBarEnabled(true);
        // Returning false leaves the touch unconsumed, so the GridView still scrolls and delivers
        // item clicks as usual.
        incaGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return false;
            }
        });

        //display the level progress at level footer
        TextView levelProgress = (TextView) findViewById(R.id.commonFooterText);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; this
        // check only skips the empty case.
        if (!StringUtils.isEmpty(gameConfiguration.getLevelColor())) {
            levelProgress.setTextColor(Color.parseColor(gameConfiguration.getLevelColor()));
        }
        levelProgress.setText(UiUtils.getStepProgress(this, dto, gameConfiguration,
                "\n"));
        if(dto.getDisableClueBag() != 1) {
            UiUtils.enableClueBag(this);
        }
        UiUtils.setUpHelpTextAction(this, dto, gameConfiguration);
        List<EditModeDto> editorContent = getEditModeEvents();
        UiUtils.getGameSetup(this, gameConfiguration, dto, editorContent);
        // With no clue title, the header text is hidden and the R.id.linear layout is pinned to
        // the top of its parent to take the freed space.
        if(StringUtils.isEmpty(dto.getClueTitle())) {
            instructionText.setVisibility(View.GONE);
            RelativeLayout rl=(RelativeLayout) findViewById(R.id.linear);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rl.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rl.setLayoutParams(params);
        } else {
            FontUtils.setInstructionHeaderTextStyle(gameConfiguration, dto.getClueTitle(), instructionText);
        }
        if (!StringUtils.isEmpty(dto.getHeaderContainerImage())) {
            int headerHeight = UiUtils.getMaxHeaderHeight(this);
            ResourceDisplayUtils.displayBackGround(instructionText, dto.getHeaderContainerImage(),
                    dto.getHeaderContainerImageAttr(), headerHeight, false, this);
        }

        //if no instruction is there hide its section and let the grid take the full width
        if(StringUtils.isEmpty(dto.getInstructionText())) {
            // The grid container is given MATCH_PARENT width and WRAP_CONTENT height once the
            // instruction block is gone.
            RelativeLayout gridRelativeLayout = (RelativeLayout) findViewById(R.id.gridRelativeLayout);
            linearLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams gridparams = (RelativeLayout.LayoutParams)gridRelativeLayout.getLayoutParams();
            gridparams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            gridparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            gridRelativeLayout.setLayoutParams(gridparams);
        } else {
            // The background, text style and scroll bar are applied only when there is instruction
            // text.
            ResourceDisplayUtils.displayBackGround(linearLayout, dto.getScreenLayoutBackground(), dto.getScreenLayoutBackgroundAttr(), this);
            FontUtils.setInformationTextStyle(this, gameConfiguration, dto.getInstructionText(), R.id.incaInstruction);
            UiUtils.setScrollBar(gameConfiguration, this);
        }
        // The extra header margins come from dimension resources and are applied only when both
        // the header and the instruction are shown.
        if (!StringUtils.isEmpty(dto.getInstructionText()) && !StringUtils.isEmpty(dto.getClueTitle())) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) instructionText.getLayoutParams();
            int marginLeftRight = (int) this.getResources().getDimension(R.dimen.script_margin);
            int marginTop = (int) this.getResources().getDimension(R.dimen.scriptHeader_with_text);
            int marginBottom = (int) this.getResources().getDimension(R.dimen.bottom_header_label);
            layoutParams.setMargins(marginLeftRight, marginTop, marginLeftRight, marginBottom);
            instructionText.setLayoutParams(layoutParams);
        }
        //if the instruction section is present adjust the grid size & if objects cross the screen size max grid size as 40% of the screen
        if (!StringUtils.isEmpty(dto.getInstructionText())) {

            final View parentContainer = findViewById(R.id.parentContainer);
            // The listener is never removed, so the check runs on every global layout pass. Blank
            // space is the parent height minus the header, grid and incaRelativeLayout heights.
            // For example, 1200 - (200 + 900 + 105) = -5, which is below 10, so the grid height is
            // capped at 40% of the display height: 768 px on a 1920 px display.
            parentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    IncaSymbolSelectActivity context = IncaSymbolSelectActivity.this;
                    float layoutSize = parentContainer.getHeight();
                    float scriptTextLayoutSize = context.findViewById(R.id.scriptText).getHeight();
                    float inscaRelativeLayoutSize = context.findViewById(R.id.incaRelativeLayout).getHeight();
                    float blankSpace = layoutSize-(scriptTextLayoutSize+incaGrid.getHeight() + inscaRelativeLayoutSize);

                    if (blankSpace < 10) {
                        ViewGroup.LayoutParams gridParam = incaGrid.getLayoutParams();
                        gridParam.height = (int) (UiUtils.getDisplayMetric(context).heightPixels * 0.4f);
                        incaGrid.setLayoutParams(gridParam);
                    }
                }
            });
        }

        // Long.parseLong throws NumberFormatException if the configured timeout is empty or not an
        // integer.
        enableLevelTimeOut(Long.parseLong(gameConfiguration.getLevelTimeout()),
                dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.TOP,
                new DefaultTimeoutCallBackImpl(scoreManager));

        UiUtils.showNavigateButtons(this, treasureHuntSqlLiteAccess, dto, gameConfiguration);

        // Edit-mode clicks are wired last, using the same list that getGameSetup received.
        EditGameUtils.enterEditModeClickEvents(editorContent, gameConfiguration, dto, this);
    }

    /**
     * Maps the header and instruction views to the "clueTitle" and "instructionText" keys as text
     * edit targets. onCreate builds the list once and passes it to both getGameSetup and
     * enterEditModeClickEvents.
     */
    private List<EditModeDto> getEditModeEvents() {
        return new EditModeBuilder().
                withViewId(R.id.scriptText).withId("clueTitle").withEditModeType(EditModeType.text)
                .add().
                withViewId(R.id.incaInstruction).withId("instructionText").withEditModeType(EditModeType.text)
                .add().
                build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scoreManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        scoreManager.onPause();
    }
    @Override
    public void swipeRight(){
        // A right swipe calls moveToSpecificLevel with a null first argument, while a left swipe
        // advances through moveToNextLevel(true).
        screenManager.moveToSpecificLevel(null,false, true);

    }
    @Override
    public  void swipeLeft(){
        screenManager.moveToNextLevel(true);
    }
}

/*
 * Runs a symbol-sequence puzzle in which a grid of clue symbols is shown and the player taps them
 * to fill a row of answer slots in the order set by the screen's answer list. The constructor
 * parses the answer and symbol lists, and setIncaClue then builds the empty slots. getView builds
 * and caches each grid cell, and a tap on a cell goes to IncaGridClick. In the default mode a tap
 * is accepted only if it is the next expected symbol; in COMPLETE mode taps fill the first empty
 * slot, slots can be cleared by tapping them, and the row is judged once it is full. Several maps
 * keyed by answer index or slot view track what each slot holds, and levelCompleted stops further
 * play once the sequence matches.
 */
package com.fenvovio.treasurehunt.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.AnswerTypes;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.ui.TextDrawable;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the click listener of the answer slots, which setIncaClue attaches only in COMPLETE
 * mode so that a slot can be cleared.
 */
public class IncaSymbolAdapter extends BaseAdapter implements
        View.OnClickListener {
    private BaseActivity activity;
    private ScreenConfigDto dto;
    /**
     * Maps each clue symbol name, in grid order, to whether its index appears in the answer. Key
     * order gives the symbol for a grid position, and a repeated name keeps one entry at its first
     * position.
     */
    private LinkedHashMap<String, Boolean> incaSymbols = new LinkedHashMap<String, Boolean>();
    /**
     * Maps answer index to slot view, in answer order. In the default mode entries are removed as
     * each is answered, so the first entry is always the next expected symbol.
     */
    private LinkedHashMap<Integer, ImageView> incaAnswers = new LinkedHashMap<Integer, ImageView>();
    /**
     * Set once the sequence is complete, so the score is not updated and the next level is not
     * started twice.
     */
    private boolean levelCompleted = false;
    private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
    private MediaPlayer helpPopUpAudio;
    private DisplayMetrics displayMetrics;
    private GameConfigDto gameConfig;
    /**
     * Holds one cell view per symbol name, built on first request and returned on every later
     * getView call for that symbol, whatever convertView holds.
     */
    private LinkedHashMap<String, FrameLayout> frameViewMap = new LinkedHashMap<String, FrameLayout>();
    private boolean checkAnswerOnComplete = false;
    /**
     * Maps slot view to the grid position shown in it, or -1 when the slot is empty. Its values in
     * insertion order form the sequence compared with rightAnswerSeq.
     */
    private LinkedHashMap<ImageView, Integer> ansImgPosnMap = new LinkedHashMap<ImageView, Integer>();
    /**
     * Slot views in display order; a slot's index here matches its index in rightAnswerSeq.
     */
    private List<ImageView> imageViewList = new LinkedList<ImageView>();
    /**
     * Maps answer index to a non-null view once that slot is filled in COMPLETE mode, and to null
     * while it is empty; only nullness is read.
     */
    private LinkedHashMap<Integer, ImageView> incaFilledAnswersMap = new LinkedHashMap<Integer, ImageView>();
    private String[] incaSymb;
    private ImageView resetImageView;
    private ImageView previousImageView;
    /**
     * Expected grid positions, zero-based, in the order they must be chosen.
     */
    private List<Integer> rightAnswerSeq;
    private ScoreManager scoreManager;
    private GridView incaGrid;
    private ImageView question;

	/**
	 * True after the failure message for the current full row has been shown; it blocks a repeat
	 * until a slot is cleared.
	 */
	private boolean failureShown;

    public IncaSymbolAdapter(BaseActivity activity,
                             ScreenConfigDto dto, GameConfigDto gameConfig, ScoreManager scoreManager) {
        this.activity = activity;
        this.dto = dto;
        this.displayMetrics = UiUtils.getDisplayMetric(activity);
        this.gameConfig = gameConfig;
        incaGrid = (GridView) activity.findViewById(R.id.incaSymbolGrid);
        rightAnswerSeq = new ArrayList<Integer>();
        checkAnswerOnComplete = AnswerTypes.COMPLETE.toString().equals(
                dto.getAnswerType());
        this.scoreManager = scoreManager;

        // Answer entries are one-based, so "3,1,2" becomes [2, 0, 1]. A non-numeric entry makes
        // Integer.valueOf throw.
        for (String ans : dto.getAnswer().split(",")) {
            rightAnswerSeq.add(Integer.valueOf(ans) - 1);
        }
        if (!StringUtils.isEmpty(dto.getClueImageResource())) {
            incaSymb = dto.getClueImageResource().split(",");
        }

        // Names are stored in clue order, so the loop index is also the grid position that getView
        // later uses for that symbol.
        for (int index = 0; index < incaSymb.length; index++) {
            if (rightAnswerSeq.contains(index)) {
                incaSymbols.put(incaSymb[index], true);
            } else {
                incaSymbols.put(incaSymb[index], false);
            }
        }

        // Outside production mode the devmode view gets a TapListener whose action disables grid
        // clicks, rebuilds the empty slots and fills them with the answer.
        if (!UiUtils.isInProductionMode(activity)) {
            activity.findViewById(R.id.devmode).setOnTouchListener(new TapListener(5) {
                @Override
                public void executeAction(View view, MotionEvent event) {
                    incaGrid.setClickable(false);
                    setIncaClue();
                    demoMode();

                }
            });
        }
        // The slots must exist before any grid tap, because both click handlers read incaAnswers
        // and ansImgPosnMap.
        setIncaClue();

    }


    /**
     * Fills each slot with its correct symbol: the i-th entry of incaAnswers gets the name at grid
     * position rightAnswerSeq[i]. It then marks the level complete, plays the correct-answer sound
     * if one is set, and moves on after 3000 ms without updating the score.
     */
    private void demoMode() {
        int index = 0;
        for (Map.Entry<Integer, ImageView> e : incaAnswers.entrySet()) {
            Integer symbolIndex = rightAnswerSeq.get(index);
            String symbolName = (String) incaSymbols.keySet().toArray()[symbolIndex];
            ResourceDisplayUtils.displayImage(e.getValue(), symbolName,activity,true);
            index++;
        }
        // If the answer repeats an index, incaAnswers holds fewer entries than the sequence, so
        // this test fails and the level is not completed here.
        if (index == rightAnswerSeq.size() && !levelCompleted) {
            levelCompleted = true;
            if (!StringUtils.isEmpty(gameConfig.getThemeAudio().getCorrectAnswer())) {
                helpPopUpAudio = ResourceDisplayUtils.setAudio(activity, gameConfig.getThemeAudio()
                        .getCorrectAnswer());
                DisplayHelpPopUp.playAudio(helpPopUpAudio);
            }
            new ScreenDelayHandler(activity).postDelayed(
                    new Runnable() {

                        @Override
                        public void run() {

                            activity.moveToNextLevel();
                        }
                    }, 3000);
        }

    }

    /**
     * Rebuilds the answer row from scratch with one slot per answer entry. Each slot starts empty
     * in the tracking maps and shows the unanswered image, or the dash drawable if none is set.
     */
    private void  setIncaClue() {
        LinearLayout answerLayout = (LinearLayout) activity
                .findViewById(R.id.answer);
        answerLayout.removeAllViews();
        incaAnswers.clear();
        imageViewList.clear();
        int answerCellWidth;
        // With fewer than four slots each slot is as wide as the first symbol's bitmap. Otherwise
        // the screen width, minus one margin on each side, is shared equally: 1080 px minus two 40
        // px margins over five slots gives 200 px each.
        if (rightAnswerSeq.size() < 4) {
            answerCellWidth = ResourceDisplayUtils.getScaledBitMap(incaSymb[0], activity, false).getWidth();
        } else {
            answerCellWidth = (displayMetrics.widthPixels
                    - (int) activity.getResources().getDimension(
                            R.dimen.inca_answer_margin)*2) / rightAnswerSeq.size();
        }

        for (int index = 0; index < rightAnswerSeq.size(); index++) {


            question = new ImageView(activity);
            // Keys are answer indices, so insertion order follows the answer. A repeated index
            // overwrites its earlier slot in these maps.
            incaAnswers.put(rightAnswerSeq.get(index), question);
            incaFilledAnswersMap.put(rightAnswerSeq.get(index), null);
            ansImgPosnMap.put(question, -1);
            imageViewList.add(question);
            LinearLayout.LayoutParams clueAnsParams = new LinearLayout.LayoutParams(answerCellWidth,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            question.setPadding(1, 0, 1, 10);
            clueAnsParams.gravity = Gravity.BOTTOM;
            // Short rows wrap their content instead of stretching, with a fixed gap before every
            // slot except the first.
            if (rightAnswerSeq.size() < 4) {
                answerLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                if (index != 0) {
                    clueAnsParams.leftMargin = (int) activity.getResources().getDimension(R.dimen.inca_answer_layout_margin_left);
                }
            }

            // Only in COMPLETE mode can a slot be tapped to clear it.
            if (checkAnswerOnComplete) {
                question.setOnClickListener(this);
            }
            question.setLayoutParams(clueAnsParams);
            if (!StringUtils.isEmpty(dto.getUnansweredImage())) {
                ResourceDisplayUtils.displayImage(question, dto.getUnansweredImage(), activity);
            } else {
                question.setImageResource(R.drawable.common_answer_dash);
            }
            answerLayout.addView(question);
        }

    }

    @Override
    public int getCount() {
        // One cell per distinct symbol name.
        return incaSymbols.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a framed cell for the symbol at this position and caches it by name. Only first-row
     * cells get a top border and only first-column cells a left border, while right and bottom
     * borders are always drawn, so neighbouring cells share one line. With 3 columns, position 3
     * gets left padding but no top, and position 4 gets neither.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        String src = (String) incaSymbols.keySet().toArray()[position];
        if (frameViewMap.get(src) != null) {
            return frameViewMap.get(src);
        } else {
            int padding = (int) activity.getResources().getDimension(
                    R.dimen.grid_line_padding);
            FrameLayout frame = new FrameLayout(activity);
            int top;
            if (position <= dto.getNoOfColumns() - 1) {
                top = padding;
            } else {
                top = 0;
            }
            int left;
            if (position % dto.getNoOfColumns() == 0) {
                left = padding;
            } else {
                left = 0;
            }
            Drawable draw = TextDrawable
                    .builder()
                    .beginConfig()
                    .withBorder(padding * 2)
                    .borderColor(
                            Color.parseColor(dto.getGridBackgroundColour()))
                    .border(new Rect(left, top, padding, padding))
                    .endConfig().buildRect("", Color.TRANSPARENT);

            frame.setBackgroundDrawable(draw);
            frame.setPadding(left, top, padding, padding);
            ImageView questionImg = new ImageView(activity);
            ViewGroup.LayoutParams paramsFrame = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            questionImg.setLayoutParams(paramsFrame);

            // The bitmap is scaled to one column's share of the screen width.
            Bitmap bitmap = ResourceDisplayUtils.displayImage(questionImg, src, displayMetrics.widthPixels
               / dto.getNoOfColumns(), activity);
            LinearLayout answerLayout = (LinearLayout) activity
                    .findViewById(R.id.answer);
            RelativeLayout.LayoutParams answerLayoutParams = (RelativeLayout.LayoutParams) answerLayout
                    .getLayoutParams();
            // The answer row's height becomes the smaller of the inca_symb_size dimension and this
            // bitmap's height. The answer layout must carry RelativeLayout parameters for the cast
            // above to succeed.
            int imageSize=(int) activity.getResources().getDimension(R.dimen.inca_symb_size);
            answerLayoutParams.height = imageSize;
            if (bitmap.getHeight() <= imageSize) {
                answerLayoutParams.height = bitmap.getHeight();
            }
            questionImg.setOnClickListener(new IncaGridClick(position));
            frame.addView(questionImg);
            frameViewMap.put(src, frame);
            return frame;
        }
    }

    /**
     * Handles a tap on the grid cell at a fixed position. It fills slots according to the mode,
     * then rebuilds the chosen sequence from ansImgPosnMap and compares it with the answer.
     */
    private class IncaGridClick implements View.OnClickListener {
        private int position;

        public IncaGridClick(int position) {
            this.position = position;

        }

        @Override
        public void onClick(View v) {

            if (!checkAnswerOnComplete) {
                handleShowAnswerWhenClicked();

            } else {
                handleShowAnswerWhenComplete();
            }
            // Empty slots contribute -1, so the two lists are equal only when every slot holds its
            // expected position.
            List<Integer> selectedAnswer = new LinkedList<Integer>();
            Iterator<Integer> itr = ansImgPosnMap.values().iterator();
            while(itr.hasNext()) {
                Integer element = itr.next();
                selectedAnswer.add(element);
            }
            boolean result = selectedAnswer.equals(rightAnswerSeq);
            setFailedText(selectedAnswer);
            // On a match the level is scored with the minimum attempt count and the next level
            // follows after 2000 ms. Because levelCompleted is then set, later taps do not score
            // again.
            if (result && !levelCompleted) {
                levelCompleted = true;
                Log.e("enableClueBag", "levelCompleted");
                scoreManager.updateScoreDetails(getMinimumAttemptsToCompleteLevel());
                new ScreenDelayHandler(activity).postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {

                                activity.moveToNextLevel();
                            }
                        }, 2000);
            }

        }

        /**
         * Puts the tapped symbol into the first empty slot in answer order, so a slot cleared
         * earlier is refilled before any later empty slot.
         */
        private void handleShowAnswerWhenComplete() {
            if (!levelCompleted) {
                Iterator<Map.Entry<Integer, ImageView>> itr = incaFilledAnswersMap.entrySet().iterator();
                // Find first null element in filledAnswers map and fill that with clicked inca symbol
                while(itr.hasNext()) {
                    Map.Entry<Integer, ImageView> nextElem = itr.next();
                    if (nextElem.getValue() == null) {
                        ImageView answerImgView = null;
                        // Finds the slot view whose answer index matches the empty entry.
                        for (Map.Entry<Integer, ImageView> e : incaAnswers.entrySet()) {
                            if (nextElem.getKey().equals(e.getKey())) {
                                answerImgView = e.getValue();
                                break;
                            }
                        }
                        ResourceDisplayUtils.displayImage(answerImgView,
                            (String)  incaSymbols
                                    .keySet().toArray()[position], displayMetrics.widthPixels
                                / dto.getNoOfColumns(), activity);
                        // Any non-null view marks the slot as filled; the stored view itself is
                        // never used.
                        incaFilledAnswersMap.put(nextElem.getKey(), imageViewList.get(0));
                        ansImgPosnMap.put(answerImgView, position);
                        break;
                    }
                }
            }
        }

        /**
         * Accepts the tap only if its position equals the key of the first remaining incaAnswers
         * entry, which is the next expected symbol. On a match the slot is shown, removed from the
         * map and recorded; any other tap shows the failure message.
         */
        private void handleShowAnswerWhenClicked() {
            if (!incaAnswers.isEmpty() && !levelCompleted) {
                Map.Entry<Integer, ImageView> next = incaAnswers.entrySet().iterator()
                        .next();
                if (next.getKey() == position) {
                    ResourceDisplayUtils
                            .displayImage(next.getValue(),
                                    (String)  incaSymbols
                                            .keySet().toArray()[position], displayMetrics.widthPixels
                                            / dto.getNoOfColumns(), activity);
                    incaAnswers.remove(next.getKey());
                    if (!StringUtils.isEmpty(gameConfig.getThemeAudio().getCorrectAnswer())) {
                        helpPopUpAudio = ResourceDisplayUtils.setAudio(activity, gameConfig.getThemeAudio().getCorrectAnswer());
                        DisplayHelpPopUp.playAudio(helpPopUpAudio);
                    }
                    ansImgPosnMap.put(next.getValue(), position);
                } else {
                    showFailedMsg();
                }

            }
        }


    }

    /**
     * Reacts only in COMPLETE mode, when every slot is filled with a wrong sequence and
     * failureShown is off. The grid is disabled for one second, then the failure is shown and
     * failureShown is set so it does not fire again until a slot is cleared.
     */
    private void setFailedText(List<Integer> selectedAnswer) {
        boolean result = selectedAnswer.equals(rightAnswerSeq);
        if (checkAnswerOnComplete && !result && !selectedAnswer.contains(-1)
                && !failureShown
               ) {
            incaGrid.setEnabled(false);

            new ScreenDelayHandler(activity).postDelayed(
                    new Runnable() {

                        @Override
                        public void run() {
                            incaGrid.setEnabled(true);
                            failureShown = true;
                            showFailedMsg();
                        }
                    }, 1000);


        }
    }

    /**
     * Counts an attempt only when the help dialog is not already open, so taps made while it is
     * showing add nothing. It then shows the failure text.
     */
    private void showFailedMsg() {
        if (!helpPopUp.isShowing()) {
            scoreManager.incrementNoOfAttempts();

        }
        helpPopUp.setEditKey("failureText");
        helpPopUp.showDialog(dto.getFailureText(), activity, true, gameConfig);
    }


    /**
     * Clears a tapped answer slot in COMPLETE mode. It marks the slot empty in both tracking maps,
     * repaints it with the unanswered image and remembers it as the previous slot.
     */
    @Override
    public void onClick(View v) {
        Collection<Integer> values = ansImgPosnMap.values();
        // failureShown is reset only when a slot is cleared from a full row. The next full row can
        // then trigger the failure message again.
        if (!values.contains(-1)) {
			failureShown = false;
		}
        resetImageView = (ImageView) v;
        // The slot's position in imageViewList gives the answer index whose filled entry must be
        // emptied.
        int index = imageViewList.indexOf(resetImageView);
        int filledKey = -1;
        //Iterate over filledAnswers and set value to null for clicked ImageView
        Iterator<Map.Entry<Integer, ImageView>> itr = incaFilledAnswersMap.entrySet().iterator();
        while( itr.hasNext() ) {
            Map.Entry<Integer, ImageView> elem = itr.next();
            if (elem.getKey() == rightAnswerSeq.get(index)) {
                filledKey = elem.getKey();
                break;
            }
        }
        // If no matching key is found, filledKey stays -1 and the maps are left unchanged, but the
        // slot is still repainted.
        if (filledKey != -1) {
            incaFilledAnswersMap.put(filledKey, null);
            ansImgPosnMap.put(resetImageView, -1);

        }

        // Removes any colour filter from the slot that was cleared before this one.
        if (previousImageView != null) {
            previousImageView.clearColorFilter();
        }
        if (!StringUtils.isEmpty(dto.getUnansweredImage())) {
            ResourceDisplayUtils.displayImage(resetImageView, dto.getUnansweredImage(), activity);
        } else {
            resetImageView.setImageResource(R.drawable.common_answer_dash);
        }


        this.previousImageView = resetImageView;


    }

    /**
     * One attempt is the minimum in COMPLETE mode, since a single full row can be right. The
     * default mode needs one correct tap per symbol, so a four-symbol answer needs four.
     */
    private int getMinimumAttemptsToCompleteLevel() {
        int minimumAttempts;
        if (checkAnswerOnComplete) {
            minimumAttempts = 1;
        } else {
            minimumAttempts = rightAnswerSeq.size();
        }
        return minimumAttempts;
    }

}

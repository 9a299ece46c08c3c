package com.fenvovio.treasurehunt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Quiz screen that shows the question images in rows of three. Tapping an image checks its 1-based
 * position against the screen's answer.
 */
public class QuizActivity extends QuizBaseActivity {

	private GameConfigDto gameConfiguration;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ScreenConfigDto dto;
	/* Map stores image and corresponding quiz Que as key value pair */
	private LinkedHashMap<Integer, ImageView> quizImgAnsQue = new LinkedHashMap<Integer, ImageView>();
	private ScoreManager scoreManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz);

		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameConfiguration = sqlLiteAccess.getGameConfiguration();

		if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
			enableSwipe(true, true);
		} else {
			enableSwipe(false, true);
		}

		// split the comma separated image paths of the question
		String[] quizQuestions = dto.getQuestion().split(",");
		// The score manager must exist before setUpQuizPage, which stores it and hands it to the
		// level-timeout callback.
		scoreManager = new ScoreManager(this, gameConfiguration, dto, savedInstanceState);
		setUpQuizPage(gameConfiguration, dto, scoreManager);
		
		TableLayout container = (TableLayout) findViewById(R.id.can_container);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<View> rows = new ArrayList<View>();
		TableRow row = null;

		int count = 1;
		for (String question : quizQuestions) {

			// three images per table row
			if ((count - 1) % 3 == 0) {
				row = (TableRow) inflater.inflate(R.layout.quiz_row, null);
				container.addView(row);
			}
			View cell = inflater.inflate(R.layout.quiz_image, null);

			UiUtils.setLayoutBackgroundColor(cell);

			ImageView quizImageView = (ImageView) cell.findViewById(R.id.quizImageView);

			// The key is the same 1-based position that demoMode compares with the answer.
			quizImgAnsQue.put(count, quizImageView);
			ResourceDisplayUtils.displayImage(quizImageView, question, this);
			// The tag is the position as a string, so the answer must be that number, e.g. "2" for
			// the second image.
			quizImageView.setTag("" + count);

			row.addView(cell);
			rows.add(cell);
			quizImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkSingleAnswer(v, dto, gameConfiguration);

				}
			});

			count++;

		}
		// The list holds image cells, not table rows, so this runs only when there are exactly two
		// images.
		if (rows.size() == 2) {
			adjustCollectionViewSize(rows, container);
		}
		// demo mode touch is only enabled outside production mode
		if (!UiUtils.isInProductionMode(this)) {
			findViewById(R.id.demomode).setOnTouchListener(
					new TapListener(5) {
						@Override
						public void executeAction(View v, MotionEvent event) {
							demoMode();
						}
					});
		}

		UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameConfiguration);
	}

	// when there are only two images set width of each image to container width/3
	protected void adjustCollectionViewSize(final ArrayList<View> rows, final TableLayout container) {
		// Stretching is turned off so the two cells are not spread across the full table width.
		container.setStretchAllColumns(false);
		container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Guards against a second run if the callback fires again before the removal
					// takes effect.
					boolean complete = false;

					@Override
					public void onGlobalLayout() {
						if (!complete) {
							complete = true;
							/*
							 * We remove the layout listener so we don't adjust
							 * the layout more than once.
							 */
							container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							for (View row : rows) {
								ViewGroup.LayoutParams params = row.getLayoutParams();
								// The container width is only known after layout, which is why
								// this waits for the first global layout.
								params.width = container.getWidth() / 3;
								row.setLayoutParams(params);
							}
						}
						
					}
				});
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

	private void demoMode() {
		for (Map.Entry<Integer, ImageView> entry : quizImgAnsQue.entrySet()) {
			// The key is compared as text with the answer, as a tap compares the image's tag, so an
			// empty or non-numeric answer matches no image.
			if (("" + entry.getKey()).equalsIgnoreCase(dto.getAnswer())) {
				animateView(entry.getValue());
				setAudioAndMoveToNextLevel(gameConfiguration);

			}
		}
		// animateView sets disablePopup when a match was found, so the wrong-answer alert only
		// appears if no image matched.
		showWrongAlert(gameConfiguration, dto,disablePopup);

	}

}

/*
 * Shows a scoreboard screen with the player's name, picture and a total summed from locally stored
 * scores, plus a list of scores fetched through the adapter for a chosen period. onCreate loads
 * the profile and game configuration from SQLite. After that, every change of period (the date
 * dialog) or of scope (the all-scores and my-scores buttons) updates the shared fields
 * calendarFieldToModify, checkedItem and myScoreButtonEnabled, then calls getScore. getScore turns
 * the period into start and end strings, updates the duration label and requests the scores.
 * GetAllScoresAsyncTracker shows a spinner and then either fills the list or hands the failure to
 * NetworkUtil, whose retry calls getScore again.
 */
package com.fenvovio.treasurehunt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.ScoreListCustomAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.ScoreTypes;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScoreDto;
import com.fenvovio.treasurehunt.dto.ScoreResponseDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;
import com.fenvovio.treasurehunt.utils.DateUtils;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScoreListActivity extends BaseActivity {

	private TreasureHuntSqlLiteAccess sqlLiteAccess;
	private UserProfileDto userProfile;
	private String[] dateOptions;
	private GameConfigDto gameConfigDto;
	/**
	 * Index of the period option preselected when the dialog opens, kept in step with
	 * calendarFieldToModify; 0 matches the Calendar.DATE set in onCreate.
	 */
	private int checkedItem = 0;
	/**
	 * Calendar field naming the scoring period; 0 is used as the all-time option, for which
	 * getScore sends empty start and end strings.
	 */
	private int calendarFieldToModify;
	private TextView dateOptionText;
	private TextView duration;
	private ListView listView;
	private ITreasureHuntAdapter treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(this);
	/**
	 * Static formatter shared by all instances; the pattern carries date and time joined by a
	 * literal T and has no zone suffix.
	 */
	private static final SimpleDateFormat UTC_DATE_FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * false selects all scores and true only the player's own; read by getScoreType on every
	 * request.
	 */
	private boolean myScoreButtonEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		           WindowManager.LayoutParams.FLAG_FULLSCREEN,
		           WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		setContentView(R.layout.activity_score_list);
		sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);

		// Both must be loaded before getScore, which reads the game id and the player's email.
		userProfile = sqlLiteAccess.getUserProfileData();
		gameConfigDto = sqlLiteAccess.getGameConfiguration();
		dateOptions = getResources().getStringArray(R.array.score_type);
		
		ImageView profileImage = (ImageView) findViewById(R.id.scoreProfilePic);
		profileImage.setImageBitmap(UiUtils
				.getCurrentPlayerImage(getApplicationContext()));
		
		final ImageView close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeScoreBoard();
			}
		});

		duration = (TextView) findViewById(R.id.duration);
		
		final TextView userName = (TextView) findViewById(R.id.userName);
		userName.setText(userProfile.getFirstname() + " "
				+ userProfile.getLastname());

		final TextView score = (TextView) findViewById(R.id.score);
		// The total comes from the local score table, not from the fetched list, so it does not
		// change with the period or scope.
		score.setText(getResources().getString(R.string.score)+" "+getTotalScore());

		final LinearLayout dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
		dateOptionText = (TextView) findViewById(R.id.dateOptionText);
		listView = (ListView) findViewById(R.id.scoreListView);
		
		// Starts on the day period, matching checkedItem 0, and fetches at once.
		calendarFieldToModify = Calendar.DATE;
		getScore();
		
		dateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateOptions();
			}
		});
		
		final TextView allTimeScore = (TextView) findViewById(R.id.allTimeScore);
		final TextView myScore = (TextView) findViewById(R.id.myScore);
		
		allTimeScore.setOnClickListener(new OnClickListener() {
			
			@Override
		public void onClick(View v) {
			// Highlights the chosen scope button; both buttons refetch with the new scope and the
			// current period.
			allTimeScore.setBackgroundColor(getResources().getColor(R.color.highlighted_color));
			myScore.setBackgroundColor(getResources().getColor(R.color.unhighlighted_color));
			myScoreButtonEnabled = false;
			getScore();
		}
	});
		
		myScore.setOnClickListener(new OnClickListener() {
			
			@Override
		public void onClick(View v) {
			myScore.setBackgroundColor(getResources().getColor(R.color.highlighted_color));
			allTimeScore.setBackgroundColor(getResources().getColor(R.color.unhighlighted_color));
			myScoreButtonEnabled = true;
			getScore();
		}
	});
	}

	protected void showDateOptions() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.select_options));
		// Each option index maps to a Calendar field: for example, item 1 sets WEEK_OF_MONTH and
		// shows dateOptions[1], while item 4 sets 0 for no range.
		alert.setSingleChoiceItems(dateOptions, checkedItem,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							dateOptionText.setText(dateOptions[0]);
							checkedItem = 0;
							calendarFieldToModify = Calendar.DATE;
							break;
						case 1:
							dateOptionText.setText(dateOptions[1]);
							checkedItem = 1;
							calendarFieldToModify = Calendar.WEEK_OF_MONTH;
							break;
						case 2:
							dateOptionText.setText(dateOptions[2]);
							checkedItem = 2;
							calendarFieldToModify = Calendar.MONTH;
							break;
						case 3:
							dateOptionText.setText(dateOptions[3]);
							checkedItem = 3;
							calendarFieldToModify = Calendar.YEAR;
							break;
						case 4:
							dateOptionText.setText(dateOptions[4]);
							checkedItem = 4;
							calendarFieldToModify = 0;
							break;
						}
						// Refetches with the new period before closing the dialog.
						getScore();
						dialog.dismiss();
					}
				});
		final AlertDialog dialog = alert.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void getScore() {
		String startDateString = "";
		String endDateString = "";
		Date startDate = null;
		// With a period, DateUtils supplies both bounds; with 0, both strings stay empty and
		// startDate stays null.
		if (calendarFieldToModify != 0) {
			Date endDate = DateUtils.getEndDate(calendarFieldToModify);
			endDateString = UTC_DATE_FORMATTER.format(endDate);
			startDate = DateUtils.getStartDate(calendarFieldToModify);
			startDateString = UTC_DATE_FORMATTER.format(startDate);
		}
		duration.setText(getDurationDisplayText(new Date(),startDate));
		// Each call creates a new tracker, so each request gets its own progress dialog.
		treasureHuntAdapter.getAllScores(gameConfigDto.getGameId(), userProfile.getEmail(),
			 new GetAllScoresAsyncTracker(), startDateString, endDateString, getScoreType());
	}

	/**
	 * For DATE only today is shown, and for 0 a single space, so a null tillDate is never
	 * formatted; other periods show the start date, the hyphen resource, then today.
	 */
	private String getDurationDisplayText(final Date today, final Date tillDate) {
		SimpleDateFormat format = DateUtils.getScoringDateFormat(this);
		if(calendarFieldToModify == Calendar.DATE)
			return format.format(today);
		else if (calendarFieldToModify == 0)
			return " ";
		else return format.format(tillDate) + getResources().getString(R.string.hyphen) + format.format(today);
	}
	
	private String getScoreType() {
		// Sends the enum constant's string form as the score type.
		return myScoreButtonEnabled ? ScoreTypes.MyScores.toString(): ScoreTypes.GetAllScores.toString();
	}

	protected void closeScoreBoard() {
		finish();
	}

	class GetAllScoresAsyncTracker implements AsyncProgressTracker<ScoreResponseDto> {

		private ProgressDialog progressDialog;
		
		@Override
		public void started() {
			// The spinner cannot be cancelled, so the screen is blocked until finished runs.
			progressDialog = new ProgressDialog(ScoreListActivity.this,R.style.CustomDialog);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void inprogress(int i, long l) {
		}

		@Override
		public void finished(ScoreResponseDto scoreResponseDto, StatusKey statusKey) {
			// The dialog is dismissed before either branch, on success or failure.
			UiUtils.dismissProgressDialog(ScoreListActivity.this, progressDialog);
			switch (statusKey) {
			case OK:
				// A new adapter is built from the response and replaces the list's previous
				// contents.
				ScoreListCustomAdapter adapter = new ScoreListCustomAdapter(ScoreListActivity.this, scoreResponseDto);
				listView.setAdapter(adapter);
				break;
			default:
				// Any status other than OK goes to the network error handler; retry reruns
				// getScore with the current period and scope.
				NetworkUtil.handleNetworkError(ScoreListActivity.this, new AlertDialogConfig(new RetryHandler(), new CancelHandler()), statusKey);
			break;
			}
		}
	}

	/**
	 * Adds the attempts-based and time-based parts of every stored score; an empty table gives 0.
	 */
	private int getTotalScore() {
		int score = 0;
		for(ScoreDto dto : sqlLiteAccess.getScoresList())
		{
			score += dto.getAttemptsBasedScore() + dto.getTimeBasedScore();
		}
		return score;
	}
	
	/**
	 * Does nothing, so after a failure the list keeps what it showed before.
	 */
	private final class CancelHandler implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
		}
	}

	private final class RetryHandler implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			getScore();
		}
	}

	@Override
	public boolean isRestore() {
		return false;
	}

	@Override
	public void swipeLeft() {}

	@Override
	public void swipeRight() {}
}

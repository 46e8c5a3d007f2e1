/*
 * Drives a typed-answer question screen on top of WPDActivity: it shows the instruction and
 * question text, plays the question sound when a new question appears, and checks the typed answer
 * against every stored answer after normalizing both. Once the question is answered,
 * updateAnswerViews picks either the your-answer or the correct-answer speaker pair, and the
 * enableSpeaker and disableSpeaker overrides act on that pair and the question speaker instead of
 * their arguments. The static questionSoundStarted flag lets handleRetainedData attach the
 * completion listener again after the activity is rebuilt.
 */
package com.torlelio.labs.et;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DICActivity extends WPDActivity
{

	private TextFitTextView instructionText;
	private TextView questionText;
	private ImageView questionSpeakerView;
	private Animation questionAnimation;
	private View answerTouchView;
	private View correctAnswerTouchView;
	private ImageView correctAnswerSpeakerView;
	private View yourAnswerTouchView;
	private ImageView yourAnswerSpeakerView;
	private ViewGroup smileyLayout;
	/**
	 * Static so the value outlives one activity instance; it is 1 while the question sound plays
	 * and 0 otherwise.
	 */
	private static int questionSoundStarted = 0;

	@Override
	protected void beforeShowQuestion(boolean isNextQuestion)
	{
		instructionText.setText(
				selectedDrill.getInstruction().getInstruction());
		questionText.setText(
				selectedDrill.getQuestions()[currentQuestion].getQuestion());
	}

	@Override
	protected void showQuestion(boolean isNextQuestion)
	{
		super.showQuestion(isNextQuestion);
		// The sound starts on its own only for a new question, and the flag and listener are set
		// only if playSound reports that it started.
		if (isNextQuestion)
			if (playSound(selectedDrill.getQuestions()[currentQuestion].getWavePath(), false))
			{
				questionSoundStarted = 1;
				setQuestionPlayerListener();
			}
	}

	private void setQuestionPlayerListener()
	{
		// When the question sound ends, the listener clears the flag, detaches itself before
		// resetting the player, and then shows and animates the question speaker icon.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                                       {
                                               @Override
                                               public void onCompletion(MediaPlayer player)
                                               {
                                            	   questionSoundStarted = 0;
                                                   DICActivity.this.player.setOnCompletionListener(null);
                                                   DICActivity.this.player.reset();
                                            	   questionSpeakerView.setVisibility(View.VISIBLE);
                                                   questionSpeakerView.startAnimation(questionAnimation);
                                               }
                                       }
        );
	}

	@Override
	protected void afterAnswerSelected(boolean correct)
	{
		// With the listener detached first, a question sound that ends later no longer reveals the
		// question speaker.
		player.setOnCompletionListener(null);
		questionSoundStarted = 0;
		super.afterAnswerSelected(correct);
	}

	@Override
	protected void enableSpeaker(View touchView)
	{
		// The argument is ignored, and the answer touch view chosen by updateAnswerViews is used.
		super.enableSpeaker(answerTouchView);
	}

	@Override
	protected void disableSpeaker(View touchView, View speakerView)
	{
		// Both arguments are ignored: the question speaker is disabled with no touch view, and
		// then the current answer pair is disabled.
		super.disableSpeaker(null, questionSpeakerView);
		super.disableSpeaker(answerTouchView, answerSpeakerView);
	}

	@Override
	protected void onWrongAnswerUpdateUI()
	{
		// In portrait nothing changes on a wrong answer; in landscape a random image from
		// icons/smilies_wrong is shown.
		if (getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE)
			showRandomSmileyImage("icons/smilies_wrong", smileyImage);
	}

	/**
	 * Removes at most one trailing ., ! or ?, so Hi?! becomes Hi?.
	 */
	private String deleteTrailingPunctuationMark(String str)
	{
		 if ((str.endsWith(".")) || (str.endsWith("!")) || (str.endsWith("?")))
			 return str.substring(0, str.length()-1);
		 else return str;
	}

	@Override
	protected boolean isAnswerCorrect(String yourAnswer)
	{
		yourAnswer = yourAnswer.trim().replaceAll(",", " ").replaceAll("[\\s]+", " ");
		yourAnswer = deleteTrailingPunctuationMark(yourAnswer).trim();
		answerSoundPath = null;
		for (Answer answer : selectedDrill.getQuestions()[currentQuestion].getAnswers())
		{
			// answerSoundPath ends up as the first non-null wave path among the answers checked,
			// so it holds a path even when no answer matches, unless every checked path is null.
			if (answerSoundPath == null)
				answerSoundPath = answer.getWavePath();
			// The stored answer gets the same comma and space handling as the typed one.
			String storedAnswer = deleteTrailingPunctuationMark(answer.getAnswer().trim().replaceAll(",", " ").replaceAll("[\\s]+", " ")).trim();
			// The comparison ignores case, and the first matching answer wins; if it has a
			// non-empty wave path, that path replaces the earlier one. With no answers the method
			// returns false and the path stays null.
			if (storedAnswer.equalsIgnoreCase(yourAnswer))
			{
				if ((answer.getWavePath() != null) &&
					(answer.getWavePath().length() > 0))
					answerSoundPath = answer.getWavePath();

				return true;
			}
		}

		return false;
	}

	@Override
	protected void onNextQuestionAvailable()
	{
		super.onNextQuestionAvailable();
		disableSpeaker(null, null);
	}

	@Override
	protected void updateAnswersUI()
	{
		// The answer views are picked first, so the current pair is already set when the
		// superclass update runs.
		updateAnswerViews();
		super.updateAnswersUI();
	}

	/**
	 * Disables both answer speaker pairs, then, once answered, selects the your-answer views for a
	 * correct answer and the correct-answer views otherwise. Before an answer is given, the
	 * previous selection is kept.
	 */
	protected void updateAnswerViews()
	{
		super.disableSpeaker(correctAnswerTouchView, correctAnswerSpeakerView);
		super.disableSpeaker(yourAnswerTouchView, yourAnswerSpeakerView);
		if (answered)
			if (correctlyAnswered)
			{
				answerTouchView = yourAnswerTouchView;
				answerSpeakerView = yourAnswerSpeakerView;
			}
			else
			{
				answerTouchView = correctAnswerTouchView;
				answerSpeakerView = correctAnswerSpeakerView;
			}
	}

	@Override
	protected void initSpecificUI()
	{
		setContentView(R.layout.activity_dic);

		mainLayout = findViewById(R.id.dic_mainLayout);
		instructionText = findViewById(R.id.dic_instructionText);
		instructionText.setMaxSize(MainActivity.getDimensionInSp(R.dimen.dic_instruction_text_max, this));
		questionText = findViewById(R.id.dic_questionText);
		questionSpeakerView = findViewById(R.id.dic_questionSpeakerView);
		yourAnswerText = findViewById(R.id.dic_yourAnswerText);
		yourAnswerText.setOnEditorActionListener(
		new TextView.OnEditorActionListener()
		{
        	public boolean
        	onEditorAction(TextView v, int actionId, KeyEvent event)
        	{
        		if (!answered)
        			processAnswer();

        		return false; // action won't be consumed
        	}
		});
		correctAnswerLabel = findViewById(R.id.dic_correctAnswerLabel);
		correctAnswerLabel.setTextColor(Color.GREEN);
		correctAnswerText = findViewById(R.id.dic_correctAnswerText);
		correctAnswerText.setTextColor(Color.parseColor("#008000"));
		correctAnswerTouchView = findViewById(R.id.dic_correctAnswerTouchView);
		correctAnswerSpeakerView = findViewById(R.id.dic_correctAnswerSpeakerView);
		yourAnswerTouchView = findViewById(R.id.dic_yourAnswerTouchView);
		yourAnswerSpeakerView = findViewById(R.id.dic_yourAnswerSpeakerView);
		// Runs after the four answer views are found, so the disable calls act on real views.
		updateAnswerViews();
		smileyLayout = findViewById(R.id.dic_smileyLayout);
		smileyImage = findViewById(R.id.dic_smileyImage);
		resultText = findViewById(R.id.dic_resultText);
		progressBar = findViewById(R.id.dic_progress);
		nextButton = findViewById(R.id.dic_nextButton);
		questionAnimation = getSpeakerStartAnimation(questionSpeakerView);
		questionText.setOnTouchListener(new View.OnTouchListener()
										{
											@Override
											public boolean onTouch(View v, MotionEvent event)
											{
												// This runs for every touch event, not only taps,
												// and consumes all of them.
												playSound(selectedDrill.getQuestions()[currentQuestion].getWavePath(), true);
												return true;
											}
			                            }
				                       );
		// Compact the layout in landscape on small large-class screens and with enlarged fonts
		int screenSize = getResources().getConfiguration().screenLayout &
		    	         Configuration.SCREENLAYOUT_SIZE_MASK;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Pixels divided by dots per inch on each axis give inches; for example, 1280x800 at 213
		// dpi gives about 6.01 by 3.76 inches and a diagonal near 7.09, which is not below 6.5.
		double screenDiagonal = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi,2) +
										  Math.pow(dm.heightPixels/dm.ydpi,2)); //in inches
		if (getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE)
		{
			if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) && (screenDiagonal < 6.5))
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)yourAnswerText.getLayoutParams();
				params.topMargin /= 2;
				yourAnswerText.setLayoutParams(params);
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)instructionText.getLayoutParams();
				llp.topMargin /= 2;
				llp.bottomMargin /= 2;
				instructionText.setLayoutParams(llp);
			};
			if (getResources().getConfiguration().fontScale > 1)
			{
				// With a font scale above 1, small screens divide the scale out completely and
				// other screens keep 1.15 times the base size: at fontScale 1.3 the factor is
				// about 0.77 on small screens and about 0.88 elsewhere.
				float factor = 1;
                if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
					factor /= getResources().getConfiguration().fontScale;
				else
					factor = 1.15f / getResources().getConfiguration().fontScale;
				// getTextSize returns pixels, so sizes are set in pixels and the factor scales the
				// size in use.
				instructionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						                    instructionText.getTextSize() * factor);
				questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						                 questionText.getTextSize() * factor);
				yourAnswerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						                 yourAnswerText.getTextSize() * factor);
				correctAnswerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
														 correctAnswerLabel.getTextSize()*factor);
				correctAnswerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											  correctAnswerText.getTextSize()*factor);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yourAnswerText.getLayoutParams();
				params.bottomMargin = 0;
				params.topMargin /= 2;
				yourAnswerText.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams) questionText.getLayoutParams();
				params.bottomMargin /= 2;
				questionText.setLayoutParams(params);
			}
		}
	}

	@Override
	protected void handleRetainedData(Object retainData)
	{
		super.handleRetainedData(retainData);
		// A value of 1 means the question sound was still playing when the previous instance
		// ended, so the listener is attached again.
		if (questionSoundStarted == 1)
			setQuestionPlayerListener();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing preferences_smilies setting counts as enabled; when it is off, the whole
		// smiley area is removed from the layout.
		boolean isEnabled =
    		PreferenceManager.getDefaultSharedPreferences(
    			getBaseContext()).
    			getBoolean("preferences_smilies", true);
    	if (!isEnabled)
    		smileyLayout.setVisibility(View.GONE);
	}

}

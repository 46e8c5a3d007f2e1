package com.torlelio.labs.et;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WPDActivity extends QuestionActivity {

	protected EditText yourAnswerText;
	protected TextView correctAnswerLabel;
	protected EditText correctAnswerText;
	protected ImageView smileyImage;
	protected ImageView answerSpeakerView;
	protected ImageView questionImage;
	protected boolean answered;
	protected boolean correctlyAnswered;

	/**
	 * Retained across configuration changes: it wraps the parent's Save with this screen's answer
	 * state.
	 */
	private static class SaveWPD {
		private Save save;
		private boolean answered;
		private boolean correctlyAnswered;
		private String yourAnswerContent;
	}

	/**
	 * The picture is looked up under "img/" in the assets first, then through getResourceFIS. When
	 * neither has it, the previous image stays shown.
	 */
	protected void beforeShowQuestion(boolean nextQuestion) {
		String pictureRelativePath = "img/"
				+ selectedDrill.getQuestions()[currentQuestion].getPicturePath();
		try (InputStream openPicture = getAssets().open(pictureRelativePath)) {
			questionImage.setImageDrawable(Drawable.createFromStream(openPicture, null));
		} catch (IOException e) {
			// Not in the assets, try the resource file
			try {
				FileInputStream openPicture = getResourceFIS(pictureRelativePath);
				if (openPicture == null) {
					Log.d("MPD", "No such picture found: " + pictureRelativePath);
					return;
				}

				questionImage.setImageDrawable(Drawable.createFromStream(openPicture, null));
				openPicture.close();
			} catch (Exception e2) {
				Log.d("MPDActivity", e2.getMessage());
			}
		}
	}

	/**
	 * Show the question picture and reset the answer fields.
	 */
	protected void showQuestion(boolean nextQuestion) {
		beforeShowQuestion(nextQuestion);

		// Only a new question clears the typed answer; a re-show keeps the text restored by
		// handleRetainedData.
		if (nextQuestion == true) {
			yourAnswerText.setText("");
			yourAnswerText.setTextColor(Color.BLACK);
		}
		yourAnswerText.setEnabled(true);
		yourAnswerText.requestFocus();
		correctAnswerLabel.setVisibility(View.INVISIBLE);
		correctAnswerText.setText("");
		correctAnswerText.setEnabled(false);
		correctAnswerText.setVisibility(View.INVISIBLE);

		smileyImage.setVisibility(View.INVISIBLE);
		smileyImage.setImageDrawable(null);

		nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_disable));

		resultText.setText("");
	};

	/**
	 * Without a sound path no listener is set. onTouch fires for every touch event, and each one
	 * restarts playback. Returning false lets the event reach other handlers.
	 */
	protected void enableSpeaker(View listenImage) {
		if (answerSoundPath == null)
			return;
		if (answerSoundPath.length() == 0)
			return;

		listenImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				stopAllSounds();
				playSound(answerSoundPath, true);
				return false;
			}
		});
	}

	protected void showSpeakerOnImage() {
		if (answerSoundPath == null)
			return;
		if (answerSoundPath.length() == 0)
			return;

		Animation startAnimation = getSpeakerStartAnimation(answerSpeakerView);
		answerSpeakerView.setVisibility(View.VISIBLE);
		answerSpeakerView.startAnimation(startAnimation);
	}

	/**
	 * Update the layout when all answers are here.
	 */
	protected void updateAnswersUI() {
		// Nothing is shown until an answer was processed.
		if (answered == false)
			return;

		yourAnswerText.setEnabled(false);
		enableSpeaker(questionImage);

		String correctAnswer;
		if (correctlyAnswered == false) {
			yourAnswerText.setTextColor(Color.RED);
			// The text before ':::' of the first answer is what the learner sees as the solution.
			correctAnswer = selectedDrill.getQuestions()[currentQuestion].getAnswers()[0].getAnswer();
			correctAnswer = correctAnswer.split(":::")[0];
			correctAnswerLabel.setVisibility(View.VISIBLE);
			correctAnswerText.setText(correctAnswer);
			correctAnswerText.setVisibility(View.VISIBLE);

			onWrongAnswerUpdateUI();
		} else {
			yourAnswerText.setTextColor(Color.parseColor("#008000"));
			showRandomSmileyImage("icons/smilies_good", smileyImage);
		}

		updateResultText(correctlyAnswered);
		nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_enable));

	}

	/**
	 * Override this when the specific WPD type has additional
	 * Views/Layouts to update when done with the question.
	 * This will be called only when the answer is wrong.
	 */
	protected void onWrongAnswerUpdateUI() {

	}

	@Override
	protected void prepareAnswersList() {
		// We dont have a list...
	}

	protected String findAnswerSoundPath() {
		return answerSoundPath;
	}



	/**
	 * Each answer holds "shown text:::regex". The regex part is matched case-insensitively with
	 * find(), so it hits anywhere in the input unless anchored. An answer without ':::' throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected boolean isAnswerCorrect(String yourAnswer) {
		// Replace any whitespace sequences with single space character:
		String answer = yourAnswer.trim().replaceAll("[\\s]+", " ");

		// Check if answer is correct.
		boolean correct = false;

		// Cleared so a sound from the previous question is never reused.
		answerSoundPath = null;

		// The first answer's wave path is the fallback, and a matching answer with a non-empty
		// path replaces it. With A (a.wav, no match) then B (b.wav, match) the result is b.wav; if
		// B has no path it stays a.wav.
		for (Answer a : selectedDrill.getQuestions()[currentQuestion].getAnswers()) {
			String correctAnswer = a.getAnswer().split(":::", 2)[1];
			Pattern pattern = Pattern.compile(correctAnswer, Pattern.CASE_INSENSITIVE);

			Matcher m = pattern.matcher(answer);
			// if no file path is assign, assign it (even if not correct answer), so we can hear
			// file afterwards
			if (answerSoundPath == null)
				answerSoundPath = a.getWavePath();

			if (m.find()) {
				correct = true;

				// If file path exists, we can assign it, so it will be picked to play
				// as correct answer
				if (a.getWavePath() != null && a.getWavePath().length() > 0) {
					answerSoundPath = a.getWavePath();
				}
				break;
			}
		}

		return correct;
	}

	/**
	 * Disable any possibility of playing the sound.
	 */
	protected void disableSpeaker(View listenImage, View speakerView) {
		if (listenImage != null) {
			listenImage.setOnTouchListener(null);
		}
		speakerView.clearAnimation();
		speakerView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Update the layout when moving to the next question.
	 */
	protected void onNextQuestionAvailable() {
		disableSpeaker(questionImage, answerSpeakerView);
		answered = false;
		correctlyAnswered = false;
	}

	/**
	 * The flag is set before checking, so the next click or editor action moves on instead of
	 * checking again.
	 */
	protected void processAnswer() {
		answered = true;

		correctlyAnswered = isAnswerCorrect(yourAnswerText.getText().toString());

		afterAnswerSelected(correctlyAnswered);

		updateAnswersUI();
		showSpeakerOnImage();
	}

	/**
	 * Add the listener to the next button.
	 *
	 * Before answering, a click checks the typed answer;
	 * after answering, it moves to the next question.
 	 */
	protected void prepareNextButton() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				nextButton.setClickable(false);

				if (answered == false) {
					processAnswer();
				} else {
					goToNextQuestion();
				}

				nextButton.setClickable(true);
			}
		});
	}

	/**
	 * Allowing to override the UI for layout which is in differ ways (for
	 * example --> simple layout /hasImagesLayout)
	 */
	protected void initSpecificUI() {

		setContentView(R.layout.activity_wpd);
		mainLayout = findViewById(R.id.wpd_mainLayout);
		questionImage = findViewById(R.id.wpd_question);
		answerSpeakerView = findViewById(R.id.wpd_speakerView);

		yourAnswerText = findViewById(R.id.wpd_yourAnswerText);
		yourAnswerText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the keyboard's default action run as well.
				if (answered == false) {
					processAnswer();
				}
				return false;
			}
		});
		
		correctAnswerLabel = findViewById(R.id.wpd_correctAnswerLabel);
		correctAnswerLabel.setTextColor(Color.GREEN);
		correctAnswerText = findViewById(R.id.wpd_correctAnswerText);
		correctAnswerText.setTextColor(Color.parseColor("#008000"));

		smileyImage = findViewById(R.id.wpd_smileyImage);

		resultText = findViewById(R.id.wpd_resultText);

		progressBar = findViewById(R.id.wpd_progress);

		nextButton = findViewById(R.id.wpd_nextButton);
	}

	/**
	 * Initialize the UI of the activity. Including the question image,
	 * answer text fields, result text view etc.
	 */
	protected void initUI() {
		// context is set before the views are bound. initSpecificUI is the override point for
		// other layouts and assigns the shared fields mainLayout, resultText, progressBar and
		// nextButton before super.initUI() runs.
		context = this;

		initSpecificUI();

		super.initUI();
	}

	protected void restoreSelectedDrill(Object data) {

		// Unwraps to the parent's Save; a null retained object passes null on.
		SaveWPD sw = (SaveWPD) data;
		Object save = null;
		if (sw != null) {
			save = sw.save;
		}

		super.restoreSelectedDrill(save);
	}

	protected void handleRetainedData(Object data) {

		// Without retained data the screen starts unanswered.
		SaveWPD sw = (SaveWPD) data;
		if (sw != null) {
			this.answered = sw.answered;
			this.correctlyAnswered = sw.correctlyAnswered;
			this.yourAnswerText.setText(sw.yourAnswerContent,
					TextView.BufferType.EDITABLE);

			super.handleRetainedData(sw.save);
		} else {
			this.answered = false;
			this.correctlyAnswered = false;

			super.handleRetainedData(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		final Save save = (Save) super.onRetainNonConfigurationInstance();
		SaveWPD wpd = new SaveWPD();
		wpd.save = save;
		wpd.answered = this.answered;
		wpd.correctlyAnswered = this.correctlyAnswered;
		// The typed text is kept so the recreated field shows it again.
		wpd.yourAnswerContent = this.yourAnswerText.getText().toString();

		return wpd;
	}
}

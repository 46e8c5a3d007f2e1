package com.torlelio.labs.et;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Word-order drill: the sentence's words start as buttons in the lower layout and are dragged into
 * the upper layout in order.
 */
public class WRDActivity extends QuestionActivity {

	private FlowLayout upperLayout;
	private ArrayList<String> upperLayoutWords = new ArrayList<String>();
	private ViewGroup multiLayout;
    private RandomLayout lowerLayout;
	private ArrayList<String> lowerLayoutWords = new ArrayList<String>();
	// Visible only when we need to indicate that something was wrong
	private ViewGroup wrongAnswerLayout;
	// TextView that labels the solutionText
	private TextView solutionLabelText;
	// TextView in which the correct sentence is shown
	private TextView solutionText;
	// Root of the smiley image view
	private ViewGroup wrongSmileyLayout;
	// ImageView for the wrong smiley face
	private ImageView wrongSmileyImage;
	// ImageView for the good smiley face
	private ImageView goodSmileyImage;
	// this question string after processing
	private String[] splittedWords;
	private String currentQuestionString;
	private boolean answersAccepted;

	// mark what is the total result after comparing all answers
	// to what user gave
	private boolean isAnswerCorrect;

	/**
	 * Retained across configuration changes; the word lists are read from the views at retain
	 * time.
	 */
	private static class SaveWRD {
		private Save save;
		private ArrayList<String> upperLayoutWords;
		private ArrayList<String> lowerLayoutWords;
		private boolean answersAccepted;
		private boolean isAnswerCorrect;
	}

	/**
	 * Initialize the UI of the activity.
	 * Including the word layouts, solution text views,
	 * result text view etc.
	 */
	@Override
	protected void initUI() {
		context = this;
		setContentView(R.layout.activity_wrd);

		mainLayout = findViewById(R.id.wrd_mainLayout);
		upperLayout = findViewById(R.id.wrd_upperLayout);
		multiLayout = findViewById(R.id.wrd_multiLayout);

		lowerLayout = findViewById(R.id.wrd_lowerLayout);
		wrongAnswerLayout = findViewById(R.id.wrd_wrongAnswerLayout);

		solutionLabelText = findViewById(R.id.wrd_solutionLabelText);
		solutionLabelText.setTextColor(Color.WHITE);
		solutionText = findViewById(R.id.wrd_solutionText);
		solutionText.setTextColor(Color.GREEN);
		wrongSmileyLayout = findViewById(R.id.wrd_wrongSmileyLayout);

		wrongSmileyImage = findViewById(R.id.wrd_wrongSmileyImage);
		goodSmileyImage = findViewById(R.id.wrd_goodSmileyImage);

		resultText = findViewById(R.id.wrd_resultText);

		progressBar = findViewById(R.id.wrd_progress);

		nextButton = findViewById(R.id.wrd_nextButton);

		super.initUI();
	}

	/**
	 * mainLayout must be a DraggableRelativeLayout, or the cast fails. The button ignores clicks
	 * so the layout handles dragging.
	 */
	public Button addButtonWithWord(String word, ViewGroup dropArea) {
		Button newButton = new Button(context, null, android.R.attr.buttonStyleSmall);
		newButton.setBackgroundResource(R.drawable.wrd_button_border);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		newButton.setLayoutParams(params);

		// Allow the parent to handle the click event
		newButton.setClickable(false);

		// Text size taken from the dimension resource
		newButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				MainActivity.getDimensionInDp(R.dimen.wrd_button_text, this));
		newButton.setTextColor(Color.WHITE);
		newButton.setText(word);
		newButton.setGravity(Gravity.CENTER);

		dropArea.addView(newButton);

		// Make buttons draggable
		((DraggableRelativeLayout) mainLayout).addDraggableView(newButton, dropArea);

		return newButton;
	}

	/**
	 * Complete when no Button is left in the lower layout; a question with no words counts as
	 * complete too.
	 */
	private boolean isAnswerComplete() {
		for (int i = 0; i < lowerLayout.getChildCount(); i++) {
			if (lowerLayout.getChildAt(i) instanceof Button)
				return false;
		}
		return true;
	}

	private String[] getSplittedWords(String questionString) {
		// Surround ',', '.', '?' and '!' with spaces so they become separate words.
		questionString = questionString.replaceAll("(,|\\.|\\?|!)", " $1 ");
		// Split by whitespace
		String[] splittedWords = questionString.split(" +");

		// Pad one- and two-letter words with spaces.
		for (int i = 0; i < splittedWords.length; i++) {
			if (splittedWords[i].length() == 1)
				splittedWords[i] = "  " + splittedWords[i] + "  ";
			else if (splittedWords[i].length() == 2)
				splittedWords[i] = " " + splittedWords[i] + " ";

		}

		return splittedWords;
	}

	protected void showQuestion(boolean nextQuestion) {
		upperLayout.removeAllViews();
		lowerLayout.removeAllViews();

		// Paired with shrinkMultiLayout in updateAnswersUI: each adds or removes the result text's
		// weight, e.g. 3 + 1 = 4 and back to 3. A second extend without a shrink keeps growing the
		// word area.
		extendMultiLayout();

		currentQuestionString = selectedDrill.getQuestions()[currentQuestion].getQuestion();
		splittedWords = getSplittedWords(currentQuestionString);

		// On a re-show after a configuration change the retained lists are used as they are.
		if (nextQuestion) {
			upperLayoutWords.clear();
			// Arrays.asList() returns a fixed-size list so we need to wrap it
			lowerLayoutWords = new ArrayList<String>(Arrays.asList(splittedWords));
			// Make all the new buttons drag(g)able
			((DraggableRelativeLayout) mainLayout).setDragEnabledState(true);
		}

		for (String word : upperLayoutWords) {
			addButtonWithWord(word, upperLayout);
		}

		// Sort words according to their length in descending order
		Collections.sort(lowerLayoutWords, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				if (s1 == null)
					return s2 == null ? 0 : 1;
				if (s2 == null)
					return -1;
				// Padding is trimmed, so "  I  " counts as length 1; nulls sort last.
				return ((Integer) s2.trim().length()).compareTo(s1.trim().length());
			}
		});

		for (String word : lowerLayoutWords) {
			addButtonWithWord(word, lowerLayout);
		}

		// Add words that are in neither list to the lower layout
		for (String word : splittedWords) {
			// Catches words missing from both retained lists; a word already present in either
			// list is not added again.
			if (upperLayoutWords.contains(word) || lowerLayoutWords.contains(word))
				continue;

			addButtonWithWord(word, lowerLayout);
		}

		((DraggableRelativeLayout) mainLayout).addMultiSwapDropZone(upperLayout);
		((DraggableRelativeLayout) mainLayout).setDefaultMultiDropZone(lowerLayout);
		lowerLayout.setVisibility(View.VISIBLE);

		wrongAnswerLayout.setVisibility(View.GONE);
		if (wrongSmileyImage != null)
			wrongSmileyImage.setImageDrawable(null);

		goodSmileyImage.setVisibility(View.GONE);
		goodSmileyImage.setImageDrawable(null);

		updateNextButton(NextButtonState.DISABLED);

		resultText.setText("");
	};

	private boolean checkAnswer(String[] correctAnswerWords) {
		View view;
		Button button;
		int correctAnswerCounter = 0;
		String buttonText;
		// Only visible buttons are compared, in order
		for (int i = 0; i < upperLayout.getChildCount(); ++i) {
			view = upperLayout.getChildAt(i);
			// Visible Buttons must match the words one by one and in order; hidden children are
			// skipped.
			if (view.getVisibility() == View.VISIBLE && view instanceof Button) {
				button = (Button) view;
				buttonText = button.getText().toString();

				// The length check keeps the index in range when more words are placed than
				// expected.
				if (correctAnswerCounter >= correctAnswerWords.length ||
						!correctAnswerWords[correctAnswerCounter].equals(buttonText)) {
					return false;
				}
				correctAnswerCounter++;
			}
		}
		return correctAnswerCounter == correctAnswerWords.length;
	}

	/**
	 * Update the layout when all answers are here.
	 */
	protected void updateAnswersUI() {
		if (answersAccepted == false) {
			return;
		}

		shrinkMultiLayout();

		// Prevent accidental changes
		((DraggableRelativeLayout) mainLayout).setDragEnabledState(false);

		// The question sentence itself is tried first, then each answer text split the same way.
		isAnswerCorrect = checkAnswer(splittedWords);
		if (isAnswerCorrect == false) {
			// It is not the exact same answer exactly. Need to search in the
			// various 'alternative' answers
			for (Answer a : selectedDrill.getQuestions()[currentQuestion].getAnswers()) {
				final String[] alternativeWords = getSplittedWords(a.getAnswer());
				isAnswerCorrect = checkAnswer(alternativeWords);
				if (isAnswerCorrect)
					break;
			}
		}

		// Lower words are removed once the answer is checked.
		lowerLayout.setVisibility(View.GONE);
		lowerLayout.removeAllViews();

		// Display the result message according to the correctness of the answer
		if (isAnswerCorrect) {
			showRandomSmileyImage("icons/smilies_good", goodSmileyImage);
		} else {
			solutionText.setText(currentQuestionString);
			if (wrongSmileyImage != null)
				showRandomSmileyImage("icons/smilies_wrong", wrongSmileyImage);

			wrongAnswerLayout.setVisibility(View.VISIBLE);
		}

		updateResultText(isAnswerCorrect);

		updateNextButton(NextButtonState.AFTER_ANSWERS_ACCEPTED);
	}

	/**
	 * Update the layout when moving to the next question.
	 */
	protected void onNextQuestionAvailable() {
		((DraggableRelativeLayout) mainLayout).clearContent();
		answersAccepted = false;
		isAnswerCorrect = false;

		upperLayoutWords.clear();
		lowerLayoutWords.clear();
	}

	/**
	 * Add the listener to the next button.
	 *
	 * After the answer was accepted, a click moves to the next question.
	 * Otherwise, when all words are placed, the answer is accepted and checked.
	 */
	protected void prepareNextButton() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextButton.setClickable(false);

				if (answersAccepted) {
					// We reached the answer stage --> proceed to next question
					goToNextQuestion();
				} else if (isAnswerComplete()) {
					// User did not accept his answers before.
					answersAccepted = true;
					// updateAnswersUI sets isAnswerCorrect, so it must run before the two calls
					// that read it. Nothing happens while a word is still in the lower layout.
					updateAnswersUI();
					afterAnswerSelected(isAnswerCorrect);
					updateResultText(isAnswerCorrect);
				}

				nextButton.setClickable(true);
			}
		});
	}

	private void extendMultiLayout() {
		float oldWeight = ((LinearLayout.LayoutParams)resultText.getLayoutParams()).weight;

		LinearLayout.LayoutParams multiLayoutParams = (LinearLayout.LayoutParams)multiLayout.getLayoutParams();
		multiLayoutParams.weight += oldWeight;
		multiLayout.setLayoutParams(multiLayoutParams);

		resultText.setVisibility(View.GONE);
	}

	private void shrinkMultiLayout() {
		float oldWeight = ((LinearLayout.LayoutParams)resultText.getLayoutParams()).weight;

		LinearLayout.LayoutParams multiLayoutParams = (LinearLayout.LayoutParams)multiLayout.getLayoutParams();
		multiLayoutParams.weight -= oldWeight;
		multiLayout.setLayoutParams(multiLayoutParams);

		resultText.setVisibility(View.VISIBLE);
	}

	protected void restoreSelectedDrill(Object data) {
		SaveWRD sw = (SaveWRD) data;
		Object save = null;
		if (sw != null) {
			save = sw.save;
		}

		super.restoreSelectedDrill(save);
	}

	protected void handleRetainedData(Object data) {
		SaveWRD sw = (SaveWRD) data;
		if (sw != null) {
			// The retained lists replace the fields and are the same objects the Save held.
			this.upperLayoutWords = sw.upperLayoutWords;
			this.lowerLayoutWords = sw.lowerLayoutWords;
			this.answersAccepted = sw.answersAccepted;
			this.isAnswerCorrect = sw.isAnswerCorrect;

			super.handleRetainedData(sw.save);
		} else {
			this.answersAccepted = false;
			this.isAnswerCorrect = false;

			super.handleRetainedData(null);
		}
	}

	@Override
	protected void prepareAnswersList() {
		// We dont have answer list in this layout
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Smilies can be turned off in preferences; only the wrong-answer smiley area is hidden
		// here.
		if (wrongSmileyLayout != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean allowSmilies = prefs.getBoolean("preferences_smilies", true);
			if (allowSmilies == false) {
				wrongSmileyLayout.setVisibility(View.GONE);
			}
		}

		// Restore the next button state when all words are already placed
		if (this.isAnswerComplete() == true) {
			// The restored flags decide which state the next button shows after recreation.
			if (this.answersAccepted)
				updateNextButton(NextButtonState.AFTER_ANSWERS_ACCEPTED);
			else
				updateNextButton(NextButtonState.BEFORE_ANSWERS_ACCEPTED);
		}

		((DraggableRelativeLayout) mainLayout).setOnChangeListener(new DraggableRelativeLayout.onChangeListener() {
			@Override
			public void onGrabCompleted(View v, ViewGroup dropZone) {
				// Can't know yet if the answer is complete
				updateNextButton(NextButtonState.DISABLED);
			}

			@Override
			public void onDropCompleted(View v, ViewGroup dropPlace) {
				// We must check at each change if the answer is 'complete'
				// To know how next button should behave.
				if (isAnswerComplete() == true)
					updateNextButton(NextButtonState.BEFORE_ANSWERS_ACCEPTED);
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The lists are rebuilt from what the views show, so a restored screen places each word
		// where it was.
		upperLayoutWords.clear();
		for (int i = 0; i < upperLayout.getChildCount(); ++i) {
			final View child = upperLayout.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child instanceof Button) {
				final Button b = (Button) child;
				final String existingWord = b.getText().toString();
				upperLayoutWords.add(existingWord);
			}
		}
		lowerLayoutWords.clear();
		for (int i = 0; i < lowerLayout.getChildCount(); ++i) {
			final View child = lowerLayout.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child instanceof Button) {
				final Button b = (Button) child;
				final String existingWord = b.getText().toString();
				lowerLayoutWords.add(existingWord);
			}
		}

		// A word that is still being dragged goes back to the lower words
		final View draggedView = ((DraggableRelativeLayout) mainLayout).getDraggedView();
		if (draggedView != null) {
			final String draggedWord = ((Button)draggedView).getText().toString();
			lowerLayoutWords.add(draggedWord);
		}

		final Save save = (Save) super.onRetainNonConfigurationInstance();
		SaveWRD wrd = new SaveWRD();
		wrd.save = save;
		wrd.upperLayoutWords = this.upperLayoutWords;
		wrd.lowerLayoutWords = this.lowerLayoutWords;
		wrd.answersAccepted = this.answersAccepted;
		wrd.isAnswerCorrect = this.isAnswerCorrect;

		return wrd;
	}
}

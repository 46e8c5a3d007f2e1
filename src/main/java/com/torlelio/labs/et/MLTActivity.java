/*
 * Question screen for text-only questions: initUI inflates its layout and binds the shared
 * QuestionActivity fields to its views, and beforeShowQuestion puts the current question's text in
 * the question view.
 */
package com.torlelio.labs.et;

import android.os.Bundle;

public class MLTActivity extends QuestionActivity {

	private TextFitTextView questionText;

	@Override
	protected void beforeShowQuestion(boolean fadeIn) {
		questionText.setText(selectedDrill.getQuestions()[currentQuestion]
				.getQuestion());
	}

	@Override
	protected void initUI() {
		context = this;
		setContentView(R.layout.activity_mlt);

		mainLayout = findViewById(R.id.mlt_mainLayout);

		questionText = findViewById(R.id.mlt_question);
		questionText.setMaxSize(MainActivity.getDimensionInSp(R.dimen.question_question_text_max, this));
		answersList = findViewById(R.id.mlt_answersList);
		resultText = findViewById(R.id.mlt_resultText);
		progressBar = findViewById(R.id.mlt_progress);
		nextButton = findViewById(R.id.mlt_nextButton);

		// Called last, after every shared view field has been assigned.
		super.initUI();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

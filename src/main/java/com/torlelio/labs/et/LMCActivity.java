/*
 * Question screen whose questions are read aloud. When a question is shown with fadeIn, its sound
 * plays. When that sound finishes, the speaker icon appears, and until an answer is chosen a tap
 * on the question text replays it. The two playback fields are static, so their values outlive a
 * single activity instance; handleRetainedData uses this to reattach the completion listener if
 * the question sound was still playing.
 */
package com.torlelio.labs.et;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

// questions come with sounds
public class LMCActivity extends QuestionActivity {
	
	private static int questionSoundStarted = 0; // 0 - idle, 1 - question sound playing
	
	private static int soundRepeatState = 0; // -1 - disabled, 0 - enabled, 1 - playing
	
	private TextFitTextView questionText;
	
	private ImageView speakerView;
	
	@Override
	protected void beforeShowQuestion(boolean fadeIn) {
		questionText.setText(selectedDrill.getQuestions()[currentQuestion].getQuestion());
	}
	
	private void setQuestionPlayerListener() {
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				questionSoundStarted = 0;
				// The listener removes itself, so only the question sound's completion shows the
				// speaker and sets the repeat state back to enabled.
				LMCActivity.this.player.setOnCompletionListener(null);
				LMCActivity.this.player.reset();
				soundRepeatState = 0;
				LMCActivity.this.speakerView.setVisibility(View.VISIBLE);
				speakerView.startAnimation(startAnimation);
			}
		});
	}
	
	@Override
	protected void afterShowQuestion(boolean fadeIn) {
		if(fadeIn) {
			// Plays only when fadeIn is true; the flag is set so a recreated activity knows to
			// reattach the listener.
			playSound(selectedDrill.getQuestions()[currentQuestion].getWavePath(), false);
			questionSoundStarted = 1;
			setQuestionPlayerListener();
		}
	}
	
	@Override
	protected void afterAnswerSelected(boolean correct) {
		// disable listener for completing the reading question
		player.setOnCompletionListener(null);
		questionSoundStarted = 0;
		super.afterAnswerSelected(correct);
	}
	
	@Override
	protected void goToNextQuestion() {
		// Replay stays disabled and the speaker hidden until the next question's sound completes.
		soundRepeatState = -1;
		super.goToNextQuestion();
		speakerView.clearAnimation();
		speakerView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void initUI() {
		context = this;
		setContentView(R.layout.activity_lmc);
		
		mainLayout = findViewById(R.id.lmc_mainLayout);
		
		questionText = findViewById(R.id.lmc_question);
		questionText.setMaxSize(MainActivity.getDimensionInSp(R.dimen.question_question_text_max, this));
		speakerView = findViewById(R.id.lmc_speakerView);
		
		answersList = findViewById(R.id.lmc_answersList);
		resultText = findViewById(R.id.lmc_resultText);
		progressBar = findViewById(R.id.lmc_progress);
		nextButton = findViewById(R.id.lmc_nextButton);
		
		startAnimation = getSpeakerStartAnimation(speakerView);
		
		questionText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Replays only before an answer is chosen (selectedAnswerPosition -1) and while
				// replay is enabled; state 1 blocks further taps until it is set back to 0.
				if(selectedAnswerPosition == -1 && soundRepeatState == 0) {
					soundRepeatState = 1;
					playSound(selectedDrill.getQuestions()[currentQuestion].getWavePath(), true);
				}
				// The touch is always consumed, even when nothing plays.
				return true;
			}
		});
		
		super.initUI();
	}
	
	@Override
	protected void handleRetainedData(Object data) {
		super.handleRetainedData(data);
		if(data == null) {
			// Without retained data, replay stays disabled until a question sound completes.
			soundRepeatState = -1;
		}
		// The question sound was marked playing when the previous instance went away, so this
		// instance needs the completion listener again.
		if(questionSoundStarted == 1) {
			setQuestionPlayerListener();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

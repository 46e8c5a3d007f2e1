/*
 * Drill question screen that shows a picture for each question and, once an answer is chosen, lets
 * the user tap that picture to hear the answer sound. It fills in QuestionActivity's hooks. initUI
 * binds this layout's views and then runs the shared setup, and beforeShowQuestion loads the
 * picture. updateAnswersUI and afterAnswerSelected arm the tap listener and animate the speaker
 * icon, and onNextQuestionAvailable clears both before the next question. The picture is read from
 * the bundled assets first and from getResourceFIS when no asset exists at that path.
 */
package com.torlelio.labs.et;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MPDActivity extends QuestionActivity {

    private ImageView questionImage;
    private ImageView speakerView;

    @Override
    protected void beforeShowQuestion(boolean withAnimation) {
        // Show the question image
        String questionImagePath = "img/" +
                selectedDrill.getQuestions()[currentQuestion].getPicturePath();
        // The picture path is "img/" plus the current question's picture path, and the
        // try-with-resources block closes the asset stream after decoding.
        try (InputStream is = getAssets().open(questionImagePath)) {
            questionImage.setImageDrawable(
                    Drawable.createFromStream(is, null));
        } catch (IOException e) {
            // An IOException from the asset lookup means no bundled picture exists at that path,
            // so the same path is tried through getResourceFIS.
            try {
                FileInputStream fis = getResourceFIS(questionImagePath);
                // A null stream means neither source has the picture, so the image view keeps
                // whatever drawable it already had.
                if (fis == null) {
                    Log.d("MPD", "No such picture found: " + questionImagePath);
                } else {
                    questionImage.setImageDrawable(Drawable.createFromStream(fis, null));
                    fis.close();
                }
            } catch (Exception f) {
                Log.d("MPDActivity", f.getMessage());
            }
        }
    }

    private void enableSpeaker() {
        // Enable speaker sound
        if ((answerSoundPath != null) && (answerSoundPath.length() != 0)) {
            // stopAllSounds runs before playSound so a repeated tap restarts the answer sound
            // instead of layering it over the one still playing.
            questionImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    stopAllSounds();
                    playSound(answerSoundPath, true);
                    // Returning false leaves the touch event unconsumed.
                    return false;
                }
            });
        }
    }

    private void showSpeakerOnImage() {
        // Show the speaker
        if ((answerSoundPath != null) && (answerSoundPath.length() != 0)) {
            // The speaker is made visible and animated only when an answer sound path is set and
            // not empty, the same condition used in enableSpeaker.
            Animation animation = getSpeakerStartAnimation(speakerView);
            speakerView.setVisibility(View.VISIBLE);
            speakerView.startAnimation(animation);
        }
    }

    @Override
    protected void afterAnswerSelected(boolean isCorrect) {
        super.afterAnswerSelected(isCorrect);
        showSpeakerOnImage();
    }

    @Override
    protected void updateAnswersUI() {
        // A selected position of -1 means no answer has been chosen yet, so the tap-to-hear
        // listener is attached only after a selection.
        if (selectedAnswerPosition != -1) {
            enableSpeaker();
        }
        super.updateAnswersUI();
    }

    @Override
    protected void onNextQuestionAvailable() {
        // The listener and the speaker icon are cleared so the previous answer's sound cannot be
        // replayed on the next question's picture.
        questionImage.setOnTouchListener(null);
        speakerView.clearAnimation();
        speakerView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initUI() {
        // Common UI logic
        context = this;
        setContentView(R.layout.activity_mpd);
        mainLayout = findViewById(R.id.mpd_mainLayout);
        questionImage = findViewById(R.id.mpd_question);
        speakerView = findViewById(R.id.mpd_speakerView);
        answersList = findViewById(R.id.mpd_answersList);
        resultText = findViewById(R.id.mpd_resultText);
        progressBar = findViewById(R.id.mpd_progress);
        nextButton = findViewById(R.id.mpd_nextButton);

        // The shared fields are assigned first, so they are already set when super.initUI runs.
        super.initUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

/*
 * Runs a fill-in-the-gap question. Each ":::n:::" marker in the question text becomes a Spinner
 * whose choices come from the answer with ID n, split on ";", with the first entry as the correct
 * one. The text around the markers becomes one TextView per word, and the spinners are added in
 * between to textLayout. The first press of the next button grades every gap and colors its
 * spinner, and the second press moves on. The gaps with their selections, answersChosen and
 * wrongAnswers are carried across configuration changes in SaveSTM, which wraps the base class's
 * Save.
 */
package com.torlelio.labs.et;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class STMActivity extends QuestionActivity {
    private FlowLayout textLayout;
    private ArrayList<Gap> gaps;
    private ArrayList<Spinner> spinners;
    private boolean answersChosen;
    private int wrongAnswers;

    /**
     * Holds one marker's choices, its correct answer and the user's pick. The pick survives a
     * redraw with regenerateSpinners false, so the spinner can be set back to it.
     */
    private static class Gap
    {
        public Gap(ArrayList<String> answersList, String correctAnswer)
        {
            this.answersList = answersList;
            this.correctAnswer = correctAnswer;
        }

        private ArrayList<String> answersList;
        private String correctAnswer;
        private String selectedAnswer;
    }

    @Override
    protected void showQuestion(boolean regenerateSpinners) {
        textLayout.removeAllViews();

        if (regenerateSpinners) {
            gaps = new ArrayList<>();
            String pattern = ":::([0-9]+?):::";
            Matcher matcher = Pattern.compile(pattern).matcher(selectedDrill.getQuestions()[currentQuestion].getQuestion());
            while (matcher.find()) {
                int ansId = Integer.parseInt(matcher.group(1));
                // Looks up the answer whose ID matches the marker. If none matches, no Gap is
                // added for that marker, and later gaps then pair with earlier spinners.
                for (int i = 0; i < selectedDrill.getQuestions()[currentQuestion].getAnswers().length; i++) {
                    if (selectedDrill.getQuestions()[currentQuestion].getAnswers()[i].getAnswerID() == ansId) {
                        String[] answers = selectedDrill.getQuestions()[currentQuestion].getAnswers()[i].getAnswer().split(";");
                        // Example: "cat;dog;bird" makes "cat" the correct answer. The three are
                        // shuffled and " " is put first, so each spinner starts on a blank entry.
                        String correctAnswer = answers[0];
                        ArrayList<String> choices = new ArrayList<>(Arrays.asList(answers));
                        Collections.shuffle(choices);
                        choices.add(0, " ");
                        gaps.add(new Gap(choices, correctAnswer));
                        break;
                    }
                }
            }
        }

        spinners = new ArrayList<>();
        int gap = 0;
        // Splitting on the same pattern gives the text between markers, and a spinner follows each
        // piece while gaps remain. Example: ":::1::: away" gives "" and " away", so a single-space
        // TextView comes first, then the spinner. Java's split drops trailing empty pieces.
        String[] pieces = selectedDrill.getQuestions()[currentQuestion].getQuestion().split(":::([0-9]+?):::");
        for (String piece: pieces)
        {
            // Each word, including empty strings left by repeated spaces, becomes its own TextView
            // with a trailing space.
            String[] words = piece.split(" ");
            for (int i = 0; i < words.length; i++)
            {
                TextView textView = new TextView(context);
                textView.setTextSize(20.0f);
                textView.setText(words[i] + " ");
                textLayout.addView(textView);
            }

            if (gaps.size() > gap) {
                Spinner spinner = new Spinner(context);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, gaps.get(gap).answersList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return super.getView(position, convertView, parent);
                    }
                };
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);

                final Gap currentGap = gaps.get(gap);
                // Puts back an earlier pick after a redraw by finding its position in the
                // adapter's list.
                if (currentGap.selectedAnswer != null)
                    spinner.setSelection(dataAdapter.getPosition(currentGap.selectedAnswer));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Stores the chosen text, including the blank " " entry, which never
                        // matches a non-blank correct answer.
                        currentGap.selectedAnswer = (String)parent.getItemAtPosition(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                spinners.add(spinner);
                textLayout.addView(spinner);
                gap++;
            }
        }

        // Only the button image changes here; the button stays clickable.
        nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_disable));
        resultText.setText("");
    }

    @Override
    protected void updateAnswersUI() {
        // Grading results are shown only after the first press of the next button.
        if (!answersChosen)
            return;

        wrongAnswers = 0;
        for (int i = 0; i < gaps.size(); i++)
        {
            spinners.get(i).setEnabled(false);

            // Spinner i is compared with gap i by text. A gap left on the blank entry counts as
            // wrong.
            if (((String)spinners.get(i).getSelectedItem()).equals(gaps.get(i).correctAnswer))
                spinners.get(i).setBackgroundColor(Color.GREEN);
            else {
                wrongAnswers++;
                spinners.get(i).setBackgroundColor(Color.RED);
            }
        }

        updateResultText(wrongAnswers == 0);

        nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_enable));
    }

    @Override
    protected void prepareAnswersList() {
        //no-op
    }

    private final static int ROW_HEIGHT = 40;
    @Override
    protected void initUI() {
        context = this;
        setContentView(R.layout.activity_stm);

        mainLayout = findViewById(R.id.stm_mainLayout);
        textLayout = findViewById(R.id.stm_textLayout);
        resultText = findViewById(R.id.stm_resultText);
        progressBar = findViewById(R.id.stm_progress);

        nextButton = findViewById(R.id.stm_nextButton);

        super.initUI();
    }

    @Override
    protected void onNextQuestionAvailable() {
        answersChosen = false;
        wrongAnswers = 0;
    }

    @Override
    protected void prepareNextButton() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click handling is turned off while this runs and turned back on at the end.
                nextButton.setClickable(false);

                if (answersChosen)
                    goToNextQuestion();
                else
                {
                    boolean correctAnswer;

                    answersChosen = true;
                    updateAnswersUI();
                    // wrongAnswers has just been recomputed by updateAnswersUI, so it must be read
                    // after that call.
                    correctAnswer = wrongAnswers == 0;
                    afterAnswerSelected(correctAnswer);

                    // Both branches show the same description; only the text color differs.
                    if (correctAnswer) {
                        resultText.setTextColor(Color.GREEN);
                        resultText.setText(resultSound.getDescription());
                    }
                    else {
                        resultText.setTextColor(Color.RED);
                        resultText.setText(resultSound.getDescription());
                    }
                }

                nextButton.setClickable(true);
            }
        });
    }

    @Override
    protected void restoreSelectedDrill(Object retained) {
        // Unwraps the base class's Save from SaveSTM and passes null through when nothing was
        // retained.
        SaveSTM data = (SaveSTM) retained;
        super.restoreSelectedDrill(data != null ? data.save : null);
    }

    @Override
    protected void handleRetainedData(Object retained) {
        SaveSTM data = (SaveSTM) retained;

        if (data != null) {
            // The restored gaps keep each gap's choices and the user's picks.
            this.gaps = data.gaps;
            this.answersChosen = data.answersChosen;
            this.wrongAnswers = data.wrongAnswers;
            super.handleRetainedData(data.save);
        }
        else {

            // gaps is not reset here.
            this.answersChosen = false;
            this.wrongAnswers = 0;

            super.handleRetainedData(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Wraps the base Save with this screen's state. The gaps list is passed by reference,
        // picks included.
        Save save = (Save) super.onRetainNonConfigurationInstance();
        SaveSTM data = new SaveSTM();
        data.save = save;

        data.gaps = gaps;
        data.answersChosen = answersChosen;
        data.wrongAnswers = wrongAnswers;

        return data;
    }

    private static class SaveSTM {
        private Save save;

        private ArrayList<Gap> gaps;
        private boolean answersChosen;
        private int wrongAnswers;
    }

}

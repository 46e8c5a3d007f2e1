/*
 * Holds one drill's metadata and its questions, and tracks which question indices are still
 * unanswered and how many were answered correctly. setQuestions must run before the
 * question-tracking methods, as it creates the unanswered list with every index and resets the
 * score and the split flag. Answers are marked done by index, and getRandomWrongAnsweredQuestion
 * draws from the indices left until areAllQuestionsAnswered turns true.
 */
package com.torlelio.labs.et;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Drill {

    public final static int DRILL_FREE = 1;

    public final static int DRILL_NOT_FREE = 0;

    public static final int MODE_LEARN = 0;

    public static final int MODE_TEST = 1;

    /**
     * Identyfikator lokalny
     */
    private int drillID;

    /**
     * Identyfikator lokalny kursu, do ktorego nalezy to zadanie
     */
    private int courseID;

    private String typeName;
    private Instruction instruction;
    private boolean completed;
    private int difficulty;
    private String description;

    private int free;

    private int testMark;

    private Question[] questions;

    private HashMap<String, String> descriptions;

    private int score;

    /**
     * Starts at 0, which equals MODE_LEARN, until setMode is called.
     */
    private int mode;

    /**
     * Question indices not yet marked completed; null until setQuestions runs.
     */
    private List<Integer> incompletedQuestions;

    /**
     * Guards decompressAnswers so answers are split only once per question set.
     */
    private boolean answersDecompressed = false;

    public Drill(int drillID, int courseID, String typeName,
                 String description, Instruction instruction, int score,
                 boolean completed, int difficulty, int free, int testMark,
                 HashMap<String, String> descriptions) {
        this.drillID = drillID;
        this.courseID = courseID;
        this.typeName = typeName;
        this.description = description;
        this.instruction = instruction;
        this.completed = completed;
        this.difficulty = difficulty;
        this.free = free;
        this.testMark = testMark;
        this.descriptions = descriptions;
    }

    public int getDrillID() {
        return drillID;
    }

    public int getCourseID() {
        return courseID;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getDescription() {
        return description;
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public void setQuestions(Question[] questions) {
        this.questions = questions;
        this.incompletedQuestions = new ArrayList<Integer>();
        for (int i = 0; i < questions.length; i++)
            this.incompletedQuestions.add(i);
        this.score = 0;
        this.answersDecompressed = false;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted() {
        this.completed = true;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getFree() {
        return free;
    }

    public int getTestMark() {
        return testMark;
    }

    public void setTestMark(int newTestMark) {
        this.testMark = newTestMark;
    }

    public String getLocalizedDescription(String language) {
        String key = "Description" + language;
        // Looks up "Description" plus the language code and falls back to the plain "Description"
        // key; the result is null if neither is present.
        String locDesc = this.descriptions.get(key);
        if (locDesc == null)
            locDesc = this.descriptions.get("Description");
        return locDesc;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getScore() {
        return score;
    }

    /**
     * Rozdziela odpowiedz pierwszego Answer kazdego pytania, zapisana
     * jako jeden string oddzielony trzema dwukropkami, na osobne odpowiedzi.
     */
    public void decompressAnswers() {

        if (answersDecompressed)
            return;

        if (this.questions == null)
            return;

        for (Question question : this.questions) {
            // An answer of "cat:::dog:::bird" with correct answer "2" becomes three answers
            // numbered 1 to 3, where only answer 2 keeps the wave path and all keep the picture
            // path; text without the separator yields a single answer.
            String originalAnswer = question.getAnswers()[0].getAnswer();
            String[] compressedAnswers = originalAnswer.split(":::");
            Answer[] answers = new Answer[compressedAnswers.length];

            for (int i = 0; i < answers.length; i++) {
                // The correct answer must parse as an integer, else NumberFormatException stops
                // the loop with earlier questions already replaced and the flag still false.
                int correctNum = Integer.parseInt(question.getCorrectAnswer());
                if (correctNum == (i + 1)) {
                    answers[i] = new Answer(i + 1, compressedAnswers[i],
                            question.getAnswers()[0].getWavePath(),
                            question.getAnswers()[0].getPicturePath());
                } else {
                    answers[i] = new Answer(i + 1, compressedAnswers[i], null,
                            question.getAnswers()[0].getPicturePath());
                }
            }

            question.setAnswers(answers);

        }

        this.answersDecompressed = true;
    }

    /**
     * Zaznacza pytanie jako rozwi¹zane. Przy jego pomocy mo¿na wyeliminowaæ
     * pytanie z zadania i nie uwzglêdniaæ go przy ponownych losowaniach
     * pytañ bazuj¹cych na funkcji getRandomWrongAnsweredQuestion.
     *
     * @param index numer zadania, które chcemy zaznaczyæ jako rozwi¹zane
     */
    public void markQuestionAsCompleted(int index) {
        // Removes by value through Integer.valueOf, not by list position; an index already removed
        // leaves the list unchanged.
        this.incompletedQuestions.remove(Integer.valueOf(index));
    }

    public void markQuestionAsCompleted(int index, boolean correct) {
        this.markQuestionAsCompleted(index);
        // The score rises on each call with correct true, even for an index already completed.
        if (correct)
            this.score++;
    }

    public int getRandomWrongAnsweredQuestion() {

        int size = this.incompletedQuestions.size();
        if (size == 0)
            return -1;

        // Picks a random position and returns the index stored there: with [0, 3, 5] left and
        // Math.random() giving 0.7, 0.7 * 3 = 2.1 truncates to 2 and question 5 is returned.
        return this.incompletedQuestions.get( //losowa liczba z przedzia³u <0, this.incompletedQuestions.size())
                (int) (Math.random() * size));

    }

    public boolean areAllQuestionsAnswered() {
        // Also true right after setQuestions with an empty array.
        if (this.incompletedQuestions.size() == 0)
            return true;
        else
            return false;
    }

}

package com.torlelio.labs.et;

/**
 * A drill's question with its answers. The answers may be replaced once, when a drill unpacks
 * the choices of its first answer row (Drill.decompressAnswers).
 */
public class Question {
    public Question(int questionID,
                    String question,
                    String correctAnswer,
                    Answer[] answers,
                    String wavePath,
                    String picturePath){
        this.questionID = questionID;
        this.question = question;
        this.correctAnswer = correctAnswer;
        this.answers = answers;
        this.wavePath = wavePath;
        this.picturePath = picturePath;
    }

    private int questionID;
    public int getQuestionID(){
        return questionID;
    }

    private String question;
    public String getQuestion(){
        return question;
    }

    private String correctAnswer;
    /**
     * The number of the right answer, as text.
     */
    public String getCorrectAnswer(){
        return correctAnswer;
    }

    private Answer[] answers;
    public Answer[] getAnswers(){
        return answers;
    }

    public void setAnswers(Answer[] answers){
        this.answers = answers;
    }

    private String wavePath;
    public String getWavePath(){
        return wavePath;
    }

    private String picturePath;
    public String getPicturePath(){
        return picturePath;
    }
}

package com.torlelio.labs.et;

///Ответ на вопрос
public class Answer {
    /**
     * Fields are set only here and have no setters; nothing is checked, so any string may be null.
     */
    public Answer(int answerID,
                  String answer,
                  String wavePath,
                  String picturePath){
        this.answerID = answerID;
        this.answer = answer;
        this.wavePath = wavePath;
        this.picturePath = picturePath;
    }

    private int answerID;
    ///ID ответа
    public int getAnswerID(){
        return answerID;
    }

    private String answer;
    ///Текст ответа
    public String getAnswer(){
        return answer;
    }

    private String wavePath;
    ///Путь к .wav-файлу ответа
    public String getWavePath(){
        return wavePath;
    }

    private String picturePath;
    ///Путь к картинке с ответом
    public String getPicturePath(){
        return picturePath;
    }
}

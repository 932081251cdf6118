package com.dm.mmc;

import com.dm.mms.entity.BeanListItem;

/**
 * One frequently asked question: the question is the row shown and spoken, the answer is opened
 * in ContentShowActivity when the row is clicked.
 */
public class CommonProblemItem extends BeanListItem {

    private String question;

    private String answer;

    public CommonProblemItem() {
    }

    public CommonProblemItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    @Override
    public String getItem() {
        return question;
    }
}

package com.Sky.AR.object;

import java.util.ArrayList;
import java.util.List;

/**
 * One survey question with its answers. answer is the chosen answer's id, "" while none is
 * chosen; it is screen state, never read from JSON.
 */
public class SurveyModel {
    private String question;
    private List<AnswerModel> answers = new ArrayList<>();

    private transient String answer = "";

    public String getQuestion() {
        return question;
    }

    public List<AnswerModel> getAnswers() {
        return answers;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public static class AnswerModel {
        private String id;
        private String ans;

        public String getId() {
            return id;
        }

        public String getAns() {
            return ans;
        }
    }
}

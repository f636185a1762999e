/*
 * Gson model for a question list response, where the "question_list" array becomes a list of
 * QuestionList entries. Each entry holds one multiple-choice question with an optional image, four
 * option strings and the answer. The nine annotated fields are filled from JSON. The attempt flag,
 * right/wrong flag and given answer have no annotation, so they stay false, false and null unless
 * the JSON has keys with those exact names or code sets them. That lets the parsed objects carry a
 * user's progress through the quiz.
 */
package com.mimemex.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuestionListResponse {

    /**
     * Non-static inner class, so each instance keeps a hidden reference to an enclosing
     * QuestionListResponse; Gson fills its fields directly by reflection and does not call these
     * setters.
     */
    public class QuestionList {

        /**
         * The JSON key is "tqq_quiz_id" even though the field and its accessors use the tqq_id
         * name.
         */
        @SerializedName("tqq_quiz_id")
        private String tqq_id;
        @SerializedName("tqq_question")
        private String tqq_question;
        @SerializedName("file_type")
        private String file_type;
        @SerializedName("tqq_question_image")
        private String tqq_question_image;
        @SerializedName("tqq_option_1")
        private String tqq_option_1;
        @SerializedName("tqq_option_2")
        private String tqq_option_2;
        @SerializedName("tqq_option_3")
        private String tqq_option_3;
        @SerializedName("tqq_option_4")
        private String tqq_option_4;
        /**
         * The answer arrives as a plain string, and nothing here ties it to one of the four option
         * fields, so any check against givenAnswer must use the same form the server sends.
         */
        @SerializedName("tqq_answer")
        private String tqq_answer;

        /**
         * Local state, not annotated for the server's keys; after parsing these default to false,
         * false and null.
         */
        private boolean isAttempt;
        private boolean rightWrong;
        private String givenAnswer;

        public String getTqq_id() {
            return tqq_id;
        }

        public void setTqq_id(String tqq_id) {
            this.tqq_id = tqq_id;
        }

        public String getTqq_question() {
            return tqq_question;
        }

        public void setTqq_question(String tqq_question) {
            this.tqq_question = tqq_question;
        }

        public String getFile_type() {
            return file_type;
        }

        public void setFile_type(String file_type) {
            this.file_type = file_type;
        }

        public String getTqq_question_image() {
            return tqq_question_image;
        }

        public void setTqq_question_image(String tqq_question_image) {
            this.tqq_question_image = tqq_question_image;
        }

        public String getTqq_option_1() {
            return tqq_option_1;
        }

        public void setTqq_option_1(String tqq_option_1) {
            this.tqq_option_1 = tqq_option_1;
        }

        public String getTqq_option_2() {
            return tqq_option_2;
        }

        public void setTqq_option_2(String tqq_option_2) {
            this.tqq_option_2 = tqq_option_2;
        }

        public String getTqq_option_3() {
            return tqq_option_3;
        }

        public void setTqq_option_3(String tqq_option_3) {
            this.tqq_option_3 = tqq_option_3;
        }

        public String getTqq_option_4() {
            return tqq_option_4;
        }

        public void setTqq_option_4(String tqq_option_4) {
            this.tqq_option_4 = tqq_option_4;
        }

        public String getTqq_answer() {
            return tqq_answer;
        }

        public void setTqq_answer(String tqq_answer) {
            this.tqq_answer = tqq_answer;
        }

        public boolean isAttempt() {
            return isAttempt;
        }

        /**
         * Named setAttempt to pair with the boolean getter isAttempt.
         */
        public void setAttempt(boolean attempt) {
            isAttempt = attempt;
        }

        public String getGivenAnswer() {
            return givenAnswer;
        }

        public void setGivenAnswer(String givenAnswer) {
            this.givenAnswer = givenAnswer;
        }

        public boolean isRightWrong() {
            return rightWrong;
        }

        public void setRightWrong(boolean rightWrong) {
            this.rightWrong = rightWrong;
        }
    }

    /**
     * Stays null if the response has no "question_list" key, so check it before iterating.
     */
    @SerializedName("question_list")
    private List<QuestionList> questionList;

    public List<QuestionList> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<QuestionList> questionList) {
        this.questionList = questionList;
    }
}

/*
 * Gson model for a quiz list response, where the "quiz_list" array becomes QuizList entries that
 * each describe one quiz. Each entry holds the quiz's id, title, amounts, reward per question,
 * timing, number of questions to show, and hot and play flags. Every value is kept as a String
 * exactly as the JSON gives it, so amounts, times and counts must be converted before arithmetic
 * and flags compared as text. Both classes implement Serializable, so a parsed list or a single
 * quiz can go through Java serialization, for example as an Intent extra.
 */
package com.mimemex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class QuizListResponse implements Serializable{

    /**
     * Non-static inner class, so it keeps a hidden reference to its enclosing QuizListResponse.
     * Serializing one QuizList therefore also serializes that whole response, which works only
     * because the outer class is Serializable too.
     */
    public class QuizList implements Serializable{
        @SerializedName("tq_id")
        private String tq_id;
        @SerializedName("tq_title")
        private String tq_title;
        @SerializedName("tq_amount")
        private String tq_amount;
        /**
         * Amount fields are strings; a missing key leaves null, which fails any numeric parse such
         * as Double.parseDouble.
         */
        @SerializedName("tq_reward_amount")
        private String tq_reward_amount;
        @SerializedName("tq_reward_amount_per_question")
        private String tq_reward_amount_per_question;
        @SerializedName("tq_total_time")
        private String tq_total_time;
        /**
         * Held as text like every other field; turning it into a count, e.g. "10" into 10, needs
         * Integer.parseInt, which throws on null or non-digit input.
         */
        @SerializedName("tq_no_question_display")
        private String tq_no_question_display;
        @SerializedName("tq_per_que_time")
        private String tq_per_que_time;
        @SerializedName("tq_total_duration")
        private String tq_total_duration;
        /**
         * Flags come as strings whose meaning depends on the server's values, so compare them as
         * text rather than treating them as booleans.
         */
        @SerializedName("tq_is_hot")
        private String tq_is_hot;
        @SerializedName("tq_is_play")
        private String tq_is_play;

        public String getTq_id() {
            return tq_id;
        }

        public void setTq_id(String tq_id) {
            this.tq_id = tq_id;
        }

        public String getTq_title() {
            return tq_title;
        }

        public void setTq_title(String tq_title) {
            this.tq_title = tq_title;
        }

        public String getTq_amount() {
            return tq_amount;
        }

        public void setTq_amount(String tq_amount) {
            this.tq_amount = tq_amount;
        }

        public String getTq_reward_amount() {
            return tq_reward_amount;
        }

        public void setTq_reward_amount(String tq_reward_amount) {
            this.tq_reward_amount = tq_reward_amount;
        }

        public String getTq_reward_amount_per_question() {
            return tq_reward_amount_per_question;
        }

        public void setTq_reward_amount_per_question(String tq_reward_amount_per_question) {
            this.tq_reward_amount_per_question = tq_reward_amount_per_question;
        }

        public String getTq_total_time() {
            return tq_total_time;
        }

        public void setTq_total_time(String tq_total_time) {
            this.tq_total_time = tq_total_time;
        }

        public String getTq_no_question_display() {
            return tq_no_question_display;
        }

        public void setTq_no_question_display(String tq_no_question_display) {
            this.tq_no_question_display = tq_no_question_display;
        }

        public String getTq_per_que_time() {
            return tq_per_que_time;
        }

        public void setTq_per_que_time(String tq_per_que_time) {
            this.tq_per_que_time = tq_per_que_time;
        }

        public String getTq_total_duration() {
            return tq_total_duration;
        }

        public void setTq_total_duration(String tq_total_duration) {
            this.tq_total_duration = tq_total_duration;
        }

        public String getTq_is_hot() {
            return tq_is_hot;
        }

        public void setTq_is_hot(String tq_is_hot) {
            this.tq_is_hot = tq_is_hot;
        }

        public String getTq_is_play() {
            return tq_is_play;
        }

        public void setTq_is_play(String tq_is_play) {
            this.tq_is_play = tq_is_play;
        }
    }

    /**
     * Null when the response lacks "quiz_list"; the getter returns the list itself, so changes
     * made through it alter this response.
     */
    @SerializedName("quiz_list")
    private List<QuizList> quizLists;

    public List<QuizList> getQuizLists() {
        return quizLists;
    }

    public void setQuizLists(List<QuizList> quizLists) {
        this.quizLists = quizLists;
    }
}

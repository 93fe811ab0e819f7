/*
 * Models a quiz with its options and per-option answer counts, read from an org.json or a Gson
 * object, and builds the server requests to get, find and create quizzes and to add an option.
 * Both constructors first read the scalar fields, then build the option list, then fold the
 * results array into it by matching quizOptionID, so the results pass needs the options already
 * built. Requests put the action, token and ids in the query and any text in the POST body, and
 * hand them to the given DefAPI's delegate receiver. Two quizzes are equal when quizID and
 * activityID match.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Quiz extends AbstractModel {

    private int quizID;
    private int activityID;
    private String text;
    private boolean answered;
    private int personAnswer;
    /**
     * Null after the no-argument constructor until it is set; both parsing constructors start it
     * as an empty list filled in array order.
     */
    private List<Option> optionList;

    public Quiz() {}

    /**
     * hasAnswered is parsed as an integer and only 1 counts as answered, so 0, 2 or -1 all give
     * false. quizID, activityID and personAnswer throw NumberFormatException if getWithEH yields a
     * non-numeric string.
     */
    public Quiz(JSONObject quiz) {

        this.quizID         =  Integer.parseInt(getWithEH(quiz, "quizID"));
        this.activityID     =  Integer.parseInt(getWithEH(quiz, "activityID"));
        this.text           =  getWithEH(quiz, "text");
        this.answered       =  Integer.parseInt(getWithEH(quiz, "hasAnswered")) == 1;
        this.personAnswer   =  Integer.parseInt(getWithEH(quiz, "personAnswer"));
        this.optionList     =  new ArrayList<Option>();

        // getJSONArray throws JSONException for a missing key rather than returning null, so a
        // missing options array also skips the results pass, and a missing text or image ends the
        // loop before that option is added. NumberFormatException is not caught here and escapes
        // the constructor.
        try {
            //OPTIONS LOOP
            if (quiz.getJSONArray("options") != null) {
                for (int i = 0; i < quiz.getJSONArray("options").length(); i++) {
                    Option option   =  new Option();
                    option.optionID =  Integer.parseInt(quiz.getJSONArray("options").getJSONObject(i).getString("quizOptionID"));
                    option.text     = quiz.getJSONArray("options").getJSONObject(i).getString("text");
                    option.image    = quiz.getJSONArray("options").getJSONObject(i).getString("image");
                    optionList.add(option);
                }
            }

            //RESULTS LOOP
            if (quiz.getJSONArray("results") != null) {
                for (int i = 0; i < quiz.getJSONArray("results").length(); i++) {
                    JSONObject result = quiz.getJSONArray("results").getJSONObject(i);
                    // Linear search per result: a result whose quizOptionID matches no option is
                    // ignored, and options with no result keep count 0. With options 5 and 7 and
                    // results [{quizOptionID 7, count 3}], option 7 gets 3 and option 5 stays at
                    // 0.
                    for (int j = 0; j < optionList.size(); j++) {
                        if (optionList.get(j).optionID == Integer.parseInt(result.getString("quizOptionID"))) {
                            optionList.get(j).count = Integer.parseInt(result.getString("count"));
                            break;
                        }
                    }
                }
            }
        }catch(JSONException ex){
            // missing options or results keep what was read so far
        }
    }

    /**
     * Gson counterpart with no try block: getAsJsonArray returns null for an absent key, so a
     * missing options or results array just skips that pass, while a missing member inside an
     * element throws out of the constructor.
     */
    public Quiz(JsonObject quiz) {

        this.quizID         =  Integer.parseInt(getWithEH(quiz, "quizID"));
        this.activityID     =  Integer.parseInt(getWithEH(quiz, "activityID"));
        this.text           =  getWithEH(quiz, "text");
        this.answered       =  Integer.parseInt(getWithEH(quiz, "hasAnswered")) == 1;
        this.personAnswer   =  Integer.parseInt(getWithEH(quiz, "personAnswer"));
        this.optionList     =  new ArrayList<Option>();

        //OPTIONS LOOP
        if (quiz.getAsJsonArray("options") != null) {
            for (int i = 0; i < quiz.getAsJsonArray("options").size(); i++) {
                Option option   =  new Option();
                option.optionID =  Integer.parseInt(quiz.getAsJsonArray("options").get(i).getAsJsonObject().get("quizOptionID").getAsString());
                option.text     = quiz.getAsJsonArray("options").get(i).getAsJsonObject().get("text").getAsString();
                option.image    = quiz.getAsJsonArray("options").get(i).getAsJsonObject().get("image").getAsString();
                optionList.add(option);
            }
        }

        //RESULTS LOOP
        if (quiz.getAsJsonArray("results") != null) {
            for (int i = 0; i < quiz.getAsJsonArray("results").size(); i++) {
                JsonObject result = quiz.getAsJsonArray("results").get(i).getAsJsonObject();
                for (int j = 0; j < optionList.size(); j++) {
                    if (optionList.get(j).optionID == Integer.parseInt(result.get("quizOptionID").getAsString())) {
                        optionList.get(j).count = Integer.parseInt(result.get("count").getAsString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Static requests need only ids; the second newRequest argument is 0 for quiz.get and 1 for
     * find, create and quiz.option.create.
     */
    public static void get(String tokenID, String quizID,
                           DefAPI defRequest){

        HttpClientHelper httpClient = new HttpClientHelper(DefAPI.HOST);

        //GET PARAMS
        httpClient.addParamForGet("action", "quiz.get");
        httpClient.addParamForGet("tokenID", tokenID);
        httpClient.addParamForGet("quizID", quizID);

        defRequest.newRequest(httpClient, 0,
                defRequest.getDelegateReceiver());

    }

    public static void find(String tokenID, String activityID,
                            DefAPI defRequest){

        HttpClientHelper httpClient = new HttpClientHelper(DefAPI.HOST);

        //GET PARAMS
        httpClient.addParamForGet("action", "quiz.find");
        httpClient.addParamForGet("tokenID", tokenID);
        httpClient.addParamForGet("activityID", activityID);

        defRequest.newRequest(httpClient, 1,
                defRequest.getDelegateReceiver());

    }

    public static void create(String tokenID, String activityID, String text,
                              DefAPI defRequest){

        HttpClientHelper httpClient = new HttpClientHelper(DefAPI.HOST);

        //GET PARAMS
        httpClient.addParamForGet("action", "quiz.create");
        httpClient.addParamForGet("tokenID", tokenID);
        httpClient.addParamForGet("activityID", activityID);

        //POST PARAMS
        httpClient.addParamForPost("text", text);

        defRequest.newRequest(httpClient, 1,
                defRequest.getDelegateReceiver());
    }

    /**
     * Adds an option to this quiz, so it sends the instance's quizID and needs that id set.
     */
    public void addAnswer(String tokenID, String text,
                          DefAPI defRequest){

        HttpClientHelper httpClient = new HttpClientHelper(DefAPI.HOST);

        //GET PARAMS
        httpClient.addParamForGet("action", "quiz.option.create");
        httpClient.addParamForGet("tokenID", tokenID);
        httpClient.addParamForGet("quizID", String.valueOf(getQuizID()));

        //POST PARAMS
        httpClient.addParamForPost("text", text);

        defRequest.newRequest(httpClient, 1,
                defRequest.getDelegateReceiver());
    }

    public int getQuizID() {
        return quizID;
    }

    public void setQuizID(int quizID) {
        this.quizID = quizID;
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean hasAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public int getPersonAnswer() {
        return personAnswer;
    }

    public void setPersonAnswer(int personAnswer) {
        this.personAnswer = personAnswer;
    }

    public List<Option> getOptionList() {
        return optionList;
    }

    public void setOptionList(List<Option> optionList) {
        this.optionList = optionList;
    }


    /**
     * Plain mutable holder; count starts at 0 and is only filled from a matching results entry.
     */
    public static class Option {
        public int optionID;
        public int count;
        public String text;
        public String image;
    }

    /**
     * Equality uses only quizID and activityID, so two reads of the same quiz with different text
     * or counts compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Quiz)) return false;

        Quiz quiz = (Quiz) o;

        if (quizID != quiz.quizID) return false;
        return activityID == quiz.activityID;

    }

    /**
     * Combines the same two fields as equals, so equal quizzes share a hash; quizID 4 and
     * activityID 9 give 31 * 4 + 9 = 133.
     */
    @Override
    public int hashCode() {
        int result = quizID;
        result = 31 * result + activityID;
        return result;
    }

}

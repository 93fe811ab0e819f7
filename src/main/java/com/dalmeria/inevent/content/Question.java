/*
 * Models one question record read from either an org.json or a Gson object, and builds the server
 * requests that create, approve, disapprove and remove questions. Each request goes to DefAPI.HOST
 * with the action name, the token and ids as query parameters and any text as a POST parameter. It
 * is then handed to the given DefAPI together with that DefAPI's own delegate receiver. create is
 * static because it needs only the activity id, while the edit and remove calls use this
 * instance's questionID, so they need a Question read or set with a real id.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class Question extends AbstractModel{

    /**
     * questionID and date are primitives, so a Question from the no-argument constructor reports 0
     * for both until they are set.
     */
    private int questionID;
    private String personID;
    private String name;
    private String headline;
    private String image;
    private String text;
    private String votes;
    private String upvoted;
    private String approved;
    private long date;

    public Question(){}

    /**
     * questionID and date go through Integer.parseInt and Long.parseLong, so a value from
     * getWithEH that is not a plain whole number, such as 12.0 or an empty string, throws
     * NumberFormatException and no Question is built. votes, upvoted and approved are kept as
     * strings.
     */
    public Question(JSONObject question){
        this.questionID     =  Integer.parseInt(getWithEH(question, "questionID"));
        this.personID       =  getWithEH(question, "personID");
        this.name           =  getWithEH(question, "name");
        this.image          =  getWithEH(question, "image");
        this.headline       =  getWithEH(question, "headline");
        this.text           =  getWithEH(question, "text");
        this.votes          =  getWithEH(question, "votes");
        this.upvoted        =  getWithEH(question, "upvoted");
        this.approved       =  getWithEH(question, "approved");
        this.date           =  Long.parseLong(getWithEH(question, "date"));
    }

    /**
     * Gson counterpart of the constructor above, reading the same keys with the same parsing
     * rules.
     */
    public Question(JsonObject question){
        this.questionID     =  Integer.parseInt(getWithEH(question, "questionID"));
        this.personID       =  getWithEH(question, "personID");
        this.name           =  getWithEH(question, "name");
        this.image          =  getWithEH(question, "image");
        this.headline       =  getWithEH(question, "headline");
        this.text           =  getWithEH(question, "text");
        this.votes          =  getWithEH(question, "votes");
        this.upvoted        =  getWithEH(question, "upvoted");
        this.approved       =  getWithEH(question, "approved");
        this.date           =  Long.parseLong(getWithEH(question, "date"));
    }

    /**
     * The second argument to newRequest is 1 here and in the edit calls and 0 in remove; the
     * response goes to the DefAPI's delegate receiver, not back to this method.
     */
    public static void create(String tokenID, String activityID, String text,
                              DefAPI defRequest){

        HttpClientHelper httpClient = new HttpClientHelper(DefAPI.HOST);

        //GET PARAMS
        httpClient.addParamForGet("action", "question.create");
        httpClient.addParamForGet("tokenID", tokenID);
        httpClient.addParamForGet("activityID", activityID);

        //POST PARAMS
        httpClient.addParamForPost("text", text);

        defRequest.newRequest(httpClient, 1,
                defRequest.getDelegateReceiver());

    }

    /**
     * Sends question.edit with key approved and POST value 1; disapprove sends the same request
     * with value 0, so only that string differs.
     */
    public void approve(String tokenID, DefAPI defRequest){

        HttpClientHelper httpClient = new HttpClientHelper(DefAPI.HOST);

        //GET PARAMS
        httpClient.addParamForGet("action", "question.edit");
        httpClient.addParamForGet("tokenID", tokenID);
        httpClient.addParamForGet("questionID", String.valueOf(getQuestionID()));
        httpClient.addParamForGet("key", "approved");

        //POST PARAMS
        httpClient.addParamForPost("value", "1");

        defRequest.newRequest(httpClient, 1,
                defRequest.getDelegateReceiver());
    }

    public void disapprove(String tokenID, DefAPI defRequest){

        HttpClientHelper httpClient = new HttpClientHelper(DefAPI.HOST);

        //GET PARAMS
        httpClient.addParamForGet("action", "question.edit");
        httpClient.addParamForGet("tokenID", tokenID);
        httpClient.addParamForGet("questionID", String.valueOf(getQuestionID()));
        httpClient.addParamForGet("key", "approved");

        //POST PARAMS
        httpClient.addParamForPost("value", "0");

        defRequest.newRequest(httpClient, 1,
                defRequest.getDelegateReceiver());
    }

    /**
     * Sends question.remove with query parameters only and no POST body.
     */
    public void remove(String tokenID, DefAPI defRequest){

        HttpClientHelper httpClient = new HttpClientHelper(DefAPI.HOST);

        //GET PARAMS
        httpClient.addParamForGet("action", "question.remove");
        httpClient.addParamForGet("tokenID", tokenID);
        httpClient.addParamForGet("questionID", String.valueOf(getQuestionID()));

        defRequest.newRequest(httpClient, 0,
                defRequest.getDelegateReceiver());
    }

    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVotes() {
        return votes;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public String getUpvoted() {
        return upvoted;
    }

    public void setUpvoted(String upvoted) {
        this.upvoted = upvoted;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

}

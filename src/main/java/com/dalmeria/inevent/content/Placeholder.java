/*
 * Holds server-configurable label texts for activity buttons, app login fields and a sign-up form,
 * built either from a saved JSON string or from a list of per-key response records. The list
 * constructor keeps only recognised keys and writes them into the json field as a flat object
 * whose keys match what init reads, so that string can later rebuild the same labels through the
 * String constructor. refreshPlaceholder posts a load request on the default EventBus, and the two
 * onPlaceholderSave handlers turn a loaded response body into a new Placeholder and store it
 * through GlobalContents. Getters that take defText fall back to it when the label is null or
 * empty.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Placeholder {

    /**
     * No constructor fills eventID; it is only set through setEventID.
     */
    private Integer eventID;

    private String companyID;
    private String value;
    private String date;

    private String activityBindButton;
    private String activityDismissButton;
    private String activityNoVacancyButton;
    private String activityDetailsButton;


    private String appName;
    private String appUsername;
    private String appPassword;

    private Integer id;

    private String formCompany;
    private String formName;
    private String formEmail;
    private String formPassword;
    private String formUsername;
    private String formRole;


    /**
     * Flat JSON object of label keys, stored as given by the String constructor and setJson, or
     * rebuilt by the list constructor.
     */
    private String json;

    public Placeholder(){}

    /**
     * Parses json as an object and fills the fields through init; if parsing fails or the root is
     * not an object, the exception is printed and every field except json stays null, so the
     * defText getters return their defaults.
     */
    public Placeholder(String json){
        this.json = json;
        JsonObject jsonObject;
        try {
            jsonObject = new JsonParser().parse(json).getAsJsonObject();
            init(jsonObject);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Folds a list of records into one Placeholder; each record needs string members type, value,
     * companyID and date. A record {type: appName, value: Demo} sets appName to Demo and adds
     * appName: Demo to json, while a record with an unrecognised type changes no label and is left
     * out of json. An empty list leaves all labels null and json as {}.
     */
    public Placeholder(List<JsonResponse> jsonResponseList) {
        JsonObject jsonObj = new JsonObject();
        for(JsonResponse jsonResponse : jsonResponseList){
            JsonObject response = jsonResponse.self;
            response.get("type").getAsString();
            response.get("value").getAsString();
            // companyID and date are overwritten for each record, so they end up holding the last
            // record's values.
            this.companyID = response.get("companyID").getAsString();

            String type = response.get("type").getAsString();
            String value = response.get("value").getAsString();
            this.date = response.get("date").getAsString();

            // When translations exist, the value is replaced by AbstractModel.getTranslatedObject
            // over that array with the key value; any exception keeps the untranslated value.
            try {
                if (response.has("translations")) {
                    value = AbstractModel.getTranslatedObject((JsonArray) response.get("translations"), "value", value);
                }
            }catch (Exception ex ) {

            }
            // Only the recognised types below set this flag, and it decides whether the pair is
            // copied into json.
            boolean addToJson = false;
            switch (type){
                case "activityBindButton":
                    this.activityBindButton = value;
                    addToJson = true;
                    break;
                case "activityDismissButton":
                    this.activityDismissButton = value;
                    addToJson = true;
                    break;
                case "activityNoVacancyButton":
                    this.activityNoVacancyButton = value;
                    addToJson = true;
                    break;
                case "activityDetailsButton":
                    this.activityDetailsButton = value;
                    addToJson = true;
                    break;
                case "appName":
                    this.appName = value;
                    addToJson = true;
                    break;
                case "appUsername":
                    this.appUsername = value;
                    addToJson = true;
                    break;
                case "appPassword":
                    this.appPassword = value;
                    addToJson = true;
                    break;
                case "formCompany":
                    this.formCompany = value;
                    addToJson = true;
                    break;
                case "formName":
                    this.formName = value;
                    addToJson = true;
                    break;
                case "formEmail":
                    this.formEmail = value;
                    addToJson = true;
                    break;
                case "formPassword":
                    this.formPassword = value;
                    addToJson = true;
                    break;
                case "formUsername":
                    this.formUsername = value;
                    addToJson = true;
                    break;
                case "formRole":
                    this.formRole = value;
                    addToJson = true;
                    break;
            }

            // A repeated type replaces the earlier property, just as the last record also wins for
            // the field.
            if (addToJson) {
                jsonObj.addProperty(type,value);
            }

        }

        // companyID, value and date are not written here, so a Placeholder rebuilt from this
        // string through init gets empty strings for them.
        this.json = jsonObj.toString();
    }

    /**
     * A key that is missing or not readable as a string becomes an empty string rather than null,
     * so after a successful parse none of these fields is null.
     */
    private void init(JsonObject jsonObject){
        this.activityBindButton         = getJsonKeyWithoutException(jsonObject, "activityBindButton");
        this.activityDismissButton      = getJsonKeyWithoutException(jsonObject, "activityDismissButton");
        this.activityNoVacancyButton    = getJsonKeyWithoutException(jsonObject, "activityNoVacancyButton");
        this.activityDetailsButton      = getJsonKeyWithoutException(jsonObject, "activityDetailsButton");

        this.appName                    = getJsonKeyWithoutException(jsonObject, "appName");
        this.appUsername                = getJsonKeyWithoutException(jsonObject, "appUsername");
        this.appPassword                = getJsonKeyWithoutException(jsonObject, "appPassword");

        this.companyID                  = getJsonKeyWithoutException(jsonObject, "companyID");
        this.value                      = getJsonKeyWithoutException(jsonObject, "value");
        this.date                       = getJsonKeyWithoutException(jsonObject, "date");

        this.formUsername               = getJsonKeyWithoutException(jsonObject, "formUsername");
        this.formPassword               = getJsonKeyWithoutException(jsonObject, "formPassword");
        this.formEmail                  = getJsonKeyWithoutException(jsonObject, "formEmail");
        this.formName                   = getJsonKeyWithoutException(jsonObject, "formName");
        this.formCompany                = getJsonKeyWithoutException(jsonObject, "formCompany");
        this.formRole                   = getJsonKeyWithoutException(jsonObject, "formRole");
    }

    /**
     * A missing key makes get return null and the chained call throw; that case and any value
     * getAsString rejects, such as a JSON null or a nested object, are caught and mapped to an
     * empty string.
     */
    private String getJsonKeyWithoutException(JsonObject jsonObject, String s) {
        try{
            return jsonObject.get(s).getAsString();
        }catch (Exception ex ){

        }
        return "";
    }

    /**
     * Only posts a FindPlaceholdersEvent carrying the context, token and event id on the default
     * bus and returns at once; the loaded result arrives later as an event.
     */
    public static void refreshPlaceholder(String tokenID, Integer eventID, Context context){
        EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(context, tokenID, eventID));
    }

    /**
     * ASYNC mode runs the handler on an EventBus background thread, not the posting or main
     * thread, and it fires only for an instance registered on the bus. A null context ends the
     * handler without storing anything, since the result is stored with that context.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaceholderSave(EventService.PlaceholdersLoadedEvent event) {
        if (event.context == null) {
            return;
        }

        // A response without a body leaves the stored Placeholder unchanged.
        if (event.response.body() != null) {
            GlobalContents.setPlaceholder(new Placeholder(event.response.body()), event.context);
        }
    }

    /**
     * Same flow as the EventService handler, for loads reported through CompanyService.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaceholderSave(CompanyService.PlaceholdersLoadedEvent event) {
        if (event.context == null) {
            return;
        }

        if (event.response.body() != null) {
            GlobalContents.setPlaceholder(new Placeholder(event.response.body()), event.context);
        }
    }



    public Integer getEventID() {
        return eventID;
    }

    public void setEventID(Integer eventID) {
        this.eventID = eventID;
    }

    /**
     * Returns defText when the label is null, after a failed parse or when the list had no such
     * type, or empty, when the key was absent from a parsed string.
     */
    public String getActivityBindButton(String defText) {

        if(activityBindButton == null || activityBindButton.equals("")){
            return defText;
        } else {
            return activityBindButton;
        }
    }

    public void setActivityBindButton(String activityBindButton) {
        this.activityBindButton = activityBindButton;
    }

    public String getActivityDismissButton(String defText) {

        if(activityDismissButton == null || activityDismissButton.equals("")){
            return defText;
        } else {
            return activityDismissButton;
        }
    }

    public void setActivityDismissButton(String activityDismissButton) {
        this.activityDismissButton = activityDismissButton;
    }

    public String getActivityNoVacancyButton(String defText) {
        if(activityNoVacancyButton == null || activityNoVacancyButton.equals("")){
            return defText;
        } else {
            return activityNoVacancyButton;
        }
    }

    public void setActivityNoVacancyButton(String activityNoVacancyButton) {
        this.activityNoVacancyButton = activityNoVacancyButton;
    }

    public String getActivityDetailsButton(String defText) {

        if(activityDetailsButton == null || activityDetailsButton.equals("")){
            return defText;
        } else {
            return activityDetailsButton;
        }
    }

    public void setActivityDetailsButton(String activityDetailsButton) {
        this.activityDetailsButton = activityDetailsButton;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Unlike the button and form getters this one has no default, so it returns null after the
     * list constructor when no appName record was seen, and an empty string after init when the
     * key is missing.
     */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppUsername() {
        return appUsername;
    }

    public void setAppUsername(String appUsername) {
        this.appUsername = appUsername;
    }

    public String getAppPassword() {
        return appPassword;
    }

    public void setAppPassword(String appPassword) {
        this.appPassword = appPassword;
    }

    public String getFormCompanay(String defText) {
        if (formCompany == null || formCompany.equals("")) {
            return defText;
        } else {
            return formCompany;
        }
    }

    public void setFormCompany(String formCompany) {
        this.formCompany = formCompany;
    }

    public String getFormEmail(String defText) {
        if (formEmail == null || formEmail.equals("")) {
            return defText;
        } else {
            return formEmail;
        }
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormName(String defText) {
        if (formName == null || formName.equals("")) {
            return defText;
        } else {
            return formName;
        }
    }

    public void setFormEmail(String formEmail) {
        this.formEmail = formEmail;
    }

    public String getFormPassword(String defText) {
        if (formPassword == null || formPassword.equals("")) {
            return defText;
        } else {
            return formPassword;
        }
    }

    public void setFormPassword(String formPassword) {
        this.formPassword = formPassword;
    }

    public String getFormUsername(String defText) {
        if (formUsername == null || formUsername.equals("")) {
            return defText;
        } else {
            return formUsername;
        }
    }

    public void setFormUsername(String formUsername) {
        this.formUsername = formUsername;
    }

    public String getFormRole(String defText) {
        if (formRole == null || formRole.equals("")) {
            return defText;
        } else {
            return formRole;
        }
    }

    public void setFormRole(String formRole) {
        this.formRole = formRole;
    }

}

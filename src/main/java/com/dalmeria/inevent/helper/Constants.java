/*
 * Holds build-wide settings for this white-label app (company, API region and limit, database file
 * and config, presentation flags) and the integer codes other classes share for enrollment states,
 * message targets and request/result pairs.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;

public class Constants {

    /**
     * Unlike the rest, this is not final, so code can reassign it at runtime.
     */
    public static int COMPANY_ID = 148;

    public static final String API_REGION = "eu";
    public static final int API_LIMIT = 20;

    public static final boolean EXPORT_WHITELABEL = true;
    public static final String PACKAGE_NAME = "ventbundle.ventbundle";
    public static final int DATABASE_CONFIG = R.raw.orm_config;
    public static final String DATABASE_NAME = "ventbundle.ventbundle.db";

    public static final boolean LOGO_AS_BACKGROUND = true;

    public static final int VIDEO_PRESENTATION = 0;
    public static final boolean HAS_VIDEO_PRESENTATION = false;

    public static final boolean HAS_SPLASH_IMAGE = true;
    public static final boolean LIGHT = true;

    public static final boolean INITIAL_DEMO = true;

    public static final int EVENT_ID = -1;

    /**
     * Enrollment states: -1 not enrolled, 0 not approved, 1 approved.
     */
    public static final int ENROLLMENT_NOT_APPROVED = 0;
    public static final int ENROLLMENT_APPROVED = 1;
    public static final int ENROLLMENT_NOT_ENROLLED = -1;

    public static final int MESSAGE_EVENT = 0;
    public static final int MESSAGE_ACTIVITY = 1;
    public static final int MESSAGE_PERSON = 2;

    /**
     * Each FOR_ request code pairs with the FOR_..._OK result code below it, and FOR_ANSWER also
     * has a not-OK result.
     */
    public static final int FOR_REFRESH = 1;
    public static final int FOR_REFRESH_OK = 100;

    public static final int FOR_SELECTION_LECTURE = 2;
    public static final int FOR_SELECTION_LECTURE_OK = 101;

    public static final int FOR_SELECTION_PEOPLE = 3;
    public static final int FOR_SELECTION_PEOPLE_OK = 102;

    public static final int FOR_SEND_MESSAGE = 4;
    public static final int FOR_SEND_MESSAGE_OK = 103;

    public static final int FOR_LINKEDIN_LINKAGE = 5;
    public static final int FOR_LINKEDIN_LINKAGE_OK = 105;

    public static final int FOR_ANSWER = 6;
    public static final int FOR_ANSWER_OK = 106;
    public static final int FOR_ANSWER_NOT_OK = 107;

    public static final int IS_STAFF = 6;

    public static final int INTENT_UPLOAD_FOTOS_REQUEST = 91890;
}

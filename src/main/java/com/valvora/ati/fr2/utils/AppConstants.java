/*
 * Holds the app's fixed keys and codes, and chooses which of three endpoint sets the four mutable
 * base URL fields use. When the class loads, the static block reads the saved environment code
 * through SharedPrefsUtils if FRApp.getApp() is non-null, and otherwise stores -1. It then calls
 * initializeBaseURLs, which maps -1 to production, copies the matching set into the four fields
 * and lets a non-empty fr2.server system property replace all four. SELECTED_ENV and the four URL
 * fields are shared mutable static state, so code that changes SELECTED_ENV must call
 * initializeBaseURLs again for the URLs to follow.
 */
package com.valvora.ati.fr2.utils;

import android.util.Log;

/**
 * Final with a private constructor, so it is used only through its static members.
 */
public final class AppConstants {

    /*
    -----------------------------------------------------------------------------------------------
                                               Environment
    -----------------------------------------------------------------------------------------------
    */
    /**
     * Selected environment, loaded from shared preferences by the static block below
     */

    // STAGE: 999, QA: 998, PROD: 997
    public static int SELECTED_ENV;

    static {
        // Static initialization runs on first use of the class; when FRApp.getApp() returns null,
        // -1 marks the environment as unknown so initializeBaseURLs falls back to production.
        if (FRApp.getApp() != null) {
            Log.d("FROM CONSTANTS", "Initializing Constants in static block");
            SELECTED_ENV = SharedPrefsUtils.getSavedEnvFromPref(FRApp.getApp());
        } else {
            SELECTED_ENV = -1;
        }
        // This call comes before the declarations below in text order, which works because the
        // environment codes and URL strings it reads are compile-time constants. The four mutable
        // URL fields have no initializers, so nothing later in static initialization overwrites
        // what this call assigns; giving them an initializer would.
        initializeBaseURLs();
    }
    /**
     * These are the codes stored as the saved environment; any other value except -1 selects the
     * production URLs in initializeBaseURLs and is left in SELECTED_ENV unchanged.
     */
    public static final int STAGE_ENV = 999, QA_ENV = 998, PROD_ENV = 997;

    /*
    -----------------------------------------------------------------------------------------------
                                               App Constants
    -----------------------------------------------------------------------------------------------
    */
    // Db
    public static final String APP_DB_NAME = "ATI_Student_Learning.db";

    // Web Resource Application Id
    public static final int REQUEST_APPLICATION_ID = 1;

    // Web Resource Type Id
    public static final int RESOURCE_TYPE_ID = 2;

    // Resource Stage
    public static final int RESOURCE_STAGE = 4;

     // Institution Purchase Id
    public static final int INSTITUTION_PURCHASE_ID = 0;

    public static final String CHANNEL_ID = "ATI GO! Android app Notifications";

    public static final String TEST_ATTEMPT_ID = "TEST_ATTEMPT_ID";

    /**
     * Tells SharedPrefsUtils.getSavedDataFromPref which kind of value to read; callers then cast
     * the Object result to String or Boolean to match, as initializeAndGetUserModel does.
     */
    public enum APP_SHARED_PREF_DATA_TYPE {
        STRING, BOOLEAN
    }

   // Shared Prefs
    static final String APP_PREFS_FILE_NAME = "FR_2.0_App_Prefs";

    /**
     * Keys under which login details are saved and read back; initializeAndGetUserModel reads the
     * name, email, user id, org id, session and faculty-login keys.
     */
    public static final String APP_PREFS_FIRST_NAME_KEY = "FR_2.0_FIRST_NAME_KEY";
    public static final String APP_PREFS_LAST_NAME_KEY = "FR_2.0_LAST_NAME_KEY";
    public static final String APP_PREFS_EMAIL_KEY = "FR_2.0_EMAIL_KEY";
    public static final String APP_PREFS_USERNAME_KEY = "FR_2.0_USERNAME_KEY";
    public static final String APP_PREFS_PWD_KEY = "FR_2.0_PASSWORD_KEY";
    public static final String APP_PREFS_SELECTED_ENV = "FR_2.0_SELECTED_ENV";
    public static final String APP_PREFS_ROLE_ID_KEY = "FR_2.0_ROLE_ID_KEY";
    public static final String APP_PREFS_USERID_KEY = "FR_2.0_USERID_KEY";
    public static final String APP_PREFS_ORGID_KEY = "FR_2.0_ORGID_KEY";
    public static final String APP_PREFS_OP_READER_INITIALIZED = "FR_2.0_OP_READER_INITIALIZED";
    public static final String APP_PREFS_SESSION_KEY ="FR_2.0_SESSION_KEY";
    public static final String APP_PREFS_FACULTY_LOGIN_KEY = "FR_2.0_FACULTY_LOGIN_KEY";
    public static final String APP_PREFS_HIDE_HELP_LAYOUT = "FR_2.0_HIDE_HELP_LAYOUT";
    public static final String APP_PREFS_QUIZ_SESSION_KEY = "FR_2.0_QUIZ_SESSION_KEY";
    public static final String APP_PREFS_QUIZ_SECTIONS = "FR_2.0_QUIZ_SECTIONS";
    public static final String APP_PREFS_TERMS_ACCEPTED ="FR_2.0_TERMS_ACCEPTED";
    public static final String APP_PREFS_FINGERPRINT_AUTHENTICATED = "FR_2.0_FINGERPRINT_AUTHENTICATED";

    // Video tutorial Prefs
    public static final String APP_PREFS_VIDEO_PREFS = "VIDEO_TUTORIAL_PREFS";
    public static final String APP_PREFS_HAS_SEEN_VIDEO_TUTORIAL = "HAS_SEEN_VIDEO_TUTORIAL";

    /*
    -----------------------------------------------------------------------------------------------
                                        Base URL Constants
    -----------------------------------------------------------------------------------------------
    */
    public static final String STUDENT_PORTAL_BASE_URL_QA = "https://qa-app-student.atitesting.com/StudentPortal.svc/";
    public static final String STUDENT_PORTAL_BASE_URL_PROD = "https://app-student.atitesting.com/StudentPortal.svc/";
    public static final String STUDENT_PORTAL_BASE_URL_STAGE = "https://stage-app-student.atitesting.com/StudentPortal.svc/";

    public static final String ASSESSMENT_ENGINE_BASE_URL_QA = "https://qa-assessments.atitesting.com/api/";
    public static final String ASSESSMENT_ENGINE_BASE_URL_PROD = "https://assessments.atitesting.com/api/";
    public static final String ASSESSMENT_ENGINE_BASE_URL_STAGE = "https://stage-assessments.atitesting.com/api/";

    public static final String OPENPAGE_WEB_SERVICE_BASE_URL_QA = "https://qa-openpage-ops-focusedreview.atitesting.com/ops/api/1.0/";
    public static final String OPENPAGE_WEB_SERVICE_BASE_URL_PROD = "https://openpage-ops.atitesting.com/ops/api/1.0/";
    public static final String OPENPAGE_WEB_SERVICE_BASE_URL_STAGE = "https://stg-openpage-ops-focusedreview.atitesting.com/ops/api/1.0/";

    public static final String OPENPAGE_BASE_URL_QA = "https://qa-openpage-rp.atitesting.com/alt/public/templates/";
    public static final String OPENPAGE_BASE_URL_PROD = "https://openpage-rp.atitesting.com/alt/public/templates/";
    public static final String OPENPAGE_BASE_URL_STAGE = "https://stage-openpage-rp.atitesting.com/alt/public/templates/";

    /**
     * Every branch of initializeBaseURLs assigns all four, so none of them is null once class
     * initialization has finished.
     */
    public static String STUDENT_PORTAL_BASE_URL;
    public static String ASSESSMENT_ENGINE_BASE_URL;
    public static String OPENPAGE_WEB_SERVICE_BASE_URL;
    public static String OPENPAGE_BASE_URL;

    /*
    -----------------------------------------------------------------------------------------------
                                        Request Codes Constants
    -----------------------------------------------------------------------------------------------
    */
    public static final int START_QUIZ_ACTIVITY_REQ_CODE = 121;
    /**
     * All six request and result codes are distinct, so a receiver comparing codes can tell each
     * case apart.
     */
    public static final int START_FOCUSED_REVIEW_REQ_CODE = 123;
    public static final int QUIZ_COMPLETED_ACTIVITY_RESULT_CODE = 122;
    public static final int FOCUSED_REVIEW_TIME_SPENT_REQUEST_CODE = 124;
    public static final int QUIZ_TIME_SPENT_RESULT_CODE = 126;
    public static final int FOCUSED_REVIEW_TIME_SPENT_RESULT_CODE = 125;

    /*
    -----------------------------------------------------------------------------------------------
                                        Intent Constants
    -----------------------------------------------------------------------------------------------
    */
    public static final String INTENT_EXTRA_POST_STUDY_QUIZ_DATA = "POST_STUDY_QUIZ_DATA";
    public static final String INTENT_EXTRA_TEMPLATES_DATA_FOR_REVIEW = "TEMPLATES_DATA_FOR_REVIEW";
    public static final String INTENT_EXTRA_LOAD_REVIEW_TAB = "INTENT_EXTRA_LOAD_REVIEW_TAB";
    public static final String INTENT_EXTRA_CONTENT_DATA_FOR_REVIEW = "CONTENT_DATA_FOR_REVIEW";
    public static final String INTENT_EXTRA_VIDEO_DATA_FOR_REVIEW = "VIDEO_DATA_FOR_REVIEW";
    public static final String INTENT_EXTRA_TEST_ATTEMPT_ID_FOR_REVIEW = "TEST_ATTEMPT_ID_FOR_REVIEW";
    public static final String INTENT_EXTRA_CONTENT_AREA_ID_FOR_REVIEW = "CONTENT_AREA_ID_FOR_REVIEW";
    public static final String INTENT_EXTRA_FOCUSED_REVIEW_DATA_FOR_REVIEW = "FOCUSED_REVIEW_DATA_FOR_REVIEW";
    public static final String INTENT_EXTRA_OUTCOME_VIDEO_URL = "OUTCOME_VIDEO_URL";
    public static final String INTENT_EXTRA_ATTEMPT_TITLE = "INTENT_EXTRA_ATTEMPT_TITLE";
    public static final String INTENT_EXTRA_ASSESSMENT_DATA_FOR_TEST_ATTEMPT = "ASSESSMENT_DATA_FOR_TEST_ATTEMPT";

    /**
     * 499 is the code used here for a request that failed with no network; 401 and 403 carry their
     * standard HTTP meanings.
     */
    public static final int HTTP_NO_NETWORK_RESPONSE_CODE = 499;
    public static final int HTTP_ACCOUNT_LOCKED = 409;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_FORBIDDEN = 403;

    private AppConstants() {}

    /**
     * Public so it can run again after SELECTED_ENV changes; each call recomputes all four URLs
     * from scratch and applies the system property override again.
     */
    public static void initializeBaseURLs() {

        // Only -1 is rewritten. A saved value such as 0 keeps SELECTED_ENV at 0 but still takes
        // the default branch and gets the production URLs, while 998 gets the QA set.
        if (SELECTED_ENV == -1) {
            SELECTED_ENV = PROD_ENV;
        }
        switch (SELECTED_ENV) {

            case STAGE_ENV:
                STUDENT_PORTAL_BASE_URL = STUDENT_PORTAL_BASE_URL_STAGE;
                ASSESSMENT_ENGINE_BASE_URL = ASSESSMENT_ENGINE_BASE_URL_STAGE;
                OPENPAGE_BASE_URL = OPENPAGE_BASE_URL_STAGE;
                OPENPAGE_WEB_SERVICE_BASE_URL = OPENPAGE_WEB_SERVICE_BASE_URL_STAGE;
                break;

            case QA_ENV:
                STUDENT_PORTAL_BASE_URL = STUDENT_PORTAL_BASE_URL_QA;
                ASSESSMENT_ENGINE_BASE_URL = ASSESSMENT_ENGINE_BASE_URL_QA;
                OPENPAGE_BASE_URL = OPENPAGE_BASE_URL_QA;
                OPENPAGE_WEB_SERVICE_BASE_URL = OPENPAGE_WEB_SERVICE_BASE_URL_QA;
                break;

            default:
                STUDENT_PORTAL_BASE_URL = STUDENT_PORTAL_BASE_URL_PROD;
                ASSESSMENT_ENGINE_BASE_URL = ASSESSMENT_ENGINE_BASE_URL_PROD;
                OPENPAGE_BASE_URL = OPENPAGE_BASE_URL_PROD;
                OPENPAGE_WEB_SERVICE_BASE_URL = OPENPAGE_WEB_SERVICE_BASE_URL_PROD;
        }
        // The "fr2.server" system property (set by the start and the tests) points all four at a local server.
        String server = System.getProperty("fr2.server");
        // An empty property counts as unset. The value is used as a prefix, so server "X" gives
        // "X/StudentPortal.svc/", and a trailing slash in the value would give a double slash. The
        // assessments suffix adds an "/assessments" path segment, which the per-environment URLs
        // carry in their host names instead.
        if (server != null && !server.isEmpty()) {
            STUDENT_PORTAL_BASE_URL = server + "/StudentPortal.svc/";
            ASSESSMENT_ENGINE_BASE_URL = server + "/assessments/api/";
            OPENPAGE_WEB_SERVICE_BASE_URL = server + "/ops/api/1.0/";
            OPENPAGE_BASE_URL = server + "/alt/public/templates/";
        }
    }

}

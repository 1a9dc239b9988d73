/*
 * Holds shared static values: mostly key strings for settings such as base URLs, xAPI credentials,
 * advertising identifiers and the authentication mode, plus a widget prefix, an analytics switch,
 * an empty default and an integer version. None are final, so any code can change them at run
 * time.
 */
package com.taldatra.util;

public class AppConstants2 {
    public static String widgetPrefix = "WIDGET_SARAS";
    public static boolean analyticsEnabled = true;
    public static String defaultValue = "";
    public static String advertisingIdKey = "GAID";
    public static String advertisingIdFrKey = "GAID_FR";
    public static int version = 0;
    public static String organisationCodeKey = "organisationCode";
    public static String helpUrlKey = "helpUrl";
    public static String quizXapiBasePathKey = "QUIZ_XAPI_BASE_PATH";
    public static String baseUrlKey = "baseUrl";
    public static String serviceBasePathKey = "SERVICE_BASE_PATH";
    public static String xapiBaseUrlKey = "XAPI_BASE_URL";
    public static String xapiUsernameKey = "XAPI_USERNAME";
    public static String xapiPasswordKey = "XAPI_PASSWORD";
    public static String authenticationModeKey = "authenticationMode";
}

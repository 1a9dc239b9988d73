/*
 * Builds each remote end-point URL by appending a fixed path to one of four base URLs from
 * AppConstants: the student portal, the assessment engine, the open page web service and the open
 * page site. Student portal calls go through portal() and assessment engine calls through
 * engine(). The two open page methods use their base URLs directly.
 */
package com.valvora.ati.fr2.helpers;

import com.valvora.ati.fr2.utils.AppConstants;

/**
 * Absolute end-point URLs, built on each call from the base URLs of the selected environment, so
 * an environment switch applies to the next request.
 */
public final class URLHelper {

    /**
     * Only getLoginURL reads this, to choose the login end point.
     */
    public enum USER_ROLE {
        STUDENT, FACULTY
    }

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private URLHelper() {
    }

    /**
     * Plain concatenation with no separator added, so the base URL must already end with one.
     */
    private static String portal(String path) {
        return AppConstants.STUDENT_PORTAL_BASE_URL + path;
    }

    private static String engine(String path) {
        return AppConstants.ASSESSMENT_ENGINE_BASE_URL + path;
    }

    // Student portal

    public static String getLoginURL(USER_ROLE role) {
        // FACULTY picks AuthenticateFaculty; STUDENT and also null pick Authenticate, since the
        // comparison is by reference and cannot throw.
        return portal(role == USER_ROLE.FACULTY ? "AuthenticateFaculty" : "Authenticate");
    }

    public static String getLogoutURL() {
        return portal("LogOut");
    }

    public static String getAcceptedTermsOfUseURL() {
        return portal("AcceptedTermsOfUse");
    }

    public static String getForgotUsernameURL() {
        return portal("ForgotUsername");
    }

    public static String getForgotPasswordURL() {
        return portal("ForgotPassword");
    }

    public static String getAssessmentListURL() {
        return portal("GetLearningLoopItemsImprove");
    }

    public static String getAssessmentResultURL() {
        return portal("GetAssessmentResults");
    }

    public static String getDownloadPDFReportURL() {
        return portal("GetPDFReport");
    }

    public static String getDownloadScoreExplanationURL() {
        return portal("GetPDFPage");
    }

    public static String getStudyMaterialsURL() {
        return portal("GetStudyMaterials");
    }

    public static String getSyncRemediationSessionURL() {
        return portal("SyncRemediationSession");
    }

    public static String getSyncOpenPageURL() {
        return portal("SyncOpenPage");
    }

    public static String getOpenPageHeartbeatURL() {
        return portal("OpenPageHeartbeat");
    }

    public static String getAssessmentActivityURL() {
        return portal("AssessmentActivity");
    }

    public static String getSyncTestAttemptURL() {
        return portal("SyncTestAttempt");
    }

    public static String getCreateUserSessionDetailURL() {
        return portal("CreateUserSessionDetail");
    }

    public static String getSyncQuizStatusURL() {
        return portal("SyncTestStatus");
    }

    // Assessment engine

    public static String getSetUpSessionURL() {
        return engine("SetUpSession");
    }

    public static String getQuizDataURL() {
        return engine("GetQuizData");
    }

    public static String getSubmitQuizAnswerURL() {
        return engine("SubmitAnswer");
    }

    public static String getCompleteQuizURL() {
        return engine("CompleteQuiz");
    }

    public static String getStopQuizURL() {
        return engine("StopQuiz");
    }

    public static String getUpdateQuizStatusURL() {
        return engine("UpdateStatus");
    }

    public static String getWatermarkImagesURL(int testAttemptId) {
        // The attempt id becomes a path segment: 42 gives GetWatermarkImages/42 after the engine
        // base.
        return engine("GetWatermarkImages/" + testAttemptId);
    }

    // Open page

    public static String getOpenPageRemediationsURL() {
        return AppConstants.OPENPAGE_WEB_SERVICE_BASE_URL + "remediations";
    }

    /**
     * The file name is appended as given, with no URL encoding, so it must already be a valid path
     * segment.
     */
    public static String downloadTemplatePDF(String pdfName) {
        return AppConstants.OPENPAGE_BASE_URL + pdfName;
    }
}

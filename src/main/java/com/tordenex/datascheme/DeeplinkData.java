/*
 * Holds the values read from a deeplink parameter object, whose keys match those DeeplinkHandler
 * puts into its JSON (screenName, bookId, isbn, recoveryCode, activateSuccess, deviceId, tablet).
 * populateFrom copies each field out of the JSONObject and keeps the object itself; screenName,
 * bookId and groupId can also be set directly. Getters return whatever was last stored, so before
 * populateFrom runs every field but screenName is null or false.
 */
package com.tordenex.datascheme;

import app.util.Constants;

import org.json.JSONObject;

/**
 *
 * Data Bean for Data Scheme URLs
 */
public class DeeplinkData{

    /**
     * Starts as an empty string, unlike the other string fields, which start null.
     */
    private String screenName = "";
    private String bookId;
    private JSONObject json;
    private String recoveryCode;
    private String spine;
    private String href;
    private String pageName;
    private boolean activateSuccess;
    private String userId;
    private String planId;
    private String subjectName;
    private String oneTimePassCode;
    private String deviceId;
    private boolean tablet;
    private String groupId;
    private String accessToken;

    private String isbn;
    public String getAccessToken(){
        return accessToken;
    }
    public String getIsbn() {
        return isbn;
    }
    public String getBookId(){
        return bookId;
    }
    public JSONObject getJson(){
        return json;
    }
    public String getDeviceId(){
        return deviceId;
    }
    public String getPageName(){
        return pageName;
    }
    public String getRecoveryCode(){
        return recoveryCode;
    }
    public String getPlanId(){return planId;}
    public String getSubjectName(){return subjectName;}
    public String getHref(){
        return href;
    }

    public String getSpine(){
        return spine;
    }
    public String getUserId(){return userId;}
    public String getScreenName(){return screenName;}
    public String getGroupId(){return groupId;}
    public String getOneTimePassCode(){return oneTimePassCode;}
    public boolean isActivateSuccess(){
        return activateSuccess;
    }
    public boolean isTablet(){
        return tablet;
    }

    public void setScreenName(String screenName){
        this.screenName = screenName;
    }
    public void setBookId(String bookId){this.bookId = bookId;}
    public void setGroupId(String groupId){this.groupId = groupId;}

    public void populateFrom(JSONObject j){
        try{
            // With a null argument json becomes null and every other field keeps its previous
            // value.
            this.json = j;
            if(json != null){

                try{
                    // getString throws when the user key is missing, so the catch falls back to
                    // userId, giving null if that is absent too.
                    userId = json.getString("user");
                }catch(Exception ex){
                    userId = json.optString("userId",null);
                }
                // optString without a fallback returns an empty string for a missing key, so
                // screenName, deviceId and groupId are never null after this call.
                screenName = json.optString("screenName");

                try{
                    bookId = json.getString(Constants.bookKey);
                }catch(Exception ex){
                    bookId = json.optString("bookId",null);
                }
                spine = json.optString("spine","");
                // href is filled from the anchor key.
                href = json.optString("anchor","");
                pageName = json.optString(Constants.positionKey,"");
                recoveryCode  = json.optString("recoveryCode",null);
                activateSuccess  = json.optBoolean("activateSuccess",false);
                accessToken = json.optString("accessToken", null);
                planId = json.optString("planId",null);
                subjectName  = json.optString("subjectName",null);
                deviceId = json.optString("deviceId");
                tablet = json.optBoolean("tablet");
                oneTimePassCode = json.optString("oneTimePassCode",null);
                groupId = json.optString("groupId");

                try{
                    // Same fallback pattern as bookId: the constant key first, then isbn, then
                    // null.
                    isbn = json.getString(Constants.bookIsbnKey);
                }catch(Exception ex){
                    isbn = json.optString("isbn",null);
                }
            }
        }catch(Exception ex){
            // Failures are only printed; fields set before the failure keep their new values.
            ex.printStackTrace();
        }
    }
}

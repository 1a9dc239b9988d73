/*
 * Turns the data URI of a DeeplinkingActivity into a JSONObject of parameters and hands it to a
 * DataSchemeMediator. Handling starts in b, which takes the activity from the notification body,
 * reads its intent URI and records whether it was launched from history; buildParams then
 * validates the URI, parses it in one of two formats and adds device id and tablet values.
 * routeToMediator either updates the mediator the facade already reports or passes a new one in. A
 * null or empty URI yields null parameters, which are still routed.
 */
package com.tordenex.datascheme.command;

import app.util.Constants;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import c.a.a.a.b.g;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.datascheme.mediator.DataSchemeMediator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Command that turns the deeplink URI into parameters for the data scheme mediator.
 *
 */
public class DeeplinkHandler extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {

    /**
     * Copied from the activity on each notification; DeeplinkingActivity clears the intent data
     * when launched from history, and this flag keeps that empty URI from raising the invalid-link
     * toast.
     */
    private boolean launchedFromHistory = false;
    private AppUtils utils;

    /**
     * Picks the screen to open from the parameters in the URI.
     */
    protected JSONObject buildScreenParams(String uriValue){
        JSONObject params = new JSONObject();
        String screenName = "bookshelf";
        // Matching is by substring anywhere in the text, keys or values alike; for example
        // bookId=42&page=7 gives book, recoveryCode=abc gives regenerate, and page=7 alone gives
        // bookshelf.
        if(!uriValue.contains(Constants.bookIsbnKey)
        &&!uriValue.contains("bookId")
        &&!uriValue.contains("isbn")
                ) {
            if(uriValue.contains("recoveryCode")) {
                screenName = "regenerate";
            }else if(uriValue.contains("activateSuccess")){
                screenName = "registration";
            }else{
                screenName = "bookshelf";
            }
        }else{
            screenName = "book";
        }
        try{
            params.put("screenName", screenName);
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return params;
    }

    /**
     * URIs containing "?#" carry their parameters as path segments after the hash.
     */
    protected JSONObject parseUri(String uriValue){
        if(uriValue.contains("?#")){
            return parseFragmentParams(uriValue);
        }else{
            return parseQueryParams(uriValue);
        }
    }

    protected boolean isValidUri(String uriValue){
        if(uriValue == null){
            return false;
        }
        if(uriValue.equals("")){
            return false;
        }
        return true;
    }

    protected JSONObject parseQueryParams(String uriValue){
        // Without a '?' indexOf gives -1, so the whole string is kept.
        uriValue = uriValue.substring(uriValue.indexOf("?")+1);
        String[] keys = uriValue.split("&");
        // The screen name goes in first, so a screenName pair in the query overwrites it.
        JSONObject params = buildScreenParams(uriValue);

        try{
            for(int i = 0;i<keys.length;i++){
                String k = keys[i];
                // Limit 2 keeps any further '=' inside the value; a pair without '=' maps its key
                // to an empty string, a repeated key keeps its last value, and only values are
                // URL-decoded, so bookId=42&page=7 gives bookId 42 and page 7.
                String[] kvp = k.split("=", 2);
                String value = "";
                if(kvp.length> 1){
                    value = Uri.decode(kvp[1]);
                }
                params.put(kvp[0],value);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return params;
    }

    // The first segment is the screen name, the following ones alternate key and value.
    protected JSONObject parseFragmentParams(String uriValue){
        uriValue = uriValue.substring(uriValue.indexOf("#")+1);
        String[] keys = uriValue.split("/");
        JSONObject params  = new JSONObject();

        String lastKey = "";
        int keysLength = keys.length;
        // split returns at least one element, so this branch always runs.
        if(keysLength>=1){
            try{
                params.put("screenName",keys[0]);
            }catch(Exception ex){
                ex.printStackTrace();
                return  params;
            }
        }

        try{
            for(int i = 1 ; i<keysLength;i++){
                // Odd indices are keys and even indices their values, so a trailing key without a
                // value is dropped.
                if((i %2) != 0){
                    lastKey = keys[i];
                }else{
                    params.put(lastKey,keys[i]);
                    lastKey = "";
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return params;
    }

    protected JSONObject buildParams(Activity activity,String uriValue){
        JSONObject params = null;
        if(isValidUri(uriValue)){
            params = parseUri(uriValue);
            // Relies on utils having been assigned in b before this call.
            String deviceId = utils.getAndroidId(activity);
            boolean isTablet = activity.getResources().getBoolean(R.bool.op2_isTablet);

            try{
                // These two entries overwrite any deviceId or tablet the URI itself carried.
                params.put("deviceId", deviceId);
                params.put("tablet", isTablet);
            }catch(JSONException ex){
                ex.printStackTrace();
            }

        }else{
            // A URI cleared by a launch from history produces no toast.
            if(!launchedFromHistory)
                showInvalidOperationMessage(activity);
        }
        return params;
    }

    @Override
    public void b(g notification) {
        DeeplinkingActivity activity = (DeeplinkingActivity)notification.getBody();
        Intent ii = activity.getIntent();
        Uri uri = ii.getData();
        launchedFromHistory = activity.isLaunchedFromHistory();
        String uriValue = null;
        if(uri != null){
            uriValue = uri.toString();
        }
        // Must be assigned before buildParams runs, since it calls utils.getAndroidId.
        utils = AppUtils.getInstance();
        // Params can be null here, and they are routed all the same.
        routeToMediator(activity, buildParams(activity, uriValue));
    }

    protected void showInvalidOperationMessage(Activity activity) {
        String msg = activity.getResources().getString(R.string.op2_DEEPLINKING_INVALID_OPERATION_MSG);
        if(msg != null){
            AppUtils.showToast(activity, msg, Toast.LENGTH_LONG);
        }
    }

    protected void routeToMediator(final DeeplinkingActivity activity,final JSONObject params){
        final c.a.a.a.c.b.a_2 facade = R0();
        // If facade.c returns true for the name, the object from facade.i is reused with its data
        // replaced and onRegister run again; otherwise a new DataSchemeMediator built from the
        // activity and params is passed to facade.a.
        if( facade.c("DataSchemeMediator")){
            DataSchemeMediator mediator = (DataSchemeMediator)facade.i("DataSchemeMediator");
            mediator.setJsonData(params);
            mediator.onRegister();
        }else{
            facade.a(new DataSchemeMediator(activity,params));
        }
    }

    @Override
    public void a(String name) { this.a_4 = name;}
}

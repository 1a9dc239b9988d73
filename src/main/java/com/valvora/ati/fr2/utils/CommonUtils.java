/*
 * Static helpers for input checks, unit conversion, HTML and Base64 text decoding, time
 * formatting, building the user model and request signing. decodeBase64String uses isBase64 to
 * decide whether to decode a Base64 payload before parsing it as HTML or to parse the input as
 * HTML directly. initializeAndGetUserModel reads saved login values through SharedPrefsUtils,
 * using the keys and data types from AppConstants, and copies them into a new UserDataModel.
 * getOpenPageSignature builds a base string with percentEncode over a sorted parameter map and
 * returns its HMAC in Base64.
 */
package com.valvora.ati.fr2.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.tordenex.main.model.UserDataModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to define common utility methods
 */
public final class CommonUtils {

    private CommonUtils() {
        /* cannot be instantialized */
    }

    public static boolean isEmailValid(String email) {
        String emailPattern = "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * Sizes the buffer from available() and fills it with one read, then decodes the bytes as
     * UTF-8; a missing asset makes open throw IOException to the caller.
     */
    public static String loadJSONFromAsset(Context ctx, String fileName) throws java.io.IOException {
        InputStream inputStream = ctx.getAssets().open(fileName);

        int size = inputStream.available();
        byte[] buffer = new byte[size];

        inputStream.read(buffer);

        inputStream.close();

        return new String(buffer, StandardCharsets.UTF_8);
    }

    /**
     * Returns false when the connectivity service or the active network is missing, and true while
     * a connection is still being set up.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (null != cm) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return isConnected;
    }

    /**
     * Divides by densityDpi over 160, so at 320 dpi the factor is 2 and 100 px becomes 50 dp.
     * convertDpToPixels uses the density field instead, so at density 2.0 it turns 10 dp into 20
     * px.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    public static float convertDpToPixels(Context ctx, float dp) {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static Spanned decodeBase64String(String data) {
        Spanned decodedSpan = null;
        String text;

        // Any text that matches the Base64 pattern is decoded rather than parsed directly, and
        // that includes a plain four-letter word such as "Test".
        if (isBase64(data) && data.length() % 4 == 0) {
            byte[] base64decode = Base64.decode(data, Base64.DEFAULT);
            text = new String(base64decode);

            // FROM_HTML_MODE_LEGACY needs API 24 (N); older versions use the single-argument
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                decodedSpan = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            } else {
                decodedSpan = Html.fromHtml(text);
            }
        }

        if (decodedSpan != null) {
            // Second pass parses the rendered text again, so markup that arrived entity-escaped,
            // such as "&lt;b&gt;", is rendered as well.
            decodedSpan = Html.fromHtml(decodedSpan.toString());
        } else {
            // Input that is not Base64 is parsed as HTML only once, without the second pass.
            decodedSpan = Html.fromHtml(data);
        }

        return decodedSpan;
    }

    /**
     * The final group is required, so an empty string fails, and "=" padding is accepted only in
     * the last four characters.
     */
    public static boolean isBase64(String data) {
        String base64Regex = "([A-Za-z0-9+/]{4})*" + "([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)";
        Pattern pattern = Pattern.compile(base64Regex);
        Matcher matcher = pattern.matcher(data);
        return matcher.matches();
    }

    public static Spanned decodeHtmlString(String data) {
        return Html.fromHtml(data);
    }

    /**
     * Recurses depth first, so every descendant of a ViewGroup ends up in the same enabled state.
     */
    public static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                setViewAndChildrenEnabled(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Below one hour it prints two fields, so 3599 gives "59:59". From 3600 seconds on it splits
     * out hours: 3725 is 62 minutes and 5 seconds, printed as "01:02:05".
     */
    public static String timeSpentInMinsAndSecs(long seconds) {
        long mins = seconds / 60;
        long sec = seconds % 60;

        if (mins < 60) {
            return String.format(Locale.US, "%02d:%02d", mins, sec);
        } else {
            long hrs = mins / 60;
            mins = mins % 60;
            return String.format(Locale.US, "%02d:%02d:%02d", hrs, mins, sec);
        }
    }

    /**
     * Always prints three fields and never wraps the hours: 45 gives "00:00:45" and 90000 gives
     * "25:00:00".
     */
    public static String timeSpentInHoursAndMinsAndSecs(long seconds) {
        long minutes, hours, sec;

        minutes = seconds / 60;
        hours = minutes / 60;
        minutes = minutes % 60;
        sec = seconds % 60;

        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, sec);
    }

    /**
     * A missing or false faculty flag gives role "2"; only true gives role "1".
     */
    public static UserDataModel initializeAndGetUserModel(Context context) {
        UserDataModel userModel = new UserDataModel();

        String fname = (String) SharedPrefsUtils.getSavedDataFromPref(context, AppConstants.APP_PREFS_FIRST_NAME_KEY,
                AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        String lname = (String) SharedPrefsUtils.getSavedDataFromPref(context, AppConstants.APP_PREFS_LAST_NAME_KEY,
                AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        String sessionKey = (String) SharedPrefsUtils.getSavedDataFromPref(context, AppConstants.APP_PREFS_SESSION_KEY,
                AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        String email = (String) SharedPrefsUtils.getSavedDataFromPref(context, AppConstants.APP_PREFS_EMAIL_KEY,
                AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        String userId = (String) SharedPrefsUtils.getSavedDataFromPref(context, AppConstants.APP_PREFS_USERID_KEY,
                AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        String orgId = (String) SharedPrefsUtils.getSavedDataFromPref(context, AppConstants.APP_PREFS_ORGID_KEY,
                AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);

        Boolean isFacultyLogin = (Boolean) SharedPrefsUtils.getSavedDataFromPref(context, AppConstants.APP_PREFS_FACULTY_LOGIN_KEY,
                AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);

        userModel.setFirstName(fname);
        userModel.setLastName(lname);
        userModel.setEmail(email);

        if (isFacultyLogin != null && isFacultyLogin) {
            userModel.setRoleId("1");
        } else {
            userModel.setRoleId("2");
        }

        userModel.setUserId(userId);
        userModel.setSessionKey(sessionKey);

        return userModel;
    }

    /**
     * The base string is the encoded method, "&", the encoded URL, "&", then each parameter in key
     * order, with its stripped, encoded key and value joined by "%3D" and entries separated by
     * "%26". With a=1 and b=2 the tail is "a%3D1%26b%3D2", and an empty map leaves the base ending
     * in "&". An unknown alg makes Mac.getInstance throw NoSuchAlgorithmException.
     */
    public static String getOpenPageSignature(String secret, String alg, String method, String url, SortedMap<String, String> paramsMap) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), alg);
        Mac mac = Mac.getInstance(signingKey.getAlgorithm());
        //initialise the MAC with the signing key
        mac.init(signingKey);
        //creates signature base order is important
        StringBuilder signatureStringBuilder = new StringBuilder(percentEncode(method));
        signatureStringBuilder.append("&");
        signatureStringBuilder.append(percentEncode(url));
        signatureStringBuilder.append("&");
        int i = 0;
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            i++;
            signatureStringBuilder.append(percentEncode(org.apache.commons.lang.StringUtils.strip(entry.getKey())));
            signatureStringBuilder.append(URLEncoder.encode("=", "UTF-8"));
            // String.valueOf turns a null value into the text "null" before it is encoded.
            signatureStringBuilder.append(percentEncode(org.apache.commons.lang.StringUtils.strip(String.valueOf(entry.getValue()))));
            // i counts entries so that the separator goes between entries and never after the last
            // one.
            if (i < paramsMap.size())
                signatureStringBuilder.append(URLEncoder.encode("&", "UTF-8"));

        }

        // Base64.DEFAULT output ends with a newline, and that newline is part of the returned
        // signature.
        byte[] base64Bytes = Base64.encode(mac.doFinal(signatureStringBuilder.toString().getBytes()), Base64.DEFAULT);
        String output = new String(base64Bytes);

        return output;
    }

    /**
     * Uri.encode keeps letters, digits and its own unreserved marks, plus the listed characters.
     * So "/" and ":" in a URL get encoded, while "%" passes through and existing escapes are not
     * encoded twice.
     */
    private static String percentEncode(String plainText) {
        return Uri.encode(plainText, "@#=*+-_.,!?()~'%");
    }

    /**
     * Appends one line to log1.file in the public Downloads directory, creating the file first if
     * it is absent; IOExceptions are printed rather than thrown.
     */
    public void appendLog(String testString) {
        File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "log1.file");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(testString);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

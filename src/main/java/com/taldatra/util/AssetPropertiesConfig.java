/*
 * Loads a "<tag>.properties" file from the app's assets into a Properties object and copies
 * selected values into static fields of AppConstants2. initialize keeps one static instance and
 * rebuilds it only when the tag changes. It then reapplies the settings on every call, so it must
 * run before those AppConstants2 fields are read. Most values have one surrounding pair of double
 * quotes stripped, and two keys are parsed as a boolean and an int.
 */
package com.taldatra.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetPropertiesConfig {
	/**
	 * Created before the asset is opened, so it stays empty rather than null when the file is
	 * missing or unreadable; getProperty then returns null for every key.
	 */
	private Properties properties = null;
	private String tag;

	private static AssetPropertiesConfig instance;
	
	public AssetPropertiesConfig(Context context,String tag) {
		super();
		this.tag = tag;
		// A missing asset or read error is only printed, so the constructor never fails and the
		// object simply holds no values.
		try {
			
			properties = new Properties();
			AssetManager assetManager = context.getAssets();
			String varFilePath = tag + ".properties";
			InputStream inputStream = assetManager.open(varFilePath);
			try {
				properties.load(inputStream);
			} finally {
				inputStream.close();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void initialize(Context context,String tag){
		
		// Calling again with the same tag reuses the values already loaded; a different tag
		// replaces the shared instance.
		if ( instance == null || !instance.tag.equals(tag) ){
			instance = new AssetPropertiesConfig(context,tag);
		}
		
		applySettings();
	}
	
	/**
	 * Every key read here must be present, because a null from getProperty makes the chained
	 * replaceAll throw NullPointerException. "SALES_OFFERING_TYPE" must also be a decimal integer,
	 * or parseInt throws.
	 */
	private static void applySettings(){
		// The pattern removes at most one quote at each end: "\"abc\"" becomes "abc", and inner
		// quotes are kept.
		AppConstants2.widgetPrefix = instance.getProperty("WIDGET_SARAS").replaceAll("^\"|\"$", "");
		// parseBoolean returns true only for "true" in any case; any other text gives false.
		AppConstants2.analyticsEnabled = Boolean.parseBoolean(instance.getProperty("DATABASE_ENCRYPTION"));
		AppConstants2.defaultValue = instance.getProperty("STORE_URL").replaceAll("^\"|\"$", "");
		instance.getProperty("fabricApiKey").replaceAll("^\"|\"$", "");
		instance.getProperty("fabricApiSecret").replaceAll("^\"|\"$", "");
		AppConstants2.advertisingIdKey = instance.getProperty("GAID").replaceAll("^\"|\"$", "");
		AppConstants2.advertisingIdFrKey = instance.getProperty("GAID_FR").replaceAll("^\"|\"$", "");
		AppConstants2.version = Integer.parseInt(instance.getProperty("SALES_OFFERING_TYPE"));
		AppConstants2.organisationCodeKey = instance.getProperty("organisationCode").replaceAll("^\"|\"$", "");
		AppConstants2.helpUrlKey = instance.getProperty("helpUrl").replaceAll("^\"|\"$", "");
		AppConstants2.quizXapiBasePathKey = instance.getProperty("QUIZ_XAPI_BASE_PATH").replaceAll("^\"|\"$", "");
		AppConstants2.baseUrlKey = instance.getProperty("baseUrl").replaceAll("^\"|\"$", "");
		AppConstants2.serviceBasePathKey = instance.getProperty("SERVICE_BASE_PATH").replaceAll("^\"|\"$", "");
		AppConstants2.xapiBaseUrlKey = instance.getProperty("XAPI_BASE_URL").replaceAll("^\"|\"$", "");
		AppConstants2.xapiUsernameKey = instance.getProperty("XAPI_USERNAME").replaceAll("^\"|\"$", "");
		AppConstants2.xapiPasswordKey = instance.getProperty("XAPI_PASSWORD").replaceAll("^\"|\"$", "");
		AppConstants2.authenticationModeKey = instance.getProperty("authenticationMode").replaceAll("^\"|\"$", "");
	}
	
	/**
	 * Returns null for an absent key; otherwise it replaces every occurrence of the placeholder
	 * with the system property, or with an empty string when that property is unset.
	 */
	public String getProperty(String key) {
		String value = properties.getProperty(key);
		// "${fr2.server}" in a value is the local server's address (system property set by the start and tests).
		return value == null ? null : value.replace("${fr2.server}", System.getProperty("fr2.server", ""));
	}
	
}

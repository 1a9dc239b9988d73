/*
 * Holds a user's login profile together with device details and serializes them into one JSON
 * string through toJSON, which nests a deviceInfo object built from the device fields. Setters can
 * fill fields in any order; toJSON reads whatever they hold when it is called. userName, id,
 * loggedIn and organizationCode are also public and can be assigned directly.
 */
package com.tordenex.main.model;

import org.json.JSONObject;

public class DeviceProfile {
	public String userName;
	private String password;
	public String id;
	public Boolean loggedIn;
	private String deviceId;
	
	private String role;
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	private String imageUrl;
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	private String email;
	private String deviceName;
	private String userReference;
	private String platform;
	public String organizationCode;
	private String userAgent;
	private String extraInfo = "";
	/**
	 * While null, toJSON leaves authenticationMode out.
	 */
	private String authenticationMode = null;
	/**
	 * 0 means toJSON does not write the model type.
	 */
	private int modelType = 0;
	
	public Boolean isTablet() {
		return tablet;
	}

	public void setTablet(Boolean tablet) {
		this.tablet = tablet;
	}

	private boolean tablet;
	
	/**
	 * Builds the deviceInfo sub-object from id, name, userAgent and tablet. userAgent is set only
	 * by setAndroidVersion, so a version string "X" gives "Android X", and the value stays null
	 * until that call.
	 */
	private JSONObject buildDeviceInfo() {
		JSONObject result = new JSONObject();
		try {
			result.put("id", deviceId);
			result.put("name",getDeviceName());
			result.put("userAgent",userAgent);
			// tablet is a primitive boolean, so it is boxed here, is never null and defaults to
			// false.
			result.put("tablet", isTablet());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void setModelType(int type) {
		modelType  = type;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getPassword() {
		return password;
	}
	public int getModelType() {
		return modelType;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setUserReference(String uRef) {
		
		this.userReference = uRef;
	}
	public String getExtraInfo() {
		return extraInfo;
	}

	public void setLoggedIn(Boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public Boolean isLoggedIn() {
		return loggedIn;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getEmail() {
		return email;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setAndroidVersion(String ver) {
		this.userAgent = "Android " + ver;
	}
	public String getOrganizationCode() {
		return organizationCode;
	}

	public void setOrganizationCode(String organizationCode) {
		this.organizationCode = organizationCode;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String toJSON() {
		JSONObject prof = new JSONObject();
		try {
			// When a platform is set, the user name goes under "name" next to "platform";
			// otherwise it goes under "userName".
			if(this.platform!=null){
				prof.put("name", this.userName);
				prof.put("platform", this.platform);
			}
			else{
				prof.put("userName", this.userName);
			}
			prof.put("password", this.password);
			prof.put("organizationCode", this.organizationCode);
			prof.put("id", this.id);
			prof.put("deviceId", this.deviceId);
			prof.put("loggedIn", this.loggedIn);
			prof.put("role", this.role);
			prof.put("email", this.email);
			prof.put("imageUrl", this.imageUrl);		    
		    // userReference is written only when non-null and non-empty, authenticationMode only
		    // when non-null, and the model type only when non-zero. The other keys are put
		    // unconditionally, so under org.json's put rules a null value leaves that key out.
		    if(userReference != null && !userReference.equals("")) {
				prof.put("userReference", this.userReference);
			}
		    
		    if(authenticationMode != null) {
		    	prof.put("authenticationMode", this.authenticationMode);
		    }
		    prof.put("deviceInfo", buildDeviceInfo());
		    if(modelType != 0){
		    	prof.put("rapplesModelType", this.modelType);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prof.toString();
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setAuthenticationMode(String authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public void setPlatform(String platform){
		this.platform =  platform;
	}
}

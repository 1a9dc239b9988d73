package app.util;

/**
 * Keys, file extensions and fixed values shared by the library. Plain Java: the local server
 * reads keyBytes from here to build its books' keys.
 */
public class Constants {

	// JSON and extra keys
	public static final String bookKey = "book";
	public static final String bookIsbnKey = "bookIsbn";
	public static final String positionKey = "position";
	public static final String roleIdKey = "roleId";
	public static final String groupsExtraKey = roleIdKey;
	public static final String loginNameKey = "loginName";
	public static final String courseIdKey = "courseId";
	public static final String drmEnabledKey = "drmMobileEnabled";
	public static final String maxBorrowsKey = "maxBorrows";
	public static final String pagesKey = "pages";
	public static final String isLinkKey = "isLink";
	public static final String isPageLinkKey = "isPageLink";
	public static final String isLinkFromMergeMenuKey = "isLinkFromMergeMenu";
	public static final String weblinkKey = "weblink";
	public static final String configKey = "config";
	public static final String feedsModelKey = "feedsModel";
	public static final String sarasKey = "saras";
	public static final String jumpToAnnotationAction = "jumpToAnnotation";
	public static final String successValue = "success";
	public static final String refererHeader = "Referer";

	// shelf view modes, also the overlay extra telling which one is shown
	public static final String viewGrid = "grid";
	public static final String viewList = "list";

	// files
	public static final String pngExtension = ".png";
	public static final String dbExtension = ".db";
	public static final String videoExtension = ".mp4";

	public static final Integer oneValue = Integer.valueOf(1);
	public static final int maxRecentItems = 5;
	public static final String[] bulkActions = { "download", "cancel", "clear" };
	public static final String appVersion = "1.0";

	// pages opened in the web view, on the server that the "fr2.server" setting names for the base URLs
	private static final String site = System.getProperty("fr2.server", "http://www.example");
	public static final String feedbackUrl = site + "/content/support/feedback";
	public static final String aboutUsUrl = site + "/content/about";
	public static final String userGuideUrl = site + "/content/userguide";
	public static final String termsUrl = site + "/content/terms";
	public static final String XAPI_VIEW_URL = site + "/sinks/xapi/report";

	/** XOR key of the per-book content keys **/
	public static final byte[] keyBytes = { 0x4f, 0x70, 0x32, 0x1d, 0x5a, 0x13, 0x77, 0x08, 0x61, 0x2c, 0x3e, 0x55, 0x19, 0x6b, 0x24, 0x40 };
}

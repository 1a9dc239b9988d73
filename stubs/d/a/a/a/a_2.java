// Stand-in for the config of a hidden font-injection library (d.a.a.a.a_2: the call shape of Calligraphy 1.x
// CalligraphyConfig.initDefault(String defaultFontPath, int attrId)), called once by AnalyticsConfig.configureApp.
package d.a.a.a;

public class a_2 {

	/**
	 * Sets the default font (an asset path) and the view attribute that can name another. No activity wraps its context
	 * with that library's wrapper, which is what would apply them, so this does nothing and text keeps the platform font.
	 */
	public static void a(String defaultFontPath, int attrId) {
	}
}

/*
 * A ContextWrapper around a context whose configuration carries the language saved through
 * AppUtils.
 */
package locale.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.taldatra.util.AppUtils;

import java.util.Locale;

/**
 * A context whose resources use the language saved in the bookshelf's language setting.
 */
public class LocaleContextWrapper extends ContextWrapper {

	public LocaleContextWrapper(Context base) {
		// The wrapped context comes from a static helper, since nothing of this instance can be
		// used before super runs.
		super(withSavedLanguage(base));
	}

	private static Context withSavedLanguage(Context base) {
		String language = AppUtils.getInstance().getSelectedLanguage(base);
		// A null or empty saved language wraps base unchanged.
		if (language == null || language.length() == 0) {
			return base;
		}
		// Copied so the base configuration stays as it is; for "vi" the locale becomes
		// Locale("vi") and layout direction follows it.
		Configuration config = new Configuration(base.getResources().getConfiguration());
		config.setLocale(new Locale(language));
		config.setLayoutDirection(config.locale);
		return base.createConfigurationContext(config);
	}
}

/*
 * Keeps typefaces by asset path in one static map guarded by its own lock, so concurrent callers
 * load each font only once.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font asset once.
 */
public class TypefaceCache {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface getTypeface(Context context, String assetPath) {
		synchronized (cache) {
			Typeface typeface = cache.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				} catch (RuntimeException e) {
					// A failed load is not stored, so a later call tries the asset again.
					return Typeface.DEFAULT;
				}
				cache.put(assetPath, typeface);
			}
			return typeface;
		}
	}
}

package testsupport;

import android.graphics.Rect;
import android.view.View;

/** What a user can press: a view shown on the screen with a size (not hidden, not without width, not off-screen). */
public final class Shown {

	private Shown() {
	}

	public static boolean isShown(View v) {
		return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new Rect());
	}

	/** Presses the view as a finger would; fails when the user could not see or reach it. */
	public static void click(View v) {
		if (!isShown(v)) {
			throw new AssertionError("not shown with a size, a user can't press it: " + v);
		}
		v.performClick();
	}
}

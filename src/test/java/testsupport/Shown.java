package testsupport;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * What a user can press: a view shown on the screen with a size (not hidden, not without width, not off-screen),
 * whose centre no touchable window opened above its own (a popup) covers.
 */
public final class Shown {

	private Shown() {
	}

	public static boolean isShown(View v) {
		return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new Rect()) && !covered(v);
	}

	/** A touchable popup opened over the view's window takes the touches on its area, as the device's input dispatch does. */
	private static boolean covered(View v) {
		int[] centre = new int[2];
		v.getLocationOnScreen(centre);
		Object windows = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
		List<View> roots = ReflectionHelpers.getField(windows, "mViews");
		List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(windows, "mParams");
		int own = roots.indexOf(v.getRootView());
		for (int i = own + 1; own >= 0 && i < roots.size(); i++) {
			View above = roots.get(i);
			int[] at = new int[2];
			above.getLocationOnScreen(at);
			Rect area = new Rect(at[0], at[1], at[0] + above.getWidth(), at[1] + above.getHeight());
			WindowManager.LayoutParams window = params.get(i);
			boolean popup = window.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && window.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
					&& window.token == v.getWindowToken();
			if (popup && above.isShown() && (window.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0
					&& area.contains(centre[0] + v.getWidth() / 2, centre[1] + v.getHeight() / 2)) {
				return true;
			}
		}
		return false;
	}

	/** Presses the view as a finger would; fails when the user could not see or reach it. */
	public static void click(View v) {
		if (!isShown(v)) {
			throw new AssertionError("not shown with a size, a user can't press it: " + v);
		}
		v.performClick();
	}
}

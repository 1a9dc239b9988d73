package testsupport;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's spinner shadow reports every setSelection at once (a listener that selects again
 * recurses without end); this lets the real spinner run, which reports changes after layout as on a device.
 */
@Implements(AbsSpinner.class)
public class RealSpinner extends ShadowAdapterView<SpinnerAdapter> {
}

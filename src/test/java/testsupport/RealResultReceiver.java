package testsupport;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own ResultReceiver shadow calls onReceiveResult on the sender's thread; this lets the
 * real one run, which delivers on the Handler it was made with, as on a device.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiver {
}

package testsupport;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app's tests under Robolectric with what a device and the network would give: the Keystore
 * stand-in and the local server are JVM-wide, so they are set up once here, outside the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		TestEnv.startOutside();
	}
}

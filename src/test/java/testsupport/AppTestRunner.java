package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app's tests under Robolectric with what a device and the network would give: the Keystore
 * stand-in and the local server are JVM-wide, so they are set up once here, outside the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		TestEnv.startOutside();
	}

	/** The local server's classes are shared with the sandbox, so tests see the running server's state. */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("localserver")
				.build();
	}

	/** The DownloadManager player stands in for the system's download service. */
	@Override
	protected Config buildGlobalConfig() {
		return new Config.Builder(super.buildGlobalConfig()).setShadows(DownloadPlayer.class).build();
	}
}

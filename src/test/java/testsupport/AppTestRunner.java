package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.util.inject.Injector;

/**
 * Runs the app's tests under Robolectric with what a device and the network would give: the Keystore
 * stand-in and the local server are JVM-wide, so they are set up once here, outside the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {

	/** The DownloadManager player stands in for the system's download service in every test. */
	private static final Injector INJECTOR = defaultInjector()
			.bind(GlobalConfigProvider.class, (GlobalConfigProvider) () -> new Config.Builder().setShadows(DownloadPlayer.class).build())
			.build();

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass, INJECTOR);
		TestEnv.startOutside();
	}

	/** The local server's classes are shared with the sandbox, so tests see the running server's state. */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("localserver")
				.build();
	}
}

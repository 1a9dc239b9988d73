package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.util.inject.Injector;

/**
 * Runs the app's tests under Robolectric with what a device and the network would give: the Keystore
 * stand-in and the local server are JVM-wide, so they are set up once here, outside the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {

	private static final Injector INJECTOR = injector().build();

	/**
	 * In every test the DownloadManager player stands in for the system's download service, HtmlUnit for the WebView's
	 * engine, and the media player plays a file for its length.
	 */
	static Injector.Builder injector() {
		return defaultInjector()
				.bind(GlobalConfigProvider.class, (GlobalConfigProvider) () -> new Config.Builder().setShadows(DownloadPlayer.class, WebViewEngine.class, Microphone.Player.class, VideoPlayer.class).build());
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		this(testClass, INJECTOR);
	}

	protected AppTestRunner(Class<?> testClass, Injector injector) throws InitializationError {
		super(testClass, injector);
		TestEnv.startOutside();
	}

	/** Each test ends as its process would: the library's start-up worker goes with it. */
	@Override
	protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
		return new HelperTestRunner(bootstrappedTestClass) {
			@Override
			protected Statement methodBlock(FrameworkMethod method) {
				Statement test = super.methodBlock(method);
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						try {
							test.evaluate();
						} finally {
							stopStartupWorker();
						}
					}
				};
			}
		};
	}

	/**
	 * AnalyticsConfig's worker waits out the splash, then starts the library again with its test's
	 * Application; left running, it does so in the next test. An interrupted wait sends nothing.
	 */
	private static void stopStartupWorker() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (thread != Thread.currentThread() && frame.getClassName().startsWith("app.controller.AnalyticsConfig$")) {
					thread.interrupt();
					thread.join(5000);
					break;
				}
			}
		}
	}

	/** The local server's classes are shared with the sandbox, so tests see the running server's state. */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("localserver")
				.build();
	}
}

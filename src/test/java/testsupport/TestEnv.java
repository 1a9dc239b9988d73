package testsupport;

import org.robolectric.Robolectric;

/** What the start and the tests set up around the app: device and server pieces Robolectric leaves out. */
public final class TestEnv {

	private TestEnv() {
	}

	/** JVM-wide, once, outside Robolectric's sandbox: Keystore stand-in, local server and its setting. */
	public static synchronized void startOutside() {
		keystore.AndroidKeyStoreProvider.install();
		localserver.LocalServer.start();
	}

	/** Inside the sandbox, in each test's @Before (and by the start): content providers, DownloadManager. */
	public static void setUp() {
		localserver.LocalServer.reset();
		Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
	}
}

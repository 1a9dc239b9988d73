package testsupport;

import com.tordenex.main.OPReader;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.facade.AppFacade;
import com.valvora.ati.fr2.utils.FRApp;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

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
		freshProcess();
	}

	/** The library's statics outlive Robolectric's per-test application: start each test as a new process would. */
	private static void freshProcess() {
		AppFacade.getInstance().reset();
		try {
			Field initialized = OPReader.class.getDeclaredField("initialized");
			initialized.setAccessible(true);
			initialized.setBoolean(null, false);
			Field observers = OPReader.class.getDeclaredField("observers");
			observers.setAccessible(true);
			((List<?>) observers.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		OPReader.addObserver(FRApp.getApp());
		ReaderFlags.isSearchEnabled = false;
	}
}

package testsupport;

import com.tordenex.main.DataManager;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.facade.AppFacade;
import com.valvora.ati.fr2.utils.FRApp;

import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** What the start and the tests set up around the app: device and server pieces Robolectric leaves out. */
public final class TestEnv {

	private TestEnv() {
	}

	/** JVM-wide, once, outside Robolectric's sandbox: Keystore stand-in, local server and its setting. */
	public static synchronized void startOutside() {
		keystore.AndroidKeyStoreProvider.install();
		localserver.LocalServer.start();
	}

	/** Inside the sandbox, in each test's @Before (and by the start): storage, content providers, DownloadManager. */
	public static void setUp() {
		localserver.LocalServer.reset();
		deviceStorage();
		// a new process: no screen of an earlier test's application counts as started in the process's lifecycle
		Object process = androidx.lifecycle.ProcessLifecycleOwner.get();
		ReflectionHelpers.setField(process, "mStartedCounter", 0);
		ReflectionHelpers.setField(process, "mResumedCounter", 0);
		ReflectionHelpers.setField(process, "mPauseSent", true);
		ReflectionHelpers.setField(process, "mStopSent", true);
		Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
		Robolectric.buildContentProvider(FileProvider.class).create(FRApp.getApp().getPackageManager()
				.resolveContentProvider(FRApp.getApp().getPackageName() + ".provider", PackageManager.GET_META_DATA));
		freshProcess();
		AppConstants.SELECTED_ENV = AppConstants.PROD_ENV;
	}

	/**
	 * One shared storage root at the device's path, .../storage/emulated/0 (Robolectric keeps public folders, the
	 * app's external files and the storage root apart, under other names), so the app's FileProvider paths serve its
	 * Downloads and its files; FileProvider's per-process root cache emptied, since every test has its own folders.
	 */
	private static void deviceStorage() {
		Path root = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage").resolve("emulated/0");
		root.toFile().mkdirs();
		ShadowEnvironment.setExternalStoragePublicDirectory(root);
		ShadowEnvironment.setExternalStorageDirectory(root);
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The library's statics outlive Robolectric's per-test application: start each test (or a process the test lets go) as a new process would. */
	public static void freshProcess() {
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
		OPReader.addObserver(startupWait);
		// the host's saved login lives in a file a new device doesn't have (its prefs object is made once per process)
		SharedPrefsUtils.getAppSharedPrefs(FRApp.getApp()).edit().clear().commit();
		ReaderFlags.isSearchEnabled = false;
		// no overview is open in a new process (the shelf opens one only while this is false)
		ReaderFlags.isDebugLogging = false;
		// nor a shelf screen
		ReaderFlags.isTabletLayout = false;
	}

	/**
	 * The library's start-up worker makes its database while a device's main thread is still busy
	 * starting; here the main looper runs at once, so the library's first step waits for it as it would.
	 */
	private static final OPReaderObserver startupWait = new OPReaderObserver() {
		@Override
		public void update(OPEvent event) {
			for (int i = 0; i < 200 && event.eventCode == OPReaderObserver.OP_LIBRARY_INITIALIZED && DataManager.getInstance() == null; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		@Override
		public void onErrorReceived(OPEvent error) {
		}
	};
}

package testsupport;

import com.tordenex.main.DataManager;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.facade.AppFacade;
import com.valvora.ati.fr2.utils.FRApp;

import com.valvora.ati.fr2.data.model.api.login.AuthenticateResponse;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResult;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.LoginRepository;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import androidx.lifecycle.LiveData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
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

	/** The host's portal login in the selected environment, saved as its login screen saves it (what the e-reader tile then reads). */
	public static void hostLogIn(String user, String password) {
		FRApp app = FRApp.getApp();
		AppConstants.initializeBaseURLs();
		LiveData<Resource<AuthenticateResponse>> data = new LoginRepository()
				.authenticateUser(URLHelper.getLoginURL(URLHelper.USER_ROLE.STUDENT), user, password);
		data.observeForever(r -> { });
		for (int i = 0; i < 100 && (data.getValue() == null || data.getValue().status == Resource.Status.LOADING); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		AuthenticateResult login = data.getValue().data.getAuthenticateResult();
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_SESSION_KEY", login.getSessionKey());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_FIRST_NAME_KEY", login.getFirstName());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_LAST_NAME_KEY", login.getLastName());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_EMAIL_KEY", login.getEMail());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_ROLE_ID_KEY", String.valueOf(login.getRoleID()));
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_USERID_KEY", String.valueOf(login.getUserID()));
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_ORGID_KEY", String.valueOf(login.getInstitutionID()));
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
		OPReader.addObserver(startupWait);
		ReaderFlags.isSearchEnabled = false;
		// no overview is open in a new process (the shelf opens one only while this is false)
		ReaderFlags.isDebugLogging = false;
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

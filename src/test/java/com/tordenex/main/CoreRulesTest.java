package com.tordenex.main;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.model.NotificationModel;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.UserProxy;
import com.valvora.ati.fr2.utils.FRApp;
import com.taldatra.util.RsaEncryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import app.util.AppRuntime;
import localserver.LocalServer;
import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** OPReader's guards: initialized, then logged in, then the parameters; one error each. */
@RunWith(AppTestRunner.class)
public class CoreRulesTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		CoreJobsTest.events.clear();
		OPReader.addObserver(CoreJobsTest.recorder);
	}

	@After
	public void tearDown() {
		OPReader.deleteObserver(CoreJobsTest.recorder);
	}

	private int lastCode() {
		return CoreJobsTest.events.get(CoreJobsTest.events.size() - 1).eventCode;
	}

	@Test
	public void guardsRunInOrderWithOneErrorEach() {
		assertFalse(OPReader.launchBookshelf());
		assertEquals(OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED, lastCode());
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(OPReader.init(app, "PROD"));
		assertEquals(OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED, lastCode());

		CoreJobsTest.initAndLogIn();
		int before = CoreJobsTest.events.size();
		assertFalse(OPReader.launchBook(" "));
		assertEquals(OPReaderObserver.OP_RESOURCE_ID_NOT_RECEIVED, lastCode());
		assertFalse(OPReader.setRemediations(OPReader.OP_MODULE_FR, "{not json"));
		assertEquals(OPReaderObserver.OP_INVALID_PARAMETERS, lastCode());
		OPReader.launchRemediations(OPReader.OP_MODULE_FR, " ");
		assertEquals(OPReaderObserver.OP_INVALID_PARAMETERS, lastCode());
		assertEquals(before + 3, CoreJobsTest.events.size());
	}

	/** The login password is encrypted with the app's public-key asset and settings; only the server's private half reads it. */
	@Test
	public void passwordEncryptedWithTheAssetKeyOpensWithTheServersKey() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String sent = RsaEncryptor.encrypt("Study#2024", app.getString(R.string.op2_publicKeyPath),
				app.getString(R.string.op2_passwordEncryption), "UTF-8", app);
		StringBuilder pem = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("stubs/localserver/seed/reader-login-key.pem"))) {
			pem.append(line.startsWith("#") || line.startsWith("-----") ? "" : line.trim());
		}
		Cipher cipher = Cipher.getInstance(app.getString(R.string.op2_passwordEncryption));
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem.toString()))));
		assertEquals("Study#2024", new String(cipher.doFinal(Base64.getDecoder().decode(sent)), "UTF-8"));
	}

	/** A login whose signature does not match its fields is refused by the reader server; the host gets 104 and the server's code. */
	@Test
	public void tamperedLoginSignatureIsRefused() throws Exception {
		CoreJobsTest.initAndLogIn();
		// a new host session, so the library signs in again; its user data goes out a second after 201
		CoreJobsTest.hostLogIn();
		CoreJobsTest.events.clear();
		FRApp.getApp().initializeEReader(CoreJobsTest.host, OPReader.OP_MODULE_RM);
		java.lang.reflect.Field key = UserProxy.class.getDeclaredField("signingKey");
		key.setAccessible(true);
		key.set(AppFacade.getInstance().j("USER_PROXY"), "not-the-key");
		CoreJobsTest.waitFor(() -> CoreJobsTest.got(OPReaderObserver.OP_INVALID_USER_DATA) && CoreJobsTest.got(1));
		assertFalse(CoreJobsTest.got(OPReaderObserver.OP_USER_DATA_RECEIVED));
	}

	static NotificationModel download(DownloadManager system, String path, int status) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(LocalServer.start() + path));
		NotificationModel model = new NotificationModel();
		model.setBookId(path);
		model.setCoverUrl(path);
		model.setLastReadTime(system.enqueue(request));
		ShadowDownloadManager.ShadowRequest played = Shadow.extract(request);
		played.setStatus(status);
		played.setTotalSize(100);
		played.setBytesSoFar(50);
		return model;
	}

	/** DownloadService reports to the app's receiver: progress (122), failure (125 with DOWNLOAD_FAILED), cancel from its notification (127). */
	@Test
	public void downloadServiceReportsProgressFailureAndCancel() {
		Map<Integer, Bundle> results = new ConcurrentHashMap<>();
		AppRuntime.getInstance().uploadReceiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				results.put(code, data);
			}
		};
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager system = app.getSystemService(DownloadManager.class);
		NotificationModel running = download(system, "/none/running", DownloadManager.STATUS_RUNNING);
		NotificationModel failed = download(system, "/none/failed", DownloadManager.STATUS_FAILED);
		Intent start = new Intent("com.taldatra.openpage.action_start_download").putExtra("NotificationModel", running);
		org.robolectric.android.controller.ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		service.withIntent(new Intent(start).putExtra("NotificationModel", failed)).startCommand(0, 2);
		CoreJobsTest.waitFor(() -> results.containsKey(122) && results.containsKey(125));
		assertEquals("DOWNLOAD_FAILED", results.get(125).getString("DOWNLOAD_FAILED"));
		assertTrue(results.get(125).getParcelable("NotificationModel") == failed);
		service.withIntent(new Intent("com.taldatra.openpage.action_cancel_download").putExtra("NotificationModel", running)).startCommand(0, 3);
		assertTrue(results.get(127).getParcelable("NotificationModel") == running);
		AppRuntime.getInstance().uploadReceiver = null;
	}
}

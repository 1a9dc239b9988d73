package com.tordenex.main;

import android.app.Application;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.UserProxy;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;
import com.valvora.ati.fr2.utils.FRApp;
import com.taldatra.util.RsaEncryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import localserver.LocalServer;
import testsupport.AppTestRunner;
import testsupport.RealResultReceiver;
import testsupport.Shown;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** OPReader's guards: initialized, then logged in, then the parameters; one error each. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealResultReceiver.class)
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

	/** A section whose book the content server has lost: DownloadService reports the failed download to DownloadManagerProxy, which cancels it; the host's Contents tab offers Download again. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void sectionDownloadTheServerFailsOffersDownloadAgain() {
		LocalServer.state().content.lostPackages.add("9780000000011");
		ReviewOptionsActivity topic = CoreJobsTest.contentsTab();
		Shown.click(CoreJobsTest.pressable(topic, "Download"));
		assertEquals(OPReader.OP_BOOK_IN_PROGRESS, CoreJobsTest.status("ch1#ch1-t1"));
		Robolectric.buildService(DownloadService.class, CoreJobsTest.startedService(DownloadService.class)).create().startCommand(0, 1);
		CoreJobsTest.pressable(topic, "Download");
		assertEquals(OPReader.OP_BOOK_NOT_DOWNLOADED, CoreJobsTest.status("ch1#ch1-t1"));
	}
}

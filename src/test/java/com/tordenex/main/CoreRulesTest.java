package com.tordenex.main;

import android.app.Application;

import com.taldatra.openpage.R;
import com.taldatra.util.RsaEncryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
}

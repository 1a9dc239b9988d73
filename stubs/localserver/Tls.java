/*
 * Stand-in for the video host's certificate: a self-signed key for 127.0.0.1 made with the JDK's
 * keytool at server start, and a JVM-wide trust store (the JDK's CAs plus it) so the start and the
 * tests trust the server's TLS listener.
 */
package localserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Tls {

	private static final char[] PASS = "localserver".toCharArray();

	private Tls() {
	}

	static SSLContext serverContext() {
		try {
			File dir = new File(System.getProperty("java.io.tmpdir"), "localserver-tls-" + pid());
			dir.mkdirs();
			File keys = new File(dir, "server.p12");
			keys.delete();
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASS),
					"-keypass", new String(PASS), "-alias", "localserver", "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650")
					.redirectErrorStream(true).start();
			LocalServer.readAll(p.getInputStream());
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keys)) {
				ks.load(in, PASS);
			}
			trust(ks.getCertificate("localserver"), new File(dir, "trust.p12"));
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			// Sets up the JDK's TLS tables now, before a sandbox puts its own security provider first.
			ctx.createSSLEngine();
			return ctx;
		} catch (Exception e) {
			throw new IllegalStateException("TLS set-up failed", e);
		}
	}

	/** Makes the JVM trust the JDK's CAs plus this certificate (default trust store and SSLContext). */
	private static void trust(Certificate cert, File file) throws Exception {
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
		try (InputStream in = new FileInputStream(cacerts)) {
			trust.load(in, "changeit".toCharArray());
		}
		trust.setCertificateEntry("localserver", cert);
		try (OutputStream out = new FileOutputStream(file)) {
			trust.store(out, PASS);
		}
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
		System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	/** Process id without java.lang.ProcessHandle (this source root compiles for Java 8). */
	private static String pid() {
		String name = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		return name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
	}
}

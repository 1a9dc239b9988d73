// Stand-in for the device's Android Keystore (JCA provider "AndroidKeyStore"), which Robolectric lacks: software AES keys
// kept in memory for the life of the JVM, so that androidx.security-crypto (MasterKeys, EncryptedSharedPreferences via Tink)
// and LoginActivity's fingerprint key run unchanged. Installed JVM-wide, outside Robolectric's sandbox, by
// testsupport.TestEnv.startOutside(); it is loaded by the system class loader, so it names no android.* type and reads the
// KeyGenParameterSpec it is given by reflection. Keystore keys come out as plain SecretKeySpecs, so the JDK's and Robolectric's
// providers (Conscrypt, BC: these also serve AES/CBC/PKCS7Padding) do the ciphers.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

	public static final String NAME = "AndroidKeyStore";

	/** alias → key, shared by every KeyStore instance of this provider (the device has one keystore). */
	private static final Map<String, SecretKey> KEYS = new LinkedHashMap<>();
	private static final Map<String, Date> CREATED = new LinkedHashMap<>();

	public AndroidKeyStoreProvider() {
		super(NAME, 1.0, "Software stand-in for the Android Keystore");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object param) {
				return new Store();
			}
		});
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object param) {
				return new Generator();
			}
		});
	}

	/** Adds the provider JVM-wide once (after the JDK's own, as on a device). */
	public static synchronized void install() {
		if (Security.getProvider(NAME) == null) {
			Security.addProvider(new AndroidKeyStoreProvider());
		}
	}

	/** KeyStore "AndroidKeyStore": load(null) only, secret-key entries only. */
	public static final class Store extends KeyStoreSpi {

		@Override
		public Key engineGetKey(String alias, char[] password) {
			synchronized (KEYS) {
				return KEYS.get(alias);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			synchronized (KEYS) {
				return CREATED.get(alias);
			}
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			if (!(key instanceof SecretKey)) {
				throw new KeyStoreException("Only secret keys are kept by this stand-in");
			}
			put(alias, (SecretKey) key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Operation not supported because key encoding is unknown");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Certificate entries are not kept by this stand-in");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			synchronized (KEYS) {
				KEYS.remove(alias);
				CREATED.remove(alias);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			synchronized (KEYS) {
				return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			synchronized (KEYS) {
				return KEYS.containsKey(alias);
			}
		}

		@Override
		public int engineSize() {
			synchronized (KEYS) {
				return KEYS.size();
			}
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			if (stream != null) {
				throw new IllegalArgumentException("InputStream not supported");
			}
		}
	}

	/** KeyGenerator "AES": init(KeyGenParameterSpec) then generateKey() stores the key under the spec's alias. */
	public static final class Generator extends KeyGeneratorSpi {

		private String alias;
		private int keySize;
		private SecureRandom random;

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("Cannot initialize without a android.security.keystore.KeyGenParameterSpec parameter");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("Cannot initialize without a android.security.keystore.KeyGenParameterSpec parameter");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
				throw new InvalidAlgorithmParameterException("Unsupported params: " + params + ", need KeyGenParameterSpec");
			}
			String a = (String) call(params, "getKeystoreAlias");
			int size = (Integer) call(params, "getKeySize");
			if (size == -1) {
				size = 128;
			}
			if (size != 128 && size != 192 && size != 256) {
				throw new InvalidAlgorithmParameterException("Unsupported key size: " + size);
			}
			alias = a;
			keySize = size;
			this.random = random != null ? random : new SecureRandom();
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (alias == null) {
				throw new IllegalStateException("Not initialized");
			}
			byte[] bytes = new byte[keySize / 8];
			random.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			put(alias, key);
			return key;
		}

		private static Object call(Object target, String name) throws InvalidAlgorithmParameterException {
			try {
				Method m = target.getClass().getMethod(name);
				return m.invoke(target);
			} catch (ReflectiveOperationException e) {
				throw new InvalidAlgorithmParameterException(e);
			}
		}
	}

	private static void put(String alias, SecretKey key) {
		synchronized (KEYS) {
			KEYS.put(alias, key);
			CREATED.put(alias, new Date());
		}
	}
}

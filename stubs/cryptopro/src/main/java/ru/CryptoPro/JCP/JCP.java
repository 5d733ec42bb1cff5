// Заглушка (stand-in) криптопровайдера CryptoPro JCP: не продукт КриптоПро, а замена,
// написанная по вызовам из CryptoProService. Алгоритмы ГОСТ берутся из BouncyCastle,
// хранилище ключей - файл PKCS#12 (формат JDK).
package ru.CryptoPro.JCP;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Криптопровайдер "JCP".
 * <ul>
 * <li>KeyStore "HDImageStore" - хранилище ключей и сертификатов в файле PKCS#12.
 * Путь к файлу - системное свойство {@value #KEYSTORE_FILE} (по умолчанию ~/.jcp/keystore.p12),
 * пароль файла - свойство {@value #KEYSTORE_PASSWORD} (не задан - файл читается без пароля).
 * Закрытый ключ выдаётся по паролю ключа (KeyStore.getKey), неверный пароль - исключение.</li>
 * <li>MessageDigest "GOST3411" (ГОСТ Р 34.11-94), "GOST3411-2012-256", "GOST3411-2012-512".</li>
 * <li>Signature ГОСТ Р 34.10-2001 и ГОСТ Р 34.10-2012 (256 и 512 бит).</li>
 * <li>KeyFactory ключей ГОСТ (нужен при чтении закрытого ключа из файла PKCS#12).</li>
 * </ul>
 */
public class JCP extends Provider {

	private static final long serialVersionUID = 1L;

	/** Системное свойство: путь к файлу хранилища */
	public static final String KEYSTORE_FILE = "jcp.keystore";
	/** Системное свойство: пароль файла хранилища */
	public static final String KEYSTORE_PASSWORD = "jcp.keystore.password";

	public JCP() {
		super("JCP", "1.0", "Stand-in for CryptoPro JCP (BouncyCastle GOST algorithms)");
		Provider bc = new BouncyCastleProvider();

		putService(new Service(this, "KeyStore", "HDImageStore", HDImageStore.class.getName(), null, null));

		// Хэш-функции ГОСТ Р 34.11
		copy(bc, "MessageDigest", "GOST3411", "1.2.643.2.2.9");
		copy(bc, "MessageDigest", "GOST3411-2012-256", "1.2.643.7.1.1.2.2");
		copy(bc, "MessageDigest", "GOST3411-2012-512", "1.2.643.7.1.1.2.3");

		// Подпись ГОСТ Р 34.10
		copy(bc, "Signature", "GOST3411WITHECGOST3410", "1.2.643.2.2.3");
		copy(bc, "Signature", "GOST3411-2012-256WITHECGOST3410-2012-256", "1.2.643.7.1.1.3.2");
		copy(bc, "Signature", "GOST3411-2012-512WITHECGOST3410-2012-512", "1.2.643.7.1.1.3.3");

		// Восстановление ключей ГОСТ по их кодировке
		copy(bc, "KeyFactory", "ECGOST3410", "1.2.643.2.2.19");
		copy(bc, "KeyFactory", "ECGOST3410-2012", "1.2.643.7.1.1.1.1", "1.2.643.7.1.1.1.2");
	}

	/**
	 * Регистрирует в этом провайдере реализацию алгоритма из BouncyCastle
	 * @param bc - провайдер BouncyCastle
	 * @param type - тип службы
	 * @param algorithm - наименование алгоритма
	 * @param aliases - OID алгоритма
	 */
	private void copy(Provider bc, String type, String algorithm, String... aliases) {
		putService(new Service(this, type, algorithm, bc.getService(type, algorithm).getClassName(), Arrays.asList(aliases), null));
	}

	/**
	 * Хранилище "HDImageStore": файл PKCS#12, заданный системным свойством {@value #KEYSTORE_FILE}.
	 * load(null, null) читает этот файл (его отсутствие - пустое хранилище). Остальное делает KeyStore PKCS12 JDK.
	 */
	public static class HDImageStore extends KeyStoreSpi {

		private final KeyStore store;

		public HDImageStore() throws KeyStoreException {
			store = KeyStore.getInstance("PKCS12");
		}

		/**
		 * Обращение к хранилищу, которое уже загружено (KeyStoreException у него не бывает)
		 */
		private interface Call<T> {
			T call() throws KeyStoreException;
		}

		private static <T> T loaded(Call<T> call) {
			try {
				return call.call();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			File file = new File(System.getProperty(KEYSTORE_FILE, System.getProperty("user.home") + "/.jcp/keystore.p12"));
			String filePassword = System.getProperty(KEYSTORE_PASSWORD);
			if (stream == null && file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					store.load(in, filePassword != null ? filePassword.toCharArray() : null);
				}
			} else {
				store.load(stream, password);
			}
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			try {
				store.store(stream, password);
			} catch (KeyStoreException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return store.getKey(alias, password);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return loaded(() -> store.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return loaded(() -> store.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return loaded(() -> store.getCreationDate(alias));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			store.setKeyEntry(alias, key, password, chain);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			store.setKeyEntry(alias, key, chain);
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			store.setCertificateEntry(alias, cert);
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			store.deleteEntry(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return loaded(store::aliases);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return loaded(() -> store.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return loaded(store::size);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return loaded(() -> store.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return loaded(() -> store.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return loaded(() -> store.getCertificateAlias(cert));
		}
	}
}

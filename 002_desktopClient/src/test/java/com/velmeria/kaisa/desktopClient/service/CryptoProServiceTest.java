package com.velmeria.kaisa.desktopClient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velmeria.kaisa.desktopClient.model.CertData;
import com.velmeria.kaisa.desktopClient.model.KeyStoreData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.CryptoPro.CAdES.tools.CAdESUtility;
import ru.CryptoPro.CAdES.tools.verifier.GostContentSignerProvider;
import ru.CryptoPro.CAdES.tools.verifier.GostDigestCalculatorProvider;
import ru.CryptoPro.JCP.JCP;
import ru.CryptoPro.JCP.tools.Array;

/**
 * Подпись файла через CryptoProService и заглушку CryptoPro JCP (stubs/cryptopro):
 * хранилище из keystoredatas.xml, ключ ГОСТ Р 34.10-2012 в нём, подпись, проверка подписи, хэш.
 */
public class CryptoProServiceTest {

	private static final String ALIAS = "ivanov";
	private static final char[] KEY_PASSWORD = "keyPassword".toCharArray();
	private static final String STORE_PASSWORD = "storePassword";

	private static File storeFile;

	@BeforeClass
	public static void setUp() throws Exception {
		// Файл хранилища HDImageStore заглушки JCP - во временной папке
		storeFile = File.createTempFile("jcp", ".p12");
		storeFile.delete();
		System.setProperty(JCP.KEYSTORE_FILE, storeFile.getPath());
		System.setProperty(JCP.KEYSTORE_PASSWORD, STORE_PASSWORD);
	}

	@AfterClass
	public static void tearDown() {
		storeFile.delete();
	}

	@Test
	public void testSignAndVerify() throws Exception {
		// Хранилище, как его получает окно подписи
		KeyStoreData ksd = null;
		List<KeyStoreData> list = CryptoProService.getKeyStoreList();
		for (KeyStoreData data : list) {
			if ("HDImageStore".equals(data.getType())) {
				ksd = data;
			}
		}
		assertNotNull("Нет хранилища HDImageStore в keystoredatas.xml", ksd);
		assertEquals("JCP", ksd.getProvider());
		assertEquals("JCP", ksd.getKs().getProvider().getName());

		putTestKey(ksd.getKs());

		// Список сертификатов хранилища
		List<CertData> certs = CryptoProService.getCertificatesFromStorage(ksd.getKs());
		assertEquals(1, certs.size());
		assertEquals(ALIAS, certs.get(0).getAlias());
		assertTrue(certs.get(0).getTitle(), certs.get(0).getTitle().contains("Иванов"));

		// Неверный пароль ключа (так его проверяет PasswordDialogController)
		ksd.getKs().load(null, null);
		try {
			ksd.getKs().getKey(ALIAS, "wrong".toCharArray());
			fail("Ключ выдан по неверному паролю");
		} catch (UnrecoverableKeyException e) {
			// ожидаемо
		}

		// Подпись и проверка
		File file = File.createTempFile("to_sign", ".txt");
		try {
			try (OutputStream out = new FileOutputStream(file)) {
				out.write("Содержимое подписываемого файла".getBytes(StandardCharsets.UTF_8));
			}
			byte[] fileData = Array.readFile(file);
			byte[] pkcs7 = sign(ksd, ALIAS, KEY_PASSWORD, fileData);

			assertTrue(CryptoProService.verifyFileSignature(fileData, pkcs7, new HashSet<X509Certificate>()));

			byte[] altered = fileData.clone();
			altered[0] ^= 1;
			assertFalse(CryptoProService.verifyFileSignature(altered, pkcs7, new HashSet<X509Certificate>()));

			byte[] longer = Arrays.copyOf(fileData, fileData.length + 1);
			assertFalse(CryptoProService.verifyFileSignature(longer, pkcs7, new HashSet<X509Certificate>()));
		} finally {
			file.delete();
		}
	}

	@Test
	public void testGetDigest() throws Exception {
		CryptoProService.initialize();
		// ГОСТ Р 34.11-94 (параметры CryptoPro) от "data", вычислено openssl с модулем gost:
		// printf data | openssl dgst -engine gost -md_gost94 -binary | base64
		assertEquals("yDimF0gyt7rsX5xyZx+XXh1/AqOA70xS29NQmkaMEF4=", CryptoProService.getDigest("data".getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * Создаёт ключ ГОСТ Р 34.10-2012 (256 бит) и самоподписанный сертификат
	 * и сохраняет их в файл хранилища
	 * @param ks - хранилище HDImageStore
	 * @throws Exception
	 */
	private static void putTestKey(KeyStore ks) throws Exception {
		Provider bc = new BouncyCastleProvider();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", bc);
		generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
		KeyPair keyPair = generator.generateKeyPair();

		X500Name name = new X500Name("CN=Иванов Иван Иванович,SURNAME=Иванов,GIVENNAME=Иван Иванович");
		Date now = new Date();
		ContentSigner certSigner = new JcaContentSignerBuilder("GOST3411-2012-256WITHECGOST3410-2012-256").setProvider(bc).build(keyPair.getPrivate());
		X509Certificate cert = new JcaX509CertificateConverter().setProvider(bc).getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 24L * 3600 * 1000), name, keyPair.getPublic())
						.build(certSigner));

		ks.load(null, null);
		ks.setKeyEntry(ALIAS, keyPair.getPrivate(), KEY_PASSWORD, new Certificate[] { cert });
		try (OutputStream out = new FileOutputStream(storeFile)) {
			ks.store(out, STORE_PASSWORD.toCharArray());
		}
	}

	/**
	 * Подписывает данные так же, как CryptoProService.sign (без штампа и без отправки хэша
	 * и подписи на сервер, для которых нужен сервер)
	 * @return подпись CMS
	 */
	private static byte[] sign(KeyStoreData ksd, String alias, char[] password, byte[] fileData) throws Exception {
		KeyStore ks = ksd.getKs();
		ks.load(null, null);
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, password);
		List<X509Certificate> chain = Arrays.asList((X509Certificate) ks.getCertificate(alias));
		CAdESUtility.initJCPAlgorithms();
		X509Certificate signerCert = chain.iterator().next();

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		ContentSigner contentSigner = new GostContentSignerProvider(privateKey, "JCP");
		SignerInfoGenerator signerInfoGenerator = (new JcaSignerInfoGeneratorBuilder(new GostDigestCalculatorProvider(privateKey, "JCP"))).build(contentSigner, signerCert);
		generator.addSignerInfoGenerator(signerInfoGenerator);
		generator.addCertificates(new JcaCertStore(chain));
		return generator.generate(new CMSProcessableByteArray(fileData), false).getEncoded();
	}
}

/*
 * Signs files with CryptoPro JCP GOST keys and lists the key stores and certificates a user can
 * sign with. Store types come from a bundled keystoredatas.xml resource, and the default store and
 * certificate come from the XML held in the "defaultCertificate" setting. signFile downloads the
 * file into a local tmp directory and hands it to sign. sign builds a detached CMS signature, over
 * a stamped copy fetched from the server when stamping applies, and checks it locally. It then
 * uploads the stamped copy and sends the GOST hash and the Base64 signature to the server. The JCP
 * provider must be registered through initialize before JCP store types resolve; getKeyStoreList
 * and getDefaultKeyStore call it themselves.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.CertData;
import com.velmeria.kaisa.desktopClient.model.FileSignData;
import com.velmeria.kaisa.desktopClient.model.KeyStoreData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.util.FileWorker;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.util.XMLWorker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.util.Store;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.CryptoPro.CAdES.CAdESSignature;
import ru.CryptoPro.CAdES.tools.CAdESUtility;
import ru.CryptoPro.CAdES.tools.verifier.GostContentSignerProvider;
import ru.CryptoPro.CAdES.tools.verifier.GostDigestCalculatorProvider;
import ru.CryptoPro.JCP.JCP;
import ru.CryptoPro.JCP.tools.Array;
import ru.CryptoPro.JCP.tools.Encoder;

public class CryptoProService {
	public static Logger log = LogManager.getLogger(CryptoProService.class); 
	// Флаг для однократной инициализации криптопровайдера
	private static boolean initialize = false;
	/**
	 * Shared formatter for certificate validity dates in day.month.four-digit-year form, used both
	 * for display titles and for stamp info.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	
	static {
		// Runs once at class load, before any method, setting the CRL-distribution-point switches
		// for the CryptoPro, Sun and IBM providers plus the CryptoPro chain property;
		// verifyFileSignature sets the same four properties again before each check.
		System.setProperty("ru.CryptoPro.reprov.enableCRLDP", "true");
    	System.setProperty("com.sun.security.enableCRLDP", "true");
    	System.setProperty("com.ibm.security.enableCRLDP", "true");
    	System.setProperty("ru.cryptopro.notThrowIfChainIsInvalid", "true");
	}
	
	/**
	 * Инициализирует криптопровайдер
	 */
	public static void initialize() {
		// The static flag makes repeated calls return at once, so the JCP provider is added to the
		// provider list only on the first call.
		if (!initialize) {
			Security.addProvider(new JCP());
			initialize = true;
		}
	}
	
	/**
	 * Возвращает список хранилищ сертификатов
	 * @return - список хранилищ сертификатов
	 */
	public static List<KeyStoreData> getKeyStoreList() {
		List<KeyStoreData> list = new ArrayList<KeyStoreData>();
		initialize();
		List<KeyStoreData> xmlList = getKeyStoreListFromXML();
		for (KeyStoreData ksd : xmlList) {
			try {
				// A store with no provider is looked up among all registered providers; otherwise
				// the named provider must exist or NoSuchProviderException is thrown.
				KeyStore ks = ksd.getProvider() != null ? KeyStore.getInstance(ksd.getType(), ksd.getProvider()) : KeyStore.getInstance(ksd.getType());
				ksd.setKs(ks);
				// Entries whose type or provider cannot be resolved are dropped after printing the
				// trace, so the result can be shorter than the XML list.
				list.add(ksd);
			} catch (KeyStoreException | NoSuchProviderException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Возвращает список хранилищ из xml файла
	 * @return - список хранилищ
	 */
	public static List<KeyStoreData> getKeyStoreListFromXML() {
		ResourceBundle resourceBundle = MessageUtil.getResourceBundle("signStageMessages");
		List<KeyStoreData> list = new ArrayList<KeyStoreData>();
		
		// Reads the store descriptions from the classpath resource /keystoredatas.xml; each
		// keyStoreData element becomes one KeyStoreData.
		Document doc = XMLWorker.getDocumentFromString(FileWorker.fileToString(CryptoProService.class.getResourceAsStream("/keystoredatas.xml")));
		NodeList nodeList = doc.getElementsByTagName("keyStoreData");
		for (int i=0; i<nodeList.getLength(); i++) {
			Element elem = (Element) nodeList.item(i);
			if (elem.getTextContent() != null) {
				KeyStoreData ksd = new KeyStoreData();
				NodeList childs = elem.getChildNodes();
				// Child element names are matched case-insensitively; whitespace text nodes and
				// unknown children match no branch and are skipped, and a repeated child
				// overwrites the earlier value.
				for (int j=0; j<childs.getLength(); j++) {
					Node child = childs.item(j);
					if (child.getNodeName().equalsIgnoreCase("type")) {
						ksd.setType(child.getTextContent());
						try {
							// The display name is looked up under the key "type.<type>"; if the
							// bundle lacks that key the exception is caught and the name is left
							// unset.
							ksd.setName(resourceBundle.getString("type." + ksd.getType()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (child.getNodeName().equalsIgnoreCase("provider")) {
						ksd.setProvider(child.getTextContent());
					} else if (child.getNodeName().equalsIgnoreCase("needPassword")) {
						// Boolean.parseBoolean yields true only for "true" in any letter case; any
						// other text, including an empty string, gives false.
						ksd.setNeedPassword(Boolean.parseBoolean(child.getTextContent()));
					}
				}
				list.add(ksd);
			}
		}
		
		return list;
	}
	
	/**
	 * Возвращает список сертификатов в хранилище
	 * @param ks - ссылка на хранилище
	 * @return - список сертификатов
	 */
	public static List<CertData> getCertificatesFromStorage(KeyStore ks) {
		List<CertData> list = new ArrayList<CertData>();

		try {
			// Loads the store with no stream and no password; the same call is used before every
			// read from a store in this class.
			ks.load(null, null);

			List<String> alieses = new ArrayList<String>();
			Enumeration<String> ksAlieses = ks.aliases();
	        while (ksAlieses.hasMoreElements()) {
	            String alias = ksAlieses.nextElement();
	            alieses.add(alias);
	        }
	        // Any exception from a lookup or from building a title, such as a null certificate for
	        // an alias, lands in the outer catch, so the list built up to that alias is returned.
	        for (String alias : alieses) {
	        	CertData certData = new CertData();
	        	X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
	        	certData.setAlias(alias);
	        	certData.setTitle(getCertTitle(cert));
	        	list.add(certData);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Возвращает представление информации о сертификате
	 * @param cert - сертификат
	 * @return - представление информации о сертификате
	 */
	public static String getCertTitle(X509Certificate cert) {
		String name;
		String[] params;
		ResourceBundle rb = MessageUtil.getResourceBundle("signStageMessages");
		StringBuilder titleBuilder = new StringBuilder();
		
		// Владелец сертификата
		if (cert.getSubjectX500Principal() != null) {
			// RFC1779 form joins components with commas, so splitting on "," gives one "KEY=value"
			// entry per component for getParam to search.
			name = cert.getSubjectX500Principal().getName("RFC1779");
	        params = name.split(",");
	        titleBuilder.append(getParam(params, "OID.2.5.4.4")).append(" ").append(getParam(params, "OID.2.5.4.42")).append(" ").append(getParam(params, "CN")).append("\n");
	        
	        // Кем выдан
	        name = cert.getIssuerX500Principal().getName("RFC1779");
	        params = name.split(",");
		    
		    // The issuer line is appended only inside the subject-present branch; the validity
		    // line below is appended in every case.
		    titleBuilder.append(rb.getString("issuer")).append(": ").append(getParam(params, "CN")).append("\n");
		}
        
        // Срок действия
        titleBuilder.append(rb.getString("valid")).append(" ").append(rb.getString("from")).append(" ").append(sdf.format(cert.getNotBefore())).append(" ").append(rb.getString("to")).append(" ").append(sdf.format(cert.getNotAfter()));

        return titleBuilder.toString();
	}
	
	/**
	 * Возвращает значение параметра из сертификата по заданному шаблону
	 * @param params - массив параметров
	 * @param paramName - наименование параметра
	 * @return - значение параметра или пустая строка, если параметр не найден
	 */
	public static String getParam(String[] params, String paramName) {
		// Returns the first entry whose text contains "paramName=", removes the first occurrence
		// of that key and trims the rest; e.g. entry " CN=Test" with paramName "CN" gives "Test".
		for (String param : params) {
			if (param.contains(paramName + "=")) {
				return param.replaceFirst(paramName + "=", "").trim();
			}
		}
		// Missing parameters give an empty string, so the title still builds with blank gaps
		// instead of failing.
		return "";
	}
	
	/**
	 * Подписывает файл отсоединенной подписью. Отправляет хэш и подпись на сервер.
	 * @param ksd - хранилище сертификатов
	 * @param certData - сертификат для подписания
	 * @param password - пароль к закрытому ключу
	 * @param data - данные
	 * @return - сообщение об ошибке
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public static String signFile(KeyStoreData ksd, CertData certData, String password, FileSignData data) throws InterruptedException, IOException {
		//Получение рабочей папки
		log.debug("Получение временной директории");
		// The tmp directory is relative to the process working directory and is created on first
		// use.
		Path path = new File("tmp").toPath();
		if (!path.toFile().exists()) {
			Files.createDirectory(path);
		}
		//Создание файла в рабочей папке
		log.debug("Создание временного файла");
		// The extension is passed as the temp-file suffix, and the same value later selects
		// whether a stamp applies.
		File tmp = Files.createTempFile(new File("tmp").toPath(), "to_sign", data.getExt()).toFile();
		log.debug("Получение временного файла");
		// The server copy of the file identified by object id, attribute id and serial is written
		// into tmp before signing starts.
		FileService.getFileAndAwait(null, tmp, data.getObjId(), data.getAttributeId(), data.getSerial(), data.getExt());
		log.debug("Временный файл получен. Подпись файла.");
		// If no file arrived, nothing is signed and null is returned, the same value the method
		// returns after a successful signing; only the error paths return a localized message.
		if (tmp.exists()) {
			try {
				// password must be non-null here because toCharArray is called on it directly.
				if (!sign(ksd, certData.getAlias(), password.toCharArray(), data, tmp)) {
					return MessageUtil.getMessage("signStageMessages", "errorSignText");
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
				return MessageUtil.getMessage("signStageMessages", "errorSignText");
			}
			//Удаление файла
			tmp.delete();
		}
		return null;
	}
	/**
	 * Подписывает файл отсоединенной подписью. Отправляет хэш и подпись на сервер.
	 * @param ksd - хранилище сертификатов
	 * @param alias - псевдоним сертификата для подписания
	 * @param password - пароль к закрытому ключу
	 * @param data - данные
	 * @param tmp - файл для подписания
	 * @return результат подписи файла
	 * @throws Exception
	 */
	public static boolean sign(KeyStoreData ksd, String alias, char[] password, FileSignData data, File tmp) throws Exception {
		//Получение сертификата
		log.debug("Получение данных сертификата.");
		KeyStore ks = ksd.getKs();
		// The store is reloaded so the key and certificate lookups below see its current contents.
		ks.load( null, null);
		PrivateKey privateKey = (PrivateKey)ks.getKey( alias, password );
		log.debug("Приватный ключ получен.");
		// The chain holds only the signer certificate, so it is the single element read on the
		// signer-certificate line below.
		List<X509Certificate> chain = Arrays.asList((X509Certificate)ks.getCertificate( alias )); //All digital signature certs of a chain, signer cert is first in chain.
		log.debug("Цепочка сертификатов создана.");
		try {
			// Failures while registering the CAdES algorithms are printed and ignored; signing
			// continues and any real problem surfaces later.
			CAdESUtility.initJCPAlgorithms();
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		log.debug("Алгоритм подписи инициализирован.");
		X509Certificate signerCert = chain.iterator().next(); //Signer certificate
							
		// A second temp file is created on every call, whether or not stamping applies; it is
		// filled and uploaded only when setStamp is true.
		File tmpStamp = Files.createTempFile(new File("tmp").toPath(), "to_sign", data.getExt()).toFile();
		
		// Stamping needs the per-attribute setting plus an extension containing jpg, jpeg, png or
		// pdf; the check is case-sensitive, so ".jpg" qualifies but ".PDF" does not.
		boolean setStamp = SettingsUtil.setStampOnTheFile(data.getAttributeId()) && (
				data.getExt().contains("jpg") || data.getExt().contains("jpeg") || data.getExt().contains("png") || data.getExt().contains("pdf"));
		
		if (setStamp) {
			//Получение файла со штампом
			log.debug("Получение файла со штампом");
			// The stamp info (serial, owner CN, issuer CN, validity) is sent to the server, which
			// returns the stamped file into tmpStamp.
			Map<String,String> certInfo = getCertInfo(signerCert);
			
			FileService.getFileWithStampAndAwait(tmpStamp, data.getObjId(), data.getAttributeId(), data.getSerial(), data.getExt(), certInfo);
			// A missing or zero-length stamped file aborts with false before anything is signed or
			// sent.
			if (!tmpStamp.exists() || tmpStamp.length() == 0) {
				log.error("Файл со штампом подписи не получен");
				return false;
			}
			log.debug("Файл получен");
		}
		
		Store certStore = new JcaCertStore(chain);
		log.debug("Стор создан.");			
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		log.debug("Генератор создан.");			
		// Both the content signer and the digest calculator use the JCP provider with the same
		// private key, giving a GOST signature.
		ContentSigner contentSigner = new GostContentSignerProvider(privateKey, "JCP"); //Content signer
		SignerInfoGenerator signerInfoGenerator = (new JcaSignerInfoGeneratorBuilder(new GostDigestCalculatorProvider(privateKey, "JCP"))).build(contentSigner, signerCert);
		log.debug("Генератор информации подписи создан.");			
		generator.addSignerInfoGenerator(signerInfoGenerator);
		generator.addCertificates(certStore);
		byte[] fileData = null;
		// The bytes signed are the stamped copy when stamping applies, so the signature, the hash
		// and the later upload all refer to the same content.
		if (setStamp) {
			fileData = Array.readFile(tmpStamp);
		} else {
			fileData = Array.readFile(tmp);
		}
		log.debug("Генерация подписи.");			
		// Passing false makes the signature detached: the CMS structure carries the signer info
		// and certificate but not the file bytes.
		CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(fileData), false);
		log.debug("Подпись получена. Получение хэша файла.");			
		// The hash is taken over exactly the bytes that were signed.
		String digest = getDigest(fileData);
		log.debug("Хэш файла получен");
		byte[] pkcs7 = signedData.getEncoded();
		log.debug("Проверка подписи файла");
		// Verification gets an empty certificate set, so only certificates embedded in the
		// signature are available; a failed check skips all server calls and the method returns
		// false.
		if (verifyFileSignature(fileData, pkcs7, new HashSet<X509Certificate>())) {
			String signature = Base64.getEncoder().encodeToString(pkcs7);
			log.debug("Подпись верна! Отправка данных на сервер!");
			// A stored id of null or 0 is treated as unknown and is fetched from the server.
			Long storageId = data.getStorageId() != null && data.getStorageId() != 0 ? data.getStorageId() :  
				KaisaServer.getStorageId(data.getObjId(), data.getAttributeId(), data.getSerial());
			//Отправка файла со штампом обратно на сервер
			if (setStamp) {
				log.debug("Сохранение файла со штампом подписи");
				log.debug("objId = " + data.getObjId() + ", attrId = " + data.getAttributeId() + ", serial = " + data.getSerial() + ", storageId = " + storageId + ", ObjTypeId = " + data.getObjTypeId());
				// The stamped file is uploaded before hash and signature are sent, so the server
				// copy matches the signed bytes.
				KaisaServer.saveFile(data.getObjId(), data.getAttributeId(), data.getSerial(), storageId, tmpStamp, data.getObjTypeId(), null, null);
				tmpStamp.delete();
			}				
			//Отправка на сервер
			try {
				//Отправка самого файла подписи не происходит, отправляется только хэш и подпись
				if (KaisaServer.setHash(data.getObjId(), data.getAttributeId(), data.getSerial(), digest).isSuccess() &&
					KaisaServer.setSignature(data.getObjId(), data.getAttributeId(), data.getSerial(), signature).isSuccess()) {
					log.debug("Данные отправлены!");
					return true;
				} else {
					if (setStamp) {
						log.debug("Ошибка отправки данных. Сохранение оригинального файла обратно");
						// On failure the unstamped original in tmp is uploaded again, restoring
						// the server copy replaced above.
						KaisaServer.saveFile(data.getObjId(), data.getAttributeId(), data.getSerial(), storageId, tmp, data.getObjTypeId(), null, null);
					}
					return false;
				}
			} catch (Exception e) {
				if (setStamp) {
					log.debug("Ошибка отправки данных. Сохранение оригинального файла обратно");
					KaisaServer.saveFile(data.getObjId(), data.getAttributeId(), data.getSerial(), storageId, tmp, data.getObjTypeId(), null, null);
				}
				// The original is restored first, then the exception is rethrown for signFile to
				// turn into an error message.
				throw e;
			}
		}
		return false;
	}
	
	/**
	 * Получение информации о сертификате для штампа подписи
	 * @param signerCert - сертификат
	 * @return - серийный номер, владелец, издатель и срок действия сертификата
	 */
	@SuppressWarnings("deprecation")
	private static Map<String,String> getCertInfo (X509Certificate signerCert) {
		Map<String,String> certInfo = new HashMap<>();
		// The serial is written in lowercase hexadecimal, e.g. serial 255 becomes "ff".
		certInfo.put("certSerial", signerCert.getSerialNumber().toString(16));
		
		String subject = signerCert.getSubjectDN().getName();
		String subjectName = "";
		// Takes the first comma-separated component containing "CN" and keeps everything after its
		// first "="; if none matches, an empty string is stored.
		for (String s : subject.split(",")) {
			if (s.contains("CN")) {
				subjectName = s.substring(s.indexOf("=")+1);
				break;
			}
		}
		certInfo.put("signed", subjectName);
		
		String issuer = signerCert.getIssuerDN().getName();
		String issuerName = "";
		for (String s : issuer.split(",")) {
			if (s.contains("CN")) {
				issuerName = s.substring(s.indexOf("=")+1);
				break;
			}
		}
		certInfo.put("issued", issuerName);
		
		// The validity text has the form "с <notBefore> по <notAfter>", using the shared
		// day.month.year formatter.
		String validation = "с "+sdf.format(signerCert.getNotBefore())+" по "+sdf.format(signerCert.getNotAfter());
		certInfo.put("valid", validation);
		
		return certInfo;
	}
	
	/**
	 * Возвращает хэш файла
	 * @param fileData - массив байт, содержащий данные файла
	 * @return хэш файла
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getDigest(byte[] fileData) throws NoSuchProviderException, NoSuchAlgorithmException {
		// Hashes with GOST3411 from the JCP provider, which must already be registered or
		// getInstance throws NoSuchProviderException.
		MessageDigest messageDigest = MessageDigest.getInstance("GOST3411", "JCP");
		messageDigest.update(fileData);
		byte[] digest = messageDigest.digest();
		Encoder encoder = new Encoder();
		// The raw digest bytes are turned into text with the JCP Encoder before being sent as the
		// hash.
		return encoder.encode(digest);
	}
	
	/**
	 * Проверяет подпись файла
	 * @param fileData - массив байт, содержащий данные файла
	 * @param pkcs7 - подпись
	 * @param chain - цепочка сертификатов
	 * @return результат верификации подписи файла
	 */
	public static boolean verifyFileSignature(byte[] fileData, byte[] pkcs7, HashSet<X509Certificate> chain) {
    
        try {
        	System.setProperty("ru.CryptoPro.reprov.enableCRLDP", "true");
        	System.setProperty("com.sun.security.enableCRLDP", "true");
        	System.setProperty("com.ibm.security.enableCRLDP", "true");
        	System.setProperty("ru.cryptopro.notThrowIfChainIsInvalid", "true");
        	// The signature is detached, so the signed bytes are supplied separately as fileData.
        	CAdESSignature pkcs7Signature = new CAdESSignature(pkcs7, fileData, null);
        	// verify signals any failure by throwing; every exception is logged and reported as
        	// false instead of being propagated.
        	pkcs7Signature.verify(chain);
        	return true;
        } catch (Exception e) {
        	log.error(e);
            e.printStackTrace();
        	return false;
        }
	}
	
	/**
	 * Возвращает хранилище, выбранное по умолчанию
	 * @return хранилище по умолчанию
	 */
	public static KeyStoreData getDefaultKeyStore() {
		KeyStoreData ksd = null;
		String defaultData = SettingsUtil.getSetting("defaultCertificate");
		// The setting holds an XML document; an absent or empty setting means no default and null
		// is returned.
		if (defaultData != null && !defaultData.isEmpty()) {
			Document doc = XMLWorker.getDocumentFromString(defaultData);
			NodeList nodeList = doc.getElementsByTagName("KeyStore");
			if (nodeList.getLength() > 0) {
				try {
					ksd = new KeyStoreData();
					initialize();
					// Only the first KeyStore element is used, and its name, type and provider
					// attributes fill the result.
					Element elem = (Element)nodeList.item(0);
					ksd.setName(elem.getAttribute("name"));
					ksd.setType(elem.getAttribute("type"));
					// getAttribute returns an empty string for an absent attribute, so an empty
					// provider is treated as none and the default lookup is used.
					if (elem.getAttribute("provider") != null && !elem.getAttribute("provider").isEmpty()) {
						ksd.setProvider(elem.getAttribute("provider"));
					}
					ksd.setKs(ksd.getProvider() != null ? KeyStore.getInstance(ksd.getType(),ksd.getProvider()) : KeyStore.getInstance(ksd.getType()));
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while resolving the store discards the partly filled object and
					// returns null.
					ksd = null;
				}
			}
		}
		return ksd;
	}
	
	/**
	 * Возвращает сертификат, выбранный по умолчанию
	 * @return сертификат по умолчанию
	 */
	public static CertData getDefaultCertificate() {
		CertData cd = null;
		String defaultData = SettingsUtil.getSetting("defaultCertificate");
		if (defaultData != null && !defaultData.isEmpty()) {
			Document doc = XMLWorker.getDocumentFromString(defaultData);
			// Only the first Certificate element is read; absent attributes become empty strings,
			// so alias, title and password are never null here.
			NodeList nodeList = doc.getElementsByTagName("Certificate");
			if (nodeList.getLength() > 0) {
				cd = new CertData();
				Element elem = (Element)nodeList.item(0);
				cd.setAlias(elem.getAttribute("alias"));
				cd.setTitle(elem.getAttribute("title"));
				// The password is read from the settings and later used to open the private key.
				cd.setPassword(elem.getAttribute("password"));
			}
		}
		return cd;
	}
	
	/**
	 * Показывает сертификат по умолчанию
	 */
	public static void showDefaultCertificate() {
		ResourceBundle rb = MessageUtil.getResourceBundle("signStageMessages");
		String defaultData = SettingsUtil.getSetting("defaultCertificate");
		if (defaultData != null && !defaultData.isEmpty()) {
			KeyStoreData ksd = getDefaultKeyStore();
			if (ksd != null) {
				CertData certData = getDefaultCertificate();
				try {
					// Loading the store and reading the key only checks access: the key is
					// discarded, and a thrown exception sends control to the warning branch.
					ksd.getKs().load( null, null);
					ksd.getKs().getKey(certData.getAlias(), certData.getPassword().toCharArray());
					StringBuilder sb = new StringBuilder();
					sb.append(rb.getString("storage")).append(": ").append(ksd.getName()).append(".\n");
					sb.append(rb.getString("certificate")).append(": ").append("\n").append(certData.getTitle());
					Dialogs.showInfo(rb.getString("certificateTitle"), sb.toString());
				} catch (IOException | NoSuchAlgorithmException | CertificateException
						| UnrecoverableKeyException | KeyStoreException e) {
					e.printStackTrace();
					Dialogs.showWarning(rb.getString("errorAccessTitle"), rb.getString("errorAccessCertificateText"));
				}
			} else {
				// Three distinct warnings separate a broken store, an inaccessible certificate and
				// an unset default.
				Dialogs.showWarning(rb.getString("errorAccessTitle"), rb.getString("errorAccessStorageText"));
			}
		} else {
			Dialogs.showWarning(rb.getString("notSetCertificateTitle"), rb.getString("notSetCertificateText"));
		}
	}
	
	/**
	 * Проверяет доступность сертификата, установленного по умолчанию
	 * @return - доступен ли сертификат
	 */
	public static boolean checkDefaultCertificate() {
		// Stays false unless the store resolves, a Certificate element exists and load plus getKey
		// complete without throwing.
		boolean result = false;
		KeyStoreData ksd = getDefaultKeyStore();
		if (ksd != null) {
			CertData certData = getDefaultCertificate();
			if (certData != null) {
				try {
					ksd.getKs().load( null, null);
					ksd.getKs().getKey(certData.getAlias(), certData.getPassword().toCharArray());
					result = true;
				} catch (Exception e) {
					// Failures are logged only and reported through the false result; no dialog is
					// shown.
					log.error(e);
				}
			}
		}
		return result;
	}
}

/*
 * Signs stored files and verifies their signatures from the desktop client. When the local
 * provider class is loadable, signing and certificate choice happen in the sign.fxml dialog, which
 * is fed the key stores read from CryptoProService. When it is not loadable, sign opens a server
 * signFile page in the browser for the first file only. checkSign downloads a file and its
 * server-held signature on a background Task and reports the outcome in a dialog.
 * setDefaultCertificate stores the chosen key store and certificate as an XML setting.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.CertData;
import com.velmeria.kaisa.desktopClient.model.FileSignData;
import com.velmeria.kaisa.desktopClient.model.KeyStoreData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.SignController;
import com.velmeria.kaisa.desktopClient.ui.controllers.WaitController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.HttpUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.util.XMLWorker;
import com.lowagie.text.pdf.codec.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignService {

	/**
	 * Caches the provider check in three states: null until checkCryptoPro first runs, then true
	 * or false. Because the field is public, setting it back to null forces a recheck.
	 */
	public static Boolean check;

	public static Logger log = LogManager.getLogger(CryptoProService.class);

	/**
	 * Wraps one file's identifiers into a single-element list so that both overloads share the
	 * same signing path.
	 */
	public static boolean sign(Long objId, Long attributeId, Long serial, String ext, String fileName, Long storageId,
			Long objTypeId) {
		List<FileSignData> datas = new ArrayList<FileSignData>();
		FileSignData data = new FileSignData();
		data.setObjId(objId);
		data.setAttributeId(attributeId);
		data.setSerial(serial);
		data.setExt(ext);
		data.setFileName(fileName);
		data.setStorageId(storageId);
		data.setObjTypeId(objTypeId);
		datas.add(data);
		return sign(datas);
	}

	/**
	 * Returns the controller's result only on the local path; the browser fallback and an
	 * IOException while loading the window both leave it false.
	 */
	public static boolean sign(List<FileSignData> datas) {
		boolean result = false;
		// The key store list is read on the calling thread before the window opens, and
		// showAndWait blocks until the dialog closes.
		if (checkCryptoPro()) {
			List<KeyStoreData> list = CryptoProService.getKeyStoreList();
			try {
				WindowData w = new WindowBuilder("/fxml/sign.fxml", MessageUtil.getMessage("signStageMessages", "title"))
						.build();
				SignController signController = w.getController();
				signController.init(datas, list);
				w.showAndWait();
				result = signController.getResult();
			} catch (IOException e) {
				log.error("Error", e);
				Dialogs.showError(14, e);
			}
		} else if (!datas.isEmpty()) {
			FileSignData data = datas.get(0);
			String baseUrl = SessionService.getServerUrl().replace("//", "").contains("/") ? SessionService
					.getServerUrl().substring(SessionService.getServerUrl().lastIndexOf('/')) : "/";

			// When stamping is enabled for this attribute, the URL also carries stamp=true and the
			// file extension.
			if (SettingsUtil.setStampOnTheFile(data.getAttributeId())) {
				HttpUtil.openLink(String.format("%s/signFile?oid=%s&at=%s&serialNumber=%s&fileName=%s&baseUrl=%s&userId=%s&stamp=%s&ext=%s",
						SessionService.getServerUrl(), data.getObjId(), data.getAttributeId(),
						data.getSerial(), encodedValue(data.getFileName()), baseUrl, Loader.getUser().getId(), true,
						data.getExt()));
			} else {
				HttpUtil.openLink(String.format("%s/signFile?oid=%s&at=%s&serialNumber=%s&fileName=%s&baseUrl=%s&userId=%s",
						SessionService.getServerUrl(), data.getObjId(), data.getAttributeId(),
						data.getSerial(), encodedValue(data.getFileName()), baseUrl, Loader.getUser().getId()));
			}

		} 
		return result;
	}

	/**
	 * Percent-encodes the file name as UTF-8 so that spaces and non-ASCII characters survive in
	 * the query string; if encoding fails, the raw name is returned.
	 */
	private static Object encodedValue(String fileName) {
		try {
			return URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			return fileName;
		}
	}
	
	/**
	 * Loads the key stores on a background Task and opens the choose dialog only in succeeded,
	 * which JavaFX runs on the application thread. If the provider is missing or the task fails,
	 * no window appears.
	 */
	public static void chooseDefaultCertificate() {
		if (checkCryptoPro()) {
			Task<List<KeyStoreData>> task = new Task<List<KeyStoreData>>() {
				@Override
				protected void succeeded() {
					super.succeeded();
					try {
						WindowData w = new WindowBuilder("/fxml/sign.fxml",
								MessageUtil.getMessage("signStageMessages", "chooseTitle")).build();
						SignController signController = w.getController();
						// Passing null data plus the true flag puts the same sign dialog into
						// certificate-choice mode.
						signController.init(null, getValue(), true);
						w.showAndWait();
					} catch (IOException e) {
						log.error("Error", e);
						Dialogs.showError(14, e);
					}
				}

				@Override
				protected List<KeyStoreData> call() throws Exception {
					return CryptoProService.getKeyStoreList();
				}
			};
			Loader.execute(task);
		}
	}

	/**
	 * The wait window is built first so that the Task callbacks can close it. The task is started
	 * before showAndWait because showAndWait blocks until the window is closed.
	 */
	public static void checkSign(final Long objId, final Long attributeId, final Long serial, final String ext) {
		if (checkCryptoPro()) {
			try {
				WindowData w = new WindowBuilder("/fxml/wait.fxml",
						MessageUtil.getMessage("signStageMessages", "checkSign")).build();
				WaitController waitController = w.getController();
				waitController.init(MessageUtil.getMessage("signStageMessages", "checkSign"));

				Task<String> task = new Task<String>() {
					@Override
					protected void succeeded() {
						super.succeeded();
						w.getStage().close();
						// A null or empty result from call means the signature verified; any other
						// string is the message shown as a warning.
						if (getValue() == null || getValue().isEmpty()) {
							Platform.runLater(() ->Dialogs.showInfo(MessageUtil.getMessage("signStageMessages", "successSignTitle"),
									MessageUtil.getMessage("signStageMessages", "successSignText")));
						} else {
							Platform.runLater(() -> {
								Dialogs.showWarning(MessageUtil.getMessage("signStageMessages", "signInfoTitle"),
										getValue());
							});
						}
					}

					@Override
					protected void failed() {
						super.failed();
						w.getStage().close();
						log.error("Error", getException());
						Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("signStageMessages", "signInfoTitle"),
								String.valueOf(getException())));
					}

					@Override
					protected String call() throws Exception {
						// Makes sure a "tmp" directory exists under the working directory before
						// creating the temp file in it; ext becomes the file suffix.
						Path path = new File("tmp").toPath();
						if (!path.toFile().exists()) {
							Files.createDirectory(path);
						}
						File tmp = Files.createTempFile(new File("tmp").toPath(), "to_sign", ext).toFile();
						String sign = KaisaServer.getSignature(objId, attributeId, serial);
						// If the server holds no signature, call returns a message before any file
						// is downloaded.
						if (sign == null || sign.isEmpty()) {
							return MessageUtil.getMessage("signStageMessages", "errorNotSignText");
						}
						FileService.getFileAndAwait(null, tmp, objId, attributeId, serial, ext);
						if (tmp.exists()) {
							// The server signature arrives as Base64 text and is decoded to raw
							// bytes. It is then verified against the complete file bytes, with an
							// empty set as the last argument.
							if (!CryptoProService.verifyFileSignature(Files.readAllBytes(tmp.toPath()), Base64.decode(sign), new HashSet<>())) {
								return MessageUtil.getMessage("signStageMessages", "errorValidateText");
							}
							tmp.delete();
							return null;
						} else {
							return MessageUtil.getMessage("signStageMessages", "errorNotFindFileText");
						}
					}
				};
				Loader.execute(task);
				w.showAndWait();
			} catch (IOException e) {
				log.error("Error", e);
				Dialogs.showError(14, e);
			}
		}
	}

	/**
	 * Loads the provider class by name so the client can run without it on the classpath. A
	 * ClassNotFoundException sets check to false, and the outcome is kept for later calls.
	 */
	public static boolean checkCryptoPro() {
		if (check == null) {
			try {
				Class.forName("ru.CryptoPro.JCP.JCP");
				check = true;
			} catch (Exception e) {
				e.printStackTrace();
				check = false;
			}
		}
		return check;
	}

	/**
	 * Builds a KeyStore element and a Certificate element (alias, title, password) under the
	 * document's first child and saves the XML string as the defaultCertificate setting. The
	 * provider attribute is written only when it is non-empty.
	 */
	public static void setDefaultCertificate(KeyStoreData ksd, CertData cd, String password) {
		Document doc = XMLWorker.createNewDocument();
		Element root = (Element) doc.getChildNodes().item(0);

		Element ksElement = doc.createElement("KeyStore");
		ksElement.setAttribute("name", ksd.getName());
		ksElement.setAttribute("type", ksd.getType());
		if (ksd.getProvider() != null && !ksd.getProvider().isEmpty()) {
			ksElement.setAttribute("provider", ksd.getProvider());
		}
		root.appendChild(ksElement);

		Element cdElement = doc.createElement("Certificate");
		cdElement.setAttribute("alias", cd.getAlias());
		cdElement.setAttribute("title", cd.getTitle());
		cdElement.setAttribute("password", password);
		root.appendChild(cdElement);

		SettingsUtil.putSetting("defaultCertificate", XMLWorker.getStringFromDocument(doc));

	}
}

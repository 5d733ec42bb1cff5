/*
 * Static helpers that move attachment files between the server and the local disk and display
 * them. Saving goes through KaisaServer and then, when CryptoPro is available and the autoSign
 * setting is on, signs the local file; if the default certificate fails its check, the user is
 * asked on the FX thread to choose one. Downloads either copy a given local file or fetch it over
 * HTTP, and the AndAwait variants then poll Loader's DownloadData for the target path until
 * progress reaches 1. Viewer methods fill a DockTab and hand it to DockManager as a window or a
 * tab, according to a user property. Temp-file helpers create uniquely named files in a relative
 * "tmp" directory, and isForCopy parses a copy reference string into FileData.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.CertData;
import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.model.FileData;
import com.velmeria.kaisa.desktopClient.model.FileSignData;
import com.velmeria.kaisa.desktopClient.task.GetFileTask;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.desktopClient.ui.table.cell.FileTableCell;
import com.velmeria.kaisa.desktopClient.util.FileChooserUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Multimedia;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.StringUtils;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileService { 
	private static Logger log = LogManager.getLogger(FileService.class);
	
    /**
     * Matches the whole string "file:<name>;data:<objId>,<attrId>,<serial>", where the name cannot
     * contain ';' and the three numbers are digits only; for example "file:a.pdf;data:5,7,1"
     * yields "a.pdf", 5, 7 and 1.
     */
    private static final Pattern copyFilePattern = Pattern.compile("file:([^;]+);data:(\\d+),(\\d+),(\\d+)");
	
	/**
	 * The return value reflects only the server save; a signing failure shows a warning but never
	 * changes the result. pNumber and fileName are passed to the server unchanged.
	 */
	public static boolean saveFile(Long objId, final Long attributeId, final Long serialNumber, final Long storageId, final File file, final Long objTypeID, final Integer pNumber, final String fileName) throws Exception {
		boolean saveSuccess = KaisaServer.saveFile(objId, attributeId, serialNumber, storageId, file, objTypeID, pNumber, fileName);
		
		// Signing is attempted only after a successful save, and only when checkCryptoPro reports
		// true.
		if (saveSuccess && SignService.checkCryptoPro()) {
			// A missing setting counts as off, and the value is compared without regard to case.
			if (SettingsUtil.getSetting("autoSign") != null && SettingsUtil.getSetting("autoSign").equalsIgnoreCase("true")) {
				if (file.exists()) {
					boolean sign = CryptoProService.checkDefaultCertificate();
					
					if (!sign) {
						// Если ошибка и сертификат не выбран - вызываем
						Task<Boolean> task = new Task<Boolean>() {
							@Override 
			                protected Boolean call() throws Exception {
								Dialogs.showInfo(MessageUtil.getMessage("signStageMessages", "errorCertificateTitle"), MessageUtil.getMessage("signStageMessages", "errorCertificateText"));
								
								SignService.chooseDefaultCertificate();
								
			                    return CryptoProService.checkDefaultCertificate();
			                }
			            };
			            Platform.runLater(task);

			            // Blocks the calling thread, polling every 100 ms, until the FX task has
			            // finished.
			            while (!task.isDone()) {
			            	Loader.sleep(100);
						}
			            
						// get rethrows any exception from call wrapped in an ExecutionException,
						// which propagates out of saveFile.
						sign = task.get();
					}
	
					if (sign) {
						try {
							// The signature data identifies the stored file by object, attribute
							// and serial; storageId is not part of it.
							FileSignData data = new FileSignData();
							data.setObjId(objId);
							data.setAttributeId(attributeId);
							data.setSerial(serialNumber);
							
							CertData certData = CryptoProService.getDefaultCertificate();
							
							// Signs with the default key store, using the alias and password of
							// the default certificate; a false result only shows a warning, on the
							// FX thread.
							if (!CryptoProService.sign(CryptoProService.getDefaultKeyStore(), certData.getAlias(), certData.getPassword().toCharArray(), data, file)) {
								Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("signStageMessages", "errorSignTitle"), MessageUtil.getMessage("signStageMessages", "errorSignText")));
							}
						}
						catch (Exception e) { 
							// Signing exceptions are printed and shown as a warning but are not
							// rethrown, so the save still reports success.
							e.printStackTrace();
							Platform.runLater(() -> Dialogs.showWarning(MessageUtil.getMessage("signStageMessages", "errorSignTitle"), MessageUtil.getMessage("signStageMessages", "errorSignText")));
						}
					}
				}
			}
		}
		
		return saveSuccess;
	}
	
	/**
	 * Convenience overload that passes null for pNumber and fileName.
	 */
	public static boolean saveFile(Long objId, final Long attributeId, final Long serialNumber, final Long storageId, final File file, final Long objTypeID) throws Exception {
		return saveFile(objId, attributeId, serialNumber, storageId, file, objTypeID, null, null);
    }
	
	/**
	 * A null file means the content is fetched from the server into newFile, and the open flag is
	 * passed along; otherwise the local file is copied. Errors are logged and shown with code 50,
	 * and the method does not rethrow.
	 */
	public static void getFile(File file, File newFile, Long objId, Long attributeId, Long serial, String ext, boolean open) {
		try {
			if (file == null) {
				KaisaServer.getFileByHttp(objId, attributeId, serial, newFile, ext, open);
			}
			else {
				FileUtils.copyFile(file, newFile);
				
				// A copied file that is empty or missing is not opened.
				if (open && newFile.exists() && newFile.length() != 0) {
					openFile(newFile);
				}
			}
		}
        catch (Exception e) {
        	log.error("Error", e);
        	Dialogs.showError(50, e);
		}
	}
	
	/**
	 * previewFileSize is passed to the server as given. Errors are shown with the same code 50 as
	 * full downloads.
	 */
	public static void getPreviewFile(File newPreviewFile, Long objId, Long attributeId, Long serial, String ext, String previewFileSize) {
		try {
			KaisaServer.getPreviewFileByHttp(objId, attributeId, serial, newPreviewFile, ext, previewFileSize);
		}
        catch (Exception e) {
        	log.error("Ошибка при получении превью файла", e);
        	
        	// TODO: Нужно ли выводить на экран ошибку связанную с чтением файла при получении превью ?
        	Dialogs.showError(50, e);
		}
	}
	
	/**
	 * Always requests the ".pdf" extension and runs the download asynchronously through Loader,
	 * with two true flags passed to GetFileTask.
	 */
	public static void openOCRFile(File file, Long objId, Long attributeId, Long serial) {
		Task<String> task = new GetFileTask(objId, attributeId, serial, file, ".pdf", true, true);
		
        Loader.execute(task);
    }
	
	/**
	 * After a local copy, if no DownloadData is registered for the path, await returns after about
	 * ten seconds of polling.
	 */
	static void getFileAndAwait(File file, File newFile, Long objId, Long attributeId, Long serial, String ext) throws InterruptedException {
		getFile(file, newFile, objId, attributeId, serial, ext, false);
		
		await(newFile);
    }
	
	/**
	 * Blocks until the stamped download registered for newFile reports full progress.
	 */
	static void getFileWithStampAndAwait(File newFile, Long objId, Long attributeId, Long serial, String ext, Map<String, String> certInfo) {
		getFileWithStamp(newFile, objId, attributeId, serial, ext, certInfo);
		
		await(newFile);
    }
	
	public static void getFileWithStamp(File newFile, Long objId, Long attrId, Long serial, String ext, Map<String, String> certInfo) {
		try {
			KaisaServer.getFileWithStampByHttp(objId, attrId, serial, newFile, ext, certInfo);
		}
        catch (Exception e) {
        	log.error("Error", e);
        	Dialogs.showError(50, e);
        }
	}
	
	/**
	 * Waits in two phases. The first gives DownloadData up to 100 polls of 100 ms (about 10 s) to
	 * appear under the absolute path. The second then waits, with no time limit, until the
	 * progress of that same object equals exactly 1.
	 */
	private static void await(File newFile) {
		DownloadData fileData = Loader.getDownloadData(newFile.getAbsolutePath());
		
		int i = 0;
		
		// Ждем когда DownloadData будет создана 10 сек
		while (fileData == null && i < 100)	{
			Loader.sleep(100);
			
			fileData = Loader.getDownloadData(newFile.getAbsolutePath());
			
			++i;
		}
		
		// Ждем выполнения таска
		while (fileData != null &&
				fileData.getProgress() != 1) {
			Loader.sleep(100);
        }
    }
	
	/**
	 * The new Stage only owns the save dialog. If the dialog is cancelled, the method returns
	 * without contacting the server; download errors are shown with code 51.
	 */
	public static void getZip(Long id, Long attributeId) {
        Stage stage = new Stage();

		FileChooserUtil.setTitle("Укажите файл zip");
        FileChooserUtil.addExtensionFilter("Zip files", "*.zip");
        FileChooserUtil.setInitialFileName(".zip");
        File file = FileChooserUtil.showSaveDialog(stage);
        
        if (file != null) {
        	try {
        		KaisaServer.getZipByHttp(id, attributeId, file);
            }
            catch (Exception e) {
            	log.error("Error", e);
            	Dialogs.showError(51, e);
            }
        }
    }

	/**
	 * Server data is decoded at full size, while a local file is scaled to fit 200x200, keeping
	 * its aspect ratio, with smoothing. A local file that does not exist gives null, and null
	 * server data or any exception gives the bundled placeholder image.
	 */
	public static Image getImage(File file, Long objId, Long attributeId, Long serial, String ext) {
		Image image = null;
		
		try {
			if (file == null) {
				byte[] data = KaisaServer.getImage(objId, attributeId, serial, ext);
				
				if (data != null) {
					image = new Image(new ByteArrayInputStream(data));
				}
				else {
					// TODO: Заглушка, для случаев когда файл нулевой длины или его нет на сервере
					image = ImageUtil.getImage("/images/toolbar/32/Multimedia-14.png");
				}
			}
			else {
				if (file.exists()) {
					 try (FileInputStream imageStream = new FileInputStream(file)) {
		                    image = new Image(imageStream, 200, 200, true, true);
					 }
				}
			}
		}
		catch (Exception e) {
			// TODO: Заглушка, для случаев когда файл нулевой длины или его нет на сервере
			image = ImageUtil.getImage("/images/toolbar/32/Multimedia-14.png");
			
        	log.error("Error", e);
		}
		
		return image;
	}
	
	/**
	 * For a GroupRecord, the parent object's id and the record's serial are used; any other object
	 * uses its own id with serial 1.
	 */
	public static void showVideoViewer(Node node, Obj obj, Attribute attribute, String ext) {
		Long serial = 1L;
		Long objId = null;
		
		if (obj instanceof GroupRecord) {
    		objId = ((GroupRecord) obj).getObj().getId();
    		serial = ((GroupRecord) obj).getSerialNum();
    	}
    	else {
    		objId = obj.getId();
    	}
		
		DockTab dockTab = new DockTab("TYPE_VIDEO_VIEWER");
		
		dockTab.setTitle(MessageUtil.getMessage("videoViewerMessages", "title"));
	    
	    dockTab.setContentNeeded(true);
	    dockTab.setObjId(objId);
	    dockTab.setAttribute(attribute);
	    dockTab.setSerial(serial);
	    dockTab.setExt(ext);
	    
	    boolean showWindowsInsteadTabs = true;
		
		Properties properties = SettingsUtil.getUserData("user_property");
		
		if (properties != null) {
			// The default is true when the property is absent; any value other than "true" (in any
			// case) selects a tab.
			showWindowsInsteadTabs = Boolean.parseBoolean(properties.getProperty("show_image_view_in_window", "true"));
		}
		
		DockManager.addTab(dockTab.build(), node, showWindowsInsteadTabs, false);
	}
	
	/**
	 * The search parameters come from the table's main pane when it has one; otherwise they come
	 * from the ObjectsListPane itself, if it holds any.
	 */
	public static void showImageViewerDialog(Node node, final Long objId, final Long attributeId, final Long serial, final ArrayList<Long> pages, final ArrayList<String> pageExts, final boolean pdf, final Long storageId) {
		DockTab dockTab = new DockTab("TYPE_IMAGE_VIEWER");
		
		dockTab.setTitle(MessageUtil.getMessage("imageViewerMessages", "title"));
	    
	    dockTab.setContentNeeded(true);
	    dockTab.setObjId(objId);
	    dockTab.setAttributeId(attributeId);
	    dockTab.setSerial(serial);
	    dockTab.setPages(pages);
	    dockTab.setPageExts(pageExts);
	    dockTab.setPdf(pdf);
	    dockTab.setStorageId(storageId);
	    
	    if (node instanceof FileTableCell) {
			TablePane objectListsPane = ((FileTableCell) node).getObjectsListPane();
			
			if (objectListsPane != null && objectListsPane.getMainPane() != null) {
				dockTab.setSearchParamCollection(objectListsPane.getMainPane().getSearchParamCollection());
			}
			else if (objectListsPane != null && objectListsPane instanceof ObjectsListPane) {
				if (((ObjectsListPane) objectListsPane).getSearchParamCollection() != null) {
					dockTab.setSearchParamCollection(((ObjectsListPane) objectListsPane).getSearchParamCollection());
				}
			}
		}
	    
	    boolean showWindowsInsteadTabs = true;
		
		Properties properties = SettingsUtil.getUserData("user_property");
		
		if (properties != null) {
			showWindowsInsteadTabs = Boolean.parseBoolean(properties.getProperty("show_image_view_in_window", "true"));
		}
		
		DockManager.addTab(dockTab.build(), node, showWindowsInsteadTabs, false);
	}
	
	/**
	 * Variant that gives the viewer a Multimedia object instead of identifiers, with the same
	 * choice between window and tab.
	 */
	static void showImageViewerDialog(Node node, Multimedia multimedia) {
		DockTab dockTab = new DockTab("TYPE_IMAGE_VIEWER");
		
		dockTab.setTitle(MessageUtil.getMessage("imageViewerMessages", "title"));
	    
	    dockTab.setContentNeeded(true);
	    dockTab.setMultimedia(multimedia);
	    
	    boolean showWindowsInsteadTabs = true;
		
		Properties properties = SettingsUtil.getUserData("user_property");
		
		if (properties != null) {
			showWindowsInsteadTabs = Boolean.parseBoolean(properties.getProperty("show_image_view_in_window", "true"));
		}
		
		DockManager.addTab(dockTab.build(), node, showWindowsInsteadTabs, false);
	}
	
	/**
	 * call runs in the background and collects page serials and extension codes into the task's
	 * fields. succeeded, on the FX thread, then opens the viewer with them. A storage id of 0 is
	 * passed as null.
	 */
	public static void showImageViewer(Node node, final Obj obj, final Attribute attribute, final Long blockId, final String filenameRecord) {
		
		Task task = new Task() {
			ArrayList<Long> pages = new ArrayList<>();
			ArrayList<String> pageExts = new ArrayList<>();
			boolean pdf = false;
			Long objId;
			Long serial = 1L;
			
			@Override
			protected void succeeded() {
				super.succeeded();
				
				showImageViewerDialog(node, objId, attribute.getId(), serial, pages, pageExts, pdf, (attribute.getIdStorage() != 0L)? attribute.getIdStorage(): null);
			}
			
			@Override
			protected Object call() throws Exception {
				String extRecord = "";
				// The extension is the text after the last dot; a name without a dot gives "",
				// which is never treated as PDF.
				if (filenameRecord.contains(".")) {
					extRecord = filenameRecord.substring(filenameRecord.lastIndexOf(".") + 1);
				}
				
				// For a PDF, pages are numbered 1 to count and pageExts stays empty; for example,
				// a count of 3 gives pages [1, 2, 3].
				if (extRecord.equalsIgnoreCase("pdf")) {
					pdf = true;
					
					if (obj instanceof GroupRecord) {
			    		objId = ((GroupRecord)obj).getObj().getId();
			    		serial = ((GroupRecord)obj).getSerialNum();
			    	}
			    	else {
			    		objId = obj.getId();
			    	}
					
					int count = KaisaServer.getPDFPageCount(objId, attribute.getId(), serial, (attribute.getIdStorage() != 0L)? attribute.getIdStorage(): null);
					
					if (count != 0) {
						for (long i = 1; i <= count; ++i) {
							pages.add(Long.valueOf(i));
						}
					}
				}
				else if (obj instanceof GroupRecord) {
					objId = ((GroupRecord)obj).getObj().getId();
		    		serial = ((GroupRecord)obj).getSerialNum();
					// A null record count is treated as 0.
					long groupRecordItems = (((GroupRecord)obj).getObj().getGroupRecordCount(attribute.getGroup().getId())) != null? ((GroupRecord)obj).getObj().getGroupRecordCount(attribute.getGroup().getId()): 0L;
					
					// A count of -1 with the records already loaded uses them directly: each
					// record with a non-empty file name adds its key and an extension code. The
					// code is "p" plus the extension, for example "scan.png" gives "p.png"; a name
					// without a dot gives "s.jpg".
					if (groupRecordItems == -1L && ((GroupRecord)obj).getObj().getGroupRecords(attribute.getGroup().getId()) != null) {
						HashMap<Long, GroupRecord> groupRecords = ((GroupRecord)obj).getObj().getGroupRecords(attribute.getGroup().getId());
						
						if (!groupRecords.isEmpty()) {
							for (Map.Entry<Long, GroupRecord> entry : groupRecords.entrySet()) {
								GroupRecord gr = entry.getValue();
								
								if (gr != null) {
									String filename = (String) gr.getValue(attribute.getId());
									
									if (filename != null && !filename.isEmpty()) {
										String ext = "s.jpg";
										
										if (filename.contains(".")) {
											ext = "p" + filename.substring(filename.lastIndexOf("."));
										}
										
										pages.add(entry.getKey());
										pageExts.add(ext);
									}
								}
							}
						}
					} else {
						// Otherwise, when the count is non-zero and blockId is given, records 1 to
						// count are fetched from the server. The count is narrowed to int, and a
						// name without a dot gives "p.jpg".
						if (groupRecordItems != 0L && blockId != null) {
							ArrayList<GroupRecord> groupRecords = KaisaServer.getGroupRecordList(((GroupRecord)obj).getObj().getId(), ((GroupRecord)obj).getObj().getObjTypeId(), blockId, attribute.getGroup().getId(), Integer.valueOf(1), Integer.valueOf((int)groupRecordItems));
							
							for (GroupRecord gr : groupRecords) {
								if (gr != null) {
									String filename = (String) gr.getValue(attribute.getId());
									
									if (filename != null && !filename.isEmpty()) {
										String ext = "p.jpg";
										
										if (filename.contains(".")) {
											ext = "p" + filename.substring(filename.lastIndexOf("."));
										}
										
										pages.add(gr.getSerialNum());
										pageExts.add(ext);
									}
								}
							}
						}
					}
				}
				else {
					// A plain object gives at most one page, with serial 1, and only when its
					// attribute value is a non-empty file name.
					objId = obj.getId();
					String filename = (String) obj.getValue(attribute.getId());
					
					if (filename != null && !filename.isEmpty()) {
						String ext = "p.jpg";
						
						if (filename.contains(".")) {
							ext = "p" + filename.substring(filename.lastIndexOf("."));
						}
						
						pages.add(serial);
						pageExts.add(ext);
					}
				}
				
				return null;
			}
		};
		
        Loader.execute(task);
    }
	
	/**
	 * Uses Java serialization and overwrites the file. A non-serializable object raises
	 * NotSerializableException, an IOException, so it is caught and shown with code 22 on the FX
	 * thread.
	 */
	public static void writeObjectToFile(Object object, File file) {
		try (FileOutputStream fos = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(object);
        }
        catch (IOException e) {
        	log.error("Error", e);
        	Platform.runLater(() -> Dialogs.showError(22, e));
        }
	}
	
	/**
	 * Does nothing when Desktop is unsupported. A name ending in lower-case ".txt" opens in
	 * WordPad, as a separate process, when the exe exists at the fixed path; everything else goes
	 * to the system default application.
	 */
	public static void openFile(File file) {
        if (Desktop.isDesktopSupported()) {
            try {
            	// .txt файлы открываются в WordPad, если он установлен
            	File wordpad = new File("C:\\WINDOWS\\system32\\wordpad.exe");
            	
            	if (file.getName().endsWith(".txt") && wordpad.exists()) {
            		Runtime.getRuntime().exec(new String[] {wordpad.getAbsolutePath(), file.getAbsolutePath()});
            	}
            	else {
            		Desktop.getDesktop().open(file);
            	}
            }
            catch (IOException e) {
            	log.error("Error", e);
            	Platform.runLater(() -> Dialogs.showError(20, e));
            }
        }
    }
	
    /**
     * Keeps the extension, strips the directory part and adds a counter until the name is free.
     * For example, "report.pdf" becomes tmp/report.pdf, then tmp/report(1).pdf, then
     * tmp/report(2).pdf. A null name produces "null.tmp" through string concatenation.
     */
    public static File createTmpFile(String filename) throws IOException {
        String ext = ".tmp";

        if (filename != null && filename.contains(".")) {
        	ext = filename.substring(filename.lastIndexOf("."));
        	// Asterisks are removed from the base name only when the name has an extension.
        	filename = filename.substring(0, filename.lastIndexOf(".")).replace("*", "");
        }

        Path path = new File("tmp").toPath();

        if (!path.toFile().exists()) {
        	// Creates the single directory "tmp", relative to the working directory.
        	Files.createDirectory(path);
        }
        
        // Оставляем только имя файла без пути
        if (filename != null && filename.contains("/")) {
        	filename = filename.substring(filename.lastIndexOf("/") + 1);
        }
        
        if (filename != null && filename.contains("\\")) {
        	filename = filename.substring(filename.lastIndexOf("\\") + 1);
        }
        
        File newFile = new File(path.toFile(), filename + ext);
        
        int i = 1;
        
        while (newFile.exists()) {
        	newFile = new File(path.toFile(), filename + "(" + i + ")" + ext);
        	++i;
        }
        
        // createFile throws FileAlreadyExistsException if the name was taken after the exists
        // check.
        return Files.createFile(newFile.toPath()).toFile();
    }
    
    /**
     * Whitespace is removed first because the basic Base64 decoder rejects it. The temp file is
     * created before decoding, so invalid input throws IllegalArgumentException after the empty
     * file already exists.
     */
    public static File generateFileFromBase64(String filename, String fileData) throws IOException {
    	// удаление пробельных символов
    	fileData = fileData.replaceAll("\\s", "");
    	
		File file = createTmpFile(filename);
		
		byte[] data = Base64.getDecoder().decode(fileData);
		
		try (OutputStream stream = new FileOutputStream(file)) {
		    stream.write(data);
		}
		
		return file;
	}
    
    /**
     * Returns null for an empty or non-matching name. A number too large for a long throws
     * NumberFormatException, and the name is set both through the constructor and through
     * setFilename.
     */
    public static FileData isForCopy(String fileName) {
		if(StringUtils.isNotEmpty(fileName)) {
			final Matcher matcher = copyFilePattern.matcher(fileName);
			
			if(matcher.matches()) {
				String name = matcher.group(1);
				Long objectId = Long.parseLong(matcher.group(2));
				Long attributeId = Long.parseLong(matcher.group(3));
				Long serial = Long.parseLong(matcher.group(4));
				FileData fileData = new FileData(attributeId, serial, name);
				fileData.setFilename(name);
				fileData.setObjId(objectId);
				return fileData;
			}
		}
		
		return null;
	}
}

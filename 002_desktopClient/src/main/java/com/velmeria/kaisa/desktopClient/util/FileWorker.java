/*
 * Moves files into and out of zip archives, deletes files through an operating-system shell
 * command, and reads a stream into one string. unZipIt writes each entry under an output folder,
 * while zipIt walks a file or directory tree through zipDirectory and zipFile. Entry names are
 * taken relative to the parent of the zipped root. The public boolean methods report failure by
 * returning false after logging, sometimes also showing a dialog.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileWorker {
	public static Logger log = LogManager.getLogger(FileWorker.class);

	public static boolean unZipIt(String zipFile, String outputFolder) {
		byte[] buffer = new byte[1024];
		File folder = new File(outputFolder);
		if (!folder.exists()) {
			// mkdir creates only the last level, so a missing parent of the output folder makes
			// the method return false.
			if (!folder.mkdir())
				return false;
		}

		try (FileInputStream fis = new FileInputStream(zipFile);
			 ZipInputStream zis = new ZipInputStream(fis)
		) {
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				// A false return on any check below stops extraction of the remaining entries, but
				// files already written stay on disk.
				File newFile = new File(outputFolder + File.separator + fileName);
				// reject entries that resolve outside the output folder
				if (!newFile.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath()))
					return false;
				if (!newFile.getParentFile().exists()) {
					boolean res = new File(newFile.getParent()).mkdirs();
					if (!res)
						return false;
				}
				if (!ze.isDirectory()) {
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						// The read ends at the end of the current entry, so each file gets only
						// its own bytes.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					} catch (IOException e) {
						log.error("Error", e);
						Dialogs.showError(22, e);
						return false;
					}
				}
				else {
					// An exception from mkdirs here is logged and shown, but extraction continues
					// with the next entry.
					if (!newFile.exists()) {
						try {
							if (!newFile.mkdirs())
								return false;
						}
						catch (Exception exception) {
							log.error("Error", exception);
							Dialogs.showError(24, exception);
						}
					}
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean zipIt(File toZip, File outputFile) {
		try (FileOutputStream fos = new FileOutputStream(outputFile);
			 ZipOutputStream zip = new ZipOutputStream(fos)
		) {
			// Using the parent as the start folder makes every entry name begin with the root's
			// own name; zipping /a/b gives names such as b/c.txt.
			if (toZip.isDirectory())
				zipDirectory(toZip.getParentFile(), toZip, zip);
			else
				zipFile(toZip.getParentFile(), toZip, zip);
		}
		catch (IOException e) {
			log.error("Error", e);
			return false;
		}
		return true;
	}

	private static void zipDirectory(File startFolder, File toZip, ZipOutputStream zip) throws IOException {
		if (toZip == null || toZip.listFiles() == null)
			return;

		for (File file: toZip.listFiles()) {
			if (file.isDirectory()) {
				// The start folder path plus a separator is cut away; with start /a and directory
				// /a/b/d the entry name is b/d.
				String filename = file.getAbsolutePath().replace(startFolder.getAbsolutePath() + File.separator, "");
				zip.putNextEntry(new ZipEntry(filename));
				zip.closeEntry();
				zipDirectory(startFolder, file, zip);
			}
			else
				zipFile(startFolder, file, zip);
		}
	}

	private static void zipFile(File startFolder, File toZip, ZipOutputStream zip) throws IOException {
		String filename = toZip.getAbsolutePath().replace(startFolder.getAbsolutePath() + File.separator, "");
		ZipEntry ze = new ZipEntry(filename);
		zip.putNextEntry(ze);
		byte[] buffer = new byte[1024];
		try (FileInputStream fis = new FileInputStream(toZip)) {
			int read;
			while((read = fis.read(buffer)) != -1) {
				zip.write(buffer, 0, read);
			}
		} catch (IOException e) {
			log.error("Error", e);
			// The exception is rethrown so zipIt catches it, logs it again and returns false.
			throw e;
		}
		zip.closeEntry();
	}

	public static boolean deleteFile(File file) {
		ProcessBuilder pb;
        String os = System.getProperty("os.name");
        // A missing os.name, or one without "win", selects rm -R, which removes files and
        // directories alike. Windows needs rd for directories and del for files.
        if (os == null || os.isEmpty() || !os.toLowerCase().contains("win"))
            pb = new ProcessBuilder("rm", "-R", file.getAbsolutePath());
		else if (file.isDirectory())
			pb = new ProcessBuilder("cmd", "/C", "rd", "/Q", "/S", file.getAbsolutePath());
		else
			pb = new ProcessBuilder("cmd", "/C", "del", "/Q", file.getAbsolutePath());
		try {
			Process p = pb.start();
			// Blocks until the command ends; only exit code 0 counts as success.
			int exitCode = p.waitFor();
			if (exitCode == 0)
				return true;
			else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				System.out.println("Ошибка при удалении файла " + file.getAbsolutePath() + ":");
				// Prints only the error lines the reader reports as ready.
				while (reader.ready())
					System.out.println(reader.readLine());
				reader.close();
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			System.out.println((e instanceof InterruptedException) ? "Процесс удаления был прерван!" : "Не удалось удалить файл!");
		}
		return false;
	}

	public static String fileToString(InputStream is) {
		StringBuilder sb = new StringBuilder();

		try (
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
		) {
			String line;

			// readLine drops line terminators, so "a\nb" becomes "ab".
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			// On failure the text read so far is still returned.
			log.error("Error", e);
		}

		return sb.toString();
	}
}

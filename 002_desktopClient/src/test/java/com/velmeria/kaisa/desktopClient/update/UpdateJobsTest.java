/*
 * Builds a client update package in the server's update folder and checks that KaisaServer reports
 * it, describes it and downloads it intact, and that the answer becomes OK once the package is
 * deleted. The package is a zip holding a jar, whose manifest carries a version attribute, and a 3
 * MB random file. A second test checks that FileWorker.deleteFile removes a folder holding
 * thousands of files.
 */
package com.velmeria.kaisa.desktopClient.update;

import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.FileWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Обновление клиента (работа 5) через KaisaServer: в папке обновлений сервера пакет desktop.zip с клиентом
 * новее текущего; CHECKUPDATE предлагает обновление с размером пакета, UPDATEDESCRIPTION называет новую версию,
 * пакет скачивается по websocket /update кусками.
 */
public class UpdateJobsTest extends ServerTestBase {

    @Test
    public void checkDescribeAndDownload() throws Exception {
        // The update folder is created under serverHome; mkdirs does nothing if it already exists.
        File folder = new File(serverHome, "kaisa_update");
        folder.mkdirs();
        File jar = new File(folder, "desktopClient.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // This "version" main attribute is the value that the description checks below expect to
        // get back.
        manifest.getMainAttributes().putValue("version", "4.10.0420");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("Kaisa".getBytes());
        }
        File update = new File(folder, "desktop.zip");
        // 3 MB of random bytes from the fixed seed 5, so the package content is the same on every
        // run.
        byte[] data = new byte[3 * 1024 * 1024];
        new Random(5).nextBytes(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(update))) {
            out.putNextEntry(new ZipEntry("desktopClient.jar"));
            out.write(Files.readAllBytes(jar.toPath()));
            out.putNextEntry(new ZipEntry("lib/data.bin"));
            out.write(data);
        }
        try {
            // The client identifies itself as the running version plus ":desktop:linux64" and the
            // local Java version; result[0] is the verdict and result[1] the package size in
            // bytes, which must equal update.length().
            String[] result = KaisaServer.checkUpdate(Loader.version + ":desktop:linux64", System.getProperty("java.version"));
            assertEquals("UPDATE CLIENT", result[0]);
            assertEquals(String.valueOf(update.length()), result[1]);
            assertTrue(KaisaServer.getUpdateDescription().contains("4.10.0420"));
            assertEquals("4.10.0420", KaisaServer.getServerVersionFromUpdateDescription());

            // A temp file name is reserved and the file deleted, so update writes a new file at
            // that path.
            File downloaded = Files.createTempFile("desktop", ".zip").toFile();
            downloaded.delete();
            assertTrue(KaisaServer.update(Updater.CLIENT_FILENAME, downloaded.getPath()));
            // The served package and the downloaded copy must match byte for byte.
            assertArrayEquals(Files.readAllBytes(update.toPath()), Files.readAllBytes(downloaded.toPath()));
        } finally {
            // The package is deleted even when a check fails, so the final check and later tests
            // see no pending update.
            update.delete();
        }
        // With desktop.zip gone the answer is OK, even though desktopClient.jar is still in the
        // folder.
        assertEquals("OK", KaisaServer.checkUpdate(Loader.version + ":desktop:linux64", System.getProperty("java.version"))[0]);
    }

    /**
     * The 60 second timeout bounds how long deleting the 3000 files may take.
     */
    @Test(timeout = 60000)
    public void unpackedJreFolderIsDeleted() throws Exception {
        // Updater: не распакованная до конца JRE (java_update) удаляется через FileWorker.deleteFile
        File jre = Files.createTempDirectory("java_update").toFile();
        // 3000 one-byte files, 100 per folder, spread over lib/module0 to lib/module29; for
        // example, i = 2345 goes to lib/module23/class2345.bin.
        for (int i = 0; i < 3000; i++) {
            File folder = new File(jre, "lib/module" + i / 100);
            folder.mkdirs();
            Files.write(new File(folder, "class" + i + ".bin").toPath(), new byte[1]);
        }
        // deleteFile must report success, and the top folder itself must be gone along with
        // everything inside it.
        assertTrue(FileWorker.deleteFile(jre));
        assertFalse(jre.exists());
    }
}

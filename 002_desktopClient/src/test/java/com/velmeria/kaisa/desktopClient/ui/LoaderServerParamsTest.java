/*
 * Checks that Loader writes the connection list to connection.dat in the working directory and
 * reads it back unchanged. Before each test an existing file is moved to a backup, and afterwards
 * it is put back, so every test starts without the file.
 */
package com.velmeria.kaisa.desktopClient.ui;

import com.velmeria.kaisa.desktopClient.model.ServerParam;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Список подключений сохраняется в connection.dat рабочей папки и читается обратно без потерь
 */
public class LoaderServerParamsTest {

    /**
     * Relative paths, resolved against the working directory where Loader keeps the file.
     */
    private final File connection = new File("connection.dat");
    private final File backup = new File("connection.dat.test-backup");

    @Before
    public void saveExisting() throws Exception {
        if (connection.exists()) {
            Files.move(connection.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @After
    public void restoreExisting() throws Exception {
        // The test's file is deleted first because the move back does not replace an existing
        // target.
        Files.deleteIfExists(connection.toPath());
        if (backup.exists()) {
            Files.move(backup.toPath(), connection.toPath());
        }
    }

    @Test
    public void noFileGivesEmptyList() {
        // With the file moved away, loading yields an empty list.
        assertTrue(new Loader().loadServerParams().isEmpty());
    }

    @Test
    public void savedParamsAreLoadedInOrder() {
        Loader loader = new Loader();
        ServerParam first = new ServerParam(1, "Архив", "wss://archive.local:8443/kaisa", "ivanov", Loader.createHash("ivanov" + "secret"), true);
        // Second entry has null address, login and hash, so nulls must survive the round trip.
        ServerParam second = new ServerParam(2, "<...>", null, null, null, false);

        loader.saveServerParams(new ArrayList<>(Arrays.asList(first, second)));
        ArrayList<ServerParam> loaded = loader.loadServerParams();

        // Compares with ServerParam.equals, in saved order.
        assertEquals(Arrays.asList(first, second), loaded);
        // toString of a loaded entry gives the text passed as its second constructor argument.
        assertEquals("Архив", loaded.get(0).toString());
    }
}

/*
 * Parses an action string into ActionMeta entries and turns any parse failure into an empty list.
 * A shared errorShown flag lets the first failure be logged and shown in a dialog, and later
 * failures stay quiet until setErrorShown(false) resets the flag. Callers that pass
 * ignoreException get the empty list without a log or dialog.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.model.ActionMeta;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActionMetaUtil {
    /**
     * Static, so a single flag covers every caller; it is set when the first failure is reported.
     */
    private static boolean errorShown = false;
    public static Logger log = LogManager.getLogger(ActionMetaUtil.class);

    public static List<ActionMeta> generateActionList(String actions) {
        return generateActionList(actions, false);
    }

    public static List<ActionMeta> generateActionList(String actions,boolean ignoreException) {
        List<ActionMeta> actionMetas;
        try {
            actionMetas = ActionMeta.generateActionList(actions);
        } catch (Exception e) {
            actionMetas = new ArrayList();
            if (!errorShown) {
                if (!ignoreException) {
                    errorShown = true;
                    log.error(e.getMessage());
                    // runLater queues the dialog on the JavaFX application thread, so parsing can
                    // be called from any thread.
                    Platform.runLater(() -> {
                        Dialogs.showInfo(MessageUtil.getMessage("errorMessages", "errorParsingActions"), e.getMessage());
                    });
                } else {
                    errorShown = false;
                }
            }
        }
        return actionMetas;
    }

    public static void setErrorShown(boolean errorShown) {
        ActionMetaUtil.errorShown = errorShown;
    }
}

/*
 * Thread handler for uncaught exceptions that logs every throwable it receives. It also shows the
 * too-many-tabs error dialog, but only when the main tab pane holds exactly 20 tabs.
 */
package com.velmeria.kaisa.desktopClient.errors;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TooManyTabsHandler implements Thread.UncaughtExceptionHandler {

    public static Logger log = LogManager.getLogger(TooManyTabsHandler.class);

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The test is exact equality on the tab count and ignores the throwable's type: at 19 or
        // 21 tabs the exception is only logged, with no dialog.
        if (Loader.getMainController().getmTabs().getItems().size() == 20) {
            log.error("Превышено количество открытых вкладок", e);
            Dialogs.showError(KaisaError.TOO_MANY_TABS_ERROR, e);
        } else {
            log.error("Поймано другое непроверяемое исключение", e);
        }
    }
}

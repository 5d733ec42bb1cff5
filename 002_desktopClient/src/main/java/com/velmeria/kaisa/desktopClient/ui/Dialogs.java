package com.velmeria.kaisa.desktopClient.ui;

import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.controllers.DialogController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.ErrorMessages;
import com.velmeria.kaisa.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.stage.Modality;

/**
 * This class shows different types of dialogs
 */
public class Dialogs {
  public static final int BUTTON_NO = 0;
  public static final int BUTTON_YES = 1;
  public static final int BUTTON_OK = 2;
  public static final int BUTTON_CANCEL = 3;
  public static final int BUTTON_RESTART = 6;
  public static final int BUTTON_EMERGENCY_EXIT = 7;
  public static final int BUTTON_RELOAD = 8;

  /**
   * This holds the confirmation checkbox state of the last dialog that closed normally. It is
   * shared by all dialogs and is not tied to a particular call.
   */
  private static boolean confirm;
  private static boolean showingRestartAppWindow;
  private static boolean showingEmergencyExitWindow;


  /**
   * Error dialogs are keyed by the controller's UUID. The restart and exit close handler removes
   * its own entry before ending the process.
   */
  public static Map<String, DialogController> errorDialogs = new HashMap<>();

  /**
   * Shows confirmation dialog
   * @param title dialog title
   * @param text dialog message text
   * @param scrollableText dialog scrollable text
   * @return result: BUTTON_YES or BUTTON_NO
   */
  public static int showConfirmation(String title, String text, String scrollableText) {
    return showDialog("/images/toolbar/32/Interface-56.png", title, text, scrollableText, BUTTON_YES, BUTTON_NO);
  }
  
  /**
   * Shows confirmation dialog
   * @param title dialog title
   * @param text dialog message text
   * @return result: BUTTON_YES or BUTTON_NO
   */
  public static int showConfirmation(String title, String text) {
    return showDialog("/images/toolbar/32/Interface-56.png", title, text, BUTTON_YES, BUTTON_NO);
  }

  /**
   * Shows confirmation dialog
   * @param title dialog title
   * @param text dialog message text
   * @param scrollableText dialog scrollable text
   * @param showConfirmation boolean param to show confirmation checkbox
   * @return result: BUTTON_YES or BUTTON_NO
   */
  public static int showConfirmation(String title, String text, String scrollableText, boolean showConfirmation) {
    return showDialog("/images/toolbar/32/Interface-56.png", title, text, scrollableText, showConfirmation, null, true, null, BUTTON_YES, BUTTON_NO);
  }

  /**
   * Shows info dialog
   * @param title dialog title
   * @param text dialog message text
   * @return result: BUTTON_OK
   */
  public static int showInfo(String title, String text) {
    return showDialog("/images/toolbar/32/Interface-58.png", title, text, BUTTON_OK);
  }

  /**
   * Shows warning dialog
   * @param title dialog title
   * @param text dialog message text
   * @param scrollableText dialog scrollable text
   * @return result: BUTTON_OK
   */
  public static int showWarning(String title, String text, String scrollableText) {
    return showDialog("/images/toolbar/32/Interface-57.png", title, text, scrollableText, BUTTON_OK);
  }

  /**
   * Shows warning dialog, with an additional reload button for known error messages
   * @param title dialog title
   * @param text dialog message text
   * @return result: BUTTON_OK or BUTTON_RELOAD
   */
  public static int showWarning(String title, String text) {
    // The reload button is offered only when the text exactly matches one of the known error
    // messages. Any other text gets OK alone.
    if (ErrorMessages.ERROR_MESSAGES.contains(text)) {
      return showDialog("/images/toolbar/32/Interface-57.png", title, text, BUTTON_OK, BUTTON_RELOAD);
    } else {
      return showDialog("/images/toolbar/32/Interface-57.png", title, text, BUTTON_OK);
    }
  }

  /**
   * Shows warning dialog with a cancel button
   * @param title dialog title
   * @param text dialog message text
   * @return result: BUTTON_CANCEL
   */
  public static int showCancel(String title, String text) {
    return showDialog("/images/toolbar/32/Interface-57.png", title, text, BUTTON_CANCEL);
  }

  /**
   * Show RestartApp dialog
   * @param title title dialog title
   * @param text dialog message text
   * @return result: BUTTON_RESTART, or -1 if the dialog is already shown
   */
  public static int showRestartApp(String title, String text) {
    // This flag stops a second RestartApp dialog from opening while one is still waiting in
    // showAndWait. The nested call returns -1 at once instead of stacking another modal window.
    if (!showingRestartAppWindow) {
      showingRestartAppWindow = true;

      int res = showDialog("/images/toolbar/32/Interface-57.png", title, text, null, false, null, false, null, BUTTON_RESTART);

      // The flag is cleared only after the dialog returns. showDialog catches every Exception, so
      // a failed dialog also clears it.
      showingRestartAppWindow = false;
      return res;
    }

    return -1;
  }

  /**
   * Show EmergencyExit dialog
   * @param title title dialog title
   * @param text dialog message text
   * @return result: BUTTON_EMERGENCY_EXIT, or -1 if the dialog is already shown
   */
  public static int showEmergencyExit(String title, String text) {
    // This flag guards the EmergencyExit dialog against re-entry, and it is also readable through
    // isShowingEmergencyExitWindow.
    if (!showingEmergencyExitWindow) {
      showingEmergencyExitWindow = true;

      int res = showDialog("/images/toolbar/32/Interface-57.png", title, text, null, false, null, false, null, BUTTON_EMERGENCY_EXIT);

      showingEmergencyExitWindow = false;
      return res;
    }

    return -1;
  }

  /**
   * Shows error dialog
   * @param errorCode error code
   * @param error error exception
   * @return result: OK
   */
  public static int showError(int errorCode, Throwable error) {
    return showError(errorCode, error, null);
  }

  /**
   * Shows error dialog
   * @param errorCode for message in popup window
   * @return result: OK
   */
  public static int showError(int errorCode, Throwable error, String overridingText) {
    String title = MessageUtil.getMessage("errorMessages", "title");
    // The message starts with the localized error label and the code, for example code 4 gives
    // "<error> №4.\n" followed by the connectionError text.
    String text = MessageUtil.getMessage("errorMessages", "error") + " №" + errorCode + ".\n";

    // Codes without a case, such as 11, 13 and 59, fall through to the generic innerError text.
    switch(errorCode) {
      case 4:
        text += MessageUtil.getMessage("errorMessages", "connectionError");
        break;
      case 5:
        text += MessageUtil.getMessage("errorMessages", "connectionCloseError");
        break;
      case 6:
        text += MessageUtil.getMessage("errorMessages", "sendRequestError");
        break;
      case 7:
        text += MessageUtil.getMessage("errorMessages", "createTmpFileError");
        break;
      case 8:
        text += MessageUtil.getMessage("errorMessages", "createFileError");
        break;
      case 9:
        text += MessageUtil.getMessage("errorMessages", "writeTmpFileError");
        break;
      case 10:
        text += MessageUtil.getMessage("errorMessages", "serverParamError");
        break;
      case 12:
        text += MessageUtil.getMessage("errorMessages", "loadFileError");
        break;
      case 14:
        text += MessageUtil.getMessage("errorMessages", "componentCreationError");
        break;
      case 15:
        text += MessageUtil.getMessage("errorMessages", "signError");
        break;
      case 16:
        text += MessageUtil.getMessage("errorMessages", "jrReportError");
        break;
      case 17:
        text += MessageUtil.getMessage("errorMessages", "numberFormatError");
        break;
      case 18:
        text += MessageUtil.getMessage("errorMessages", "updateEndpointError");
        break;
      case 19:
        text += MessageUtil.getMessage("errorMessages", "fileEndpointError");
        break;
      case 20:
        text += MessageUtil.getMessage("errorMessages", "openFileError");
        break;
      case 21:
        text += MessageUtil.getMessage("errorMessages", "closeFileError");
        break;
      case 22:
        text += MessageUtil.getMessage("errorMessages", "writeFileError");
        break;
      case 23:
        text += MessageUtil.getMessage("errorMessages", "readFileError");
        break;
      case 24:
        text += MessageUtil.getMessage("errorMessages", "createDirError");
        break;
      case 25:
        text += MessageUtil.getMessage("errorMessages", "uriError");
        break;
      case 26:
        text += MessageUtil.getMessage("errorMessages", "nameAttributeError");
        break;
      case 27:
        text += MessageUtil.getMessage("errorMessages", "barcodeCreationError");
        break;
      case 28:
        text += MessageUtil.getMessage("errorMessages", "barcodeOutputError");
        break;
      case 29:
        text += MessageUtil.getMessage("errorMessages", "scriptError");
        break;
      case 30:
        text += MessageUtil.getMessage("errorMessages", "noAlgorithmError");
        break;
      case 31:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetObjError");
        break;
      case 32:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerSaveObjError");
        break;
      case 33:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetObjTypeError");
        break;
      case 34:
        text += MessageUtil.getMessage("errorMessages", "kaisaGetTextAttributeValueError");
        break;
      case 35:
        text += MessageUtil.getMessage("errorMessages", "kaisaProcessActionError");
        break;
      case 36:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerSaveFileError");
        break;
      case 37:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetPDFPageError");
        break;
      case 38:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetImageError");
        break;
      case 39:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetSearchResultsError");
        break;
      case 40:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetObjectListError");
        break;
      case 41:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetObjectListComboError");
        break;
      case 42:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetObjTypeKindsListError");
        break;
      case 43:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetObjTypeKindByObjTypeError");
        break;
      case 44:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetObjTypesByKindError");
        break;
      case 45:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetRelationHeaderListError");
        break;
      case 46:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetViewSettingsError");
        break;
      case 47:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerSaveViewSettingError");
        break;
      case 48:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetNewObjectError");
        break;
      case 49:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetObjTypeByObjIdError");
        break;
      case 50:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetFileByHttpError");
        break;
      case 51:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetZipByHttpError");
        break;
      case 52:
        text += MessageUtil.getMessage("errorMessages", "connectionToSocketError");
        break;
      case 53:
        text += MessageUtil.getMessage("errorMessages", "addCertificateError");
        break;
      case 54:
        text += MessageUtil.getMessage("errorMessages", "tooManyTabsError");
        break;
      case 55:
        text += MessageUtil.getMessage("errorMessages", "kaisaServerGetOcrInfoError");
        break;
      case 56:
        text += MessageUtil.getMessage("errorMessages", "tooManyServerConnectionsError");
        break;
      case 57:
        text += MessageUtil.getMessage("errorMessages", "tooManyServerUserConnectionsError");
        break;
      case 58:
        text += MessageUtil.getMessage("errorMessages", "serverPropertiesError");
        break;
      case 60:
        text += MessageUtil.getMessage("errorMessages", "errorParsingActions");
        break;
      default:
        text += MessageUtil.getMessage("errorMessages", "innerError");
        break;
    }

    // override the message, if needed
    if (StringUtils.isNotEmpty(overridingText)) {
      // A non-empty override replaces the whole text, including the "№code" prefix. The code still
      // reaches the controller through errorCode.
      text = overridingText;
    }
    
    // Error dialogs can be closed from the window, and their result is BUTTON_OK, or -1 if showing
    // fails.
    return showDialog("/images/toolbar/32/Interface-57.png", title, text, null,
        false, error, true, errorCode, BUTTON_OK);
  }

  /**
   * Show internal dialog window with scrollable text.
   */
  private static int showDialog(String iconURL, String title, String text, String scrollableText, Integer... buttons) {
    return showDialog(iconURL, title, text, scrollableText, false, null, true, null, buttons);
  }

  /**
   * Show internal dialog window.
   */
  private static int showDialog(String iconURL, String title, String text, Integer... buttons) {
    return showDialog(iconURL, title, text, null, false, null, true, null, buttons);
  }

  /**
   * Show internal dialog window.
   */
  public static int showDialog(String iconURL, String title, String text, String scrollableText, boolean showConfirmation, Throwable error, boolean canClose, Integer errorCode, Integer... buttons) {
    // The result stays -1 when building or showing the window throws, so callers get the same
    // value as for a suppressed duplicate dialog.
    int btnPressed = -1;

    try {
      WindowData window = new WindowBuilder("/fxml/dialog.fxml", title)
          .build();

      DialogController dialogController = (DialogController)window.getController();
      dialogController.init(iconURL, text, title, scrollableText, "dialogStageMessages", showConfirmation, error, errorCode,  buttons);

      // block parent window
      window.getStage().initModality(Modality.APPLICATION_MODAL);

      // disable closing the window when it is not allowed
      if (!canClose){
        window.getStage().setOnCloseRequest(event -> {
          event.consume();
        });
      }

      // handle closing single RestartApp or EmergencyExit window without using Close button
      if(buttons.length == 1 && (buttons[0] == BUTTON_RESTART || buttons[0] == BUTTON_EMERGENCY_EXIT)){
        // This handler replaces any one set just above, so the RestartApp and EmergencyExit
        // dialogs, which pass canClose false, still react to the window's close button instead of
        // swallowing it. Closing the window ends the process rather than returning a result.
        window.getStage().setOnCloseRequest(event -> {
          errorDialogs.remove(dialogController.getUuid());

          // The active session is deleted for a restart but kept for an emergency exit.
          if(buttons[0] != BUTTON_EMERGENCY_EXIT) {
            Loader.deleteActiveSession();
          }

          // The restart dialog exits with status 100 and the emergency exit with 0, so whatever
          // launched the process can tell a requested restart from a plain exit.
          if(buttons[0] == BUTTON_RESTART) {
            System.exit(100);
          }else {
            System.exit(0);
          }
        });
      }

      // This blocks in a nested event loop until the window closes, so it must run on the JavaFX
      // application thread.
      window.showAndWait();
      btnPressed = dialogController.getResult();
      // The confirm checkbox state of the most recent completed dialog is kept here for isConfirm.
      // A dialog that failed to open leaves the previous value in place.
      confirm = dialogController.isConfirm();
    }catch(Exception e) {
      e.printStackTrace();
    }

    return btnPressed;
  }

  /**
   * This reports the checkbox of the last dialog shown, so read it right after the
   * showConfirmation call it belongs to.
   */
  static boolean isConfirm() {
    return confirm;
  }

  /**
   * Shows dialog with a button driven by a timer of the given number of seconds
   */
  static void showButtonWithTimer(String title, String text, int seconds, int btnType, Consumer<Integer> onTimeFinished) {
    try {
      WindowData window = new WindowBuilder("/fxml/dialog.fxml", title)
          .build();

      DialogController dialogController = (DialogController)window.getController();
      dialogController.init("/images/toolbar/32/Interface-56.png", text, title, null, "dialogStageMessages", false, null, null, btnType);
      // The timer is bound to BUTTON_CANCEL regardless of btnType, and onTimeFinished receives the
      // result when the countdown ends.
      dialogController.startTimerForButton(seconds, BUTTON_CANCEL, onTimeFinished);

      // block parent window
      window.getStage().initModality(Modality.APPLICATION_MODAL);

      window.showAndWait();
      // The timeline is stopped once the window has closed, however it was closed, so the
      // countdown does not keep running after the dialog is gone.
      dialogController.stopTimeLine();
    }catch(IOException e) {
      // Only IOException is caught here. Other exceptions from building or showing the window
      // reach the caller.
      e.printStackTrace();
    }
  }

  /**
   * Other code can check this to avoid acting while the emergency exit dialog is open.
   */
  public static boolean isShowingEmergencyExitWindow(){
    return showingEmergencyExitWindow;
  }
}

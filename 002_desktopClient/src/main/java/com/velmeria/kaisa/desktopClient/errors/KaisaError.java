/*
 * Integer error codes passed with a throwable to Dialogs.showError, as TooManyTabsHandler does, so
 * the dialog can tell the failure kind apart. Each constant is a distinct int; callers compare
 * codes by value.
 */
package com.velmeria.kaisa.desktopClient.errors;

@SuppressWarnings("unused")
public class KaisaError {

    /**
     * Codes are plain ints rather than an enum, so the compiler does not stop two constants from
     * sharing a value; each new code must use a number not already taken, or two failures become
     * indistinguishable.
     */
    public static final int UNSUPPORTED_JAVA_VERSION = 1;
    public static final int AUTHORIZATION_CANCELLED = 2;
    public static final int UPDATE_REJECT = 3;
    public static final int OPEN_CONNECTION = 4;
    public static final int CLOSE_CONNECTION = 5;
    public static final int SEND_REQUEST = 6;
    public static final int CREATE_TMP_FILE = 7;
    public static final int CREATE_FILE = 8;
    public static final int WRITE_TMP_FILE = 9;
    public static final int SERVER_PARAM = 10;
    /**
     * Numbering jumps from 10 to 12 and from 12 to 14, so 11 and 13 are not assigned to any
     * constant here.
     */
    public static final int LOAD_FILE = 12;
    public static final int COMPONENT_CREATION_ERROR = 14;
    public static final int SIGN_ERROR = 15;
    public static final int JR_REPORT_ERROR = 16;
    public static final int NUMBER_FORMAT = 17;
    public static final int UPDATE_ENDPOINT_ERROR = 18;
    public static final int FILE_ENDPOINT_ERROR = 19;
    public static final int OPEN_FILE = 20;
    public static final int CLOSE_FILE = 21;
    public static final int WRITE_FILE = 22;
    public static final int READ_FILE = 23;
    public static final int CREATE_DIR = 24;
    public static final int URI_ERROR = 25;
    public static final int NO_ATTRIBUTE = 26;
    public static final int BARCODE_CREATION = 27;
    public static final int BARCODE_OUTPUT = 28;
    public static final int SCRIPT_ERROR = 29;
    public static final int NO_ALGORITHM = 30;
    /**
     * Codes 31 to 51 form a run for failed server operations, one per operation, named after the
     * operation that failed.
     */
    public static final int KAISA_SERVER_GETOBJ_ERROR = 31;
    public static final int KAISA_SERVER_SAVEOBJ_ERROR = 32;
    public static final int KAISA_SERVER_GETOBJTYPE_ERROR = 33;
    public static final int KAISA_SERVER_GETTEXTATTRIBUTEVALUE_ERROR = 34;
    public static final int KAISA_SERVER_PROCESSACTION_ERROR = 35;
    public static final int KAISA_SERVER_SAVEFILE_ERROR = 36;
    public static final int KAISA_SERVER_GETPDFPAGE_ERROR = 37;
    public static final int KAISA_SERVER_GETIMAGE_ERROR = 38;
    public static final int KAISA_SERVER_GETSEARCHRESULTS_ERROR = 39;
    public static final int KAISA_SERVER_GETOBJECTSLIST_ERROR = 40;
    public static final int KAISA_SERVER_GETOBJECTSLISTCOMBO_ERROR = 41;
    public static final int KAISA_SERVER_GETOBJTYPEKINDSLIST_ERROR = 42;
    public static final int KAISA_SERVER_GETOBJTYPEKINDBYTYPE_ERROR = 43;
    public static final int KAISA_SERVER_GETOBJTYPESBYKIND_ERROR = 44;
    public static final int KAISA_SERVER_GETRELATIONHEADERLIST_ERROR = 45;
    public static final int KAISA_SERVER_GETVIEWSETTINGS_ERROR = 46;
    public static final int KAISA_SERVER_SAVEVIEWSETTING_ERROR = 47;
    public static final int KAISA_SERVER_GETNEWOBJECT_ERROR = 48;
    public static final int KAISA_SERVER_GETOBJTYPEBYOBJID_ERROR = 49;
    public static final int KAISA_SERVER_GETFILEBYHTTP_ERROR = 50;
    public static final int KAISA_SERVER_GETZIPBYHTTP_ERROR = 51;
    public static final int CONNECTION_TO_SIGN_SOCKET_ERROR = 52;
    public static final int ADD_CERTIFICATE_ERROR = 53;
    /**
     * TooManyTabsHandler passes this code to Dialogs.showError when the main tab pane holds
     * exactly 20 tabs.
     */
    public static final int TOO_MANY_TABS_ERROR = 54;
    public static final int KAISA_SERVER_GETOCRINFO_ERROR = 55;
    public static final int TOO_MANY_SERVER_CONNECTIONS_ERROR = 56;
    public static final int TOO_MANY_USER_SERVER_CONNECTIONS_ERROR = 57;
    public static final int SERVER_PROPERTIES_ERROR = 58;
    public static final int ADDACTIVESESSION_ERROR = 59;
    public static final int PARSING_ACTIONS_ERROR = 60;

    /**
     * RESTART stands apart at 100, above the 1 to 60 range of failure codes, so codes added after
     * 60 will not collide with it while they stay below 100.
     */
    public static final int RESTART = 100;
}

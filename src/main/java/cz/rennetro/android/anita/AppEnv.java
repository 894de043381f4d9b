/*
 * Shared static paths and fixed keyword strings. baseDir is copied from AppCommon.baseDir once,
 * when AppEnv is first initialized, so AppCommon must have resolved it before any AppEnv field is
 * read; later changes to AppCommon.baseDir are not seen here.
 */
package cz.rennetro.android.anita;

/**
 * Modul AppEnv plni funkci sdilenych promennych
 */
public class AppEnv {

	public static final String baseDir = AppCommon.baseDir;

	public static final String logDir = "/log";

	/**
	 * Log directory under the base path, e.g. "/x/files" gives "/x/files/log"; AppActivity puts
	 * its date-named log files inside it.
	 */
	public static final String logPath = AppEnv.baseDir + AppEnv.logDir;

	// Dodatkova cesta k domovskemu adresari
	public static final String homeDir = "";

    /**
     * Keywords containing %d or %s are format templates whose placeholder takes a number or a text
     * value; the rest are used as they stand.
     */
    public static final String Z_HOME_ON_DIST = "homefence=%d";
    public static final String Z_HOME_ON = "homefenceon";
    public static final String Z_HOME_OFF = "homefenceoff";
    public static final String Z_FLEX_ON_DIST = "flexfence=%d";
    public static final String Z_FLEX_ON = "felxfenceon";
    public static final String Z_FLEX_OFF = "flexfenceoff";
    public static final String Z_NOGO_DIST = "nogo+%s=%d";

    public static final String S_SEARCH_ON_DIST = "search=%d";
    public static final String S_SEARCH_ON = "searchon";
    public static final String S_SEARCH_OFF = "searchoff";

    public static final String E_ECO_MODE_ON = "ecoon";
    public static final String E_ECO_MODE_OFF = "ecooff";

    public static final String R_POINT_NAME = "point+%s";

    public static final String B_TURN_SERVER_ON = "mdon";
    public static final String B_TURN_SERVER_OFF = "mdoff";
    public static final String B_TURN_MOBILE_A_ON = "maon";
    public static final String B_TURN_MOBILE_A_OFF = "maoff";
    public static final String B_REG_MOBILE_A = "ma+%s";
    public static final String B_TURN_MOBILE_B_ON = "mbon";
    public static final String B_TURN_MOBILE_B_OFF = "mboff";
    public static final String B_REG_MOBILE_B = "mb+%s";

    public static final String X_KEYS_UNLOCK = "keyunlock";
    public static final String X_KEYS_LOCK = "keylock";

    public static final String X_STATUS = "status";
    public static final String S_COORDINATES_TEXT = "text";
    public static final String S_COORDINATES_MAPLINK = "maplink";
    public static final String S_BALANCE = "balance";
    public static final String S_POSITION = "position";

}

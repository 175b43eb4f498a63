package galnorio.picsmaster;

import android.net.Uri;

/**
 * Values shared between the screens: the picture handed to the editor, and where the last save
 * went.
 */
public class Glob {
    public static Uri uri;
    public static Uri testUri;
    /** The app's name, used as the save folder. */
    public static String app_name = "PicsMaster";
    public static String _url;
    public static String mainimagestring;
}

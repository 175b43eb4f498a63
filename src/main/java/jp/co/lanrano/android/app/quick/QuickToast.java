/*
 * Lets callers show a short toast with one static call.
 */
package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.widget.Toast;

public class QuickToast {

    /** Shows a short toast. */
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

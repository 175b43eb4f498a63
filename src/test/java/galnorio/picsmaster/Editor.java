package galnorio.picsmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import jp.co.lanrano.android.app.quick.GraffitiView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the editor the way the launcher does, and hands it pictures the way the picker does. */
public class Editor {

    @SuppressWarnings("unchecked")
    public static EditAct launch() {
        // AsyncTasks run at once; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("galnorio.picsmaster");
        try {
            Class<EditAct> activity = (Class<EditAct>) Class.forName(launch.getComponent().getClassName());
            return Robolectric.buildActivity(activity, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A picture of 40 x 30: red grows along x, green along y, blue jumps from 0 to 255 at x 20. */
    public static Bitmap pattern() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                b.setPixel(x, y, 0xFF000000 | (x * 6) << 16 | (y * 8) << 8 | (x < 20 ? 0 : 255));
        return b;
    }

    public static Uri pictureFile() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            pattern().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the editor's picker request with the picture. */
    public static void pick(EditAct act, Uri picture) {
        Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    /** The editor with the test picture picked. */
    public static EditAct withPicture() throws IOException {
        EditAct act = launch();
        pick(act, pictureFile());
        return act;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static GraffitiView view(EditAct act) {
        return (GraffitiView) ((RelativeLayout) act.findViewById(R.id.layout_edit)).getChildAt(0);
    }

    /** The bitmap that the view shows. */
    public static Bitmap display(EditAct act) {
        return (Bitmap) field(view(act), "displayBitmap");
    }

    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

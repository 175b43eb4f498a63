package galnorio.picsmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import jp.co.lanrano.android.app.quick.GraffitiView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the editor the way the launcher does, and hands it pictures the way the picker does. */
public class Editor {
    /** The controller of the editor that launch() started last. */
    public static ActivityController<EditAct> started;

    @SuppressWarnings("unchecked")
    public static EditAct launch() {
        // AsyncTasks run at once; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("galnorio.picsmaster");
        try {
            Class<EditAct> activity = (Class<EditAct>) Class.forName(launch.getComponent().getClassName());
            started = Robolectric.buildActivity(activity, launch).setup();
            return started.get();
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
        shadowOf(act).getNextStartedActivity();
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

    public static void click(EditAct act, int id) {
        act.findViewById(id).performClick();
        idle();
    }

    /** Presses a button of the latest alert dialog. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    public static boolean shown(EditAct act, int id) {
        return act.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static GraffitiView view(EditAct act) {
        return (GraffitiView) ((RelativeLayout) act.findViewById(R.id.layout_edit)).getChildAt(0);
    }

    /** The bitmap that the view shows. */
    public static Bitmap display(EditAct act) {
        return (Bitmap) field(view(act), "displayBitmap");
    }

    public static Object field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    public static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A touch with one finger, or two where four coordinates are given. */
    public static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** A finger stroke across the picture. */
    public static void stroke(EditAct act) {
        GraffitiView view = view(act);
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 80, 60);
        touch(view, MotionEvent.ACTION_UP, 80, 60);
    }
}

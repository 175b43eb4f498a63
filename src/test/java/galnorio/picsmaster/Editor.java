package galnorio.picsmaster;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the editor the way the launcher does. */
class Editor {

    @SuppressWarnings("unchecked")
    static EditAct launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("galnorio.picsmaster");
        try {
            Class<EditAct> activity = (Class<EditAct>) Class.forName(launch.getComponent().getClassName());
            return Robolectric.buildActivity(activity, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Checks the launcher's first screen: with no picture the editor shows an error toast, asks for
 * any image through ACTION_GET_CONTENT with request code 112, and finishes when that request is
 * cancelled.
 */
package galnorio.picsmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditActStartTest {

    @Test
    public void launcherOpensTheEditorWhichAsksForAPicture() {
        EditAct act = Editor.launch();

        assertEquals(act.getString(R.string.error_load_img_for_select), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(112, picker.requestCode);

        // A cancelled pick leaves nothing to edit, so the editor closes itself.
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(act.isFinishing());
    }
}

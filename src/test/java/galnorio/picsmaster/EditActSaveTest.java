/*
 * Robolectric tests of the editor's save path, the result screen it opens, the back key's layered
 * behaviour and the preferences it reads and writes. Each test starts an editor through the Editor
 * helper, mostly with the pattern picture picked, drives buttons and keys, and checks views, files
 * in the external PicsMaster folder, started intents and dialogs.
 */
package galnorio.picsmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import jp.co.lanrano.android.app.quick.GraffitiView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Save, the result screen, the back key and the settings. */
@RunWith(RobolectricTestRunner.class)
public class EditActSaveTest {

    /**
     * Editor.field reads the private static cache by reflection; a null owner is enough for a
     * static field.
     */
    @Before
    public void setUp() {
        // FileProvider keeps its roots across tests, but each test has its own external storage.
        ((Map<?, ?>) Editor.field(null, FileProvider.class, "sCache")).clear();
    }

    /**
     * Sends a full press, down then up, and idles so any dialog or panel change posted by the key
     * is in place before the caller checks.
     */
    private static void back(EditAct act) {
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Editor.idle();
    }

    /**
     * listFiles gives null when the folder is missing or is a plain file, so an empty array keeps
     * the length checks simple.
     */
    private static File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "PicsMaster").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void saveWritesTheJpegAndOpensTheResultScreen() throws Exception {
        EditAct act = Editor.withPicture();
        GraffitiView view = Editor.view(act);
        // Taken before the click so the saved JPEG's size can be compared with the picture the
        // view meant to save.
        Bitmap expected = view.getSaveImg();

        Editor.click(act, R.id.img_save);

        File[] files = saved();
        assertEquals(1, files.length);
        // The name is the app name, a capitalised three-letter word with six digits, then six more
        // digits and .jpg.
        assertTrue(files[0].getName().matches("PicsMaster_[A-Z][a-z]{2}\\d{6}_\\d{6}\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(expected.getWidth(), jpeg.getWidth());
        assertEquals(expected.getHeight(), jpeg.getHeight());
        // The result is shared as a content uri of the app's FileProvider, not as a file path.
        Uri uri = Uri.parse(Glob.mainimagestring);
        assertEquals("content", uri.getScheme());
        assertEquals("galnorio.picsmaster.provider", uri.getAuthority());
        // A successful save ends the editor as well as starting the result screen.
        assertTrue(act.isFinishing());

        Intent result = shadowOf(act).getNextStartedActivity();
        assertEquals(ASave.class.getName(), result.getComponent().getClassName());
        // ASave reads the static Glob.mainimagestring rather than its intent, so the static must
        // still hold the saved uri here.
        ASave screen = Robolectric.buildActivity(ASave.class, result).setup().get();
        ImageView picture = screen.findViewById(R.id.asave_image);
        // The saved picture, scaled to the screen.
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // Only the aspect ratio is checked, within one pixel: a shown width of 400 for a 4:3
        // picture needs a height of about 300.
        assertEquals(shown.getWidth() * expected.getHeight() / (float) expected.getWidth(), shown.getHeight(), 1f);
    }

    @Test
    public void failedSaveIsReportedAndEditingGoesOn() throws Exception {
        EditAct act = Editor.withPicture();
        // A file where the picture folder belongs: the picture can't be written.
        File folder = new File(Environment.getExternalStorageDirectory(), "PicsMaster");
        // The parent may not exist yet in a fresh test storage, and createNewFile needs it.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());

        Editor.click(act, R.id.img_save);

        // The failure shows the error toast instead of opening the result screen, and the editor
        // stays open and usable.
        assertEquals(act.getString(R.string.error_save_img), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(act.isFinishing());
        Editor.click(act, R.id.img_menu);
        assertTrue(Editor.shown(act, R.id.edit_bottom_menu_pointeffect_type));
    }

    /** The editor with its picture zoomed in through the move bar. */
    private static EditAct zoomedIn() throws Exception {
        EditAct act = Editor.withPicture();
        Editor.click(act, R.id.edit_move);
        Editor.click(act, R.id.move_btn_zoom_in);
        Editor.click(act, R.id.move_btn_close);
        return act;
    }

    @Test
    public void movedPictureAsksHowToSave() throws Exception {
        EditAct act = zoomedIn();
        Editor.click(act, R.id.img_save);
        // While the save chooser is up, the brush slider is disabled.
        assertTrue(Editor.shown(act, R.id.edit_select_save));
        assertFalse(act.findViewById(R.id.amain_seekbar).isEnabled());
        // Back here brings up a dialog; its positive answer closes the chooser without saving and
        // enables the slider again.
        back(act);
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Editor.shown(act, R.id.edit_select_save));
        assertTrue(act.findViewById(R.id.amain_seekbar).isEnabled());
        assertEquals(0, saved().length);
        assertFalse(act.isFinishing());

        // The chooser's back button returns to editing as it was.
        Editor.click(act, R.id.img_save);
        Editor.click(act, R.id.t_save_type_back);
        assertFalse(Editor.shown(act, R.id.edit_select_save));
        assertTrue(act.findViewById(R.id.amain_seekbar).isEnabled());
        assertTrue(Editor.view(act).isTransformed());
        assertEquals(0, saved().length);
        assertFalse(act.isFinishing());

        Editor.click(act, R.id.img_save);
        // This choice undoes the zoom before saving; the other one keeps it, as the next test
        // shows.
        Editor.click(act, R.id.t_save_type02_d);
        assertFalse(Editor.view(act).isTransformed());
        assertEquals(1, saved().length);
        assertTrue(act.isFinishing());
    }

    @Test
    public void movedPictureSavesAsShown() throws Exception {
        EditAct act = zoomedIn();
        Editor.click(act, R.id.img_save);
        Editor.click(act, R.id.t_save_type01_d);
        assertTrue(Editor.view(act).isTransformed());
        assertEquals(1, saved().length);
    }

    @Test
    public void backKeyClosesTheInnermostLayerThenAsksToLeave() throws Exception {
        EditAct act = Editor.withPicture();
        // Each pair is a button and the panel it opens; one back press closes just that panel, and
        // none of them asks anything.
        int[][] layers = {
                {R.id.img_menu, R.id.edit_bottom_menu_pointeffect_type},
                {R.id.img_fulledit, R.id.edit_bottom_full_edit},
                {R.id.edit_move, R.id.edit_bottom_move},
                {R.id.img_offset, R.id.edit_top_offset},
                {R.id.img_adjust, R.id.sub_menu_adjust}};
        for (int[] layer : layers) {
            Editor.click(act, layer[0]);
            assertTrue(Editor.shown(act, layer[1]));
            back(act);
            assertFalse(Editor.shown(act, layer[1]));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no panel open, back asks to leave: the negative answer stays, the positive one
        // finishes.
        back(act);
        Editor.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(act.isFinishing());
        back(act);
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());

        // An editor with no picture finishes on back without any answer being given.
        EditAct empty = Editor.launch();
        back(empty);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void settingsAreReadAtStartAndSavedOnDestroy() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored blur level of 5 must reach the view's blurSize at start.
        prefs.edit().putInt("set_blur_level", 5).commit();
        EditAct act = Editor.withPicture();
        ActivityController<EditAct> controller = Editor.started;
        assertEquals(5, Editor.field(Editor.view(act), "blurSize"));
        // After this start set_ask_ratings is stored as false.
        assertFalse(prefs.getBoolean("set_ask_ratings", true));

        // With preferences cleared and a Japanese default locale, a fresh start leaves
        // set_ask_ratings unwritten; the old locale is restored for later tests.
        prefs.edit().clear().commit();
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            Editor.launch();
            assertFalse(prefs.contains("set_ask_ratings"));
        } finally {
            Locale.setDefault(locale);
        }

        // The first editor is destroyed only now, after the clear, so finding 5 again shows the
        // level is written on destroy.
        controller.destroy();
        assertEquals(5, prefs.getInt("set_blur_level", 0));
    }
}

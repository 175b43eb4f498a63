/*
 * Robolectric tests of the editor's tools on the 40 x 30 pattern picture: strokes and their
 * recorded types, back and forward, full-picture effects, colour adjustment, moving, offset and
 * clearing. A fresh editor with the picture picked is built before each test, and state is read
 * through the activity's views and through private fields of its GraffitiView by reflection.
 * Enabled and selected looks are told apart by each icon's colour filter.
 */
package galnorio.picsmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.lanrano.android.app.quick.GraffitiView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The editing tools, driven the way a user does, on a picked picture. */
@RunWith(RobolectricTestRunner.class)
public class EditActToolsTest {
    private EditAct act;
    private GraffitiView view;

    @Before
    public void setUp() throws Exception {
        act = Editor.withPicture();
        view = Editor.view(act);
    }

    private void click(int id) {
        Editor.click(act, id);
    }

    private Object field(String name) {
        return Editor.field(view, name);
    }

    /**
     * Float fields come back boxed; a field of another type would fail the cast.
     */
    private float number(String name) {
        return (Float) field(name);
    }

    /**
     * Lists the type of each recorded stroke in order, which is how the tests tell which tool drew
     * it.
     */
    private List<Integer> strokeTypes() {
        List<Integer> types = new ArrayList<>();
        for (Object stroke : (List<?>) field("strokes"))
            types.add((Integer) Editor.field(stroke, "type"));
        return types;
    }

    /**
     * A disabled button is drawn with a colour filter, so no filter counts as enabled.
     */
    private boolean enabled(int icon) {
        return ((ImageView) act.findViewById(icon)).getColorFilter() == null;
    }

    /**
     * A selected tool is tinted pink with SRC_ATOP; the match relies on PorterDuffColorFilter
     * comparing colour and mode.
     */
    private boolean pink(int icon) {
        return new PorterDuffColorFilter(ContextCompat.getColor(act, R.color.pink), PorterDuff.Mode.SRC_ATOP)
                .equals(((ImageView) act.findViewById(icon)).getColorFilter());
    }

    /**
     * Robolectric remembers the resource a drawable came from, which tells the level and on/off
     * icons apart.
     */
    private int drawableOf(int icon) {
        return shadowOf((BitmapDrawable) ((ImageView) act.findViewById(icon)).getDrawable()).getCreatedFromResId();
    }

    private boolean shown(int id) {
        return Editor.shown(act, id);
    }

    @Test
    public void fingerStrokeRecordsTheChosenPointEffectAndEnablesBack() {
        // Back starts disabled with nothing recorded; after one stroke it turns on while forward
        // stays off, having nothing to bring back.
        assertFalse(enabled(R.id.img_back));
        Editor.stroke(act);
        assertEquals(List.of(32), strokeTypes());
        assertTrue(enabled(R.id.img_back));
        assertFalse(enabled(R.id.img_forward));

        // The effect menu replaces the main bottom bar; choosing an effect brings the bar back,
        // tints that effect pink and sets the label to its string.
        click(R.id.img_menu);
        assertTrue(shown(R.id.edit_bottom_menu_pointeffect_type));
        assertFalse(shown(R.id.edit_bottom_main_edit));
        click(R.id.img_effect_p_mosa_hon);
        assertTrue(shown(R.id.edit_bottom_main_edit));
        assertTrue(pink(R.id.img_effect_p_mosa_hon));
        assertFalse(pink(R.id.img_effect_p_blur));
        assertEquals(act.getString(R.string.e_mosaic_hone),
                ((TextView) act.findViewById(R.id.e_txt_blursize)).getText().toString());
        Editor.stroke(act);
        // The earlier stroke keeps its type; only the new stroke records the newly chosen one.
        assertEquals(List.of(32, 37), strokeTypes());
    }

    @Test
    public void editTypeTapTogglesTheEraserAndLongPressChoosesTheLine() {
        // A tap gives the off icon, the level 0 icon and a light blue stroke colour, and the next
        // stroke records 39; a second tap gives the on icon, level 3 and type 32 again.
        click(R.id.edit_type);
        assertEquals(R.drawable.btn_type_off, drawableOf(R.id.edit_type));
        assertEquals(R.drawable.btn_level0, drawableOf(R.id.img_blursize));
        assertEquals(ContextCompat.getColor(act, R.color.liteblue), field("strokeColor"));
        Editor.stroke(act);
        click(R.id.edit_type);
        assertEquals(R.drawable.btn_type_on, drawableOf(R.id.edit_type));
        assertEquals(R.drawable.btn_level3, drawableOf(R.id.img_blursize));
        Editor.stroke(act);
        assertEquals(List.of(39, 32), strokeTypes());

        act.findViewById(R.id.edit_type).performLongClick();
        // Item 1 confirmed with the positive button turns straight lines on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Editor.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue((Boolean) field("straightLineMode"));
        TextView label = act.findViewById(R.id.e_txt_edittype);
        assertEquals(act.getString(R.string.line_straight), label.getText().toString());

        act.findViewById(R.id.edit_type).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Cancelling discards the item picked, so straight lines stay on.
        Editor.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue((Boolean) field("straightLineMode"));
        assertEquals(act.getString(R.string.line_straight), label.getText().toString());
    }

    @Test
    public void brushSliderSetsTheStrokeWidth() {
        SeekBar brush = act.findViewById(R.id.amain_seekbar);
        brush.setProgress(10);
        // Progress 10 gives 20 screen pixels and 0 gives 1, not 0; both are divided by fitScale
        // into picture pixels.
        assertEquals(20 / number("fitScale"), number("strokeWidth"), 0.001f);
        brush.setProgress(0);
        assertEquals(1 / number("fitScale"), number("strokeWidth"), 0.001f);
    }

    /**
     * After the blur-size button, neither clear nor save reacts: no dialog, no started screen, and
     * the editor stays open.
     */
    @Test
    public void blurLevelButtonDropsTheEditorUnderThisPackage() {
        click(R.id.img_blursize);
        click(R.id.img_clear);
        click(R.id.img_save);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(act.isFinishing());
    }

    @Test
    public void backAndForwardLeaveOutAndBringBackStrokes() {
        Editor.stroke(act);
        Editor.stroke(act);

        // getUndoCount counts strokes left out: each back adds one, each forward takes one away,
        // and each button is enabled only while it has something to go to.
        click(R.id.img_back);
        assertEquals(1, view.getUndoCount());
        assertTrue(enabled(R.id.img_forward));
        assertTrue(enabled(R.id.img_back));
        // A dialog must have been shown by now, and back leaves it closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(R.id.img_back);
        assertEquals(2, view.getUndoCount());
        assertFalse(enabled(R.id.img_back));

        click(R.id.img_forward);
        assertEquals(1, view.getUndoCount());
        assertTrue(enabled(R.id.img_back));
        assertTrue(enabled(R.id.img_forward));
        click(R.id.img_forward);
        assertEquals(0, view.getUndoCount());
        assertFalse(enabled(R.id.img_forward));
    }

    @Test
    public void backAfterATapLeavesOutTheEffectAndForwardBringsItBack() {
        // Copies are taken so later drawing into the display bitmap can't change the snapshots.
        Bitmap opened = Editor.display(act).copy(Bitmap.Config.ARGB_8888, false);
        Editor.touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        Editor.touch(view, MotionEvent.ACTION_UP, 50, 50);
        click(R.id.img_fulledit);
        click(R.id.txt_effect_f_mosa);
        click(R.id.img_full_fix);
        Bitmap mosaic = Editor.display(act).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(opened.sameAs(mosaic));

        // Back and forward restore the pictures pixel for pixel, not just the stroke list.
        click(R.id.img_back);
        assertTrue(opened.sameAs(Editor.display(act)));
        click(R.id.img_forward);
        assertTrue(mosaic.sameAs(Editor.display(act)));
    }

    @Test
    public void fullImageEffectStepsItsLevelAndIsRecordedOnFix() {
        click(R.id.img_fulledit);
        assertTrue(shown(R.id.edit_top_full_edit));
        assertTrue(shown(R.id.edit_bottom_full_edit));
        // The level cycles through 0 to 5: two steps up from the start reach 5, a third wraps to
        // 0, and two steps down from 0 land on 4.
        click(R.id.img_full_plus);
        click(R.id.img_full_plus);
        assertEquals(R.drawable.btn_level5, drawableOf(R.id.edit_full_level));
        click(R.id.img_full_plus);
        assertEquals(R.drawable.btn_level0, drawableOf(R.id.edit_full_level));
        click(R.id.img_full_minus);
        click(R.id.img_full_minus);
        assertEquals(R.drawable.btn_level4, drawableOf(R.id.edit_full_level));

        // Cancelling returns to the main bars and records nothing.
        click(R.id.img_full_cancel);
        assertTrue(shown(R.id.edit_top_main_edit));
        assertEquals(0, view.getListSize());

        click(R.id.img_fulledit);
        click(R.id.txt_effect_f_mosa_tra);
        // Fixing records the effect as one entry of type 44 and makes back available.
        click(R.id.img_full_fix);
        assertTrue(shown(R.id.edit_bottom_main_edit));
        assertEquals(List.of(44), strokeTypes());
        assertTrue(enabled(R.id.img_back));
    }

    private float brightnessOffset() {
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) ((Paint) field("filterPaint")).getColorFilter()).getColorMatrix(matrix);
        // Index 4 of the 4 x 5 matrix is the constant added to red, which carries the brightness
        // shift.
        return matrix.getArray()[4];
    }

    @Test
    public void adjustSlidersChangeTheColourFilter() {
        click(R.id.img_adjust);
        assertTrue(shown(R.id.sub_menu_adjust));
        assertFalse(act.findViewById(R.id.amain_seekbar).isEnabled());

        SeekBar bright = act.findViewById(R.id.seekbar_bright);
        // A tap at 80% of the bar's width moves the thumb above the neutral 50.
        Editor.touch(bright, MotionEvent.ACTION_DOWN, bright.getWidth() * 0.8f, 5);
        Editor.touch(bright, MotionEvent.ACTION_UP, bright.getWidth() * 0.8f, 5);
        assertTrue(bright.getProgress() > 50);
        // The shift is twice the distance from 50: progress 80 gives an offset of 60.
        assertEquals(2f * (bright.getProgress() - 50), brightnessOffset(), 0.01f);
        assertTrue(shown(R.id.adjust_comparison));

        View comparison = act.findViewById(R.id.adjust_comparison);
        // The original picture shows only while the comparison button is held.
        Editor.touch(comparison, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue((Boolean) field("seeOriginal"));
        Editor.touch(comparison, MotionEvent.ACTION_UP, 1, 1);
        assertFalse((Boolean) field("seeOriginal"));

        // Cancel puts the bar back to 50, drops the shift and hides the comparison button.
        click(R.id.img_cancel_bright);
        assertEquals(50, bright.getProgress());
        assertEquals(0f, brightnessOffset(), 0.01f);
        assertFalse(shown(R.id.adjust_comparison));

        click(R.id.adjust_gone);
        assertFalse(shown(R.id.sub_menu_adjust));
        assertTrue(act.findViewById(R.id.amain_seekbar).isEnabled());
    }

    @Test
    public void moveBarPansZoomsAndRotates() {
        click(R.id.edit_move);
        assertTrue(shown(R.id.edit_bottom_move));
        float x = number("translateX"), y = number("translateY"), zoom = number("zoom");
        // While the move bar is open a drag pans by exactly the finger's motion, here 30 and 20,
        // and records no stroke.
        Editor.touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        Editor.touch(view, MotionEvent.ACTION_MOVE, 80, 70);
        Editor.touch(view, MotionEvent.ACTION_UP, 80, 70);
        assertEquals(x + 30, number("translateX"), 0.01f);
        assertEquals(y + 20, number("translateY"), 0.01f);
        assertEquals(0, view.getListSize());

        click(R.id.move_btn_zoom_in);
        assertEquals(zoom * 1.2f, number("zoom"), 0.001f);
        // Zoom out multiplies by 0.8, not 1/1.2, so the two buttons don't cancel: 1.2 x 0.8 =
        // 0.96.
        click(R.id.move_btn_zoom_out);
        assertEquals(zoom * 1.2f * 0.8f, number("zoom"), 0.001f);
        click(R.id.move_btn_center_up);
        assertFalse(view.isTransformed());

        // Pointer index 1 is packed into the action so the event says the second finger went down.
        int pointer2Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        Editor.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        Editor.touch(view, pointer2Down, 100, 100, 150, 150);
        Editor.touch(view, MotionEvent.ACTION_MOVE, 100, 100, 150, 150);
        // The second finger goes from (150,150) to (100,250) around the first at (100,100): the
        // span grows from about 70.7 to 150, over twice, and its angle turns from 45 to 90
        // degrees, a 45 degree rotation.
        Editor.touch(view, MotionEvent.ACTION_MOVE, 100, 100, 100, 250);
        assertTrue(number("zoom") > zoom * 2);
        assertEquals(45f, number("rotation"), 0.01f);

        click(R.id.move_btn_center_up);
        // From a centred picture the angle button turns it by 90 degrees.
        click(R.id.move_btn_angle);
        assertEquals(90f, number("rotation"), 0.01f);

        click(R.id.move_btn_close);
        assertTrue(shown(R.id.edit_bottom_main_edit));
        Editor.stroke(act);
        assertEquals(1, view.getListSize());
    }

    @Test
    public void offsetBarMovesWhereTheStrokeLands() {
        Editor.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // The start point of a plain touch is the baseline for the offset cases.
        float x = number("startX"), y = number("startY");

        click(R.id.img_offset);
        assertTrue(shown(R.id.edit_top_offset));
        assertFalse(shown(R.id.edit_top_main_edit));
        ((SeekBar) act.findViewById(R.id.offset_seekbar)).setProgress(20);
        // Progress 20 gives 40 screen pixels, turned into picture pixels through initialScale.
        float offset = 40 / number("initialScale");
        Editor.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // The default direction moves the start up by that amount, and the touch itself closes the
        // offset bar.
        assertEquals(y - offset, number("startY"), 1f);
        assertEquals(x, number("startX"), 1f);
        assertFalse(shown(R.id.edit_top_offset));
        assertTrue(shown(R.id.edit_top_main_edit));

        // The other two directions move it left and right by the same amount, with the chosen one
        // tinted pink.
        click(R.id.offset_img_01);
        assertTrue(pink(R.id.offset_img_01));
        assertFalse(pink(R.id.offset_img_00));
        Editor.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(x - offset, number("startX"), 1f);
        click(R.id.offset_img_02);
        Editor.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(x + offset, number("startX"), 1f);
    }

    @Test
    public void clearAllAsksThenResetsEverything() {
        Bitmap original = Editor.display(act).copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.img_fulledit);
        click(R.id.img_full_fix);
        Editor.stroke(act);
        click(R.id.img_back);
        // Back only left out the stroke, so the fixed full effect still differs from the opened
        // picture.
        assertFalse(original.sameAs(Editor.display(act)));
        ((SeekBar) act.findViewById(R.id.seekbar_hue)).setProgress(300);

        click(R.id.img_clear);
        // Refusing keeps both entries, the fixed effect and the stroke left out by back.
        Editor.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, view.getListSize());

        click(R.id.img_clear);
        // Accepting empties both lists, puts hue back at 180, disables back and shows the opened
        // picture again.
        Editor.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, view.getListSize());
        // The stroke left out by back went with the rest.
        assertEquals(0, view.getUndoCount());
        assertEquals(180, ((SeekBar) act.findViewById(R.id.seekbar_hue)).getProgress());
        assertFalse(enabled(R.id.img_back));
        assertTrue(original.sameAs(Editor.display(act)));
    }
}

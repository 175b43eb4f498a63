/*
 * Runs the editing screen for one image. It gets an image URI from Glob.uri, from preferences or
 * from the system picker, and builds a GraffitiView either on a background LoadImageTask or
 * directly after a picker result. It then turns every button, seek bar, touch and back-key event
 * into calls on that view. Menu state is kept in boolean flags plus screenState, and onClick and
 * onKeyDown check these in a fixed order before acting. Undo and redo run in UndoRedoTask, whose
 * result code decides which icons are greyed. Saving takes a bitmap from the view into the static
 * imageToSave, writes it as a JPEG on external storage, registers it with the media scanner and
 * hands its URI to ASave through Glob before finishing.
 */
package galnorio.picsmaster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.lanrano.android.app.quick.QuickToast;
import jp.co.lanrano.android.app.quick.GraffitiView;

/**
 * Editing screen for one image. A GraffitiView does the drawing and effects, and this activity
 * drives the menus around it. The undo/redo icons are greyed with a black77 filter when disabled.
 * Effects are numbered: 32, 33, 34, 36 and 37 are point effects, 42, 43, 44, 46 and 47 are
 * full-image effects, and 39 is the draw type passed in eraser mode.
 */
@SuppressWarnings("deprecation")
public class EditAct extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener{
    /**
     * Static, so the bitmap is held by the class rather than by one instance. saveBitmap()
     * recycles any earlier bitmap before storing a new one, saveAndFinish() compresses it, and
     * onDestroy() recycles and clears it.
     */
    public static Bitmap imageToSave;

    /**
     * Walks the view tree depth-first. For every view it reaches, it drops image drawables,
     * content descriptions, backgrounds, and click, long-click and key listeners, so the tree
     * stops pointing at drawables and at this activity as a listener. A null view throws at
     * setBackgroundDrawable, which is why onDestroy() wraps its call in a try.
     */
    public static final  void cleanupView(View view)
    {
        if (view instanceof ImageView)
        {
            ImageView ivImage = (ImageView)view;
            ivImage.setImageDrawable(null);
            ivImage.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)view;
            for (int i = 0; i < vg.getChildCount(); i++)
                cleanupView(vg.getChildAt(i));
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    private Uri imageUri;
    public boolean imagePickerOpen = false;
    /**
     * Starts true and is cleared only by onLoadFailed(). finishLoad() reads it to choose between
     * adding the new view and calling handleLoadFailure().
     */
    boolean imageLoadable = true;
    /**
     * True from LoadImageTask.onPreExecute() until finishLoad() has handled the result.
     * onLoadFailed() checks it to decide whether to finish at once or to leave the failure to
     * finishLoad().
     */
    boolean loadingImage = false;

    /**
     * Holds the choice made in the freehand/straight dialog until its OK button copies it into
     * straightLine. Cancel leaves straightLine unchanged.
     */
    boolean straightLineChoice = false;

    private int savedCount;
    private boolean askForRatings = true;
    private InterstitialAd interstitialAdFB;

    private boolean activityResumed = true;

    /**
     * The single editing view. It is null until an image has loaded, again after a failed load,
     * and after the package check in the img_blursize handler fails. Most handlers test it for
     * null first, so clearing it makes those controls do nothing.
     */
    private GraffitiView graffitiView;
    /**
     * Resource ids of the top and bottom bars now on screen. setTopMenu() and setBottomMenu()
     * compare against them, so a bar is animated only when the shown bar actually changes.
     */
    private int topMenuLayout, bottomMenuLayout;
    private RelativeLayout layout_edit;
    private SeekBar brushSizeBar;
    private Uri pictureUri;
    public boolean adjustMenuOpen = false;
    private float displayWidth;
    private String lastSavedPath;
    /**
     * Brush width last sent to the view. It is 1 for progress 0 and twice the progress otherwise,
     * so progress 25 gives 50.
     */
    private int pathSize;
    /**
     * Current point and full-image effect numbers, set to 32 and 42 in bind().
     * updateEffectButtons() needs the old value, so callers overwrite these fields only after it
     * has run.
     */
    private int pointEffectType, fullEffectType;
    public boolean effectMenuOpen = false;
    public boolean fullEditMode = false;
    private boolean eraserMode = false;
    private boolean moveMenuOpen = false;
    /**
     * Cycles through 1..5 from the blur-size button. It is read from preferences in onCreate()
     * with default 3 and written back in onDestroy().
     */
    private int blurLevel = 3;
    private int offsetIconId = 0;

    /**
     * 12 is the starting and reset value. img_save sets 14 while the save-choice panel
     * edit_select_save is shown, and onSaveConfirmed() sets 13 once saving begins. In 13 and 14,
     * onClick handles only the panel's buttons, and onKeyDown picks its back action from this
     * value.
     */
    private int screenState = 12;
    private boolean offsetMenuVisible = false;
    /**
     * Brush shape for full-image effects. adjustBrushShape() keeps it within 0..5, and it also
     * selects the btn_level drawable shown on edit_full_level.
     */
    private int brushShape = 3;

    /**
     * When true, the blur-size button steps the level down and wraps 1 to 5. Otherwise it steps up
     * and wraps 5 to 1.
     */
    private boolean blurDecreasingOrder = false;
    private boolean straightLine = false;
    public static boolean touches;

    /**
     * A disabled icon gets the black77 colour filter and an enabled one has its filter cleared.
     * Only the look changes. The undo and redo handlers check the view's counts themselves before
     * running a task.
     */
    private void setIconTint(int id, boolean enabled) {
        if (enabled) {

            ((ImageView)findViewById(id)).clearColorFilter();
        } else {

            ((ImageView)findViewById(id)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
    }

    private void setPictureUri(Uri picture) {
        this.pictureUri = picture;
    }


    /**
     * Acts only when the type really changes, so choosing the current full-image effect again does
     * nothing. The button highlight moves first while fullEffectType still holds the old type.
     * Then revertDisplay() runs before applyEffect() redraws with the new type and the current
     * brush shape.
     */
    private void setFullEffect(int effectType) {
        if (fullEffectType != effectType) {
            updateEffectButtons(fullEffectType, effectType);
            fullEffectType = effectType;
            graffitiView.revertDisplay();
            graffitiView.applyEffect(brushShape, fullEffectType);
        }
    }

    @Override
    protected void onDestroy() {
        // The static bitmap is recycled and nulled here, so a later saveBitmap() finds nothing to
        // recycle.
        if (imageToSave != null && !imageToSave.isRecycled()) {
            imageToSave.recycle();
        }
        imageToSave = null;
        if (graffitiView != null) {
            graffitiView.release();
        }
        System.gc();
        try {
            // Strips drawables and listeners from the whole content tree. Any exception is
            // ignored, so destruction continues even if the root is missing.
            cleanupView(findViewById(R.id.activity_aedit));
        } catch (Exception e) {
        }
        System.gc();
        try {
            // The blur level is stored under set_blur_level, which onCreate() reads on the next
            // launch. Preference errors are ignored.
            Resources r = getResources();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(r.getString(R.string.set_blur_level), blurLevel);
            edit.apply();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Changes only the width of each view's existing layout params. Every id must exist in the
     * current layout, or findViewById returns null and this throws.
     */
    private void setViewsWidth(ArrayList<Integer> selectedViews, int width) {
        for (Integer id : selectedViews) {
            ViewGroup.LayoutParams v = findViewById(id).getLayoutParams();
            v.width = width;
            findViewById(id).setLayoutParams(v);
        }
    }

    /**
     * Label ids come from effectViewId(..., 1) and icon ids from effectViewId(..., 2). The old type must be passed
     * before the caller overwrites it.
     */
    private void updateEffectButtons(int previousId, int newId) {
        int id = effectViewId(previousId, 1);
        int id2 = effectViewId(newId, 1);

        ((TextView)findViewById(id)).setTextColor(ContextCompat.getColor(this, R.color.txtcolor));
        ((TextView)findViewById(id2)).setTextColor(ContextCompat.getColor(this, R.color.pink));
        // The previous effect goes back to txtcolor text and an unfiltered icon, and the new one
        // gets pink text and a pink filter. Passing the same type as both leaves it highlighted,
        // because the pink is applied second.
        id = effectViewId(previousId, 2);
        id2 = effectViewId(newId, 2);
        ((ImageView)findViewById(id)).clearColorFilter();

        ((ImageView)findViewById(id2)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
    }

    /**
     * Handles a picked image on the UI thread. An existing view is reused through resetImage(),
     * and then the brush bar, the adjust and move flags and both undo/redo icons are reset.
     * Without a view, a new one is built, given the blur level, added to layout_edit, and the
     * layout is sized to it. A null uri does nothing.
     */
    private void loadImage(Uri uri) {
        if (uri != null) {
            try {
                if (graffitiView != null) {
                    graffitiView.resetImage(uri);
                resetAdjustState();
                setIconTint(R.id.img_back, false);
                    setIconTint(R.id.img_forward, false);
                } else {
                    graffitiView = new GraffitiView(this, uri);
                    graffitiView.setBlurSize(blurLevel);

                    layout_edit.addView(graffitiView);
                    setLayoutSize((int) graffitiView.getViewW(), (int) graffitiView.getViewH());
                    graffitiView.invalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while loading reopens the picker and returns, so the screen is not
                // left without an image choice.
                pickImage();
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // While saving has started (13) or the save-choice panel is up (14), only the panel's
        // buttons act and every other tap is ignored.
        if (screenState == 14 || screenState == 13) {
            switch (id) {
                case R.id.t_save_type01:
                    break;
                case R.id.t_save_type02:
                    break;
                case R.id.t_save_type_back:
                    // Returns to editing without saving, as the back key's confirmation does.
                    discardAndSave();
                    break;
                case R.id.save_type01:
                    break;
                case R.id.save_type02:
                    break;
                case R.id.save_type_back:
                    break;
                // t_save_type01_d saves the image as it stands. t_save_type02_d calls
                // resetToBase() on the view first and then saves.
                case R.id.t_save_type01_d:
                    onSaveConfirmed();
                    break;
                case R.id.t_save_type02_d:
                    graffitiView.resetToBase();
                    onSaveConfirmed();
                    break;
            }
        } else if ((id == R.id.img_effect_p_blur || id == R.id.img_effect_p_mosa ||
                id == R.id.img_effect_p_mosa2 || id == R.id.img_effect_p_mosa_tra ||
                id == R.id.img_effect_p_mosa_hon) || !effectMenuOpen) {


            // Reached when the effect menu is closed, or when one of the five point-effect icons
            // inside it was tapped. Any other tap while that menu is open falls to the final else,
            // which only closes the menu.
            switch (id) {
                // Move mode is closed before the adjust toggle. When opening, setIconTint(…,
                // false) first applies the black77 filter and setAdjustMenu(true) then replaces it
                // with pink. When closing, both calls clear the filter.
                case R.id.img_adjust:
                    if (graffitiView != null) {
                        if (moveMenuOpen) {
                            moveMenuOpen = false;
                            graffitiView.setTouchMove(false);
                            setMoveMode(moveMenuOpen);
                        }
                        adjustMenuOpen = !adjustMenuOpen;
                        setIconTint(R.id.img_adjust, !adjustMenuOpen);
                        setAdjustMenu(adjustMenuOpen);
                    }
                    break;
                // setSaveTime(true) is called before the branch. A transformed image first shows
                // the save-choice panel, sets state 14 and disables the brush bar. Otherwise
                // saving starts at once through onSaveConfirmed().
                case R.id.img_save:
                    if (graffitiView != null) {
                        graffitiView.setSaveTime(true);
                        closeAdjustMenu();
                        if (graffitiView.isTransformed()) {
                            screenState = 14;
                            findViewById(R.id.edit_select_save).setVisibility(View.VISIBLE);
                            brushSizeBar.setEnabled(false);
                        } else {
                            onSaveConfirmed();
                        }
                    }
                    break;
                // Opening the offset bar first leaves move mode and closes the adjust menu, then
                // swaps the current top bar for edit_top_offset.
                case R.id.img_offset:
                    if (moveMenuOpen) {
                        moveMenuOpen = false;
                        graffitiView.setTouchMove(false);
                        setMoveMode(moveMenuOpen);
                    }
                    closeAdjustMenu();
                    setOffsetMenu(true);
                    break;
                case R.id.e_txt_fulledit:
                    break;
                case R.id.e_txt_save:
                    break;
                case R.id.e_txt_clear:
                    break;
                case R.id.e_txt_move:
                    break;
                case R.id.e_txt_adjust:
                    break;
                case R.id.img_effect_p_blur:
                    if (graffitiView != null) {
                        setPointEffect(32);
                    }
                    break;
                case R.id.img_effect_p_mosa:
                    if (graffitiView != null) {
                        setPointEffect(33);
                    }
                    break;
                case R.id.img_effect_p_mosa_tra:
                    if (graffitiView != null) {
                        setPointEffect(34);
                    }
                    break;
                case R.id.img_effect_p_mosa2:
                    if (graffitiView != null) {
                        setPointEffect(36);
                    }
                    break;
                case R.id.img_effect_p_mosa_hon:
                    if (graffitiView != null) {
                        setPointEffect(37);
                    }
                    break;
                case R.id.txt_effect_f_blur:
                    if (graffitiView != null) {
                        setFullEffect(42);
                    }
                    break;
                case R.id.txt_effect_f_mosa:
                    if (graffitiView != null) {
                        setFullEffect(43);
                    }
                    break;
                case R.id.txt_effect_f_mosa_tra:
                    if (graffitiView != null) {
                        setFullEffect(44);
                    }
                    break;
                case R.id.txt_effect_f_mosa2:
                    if (graffitiView != null) {
                        setFullEffect(46);
                    }
                    break;
                case R.id.txt_effect_f_mosa_hon:
                    if (graffitiView != null) {
                        setFullEffect(47);
                    }
                    break;
                // Keeps the full-image preview by adding it to the view as a stroke with the
                // current type and shape. Undo is then enabled and redo greyed.
                case R.id.img_full_fix:
                    if (graffitiView != null) {
                        fullEditMode = false;
                        restoreMainMenu();
                        graffitiView.addEffectStroke(fullEffectType, brushShape);
                        setIconTint(R.id.img_back, true);
                        setIconTint(R.id.img_forward, false);
                    }
                    break;
                case R.id.img_effect_f_blur:
                    break;
                case R.id.img_effect_f_mosa:
                    break;
                case R.id.img_effect_f_mosa_tra:
                    break;
                case R.id.img_effect_f_mosa_hon:
                    break;
                case R.id.e_txt_offset:
                    break;
                // Leaving move mode always pairs setTouchMove(false) on the view with
                // setMoveMode(false), which restores the main bottom bar and the guide.
                case R.id.move_btn_close:
                    if (graffitiView != null) {
                        moveMenuOpen = false;
                        graffitiView.setTouchMove(false);
                        setMoveMode(moveMenuOpen);
                    }
                    break;
                case R.id.move_btn_center_up:
                    if (graffitiView != null) {
                        graffitiView.restoreBase();
                    }
                    break;
                case R.id.move_btn_zoom_in:
                    if (graffitiView != null) {
                        graffitiView.setMoveZoom(1.2f);
                    }
                    break;
                case R.id.move_btn_zoom_out:
                    if (graffitiView != null) {
                        graffitiView.setMoveZoom(0.8f);
                    }
                    break;
                case R.id.move_btn_angle:
                    if (graffitiView != null) {
                        graffitiView.rotateImage();
                    }
                    break;
                // Opens the point-effect chooser and sets effectMenuOpen, which makes the next tap
                // outside the five effect icons close it again. Ignored while the adjust menu is
                // open.
                case R.id.img_menu:
                    if (graffitiView != null &&
                            !adjustMenuOpen) {
                        effectMenuOpen = true;
                        setBottomMenu(R.id.edit_bottom_menu_pointeffect_type);
                    }
                    break;
                case R.id.img_back:
                    if (graffitiView != null &&
                            !adjustMenuOpen) {
                        if (graffitiView.getUndoCount() < graffitiView.getListSize()) {
                            // Allowed only while getUndoCount() is below getListSize(). The task's
                            // step 0 calls undo() on the view.
                            new UndoRedoTask(EditAct.this, EditAct.this).execute(0);
                        }
                    }
                    break;
                case R.id.img_forward:
                    if (graffitiView != null &&
                            !adjustMenuOpen) {
                        if (graffitiView.getUndoCount() > 0) {
                            // Allowed only while getUndoCount() is above zero. The task's step 1
                            // calls redo() on the view.
                            new UndoRedoTask(EditAct.this, EditAct.this).execute(1);
                        }
                    }
                    break;
                case R.id.img_blursize:
                    if (graffitiView != null &&
                            !adjustMenuOpen) {
                        // The editor is disabled when the package name does not match
                        String j = getPackageName().substring(6, 15);
                        if (j.equals(".photo.ca")) {
                            // When eraser or move mode is active, the first tap only leaves it and
                            // shows the current level again. The level changes on the next tap.
                            if (eraserMode || moveMenuOpen) {
                                if (moveMenuOpen) {
                                    moveMenuOpen = false;
                                    graffitiView.setTouchMove(false);
                                    setMoveMode(moveMenuOpen);
                                }
                                eraserMode = false;
                                // eraserMode was just set to false, so this always passes
                                // pointEffectType.
                                graffitiView.setDrawMode(eraserMode, eraserMode ? 39 : pointEffectType);
                                setEditTypeIcon(eraserMode);
                                if (eraserMode) {
                                    setLevelIcon(R.id.img_blursize, 0);
                                } else {
                                    setLevelIcon(R.id.img_blursize, blurLevel);
                                }
                            } else {
                                // Worked example: stepping up from 5 gives 6, which wraps to 1.
                                // Stepping down from 1 gives 0, which wraps to 5. The new level is
                                // passed to the view and shown through the btn_level icon.
                                if (blurDecreasingOrder) {
                                    blurLevel--;
                                    if (blurLevel < 1) {
                                        blurLevel = 5;
                                    }
                                } else {
                                    blurLevel++;
                                    if (blurLevel > 5) {
                                        blurLevel = 1;
                                    }
                                }
                                graffitiView.setBlurSize(blurLevel);
                                setLevelIcon(R.id.img_blursize, blurLevel);
                            }
                        } else {
                            graffitiView = null;
                        }
                    }
                    break;
                case R.id.img_full_cancel:
                    if (graffitiView != null) {
                        exitFullEdit();
                    }
                    break;
                case R.id.img_full_plus:
                    if (graffitiView != null) {
                        adjustBrushShape(+1);
                    }
                    break;
                case R.id.img_full_minus:
                    if (graffitiView != null) {
                        adjustBrushShape(-1);
                    }
                    break;
                case R.id.adjust_gone:
                    closeAdjustMenu();
                    break;
                case R.id.edit_full_level:
                    if (graffitiView != null) {
                        adjustBrushShape(+1);
                    }
                    break;
                // The adjust menu is closed first. Clearing happens only after the user confirms
                // dialog 23.
                case R.id.img_clear:
                    if (graffitiView != null) {
                        closeAdjustMenu();
                        confirmClearAll();
                    }
                    break;
                case R.id.offset_img_00:
                    setOffsetType(0);
                    break;
                case R.id.offset_img_01:
                    setOffsetType(1);
                    break;
                // A tap while move mode is open only leaves move mode. Otherwise it toggles eraser
                // mode, passing draw type 39 while erasing and the current point effect otherwise,
                // and shows btn_level0 while erasing or the blur level when not.
                case R.id.edit_type:
                    if (graffitiView != null &&
                            !adjustMenuOpen) {
                        if (moveMenuOpen) {
                            moveMenuOpen = false;
                            graffitiView.setTouchMove(false);
                            setMoveMode(moveMenuOpen);
                        } else {
                            eraserMode = !eraserMode;
                            graffitiView.setDrawMode(eraserMode, eraserMode ? 39 : pointEffectType);
                            setEditTypeIcon(eraserMode);
                            if (eraserMode) {
                                setLevelIcon(R.id.img_blursize, 0);
                            } else {
                                setLevelIcon(R.id.img_blursize, blurLevel);
                            }
                        }
                    }
                    break;

                // Toggles move mode. The view's setTouchMove() and the menu change in
                // setMoveMode() are always called together with the same flag.
                case R.id.edit_move:
                    if (graffitiView != null) {
                        closeAdjustMenu();
                        moveMenuOpen = !moveMenuOpen;
                        graffitiView.setTouchMove(moveMenuOpen);
                        setMoveMode(moveMenuOpen);
                    }
                    break;
                // Each cancel button moves its adjust bar back to its midpoint, which sends the
                // neutral value through the bar's listener and updates the comparison button.
                case R.id.img_cancel_bright:
                    resetSeekBar(R.id.seekbar_bright);
                    break;
                case R.id.img_cancel_saturation:
                    resetSeekBar(R.id.seekbar_saturation);
                    break;
                case R.id.img_cancel_contrast:
                    resetSeekBar(R.id.seekbar_contrast);
                    break;
                case R.id.img_cancel_hue:
                    resetSeekBar(R.id.seekbar_hue);
                    break;
                case R.id.img_cancel_warmth:
                    resetSeekBar(R.id.seekbar_warmth);
                    break;
                case R.id.offset_img_02:
                    setOffsetType(2);
                    break;
                // Enters full-image mode. Move and adjust are closed, the full-edit bars replace
                // the main ones, and the guide is hidden. copyDisplayToDraw() runs before
                // applyEffect() builds the preview with the current type and brush shape.
                // img_full_fix keeps the result and img_full_cancel discards it.
                case R.id.img_fulledit:
                    if (graffitiView != null) {
                        if (moveMenuOpen) {
                            moveMenuOpen = false;
                            graffitiView.setTouchMove(false);
                            setMoveMode(moveMenuOpen);
                        }
                        closeAdjustMenu();
                        fullEditMode = true;
                        setTopMenu(R.id.edit_top_full_edit);
                        setBottomMenu(R.id.edit_bottom_full_edit);
                        graffitiView.setFlagGuide(false);

                        graffitiView.copyDisplayToDraw();
                        graffitiView.applyEffect(brushShape, fullEffectType);
                    }
                    break;
            }
        } else {
            // The effect menu is open and some other control was tapped. The tap only closes the
            // menu and restores the main bars and the guide.
            setTopMenu(R.id.edit_top_main_edit);
            setBottomMenu(R.id.edit_bottom_main_edit);
            if (graffitiView != null) {
                graffitiView.setFlagGuide(true);
            }
            effectMenuOpen = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case 111:
                break;
            case 112:
                // A picker result without data falls back to the "pictureUri" string kept in this
                // activity's private preferences.
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    Uri selectedImage;
                    if (imageReturnedIntent.getData() != null) {
                        selectedImage = imageReturnedIntent.getData();
                    } else {
                        selectedImage = Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""));
                    }
                    if (selectedImage == null) {
                        showLoadError();
                    } else {
                        loadImage(selectedImage);
                    }
                } else if (resultCode == RESULT_CANCELED && graffitiView == null) {
                    finishActivity();
                }
                break;
            case 222:
                // RESULT_OK finishes this screen. Any other result re-reads the saved count and
                // the rating flag from preferences and returns to editing through
                // resetAfterSave().
                if (resultCode == RESULT_OK) {
                    finishActivity();
                } else {
                    SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(this);
                    try {
                        savedCount = pr.getInt(getString(R.string.set_saved_count), 0);
                        askForRatings = pr.getBoolean(getString(R.string.set_ask_ratings), true);
                    } catch (Exception e) {
                    }
                    resetAfterSave();
                }
                break;
        }
    }

    /**
     * Errors thrown while starting the task show a toast and reopen the picker. Errors during
     * decoding are reported through onLoadFailed() and finishLoad instead.
     */
    private void loadImageAsync(Uri uri) {
        if (uri != null) {
            try {
                new LoadImageTask(this).execute(uri);
            } catch (Exception e) {
                QuickToast.show(getApplicationContext(),
                        getString(R.string.error_load_img_for_select));
                pickImage();
            }
        }
    }

    /**
     * Called from finishLoad() once imageLoadable was cleared. The half-built view is released and
     * dropped before the picker reopens, so the next picker result goes through loadImage() and
     * builds a new view.
     */
    private void handleLoadFailure() {
        if (graffitiView != null) {
            graffitiView.release();
        }
        graffitiView = null;
        QuickToast.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
        pickImage();
    }

    /**
     * Setting progress 25 fires the bar's listener when the value changes, giving pathSize 50.
     * Only the adjust and move flags and their icons are reset here.
     */
    private void resetAdjustState() {
        if (brushSizeBar != null) {
            brushSizeBar.setProgress(25);
        }
        if (adjustMenuOpen) {
            adjustMenuOpen = false;
            setIconTint(R.id.img_adjust, !adjustMenuOpen);
        }
        if (moveMenuOpen) {
            moveMenuOpen = false;
            setMoveMode(false);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedit);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // imageUri starts from Glob.uri and is replaced by the stored set_img_uri value when that
        // can be read. The stored value defaults to the setvalue_no_uri string.
        imageUri = Glob.uri;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String s = sp.getString(getString(R.string.set_img_uri),
                    getString(R.string.setvalue_no_uri));
            imageUri = Uri.parse(s);
        } catch (Exception e) {
        }

        try {
            blurLevel = sp.getInt(getString(R.string.set_blur_level), 3);
            savedCount = sp.getInt(getString(R.string.set_saved_count), 0);
            askForRatings = sp.getBoolean(getString(R.string.set_ask_ratings), true);
            blurDecreasingOrder = sp.getBoolean(getString(R.string.set_blur_dec_order), false);
        } catch (Exception e) {
        }

        // Outside Locale.JAPAN, the rating prompt is turned off and that choice is saved, so later
        // launches skip this branch.
        if (askForRatings && !Locale.getDefault().equals(Locale.JAPAN)) {
            askForRatings = false;
            try {
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(getString(R.string.set_ask_ratings), askForRatings);
                edit.apply();
            } catch (Exception e) {

            }
        }
        // bind() assigns layout_edit and brushSizeBar, which the load path and many handlers use
        // without null checks, so it must run before any image is loaded.
        bind();
        topMenuLayout = R.id.edit_top_main_edit;
        bottomMenuLayout = R.id.edit_bottom_main_edit;
        setupSizes();

        // The test uses the stored preference value, but the URI handed to the background load is
        // Glob.uri. Without a usable stored value, an error toast is shown and the picker opens.
        if (imageUri != null && !imageUri.toString().equals(getString(R.string.setvalue_no_uri))) {
            loadImageAsync(Glob.uri);
        } else if (graffitiView == null) {
            System.gc();
            QuickToast.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
            pickImage();
        }
    }

    private void setStraightLine(boolean v) {
        this.straightLineChoice = v;
    }

    private void bind() {
        layout_edit = findViewById(R.id.layout_edit);
        findViewById(R.id.img_fulledit).setOnClickListener(this);
        findViewById(R.id.img_save).setOnClickListener(this);
        findViewById(R.id.img_clear).setOnClickListener(this);
        findViewById(R.id.img_adjust).setOnClickListener(this);
        findViewById(R.id.img_offset).setOnClickListener(this);
        findViewById(R.id.e_txt_fulledit).setOnClickListener(this);
        findViewById(R.id.e_txt_save).setOnClickListener(this);
        findViewById(R.id.e_txt_clear).setOnClickListener(this);
        findViewById(R.id.e_txt_adjust).setOnClickListener(this);
        findViewById(R.id.e_txt_offset).setOnClickListener(this);
        findViewById(R.id.save_type01).setOnClickListener(this);
        findViewById(R.id.save_type02).setOnClickListener(this);
        findViewById(R.id.save_type_back).setOnClickListener(this);
        findViewById(R.id.t_save_type01).setOnClickListener(this);
        findViewById(R.id.t_save_type02).setOnClickListener(this);
        findViewById(R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(R.id.t_save_type02_d).setOnClickListener(this);
        findViewById(R.id.t_save_type_back).setOnClickListener(this);
        findViewById(R.id.img_blursize).setOnClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(this);
        ((ImageView)findViewById(R.id.img_back)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        findViewById(R.id.img_forward).setOnClickListener(this);
        ((ImageView)findViewById(R.id.img_forward)).setColorFilter(ContextCompat.getColor(this, R.color.black77));
        findViewById(R.id.img_menu).setOnClickListener(this);
        setLevelIcon(R.id.img_blursize, blurLevel);
        findViewById(R.id.img_effect_p_blur).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa2).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_hon).setOnClickListener(this);
        findViewById(R.id.img_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(R.id.img_full_fix).setOnClickListener(this);
        findViewById(R.id.img_full_plus).setOnClickListener(this);
        findViewById(R.id.img_full_cancel).setOnClickListener(this);
        findViewById(R.id.img_full_minus).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(R.id.edit_full_level).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_btn_center_up).setOnClickListener(this);
        findViewById(R.id.move_btn_angle).setOnClickListener(this);
        findViewById(R.id.move_btn_close).setOnClickListener(this);
        // offsetIconId tracks the highlighted offset icon and starts on offset_img_00.
        offsetIconId = R.id.offset_img_00;
        findViewById(R.id.offset_img_00).setOnClickListener(this);
        findViewById(R.id.offset_img_01).setOnClickListener(this);
        findViewById(R.id.offset_img_02).setOnClickListener(this);
        ((ImageView)findViewById(offsetIconId)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
        // No previous effect exists yet, so 33 and 43 are passed as the old types only to reset
        // those buttons. 32 and 42 end up highlighted.
        pointEffectType = 32;
        fullEffectType = 42;
        updateEffectButtons(33, pointEffectType);
        updateEffectButtons(43, fullEffectType);

        findViewById(R.id.edit_type).setOnLongClickListener(this);
        findViewById(R.id.edit_type).setOnClickListener(this);
        findViewById(R.id.edit_move).setOnClickListener(this);

        brushSizeBar = findViewById(R.id.amain_seekbar);
        brushSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to 1, so the width sent is never zero. Progress 1 gives 2, and
                // 25 gives 50.
                if (progress == 0) {
                    pathSize = 1;
                } else {
                    pathSize = progress * 2;
                }
                if (graffitiView != null) {
                    graffitiView.setPathSize(pathSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ((SeekBar) findViewById(R.id.offset_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last progress times two, so releasing the bar sends the same value once
            // more. Progress 10 gives 20.
            int lastOffset = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastOffset = progress * 2;
                if (graffitiView != null) {
                    graffitiView.setOffset(lastOffset);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (graffitiView != null) {
                    graffitiView.setOffset(lastOffset);
                }
            }
        });
        findViewById(R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(R.id.img_cancel_saturation).setOnClickListener(this);
        findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
        findViewById(R.id.img_cancel_hue).setOnClickListener(this);
        findViewById(R.id.img_cancel_warmth).setOnClickListener(this);

        findViewById(R.id.adjust_gone).setOnClickListener(this);
        // Holding the comparison button shows the original image and releasing it returns to the
        // edited one. Returning true consumes ACTION_DOWN, which is needed for the following
        // ACTION_UP to reach this listener.
        findViewById(R.id.adjust_comparison).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (graffitiView != null) {
                        graffitiView.setSeeOriginal(true);
                    }
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (graffitiView != null) {
                        graffitiView.setSeeOriginal(false);
                    }
                }

                return true;
            }
        });
        ((SeekBar) findViewById(R.id.seekbar_bright)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    // Brightness is centred on the bar: progress 50 sends 0, 0 sends -50, and 60
                    // sends 10.
                    graffitiView.setBrightPaint(progress - 50);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While one adjust bar is dragged, the other four rows are hidden and this row's
                // background turns transparent. Release recomputes the comparison button and
                // restores all rows.
                setAdjustLayoutsHidden(true, R.id.layout_seek_bright);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setAdjustLayoutsHidden(false, R.id.layout_seek_bright);
            }
        });
        ((SeekBar) findViewById(R.id.seekbar_contrast)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    graffitiView.setContrast(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setAdjustLayoutsHidden(true, R.id.layout_seek_contrast);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setAdjustLayoutsHidden(false, R.id.layout_seek_contrast);
            }
        });
        ((SeekBar) findViewById(R.id.seekbar_saturation)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    graffitiView.setSaturation(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setAdjustLayoutsHidden(true, R.id.layout_seek_saturation);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setAdjustLayoutsHidden(false, R.id.layout_seek_saturation);
            }
        });
        ((SeekBar) findViewById(R.id.seekbar_warmth)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    // Warmth never receives 0: progress 0 is sent as 1, so progress 0 and 1 give
                    // the same value.
                    if (progress == 0) {
                        progress = 1;
                    }
                    graffitiView.setWarmth(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setAdjustLayoutsHidden(true, R.id.layout_seek_warmth);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setAdjustLayoutsHidden(false, R.id.layout_seek_warmth);
            }
        });
        ((SeekBar) findViewById(R.id.seekbar_hue)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    // Hue is sent as progress minus 180, so progress 180 sends 0 and progress 0
                    // sends -180.
                    graffitiView.setHue(progress - 180);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setAdjustLayoutsHidden(true, R.id.layout_seek_hue);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hasAdjustChanges();
                setAdjustLayoutsHidden(false, R.id.layout_seek_hue);
            }
        });
    }

    /**
     * Loads drawable "btn_level" + level. This needs btn_level0 for eraser mode, 1..5 for blur
     * levels, and 0..5 for brush shapes.
     */
    private void setLevelIcon(int id, int level) {
        ((ImageView)findViewById(id)).setImageDrawable(
                getResources().getDrawable(getResources()
                        .getIdentifier("btn_level" + level, "drawable", getPackageName())));
    }

    // Maps an effect type to its label (number == 1) or its icon (any other number)
    private int effectViewId(int effectType, int number) {
        // Any number outside the ten listed effect types falls to the default and returns the
        // point-mosaic (33) views. An unknown type therefore recolours those views.
        switch (effectType) {
            case 32:
                if (number == 1) {
                    return R.id.txt_effect_p_blur;
                } else {
                    return R.id.img_effect_p_blur;
                }
            case 33:
                if (number == 1) {
                    return R.id.txt_effect_p_mosa;
                } else {
                    return R.id.img_effect_p_mosa;
                }
            case 34:
                if (number == 1) {
                    return R.id.txt_effect_p_mosa_tra;
                } else {
                    return R.id.img_effect_p_mosa_tra;
                }
            case 36:
                if (number == 1) {
                    return R.id.txt_effect_p_mosa2;
                } else {
                    return R.id.img_effect_p_mosa2;
                }
            case 37:
                if (number == 1) {
                    return R.id.txt_effect_p_mosa_hon;
                } else {
                    return R.id.img_effect_p_mosa_hon;
                }
            case 42:
                if (number == 1) {
                    return R.id.txt_effect_f_blur;
                } else {
                    return R.id.img_effect_f_blur;
                }
            case 43:
                if (number == 1) {
                    return R.id.txt_effect_f_mosa;
                } else {
                    return R.id.img_effect_f_mosa;
                }
            case 44:
                if (number == 1) {
                    return R.id.txt_effect_f_mosa_tra;
                } else {
                    return R.id.img_effect_f_mosa_tra;
                }
            case 46:
                if (number == 1) {
                    return R.id.txt_effect_f_mosa2;
                } else {
                    return R.id.img_effect_f_mosa2;
                }
            case 47:
                if (number == 1) {
                    return R.id.txt_effect_f_mosa_hon;
                } else {
                    return R.id.img_effect_f_mosa_hon;
                }
            default:
                if (number == 1) {
                    return R.id.txt_effect_p_mosa;
                } else {
                    return R.id.img_effect_p_mosa;
                }
        }
    }

    /**
     * Runs one undo or redo step of the view on a worker thread behind a non-cancelable spinner.
     * It keeps an explicit owner and reads owner.graffitiView in every phase, so that view must
     * stay non-null for the whole task.
     */
    public class UndoRedoTask extends AsyncTask<Integer, Integer, Long> {

        /**
         * Stays 0 until runStep() stores the view's return code. An empty list or a swallowed
         * exception leaves it 0, which matches no case in applyResult(), so no icon changes.
         */
        int resultCode = 0;
        Context context;
        ProgressDialog runUndoRedo;
        final EditAct owner;

        public UndoRedoTask(EditAct owner, Context context) {
            this.owner = owner;
            this.context = context;
        }

        /**
         * Runs on the worker thread. Step 0 calls undo() and step 1 calls redo(). img_back sends 0
         * and img_forward sends 1. The returned code is kept in resultCode for applyResult.
         */
        protected Long runStep(Integer... steps) {
            // With an empty history list nothing runs and null is returned. onPreExecute() uses
            // the same test to decide whether to show the spinner.
            if (owner.graffitiView.getListSize() != 0) {
                try {
                    switch (steps[0]) {
                        case 0:
                            resultCode = owner.graffitiView.undo();
                            break;
                        case 1:
                            resultCode = owner.graffitiView.redo();
                            break;
                    }
                } catch (Exception e3) {
                }
            }
            return null;
        }

        /**
         * Each code only changes icon tints. 10 enables redo, 20 greys undo, 21 enables redo and
         * greys undo, 30 enables undo, and 40 enables undo and greys redo. The spinner is
         * dismissed and the view redrawn only when the list is non-empty.
         */
        protected void applyResult(Long result) {
            if (owner.graffitiView.getListSize() != 0) {
                switch (resultCode) {
                    case 10:
                        owner.setIconTint(R.id.img_forward, true);
                        break;
                    case 20:
                        owner.setIconTint(R.id.img_back, false);
                        break;
                    case 21:

                        owner.setIconTint(R.id.img_forward, true);
                        owner.setIconTint(R.id.img_back, false);
                        break;
                    case 30:
                        owner.setIconTint(R.id.img_back, true);
                        break;
                    case 40:
                        owner.setIconTint(R.id.img_forward, false);
                        owner.setIconTint(R.id.img_back, true);
                        break;
                }
                runUndoRedo.dismiss();
                owner.graffitiView.invalidate();
            }
        }

        @Override
        protected Long doInBackground(Integer... e) {
            return runStep(e);
        }

        @Override
        protected void onPostExecute(Long result) {
            applyResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (owner.graffitiView.getListSize() != 0) {
                runUndoRedo = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
                runUndoRedo.setCancelable(false);
                runUndoRedo.setMessage(owner.getString(R.string.wait));
                runUndoRedo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                runUndoRedo.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        protected void onProgress(Integer... values) {
        }
    }

    /**
     * Static and holding the activity only through a WeakReference, so a pending load does not
     * keep the activity reachable. Every phase fetches the activity again and skips its work if it
     * is gone or finishing.
     */
    public static class LoadImageTask extends AsyncTask<Uri, Integer, Long> {
        private WeakReference<EditAct> actRef;
        ProgressDialog progressDialog;

        LoadImageTask(EditAct act) {
            this.actRef = new WeakReference<EditAct>(act);
        }

        /**
         * Runs on the worker thread and only constructs the GraffitiView from the first URI.
         * Adding it to the layout waits for finishLoad() on the UI thread.
         */
        protected Long decodeImage(Uri... uri) {
            EditAct act = actRef.get();
            if (act != null && !act.isFinishing()) {
                act.graffitiView = new GraffitiView(act, uri[0]);
            }
            return null;
        }

        protected void finishLoad(Long result) {
            EditAct act = actRef.get();
            if (act != null && !act.isFinishing()) {
                // imageLoadable is cleared by onLoadFailed(). While loadingImage is true, onLoadFailed leaves the
                // failure to be handled here, which releases the view and reopens the picker.
                if (!act.imageLoadable) {
                    act.handleLoadFailure();
                } else if (act.graffitiView != null) {
                    act.graffitiView.setBlurSize(act.blurLevel);
                    act.layout_edit.addView(act.graffitiView);
                    act.setLayoutSize((int)act.graffitiView.getViewW(), (int)act.graffitiView.getViewH());
                    act.graffitiView.invalidate();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Cleared after the result is handled, so a later onLoadFailed() call finishes the activity
                // directly.
                act.loadingImage = false;
            }
        }

        @Override
        protected Long doInBackground(Uri... e) {
            return decodeImage(e);
        }

        @Override
        protected void onPostExecute(Long result) {
            finishLoad(result);
        }

        @Override
        @SuppressLint("InlinedApi")
        protected void onPreExecute() {
            EditAct act = actRef.get();
            if (act != null && !act.isFinishing()) {
                try {
                    progressDialog = new ProgressDialog(act, ProgressDialog.THEME_HOLO_LIGHT);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(act.getString(R.string.loading));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (Exception e) {
                }
                // Set even if the dialog could not be shown, so onLoadFailed() defers to finishLoad.
                act.loadingImage = true;
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }

        protected void reportProgress(Integer... values) {
        }
    }

    /**
     * Sizes menu controls from the stored display width, 200 when none is stored, rather than from
     * measured layouts. Rows of five get width/5 each and rows of six get width/6, so a width of
     * 200 gives 40 and 33.
     */
    public void setupSizes() {
        Resources r = getResources();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        displayWidth = preferences.getInt(r.getString(R.string.set_disp_width), 200);
        int viewSize = 0;

        ArrayList<Integer> selectedIds = new ArrayList<>();

        selectedIds.add(R.id.move_btn_zoom_in);
        selectedIds.add(R.id.move_btn_zoom_out);
        selectedIds.add(R.id.move_btn_angle);
        selectedIds.add(R.id.move_btn_center_up);
        selectedIds.add(R.id.move_btn_close);
        selectedIds.add(R.id.move_txt_zoom_in);
        selectedIds.add(R.id.move_txt_zoom_out);
        selectedIds.add(R.id.move_txt_angle);
        selectedIds.add(R.id.move_txt_center_up);
        selectedIds.add(R.id.move_txt_close);
        viewSize = (int) (displayWidth / 5.0f);
        setViewsWidth(selectedIds, viewSize);

        selectedIds.clear();
        selectedIds.add(R.id.img_effect_p_blur);
        selectedIds.add(R.id.img_effect_p_mosa);
        selectedIds.add(R.id.img_effect_p_mosa2);
        selectedIds.add(R.id.img_effect_p_mosa_tra);
        selectedIds.add(R.id.img_effect_p_mosa_hon);
        selectedIds.add(R.id.txt_effect_p_blur);
        selectedIds.add(R.id.txt_effect_p_mosa);
        selectedIds.add(R.id.txt_effect_p_mosa2);
        selectedIds.add(R.id.txt_effect_p_mosa_tra);
        selectedIds.add(R.id.txt_effect_p_mosa_hon);
        viewSize = (int) (displayWidth / 5.0f);
        setViewsWidth(selectedIds, viewSize);


        selectedIds.clear();
        selectedIds.add(R.id.img_full_cancel);
        selectedIds.add(R.id.img_full_plus);
        selectedIds.add(R.id.edit_full_level);
        selectedIds.add(R.id.img_full_minus);
        selectedIds.add(R.id.img_full_fix);
        selectedIds.add(R.id.e_txt_full_cancel);
        selectedIds.add(R.id.e_txt_full_plus);
        selectedIds.add(R.id.e_txt_full_fix);
        selectedIds.add(R.id.e_txt_full_minus);
        selectedIds.add(R.id.e_txt_full_fix);
        viewSize = (int) (displayWidth / 5.0f);
        setViewsWidth(selectedIds, viewSize);

        selectedIds.clear();
        selectedIds.add(R.id.img_effect_f_blur);
        selectedIds.add(R.id.img_effect_f_mosa);
        selectedIds.add(R.id.img_effect_f_mosa2);
        selectedIds.add(R.id.img_effect_f_mosa_tra);
        selectedIds.add(R.id.img_effect_f_mosa_hon);
        selectedIds.add(R.id.txt_effect_f_blur);
        selectedIds.add(R.id.txt_effect_f_mosa);
        selectedIds.add(R.id.txt_effect_f_mosa2);
        selectedIds.add(R.id.txt_effect_f_mosa_tra);
        selectedIds.add(R.id.txt_effect_f_mosa_hon);
        viewSize = (int) (displayWidth / 5.0f);
        setViewsWidth(selectedIds, viewSize);

        selectedIds.clear();
        selectedIds.add(R.id.img_fulledit);
        selectedIds.add(R.id.img_offset);
        selectedIds.add(R.id.img_clear);
        selectedIds.add(R.id.img_adjust);
        selectedIds.add(R.id.edit_move);
        selectedIds.add(R.id.img_save);
        selectedIds.add(R.id.e_txt_fulledit);
        selectedIds.add(R.id.e_txt_offset);
        selectedIds.add(R.id.e_txt_clear);
        selectedIds.add(R.id.e_txt_adjust);
        selectedIds.add(R.id.e_txt_move);
        selectedIds.add(R.id.e_txt_save);
        viewSize = (int) (displayWidth / 6.0f);
        setViewsWidth(selectedIds, viewSize);

        selectedIds.clear();
        selectedIds.add(R.id.offset_img_00);
        selectedIds.add(R.id.offset_img_01);
        selectedIds.add(R.id.offset_img_02);
        selectedIds.add(R.id.e_txt_blursize);
        selectedIds.add(R.id.e_txt_blursize);
        selectedIds.add(R.id.e_txt_blursize);
        viewSize = (int) (displayWidth / 6.0f);
        setViewsWidth(selectedIds, viewSize);
        SeekBar seek = findViewById(R.id.offset_seekbar);
        ViewGroup.LayoutParams param = seek.getLayoutParams();
        // The offset bar takes what remains after three sixth-width slots. For width 200 that is
        // 200 − (200 / 6 × 3) = 100.
        viewSize = (int) (displayWidth - ((displayWidth / 6.0f) * 3.0f));
        param.width = viewSize;
        seek.setLayoutParams(param);


        selectedIds.clear();
        selectedIds.add(R.id.img_blursize);
        selectedIds.add(R.id.img_back);
        selectedIds.add(R.id.img_forward);
        selectedIds.add(R.id.img_menu);
        selectedIds.add(R.id.e_txt_blursize);
        selectedIds.add(R.id.e_txt_back);
        selectedIds.add(R.id.e_txt_forward);
        selectedIds.add(R.id.e_txt_menu);
        // The four bottom-row controls share equally the width left after the blur button size,
        // the main seek bar width and ten standard margins.
        viewSize = (int) ((displayWidth - (r.getDimension(R.dimen.blurbtn_size) + r.getDimension(R.dimen.seek_width) + (r.getDimension(R.dimen.standard) * 10.0f))) / 4.0f);
        setViewsWidth(selectedIds, viewSize);
    }
    /**
     * Centres the bar at max/2, which is 50 for a max of 100. setProgress() fires the bar's
     * listener when the value changes, so the view receives the neutral value, and
     * hasAdjustChanges() then updates the comparison button.
     */
    public void resetSeekBar(int barId)
    {
        ((SeekBar)findViewById(barId)).setProgress(((SeekBar)findViewById(barId)).getMax()/2);
        hasAdjustChanges();
    }

    /**
     * true (eraser on) shows btn_type_off and false shows btn_type_on.
     */
    private void setEditTypeIcon(boolean val) {
        if (val) {
            ((ImageView) findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(R.drawable.btn_type_off));
        } else {
            ((ImageView) findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(R.drawable.btn_type_on));
        }
    }

    public void setLayoutSize(int width, int height) {
        ViewGroup.LayoutParams param = layout_edit.getLayoutParams();
        param.width = width;
        param.height = height;
        layout_edit.setLayoutParams(param);
    }

    /**
     * true greys the undo icon. false enables undo and greys redo.
     */
    public void setBackVisible(boolean val) {
        if (val) {
            setIconTint(R.id.img_back, false);
        } else {
            setIconTint(R.id.img_back, true);
            setIconTint(R.id.img_forward, false);
        }
    }

    /**
     * exceptLayout must be one of the five adjust rows. Its own visibility is never changed; only
     * its background toggles between transparent and adjust_bg.
     */
    public void setAdjustLayoutsHidden(boolean val, int exceptLayout) {
        int layouts[] = {R.id.layout_seek_bright, R.id.layout_seek_contrast,
            R.id.layout_seek_saturation, R.id.layout_seek_warmth, R.id.layout_seek_hue};
        for (int layout : layouts) {
            if (layout != exceptLayout) {
                if (val) {
                    findViewById(layout).setVisibility(View.INVISIBLE);
                }
                else {
                    findViewById(layout).setVisibility(View.VISIBLE);
                }
            }
        }
        if (val) {
            findViewById(exceptLayout).setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            findViewById(exceptLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.adjust_bg));
        }
    }

    /**
     * Opens the system content picker for any image type. The result arrives in onActivityResult()
     * under request code 112.
     */
    private void pickImage() {
        imagePickerOpen = false;
        System.gc();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 112);
    }

    /**
     * Yes, or dismissing the dialog with back, reopens the picker. Only the cancel button finishes
     * the activity.
     */
    private void showLoadError() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(getString(R.string.error_load_img_for_select));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickImage();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finishActivity();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pickImage();
            }
        });
        builder.create();
        builder.show();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Creates a new interstitial and starts loading it. The listener callbacks do nothing, so the
     * ad is shown only if it has finished loading when showFBInterstitial() is called at the end
     * of a save.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAdFB.loadAd();
    }

    private void showFBInterstitial() {
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    /**
     * Requires imageToSave to have been set by saveBitmap(). The whole bitmap is first compressed
     * into memory as a JPEG at quality 100, then written to the path from buildSavePath() with the
     * file opened in append mode, and passed to the media scanner.
     */
    private void saveAndFinish() //for saving
    {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

            String fullPath = buildSavePath();
            Uri imageUri = Uri.parse(fullPath);
            setPictureUri(imageUri);
            try {
                try (FileOutputStream fileOutputStream = new FileOutputStream(fullPath, true)) {
                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                }

                scanMediaFile(fullPath);
            } catch (Exception e) {
                // A picture that could not be written is reported, and editing goes on.
                e.printStackTrace();
                QuickToast.show(getApplicationContext(), getString(R.string.error_save_img));
                resetAfterSave();
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File image = new File(fullPath);
                Uri photoURI = FileProvider.getUriForFile(this, "galnorio.picsmaster.provider", image);

                Glob.mainimagestring=photoURI.toString();
            } else {
                Glob.mainimagestring = "file://" + Uri.parse(fullPath);
            }
        Intent intent = new Intent(EditAct.this, ASave.class);
        startActivity(intent);

            showFBInterstitial();
            finish();


    }

    /**
     * Entry point for load failures. While a LoadImageTask is running, the failure is only
     * recorded for finishLoad(). At any other time, error_load_img_for_top is shown and the
     * activity finishes.
     */
    public void onLoadFailed() {
        imageLoadable = false;
        if (!loadingImage) {
            QuickToast.show(getApplicationContext(), getString(R.string.error_load_img_for_top));
            finishActivity();
        }
    }

    /**
     * The old top bar slides out and the new one slides in. Asking for the bar already shown does
     * nothing.
     */
    private void setTopMenu(int layout) {
        if (topMenuLayout != layout) {
            animateVisibility(topMenuLayout, View.GONE);
            animateVisibility(layout, View.VISIBLE);
            topMenuLayout = layout;
        }
    }

    /**
     * Passes the type to the view and, if the offset bar is at zero, moves it to its midpoint.
     * That fires the bar's listener with an offset of twice that progress.
     */
    private void setOffsetType(int type) {
        if (graffitiView != null) {
            graffitiView.setOffsetType(type);
        }
        SeekBar seek = findViewById(R.id.offset_seekbar);
        if (seek.getProgress() == 0) {
            seek.setProgress(seek.getMax() / 2);
        }
        // Builds the icon id name from the type: 2 gives offset_img_02, and 12 would give
        // offset_img_12.
        String resourceName = "offset_img_";
        if (type < 10) {
            resourceName += ("0" + type);
        } else {
            resourceName += type;
        }
        int resId = getResources().getIdentifier(resourceName, "id", getPackageName());
        // offsetIconId holds the highlighted offset icon, so only the old and new icons are recoloured.
        if (offsetIconId != resId) {

            ((ImageView)findViewById(offsetIconId)).setColorFilter(ContextCompat.getColor(this, R.color.white));
            ((ImageView)findViewById(resId)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            offsetIconId = resId;
        }
    }

    // Cycles the brush shape through 0..5 in either direction
    private void adjustBrushShape(int move) {
        // Worked example: shape 5 with +1 becomes 0, and shape 0 with -1 becomes 5. A move of 0
        // keeps the shape but still reapplies the effect and refreshes the icon.
        if (move > 0) {
            if (brushShape == 5) {
                brushShape = 0;
            } else {
                brushShape++;
            }
        } else if (move < 0) {
            if (brushShape == 0) {
                brushShape = 5;
            } else {
                brushShape--;
            }
        }
        // graffitiView must be non-null. Callers check this.
        graffitiView.applyEffect(brushShape, fullEffectType);
        setLevelIcon(R.id.edit_full_level, brushShape);
    }

    /**
     * Leaves full-image mode through discardDrawing() on the view rather than addEffectStroke(),
     * so no stroke is added and the undo icons stay as they were.
     */
    private void exitFullEdit() {
        fullEditMode = false;
        graffitiView.discardDrawing();
        restoreMainMenu();
    }

    /**
     * The bottom bar returns to the move bar when move mode is still open, and to the main bar
     * otherwise. graffitiView must be non-null.
     */
    private void restoreMainMenu() {
        setTopMenu(R.id.edit_top_main_edit);
        setBottomMenu(moveMenuOpen ? R.id.edit_bottom_move : R.id.edit_bottom_main_edit);
        graffitiView.setFlagGuide(true);
    }

    /**
     * Animates only a real change. VISIBLE is applied only to a GONE view and GONE only to a
     * VISIBLE one, so an INVISIBLE view is left as it is in both cases.
     */
    private void animateVisibility(int layout, int visibilityState) {
        View selectedView = findViewById(layout);
        if (visibilityState == View.VISIBLE) {
            if (selectedView.getVisibility() == View.GONE) {
                selectedView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
                selectedView.setVisibility(View.VISIBLE);
            }
        } else if (visibilityState == View.GONE) {
            if (selectedView.getVisibility() == View.VISIBLE) {
                selectedView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
                selectedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The bottom bar always returns to the main bar, and e_txt_blursize is relabelled even when
     * the same effect is picked again. setPointEditType() and the highlight change only for a new
     * type.
     */
    private void setPointEffect(int editType) {
        effectMenuOpen = false;
        if (pointEffectType != editType) {
            graffitiView.setPointEditType(editType);
            updateEffectButtons(pointEffectType, editType);
            pointEffectType = editType;
        }

        setBottomMenu(R.id.edit_bottom_main_edit);
        // Starts from e_blursize, so a type not listed below keeps that label.
        String s = getString(R.string.e_blursize);
        switch (editType) {
            case 32:
                s = (getString(R.string.e_blursize));
                break;
            case 33:
                s = (getString(R.string.e_mosaic));
                break;
            case 34:
                s = (getString(R.string.e_mosaic_tra));
                break;
            case 36:
                s = (getString(R.string.e_mosaic2));
                break;
            case 37:
                s = (getString(R.string.e_mosaic_hone));
                break;
        }
        ((TextView)findViewById(R.id.e_txt_blursize)).setText(s);
        // Picking an effect closes move mode if it is open. Otherwise it leaves eraser mode, so
        // drawing uses the new effect.
        if (moveMenuOpen) {
            moveMenuOpen = false;
            graffitiView.setTouchMove(false);
            setMoveMode(moveMenuOpen);
        } else {
            if (eraserMode) {
                eraserMode = !eraserMode;
                graffitiView.setDrawMode(eraserMode, eraserMode ? 39 : pointEffectType);
                setEditTypeIcon(eraserMode);
                setLevelIcon(R.id.img_blursize, blurLevel);
            }
        }
    }

    /**
     * Does nothing when the effect menu is already closed, so it can be called from the back key
     * without checks.
     */
    public void closeEffectMenu() {
        if (effectMenuOpen) {
            setBottomMenu(R.id.edit_bottom_main_edit);
            effectMenuOpen = false;
        }
    }

    private void setBottomMenu(int layout) {
        if (bottomMenuLayout != layout) {
            animateVisibility(bottomMenuLayout, View.GONE);
            animateVisibility(layout, View.VISIBLE);
            bottomMenuLayout = layout;
        }
    }

    /**
     * Turning move mode off also restores the edit-type icon for the current eraser state.
     */
    private void setMoveMode(boolean on) {
        if (on) {
            ((ImageView)findViewById(R.id.edit_move)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            ((TextView)findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, R.color.pink));

            // The move bar replaces whichever bottom bar is showing, and the guide is hidden while
            // moving.
            setBottomMenu(R.id.edit_bottom_move);
            if (graffitiView != null) {
                graffitiView.setFlagGuide(false);
            }
        } else {
            ((ImageView)findViewById(R.id.edit_move)).clearColorFilter();
            ((TextView)findViewById(R.id.e_txt_move)).setTextColor(ContextCompat.getColor(this, R.color.white));
            setEditTypeIcon(eraserMode);
            setBottomMenu(R.id.edit_bottom_main_edit);
            if (graffitiView != null) {
                graffitiView.setFlagGuide(true);
            }
        }
    }

    /**
     * Asks the media scanner to index the file as image/jpeg. No completion callback is passed.
     */
    public void scanMediaFile(String pictureFilePath) {
        String[] files = new String[]{pictureFilePath};
        String[] mimeType = new String[]{"image/jpeg"};
        MediaScannerConnection.scanFile(this, files, mimeType, null);
    }

    /**
     * The brush-size bar is disabled while the adjust menu is open. graffitiView must be
     * non-null.
     */
    private void setAdjustMenu(boolean on)
    {
        if(on)
        {
            //Tabadjust on
            animateVisibility(R.id.sub_menu_adjust, View.VISIBLE);
            ((ImageView)findViewById(R.id.img_adjust)).setColorFilter(ContextCompat.getColor(this, R.color.pink));
            ((TextView)findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, R.color.pink));
        }
        else
        {
            //Tabadjust Off
            animateVisibility(R.id.sub_menu_adjust, View.GONE);
            ((ImageView)findViewById(R.id.img_adjust)).clearColorFilter();
            ((TextView)findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        // The view is told about the adjust menu after the controls are updated, so graffitiView
        // must already exist.
        brushSizeBar.setEnabled(!on);
        graffitiView.setAdjustMenu(on);
    }

    /**
     * Returns true if any of the five bars is off its midpoint max/2, for example brightness at 51
     * of 100, and shows the comparison button only in that case.
     */
    private boolean hasAdjustChanges()
    {
        SeekBar seek;
        boolean ret = false;
        int seekIds[] = {R.id.seekbar_bright, R.id.seekbar_contrast,
                R.id.seekbar_saturation, R.id.seekbar_warmth, R.id.seekbar_hue};
        for (int id : seekIds) {
            if (((SeekBar)findViewById(id)).getProgress() != ((SeekBar)findViewById(id)).getMax()/2) {
                ret= true;
            }
        }
        setComparisonVisible(ret);
        return ret;
    }

    private void setComparisonVisible(boolean vis) {
        if (vis) {
            findViewById(R.id.adjust_comparison).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adjust_comparison).setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the adjust menu was open and has now been closed. Both the flag and
     * the icon are reset before setAdjustMenu(false) hides the panel.
     */
    private boolean closeAdjustMenu() {
        if (adjustMenuOpen) {
            adjustMenuOpen = false;
            setIconTint(R.id.img_adjust, !adjustMenuOpen);
            setAdjustMenu(adjustMenuOpen);
            return true;
        }
        return false;
    }

    private void confirmClearAll() {
        if (graffitiView != null) {
            showConfirmDialog(23);
        }
    }

    /**
     * 22 is used by the back key while editing and finishes on yes. 23 comes from
     * confirmClearAll() and clears on yes. 24 is used by the back key on the save-choice panel and
     * returns to editing on yes. No just dismisses.
     */
    private void showConfirmDialog(int type) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }
        switch (type) {
            case 22:
                builder.setMessage(getString(R.string.really_tfinish));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), null);
                break;
            case 23:
                builder.setMessage(getString(R.string.really_clearall));
                // Clearing greys both undo and redo, then recentres all five adjust bars. Each bar
                // pushes its neutral value to the view through its listener.
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setIconTint(R.id.img_back, false);
                        setIconTint(R.id.img_forward, false);
                        graffitiView.clearAll();
                        resetSeekBar(R.id.seekbar_bright);
                        resetSeekBar(R.id.seekbar_contrast);
                        resetSeekBar(R.id.seekbar_saturation);
                        resetSeekBar(R.id.seekbar_warmth);
                        resetSeekBar(R.id.seekbar_hue);
                    }
                });
                builder.setNegativeButton(getString(R.string.no), null);
                break;
            case 24:
                builder.setMessage(getString(R.string.save_type_back_message));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        discardAndSave();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), null);
                break;
        }
        builder.create();
        builder.show();
    }

    /**
     * Leaves the save-choice panel without saving. It restores state 12, hides the panel,
     * re-enables the brush bar and calls setSaveTime(false). graffitiView must be non-null.
     */
    private void discardAndSave() {
        screenState = 12;
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        brushSizeBar.setEnabled(true);
        graffitiView.setSaveTime(false);
    }

    /**
     * Returns to plain editing after a save attempt ends without leaving the screen, restoring
     * state 12, the save flag and the guide.
     */
    private void resetAfterSave() {
        screenState = 12;
        if (graffitiView != null) {
            graffitiView.setSaveTime(false);
            graffitiView.setFlagGuide(true);
        }
    }

    /**
     * Both save paths end here. State 13 makes onClick ignore everything except the panel buttons
     * until saving ends or the back key resets it.
     */
    private void onSaveConfirmed() {
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        brushSizeBar.setEnabled(true);

        if (graffitiView != null) {
            graffitiView.setFlagGuide(false);
        }
        screenState = 13;

        saveBitmap();

    }

    /**
     * Opening hides whichever top bar is current behind the offset bar. Closing shows it again,
     * with topMenuLayout unchanged in both directions.
     */
    public void setOffsetMenu(boolean on) {
        offsetMenuVisible = on;
        if (on) {
            if (graffitiView != null) {
                graffitiView.setOffsetMenuTime(true);
            }
            animateVisibility(R.id.edit_top_offset, View.VISIBLE);
            animateVisibility(topMenuLayout, View.GONE);
        } else {
            animateVisibility(R.id.edit_top_offset, View.GONE);
            animateVisibility(topMenuLayout, View.VISIBLE);
        }
    }

    /**
     * Back closes the innermost open layer first, in this order: effect menu, full-image mode,
     * move mode, offset bar, adjust menu. Only when none of these is open does screenState decide:
     * ask before leaving (12), return to editing (13), or ask before leaving the save panel (14).
     * Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (effectMenuOpen) {
                    closeEffectMenu();
                } else if (fullEditMode) {
                    exitFullEdit();
                } else if (moveMenuOpen) {
                    moveMenuOpen = !moveMenuOpen;
                    graffitiView.setTouchMove(false);
                    setMoveMode(moveMenuOpen);
                } else if (offsetMenuVisible) {
                    setOffsetMenu(false);
                } else if (adjustMenuOpen) {
                    closeAdjustMenu();
                } else {
                    switch (screenState) {
                        case 12:
                            if (graffitiView == null) {
                                finishActivity();
                            } else {
                                showConfirmDialog(22);
                            }
                            break;
                        case 13:
                            screenState = 12;
                            resetAfterSave();
                            break;
                        case 14:
                            showConfirmDialog(24);
                            break;
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Recycles the previous static bitmap before taking a new one from getSaveImg(). Any
     * Throwable, including OutOfMemoryError, is printed and swallowed, which leaves screenState at
     * 13.
     */
    private void saveBitmap() {
        try {
            if (imageToSave != null) {
                if (!imageToSave.isRecycled()) {
                    imageToSave.recycle();
                }
                imageToSave = null;
            }
            imageToSave = graffitiView.getSaveImg();


                saveAndFinish();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its current size and crops away fully
     * transparent borders. The view must already be laid out with a non-zero size, since
     * createBitmap rejects zero dimensions, and the result may be null.
     */
    private Bitmap getMainFrameBitmap(View view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        view.draw(canvas);
        return cropBitmapTransparency(frame);
    }

    // Crops the bitmap to the bounds of its non-transparent pixels; null when there are none
    Bitmap cropBitmapTransparency(Bitmap source) {
        int minX = source.getWidth();
        int minY = source.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // Alpha is the top byte of the ARGB int, and any alpha above 0 counts as visible.
                // For example, visible pixels only in columns 3..7 and rows 2..4 give a 5 × 3 crop
                // starting at (3, 2).
                int alpha = (source.getPixel(x, y) >> 24) & 0xff;
                if (alpha > 0) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }
        // With no visible pixel, minX stays at the width and maxX at -1, so null is returned. A
        // zero-size source returns null the same way.
        if (maxX < minX || maxY < minY) {
            return null;
        }
        return Bitmap.createBitmap(source, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /**
     * Writes the bitmap as a JPEG named from the current time into a Glob.app_name folder on
     * external storage. It records that path in Glob._url and requests a media scan by broadcast
     * and by scanFile. The scan callback later replaces Glob._url and sets Glob.testUri. Write
     * errors are only printed.
     */
    private void saveImage(Bitmap m) {
        Log.v("TAG", "saveImageInCache is called");
        File d = Environment.getExternalStorageDirectory();
        File c = new File(d.getAbsolutePath() + "/" + Glob.app_name);
        c.mkdirs();
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";
        File alfa = new File(c, fileName);
        alfa.renameTo(alfa);

        String MyUri = "file://" + d.getAbsolutePath() + "/" + Glob.app_name + "/" + fileName;
        Glob._url = d.getAbsolutePath() + "/" + Glob.app_name + "/" + fileName;
        Log.d("cache uri=", MyUri);
        try {
            OutputStream fos = new FileOutputStream(alfa);
            m.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(MyUri))));
            MediaScannerConnection.scanFile(this, new String[]{Glob._url}, null,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                        }

                        public void onScanCompleted(String path, Uri uri) {
                            Glob._url = path;
                            Glob.testUri = uri;
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds external-root/app_name/app_name_timestamp.jpg. The timestamp uses yyyyMMdd_HHmmss
     * under Locale.JAPAN, and otherwise an English month abbreviation followed by ddyyyy_HHmmss.
     * mkdir() creates only the last folder level.
     */
    public String buildSavePath() {
        long dateTaken = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateTaken);
        SimpleDateFormat dtfmt;

        if (Locale.getDefault().equals(Locale.JAPAN)) {
            dtfmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        } else {
            dtfmt = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        }

        String dir = Environment.getExternalStorageDirectory().getPath() + "/";
        String appName = dir + getString(R.string.app_name);
        String fname = appName + "/" + getString(R.string.app_name) + "_" + dtfmt.format(c.getTime()) + ".jpg";
        File folder = new File(appName);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return fname;
    }

    /**
     * Only edit_type handles a long press. The dialog preselects the current line mode, a tapped
     * choice is kept in straightLineChoice, and OK applies it to the view and to the edit-type
     * label. Any other view returns false, so its long press is not consumed.
     */
    @Override
    @SuppressLint("ResourceType")
    public boolean onLongClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.edit_type:
                String items[] = {getString(R.string.line_freehand), getString(R.string.line_straight)};
                int selectedItem = 0;
                if (straightLine) {
                    selectedItem = 1;
                }
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(getString(R.string.line_select_title))
                        .setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (whichButton == 0) {
                                    setStraightLine(false);
                                } else {
                                    setStraightLine(true);
                                }
                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                straightLine = straightLineChoice;
                                if (graffitiView != null) {
                                    graffitiView.setFlagStraightLine(straightLine);
                                }
                                setEditTypeText(straightLine);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                break;
            default:
                return false;
        }
        return true;
    }

    private void setEditTypeText(boolean s) {
        if (s) {
            ((TextView)findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_straight));
        } else {
            ((TextView)findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_freehand));
        }
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        super.onPause();
        }

    /**
     * A new interstitial is requested on every resume, replacing the one held in interstitialAdFB,
     * so one may be ready by the time a save ends.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadFBInterstitialAd();
        activityResumed = true;
    }

}

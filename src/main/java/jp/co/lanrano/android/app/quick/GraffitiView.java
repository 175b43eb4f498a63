/*
 * Photo-editing view that shows one loaded image through a rotate, scale and translate matrix and
 * lets the user paint strokes that become masks for blur, mosaic and eraser effects computed in
 * native code. A single-finger touch is mapped back into image pixels and drawn onto drawLayer; on
 * finger-up the stroke is appended to the history and replayStroke writes its effect into
 * displayBitmap, while two-finger gestures and move mode change the matrix instead. Undo rebuilds
 * displayBitmap from sourceBitmap by replaying the records still in force; redo reapplies one
 * record. The brightness, contrast, warmth, saturation and hue setters rebuild one color matrix on
 * the paint used to draw the result.
 */
package jp.co.lanrano.android.app.quick;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import galnorio.picsmaster.EditAct;
import galnorio.picsmaster.R;

import java.util.ArrayList;

public class GraffitiView extends View implements View.OnTouchListener {

	static {
		// The native library must be loaded before any native method below runs; a static block
		// ties that to class loading, so every instance can call the native effects.
		System.loadLibrary("LanraNoNDK");
	}

	/**
	 * Maps displayBitmap pixels to view pixels; updateMatrix rebuilds it from zoom, rotation and
	 * translation, onDraw draws through it, and onTouch inverts it.
	 */
	public Matrix imageMatrix;

	private Paint originalPaint;
	private Paint filterPaint;
	private Paint strokePaint;
	private Paint outlinePaint;

	private Canvas drawCanvas;

	private Path currentPath;

	/**
	 * Image as loaded and sized by setImage; undo rebuilds from it, and the mosaic routines read
	 * it as their pixel source.
	 */
	private Bitmap sourceBitmap;
	/**
	 * Mask layer that drawCanvas paints strokes into; the effect routines read it as the stroke
	 * mask, and fitImage and resetDrawLayer always create it at displayBitmap's size.
	 */
	private Bitmap drawLayer;
	/**
	 * Current edited image that onDraw shows and each effect updates.
	 */
	private Bitmap displayBitmap;
	/**
	 * Both of these are filled only by captureView.
	 */
	private Bitmap viewCacheBitmap;
	private Bitmap saveBitmap;

	/**
	 * Edit history in order; the last undoCount entries are undone ones that redo can reapply, and
	 * any new record first drops them.
	 */
	private ArrayList<StrokeRecord> strokes;

	private float startX;
	private float startY;
	private float pivotX;
	private float pivotY;
	private float strokeWidth;

	/**
	 * Converts touch points to image pixel coordinates; it holds the image size, so fitImage and
	 * rotateImage rebuild it when that size may change.
	 */
	private PointMapper touchMapper;

	private Context mcontext;

	private ColorMatrix mcolormatrix;
	private ColorMatrixColorFilter mcolormatrixcolorfilter;

	private int strokeColor;

	/**
	 * Outputs of setSampling, read by applyBlur right after it runs.
	 */
	int sampleSize;
	int blurRadius;

	private float imageWidth;
	private float imageHeight;

	/**
	 * Current view size used by onMeasure; it starts at the preference size and shrinks to the
	 * scaled image when fullImage is set.
	 */
	private float viewWidth;
	private float viewHeight;

	/**
	 * Preference box the image is fitted into.
	 */
	private float prefWidth;
	private float prefHeight;

	private float translateX;
	private float translateY;

	private float touchStartX;
	private float touchStartY;

	private float dragOffsetX;
	private float dragOffsetY;

	/**
	 * Screen pixels per image pixel.
	 */
	private float zoom = 1.0f;
	private float rotation;
	/**
	 * Snapshot of the fitted transform taken by fitImage and rotateImage; resetToBase, restoreBase
	 * and isTransformed restore or compare against these four fields.
	 */
	private float baseRotation = 0f;
	private float initialScale = 1f;
	private float baseOffsetX = 0f;
	private float baseOffsetY = 0f;
	private float startScale;
	private float startDistance;

	/**
	 * Previous two-finger angle in degrees; 0 means no gesture angle has been seen yet.
	 */
	private float lastAngle;

	/**
	 * Cleared while two fingers are down so drawing pauses; a single-finger move turns it back on
	 * once more than 100 ms have passed since lastEventTime.
	 */
	private boolean strokeActive = true;

	private boolean eraserMode = false;
	private boolean touchMoveMode = false;
	private boolean straightLineMode = false;
	private boolean lockRotate = false;

	private boolean monochrome = false;
	private boolean saveTime = false;
	private boolean guideVisible = true;
	private boolean seeOriginal = false;
	private boolean adEnabled = true;
	private boolean capturingView = false;
	private boolean adjusting = false;
	private boolean offsetMenuShown = false;
	/**
	 * While set, onDraw draws nothing; shrinkImages clears it after reducing the bitmaps.
	 */
	private boolean outOfMemory = false;
	private boolean showOverlay;
	private boolean fullImage;

	private float contrast = 1.0f;
	private float saturation = 1.0f;
	private float warmthRed = 0.0f;
	private float warmthGreen = 0.0f;
	private float warmthBlue = 0.0f;
	private float hue = 0.0f;
	public long lastEventTime;
	private float strokeThicknessBase = 50.0f;

	private int blurSize = 1;
	private int undoCount = 0;
	/**
	 * Type code of the next stroke; the codes select the branch in replayStroke and applyEffect.
	 */
	private int editType = 32;
	private int offsetType = 0;

	/**
	 * Touch offset in image units, scaled by zoom in onTouch so drawing lands away from the
	 * fingertip; offsetShift is 0, +offsetDistance or -offsetDistance according to offsetType.
	 */
	private float offsetDistance = 0;
	private float offsetShift = 0;
	private float brightness = 0.0f;
	private int filterType = 1;
	private float alpha = 0.0f;
	private float fitScale;

	private float[] matrixPoints;
	private Matrix mMatrix;

	public final int sizeSmall = 5;
	public final int sizeLarge = 10;

	/**
	 * Callers pass the image and the stroke mask as the first two bitmaps, in either order, a
	 * fresh ARGB_8888 bitmap of the same size as save_bm, and a blur radius or cell size.
	 */
	public native void nativeLanraNo(Bitmap src, Bitmap press,
									   Bitmap save_bm, int size);

	public native void nativePointMosaic(Bitmap src, Bitmap press,
										 Bitmap save_bm, int size);

	public native void nativePointMosaicHoneycomb(Bitmap src, Bitmap press,
												  Bitmap save_bm, int size);

	public native void nativePointMosaicTriangle(Bitmap src, Bitmap press,
												 Bitmap save_bm, int size);

	public native void nativePointMosaic2(Bitmap src, Bitmap press,
										  Bitmap save_bm, int size);

	/**
	 * Called only from replayStroke, with displayBitmap, drawLayer and sourceBitmap.
	 */
	public native void nativePointEraser(Bitmap src, Bitmap press,
										 Bitmap save_bm);

	/**
	 * Every caller passes a freshly built effect result first and displayBitmap second.
	 */
	public native void nativePutBlurImg(Bitmap save_bm, Bitmap src);

	public GraffitiView(Context context, Uri path) {
		super(context);
		mcontext = context;

		Resources res = mcontext.getResources();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mcontext);

		// Both preference sizes default to 300 when unset; viewWidth and viewHeight start from the
		// same values and fitImage may change them.
		prefWidth = pref.getInt(res.getString(R.string.set_view_width), 300);
		prefHeight = pref.getInt(res.getString(R.string.set_view_height), 300);

		viewWidth = pref.getInt(res.getString(R.string.set_view_width), 300);
		viewHeight = pref.getInt(res.getString(R.string.set_view_height), 300);

		// fullImage picks fit-inside versus fill-and-crop in fitImage and rotateImage; lockRotate
		// turns off two-finger rotation.
		fullImage = pref.getBoolean(res.getString(R.string.edit_img_full),
				true);
		lockRotate = pref.getBoolean(res.getString(R.string.set_lock_rotate_img),
				false);

		// initPaints must run before setImage: fitImage calls updateMatrix, which only fills
		// imageMatrix when it already exists.
		initPaints();
		setImage(path);

		// fitImage has just copied rotation, 0 here, into baseRotation, so the pivot is the
		// horizontal centre and one third of the height of the scaled image; a 600x400 image at
		// zoom 0.5 gives 150 and about 66.7.
		pivotX = ((baseRotation == 0 ? imageWidth : imageHeight)  * zoom) / 2;
		pivotY = ((baseRotation == 0 ? imageHeight : imageWidth)  * zoom) / 3;

		this.setOnTouchListener(this);

	}

	/** Compute rotation delta from two touch points */
	private float computeRotationDelta(MotionEvent event) {
		float dx = event.getX(0);
		float dy = event.getY(0);
		float dx2 = event.getX(1);
		float dy2 = event.getY(1);

		// Angle of the line from pointer 0 to pointer 1, rounded to whole degrees.
		double angleRad = Math.atan2(dy2 - dy, dx2 - dx);
		float currentAngle = Math.round(Math.toDegrees(angleRad));

		// Because 0 doubles as not started, the first move after lastAngle is reset returns a
		// delta of 0.
		if (lastAngle == 0)
			lastAngle = currentAngle;

		float deltaRotation = (currentAngle - lastAngle);

		// Wrap the delta into -180..180 so crossing the ±180 line counts as a small turn: going
		// from 170 to -170 gives -340, which becomes 20.
		if (deltaRotation < -180)
			deltaRotation += 360;
		if (deltaRotation > 180)
			deltaRotation -= 360;

		lastAngle = currentAngle;
		return deltaRotation;
	}

	/**
	 * Bitmapを開放する処理
	 */
	private void recycleBitmap(Bitmap img) {
		// Tolerates null and already-recycled bitmaps and swallows any exception; the caller's
		// field still points at the recycled bitmap, so it must be replaced or nulled before use.
		try {
			if (img == null)
				return;
			if (!img.isRecycled()) {
				img.recycle();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Re-applies one recorded edit to displayBitmap, expecting drawLayer to hold the record's
	 * mask. Codes 32 to 39 use the painted mask; codes 42 to 47 first copy displayBitmap into
	 * drawLayer, apply the effect, then give drawLayer a fresh blank bitmap. noAdjust and darken
	 * are null-checked and passed on only for code 39; the other branches read the fields
	 * directly.
	 */
	private void replayStroke(Bitmap noAdjust, Bitmap darken, StrokeRecord stroke) {
		final int t = stroke.type;
		if (noAdjust == null || darken == null)
			return;

		switch (t) {
		case 32: {
			applyBlur(false, stroke.level, false);
			break;
		}
		case 36: {
			applyMosaic(t, stroke.level);

			break;
		}
		case 34: {
			applyTriangleMosaic(t, stroke.level);
			break;
		}
		case 33: {
			applyMosaic(t, stroke.level);

			break;
		}
		case 37: {
			applyTriangleMosaic(t, stroke.level);
			break;
		}
		case 39: {
			nativePointEraser(noAdjust, darken, sourceBitmap);
			break;
		}
		case 42: {
			// copyDisplayToDraw swaps in a new drawLayer bitmap but leaves drawCanvas on the old
			// one; resetDrawLayer afterwards rebinds drawCanvas so later strokes draw onto the
			// current layer.
			copyDisplayToDraw();
			applyBlur(false, stroke.level, true);
			resetDrawLayer();
			break;
		}
		case 46: {
			copyDisplayToDraw();
			applyMosaic(t, stroke.level);
			resetDrawLayer();
			break;
		}
		case 44: {
			copyDisplayToDraw();
			applyTriangleMosaic(t, stroke.level);
			resetDrawLayer();
			break;
		}
		case 43: {
			copyDisplayToDraw();
			applyMosaic(t, stroke.level);
			resetDrawLayer();
			break;
		}
		case 47: {
			copyDisplayToDraw();
			applyTriangleMosaic(t, stroke.level);
			resetDrawLayer();
			break;
		}
		}
	}

	/**
	 * Creates a new paint on every call and stores it in strokePaint, so the paint recorded on
	 * finger-up is the one from the last move.
	 */
	private void drawStroke(Canvas canvas, Path path) {
		strokePaint = new Paint();

		strokePaint.setColor(strokeColor);

		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);

		// Square caps keep the ends of a straight line flat; freehand strokes use round caps and
		// joins.
		if (straightLineMode)
			strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		else
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);

		// 77 of 255 is about 30% opacity. With SRC mode the whole path, redrawn on every move,
		// replaces the layer pixels instead of blending, so overlapping segments keep that same
		// alpha rather than darkening.
		strokePaint.setAlpha(77);

		strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		strokePaint.setStrokeWidth(strokeWidth);

		canvas.drawPath(path, strokePaint);
	}

	/**
	 * Blurs displayBitmap under drawLayer's mask. Level 0 only restores displayBitmap from
	 * drawLayer. Otherwise setSampling picks a downscale factor; at factor 1 the blur runs at full
	 * size, else image and mask are scaled down, blurred and scaled back up. pull marks the extra
	 * lighter passes added for high levels; offset with pull false swaps the image and mask
	 * argument order.
	 */
	private void applyBlur(boolean pull, int level, boolean offset) {
		Bitmap blurImg = null;

		if (level != 0) {
			int w = displayBitmap.getWidth();
			int h = displayBitmap.getHeight();

			setSampling(level);

			if (sampleSize == 1) {
				blurImg = Bitmap.createBitmap(displayBitmap.getWidth(),
						displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);

				if (offset && !pull) {
					nativeLanraNo(drawLayer, displayBitmap, blurImg,
							blurRadius);
				} else {
					nativeLanraNo(displayBitmap, drawLayer, blurImg,
							blurRadius);
				}
			} else {
				// scale
				int sw = w / sampleSize;
				int sh = h / sampleSize;

				// mipmap
				Bitmap inputBitmap = Bitmap.createScaledBitmap(displayBitmap,
						sw, sh, true);
				// Scaled copies keep their source config, so they are converted to ARGB_8888 to
				// match the output bitmap the native call is given.
				if (inputBitmap.getConfig() != Bitmap.Config.ARGB_8888)
					inputBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);

				Bitmap maskBitmap = Bitmap.createScaledBitmap(drawLayer, sw, sh,
						true);
				if (maskBitmap.getConfig() != Bitmap.Config.ARGB_8888)
					maskBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);

				Bitmap outputMipMap = Bitmap.createBitmap(
						inputBitmap.getWidth(), inputBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

				if (offset && !pull)
					nativeLanraNo(maskBitmap, inputBitmap, outputMipMap,
							blurRadius);
				else
					nativeLanraNo(inputBitmap, maskBitmap, outputMipMap,
							blurRadius);

				// Scale the small result back to the full w by h so nativePutBlurImg receives a
				// bitmap the size of displayBitmap.
				if (inputBitmap.getWidth() != w) {
					blurImg = Bitmap.createScaledBitmap(outputMipMap, w, h, true);
				} else {
					blurImg = outputMipMap.copy(Bitmap.Config.ARGB_8888, true);
				}
			}

			nativePutBlurImg(blurImg, displayBitmap);

			// High levels add one more pass at a lower level with pull set: level 5 or more adds a
			// level 3 pass (level 2 if already pulling) and level 4 adds a level 2 pass. Those
			// recursive levels are below 4, so recursion stops after one extra pass.
			if (level >= 5) {
				if (pull) {
					applyBlur(true, 2, offset);
				} else {
					applyBlur(true, 3, offset);
				}
			}
			if (level == 4) {
				applyBlur(true, 2, offset);
			}
		} else {
			displayBitmap = drawLayer.copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/**
	 * Builds one ColorMatrix from saturation, brightness with warmth offsets, contrast and hue.
	 */
	private ColorMatrix buildColorMatrix(int filterType, float brightValue,
			float contValue, float redValue, float greenValue, float blueValue,
			float satValue, float hueValue) {
		// 변수 선언

		ColorMatrix matrixSumResult = new ColorMatrix();
		ColorMatrix matrixBrite = new ColorMatrix();
		ColorMatrix matrixGamma = new ColorMatrix();
		ColorMatrix mColorMatrix = new ColorMatrix();

		// saturation with brightness and warmth offsets
		float sat = satValue;
		// Saturation matrix with luminance weights 0.212671, 0.71516 and 0.072169: sat 1 gives the
		// identity, sat 0 makes every row the same weighted sum, i.e. grey. Brightness plus each
		// channel's warmth value goes into that row's offset column (indices 4, 9, 14).
		float isn = 1 - sat;
		float rwgt = 0.212671f * isn;
		float gwgt = 0.71516f * isn;
		float bwgt = isn * 0.072169f;
		float[] outtab = { rwgt + sat, gwgt, bwgt, 0, brightValue + redValue,
				rwgt, gwgt + sat, bwgt, 0, brightValue + greenValue, rwgt,
				gwgt, bwgt + sat, 0, brightValue + blueValue, 0, 0, 0, 1, 0 };

		mColorMatrix.set(outtab);

		// Hue mix: three cosines 120 degrees apart, clamped at 0 and divided by their total. Hue 0
		// gives weights 1, 0, 0, the identity; hue 120 gives 0, 1, 0, so red takes green, green
		// takes blue and blue takes red. One of the three angles is always within 60 degrees of 0,
		// so total is at least 0.5 and never 0.
		sat = Math.max(0f,
				(float) Math.cos(hueValue / 360 * 2 * Math.PI));
		float sat1 = Math.max(0f,
				(float) Math.cos((hueValue - 120) / 360 * 2 * Math.PI));
		float sat2 = Math.max(0f,
				(float) Math.cos((hueValue - 240) / 360 * 2 * Math.PI));

		float total = sat + sat1 + sat2;
		float[] hueMatrix = { 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f,
				1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f };

		hueMatrix[0] = sat / total;
		hueMatrix[6] = sat / total;
		hueMatrix[12] = sat / total;
		hueMatrix[1] = sat1 / total;
		hueMatrix[7] = sat1 / total;
		hueMatrix[10] = sat1 / total;
		hueMatrix[2] = sat2 / total;
		hueMatrix[5] = sat2 / total;
		hueMatrix[11] = sat2 / total;

		matrixGamma.set(hueMatrix);

		// Contrast scales each channel by contValue about mid-grey 127.5: with 1.5 the offset is
		// 0.5 * -0.5 * 255 = -63.75, so 127.5 maps to 191.25 - 63.75 = 127.5 and other values
		// spread away from it.
		float scaleC = 0.5f * (1 - contValue) * 255.0f;
		float[] dst = { contValue, 0, 0, 0, scaleC, 0, contValue, 0, 0,
				scaleC, 0, 0, contValue, 0, scaleC, 0, 0, 0, 1, 0 };

		matrixBrite.set(dst);

		matrixSumResult.reset();

		// Matrix 합치기
		matrixSumResult.postConcat(mColorMatrix);
		matrixSumResult.postConcat(matrixBrite);
		matrixSumResult.postConcat(matrixGamma);

		return matrixSumResult;
	}

	/**
	 * Mosaic cell size is memSize * level, with memSize rising with pixel count: 3 above 80,000
	 * pixels, 4 above 200,000, 8 above 400,000 and 16 above 1,000,000. A 1200x900 image at level 3
	 * gets cells of 48. Level 0 restores displayBitmap from drawLayer instead.
	 */
	private void applyMosaic(int type, int level) {

		int memSize = 2;
		Bitmap mosaicImg = null;

		if (level == 0) {
			revertDisplay();
		} else {
			int w = displayBitmap.getWidth();
			int h = displayBitmap.getHeight();
			setSampling(level);

			int imgSize = w * h;

			if (imgSize > 80000)
				memSize = 3;
			if (imgSize > 200000)
				memSize = 4;
			if (imgSize > 400000)
				memSize = 8;
			if (imgSize > 1000000)
				memSize = 16;

			mosaicImg = Bitmap.createBitmap(displayBitmap.getWidth(),
					displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);

			// Both inputs are brought to ARGB_8888 to match the output bitmap; the converted
			// copies replace the fields.
			if (drawLayer.getConfig() != Bitmap.Config.ARGB_8888)
				drawLayer = drawLayer.copy(Bitmap.Config.ARGB_8888, true);
			if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
				sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

			// Codes 33 and 43 use nativePointMosaic, 36 and 46 use nativePointMosaic2; other codes
			// run no native mosaic before nativePutBlurImg.
			switch (type) {
			case 33: {
				nativePointMosaic(sourceBitmap, drawLayer, mosaicImg, memSize
						* level);
				break;
			}
			case 36: {
				nativePointMosaic2(sourceBitmap, drawLayer, mosaicImg, memSize
						* level);
				break;
			}
			case 43: {
				nativePointMosaic(sourceBitmap, drawLayer, mosaicImg, memSize
						* level);
				break;
			}
			case 46: {
				nativePointMosaic2(sourceBitmap, drawLayer, mosaicImg, memSize
						* level);
				break;
			}
			}
			nativePutBlurImg(mosaicImg, displayBitmap);
		}
	}

	/**
	 * Same flow as applyMosaic with size steps 2, 3, 6, 8 and 16. Codes 34 and 44 use triangles of
	 * triaImgSize * level; 37 and 47 use honeycomb cells 1.5 times larger, rounded: a
	 * 500,000-pixel image at level 2 gives 8 * 2 * 1.5 = 24.
	 */
	private void applyTriangleMosaic(int type, int level) {
		int triaImgSize = 2;
		Bitmap mosaicImg = null;

		if (level == 0) {
			revertDisplay();
		} else {
			int w = displayBitmap.getWidth();
			int h = displayBitmap.getHeight();
			setSampling(level);

			int imgSize = w * h;

			if (imgSize > 80000)
				triaImgSize = 3;
			if (imgSize > 200000)
				triaImgSize = 6;
			if (imgSize > 400000)
				triaImgSize = 8;
			if (imgSize > 1000000)
				triaImgSize = 16;

			mosaicImg = Bitmap.createBitmap(displayBitmap.getWidth(),
					displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			if (drawLayer.getConfig() != Bitmap.Config.ARGB_8888)
				drawLayer = drawLayer.copy(Bitmap.Config.ARGB_8888, true);
			if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
				sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

			switch (type) {
			case 34: {
				nativePointMosaicTriangle(sourceBitmap, drawLayer, mosaicImg,
						triaImgSize * level);

				break;
			}
			case 37: {
				nativePointMosaicHoneycomb(sourceBitmap, drawLayer, mosaicImg,
						Math.round(triaImgSize * level * 1.5f));
				break;
			}
			case 44: {
				nativePointMosaicTriangle(sourceBitmap, drawLayer, mosaicImg,
						triaImgSize * level);
				break;
			}
			case 47: {

				nativePointMosaicHoneycomb(sourceBitmap, drawLayer, mosaicImg,
						Math.round(triaImgSize * level * 1.5f));
				break;
			}
			}
			nativePutBlurImg(mosaicImg, displayBitmap);
		}
	}

	/**
	 * Snapshots the view as drawn, through its drawing cache, with capturingView set during the
	 * capture, and returns the result as saveBitmap. Both previous capture bitmaps are recycled
	 * first. Returns null when no cache is available.
	 */
	private Bitmap captureView() {
		capturingView = true;
		invalidate();

		recycleBitmap(viewCacheBitmap);
		recycleBitmap(saveBitmap);

		System.gc();
		this.setDrawingCacheEnabled(true);
		viewCacheBitmap = this.getDrawingCache();

		if (viewCacheBitmap == null)
			return null;
		Matrix matrix = new Matrix();
		// When the base rotation is 90 the snapshot is turned 270 degrees, back to the image's
		// unrotated orientation; any other base rotation leaves it as is.
		matrix.setRotate(baseRotation == 90f ? 270 : 0);

		saveBitmap = Bitmap.createScaledBitmap(viewCacheBitmap, viewCacheBitmap.getWidth(), viewCacheBitmap.getHeight(), true);
		saveBitmap = Bitmap.createBitmap(saveBitmap, 0, 0, saveBitmap.getWidth(), saveBitmap.getHeight(), matrix, true);
		this.setDrawingCacheEnabled(false);

		capturingView = false;
		return saveBitmap;
	}

	/**
	 * Creates the matrix, history list and paints, then resets warmth, brightness and contrast;
	 * each of those rebuilds filterPaint's color filter, so filterPaint must exist before they
	 * run.
	 */
	private void initPaints() {
		imageMatrix = new Matrix();
		strokes = new ArrayList<StrokeRecord>();

		// Pink marks normal strokes; setDrawMode switches to light blue in eraser mode.
		strokeColor = getResources().getColor(R.color.pink);

		originalPaint = new Paint(Paint.DITHER_FLAG);
		originalPaint.setFilterBitmap(true);

		outlinePaint = new Paint();
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAlpha(255);
		outlinePaint.setAntiAlias(true);

		filterPaint = new Paint();
		filterPaint.setDither(true);
		filterPaint.setFilterBitmap(true);
		filterPaint.setAntiAlias(true);

		resetWarmthValues();
		resetBrightnessValues();
		resetContrastValues();
		applyFilterType(filterType);
	}

	/**
	 * One edit in the history. path and paint are null for records added by addEffectStroke; level
	 * is the blur size for painted strokes and the effect level otherwise.
	 */
	class StrokeRecord {
		public Path path;
		public Paint paint;
		public int level;
		public int type;

		public StrokeRecord(int type, Path p, Paint ps, int lv) {
			this.path = p;
			this.paint = ps;
			this.level = lv;
			this.type = type;
		}
	}

	class PointMapper {
		float viewWidth, viewHeight;
		float mappedX, mappedY;
		float halfWidth, halfHeight;

		PointMapper(float w, float h) {
			this.viewWidth = w;
			this.viewHeight = h;
		}

		/**
		 * Undoes imageMatrix for a point already shifted by the translation: moves the origin to
		 * the centre of the scaled image, the pivot updateMatrix rotates about, rotates by -angle
		 * (written as 360 - angle and wrapped into -180..180), moves back and divides by zoom.
		 * With a 100x50 image at zoom 2 and angle 0, the point (200, 50) maps to (100, 25), the
		 * right edge's midpoint.
		 */
		void mapPoint(double angle, float x, float y, float zoom) {
			halfWidth = (viewWidth * zoom) / 2;
			halfHeight = (viewHeight * zoom) / 2;

			x -= halfWidth;
			y -= halfHeight;

      		if (angle != 0)
        		angle = 360 - angle;

			if (angle < -180)
				angle += 360;
			if (angle > 180)
				angle -= 360;

      		final double newX = (x * Math.cos(Math.toRadians(angle)) - y * Math.sin(Math.toRadians(angle))) + halfWidth;
      		final double newY = (x * Math.sin(Math.toRadians(angle)) + y * Math.cos(Math.toRadians(angle))) + halfHeight;

			// Results are rounded to whole image pixels.
			mappedX = Math.round(newX / zoom);
			mappedY = Math.round(newY / zoom);
		}
	}

	/**
	 * Undo rebuilds from scratch: displayBitmap restarts as a copy of sourceBitmap and each record
	 * not undone redraws its mask and reapplies its effect in order. With all records undone only
	 * the copy is made.
	 */
	private void replayStrokes() {
		if (undoCount == strokes.size())
			displayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

		for (int i = 0; i < strokes.size() - undoCount; i++) {
			StrokeRecord s = strokes.get(i);
			drawStrokeMask(s);

			if (i == 0)
				displayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

			replayStroke(displayBitmap, drawLayer, s);
		}
	}

	/**
	 * Redo reapplies only the record just restored, on top of the current displayBitmap: after
	 * undoCount drops, index size - undoCount - 1 is that record. With 5 records and undoCount
	 * going from 2 to 1, index 3 is reapplied.
	 */
	private void drawPreviousStroke() {
		StrokeRecord s = strokes.get(strokes.size() - undoCount - 1);
		drawStrokeMask(s);
		replayStroke(displayBitmap, drawLayer, s);
	}

	/**
	 * Gives drawLayer a blank bitmap of displayBitmap's size and binds a new drawCanvas to it,
	 * since a Canvas keeps drawing into the bitmap it was made with.
	 */
	private void resetDrawLayer() {
		recycleBitmap(drawLayer);

		drawLayer = Bitmap.createBitmap(displayBitmap.getWidth(),
				displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		drawCanvas = null;
		drawCanvas = new Canvas(drawLayer);
	}

	/**
	 * Rebuilds a record's mask on drawLayer. A path is drawn alone after clearing; with no path
	 * and no paint, drawing TRANSPARENT in the default mode leaves the layer unchanged; with only
	 * a paint, the whole layer is filled with it.
	 */
	private void drawStrokeMask(StrokeRecord s) {
		if (s.path != null) {
			drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			drawCanvas.drawPath(s.path, s.paint);
		} else {
			if (s.paint == null) {
				drawCanvas.drawColor(Color.TRANSPARENT);
			} else {
				drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				drawCanvas.drawPaint(s.paint);
			}
		}
	}

	/**
	 * 端末のメモリから画像の最大サイズを決めて読み込む
	 */
	private void setImage(Uri path) {
		// Chooses a load limit from the heap: the start size shrinks by 0.8 (before Honeycomb) or
		// 0.9 while maxSize² * 32 bytes exceeds 35% or 40% of the memory class. For a 64 MB class
		// on Honeycomb or later the budget is 26,843,520 bytes, and 3000 shrinks twelve times to
		// about 847.
		float maxSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 1800f: 3000f;

		ActivityManager am = (ActivityManager) (mcontext
				.getSystemService(Context.ACTIVITY_SERVICE));
		int memoryClass = am.getMemoryClass();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // 3.0未満
			while ((maxSize * maxSize * 4 * 8) > ((memoryClass * 1024 * 1024)
					/ 100 * 35)) {
				maxSize = maxSize * .8f;
			}
		} else { // 3.0UP
			while ((maxSize * maxSize * 4 * 8) > ((memoryClass * 1024 * 1024)
					/ 100 * 40)) {
				maxSize = maxSize * .9f;
			}
		}

		// displayBitmapを空にすること以外に影響なし
		recycleBitmap(displayBitmap);
		displayBitmap = null;

		// Gesture tracking starts from the current rotation.
		lastAngle = rotation;

		if (matrixPoints != null)
			matrixPoints = null;

		matrixPoints = new float[2];
		matrixPoints[0] = 0;
		matrixPoints[1] = 0;

		if (mMatrix != null)
			mMatrix = null;

		mMatrix = new Matrix();

		// A null result from BitmapLoader.loadBitmap goes to EditAct.onLoadFailed and leaves
		// displayBitmap null, so onDraw draws no image.
		sourceBitmap = BitmapLoader.loadBitmap(mcontext, path, maxSize);

		if (sourceBitmap == null) {

			((EditAct) mcontext).onLoadFailed();
		} else {
			if (sourceBitmap != null) {
				imageWidth = sourceBitmap.getWidth();
				imageHeight = sourceBitmap.getHeight();

				// maxSize is now capped at 640 or 740 and used as a minimum: when the longest side
				// is below it, the image is scaled up by the larger ratio so the short side
				// reaches it. A 400x300 image with cap 740 gets fw = max(1.85, 2.47) and becomes
				// about 986x740.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // 3.0未満
					if (maxSize > 640f)
						maxSize = 640f;
				} else { // 3.0UP
					if (maxSize > 740f)
						maxSize = 740f;
				}

				if (Math.max(imageWidth, imageHeight) < maxSize) {

					float fw = Math.max(maxSize / Math.max(imageWidth,imageHeight),
							maxSize / Math.min(imageWidth, imageHeight));

					sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap,
							(int) (imageWidth * fw), (int) (imageHeight * fw),
							true);
				}

				if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
					sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888,
							true);
			}
			// displayBitmap starts as a separate copy so edits leave sourceBitmap, which undo
			// replays from, untouched.
			displayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			fitImage();
		}
	}

	/**
	 * Picks a downscale factor and radius for applyBlur. Images above 200,000 pixels add 1 and
	 * above 1,000,000 another 1; levels 4 and 5 or more on images above 200,000 pixels add one
	 * more each and change the radius. A 1200x900 image at level 5 gets sampleSize 5 and
	 * blurRadius 8.
	 */
	private void setSampling(int level) {
		sampleSize = 1;
		blurRadius = level;

		int w = displayBitmap.getWidth();
		int h = displayBitmap.getHeight();
		int imgSize = w * h;

		if (imgSize > 200000)
			sampleSize += 1;
		if (imgSize > 1000000)
			sampleSize += 1;
		if (level >= 4 && imgSize > 200000) {
			sampleSize += 1;
			blurRadius = level - 1;
		}
		if (level >= 5 && imgSize > 200000) {
			sampleSize += 1;
			blurRadius = level + 3;
		}

		// Lowers the factor while a scaled side would be no longer than radius squared: a 1000x210
		// image at level 5 starts at factor 4 and radius 8, 210/4 = 52 is not above 64, so the
		// factor drops to 3 (70).
		while ((sampleSize > 1)
				&& ((w / sampleSize) <= (blurRadius * blurRadius) || (h / sampleSize) <= (blurRadius * blurRadius)))
			sampleSize -= 1;

		if (sampleSize <= 0)
			sampleSize = 1;

		if (blurRadius < 0)
			blurRadius = 0;
	}

	/**
	 * Exact comparisons: only these four values count; 360, negative angles or any gesture angle
	 * off by a fraction do not.
	 */
	private boolean isAxisAligned() {
		return (rotation == 0f || rotation == 90f || rotation == 180f || rotation == 270f);
	}

	/**
	 * Applied to a point: scale by zoom, rotate about the centre of the scaled image, then
	 * translate. PointMapper undoes these steps in reverse for touches.
	 */
	private void updateMatrix() {
		if (imageMatrix != null) {
			imageMatrix.reset();
			imageMatrix.preRotate(rotation, (imageWidth * zoom) / 2,(imageHeight * zoom) / 2);
			imageMatrix.preScale(zoom, zoom);
			imageMatrix.postTranslate(translateX, translateY);
		}
	}

	/**
	 * Also clears monochrome and move mode so a new image starts in drawing mode.
	 */
	private void resetTransform() {
		zoom = 1.0f;
		rotation = 0.0f;
		translateX = 0.0f;
		translateY = 0.0f;
		monochrome = false;
		touchMoveMode = false;
	}

	/**
	 * Recovery after OutOfMemoryError: source and display images both become 80% of
	 * displayBitmap's size, fitImage refits and replaces drawLayer, and drawing resumes.
	 */
	private void shrinkImages() {
		float w = displayBitmap.getWidth();
		float h = displayBitmap.getHeight();

		sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap,
				(int) (w * 0.8f), (int) (h * 0.8f), true);

		if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888)
			sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

		displayBitmap = Bitmap.createScaledBitmap(displayBitmap,
				(int) (w * 0.8f), (int) (h * 0.8f), true);

		if (displayBitmap.getConfig() != Bitmap.Config.ARGB_8888)
			displayBitmap = displayBitmap.copy(Bitmap.Config.ARGB_8888, true);

		System.gc();
		fitImage();

		outOfMemory = false;
	}

	/**
	 * Fits the image into the preference box. With fullImage the scale is the smaller ratio, the
	 * view shrinks to the scaled image and the translation is 0; otherwise the larger ratio fills
	 * the box, the view keeps its size and the image is centred and cropped. With a 300x300 box
	 * and view and a 986x740 image, fit gives zoom 0.304 and a 300x225 view; fill gives zoom
	 * 0.405, a 400x300 image and translateX -50.
	 */
	private void fitImage() {
		imageWidth = sourceBitmap.getWidth();
		imageHeight = sourceBitmap.getHeight();

		touchMapper = new PointMapper(imageWidth, imageHeight);

		if (imageWidth > imageHeight) {
			if (!fullImage) {
				zoom = Math.max(prefWidth / imageWidth, prefHeight / imageHeight);
				translateX = (viewWidth - (imageWidth * zoom)) / 2;
				translateY = (viewHeight - (imageHeight * zoom)) / 2;
			} else {
				zoom = Math.min(prefWidth / imageWidth, prefHeight / imageHeight);
				viewWidth = (imageWidth * zoom);
				viewHeight = (imageHeight * zoom);

				translateX = (viewWidth - (imageWidth * zoom)) / 2;
				translateY = (viewHeight - (imageHeight * zoom)) / 2;

			}
		} else {
			if (!fullImage) {
				zoom = Math.max(prefWidth / imageWidth, prefHeight / imageHeight);
				translateX = (viewWidth - (imageWidth * zoom)) / 2;
				translateY = (viewHeight - (imageHeight * zoom)) / 2;
			} else {
				zoom = Math.min(prefWidth / imageWidth, prefHeight / imageHeight);
				viewWidth = (imageWidth * zoom);
				viewHeight = (imageHeight * zoom);
				translateX = (viewWidth - (imageWidth * zoom)) / 2;
				translateY = (viewHeight - (imageHeight * zoom)) / 2;
			}
		}

		// Records the fitted transform as the base for resets and transform checks.
		baseRotation = rotation;
		initialScale = zoom;
		baseOffsetX = translateX;
		baseOffsetY = translateY;

		updateMatrix();
		// Stroke width is kept in image pixels so it appears as strokeThicknessBase screen pixels
		// at the fitted zoom: 50 / 0.304 is about 164 image pixels.
		fitScale = zoom;
		if (fitScale != 0)
			strokeWidth = strokeThicknessBase / fitScale;
		else
			strokeWidth = strokeThicknessBase;
		recycleBitmap(drawLayer);

		// New mask layer matching displayBitmap's size, bound to a new drawCanvas and cleared to
		// transparent.
		drawLayer = Bitmap.createBitmap(displayBitmap.getWidth(), displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		drawCanvas = null;
		drawCanvas = new Canvas(drawLayer);
		drawCanvas.drawColor(Color.argb(0, 0, 0, 0));
		invalidate();
	}

	/**
	 * Rebuilds the color filter and returns the contrast as a slider offset, (contrast - 1) * 255,
	 * so 1.2 gives 51.
	 */
	public int setFilterType(int i) {
		filterType = i;
		applyColorFilter(filterType, brightness, contrast, warmthRed,warmthGreen, warmthBlue, saturation, hue);
		invalidate();
		return (int) (((contrast - 1) * 255));
	}

	/**
	 * Replaces drawLayer with a copy of the current image; drawCanvas is not rebound here.
	 */
	public void copyDisplayToDraw() {
		drawLayer = displayBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Applies a whole-image effect to displayBitmap for codes 42 to 47; other codes only redraw.
	 * Nothing is recorded in the history here.
	 */
	public void applyEffect(int level, int type) {
		switch (type) {
		case 42: {
			applyBlur(false, level, true);
			break;
		}
		case 46: {
			applyMosaic(type, level);
			break;
		}
		case 44: {
			applyTriangleMosaic(type, level);
			break;
		}
		case 43: {
			applyMosaic(type, level);
			break;
		}
		case 47: {
			applyTriangleMosaic(type, level);
			break;
		}
		}
		invalidate();
	}

	/**
	 * Loads a new image from scratch: all bitmaps are recycled, history and transform cleared,
	 * then setImage reloads and refits, which also recreates drawLayer and drawCanvas.
	 */
	public void resetImage(Uri path) {
		recycleBitmap(sourceBitmap);
		recycleBitmap(drawLayer);
		recycleBitmap(displayBitmap);
		recycleBitmap(saveBitmap);
		recycleBitmap(viewCacheBitmap);
		strokes.clear();
		undoCount = 0;
		drawCanvas = null;

		System.gc();
		resetTransform();
		setImage(path);

		invalidate();
	}

	/**
	 * Eraser mode only changes the stroke colour here; the effect itself comes from the type code.
	 */
	public void setDrawMode(boolean eraserMode, int type) {
		this.eraserMode = eraserMode;
		this.editType = type;

		if (this.eraserMode)
			strokeColor = getResources().getColor(R.color.liteblue);

		else
			strokeColor = getResources().getColor(R.color.pink);

		invalidate();
	}

	/**
	 * Copies drawLayer back into displayBitmap.
	 */
	public void revertDisplay() {
		displayBitmap = drawLayer.copy(Bitmap.Config.ARGB_8888, true);

		invalidate();
	}

	/**
	 * Level 0 discards the drawing instead of recording. Otherwise the mask layer is blanked,
	 * undone records are dropped (5 records with undoCount 2 shrink to 3) and a record with no
	 * path or paint is appended.
	 */
	public void addEffectStroke(int type, int level) {

		if (level == 0) {
			discardDrawing();
		} else {

			resetDrawLayer();
			if (undoCount != 0) {
				int maxListSize = strokes.size();
				while (strokes.size() > maxListSize - undoCount) {
					if (strokes.size() == 0)
						break;
					strokes.remove(strokes.size() - 1);
				}
				undoCount = 0;
			}

			strokes.add(new StrokeRecord(type, null, null, level));
			((EditAct) mcontext).setBackVisible(false);
		}
	}

	/**
	 * Puts drawLayer's content back into displayBitmap, then blanks the layer.
	 */
	public void discardDrawing() {
		displayBitmap = drawLayer.copy(Bitmap.Config.ARGB_8888, true);
		resetDrawLayer();
		invalidate();
	}

	/**
	 * Exact float comparison against the snapshot from fitImage or rotateImage.
	 */
	public boolean isTransformed() {
		return (rotation != baseRotation || zoom != initialScale
				|| translateX != baseOffsetX || translateY != baseOffsetY);
	}

	/**
	 * Adds 90 while the angle is axis-aligned; 270 becomes 360, which is not in the aligned set,
	 * so the next call snaps back to baseRotation. From base 0 the sequence is 90, 180, 270, 360,
	 * 0.
	 */
	public void rotate90() {
		if (isAxisAligned()) {
			rotation += 90f;
		} else {
			rotation = baseRotation;
		}
		updateMatrix();
		invalidate();
	}

	/**
	 * In full-image mode turns the image 90 degrees and refits the view around it, passing the new
	 * layout size to EditAct and taking the result as the new base. Square images only rotate,
	 * since their fit does not change. Outside full-image mode this is rotate90.
	 */
	public void rotateImage() {

		if (fullImage) {
			imageWidth = displayBitmap.getWidth();
			imageHeight = displayBitmap.getHeight();

			if (imageWidth == imageHeight) {
				rotate90();
				updateMatrix();
				invalidate();
				return;

			}

			touchMapper = new PointMapper(imageWidth, imageHeight);

			// The test reads rotation before it is advanced. This branch fits with width and
			// height in their usual roles; the other swaps them for a quarter turn.
			if (baseRotation != 0f && rotation != 180f) {

				rotation = baseRotation + 90f;
				if (rotation == 360f)
					rotation = 0f;
				zoom = Math.min(prefWidth / imageWidth, prefHeight / imageHeight);
				viewWidth = (imageWidth * zoom);
				viewHeight = (imageHeight * zoom);

				translateX = (viewWidth - (imageWidth * zoom)) / 2;
				translateY = (viewHeight - (imageHeight * zoom)) / 2;
				((EditAct) mcontext).setLayoutSize((int) viewWidth,(int) viewHeight);

			} else {

				// Example: a 986x740 image, 300x300 box and base 0 give rotation 90, zoom 0.304, a
				// 225x300 view and translation (-37.5, 37.5); turning the 300x225 scaled image
				// about (150, 112.5) puts it at x 37.5..262.5 and y -37.5..262.5, which the
				// translation moves onto 0..225 by 0..300.
				rotation = baseRotation + 90f;
				if (rotation == 360f)
					rotation = 0f;

				zoom = Math.min(prefHeight / imageWidth, prefWidth / imageHeight);

				viewHeight = (imageWidth * zoom);
				viewWidth = (imageHeight * zoom);

				translateX = (viewWidth - (imageWidth * zoom)) / 2;
				translateY = (viewHeight - (imageHeight * zoom)) / 2;
				((EditAct) mcontext).setLayoutSize((int) viewWidth,(int) viewHeight);
			}
			((EditAct) mcontext).setLayoutSize((int) viewWidth, (int) viewHeight);

			baseRotation = rotation;
			initialScale = zoom;
			baseOffsetX = translateX;
			baseOffsetY = translateY;

			updateMatrix();
		} else {
			rotate90();
		}
	}

	/**
	 * Like resetToBase, but keeps the current rotation when it is one of the axis-aligned angles.
	 */
	public void restoreBase() {
		if (!isAxisAligned())
			rotation = baseRotation;
		zoom = initialScale;
		translateX = baseOffsetX;
		translateY = baseOffsetY;
		updateMatrix();
		invalidate();
	}

	public int getListSize() {
		return this.strokes.size();
	}

	/**
	 * Saves at image resolution: the output is the view size divided by initialScale, and the
	 * current transform is redrawn with scale and translation divided by initialScale, so a
	 * 225x300 view fitted from a 740x986 image gives 740x986. When the image is smaller than the
	 * view, or the output cannot be allocated, the view is captured instead.
	 */
	public Bitmap getSaveImg() {
		System.gc();
		try {
			if (Math.max(imageWidth, imageHeight) < Math.max(viewWidth,
					viewHeight))

				return captureView();

			Bitmap outputBitmap = Bitmap.createBitmap(
					Math.round(viewWidth / initialScale),
					Math.round(viewHeight / initialScale),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(outputBitmap);
			Matrix saveMatrix = new Matrix();

			float saveScale = zoom / initialScale;

			saveMatrix.preRotate(rotation,
					(((imageWidth * saveScale)) / 2),
					((imageHeight * saveScale)) / 2);

			saveMatrix.preScale(saveScale, saveScale);

			saveMatrix.postTranslate(translateX / initialScale, translateY
					/ initialScale);

			canvas.drawBitmap(displayBitmap, saveMatrix, filterPaint);
			return outputBitmap;

		} catch (OutOfMemoryError e) {
			return captureView();
		}
	}

	public float getViewH() {
		return viewHeight;
	}

	public float getViewW() {
		return viewWidth;
	}

	public int getUndoCount() {
		return undoCount;
	}

	/**
	 * Drops all edits: displayBitmap restarts from sourceBitmap, history is cleared and the
	 * transform returns to base; drawLayer is left as it is.
	 */
	public void clearAll() {

		displayBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		strokes.clear();
		undoCount = 0;

		resetToBase();
		invalidate();
	}

	/**
	 * Recycles and nulls every bitmap, the history list, drawCanvas and the context; the view must
	 * not be touched or edited afterwards, since those paths use these fields.
	 */
	public void release() {
		recycleBitmap(drawLayer);
		drawLayer = null;

		recycleBitmap(displayBitmap);
		displayBitmap = null;

		recycleBitmap(saveBitmap);
		saveBitmap = null;

		recycleBitmap(sourceBitmap);
		sourceBitmap = null;

		recycleBitmap(viewCacheBitmap);
		viewCacheBitmap = null;

		// arraylist delete
		strokes.clear();
		strokes = null;

		drawCanvas = null;
		mcontext = null;
	}

	/**
	 * Marks one more record as undone and rebuilds the image. Returns 21 when every record is now
	 * undone, 10 when some remain, and 20 when there was nothing to undo.
	 */
	public int undo() {
		int result;
		if (undoCount < strokes.size()) {
			undoCount++;
			replayStrokes();

			result = (undoCount == strokes.size() ? 21 : 10);
		} else {
			result = 20;
		}
		return result;
	}

	/**
	 * Returns 30 while undone records remain, 40 when none remain or there was nothing to redo.
	 */
	public int redo() {
		if (undoCount > 0) {
			undoCount--;

			drawPreviousStroke();

			return (undoCount != 0) ? 30 : 40;

		} else {
			return 40;
		}
	}

	/**
	 * Restores the whole base transform, rotation included.
	 */
	public void resetToBase() {
		rotation = baseRotation;
		zoom = initialScale;
		translateX = baseOffsetX;
		translateY = baseOffsetY;
		updateMatrix();
		invalidate();
	}

	/**
	 * Unlike resetBrightness, this does not invalidate, so the change shows at the next redraw.
	 */
	public void resetWarmth() {
		warmthRed = 0.0f;
		warmthGreen = 0.0f;
		warmthBlue = 0.0f;
		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
	}

	public void resetBrightness() {
		brightness = 0.0f;
		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();
	}

	public int resetContrast() {
		contrast = 1.0f;
		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();
		return (int) ((contrast - 1) * 255);
	}

	/**
	 * Draws nothing while outOfMemory is set. With seeOriginal the image is drawn through the
	 * paint without the color filter and the stroke layer is skipped; otherwise the filtered image
	 * is drawn and, while a finger is down, the semi-transparent stroke layer on top through the
	 * same matrix.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!outOfMemory) {
			if (displayBitmap != null) {

				if (seeOriginal) {

					canvas.drawBitmap(displayBitmap, imageMatrix, originalPaint);

				} else {

					canvas.drawBitmap(displayBitmap, imageMatrix, filterPaint);

					if (drawLayer != null && showOverlay) {

						canvas.drawBitmap(drawLayer, imageMatrix, null);

					}
				}
			}

			// prepare image border paint
			if (!capturingView && !touchMoveMode && guideVisible && !adjusting) {
				outlinePaint.setStyle(Paint.Style.STROKE);
				outlinePaint.setColor(Color.WHITE);
				outlinePaint.setAlpha(130);
				outlinePaint.setStrokeWidth(2);

			}

			super.onDraw(canvas);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured size comes from viewWidth and viewHeight, truncated to int, whatever the
		// parent asks for.
		setMeasuredDimension((int) viewWidth, (int) viewHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Returns false in adjust mode so the event is not consumed; otherwise every event is
	 * consumed. Two fingers pinch-zoom, pan and rotate; one finger pans in move mode or draws a
	 * stroke in image coordinates.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (adjusting)
			return false;

		if (offsetMenuShown)
			((EditAct) mcontext).setOffsetMenu(false);

		if (event.getPointerCount() == 1) {
			// no func
		} else if (event.getPointerCount() == 2) {

			// Drawing stops while two fingers are down.
			strokeActive = false;
			float x0 = event.getX(0) - event.getX(1);
			float y0 = event.getY(0) - event.getY(1);
			float distance = (float) Math.sqrt(x0 * x0 + y0 * y0);

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN: {

				// Anchor for the pinch: the midpoint, the zoom at that moment, and the image
				// origin relative to the midpoint.
				touchStartX = (event.getX(0) + event.getX(1)) / 2;
				touchStartY = (event.getY(0) + event.getY(1)) / 2;
				startScale = zoom;
				startDistance = distance;

				dragOffsetX = translateX - touchStartX;
				dragOffsetY = translateY - touchStartY;

				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				// Releasing a finger below the fitted zoom snaps back to base; either way
				// lastAngle is cleared so the next rotation starts from a delta of 0, and
				// lastEventTime starts the 100 ms drawing pause.
				if (zoom < initialScale) {

					lastAngle = 0;

					imageMatrix.invert(mMatrix);
					mMatrix.mapPoints(matrixPoints);
					
					restoreBase();

				} else {

					// 1 - actionIndex is the finger still down, which holds with exactly two
					// pointers.
					touchStartX = event.getX(1 - event.getActionIndex())
							- translateX;
					touchStartY = event.getY(1 - event.getActionIndex())
							- translateY;

					lastAngle = 0;

					imageMatrix.invert(mMatrix);
					mMatrix.mapPoints(matrixPoints);

					invalidate();
				}
				lastEventTime = event.getEventTime();
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// The image origin follows the midpoint with its offset scaled by the pinch ratio,
				// so the image point under the midpoint stays there. Example: midpoint (100, 100),
				// translation (0, 0), fingers spread to twice the distance with the midpoint
				// still: zoom doubles and translateX becomes 100 + (-100 * 2) = -100, which keeps
				// the image point that was at 100 there.
				if (distance > 0 && startDistance > 0) {
					float scaleChange = distance / startDistance;
					zoom = startScale * scaleChange;
					float midX = (event.getX(0) + event.getX(1)) / 2;
					float midY = (event.getY(0) + event.getY(1)) / 2;
					float offsetX = touchStartX - midX;
					float offsetY = touchStartY - midY;
					translateX = touchStartX - offsetX + (dragOffsetX * scaleChange);
					translateY = touchStartY - offsetY + (dragOffsetY * scaleChange);

				}

				if (!lockRotate) {
					rotation += computeRotationDelta(event);
				}

				updateMatrix();
				invalidate();

				break;
			}
			}
		}

		// Move mode: one finger pans, the translation being the finger position plus the offset
		// taken at touch-down.
		if (touchMoveMode) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				strokeActive = true;

				touchStartX = event.getX();
				touchStartY = event.getY();

				dragOffsetX = translateX - touchStartX;
				dragOffsetY = translateY - touchStartY;

				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (strokeActive) {

					float offsetX = touchStartX - event.getX();
					float offsetY = touchStartY - event.getY();

					translateX = touchStartX - offsetX + dragOffsetX;
					translateY = touchStartY - offsetY + dragOffsetY;

					updateMatrix();
					invalidate();
				}

				break;
			}
			case MotionEvent.ACTION_UP: {
				if (strokeActive) {
					touchStartX = event.getX() - translateX;
					touchStartY = event.getY() - translateY;
				}
				break;
			}

			}

		} else {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {
				strokeActive = true;
				showOverlay = true;
				// Each new stroke starts on a cleared mask.
				drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				currentPath = new Path();
				// A tap never reaches drawStroke: its record gets a plain paint, which draws nothing.
				strokePaint = new Paint();

				// The touch is taken relative to the image origin, shifted by the zoom-scaled
				// offset, then mapped into image pixels.
				touchMapper.mapPoint(rotation, event.getX() - translateX
						- (offsetShift * zoom),
						event.getY() - translateY - (offsetDistance * zoom),
						zoom);

				startX = touchMapper.mappedX;
				startY = touchMapper.mappedY;
				currentPath.moveTo(startX, startY);
				break;
			}
			case MotionEvent.ACTION_MOVE: {

				// After a pinch, single-finger moves are ignored until more than 100 ms have
				// passed since a finger was lifted.
				if (!strokeActive
						&& (event.getEventTime() - lastEventTime > 100)) {
					strokeActive = true;
				}

				if (strokeActive) {
					touchMapper.mapPoint(rotation, event.getX() - translateX
							- (offsetShift * zoom),
							event.getY() - translateY
									- (offsetDistance * zoom), zoom);

					// Straight-line mode keeps one segment from the start point to the finger,
					// clearing the layer on each move.
					if (straightLineMode) {
						currentPath.reset();
						drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						currentPath.moveTo(startX, startY);
						currentPath.lineTo(touchMapper.mappedX,
								touchMapper.mappedY);
					} else {
						currentPath.lineTo(touchMapper.mappedX,
								touchMapper.mappedY);
					}

					drawStroke(drawCanvas, currentPath);
				}
				invalidate();
				break;
			}

			case MotionEvent.ACTION_UP: {
				showOverlay = false;
				if (strokeActive) {
					touchMapper.mapPoint(rotation, event.getX() - translateX
							- (offsetShift * zoom),
							event.getY() - translateY
									- (offsetDistance * zoom), zoom);
					currentPath.lineTo(touchMapper.mappedX,
							touchMapper.mappedY);

					// A new stroke drops undone records so redo cannot bring them back after a
					// change.
					if (undoCount != 0) {
						int maxListSize = strokes.size();
						while (strokes.size() > maxListSize - undoCount) {
							if (strokes.size() == 0)
								break;
							strokes.remove(strokes.size() - 1);
						}
						undoCount = 0;
					}

					// blurSize is stored as the record's level.
					strokes.add(new StrokeRecord(editType, currentPath, strokePaint,
							blurSize));
					((EditAct) mcontext).setBackVisible(false);

					// The effect is applied at once; if memory runs out the bitmaps are shrunk to
					// 80% and refitted.
					try {
						replayStroke(displayBitmap, drawLayer,
								strokes.get(strokes.size() - 1));

					}

					catch (OutOfMemoryError e) {
						outOfMemory = true;
						shrinkImages();
					}

				} else {
					currentPath.reset();
				}
				invalidate();
				break;
			}

			}
		}

		return true;
	}

	public void setAdjustMenu(boolean checked) {
		adjusting = checked;
		invalidate();
	}

	public void setBlurSize(int s) {

		blurSize = s;
	}

	public void setMono(boolean checked) {
		monochrome = checked;
		invalidate();
	}

	/**
	 * Refits at the smaller ratio, then scales by f about the image centre: a 300x225 fit with f
	 * 1.2 grows to 360x270 and shifts by -30 and -22.5.
	 */
	public void setMoveMargin(float f) {

		if (!isAxisAligned())
			rotation = baseRotation;

		zoom = Math.min(prefWidth / imageWidth, prefHeight / imageHeight);
		translateX = (viewWidth - (imageWidth * zoom)) / 2;
		translateY = (viewHeight - (imageHeight * zoom)) / 2;

		float before_width = imageWidth * zoom;
		float before_height = imageHeight * zoom;

		zoom *= f;
		translateX -= ((imageWidth * zoom) - before_width) / 2;
		translateY -= ((imageHeight * zoom) - before_height) / 2;

		updateMatrix();
		invalidate();
	}

	/**
	 * Scales the current zoom by f and shifts by half the size change; the rotation pivot is the
	 * scaled image's centre, so that centre stays put on screen, rotated or not.
	 */
	public void setMoveZoom(float f) {

		float before_width = imageWidth * zoom;
		float before_height = imageHeight * zoom;

		zoom *= f;
		translateX -= ((imageWidth * zoom) - before_width) / 2;
		translateY -= ((imageHeight * zoom) - before_height) / 2;

		updateMatrix();
		invalidate();
	}

	public void setFlagStraightLine(boolean checked) {
		straightLineMode = checked;
		invalidate();
	}

	/**
	 * off is in view pixels; dividing by initialScale stores it in image units, and onTouch
	 * multiplies by zoom again, so at the fitted zoom the shift equals off. Offset type 0 gives no
	 * sideways shift, 1 the same amount, any other value the opposite.
	 */
	public void setOffset(int off) {

		offsetDistance = off / initialScale;

		if (offsetType == 0) {
			offsetShift = 0;

		} else if (offsetType == 1) {

			offsetShift = offsetDistance;

		} else {

			offsetShift = offsetDistance * -1;

		}

		invalidate();

	}

	public void setSeeOriginal(boolean isClick) {
		seeOriginal = isClick;
		invalidate();
	}

	@SuppressLint("NewApi")
	public void setBrightPaint(float f) {

		// Brightness is added to every channel's offset, in 0..255 units, at twice the input.
		brightness = 2.0f * f;
		
		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();

	}

	/**
	 * Same work as setFilterType.
	 */
	public int applyFilterType(int i) {
		filterType = i;

		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();
		return (int) (((contrast - 1) * 255));
	}

	public void resetWarmthValues() {
		warmthRed = 0.0f;
		warmthGreen = 0.0f;
		warmthBlue = 0.0f;
		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
	}

	public void resetBrightnessValues() {
		brightness = 0.0f;
		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();
	}

	public int resetContrastValues() {
		contrast = 1.0f;
		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();
		return (int) ((contrast - 1) * 255);
	}

	/**
	 * Rebuilds the matrix and sets a new color filter on filterPaint.
	 */
	public void applyColorFilter(int thisFilterType, float thisBrightness,
			float thisContrast, float thisRed, float thisGreen, float thisBlue,
			float thisSaturation, float thisHue) {

		if (mcolormatrix != null)
			mcolormatrix.reset();

		mcolormatrix = buildColorMatrix(thisFilterType, thisBrightness,
				thisContrast, thisRed, thisGreen, thisBlue, thisSaturation,
				thisHue);
		mcolormatrixcolorfilter = new ColorMatrixColorFilter(mcolormatrix);
		filterPaint.setColorFilter(mcolormatrixcolorfilter);
		// Index 18 of the 4x5 array is the alpha row's alpha coefficient.
		float[] nmatrix = mcolormatrix.getArray();

		nmatrix[18] = alpha;

		mcolormatrix.set(nmatrix);
		mcolormatrixcolorfilter = new ColorMatrixColorFilter(mcolormatrix);
	}

	/**
	 * Divides by fitScale so the width appears as size screen pixels at the fitted zoom.
	 */
	public void setPathSize(int size) {

		strokeWidth = size / fitScale;

		invalidate();

	}

	public void setOffsetMenuTime(boolean b) {
		offsetMenuShown = b;

	}

	public void setFlagGuide(boolean status) {
		guideVisible = status;
		invalidate();

	}

	public void setPointEditType(int no) {
		editType = no;
	}

	public void setTouchMove(boolean isCheck) {
		touchMoveMode = isCheck;

	}

	public void setOffsetType(int type) {
		offsetType = type;

		if (offsetType == 0) {
			offsetShift = 0;

		} else if (offsetType == 1) {

			offsetShift = offsetDistance;

		} else {

			offsetShift = offsetDistance * -1;

		}
		invalidate();

	}

	public void setSaveTime(boolean b) {
		saveTime = b;
	}

	/**
	 * Maps a 0..100 slider to contrast 0.5..1.5; 50 gives exactly 1.0.
	 */
	public void setContrast(float f) {
		if (f == 50.0f)
			contrast = 1.0f;
		else
			contrast = f / 100 + 0.5f;

		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();

	}

	/**
	 * 50 maps to 1.0. Above 1.1 the excess is boosted: 60 gives 1.2 + 0.2 = 1.4 and 100 gives 2 +
	 * 1 = 3.
	 */
	public void setSaturation(float f) {

		if (f == 0.0f)
			saturation = f;
		else
			saturation = f * 2 / 100;

		if (saturation > 1.1f) {
			saturation += (f - 50) / 50;
		}

		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();

	}

	/**
	 * Centres the value at 128: above it red and green rise and blue falls, below it red falls and
	 * blue rises while green still rises. 255 gives +40, +10, -40; 0 gives about -40.3, +10.1,
	 * +40.3.
	 */
	public void setWarmth(float f) {
		f -= 128.0f;

		if (f == 0.0f) {
			warmthRed = 0.0f;
			warmthGreen = 0.0f;
			warmthBlue = 0.0f;
		} else if (f > 0.0f) {

			warmthRed = 40.0f * (f / 127.0f);
			warmthGreen = 10.0f * (f / 127.0f);
			warmthBlue = -40.0f * (f / 127.0f);

		} else {
			warmthRed = (Math.abs(40.0f * (f / 127.0f))) * -1;
			warmthGreen = Math.abs(10.0f * (f / 127.0f));
			warmthBlue = Math.abs(40.0f * (f / 127.0f));
		}

		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();
	}

	/**
	 * Degrees go straight into the hue mix in buildColorMatrix.
	 */
	public void setHue(float f) {
		hue = f;
		applyColorFilter(filterType, brightness, contrast, warmthRed,
				warmthGreen, warmthBlue, saturation, hue);
		invalidate();
	}

}

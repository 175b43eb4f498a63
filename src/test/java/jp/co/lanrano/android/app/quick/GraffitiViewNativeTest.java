package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import galnorio.picsmaster.Editor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native effects, called through a GraffitiView of the editor. */
@RunWith(RobolectricTestRunner.class)
public class GraffitiViewNativeTest {
    private GraffitiView view;
    private Bitmap src;
    /** A stroke at alpha 77 over x 10..29, y 5..24. */
    private Bitmap mask;

    @Before
    public void setUp() throws Exception {
        view = Editor.view(Editor.withPicture());
        src = Editor.pattern();
        mask = blank();
        for (int y = 5; y < 25; y++)
            for (int x = 10; x < 30; x++)
                mask.setPixel(x, y, Color.argb(77, 255, 64, 129));
    }

    private static Bitmap blank() {
        return Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void blurSoftensTheEdgeUnderTheMaskOnly() {
        Bitmap out = blank();
        view.nativeLanraNo(src, mask, out, 2);

        int edge = out.getPixel(20, 10);
        assertEquals(255, Color.alpha(edge));
        assertTrue(Color.blue(edge) > 0 && Color.blue(edge) < 255);
        // A straight gradient keeps its value under a symmetric blur.
        assertEquals(src.getPixel(12, 10), out.getPixel(12, 10));
        assertEquals(0, out.getPixel(5, 10));
        assertEquals(0, out.getPixel(20, 27));
    }

    @Test
    public void eachMosaicFillsItsOwnCellsUnderTheMask() {
        Bitmap square = blank(), brick = blank(), triangle = blank(), honeycomb = blank();
        view.nativePointMosaic(src, mask, square, 6);
        view.nativePointMosaic2(src, mask, brick, 6);
        view.nativePointMosaicTriangle(src, mask, triangle, 6);
        view.nativePointMosaicHoneycomb(src, mask, honeycomb, 12);

        // The cell x 12..17, y 6..11 is one colour: the average of the picture over it.
        assertEquals(Color.rgb(87, 68, 0), square.getPixel(12, 6));
        assertEquals(Color.rgb(87, 68, 0), square.getPixel(17, 11));
        assertNotEquals(square.getPixel(11, 8), square.getPixel(12, 8));
        assertEquals(0, square.getPixel(5, 8));

        // The second row of bricks is shifted by half a cell: its cells run x 9..14, 15..20.
        assertEquals(brick.getPixel(11, 8), brick.getPixel(12, 8));
        assertNotEquals(brick.getPixel(14, 8), brick.getPixel(15, 8));

        // The cell x 12..17, y 12..17 is split on its diagonal.
        assertEquals(triangle.getPixel(13, 12), triangle.getPixel(17, 12));
        assertEquals(triangle.getPixel(12, 13), triangle.getPixel(12, 17));
        assertNotEquals(triangle.getPixel(17, 12), triangle.getPixel(12, 17));

        // Square cells put their borders at the same places on every line, bricks at two sets of
        // places; hexagons at more.
        assertEquals(1, borders(square).size());
        assertEquals(2, borders(brick).size());
        assertTrue(borders(honeycomb).size() > 2);
        assertEquals(0, honeycomb.getPixel(5, 8));
    }

    /** The different sets of x where the colour changes along a line of the mask. */
    private static Set<Set<Integer>> borders(Bitmap out) {
        Set<Set<Integer>> lines = new HashSet<>();
        for (int y = 6; y < 24; y++) {
            Set<Integer> line = new TreeSet<>();
            for (int x = 11; x < 30; x++)
                if (out.getPixel(x, y) != out.getPixel(x - 1, y))
                    line.add(x);
            lines.add(line);
        }
        return lines;
    }

    @Test
    public void eraserRestoresTheOriginalAndPutLaysTheResultOver() {
        Bitmap display = blank();
        display.eraseColor(Color.BLACK);
        view.nativePointEraser(display, mask, src);
        assertEquals(src.getPixel(15, 10), display.getPixel(15, 10));
        assertEquals(Color.BLACK, display.getPixel(5, 10));

        Bitmap result = blank();
        result.setPixel(15, 10, Color.RED);
        result.setPixel(16, 10, Color.argb(128, 255, 255, 255));
        view.nativePutBlurImg(result, display);
        assertEquals(Color.RED, display.getPixel(15, 10));
        assertEquals(Color.BLACK, display.getPixel(5, 10));
        int half = display.getPixel(16, 10);
        assertEquals(255, Color.alpha(half));
        assertTrue(Color.red(half) > Color.red(src.getPixel(16, 10)) && Color.red(half) < 255);
    }
}

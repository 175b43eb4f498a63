/*
 * LanraNoNDK: the pixel effects of jp.co.lanrano.android.app.quick.GraffitiView.
 *
 * All bitmaps are ARGB_8888 of one size; their pixels are read and written through Bitmap's own
 * getPixels and setPixels. "press" is the mask: a pixel is selected where its alpha is not 0.
 * The effects write opaque result pixels into save_bm where selected and leave it transparent
 * elsewhere.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define ALPHA(c) (((unsigned int) (c)) >> 24)

typedef struct {
    int w, h;
    jint *px;
} Image;

static jmethodID method(JNIEnv *env, jobject bm, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bm), name, sig);
}

/* Copies the bitmap's pixels into img; returns 0 when out of memory. */
static int readBitmap(JNIEnv *env, jobject bm, Image *img) {
    img->w = (*env)->CallIntMethod(env, bm, method(env, bm, "getWidth", "()I"));
    img->h = (*env)->CallIntMethod(env, bm, method(env, bm, "getHeight", "()I"));
    int n = img->w * img->h;
    img->px = malloc(sizeof(jint) * (n > 0 ? n : 1));
    jintArray arr = (*env)->NewIntArray(env, n);
    if (img->px == NULL || arr == NULL)
        return 0;
    (*env)->CallVoidMethod(env, bm, method(env, bm, "getPixels", "([IIIIIII)V"),
                           arr, 0, img->w, 0, 0, img->w, img->h);
    (*env)->GetIntArrayRegion(env, arr, 0, n, img->px);
    (*env)->DeleteLocalRef(env, arr);
    return !(*env)->ExceptionCheck(env);
}

static void writeBitmap(JNIEnv *env, jobject bm, Image *img) {
    int n = img->w * img->h;
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr == NULL)
        return;
    (*env)->SetIntArrayRegion(env, arr, 0, n, img->px);
    (*env)->CallVoidMethod(env, bm, method(env, bm, "setPixels", "([IIIIIII)V"),
                           arr, 0, img->w, 0, 0, img->w, img->h);
    (*env)->DeleteLocalRef(env, arr);
}

/* Reads n bitmaps; on failure frees what was read and returns 0. */
static int readAll(JNIEnv *env, jobject *bms, Image *imgs, int n) {
    int ok = 1;
    for (int i = 0; i < n; i++) {
        imgs[i].px = NULL;
        if (ok && !readBitmap(env, bms[i], &imgs[i]))
            ok = 0;
    }
    if (ok && (imgs[1].w != imgs[0].w || imgs[1].h != imgs[0].h
               || imgs[n - 1].w != imgs[0].w || imgs[n - 1].h != imgs[0].h))
        ok = 0;
    if (!ok)
        for (int i = 0; i < n; i++)
            free(imgs[i].px);
    return ok;
}

static jint opaque(long r, long g, long b, long count) {
    return (jint) (0xFF000000u | (unsigned int) ((r / count) << 16 | (g / count) << 8 | (b / count)));
}

/* Box blur of the given radius over src, written where press is selected. */
static void blur(Image *src, Image *press, Image *out, int radius) {
    int w = src->w, h = src->h, W = w + 1;
    long *sum = calloc((size_t) W * (h + 1) * 3, sizeof(long));
    if (sum == NULL)
        return;
    /* Summed-area tables of the three channels. */
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            unsigned int c = (unsigned int) src->px[y * w + x];
            for (int k = 0; k < 3; k++) {
                long *s = sum + (size_t) W * (h + 1) * k;
                s[(y + 1) * W + x + 1] = ((c >> (16 - 8 * k)) & 0xFF) + s[y * W + x + 1]
                                         + s[(y + 1) * W + x] - s[y * W + x];
            }
        }
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            if (ALPHA(press->px[i]) == 0)
                continue;
            int x0 = x - radius < 0 ? 0 : x - radius, x1 = x + radius + 1 > w ? w : x + radius + 1;
            int y0 = y - radius < 0 ? 0 : y - radius, y1 = y + radius + 1 > h ? h : y + radius + 1;
            long v[3];
            for (int k = 0; k < 3; k++) {
                long *s = sum + (size_t) W * (h + 1) * k;
                v[k] = s[y1 * W + x1] - s[y0 * W + x1] - s[y1 * W + x0] + s[y0 * W + x0];
            }
            out->px[i] = opaque(v[0], v[1], v[2], (long) (x1 - x0) * (y1 - y0));
        }
    free(sum);
}

enum { SQUARE, BRICK, TRIANGLE, HONEYCOMB };

/* Cells of one kind, about size pixels across, that tile the picture with no gaps. */
typedef struct {
    int kind, size, cols, rows;
} Grid;

static Grid grid(int kind, int w, int h, int size) {
    Grid g = { kind, size < 1 ? 1 : size, 0, 0 };
    if (kind == HONEYCOMB) {
        /* Flat-topped hexagons of radius size / 2, in columns 1.5 radii apart. */
        double r = g.size / 2.0;
        g.cols = (int) (w / (1.5 * r)) + 4;
        g.rows = (int) (h / (sqrt(3.0) * r)) + 4;
    } else {
        g.cols = w / g.size + 2;
        g.rows = h / g.size + 1;
    }
    return g;
}

static size_t cellCount(const Grid *g) {
    return (size_t) g->cols * g->rows * (g->kind == TRIANGLE ? 2 : 1);
}

/* The cell that pixel (x, y) lies in, as an index below cellCount(). */
static size_t cellOf(const Grid *g, int x, int y) {
    int size = g->size, row = y / size;
    switch (g->kind) {
    case BRICK: {
        /* Every other row is shifted by half a cell. */
        int shift = (row & 1) ? size / 2 : 0;
        return (size_t) row * g->cols + (x + shift) / size;
    }
    case TRIANGLE: {
        /* Each square is split on its diagonal into an upper-right and a lower-left triangle. */
        int lower = (x % size) < (y % size);
        return ((size_t) row * g->cols + x / size) * 2 + lower;
    }
    case HONEYCOMB: {
        double r = size / 2.0;
        double q = (2.0 / 3.0 * x) / r;
        double s = (-1.0 / 3.0 * x + sqrt(3.0) / 3.0 * y) / r;
        /* Rounds the fractional hexagon coordinates (q, s, -q-s) to the nearest cell. */
        double t = -q - s;
        double rq = round(q), rs = round(s), rt = round(t);
        double dq = fabs(rq - q), ds = fabs(rs - s), dt = fabs(rt - t);
        if (dq > ds && dq > dt)
            rq = -rs - rt;
        else if (ds > dt)
            rs = -rq - rt;
        int col = (int) rq;
        int line = (int) rs + (col - (col & 1)) / 2;
        return (size_t) (line + 2) * g->cols + col + 2;
    }
    default:
        return (size_t) row * g->cols + x / size;
    }
}

/* Fills each cell with the average colour of src over it, written where press is selected. */
static void mosaic(Image *src, Image *press, Image *out, int size, int kind) {
    int w = src->w, h = src->h;
    Grid g = grid(kind, w, h, size);
    long *acc = calloc(cellCount(&g) * 4, sizeof(long));
    if (acc == NULL)
        return;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            unsigned int c = (unsigned int) src->px[y * w + x];
            long *a = acc + cellOf(&g, x, y) * 4;
            a[0] += (c >> 16) & 0xFF;
            a[1] += (c >> 8) & 0xFF;
            a[2] += c & 0xFF;
            a[3]++;
        }
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            if (ALPHA(press->px[i]) == 0)
                continue;
            long *a = acc + cellOf(&g, x, y) * 4;
            out->px[i] = opaque(a[0], a[1], a[2], a[3]);
        }
    free(acc);
}

static void effect(JNIEnv *env, jobject src, jobject press, jobject save_bm, jint size, int kind) {
    jobject bms[3] = { src, press, save_bm };
    Image img[3];
    if (!readAll(env, bms, img, 3))
        return;
    memset(img[2].px, 0, sizeof(jint) * img[2].w * img[2].h);
    if (kind < 0)
        blur(&img[0], &img[1], &img[2], size < 0 ? 0 : size);
    else
        mosaic(&img[0], &img[1], &img[2], size, kind);
    writeBitmap(env, save_bm, &img[2]);
    for (int i = 0; i < 3; i++)
        free(img[i].px);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativeLanraNo(
        JNIEnv *env, jobject self, jobject src, jobject press, jobject save_bm, jint size) {
    effect(env, src, press, save_bm, size, -1);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaic(
        JNIEnv *env, jobject self, jobject src, jobject press, jobject save_bm, jint size) {
    effect(env, src, press, save_bm, size, SQUARE);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaic2(
        JNIEnv *env, jobject self, jobject src, jobject press, jobject save_bm, jint size) {
    effect(env, src, press, save_bm, size, BRICK);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaicTriangle(
        JNIEnv *env, jobject self, jobject src, jobject press, jobject save_bm, jint size) {
    effect(env, src, press, save_bm, size, TRIANGLE);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaicHoneycomb(
        JNIEnv *env, jobject self, jobject src, jobject press, jobject save_bm, jint size) {
    effect(env, src, press, save_bm, size, HONEYCOMB);
}

/* Puts save_bm's pixels into src where press is selected. */
JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointEraser(
        JNIEnv *env, jobject self, jobject src, jobject press, jobject save_bm) {
    jobject bms[3] = { src, press, save_bm };
    Image img[3];
    if (!readAll(env, bms, img, 3))
        return;
    for (int i = 0; i < img[0].w * img[0].h; i++)
        if (ALPHA(img[1].px[i]) != 0)
            img[0].px[i] = img[2].px[i];
    writeBitmap(env, src, &img[0]);
    for (int i = 0; i < 3; i++)
        free(img[i].px);
}

/* Lays save_bm over src by its alpha: opaque replaces, transparent leaves src as it is. */
JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePutBlurImg(
        JNIEnv *env, jobject self, jobject save_bm, jobject src) {
    jobject bms[2] = { save_bm, src };
    Image img[2];
    if (!readAll(env, bms, img, 2))
        return;
    for (int i = 0; i < img[0].w * img[0].h; i++) {
        unsigned int s = (unsigned int) img[0].px[i], d = (unsigned int) img[1].px[i];
        unsigned int a = ALPHA(s), out = 0;
        if (a == 0)
            continue;
        for (int shift = 0; shift < 24; shift += 8)
            out |= ((((s >> shift) & 0xFF) * a + ((d >> shift) & 0xFF) * (255 - a)) / 255) << shift;
        img[1].px[i] = (jint) (out | (a + ALPHA(d) * (255 - a) / 255) << 24);
    }
    writeBitmap(env, src, &img[1]);
    for (int i = 0; i < 2; i++)
        free(img[i].px);
}

/*
 * Stand-in for the native analyzer libBrilanexAnalyzer.so (not available here), built by the
 * Maven build with gcc and loaded through java.library.path. It reads a 3x3 colour marker from
 * the frame it is given: the frame is RGBA, width x height x 4 bytes, rows top-down (the upright
 * image, as FileScanActivity and the renderer's read pass hand it over). The centred square of the
 * frame is cut into 3x3 cells; each cell's inner half is sampled and mapped to the palette
 * MarkerInfo uses (0 none, 1 red, 2 green, 3 yellow, 4 blue, 5 magenta, 6 cyan). A marker is
 * complete (status 4) when every cell is one uniform palette colour. Results: segment s at
 * [s*8..s*8+7] = 4 colour values (index*32+16), 2 coordinates, tag, checksum; [32] = status.
 * The core log holds "ID-c0,...,c8,0" per marker.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>

#define LOG_SIDE 64
static char core_log[LOG_SIDE * LOG_SIDE];
static float detect_params[12];
static int prob_size = 4;

/* allColorValues[k] = cells[code_index[k]], the layout MarkerInfo decodes */
static const int code_index[16] = {3, 6, 4, 7, 4, 7, 5, 8, 0, 3, 1, 4, 1, 4, 2, 5};
static const unsigned char palette[7][3] = {{0, 0, 0}, {255, 0, 0}, {0, 255, 0}, {255, 255, 0},
                                            {0, 0, 255}, {255, 0, 255}, {0, 255, 255}};

/* 0..6 for black and the six colours, 7 for white (not a marker colour) */
static int classify(const unsigned char *p) {
    int r = p[0] > 127, g = p[1] > 127, b = p[2] > 127;
    static const int index[8] = {0, 4, 2, 6, 1, 5, 3, 7}; /* by (r<<2 | g<<1 | b) */
    return index[(r << 2) | (g << 1) | b];
}

static void analyze(unsigned char *frame, jint *results, int w, int h, int write_processed) {
    int side = w < h ? w : h, left = (w - side) / 2, top = (h - side) / 2, cells[9], complete = 1;
    memset(results, 0, 33 * sizeof(jint));
    memset(core_log, 0, sizeof(core_log));
    for (int c = 0; c < 9; c++) {
        int counts[8] = {0}, total = 0, best = 0;
        int x0 = left + (c % 3) * side / 3 + side / 12, y0 = top + (c / 3) * side / 3 + side / 12;
        for (int y = y0; y < y0 + side / 6; y++) {
            for (int x = x0; x < x0 + side / 6; x++) {
                counts[classify(frame + ((size_t) y * w + x) * 4)]++;
                total++;
            }
        }
        for (int i = 1; i < 8; i++) if (counts[i] > counts[best]) best = i;
        cells[c] = best;
        if (total == 0 || best == 0 || best == 7 || counts[best] * 10 < total * 9) complete = 0;
    }
    if (write_processed) {
        for (size_t i = 0; i < (size_t) w * h; i++) {
            int k = classify(frame + i * 4);
            if (k < 7) memcpy(frame + i * 4, palette[k], 3);
        }
    }
    if (!complete) return;
    for (int s = 0; s < 4; s++) {
        jint *segment = results + s * 8;
        for (int j = 0; j < 4; j++) segment[j] = cells[code_index[s * 4 + j]] * 32 + 16;
        segment[4] = left + side / 2;
        segment[5] = top + side / 2;
        segment[6] = s;
        segment[7] = segment[0] + segment[1] + segment[2] + segment[3];
    }
    results[32] = 4;
    snprintf(core_log, LOG_SIDE, "ID-%d,%d,%d,%d,%d,%d,%d,%d,%d,0", cells[0], cells[1], cells[2],
             cells[3], cells[4], cells[5], cells[6], cells[7], cells[8]);
}

static void run(JNIEnv *env, jobject input, jintArray results, jint w, jint h, int write_processed) {
    unsigned char *frame = (unsigned char *) (*env)->GetDirectBufferAddress(env, input);
    jint out[33];
    if (frame == NULL || (*env)->GetDirectBufferCapacity(env, input) < (jlong) w * h * 4) return;
    analyze(frame, out, w, h, write_processed);
    (*env)->SetIntArrayRegion(env, results, 0, 33, out);
}

JNIEXPORT void JNICALL Java_com_brilanex_analyzer_JniConnector_analyzeBuffer(JNIEnv *env, jobject self,
        jobject input, jobject templates, jintArray results, jint w, jint h, jboolean scanMarkers) {
    run(env, input, results, w, h, 1);
}

JNIEXPORT void JNICALL Java_com_brilanex_analyzer_JniConnector_analyzeProcessedBuffer(JNIEnv *env, jobject self,
        jobject input, jobject templates, jintArray results, jint w, jint h) {
    run(env, input, results, w, h, 0);
}

JNIEXPORT jboolean JNICALL Java_com_brilanex_analyzer_JniConnector_isAvailable(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_brilanex_analyzer_JniConnector_destroy(JNIEnv *env, jobject self) {
    memset(core_log, 0, sizeof(core_log));
}

JNIEXPORT void JNICALL Java_com_brilanex_analyzer_JniConnector_setDetectParams(JNIEnv *env, jobject self,
        jfloatArray params, jint size) {
    (*env)->GetFloatArrayRegion(env, params, 0, 12, detect_params);
    prob_size = size;
}

JNIEXPORT jstring JNICALL Java_com_brilanex_analyzer_JniConnector_getCompilationType(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jbyteArray JNICALL Java_com_brilanex_analyzer_JniConnector_getCoreLogBuffer(JNIEnv *env, jobject self) {
    jbyteArray data = (*env)->NewByteArray(env, sizeof(core_log));
    (*env)->SetByteArrayRegion(env, data, 0, sizeof(core_log), (const jbyte *) core_log);
    return data;
}

JNIEXPORT jint JNICALL Java_com_brilanex_analyzer_JniConnector_getCoreLogBufferSize(JNIEnv *env, jobject self, jobject json) {
    return sizeof(core_log);
}

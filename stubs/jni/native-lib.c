/*
 * Stand-in for the SIRL positioning library "native-lib" (README "Stand-ins"). The real engine is
 * not rebuilt; this plain version computes from its input, for the native methods of
 * com.solmenix.core.pips.SirlPipsWrapper and com.solmenix.ips.position.{PositionWrapper,GeofenceWrapper}:
 *
 *  - PIPS: an advert is matched to a configured node by the address in payload bytes 8..13, read
 *    as custId, appId, locId, bldId, roomId, nodeId (one byte each). Each node keeps a smoothed
 *    RSSI; every loopNum adverts, with 3 or more nodes heard in the last 4 s, the position is the
 *    centre of the heard nodes weighted by 1/d^2, d = 10^((pathLoss - rssi) / 20) metres, kept
 *    inside their x/y bounds and pushed out of blocked areas (shelves). Speed and confidence come
 *    from successive positions. Speed is {dx, dt, vx, dy, dt, vy} (dt in s), position {x, y, z, r}.
 *  - Prediction: the estimate blends each position with the one predicted from the previous
 *    estimate and velocity (weight = confidence); slot 0 is the estimate, slot 1 one step ahead.
 *  - Region lock: aisle regions are rectangles {"xMin","yMin","xMax","yMax"} in
 *    {"aisleRegions":{"regions":[...]}}; a point outside all of them moves to the nearest one
 *    within 2 m, else becomes NaN.
 *  - Geofence: a fence is entered once the location stayed within its margin for its dwell time
 *    (milliseconds); the current id is that fence's while the location stays inside it.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_NODES 256
#define MAX_RECTS 256
#define MAX_FENCES 256
#define HEARD_WINDOW_MS 4000.0
#define SNAP_MAX 2.0

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct { double xMin, yMin, xMax, yMax; } Rect;

/* ---------------------------------------------------------------- PIPS */

typedef struct {
    int ids[6];
    double x, y, z, xMin, xMax, yMin, yMax;
    int pathLoss;
} Node;

typedef struct {
    double rssi[MAX_NODES];
    double heardAt[MAX_NODES];
    double clock, fixClock;
    int hasFix, ready, sinceFix;
    double pos[4], speed[6], conf;
    char dbg[128];
} PipsOut;

typedef struct { char hex[128]; } AdvData;

static Node nodes[MAX_NODES];
static int nodeCount = 0;
static Rect blocked[MAX_RECTS];
static int blockedCount = 0;
static int loopNum = 1;

static jlong newBlock(size_t size) { return (jlong) (intptr_t) calloc(1, size); }

JNIEXPORT jlong JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_getPipsApiOutPtr(JNIEnv *env, jobject self) { return newBlock(sizeof(PipsOut)); }
JNIEXPORT jlong JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_getAdvDataPtr(JNIEnv *env, jobject self) { return newBlock(sizeof(AdvData)); }
JNIEXPORT jlong JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_getMsgPtr(JNIEnv *env, jobject self) { return newBlock(128); }
JNIEXPORT jlong JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_getCmdPtr(JNIEnv *env, jobject self) { return newBlock(16); }

JNIEXPORT jint JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_setLoopNum(JNIEnv *env, jobject self, jint num) {
    loopNum = num > 0 ? num : 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_pipsRxInit(JNIEnv *env, jobject self, jlong out) {
    if (!out) return -1;
    pthread_mutex_lock(&lock);
    memset((PipsOut *) (intptr_t) out, 0, sizeof(PipsOut));
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_clearNodeSettings(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    nodeCount = 0;
    blockedCount = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_addNodeSettingValue(JNIEnv *env, jobject self,
        jint custId, jint appId, jint locId, jint bldId, jint roomId, jint nodeId,
        jdouble x, jdouble xMin, jdouble xMax, jdouble y, jdouble yMin, jdouble yMax,
        jdouble z, jdouble zMin, jdouble zMax, jdouble xa, jdouble ya, jdouble za,
        jint rotationOrder, jint rssi0) {
    int result = 1;
    pthread_mutex_lock(&lock);
    if (nodeCount < MAX_NODES) {
        Node *n = &nodes[nodeCount++];
        int ids[6] = { custId, appId, locId, bldId, roomId, nodeId };
        for (int i = 0; i < 6; i++) n->ids[i] = ids[i] & 0xFF;
        n->x = x; n->y = y; n->z = z;
        n->xMin = xMin; n->xMax = xMax; n->yMin = yMin; n->yMax = yMax;
        n->pathLoss = rssi0;
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

static double fieldD(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "D");
    return id ? (*env)->GetDoubleField(env, obj, id) : NAN;
}

JNIEXPORT jboolean JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_addBlockedAreas(JNIEnv *env, jobject self,
        jobjectArray nodeArray, jobjectArray shelves) {
    if (!shelves) return JNI_FALSE;
    jsize count = (*env)->GetArrayLength(env, shelves);
    Rect rects[MAX_RECTS];
    int n = 0;
    for (jsize i = 0; i < count && n < MAX_RECTS; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, shelves, i);
        if (!s) continue;
        Rect r = { fieldD(env, s, "left"), fieldD(env, s, "bottom"), fieldD(env, s, "right"), fieldD(env, s, "top") };
        (*env)->DeleteLocalRef(env, s);
        if (isfinite(r.xMin) && isfinite(r.yMin) && isfinite(r.xMax) && isfinite(r.yMax)) rects[n++] = r;
    }
    pthread_mutex_lock(&lock);
    memcpy(blocked, rects, n * sizeof(Rect));
    blockedCount = n;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_setAdvData(JNIEnv *env, jobject self, jlong adv, jcharArray data) {
    if (!adv || !data) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len <= 0 || len >= 128) return JNI_FALSE;
    AdvData *a = (AdvData *) (intptr_t) adv;
    jchar *chars = (*env)->GetCharArrayElements(env, data, NULL);
    for (jsize i = 0; i < len; i++) a->hex[i] = (char) chars[i];
    a->hex[len] = 0;
    (*env)->ReleaseCharArrayElements(env, data, chars, JNI_ABORT);
    return JNI_TRUE;
}

static int hexByte(const char *hex, int index) {
    unsigned int v = 0;
    if (sscanf(hex + 2 * index, "%2x", &v) != 1) return -1;
    return (int) v;
}

/* Moves a point lying inside a rectangle to the rectangle's nearest edge. */
static void pushOut(double *x, double *y, const Rect *r) {
    if (*x <= r->xMin || *x >= r->xMax || *y <= r->yMin || *y >= r->yMax) return;
    double d[4] = { *x - r->xMin, r->xMax - *x, *y - r->yMin, r->yMax - *y };
    int k = 0;
    for (int i = 1; i < 4; i++) if (d[i] < d[k]) k = i;
    if (k == 0) *x = r->xMin; else if (k == 1) *x = r->xMax; else if (k == 2) *y = r->yMin; else *y = r->yMax;
}

static void computeFix(PipsOut *o) {
    double sw = 0, sx = 0, sy = 0, sz = 0;
    double bxMin = INFINITY, bxMax = -INFINITY, byMin = INFINITY, byMax = -INFINITY;
    double w[MAX_NODES];
    int heard = 0;
    for (int i = 0; i < nodeCount; i++) {
        w[i] = 0;
        if (o->heardAt[i] <= 0 || o->clock - o->heardAt[i] > HEARD_WINDOW_MS) continue;
        double d = pow(10.0, (nodes[i].pathLoss - o->rssi[i]) / 20.0);
        if (d < 0.1) d = 0.1;
        w[i] = 1.0 / (d * d);
        sw += w[i]; sx += w[i] * nodes[i].x; sy += w[i] * nodes[i].y; sz += w[i] * nodes[i].z;
        if (nodes[i].xMin < bxMin) bxMin = nodes[i].xMin;
        if (nodes[i].xMax > bxMax) bxMax = nodes[i].xMax;
        if (nodes[i].yMin < byMin) byMin = nodes[i].yMin;
        if (nodes[i].yMax > byMax) byMax = nodes[i].yMax;
        heard++;
    }
    if (heard < 3) return;
    double x = sx / sw, y = sy / sw, z = sz / sw;
    if (bxMin < bxMax) x = fmin(fmax(x, bxMin), bxMax);
    if (byMin < byMax) y = fmin(fmax(y, byMin), byMax);
    for (int i = 0; i < blockedCount; i++) pushOut(&x, &y, &blocked[i]);
    double r2 = 0;
    for (int i = 0; i < nodeCount; i++)
        if (w[i] > 0) r2 += w[i] * ((nodes[i].x - x) * (nodes[i].x - x) + (nodes[i].y - y) * (nodes[i].y - y));
    double jump = 0;
    memset(o->speed, 0, sizeof(o->speed));
    if (o->hasFix) {
        double dt = (o->clock - o->fixClock) / 1000.0;
        double dx = x - o->pos[0], dy = y - o->pos[1];
        jump = sqrt(dx * dx + dy * dy);
        o->speed[0] = dx; o->speed[1] = dt; o->speed[3] = dy; o->speed[4] = dt;
        if (dt > 0) { o->speed[2] = dx / dt; o->speed[5] = dy / dt; }
    }
    o->pos[0] = x; o->pos[1] = y; o->pos[2] = z; o->pos[3] = sqrt(r2 / sw);
    o->conf = (heard / (heard + 1.0)) / (1.0 + jump);
    o->hasFix = 1;
    o->fixClock = o->clock;
    o->ready = 1;
    snprintf(o->dbg, sizeof(o->dbg), "PIPS nodes=%d x=%.2f y=%.2f r=%.2f conf=%.2f", heard, x, y, o->pos[3], o->conf);
}

JNIEXPORT jint JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_pipsRxAdvData(JNIEnv *env, jobject self,
        jlong adv, jint len, jint rssi, jlong dt, jlong msg, jlong out) {
    if (!adv || !out) return -1;
    AdvData *a = (AdvData *) (intptr_t) adv;
    PipsOut *o = (PipsOut *) (intptr_t) out;
    if (len < 28 || (int) strlen(a->hex) < 28) return -1;
    int ids[6];
    for (int i = 0; i < 6; i++) ids[i] = hexByte(a->hex, 8 + i);
    pthread_mutex_lock(&lock);
    // The first advert after a reset carries its absolute time; only real gaps move the clock.
    if (dt > 0 && dt < 60000) o->clock += (double) dt;
    if (o->clock <= 0) o->clock = 1;
    int found = -1;
    for (int i = 0; i < nodeCount && found < 0; i++)
        if (memcmp(nodes[i].ids, ids, sizeof(ids)) == 0) found = i;
    if (found >= 0) {
        if (o->heardAt[found] <= 0 || o->clock - o->heardAt[found] > HEARD_WINDOW_MS)
            o->rssi[found] = rssi;
        else
            o->rssi[found] = 0.7 * o->rssi[found] + 0.3 * rssi;
        o->heardAt[found] = o->clock;
        if (++o->sinceFix >= loopNum) {
            o->sinceFix = 0;
            computeFix(o);
        }
    }
    if (msg) snprintf((char *) (intptr_t) msg, 128, "%s", o->dbg);
    pthread_mutex_unlock(&lock);
    return found >= 0 ? 0 : 1;
}

JNIEXPORT jboolean JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_isNewPipsPositionReady(JNIEnv *env, jobject self, jlong out) {
    if (!out) return JNI_FALSE;
    PipsOut *o = (PipsOut *) (intptr_t) out;
    pthread_mutex_lock(&lock);
    int ready = o->ready;
    o->ready = 0;
    pthread_mutex_unlock(&lock);
    return ready ? JNI_TRUE : JNI_FALSE;
}

static jdoubleArray doubles(JNIEnv *env, const double *values, int n) {
    jdoubleArray array = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, array, 0, n, values);
    return array;
}

JNIEXPORT jdoubleArray JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_getPipsXyzr(JNIEnv *env, jobject self, jlong out) {
    double none[4] = { 0, 0, 0, 0 };
    return doubles(env, out ? ((PipsOut *) (intptr_t) out)->pos : none, 4);
}

JNIEXPORT jdoubleArray JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_getPipsSpeed(JNIEnv *env, jobject self, jlong out) {
    double none[6] = { 0, 0, 0, 0, 0, 0 };
    return doubles(env, out ? ((PipsOut *) (intptr_t) out)->speed : none, 6);
}

JNIEXPORT jdouble JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_getConfidence(JNIEnv *env, jobject self, jlong out) {
    return out ? ((PipsOut *) (intptr_t) out)->conf : 0.0;
}

JNIEXPORT jcharArray JNICALL Java_com_solmenix_core_pips_SirlPipsWrapper_getDbgMsgOut(JNIEnv *env, jobject self, jlong out) {
    const char *text = out ? ((PipsOut *) (intptr_t) out)->dbg : "";
    jsize n = (jsize) strlen(text);
    jcharArray array = (*env)->NewCharArray(env, n);
    for (jsize i = 0; i < n; i++) {
        jchar c = (jchar) (unsigned char) text[i];
        (*env)->SetCharArrayRegion(env, array, i, 1, &c);
    }
    return array;
}

/* ---------------------------------------------------------------- prediction and region lock */

static int hasEstimate = 0;
static double estX, estY, velX, velY;
static Rect regions[MAX_RECTS];
static int regionCount = 0;

static void getXY(JNIEnv *env, jobject point, double *x, double *y) {
    *x = fieldD(env, point, "x");
    *y = fieldD(env, point, "y");
}

static void setXY(JNIEnv *env, jobject point, double x, double y) {
    jclass cls = (*env)->GetObjectClass(env, point);
    (*env)->SetDoubleField(env, point, (*env)->GetFieldID(env, cls, "x", "D"), x);
    (*env)->SetDoubleField(env, point, (*env)->GetFieldID(env, cls, "y", "D"), y);
}

static jobject newPoint(JNIEnv *env, double x, double y) {
    jclass cls = (*env)->FindClass(env, "com/solmenix/ips/position/Point");
    if (!cls) return NULL;
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(DD)V"), x, y);
}

JNIEXPORT void JNICALL Java_com_solmenix_ips_position_PositionWrapper_resetPredictionNative(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    hasEstimate = 0;
    velX = velY = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_solmenix_ips_position_PositionWrapper_predictPositionsNative(JNIEnv *env, jobject self,
        jobjectArray predicted, jobject location, jobject velocity, jdouble confidence) {
    if (!predicted || (*env)->GetArrayLength(env, predicted) < 2) return;
    double x, y, vx = 0, vy = 0;
    pthread_mutex_lock(&lock);
    if (location) {
        getXY(env, location, &x, &y);
        if (velocity) getXY(env, velocity, &vx, &vy);
        if (!isfinite(vx) || !isfinite(vy)) vx = vy = 0;
        if (hasEstimate) {
            double weight = confidence < 0 ? 0.5 : fmin(fmax(confidence, 0.1), 1.0);
            x = weight * x + (1 - weight) * (estX + velX);
            y = weight * y + (1 - weight) * (estY + velY);
        }
        estX = x; estY = y; velX = vx; velY = vy;
        hasEstimate = 1;
    } else if (hasEstimate) {
        estX += velX; estY += velY;
    } else {
        pthread_mutex_unlock(&lock);
        return;
    }
    double ex = estX, ey = estY, ax = estX + velX, ay = estY + velY;
    int ahead = location != NULL;
    pthread_mutex_unlock(&lock);
    (*env)->SetObjectArrayElement(env, predicted, 0, newPoint(env, ex, ey));
    if (ahead) (*env)->SetObjectArrayElement(env, predicted, 1, newPoint(env, ax, ay));
}

/* The number after "key": within [from, to), or 0 when absent. */
static int numberIn(const char *from, const char *to, const char *key, double *value) {
    char quoted[32];
    snprintf(quoted, sizeof(quoted), "\"%s\"", key);
    const char *at = strstr(from, quoted);
    if (!at || at >= to) return 0;
    at = strchr(at + strlen(quoted), ':');
    if (!at || at >= to) return 0;
    char *end;
    *value = strtod(at + 1, &end);
    return end != at + 1;
}

JNIEXPORT jboolean JNICALL Java_com_solmenix_ips_position_PositionWrapper_addAisleRegionsNative(JNIEnv *env, jobject self, jstring json) {
    if (!json) return JNI_FALSE;
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    Rect found[MAX_RECTS];
    int n = 0;
    const char *at = strstr(text, "\"regions\"");
    at = at ? strchr(at, '[') : NULL;
    while (at && n < MAX_RECTS) {
        const char *open = strchr(at, '{'), *close = open ? strchr(open, '}') : NULL;
        const char *arrayEnd = strchr(at, ']');
        if (!open || !close || (arrayEnd && arrayEnd < open)) break;
        Rect r;
        if (numberIn(open, close, "xMin", &r.xMin) && numberIn(open, close, "yMin", &r.yMin)
                && numberIn(open, close, "xMax", &r.xMax) && numberIn(open, close, "yMax", &r.yMax))
            found[n++] = r;
        at = close + 1;
    }
    (*env)->ReleaseStringUTFChars(env, json, text);
    pthread_mutex_lock(&lock);
    memcpy(regions, found, n * sizeof(Rect));
    regionCount = n;
    pthread_mutex_unlock(&lock);
    return n > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_solmenix_ips_position_PositionWrapper_adjustPositionNative(JNIEnv *env, jobject self, jobject point) {
    if (!point) return;
    double x, y, bestX = NAN, bestY = NAN, best = INFINITY;
    getXY(env, point, &x, &y);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < regionCount; i++) {
        double cx = fmin(fmax(x, regions[i].xMin), regions[i].xMax);
        double cy = fmin(fmax(y, regions[i].yMin), regions[i].yMax);
        double d = hypot(cx - x, cy - y);
        if (d < best) { best = d; bestX = cx; bestY = cy; }
    }
    pthread_mutex_unlock(&lock);
    if (best > SNAP_MAX) bestX = bestY = NAN;
    setXY(env, point, bestX, bestY);
}

JNIEXPORT void JNICALL Java_com_solmenix_ips_position_PositionWrapper_resetRegionsNative(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    regionCount = 0;
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------- geofence */

typedef struct {
    char id[128];
    double x, y, margin;
    int dwell;
} Fence;

static Fence fences[MAX_FENCES];
static int fenceCount = 0;
static int dwelling = -1, entered = -1;
static jlong dwellStart;

JNIEXPORT void JNICALL Java_com_solmenix_ips_position_GeofenceWrapper_addGeofenceNative(JNIEnv *env, jobject self,
        jstring id, jobject center, jdouble margin, jint dwell) {
    if (!id || !center) return;
    double x, y;
    getXY(env, center, &x, &y);
    const char *text = (*env)->GetStringUTFChars(env, id, NULL);
    pthread_mutex_lock(&lock);
    if (fenceCount < MAX_FENCES) {
        Fence *f = &fences[fenceCount++];
        snprintf(f->id, sizeof(f->id), "%s", text);
        f->x = x; f->y = y; f->margin = margin; f->dwell = dwell;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, id, text);
}

JNIEXPORT void JNICALL Java_com_solmenix_ips_position_GeofenceWrapper_resetGeofenceNative(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    fenceCount = 0;
    dwelling = entered = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_solmenix_ips_position_GeofenceWrapper_feedLocationForGeofenceNative(JNIEnv *env, jobject self,
        jlong ts, jobject location) {
    if (!location) return JNI_FALSE;
    double x, y;
    getXY(env, location, &x, &y);
    pthread_mutex_lock(&lock);
    int inside = -1;
    double best = INFINITY;
    for (int i = 0; i < fenceCount; i++) {
        double d = hypot(x - fences[i].x, y - fences[i].y);
        if (d <= fences[i].margin && d < best) { best = d; inside = i; }
    }
    int result = 0;
    if (inside < 0) {
        dwelling = entered = -1;
    } else {
        if (dwelling != inside) { dwelling = inside; dwellStart = ts; }
        if (entered != inside) entered = -1;
        if (entered < 0 && ts - dwellStart >= fences[inside].dwell) { entered = inside; result = 1; }
    }
    pthread_mutex_unlock(&lock);
    return result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_solmenix_ips_position_GeofenceWrapper_getCurrentGeofenceIdNative(JNIEnv *env, jobject self) {
    char id[128] = "";
    pthread_mutex_lock(&lock);
    int current = entered;
    if (current >= 0) snprintf(id, sizeof(id), "%s", fences[current].id);
    pthread_mutex_unlock(&lock);
    return current >= 0 ? (*env)->NewStringUTF(env, id) : NULL;
}

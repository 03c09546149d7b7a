/* Stand-in for the app's native player: libmplayerLib.so (PlayService) from this file, and
 * libMPlayer.so (PlayerJNI) from MPlayer.c, which includes it with MPLAYER defined, so that each
 * library exports only its own natives. It plays WAV streams (RIFF, 16-bit PCM) only.
 * A worker thread fetches the stream through java.net.URL, so the JVM's network settings apply,
 * and hands out interleaved stereo 16-bit PCM; mono is duplicated, extra channels are dropped.
 * Logs go to the stand-in server; it grants no licence and reports no payment. */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RING (1 << 19) /* shorts, about 6 s of 44.1 kHz stereo */
#define LOG_URL "http://b1.player.example/log/" /* the host the Java licence check talks to */

typedef struct {
    int refs, stop, rate, ended, rd, n; /* rd/n: read index and fill of ring */
    jobject conn;
    char *url, song[128], artist[128];
    short ring[RING];
} Sess;

typedef struct { JNIEnv *e; jobject in; jmethodID read; jbyteArray jb; Sess *s; } Rd;

static JavaVM *jvm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static Sess *cur;

jint JNI_OnLoad(JavaVM *vm, void *r) { jvm = vm; return JNI_VERSION_1_6; }

static int failed(JNIEnv *e) { if (!(*e)->ExceptionCheck(e)) return 0; (*e)->ExceptionClear(e); return 1; }
static unsigned le(const unsigned char *p, int n) { return n == 2 ? (unsigned)(p[0] | p[1] << 8) : le(p, 2) | le(p + 2, 2) << 16; }
static void unref(Sess *s) { if (--s->refs == 0) { free(s->url); free(s); } } /* under mu */

static jobject open_url(JNIEnv *e, const char *url) {
    jclass uc = (*e)->FindClass(e, "java/net/URL"), cc = (*e)->FindClass(e, "java/net/URLConnection");
    jobject u = (*e)->NewObject(e, uc, (*e)->GetMethodID(e, uc, "<init>", "(Ljava/lang/String;)V"), (*e)->NewStringUTF(e, url));
    jobject c = failed(e) ? NULL : (*e)->CallObjectMethod(e, u, (*e)->GetMethodID(e, uc, "openConnection", "()Ljava/net/URLConnection;"));
    if (failed(e) || !c) return NULL;
    (*e)->CallVoidMethod(e, c, (*e)->GetMethodID(e, cc, "setConnectTimeout", "(I)V"), 10000);
    if (!failed(e)) (*e)->CallVoidMethod(e, c, (*e)->GetMethodID(e, cc, "setReadTimeout", "(I)V"), 10000);
    return failed(e) ? NULL : c;
}

static void disconnect(JNIEnv *e, jobject c) {
    jclass hc = (*e)->FindClass(e, "java/net/HttpURLConnection");
    if ((*e)->IsInstanceOf(e, c, hc)) (*e)->CallVoidMethod(e, c, (*e)->GetMethodID(e, hc, "disconnect", "()V"));
    failed(e);
}

/* Reads 1..n bytes; -1 at end, on error or once stopped. */
static int rd_some(Rd *r, void *dst, int n) {
    int k = r->s->stop ? -1 : (*r->e)->CallIntMethod(r->e, r->in, r->read, r->jb, 0, n);
    if (failed(r->e) || k <= 0) return -1;
    (*r->e)->GetByteArrayRegion(r->e, r->jb, 0, k, dst);
    return k;
}

static int rd_full(Rd *r, unsigned char *dst, unsigned n) {
    for (int k; n > 0; dst += k, n -= k) if ((k = rd_some(r, dst, n)) < 0) return -1;
    return 0;
}

static int skip(Rd *r, unsigned n) {
    unsigned char b[4096];
    for (int k; n > 0; n -= k) if ((k = rd_some(r, b, n < sizeof b ? n : sizeof b)) < 0) return -1;
    return 0;
}

static void text(char *dst, const unsigned char *p, unsigned n) { /* printable ASCII, no < > */
    unsigned i = 0;
    for (; i < n && i < 127 && p[i]; i++) dst[i] = p[i] < 32 || p[i] > 126 || p[i] == '<' || p[i] == '>' ? ' ' : p[i];
    dst[i] = 0;
}

/* Waits for room, then appends; returns non-zero once stopped. */
static int push(Sess *s, const short *v, int n) {
    pthread_mutex_lock(&mu);
    while (!s->stop && RING - s->n < n) pthread_cond_wait(&cv, &mu);
    for (int i = 0; i < n && !s->stop; i++) s->ring[(s->rd + s->n++) % RING] = v[i];
    int st = s->stop;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return st;
}

static void stream(Rd *r, int ch, unsigned left) {
    unsigned char in[16384];
    short out[16384];
    int have = 0, fb = ch * 2, f, i, k;
    while (left > 0) {
        k = rd_some(r, in + have, (unsigned)(sizeof in - have) < left ? (int)sizeof in - have : (int)left);
        if (k < 0) break;
        left -= k, have += k, f = have / fb;
        for (i = 0; i < f; i++) {
            const unsigned char *p = in + i * fb;
            out[2 * i] = (short)le(p, 2), out[2 * i + 1] = (short)le(p + (ch > 1 ? 2 : 0), 2);
        }
        memmove(in, in + f * fb, have -= f * fb);
        if (push(r->s, out, 2 * f)) break;
    }
}

static void *worker(void *arg) {
    Sess *s = arg;
    JNIEnv *e;
    unsigned char h[4096], id[8];
    unsigned sz, k, m, p, len, ch = 0, rate = 0;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL);
    Rd r = {e, NULL, NULL, NULL, s};
    jobject c = open_url(e, s->url);
    pthread_mutex_lock(&mu);
    if (c) s->conn = (*e)->NewGlobalRef(e, c);
    int stop = s->stop;
    pthread_mutex_unlock(&mu);
    if (c && !stop) {
        jclass cc = (*e)->FindClass(e, "java/net/URLConnection"), ic = (*e)->FindClass(e, "java/io/InputStream");
        r.in = (*e)->CallObjectMethod(e, c, (*e)->GetMethodID(e, cc, "getInputStream", "()Ljava/io/InputStream;"));
        if (failed(e)) r.in = NULL;
        r.read = (*e)->GetMethodID(e, ic, "read", "([BII)I");
        r.jb = (*e)->NewByteArray(e, 16384);
    }
    if (r.in && !rd_full(&r, h, 12) && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        while (!rd_full(&r, id, 8)) {
            sz = le(id + 4, 4);
            if (!memcmp(id, "data", 4)) {
                if (!ch || !rate) break;
                pthread_mutex_lock(&mu);
                s->rate = rate;
                pthread_cond_broadcast(&cv);
                pthread_mutex_unlock(&mu);
                stream(&r, ch, sz ? sz : 0xFFFFFFFFu);
                break;
            }
            k = sz + (sz & 1), m = k < sizeof h ? k : sizeof h;
            if (rd_full(&r, h, m) || skip(&r, k - m)) break;
            if (!memcmp(id, "fmt ", 4) && m >= 16 && (le(h, 2) == 1 || le(h, 2) == 0xFFFE) && le(h + 14, 2) == 16)
                ch = le(h + 2, 2), rate = le(h + 4, 4);
            if (!memcmp(id, "LIST", 4) && m >= 4 && !memcmp(h, "INFO", 4))
                for (p = 4; p + 8 <= m && (len = le(h + p + 4, 4)) <= m - p - 8; p += 8 + len + (len & 1)) {
                    pthread_mutex_lock(&mu);
                    if (!memcmp(h + p, "INAM", 4)) text(s->song, h + p + 8, len);
                    if (!memcmp(h + p, "IART", 4)) text(s->artist, h + p + 8, len);
                    pthread_mutex_unlock(&mu);
                }
        }
    }
    if (r.in) {
        (*e)->CallVoidMethod(e, r.in, (*e)->GetMethodID(e, (*e)->FindClass(e, "java/io/InputStream"), "close", "()V"));
        failed(e);
    }
    pthread_mutex_lock(&mu);
    s->ended = 1;
    if (s->conn) (*e)->DeleteGlobalRef(e, s->conn);
    s->conn = NULL;
    pthread_cond_broadcast(&cv);
    unref(s);
    pthread_mutex_unlock(&mu);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Ends the current stream at once; its worker finishes on its own. */
static void stop_cur(JNIEnv *e) {
    jobject c = NULL;
    pthread_mutex_lock(&mu);
    Sess *s = cur;
    cur = NULL;
    if (s) {
        s->stop = 1;
        if (s->conn) c = (*e)->NewLocalRef(e, s->conn);
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
    if (c) disconnect(e, c);
    pthread_mutex_lock(&mu);
    if (s) unref(s);
    pthread_mutex_unlock(&mu);
}

static Sess *start(JNIEnv *e, const char *url, int extraRefs) {
    pthread_t t;
    stop_cur(e);
    Sess *s = calloc(1, sizeof *s);
    s->url = strdup(url);
    s->refs = 2 + extraRefs;
    pthread_mutex_lock(&mu);
    cur = s;
    if (pthread_create(&t, NULL, worker, s)) s->ended = 1, s->refs--;
    else pthread_detach(t);
    pthread_mutex_unlock(&mu);
    return s;
}

static void put(JNIEnv *e, jarray a, int bytes, int at, short *src, int n) {
    if (bytes) (*e)->SetByteArrayRegion(e, a, at * 2, n * 2, (jbyte *)src);
    else (*e)->SetShortArrayRegion(e, a, at, n, src);
}

/* Under mu: copies up to max samples, whole stereo frames, into a short[] or a byte[];
 * 0 if none is ready yet, -1 once the stream has ended and all was handed out. */
static int pull(JNIEnv *e, jarray a, int bytes, int max) {
    Sess *s = cur;
    if (!s) return -1;
    int n = (max < s->n ? max : s->n) & ~1, k = RING - s->rd < n ? RING - s->rd : n;
    if (!n) return s->ended ? -1 : 0;
    put(e, a, bytes, 0, s->ring + s->rd, k);
    put(e, a, bytes, k, s->ring, n - k);
    s->rd = (s->rd + n) % RING, s->n -= n;
    pthread_cond_broadcast(&cv);
    return n;
}

#ifndef MPLAYER /* ---- PlayService (libmplayerLib) ---- */

JNIEXPORT jint JNICALL Java_dalrodor_player_PlayService_Play(JNIEnv *e, jobject o, jstring url, jint mode) {
    const char *u = (*e)->GetStringUTFChars(e, url, NULL);
    if (!u) return -1;
    start(e, u, 0);
    (*e)->ReleaseStringUTFChars(e, url, u);
    return 0;
}

JNIEXPORT jint JNICALL Java_dalrodor_player_PlayService_Stop(JNIEnv *e, jobject o) { stop_cur(e); return 0; }

JNIEXPORT jstring JNICALL Java_dalrodor_player_PlayService_GetPlayInfo(JNIEnv *e, jobject o) {
    char b[512];
    pthread_mutex_lock(&mu);
    Sess *s = cur;
    snprintf(b, sizeof b, "<info><play_sts>%d</play_sts><sample_rate>%d</sample_rate><channels>2</channels>"
             "<song>%s</song><artist>%s</artist><format>%s</format></info>", !s || (s->ended && !s->n) ? 5 : s->rate ? 3 : 1,
             s ? s->rate : 0, s ? s->song : "", s ? s->artist : "", s && s->rate ? "WAV" : "");
    pthread_mutex_unlock(&mu);
    return (*e)->NewStringUTF(e, b);
}

JNIEXPORT jint JNICALL Java_dalrodor_player_PlayService_GetPCM(JNIEnv *e, jobject o, jshortArray buf) {
    pthread_mutex_lock(&mu);
    int n = pull(e, buf, 0, (*e)->GetArrayLength(e, buf));
    pthread_mutex_unlock(&mu);
    return n;
}

#else /* ---- PlayerJNI (libMPlayer) ---- */

static int force, version;
static char *lastUrl;

/* Blocks until the stream's format is known, then tells PlayerPCMOut. */
static jboolean old_play(JNIEnv *e, jobject audio) {
    if (!lastUrl) return JNI_FALSE;
    Sess *s = start(e, lastUrl, 1);
    pthread_mutex_lock(&mu);
    while (!force && !s->rate && !s->ended) pthread_cond_wait(&cv, &mu);
    int rate = force ? 0 : s->rate;
    unref(s);
    pthread_mutex_unlock(&mu);
    if (!rate) return JNI_FALSE;
    jboolean ok = (*e)->CallBooleanMethod(e, audio, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, audio), "init", "(III)Z"), 2, rate, 16);
    return !failed(e) && ok;
}

JNIEXPORT jboolean JNICALL Java_dalrodor_player_PlayerJNI_Play(JNIEnv *e, jclass c, jbyteArray url, jint len, jobject audio, jboolean noParse, jboolean encrypted) {
    int n = (*e)->GetArrayLength(e, url);
    if (len >= 0 && len < n) n = len;
    free(lastUrl);
    lastUrl = calloc(n + 1, 1);
    (*e)->GetByteArrayRegion(e, url, 0, n, (jbyte *)lastUrl);
    return old_play(e, audio);
}

/* Only one URL is ever resolved, so the next one is the same URL again. */
JNIEXPORT jboolean JNICALL Java_dalrodor_player_PlayerJNI_PlayNext(JNIEnv *e, jclass c, jobject audio, jboolean loop, jboolean fromCur) {
    return old_play(e, audio);
}

JNIEXPORT void JNICALL Java_dalrodor_player_PlayerJNI_PStop(JNIEnv *e, jclass c) { stop_cur(e); }

JNIEXPORT void JNICALL Java_dalrodor_player_PlayerJNI_PExit(JNIEnv *e, jclass c) {
    stop_cur(e);
    free(lastUrl);
    lastUrl = NULL;
}

JNIEXPORT void JNICALL Java_dalrodor_player_PlayerJNI_SetForceStop(JNIEnv *e, jclass c, jboolean f) {
    pthread_mutex_lock(&mu);
    force = f;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_dalrodor_player_PlayerJNI_getFinalURLCount(JNIEnv *e, jclass c) { return 1; }
JNIEXPORT jint JNICALL Java_dalrodor_player_PlayerJNI_getPlayURLIndex(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT void JNICALL Java_dalrodor_player_PlayerJNI_setVersionCode(JNIEnv *e, jclass c, jint v) { version = v; }

/* Bytes out in the AudioTrack's native order; 0 = nothing yet (after waiting up to 10 ms), -1 = ended. */
JNIEXPORT jint JNICALL Java_dalrodor_player_PlayerJNI_C_1fill_1audio_1out_1buffers(JNIEnv *e, jclass c, jobject bb, jint size) {
    jbyteArray a = (*e)->CallObjectMethod(e, bb, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, bb), "array", "()[B"));
    if (failed(e) || !a) return -1;
    int max = (*e)->GetArrayLength(e, a);
    max = (size < max ? size : max) / 2;
    pthread_mutex_lock(&mu);
    int n = pull(e, a, 1, max);
    if (!n && !force) {
        struct timespec t;
        clock_gettime(CLOCK_REALTIME, &t);
        t.tv_nsec += 10000000;
        if (t.tv_nsec >= 1000000000) t.tv_sec++, t.tv_nsec -= 1000000000;
        pthread_cond_timedwait(&cv, &mu, &t);
        n = pull(e, a, 1, max);
    }
    pthread_mutex_unlock(&mu);
    return n < 0 ? -1 : n * 2;
}

/* Appends key and the value, percent-encoded (raw: a '%' the caller already encoded stays). */
static void add(JNIEnv *e, char *q, size_t cap, const char *key, jstring v, int raw) {
    const unsigned char *p = v ? (const unsigned char *)(*e)->GetStringUTFChars(e, v, NULL) : NULL, *t;
    size_t n = strlen(q);
    n += snprintf(q + n, cap - n, "%s", key);
    if (n >= cap) n = cap - 1;
    for (t = p; t && *t && n + 4 < cap; t++)
        if (isalnum(*t) || strchr("-_.~", *t) || (raw && *t == '%')) q[n++] = *t, q[n] = 0;
        else n += sprintf(q + n, "%%%02X", *t);
    if (p) (*e)->ReleaseStringUTFChars(e, v, (const char *)p);
}

static jboolean send_log(JNIEnv *e, char *q) {
    int code = 0;
    snprintf(q + strlen(q), 32, "&ver=%d", version);
    jobject c = open_url(e, q);
    jclass hc = (*e)->FindClass(e, "java/net/HttpURLConnection");
    if (c && (*e)->IsInstanceOf(e, c, hc)) {
        code = (*e)->CallIntMethod(e, c, (*e)->GetMethodID(e, hc, "getResponseCode", "()I"));
        if (failed(e)) code = 0;
        disconnect(e, c);
    }
    return code == 200;
}

JNIEXPORT jstring JNICALL Java_dalrodor_player_PlayerJNI_transferLicense(JNIEnv *e, jclass c, jobject cx, jstring lic, jobject wifi) {
    char q[4096] = "";
    add(e, q, sizeof q - 32, "lic=", lic, 0);
    snprintf(q + strlen(q), 32, "&ver=%d", version);
    return (*e)->NewStringUTF(e, q);
}

/* The purchase is never confirmed here: "NG" is the unpaid answer. */
JNIEXPORT jstring JNICALL Java_dalrodor_player_PlayerJNI_payPalCheck(JNIEnv *e, jclass c, jobject cx, jstring txId, jstring lang) {
    return (*e)->NewStringUTF(e, "NG");
}

JNIEXPORT jboolean JNICALL Java_dalrodor_player_PlayerJNI_reportLog(JNIEnv *e, jclass c, jobject cx, jstring lic, jstring log, jstring sent, jobject wifi) {
    char q[16384] = LOG_URL "report?";
    add(e, q, sizeof q - 32, "lic=", lic, 0);
    add(e, q, sizeof q - 32, "&log=", log, 0);
    add(e, q, sizeof q - 32, "&sent=", sent, 0);
    return send_log(e, q);
}

/* Start and end times come already percent-encoded from PlayerListenLogThread. */
JNIEXPORT jboolean JNICALL Java_dalrodor_player_PlayerJNI_listenLog(JNIEnv *e, jclass c, jobject cx, jstring start, jstring end, jstring radId, jstring lan, jstring from, jstring status) {
    char q[2048] = LOG_URL "listen?";
    add(e, q, sizeof q - 32, "start=", start, 1);
    add(e, q, sizeof q - 32, "&end=", end, 1);
    add(e, q, sizeof q - 32, "&rad_id=", radId, 1);
    add(e, q, sizeof q - 32, "&lan=", lan, 1);
    add(e, q, sizeof q - 32, "&from=", from, 1);
    add(e, q, sizeof q - 32, "&status=", status, 1);
    return send_log(e, q);
}
#endif

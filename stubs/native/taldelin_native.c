/*
 * Stand-in for the closed native engine libtaldelin-native (see README and STANDINS.md section 1).
 * The real library finds, pairs and streams from the console, signs in to the console's online
 * service and asks the licence server. This one reads console-standin.txt in saveDir on each call
 * ("console NAME ADDRESS DEVICE_ID CONNECT_ERROR [VIDEO_FILE [AUDIO_FILE]]" and
 * "account DA_TOKEN GAMERTAG" lines), keeps real profiles in saveDir (profiles.txt with
 * "uuid<TAB>field<TAB>value" lines, current.txt with the current uuid), streams an H.264 Annex B
 * file and raw 16-bit stereo 48 kHz PCM from a native thread, appends input states to
 * console-input.txt, and refuses every licence.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define BRIDGE "com/taldelin/android/XboxNativeBridge"

typedef struct { char name[256], addr[256], id[256], video[4096], audio[4096]; int err; } Console;
typedef struct { char *u, *f, *v; } Rec;

static char save_dir[4096];
static char last_scan[256];
static JavaVM *vm;
static jclass bridge_class;
static jmethodID feed_video, feed_audio, configure_audio, peer_disconnected;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t stream_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t stream_thread;
static int stream_running;
static volatile int stream_stop;
static Console stream_console;
static Rec *recs;
static int nrec, caprec;

static void path(char *out, const char *name) { snprintf(out, 4096, "%s/%s", save_dir, name); }

static char *jdup(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static int split(char *line, char **f, int max) {
    int n = 0;
    char *save;
    for (char *t = strtok_r(line, " \r\n", &save); t && n < max; t = strtok_r(NULL, " \r\n", &save)) f[n++] = t;
    return n;
}

/* The index-th console line of the stand-in file. */
static int console_at(int index, Console *c) {
    char p[4096], *line = NULL, *f[8];
    size_t cap = 0;
    int k = 0, found = 0;
    path(p, "console-standin.txt");
    FILE *in = fopen(p, "r");
    if (!in) return 0;
    while (!found && getline(&line, &cap, in) > 0) {
        int n = split(line, f, 8);
        if (n < 5 || strcmp(f[0], "console") != 0 || k++ != index) continue;
        snprintf(c->name, sizeof c->name, "%s", f[1]);
        snprintf(c->addr, sizeof c->addr, "%s", f[2]);
        snprintf(c->id, sizeof c->id, "%s", f[3]);
        c->err = atoi(f[4]);
        snprintf(c->video, sizeof c->video, "%s", n > 5 ? f[5] : "");
        snprintf(c->audio, sizeof c->audio, "%s", n > 6 ? f[6] : "");
        found = 1;
    }
    free(line);
    fclose(in);
    return found;
}

/* Gamertag of the account whose DA token is token. */
static int account(const char *token, char *gamertag) {
    char p[4096], *line = NULL, *f[4];
    size_t cap = 0;
    int found = 0;
    path(p, "console-standin.txt");
    FILE *in = fopen(p, "r");
    if (!in) return 0;
    while (!found && getline(&line, &cap, in) > 0) {
        if (split(line, f, 4) >= 3 && strcmp(f[0], "account") == 0 && strcmp(f[1], token) == 0) {
            snprintf(gamertag, 256, "%s", f[2]);
            found = 1;
        }
    }
    free(line);
    fclose(in);
    return found;
}

static int find_console(const char *id, const char *addr, Console *c) {
    for (int i = 0; console_at(i, c); i++) {
        if (strcmp(c->id, id) == 0 && (!*addr || strcmp(c->addr, addr) == 0)) return 1;
    }
    return 0;
}

/* Profile store: the whole file is loaded into recs on each call and written back on change. */
static char *unescape(const char *s) {
    char *r = malloc(strlen(s) + 1), *o = r;
    for (; *s; s++) {
        if (*s == '\\' && s[1]) {
            s++;
            *o++ = *s == 't' ? '\t' : *s == 'n' ? '\n' : *s == 'r' ? '\r' : *s;
        } else {
            *o++ = *s;
        }
    }
    *o = 0;
    return r;
}

static void escape(FILE *out, const char *s) {
    for (; *s; s++) {
        if (*s == '\\') fputs("\\\\", out);
        else if (*s == '\t') fputs("\\t", out);
        else if (*s == '\n') fputs("\\n", out);
        else if (*s == '\r') fputs("\\r", out);
        else fputc(*s, out);
    }
}

static void add(char *u, char *f, char *v) {
    if (nrec == caprec) {
        caprec = caprec ? caprec * 2 : 32;
        recs = realloc(recs, caprec * sizeof(Rec));
    }
    recs[nrec++] = (Rec){u, f, v};
}

static void load(void) {
    char p[4096], *line = NULL;
    size_t cap = 0;
    ssize_t len;
    for (int i = 0; i < nrec; i++) { free(recs[i].u); free(recs[i].f); free(recs[i].v); }
    nrec = 0;
    path(p, "profiles.txt");
    FILE *in = fopen(p, "r");
    if (!in) return;
    while ((len = getline(&line, &cap, in)) > 0) {
        if (line[len - 1] == '\n') line[len - 1] = 0;
        char *t1 = strchr(line, '\t'), *t2 = t1 ? strchr(t1 + 1, '\t') : NULL;
        if (!t2) continue;
        *t1 = *t2 = 0;
        add(unescape(line), unescape(t1 + 1), unescape(t2 + 1));
    }
    free(line);
    fclose(in);
}

static void save(void) {
    char p[4096], tmp[4200];
    path(p, "profiles.txt");
    snprintf(tmp, sizeof tmp, "%s.tmp", p);
    FILE *out = fopen(tmp, "w");
    if (!out) return;
    for (int i = 0; i < nrec; i++) {
        escape(out, recs[i].u); fputc('\t', out);
        escape(out, recs[i].f); fputc('\t', out);
        escape(out, recs[i].v); fputc('\n', out);
    }
    fclose(out);
    rename(tmp, p);
}

static int find(const char *u, const char *f) {
    for (int i = nrec - 1; i >= 0; i--) {
        if (strcmp(recs[i].u, u) == 0 && (!f || strcmp(recs[i].f, f) == 0)) return i;
    }
    return -1;
}

static const char *field(const char *u, const char *f) {
    int i = find(u, f);
    return i < 0 ? "" : recs[i].v;
}

static void set(const char *u, const char *f, const char *v) {
    int i = find(u, f);
    if (i >= 0) {
        free(recs[i].v);
        recs[i].v = strdup(v);
    } else {
        add(strdup(u), strdup(f), strdup(v));
    }
}

static void write_current(const char *u) {
    char p[4096];
    path(p, "current.txt");
    FILE *out = fopen(p, "w");
    if (out) { fputs(u, out); fclose(out); }
}

/* The stored current uuid if it still exists, else the first profile; NULL when none (after load). */
static const char *current(char *buf) {
    char p[4096];
    path(p, "current.txt");
    FILE *in = fopen(p, "r");
    buf[0] = 0;
    if (in) {
        if (fgets(buf, 256, in)) buf[strcspn(buf, "\r\n")] = 0;
        fclose(in);
    }
    if (find(buf, NULL) >= 0) return buf;
    return nrec > 0 ? recs[0].u : NULL;
}

static jobject connect_result(JNIEnv *env, int find_res, int err, const char *addr) {
    jclass c = (*env)->FindClass(env, BRIDGE "$XboxConnectResult");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(IIILjava/lang/String;)V");
    return (*env)->NewObject(env, c, m, find_res, err, 0, addr ? (*env)->NewStringUTF(env, addr) : NULL);
}

static jobject register_result(JNIEnv *env, int err, const char *gamertag) {
    jclass c = (*env)->FindClass(env, BRIDGE "$XboxRegisterResult");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(IIILjava/lang/String;)V");
    return (*env)->NewObject(env, c, m, err, 0, 0, gamertag ? (*env)->NewStringUTF(env, gamertag) : NULL);
}

/* The console of profile u, looked up by its device id (and its manual address when set). */
static int profile_console(const char *u, Console *c, char *token) {
    char buf[256], id[256], addr[256];
    pthread_mutex_lock(&lock);
    load();
    if (!u) u = current(buf);
    int ok = u && find(u, NULL) >= 0;
    if (ok) {
        snprintf(id, sizeof id, "%s", field(u, "xboxDeviceID"));
        snprintf(addr, sizeof addr, "%s", field(u, "manualXboxIP"));
        if (token) snprintf(token, 4096, "%s", field(u, "daToken"));
    }
    pthread_mutex_unlock(&lock);
    return ok && find_console(id, addr, c);
}

/* Stream thread: one access unit per video call at about 60 a second, audio in 20 ms chunks. */
static int next_nal(const unsigned char *b, size_t len, size_t *pos, size_t *start, size_t *nlen) {
    size_t i = *pos;
    while (i + 3 <= len && !(b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1)) i++;
    if (i + 3 > len) return 0;
    *start = i + 3;
    for (i = *start; i + 3 <= len && !(b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1); i++);
    if (i + 3 > len) i = len;
    *pos = i;
    while (i > *start && b[i - 1] == 0) i--;
    *nlen = i - *start;
    return 1;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static void feed(JNIEnv *env, jmethodID m, long long pts, const void *data, size_t len) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, data);
    (*env)->CallStaticVoidMethod(env, bridge_class, m, 0, (jlong)pts, a, (jint)len);
    check(env);
    (*env)->DeleteLocalRef(env, a);
}

static void *stream_main(void *arg) {
    JNIEnv *env;
    unsigned char *video = NULL, *pkt = NULL, chunk[3840];
    size_t vlen = 0, pos = 0, start, nlen;
    long long frame = 0, audio_us = 0;
    FILE *af = stream_console.audio[0] ? fopen(stream_console.audio, "rb") : NULL;
    (void)arg;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    if (stream_console.video[0]) {
        FILE *vf = fopen(stream_console.video, "rb");
        if (vf) {
            fseek(vf, 0, SEEK_END);
            vlen = (size_t)ftell(vf);
            rewind(vf);
            video = malloc(vlen + 1);
            vlen = fread(video, 1, vlen, vf);
            fclose(vf);
        }
        pkt = malloc(vlen * 2 + 16);
    }
    if (af) {
        (*env)->CallStaticVoidMethod(env, bridge_class, configure_audio, 2, 48000);
        check(env);
    }
    while (!stream_stop) {
        if (pkt) {
            size_t plen = 0;
            int vcl = 0;
            while (!vcl && next_nal(video, vlen, &pos, &start, &nlen)) {
                int type = video[start] & 31;
                if (nlen == 0 || type == 9) continue;
                memcpy(pkt + plen, "\0\0\0\1", 4);
                memcpy(pkt + plen + 4, video + start, nlen);
                plen += 4 + nlen;
                vcl = type >= 1 && type <= 5;
            }
            if (plen == 0) {
                (*env)->CallStaticVoidMethod(env, bridge_class, peer_disconnected);
                check(env);
                break;
            }
            feed(env, feed_video, frame * 16667, pkt, plen);
        }
        frame++;
        while (af && audio_us <= frame * 16667) {
            size_t n = fread(chunk, 1, sizeof chunk, af);
            if (n == 0) { fclose(af); af = NULL; break; }
            feed(env, feed_audio, audio_us, chunk, n);
            audio_us += 20000;
        }
        usleep(16667);
    }
    if (af) fclose(af);
    free(video);
    free(pkt);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void stop_stream(void) {
    pthread_mutex_lock(&stream_lock);
    if (stream_running) {
        stream_stop = 1;
        if (pthread_equal(pthread_self(), stream_thread)) pthread_detach(stream_thread);
        else pthread_join(stream_thread, NULL);
        stream_running = 0;
    }
    pthread_mutex_unlock(&stream_lock);
}

JNIEXPORT jint JNICALL Java_com_taldelin_android_XboxNativeBridge_initBridge(JNIEnv *env, jclass cls, jstring saveDir, jstring licenseTag, jobject assetManager, jstring deviceId, jint clientFlags) {
    stop_stream();
    char *dir = jdup(env, saveDir);
    snprintf(save_dir, sizeof save_dir, "%s", dir);
    free(dir);
    (*env)->GetJavaVM(env, &vm);
    if (bridge_class) (*env)->DeleteGlobalRef(env, bridge_class);
    bridge_class = (*env)->NewGlobalRef(env, cls);
    feed_video = (*env)->GetStaticMethodID(env, cls, "bridgeFeedVideoData", "(IJ[BI)V");
    feed_audio = (*env)->GetStaticMethodID(env, cls, "bridgeFeedAudioData", "(IJ[BI)V");
    configure_audio = (*env)->GetStaticMethodID(env, cls, "bridgeConfigureAudioStream", "(II)V");
    peer_disconnected = (*env)->GetStaticMethodID(env, cls, "bridgePeerDisconnected", "()V");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_taldelin_android_XboxNativeBridge_getLicenseType(JNIEnv *env, jclass cls) {
    return -1; /* LICENSE_TYPE_NONE: no licence is ever granted here */
}

JNIEXPORT jobject JNICALL Java_com_taldelin_android_XboxNativeBridge_validateLicense(JNIEnv *env, jclass cls, jstring tag) {
    jclass c = (*env)->FindClass(env, BRIDGE "$LicenseValidationResult");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(II)V");
    return (*env)->NewObject(env, c, m, -8013, 403); /* XBOX_SERVER_ERROR_SERVER_REJECTED */
}

JNIEXPORT jobjectArray JNICALL Java_com_taldelin_android_XboxNativeBridge_scanForXboxes(JNIEnv *env, jclass cls, jstring extraAddress) {
    char *extra = jdup(env, extraAddress);
    Console c;
    int idx[256], n = 0;
    pthread_mutex_lock(&lock);
    snprintf(last_scan, sizeof last_scan, "%s", extra);
    pthread_mutex_unlock(&lock);
    for (int i = 0; n < 256 && console_at(i, &c); i++) {
        if (!*extra || strcmp(c.addr, extra) == 0) idx[n++] = i;
    }
    jclass dc = (*env)->FindClass(env, BRIDGE "$XboxDevice");
    jmethodID m = (*env)->GetMethodID(env, dc, "<init>", "(ILjava/lang/String;)V");
    jobjectArray arr = (*env)->NewObjectArray(env, n, dc, NULL);
    for (int i = 0; i < n; i++) {
        console_at(idx[i], &c);
        jstring name = (*env)->NewStringUTF(env, c.name);
        jobject d = (*env)->NewObject(env, dc, m, idx[i], name);
        (*env)->SetObjectArrayElement(env, arr, i, d);
        (*env)->DeleteLocalRef(env, d);
        (*env)->DeleteLocalRef(env, name);
    }
    free(extra);
    return arr;
}

JNIEXPORT jobject JNICALL Java_com_taldelin_android_XboxNativeBridge_connectToXbox(JNIEnv *env, jclass cls) {
    Console c;
    char token[4096], gamertag[256];
    stop_stream();
    if (!profile_console(NULL, &c, token)) return connect_result(env, -1, -1, NULL);
    if (!account(token, gamertag)) return connect_result(env, 1, -2, c.addr);
    if (c.err != 0) return connect_result(env, 1, c.err, c.addr);
    pthread_mutex_lock(&stream_lock);
    stream_console = c;
    stream_stop = 0;
    stream_running = pthread_create(&stream_thread, NULL, stream_main, NULL) == 0;
    pthread_mutex_unlock(&stream_lock);
    return connect_result(env, 1, 0, c.addr);
}

JNIEXPORT jobject JNICALL Java_com_taldelin_android_XboxNativeBridge_registerXbox(JNIEnv *env, jclass cls, jint index, jstring daToken, jstring sessionKey, jstring tokenCreation, jstring tokenExpiry) {
    Console c;
    char gamertag[256], uuid[40];
    unsigned char r[16];
    if (!console_at(index, &c)) return register_result(env, -1, NULL);
    char *t[4] = {jdup(env, daToken), jdup(env, sessionKey), jdup(env, tokenCreation), jdup(env, tokenExpiry)};
    int known = account(t[0], gamertag);
    if (known) {
        FILE *rnd = fopen("/dev/urandom", "rb");
        if (!rnd || fread(r, 1, 16, rnd) != 16) {
            for (int i = 0; i < 16; i++) r[i] = (unsigned char)(rand() ^ time(NULL) >> i);
        }
        if (rnd) fclose(rnd);
        r[6] = (r[6] & 0x0f) | 0x40;
        r[8] = (r[8] & 0x3f) | 0x80;
        snprintf(uuid, sizeof uuid, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                 r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15]);
        pthread_mutex_lock(&lock);
        load();
        set(uuid, "profileName", c.name);
        set(uuid, "xboxName", c.name);
        set(uuid, "xboxDeviceID", c.id);
        set(uuid, "manualXboxIP", last_scan);
        set(uuid, "gamerTag", gamertag);
        set(uuid, "videoQuality", "");
        set(uuid, "daToken", t[0]);
        set(uuid, "sessionKey", t[1]);
        set(uuid, "tokenCreation", t[2]);
        set(uuid, "tokenExpiry", t[3]);
        save();
        write_current(uuid);
        pthread_mutex_unlock(&lock);
    }
    for (int i = 0; i < 4; i++) free(t[i]);
    return known ? register_result(env, 0, gamertag) : register_result(env, -7010, NULL);
}

JNIEXPORT void JNICALL Java_com_taldelin_android_XboxNativeBridge_updateInputState(JNIEnv *env, jclass cls, jobject state) {
    char p[4096];
    if (!state) return;
    jclass c = (*env)->GetObjectClass(env, state);
    const char *names[6] = {"LT", "RT", "leftThumbX", "leftThumbY", "rightThumbX", "rightThumbY"};
    path(p, "console-input.txt");
    FILE *out = fopen(p, "a");
    if (!out) return;
    fprintf(out, "%x", (*env)->GetIntField(env, state, (*env)->GetFieldID(env, c, "digitalButtons", "I")));
    for (int i = 0; i < 6; i++) {
        fprintf(out, " %g", (*env)->GetFloatField(env, state, (*env)->GetFieldID(env, c, names[i], "F")));
    }
    fputc('\n', out);
    fclose(out);
}

JNIEXPORT jboolean JNICALL Java_com_taldelin_android_XboxNativeBridge_disconnectFromXbox(JNIEnv *env, jclass cls) {
    stop_stream();
    return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_com_taldelin_android_XboxProfile_profileManagerGetProfileList(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    load();
    int n = 0;
    const char **list = malloc((nrec + 1) * sizeof(char *));
    for (int i = 0; i < nrec; i++) {
        int seen = 0;
        for (int j = 0; j < n && !seen; j++) seen = strcmp(list[j], recs[i].u) == 0;
        if (!seen) list[n++] = recs[i].u;
    }
    jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, list[i]);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    free(list);
    pthread_mutex_unlock(&lock);
    return arr;
}

JNIEXPORT jstring JNICALL Java_com_taldelin_android_XboxProfile_profileManagerGetCurrentProfileUUID(JNIEnv *env, jclass cls) {
    char buf[256];
    pthread_mutex_lock(&lock);
    load();
    const char *u = current(buf);
    jstring s = u ? (*env)->NewStringUTF(env, u) : NULL;
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT void JNICALL Java_com_taldelin_android_XboxProfile_profileManagerSetCurrentProfileUUID(JNIEnv *env, jclass cls, jstring inUuid) {
    char *u = jdup(env, inUuid);
    pthread_mutex_lock(&lock);
    write_current(u);
    pthread_mutex_unlock(&lock);
    free(u);
}

JNIEXPORT void JNICALL Java_com_taldelin_android_XboxProfile_profileManagerDeleteProfileUUID(JNIEnv *env, jclass cls, jstring inUuid) {
    char buf[256], *u = jdup(env, inUuid);
    int kept = 0;
    pthread_mutex_lock(&lock);
    load();
    const char *cur = current(buf);
    int was_current = cur && strcmp(cur, u) == 0;
    for (int i = 0; i < nrec; i++) {
        if (strcmp(recs[i].u, u) == 0) { free(recs[i].u); free(recs[i].f); free(recs[i].v); }
        else recs[kept++] = recs[i];
    }
    nrec = kept;
    save();
    if (was_current) write_current(nrec > 0 ? recs[0].u : "");
    pthread_mutex_unlock(&lock);
    free(u);
}

JNIEXPORT jint JNICALL Java_com_taldelin_android_XboxProfile_profileRefreshMSALogin(JNIEnv *env, jclass cls, jstring uuid, jstring daToken, jstring sessionKey, jstring tokenCreation, jstring tokenExpiry) {
    char gamertag[256];
    char *u = jdup(env, uuid), *t[4] = {jdup(env, daToken), jdup(env, sessionKey), jdup(env, tokenCreation), jdup(env, tokenExpiry)};
    int known = account(t[0], gamertag);
    if (known) {
        pthread_mutex_lock(&lock);
        load();
        if (find(u, NULL) >= 0) {
            set(u, "daToken", t[0]);
            set(u, "sessionKey", t[1]);
            set(u, "tokenCreation", t[2]);
            set(u, "tokenExpiry", t[3]);
            save();
        }
        pthread_mutex_unlock(&lock);
    }
    free(u);
    for (int i = 0; i < 4; i++) free(t[i]);
    return known ? 0 : -7010; /* XBOX_MSA_INVALID_SECURITY_TOKEN */
}

JNIEXPORT void JNICALL Java_com_taldelin_android_XboxProfile_setProfileField(JNIEnv *env, jclass cls, jstring uuid, jstring fieldName, jstring value) {
    char *u = jdup(env, uuid), *f = jdup(env, fieldName), *v = jdup(env, value);
    pthread_mutex_lock(&lock);
    load();
    if (find(u, NULL) >= 0) {
        set(u, f, v);
        save();
    }
    pthread_mutex_unlock(&lock);
    free(u); free(f); free(v);
}

JNIEXPORT jstring JNICALL Java_com_taldelin_android_XboxProfile_getProfileField(JNIEnv *env, jclass cls, jstring uuid, jstring fieldName) {
    char *u = jdup(env, uuid), *f = jdup(env, fieldName);
    pthread_mutex_lock(&lock);
    load();
    jstring s = (*env)->NewStringUTF(env, field(u, f));
    pthread_mutex_unlock(&lock);
    free(u); free(f);
    return s;
}

JNIEXPORT jobject JNICALL Java_com_taldelin_android_XboxProfile_profileTestConnection(JNIEnv *env, jclass cls, jstring inUuid) {
    Console c;
    char *u = jdup(env, inUuid);
    int found = profile_console(u, &c, NULL);
    free(u);
    return found ? connect_result(env, 1, 0, c.addr) : connect_result(env, -1, -1, NULL);
}

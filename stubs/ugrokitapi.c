/*
 * Stand-in for the reader's native library and the reader itself: libugrokitapi, the JNI side of
 * com.nordalio.api.Jni, here a simulated RFID reader for tests on the JVM (Robolectric).
 *
 * The reader (identity, battery, region list, barcodes and the tags in its field with their
 * memory) is described by a plain text "reader file" (format: see stubs/reader.txt), named by the
 * Java system property "ugi.reader", else the environment variable UGI_READER, else
 * "stubs/reader.txt" relative to the working directory. It is read at ByteProtocolInit, again at
 * each connect when its path or content changed, and its tag list is re-read during inventory
 * rounds when its content changed.
 *
 * Threads: work that Java starts on its main thread runs on worker threads here (connection,
 * inventory, periodic battery report, firmware update, test connection, continuous test). All
 * state is guarded by one mutex, which is never held while calling into Java. ByteProtocolInit
 * and ByteProtocolExit end every worker (a new "session") and reset the reader.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_nordalio_api_Jni_##name
#define MAXTAGS 64
#define MAXREG 16
#define MAXFREQ 64
#define MAXSCAN 32
#define HIST 128          /* longest read history reported */
#define DETAIL 32         /* detailed per-read records kept per tag between reports */
#define EPCMAX 62
#define ROUND_MS 50       /* one inventory round */
#define MAGIC 0x5EEDL     /* mixed into the third opaque long of releaseStateCallback */

/* Tag access results (UgiInventory.TagAccessReturnValues order). */
enum { OK, WRONG_PASSWORD, PASSWORD_REQUIRED, MEMORY_OVERRUN, TAG_NOT_FOUND, GENERAL_ERROR, INVENTORY_STOPPED };
enum { VIA_NONE, VIA_AUDIO, VIA_EXT };
enum { E_OPEN, E_CLOSE, E_PLUG, E_UNPLUG, E_EXTUP, E_EXTDOWN };

/* ---------------------------------------------------------------- Java callbacks */

enum { C_THREADNAME, C_LOCALIZE, C_BEFOREAUTO, C_CONNSTATE, C_OPENPROGRESS, C_OPEN, C_TESTPROGRESS, C_TEST,
       C_ECHOSTATUS, C_ECHO, C_BPINIT, C_BPEXIT, C_BPOPEN, C_BPCLOSE, C_RELEASE, C_HISTORY, C_STATE, C_FILTER,
       C_TAGCHANGED, C_PROGRAMMED, C_ACCESSED, C_READ, C_CUSTOM, C_POWER, C_GETBATTERY, C_REPORTBATTERY,
       C_BARCODE, C_TUNEONE, C_TUNEDONE, C_FUPROGRESS, C_FUDONE, C_CTPING, C_CTDONE, NCB };

static const char *const cbdef[NCB][2] = {
    {"setThreadName", "(Ljava/lang/String;)V"},
    {"localize", "(I)Ljava/lang/String;"},
    {"beforeAutoConfigAfterConnect", "()V"},
    {"connectionStateCallback", "(I)V"},
    {"openConnectionProgressCallback", "(Z[DIIILjava/lang/Object;)V"},
    {"openConnectionCallback", "(Z[DILjava/lang/Object;)V"},
    {"testConnectionProgressCallback", "(IIILjava/lang/Object;)V"},
    {"testConnectionCallback", "(IIILjava/lang/Object;)V"},
    {"echoTestStatusCallback", "(Ljava/lang/String;Ljava/lang/Object;)V"},
    {"echoTestCallback", "(ZLjava/lang/Object;)V"},
    {"byteProtocolInitCallback", "()V"},
    {"byteProtocolExitCallback", "()V"},
    {"byteProtocolOpenCallback", "()V"},
    {"byteProtocolCloseCallback", "()V"},
    {"releaseStateCallback", "(JJIJLjava/lang/Object;)V"},
    {"historyCallback", "(ILjava/lang/Object;)V"},
    {"stateCallback", "(ZIZLjava/lang/Object;)V"},
    {"filterLowLevelCallback", "([BLjava/lang/Object;)Z"},
    {"tagChangedCallback", "(ZZI[B[B[B[BJIJDDZ[I[D[ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V"},
    {"tagProgrammedCallback", "([B[BILjava/lang/Object;)V"},
    {"tagAccessedCallback", "([BILjava/lang/Object;)V"},
    {"tagReadCallback", "([B[BILjava/lang/Object;)V"},
    {"tagCustomCommandCallback", "([BZ[BILjava/lang/Object;)V"},
    {"changePowerCallback", "(ZLjava/lang/Object;)V"},
    {"getBatteryInfoCallback", "([ILjava/lang/Object;)V"},
    {"reportBatteryInfoCallback", "(IIZZZZZZZZZILjava/lang/String;)V"},
    {"barcodeCallback", "([B)V"},
    {"tuneOneFrequencyCallback", "(IIIILjava/lang/Object;)V"},
    {"tuneCompletedCallback", "(ZLjava/lang/Object;)V"},
    {"fuProgressCallback", "(IIZLjava/lang/Object;)V"},
    {"fuCompletedCallback", "(IILjava/lang/Object;)V"},
    {"commandContinuousTestPingCallback", "()Z"},
    {"commandContinuousTestCompletedCallback", "(Z)V"},
};

static JavaVM *jvm;
static jclass jcls, sysCls, intCls, objCls;
static jmethodID mid[NCB], getProp, intValueOf;

static void check(JNIEnv *e) {
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
}

/* Calls a void callback. Booleans are passed as jint (varargs promotion), longs as jlong. */
static void call(JNIEnv *e, int id, ...) {
    va_list ap;
    if (!e || !jcls || !mid[id]) return;
    va_start(ap, id);
    (*e)->CallStaticVoidMethodV(e, jcls, mid[id], ap);
    va_end(ap);
    check(e);
}

static int zcall(JNIEnv *e, int id, ...) {
    va_list ap; jboolean r;
    if (!e || !jcls || !mid[id]) return 0;
    va_start(ap, id);
    r = (*e)->CallStaticBooleanMethodV(e, jcls, mid[id], ap);
    va_end(ap);
    if ((*e)->ExceptionCheck(e)) { check(e); return 0; }
    return r;
}

static JNIEnv *attach(const char *name) {
    JNIEnv *e = NULL;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL) != JNI_OK) return NULL;
    jstring s = (*e)->NewStringUTF(e, name);
    call(e, C_THREADNAME, s);
    (*e)->DeleteLocalRef(e, s);
    return e;
}

static jbyteArray jbytes(JNIEnv *e, const uint8_t *p, int n) {
    if (n < 0) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, n);
    if (a && n) (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
    return a;
}

static jintArray jints(JNIEnv *e, const int *p, int n) {
    jintArray a = (*e)->NewIntArray(e, n);
    if (a && n) (*e)->SetIntArrayRegion(e, a, 0, n, (const jint *)p);
    return a;
}

/* Copies a Java byte[] (at most cap bytes); returns its length, -1 for null. */
static int cbytes(JNIEnv *e, jbyteArray a, uint8_t *out, int cap) {
    if (!a) return -1;
    int n = (*e)->GetArrayLength(e, a);
    if (n > cap) n = cap;
    (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)out);
    return n;
}

static void cstr(JNIEnv *e, jstring s, char *out, size_t n) {
    out[0] = 0;
    if (!s) return;
    const char *p = (*e)->GetStringUTFChars(e, s, NULL);
    if (p) { snprintf(out, n, "%s", p); (*e)->ReleaseStringUTFChars(e, s, p); }
}

/* ---------------------------------------------------------------- shared state */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;   /* broadcast on every change anyone may wait for */
#define LOCK() pthread_mutex_lock(&mu)
#define UNLOCK() pthread_mutex_unlock(&mu)
static unsigned gen;        /* session generation: bumped by ByteProtocolInit/Exit to end every worker */
static int nThreads;        /* workers alive */

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Waits (mu held) until the absolute time `until` or any broadcast. */
static void wait_until(long long until) {
    struct timespec ts = { (time_t)(until / 1000), (long)(until % 1000) * 1000000L };
    pthread_cond_timedwait(&cv, &mu, &ts);
}

/* Sleeps ms; returns 0 early when the session ended or *cancel became nonzero. */
static int nap(int ms, unsigned g, const int *cancel) {
    long long until = now_ms() + ms;
    int ok;
    LOCK();
    while ((ok = gen == g && !(cancel && *cancel)) && now_ms() < until) wait_until(until);
    UNLOCK();
    return ok;
}

static int spawn2(void *(*fn)(void *), void *arg, pthread_t *out) {   /* mu held; counts the thread */
    pthread_t t; pthread_attr_t a;
    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    int r = pthread_create(&t, &a, fn, arg);
    pthread_attr_destroy(&a);
    if (r == 0) { nThreads++; if (out) *out = t; }
    return r == 0;
}
#define spawn(fn, arg) spawn2(fn, arg, NULL)

static void thread_end(JNIEnv *e) {
    if (e) (*jvm)->DetachCurrentThread(jvm);
    LOCK(); nThreads--; pthread_cond_broadcast(&cv); UNLOCK();
}

static uint64_t rng = 0x9E3779B97F4A7C15ULL;
static unsigned rnd(void) {   /* xorshift; callers hold mu or don't care */
    rng ^= rng << 13; rng ^= rng >> 7; rng ^= rng << 17;
    return (unsigned)(rng >> 16);
}

/* ---------------------------------------------------------------- the reader */

typedef struct { char name[40]; int maxPower, lbt, n, f[MAXFREQ]; } Region;

typedef struct {
    char model[64], region[40];
    int serial, fw[3], hfv[3], hasHf, bcv[3], hasBc, hwRev, proto, supProto, maxPower;
    int batt, minutes, mv, charging, ext, temp, tooHot, fuMin, rate, spb, mustSet;
    Region reg[MAXREG]; int nReg;
    char scan[MAXSCAN][128]; int nScan;
} Conf;

typedef struct {
    int used, gone, killed, hf, lock, dirty;
    char key[2 * EPCMAX + 1];               /* EPC in the reader file: identifies the tag across reloads */
    uint8_t epc[EPCMAX], tid[64], user[512], res[64];
    int epcLen, tidLen, userLen, resLen;
    double rssi;
    /* state of the running inventory */
    int seen, rej, times, epcChanged, oldLen, ndet, hist[HIST];
    uint8_t oldEpc[EPCMAX];
    long long first, last, lastReport;
    double ri, rq, det[DETAIL * 6];
} Tag;

static Conf rd;                       /* the reader, as loaded and then changed at run time */
static Tag tags[MAXTAGS];
static int curReg, userSetReg, nextScan;
static char rpath[1024];
static char *lastFull, *lastTags;     /* reader file content last applied in full / for the tag list */

/* connection */
typedef struct { int spb, rate, nonSym, nIn, inSz, nOut, outSz, nf, filt[32]; double thr; } Acp;
static int conn, via, opened, plugged, extUp, hasExt, autoRun, beforeWait, beforeAns, linkAlive;
static Acp guess, cur;
static int haveGuess, autoConn;
static jobject openCore;
static int evq[64], evh, evn;

/* battery report, cancels, other jobs, sounds */
static int battRun, battForce, battAlive;
static int cancelTune, cancelUpdate, cancelEcho, cancelScan, fuBusy, ctBusy;
static double geiger[5];
static int sndFound[66], nFound, sndLast[66], nLast;

typedef struct Inv Inv;
static Inv *inv;
static int inv_active(void);
static int inv_paused(void);

static void put32(uint8_t *p, unsigned v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static unsigned get32(const uint8_t *p) { return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static unsigned accessPwd(const Tag *t) { return t->resLen >= 8 ? get32(t->res + 4) : 0; }
static unsigned killPwd(const Tag *t) { return t->resLen >= 4 ? get32(t->res) : 0; }

static int hexval(int c) {
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* Hex to bytes; '_', ':' and '-' may separate digits; stops at any other non-hex character. */
static int unhex(const char *s, uint8_t *out, int cap) {
    int n = 0, hi = -1;
    if (s[0] == '0' && (s[1] == 'x' || s[1] == 'X')) s += 2;
    for (; *s; s++) {
        int v = hexval((unsigned char)*s);
        if (v < 0) { if (*s == '_' || *s == ':' || *s == '-') continue; break; }
        if (hi < 0) hi = v;
        else { if (n < cap) out[n++] = (uint8_t)(hi << 4 | v); hi = -1; }
    }
    return n;
}

static void tohex(const uint8_t *p, int n, char *out) {
    for (int i = 0; i < n; i++) sprintf(out + 2 * i, "%02X", p[i]);
    out[2 * n] = 0;
}

static unsigned crc16(const uint8_t *p, int n) {   /* the Gen2 StoredCRC: CRC-16/CCITT, preset 0xFFFF, inverted */
    unsigned c = 0xFFFF;
    while (n--) {
        c ^= (unsigned)*p++ << 8;
        for (int i = 0; i < 8; i++) c = (c & 0x8000) ? ((c << 1) ^ 0x1021) & 0xFFFF : (c << 1) & 0xFFFF;
    }
    return ~c & 0xFFFF;
}

/* A tag memory bank; the EPC bank (CRC, PC, EPC) is built in buf. */
static uint8_t *bank(Tag *t, int b, uint8_t *buf, int *len) {
    switch (b) {
    case 0: *len = t->resLen; return t->res;
    case 1: {
        unsigned pc = (unsigned)((t->epcLen + 1) / 2) << 11, c;
        buf[2] = pc >> 8; buf[3] = pc & 0xFF;
        memcpy(buf + 4, t->epc, t->epcLen);
        c = crc16(buf + 2, 2 + t->epcLen);
        buf[0] = c >> 8; buf[1] = c & 0xFF;
        *len = 4 + t->epcLen;
        return buf;
    }
    case 2: *len = t->tidLen; return t->tid;
    case 3: *len = t->userLen; return t->user;
    }
    *len = 0;
    return NULL;
}

static int word(Tag *t, int b, int w) {   /* 16-bit word w of bank b, 0 past the end */
    uint8_t buf[4 + EPCMAX]; int len;
    uint8_t *m = bank(t, b, buf, &len);
    return m && w >= 0 && 2 * w + 1 < len ? m[2 * w] << 8 | m[2 * w + 1] : 0;
}

/* --------------------------------------------------- the reader file */

static char *trim(char *s) {
    while (isspace((unsigned char)*s)) s++;
    char *end = s + strlen(s);
    while (end > s && isspace((unsigned char)end[-1])) *--end = 0;
    return s;
}

static int num(const char *v) {   /* decimal, or hex with 0x */
    return (int)strtol(v, NULL, v[0] == '0' && (v[1] == 'x' || v[1] == 'X') ? 16 : 10);
}

static void version(const char *v, int out[3]) {
    out[0] = out[1] = out[2] = 0;
    if (strcasecmp(v, "none")) sscanf(v, "%d.%d.%d", &out[0], &out[1], &out[2]);
}

static char *slurp(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t cap = 4096, n = 0, r;
    char *s = malloc(cap + 1);
    while (s && (r = fread(s + n, 1, cap - n, f)) > 0) {
        n += r;
        if (n == cap && cap < (1u << 22)) s = realloc(s, (cap *= 2) + 1);
        else if (n == cap) break;
    }
    fclose(f);
    if (s) s[n] = 0;
    return s;
}

static const struct { const char *key; size_t off; } intKeys[] = {
    {"serial", offsetof(Conf, serial)}, {"has_hf", offsetof(Conf, hasHf)}, {"has_barcode", offsetof(Conf, hasBc)},
    {"hardware_revision", offsetof(Conf, hwRev)}, {"protocol_version", offsetof(Conf, proto)},
    {"supported_protocol_version", offsetof(Conf, supProto)}, {"max_power", offsetof(Conf, maxPower)},
    {"battery_percent", offsetof(Conf, batt)}, {"battery_minutes", offsetof(Conf, minutes)},
    {"battery_mv", offsetof(Conf, mv)}, {"charging", offsetof(Conf, charging)},
    {"external_power", offsetof(Conf, ext)}, {"temperature", offsetof(Conf, temp)},
    {"too_hot", offsetof(Conf, tooHot)}, {"update_min_battery", offsetof(Conf, fuMin)},
    {"audio_sample_rate", offsetof(Conf, rate)}, {"audio_samples_per_bit", offsetof(Conf, spb)},
    {"region_must_set", offsetof(Conf, mustSet)},
};

/* region_entry = NAME MAXPOWER [lbt] FREQ_KHZ... */
static int parse_region(char *v, Region *r) {
    char *save, *tok = strtok_r(v, " \t,", &save);
    memset(r, 0, sizeof *r);
    if (!tok) return 0;
    snprintf(r->name, sizeof r->name, "%s", tok);
    if ((tok = strtok_r(NULL, " \t,", &save))) r->maxPower = atoi(tok);
    while ((tok = strtok_r(NULL, " \t,", &save)) && r->n < MAXFREQ) {
        if (!strcasecmp(tok, "lbt")) r->lbt = 1;
        else if (atoi(tok) > 0) r->f[r->n++] = atoi(tok);
    }
    return r->n > 0;
}

/* Writes n bytes at off into a bank of capacity cap, growing its length. */
static void overlay(uint8_t *m, int *len, int cap, int off, const uint8_t *d, int n) {
    if (off < 0 || off >= cap) return;
    if (off + n > cap) n = cap - off;
    memcpy(m + off, d, n);
    if (off + n > *len) *len = off + n;
}

/* tag = epc=HEX [tid=HEX] [user=HEX] [reserved=HEX] [usersize=N] [user@OFF=HEX] [kill=HEX8] [access=HEX8]
 *       [locked=MASK] [rssi=DBM] [hf=1]       (tidsize/reservedsize and tid@/reserved@ work the same way) */
static int parse_tag(char *v, Tag *t, int index) {
    char *save, *tok;
    uint8_t buf[512];
    memset(t, 0, sizeof *t);
    t->rssi = -48.0 - 5.0 * index;
    for (tok = strtok_r(v, " \t", &save); tok; tok = strtok_r(NULL, " \t", &save)) {
        char *eq = strchr(tok, '='), *at;
        if (!eq) continue;
        *eq++ = 0;
        if (!strcmp(tok, "epc")) { t->epcLen = unhex(eq, t->epc, EPCMAX); tohex(t->epc, t->epcLen, t->key); continue; }
        if (!strcmp(tok, "kill") || !strcmp(tok, "access")) {
            put32(buf, (unsigned)strtoul(eq, NULL, 16));
            overlay(t->res, &t->resLen, sizeof t->res, tok[0] == 'k' ? 0 : 4, buf, 4);
            continue;
        }
        if (!strcmp(tok, "locked")) { t->lock = num(eq); continue; }
        if (!strcmp(tok, "rssi")) { t->rssi = atof(eq); continue; }
        if (!strcmp(tok, "hf")) { t->hf = atoi(eq) != 0; continue; }
        uint8_t *m; int *len, cap, off = 0;
        if (!strncmp(tok, "tid", 3)) { m = t->tid; len = &t->tidLen; cap = sizeof t->tid; tok += 3; }
        else if (!strncmp(tok, "user", 4)) { m = t->user; len = &t->userLen; cap = sizeof t->user; tok += 4; }
        else if (!strncmp(tok, "reserved", 8)) { m = t->res; len = &t->resLen; cap = sizeof t->res; tok += 8; }
        else continue;
        if (!strcmp(tok, "size")) { int n = atoi(eq); *len = n < 0 ? 0 : n > cap ? cap : n; continue; }
        if ((at = strchr(tok, '@'))) off = num(at + 1);
        else if (*tok) continue;
        overlay(m, len, cap, off, buf, unhex(eq, buf, sizeof buf));
    }
    if (t->resLen < 8) t->resLen = 8;   /* kill and access passwords, zero unless given */
    return t->epcLen > 0;
}

static int parse(char *text, Conf *c, Tag *tg) {   /* returns the number of tags */
    char *save, *line;
    int nt = 0;
    memset(c, 0, sizeof *c);
    strcpy(c->model, "GU-2"); strcpy(c->region, "FCC_IC");
    c->serial = 1; c->fw[0] = 1; c->hasHf = c->hasBc = -1; c->hwRev = 1; c->proto = c->supProto = 1; c->maxPower = 30;
    c->batt = 80; c->minutes = 240; c->mv = 3900; c->temp = 30; c->tooHot = 60; c->fuMin = 20; c->rate = 44100; c->spb = 12;
    for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *hash = strchr(line, '#'), *eq;
        if (hash) *hash = 0;
        if (!(eq = strchr(line, '='))) continue;
        *eq = 0;
        char *k = trim(line), *v = trim(eq + 1);
        size_t i;
        for (i = 0; i < sizeof intKeys / sizeof *intKeys && strcmp(k, intKeys[i].key); i++) {}
        if (i < sizeof intKeys / sizeof *intKeys) *(int *)((char *)c + intKeys[i].off) = num(v);
        else if (!strcmp(k, "model")) snprintf(c->model, sizeof c->model, "%s", v);
        else if (!strcmp(k, "firmware_version")) version(v, c->fw);
        else if (!strcmp(k, "hf_version")) version(v, c->hfv);
        else if (!strcmp(k, "barcode_version")) version(v, c->bcv);
        else if (!strcmp(k, "region")) snprintf(c->region, sizeof c->region, "%s", v);
        else if (!strcmp(k, "region_entry") && c->nReg < MAXREG) c->nReg += parse_region(v, &c->reg[c->nReg]);
        else if (!strcmp(k, "scan") && c->nScan < MAXSCAN) snprintf(c->scan[c->nScan++], sizeof c->scan[0], "%s", v);
        else if (!strcmp(k, "tag") && nt < MAXTAGS) nt += parse_tag(v, &tg[nt], nt);
    }
    if (c->hasHf < 0) c->hasHf = c->hfv[0] || c->hfv[1] || c->hfv[2];
    if (c->hasBc < 0) c->hasBc = c->bcv[0] || c->bcv[1] || c->bcv[2];
    if (!c->nReg) {   /* a reader always has a region */
        static const int f[] = {902750, 915250, 927250};
        strcpy(c->reg[0].name, "FCC_IC"); c->reg[0].maxPower = 30; c->reg[0].n = 3;
        memcpy(c->reg[0].f, f, sizeof f); c->nReg = 1;
    }
    return nt;
}

static int region_index(const char *name) {   /* mu held */
    for (int i = 0; i < rd.nReg; i++) if (!strcmp(rd.reg[i].name, name)) return i;
    return -1;
}

/* Merges a freshly parsed tag list (mu held): tags already known (same EPC in the file) keep their
 * simulated memory; new ones are added; the rest leave (reported lost first if an inventory saw them). */
static void merge_tags(Tag *nt, int n, int running) {
    int keep[MAXTAGS] = {0};
    for (int j = 0; j < n; j++) {
        int i, slot = -1;
        for (i = 0; i < MAXTAGS; i++) {
            if (tags[i].used && !strcmp(tags[i].key, nt[j].key)) break;
            if (!tags[i].used && slot < 0) slot = i;
        }
        if (i < MAXTAGS) { keep[i] = 1; tags[i].gone = 0; continue; }
        if (slot < 0) break;
        tags[slot] = nt[j]; tags[slot].used = 1; keep[slot] = 1;
    }
    for (int i = 0; i < MAXTAGS; i++)
        if (tags[i].used && !keep[i]) {
            if (running && tags[i].seen) tags[i].gone = 1;
            else memset(&tags[i], 0, sizeof tags[i]);
        }
}

static void resolve_path(JNIEnv *e, char *out, size_t n) {   /* calls Java: mu not held */
    out[0] = 0;
    if (e && sysCls && getProp) {
        jstring k = (*e)->NewStringUTF(e, "ugi.reader");
        jstring v = (jstring)(*e)->CallStaticObjectMethod(e, sysCls, getProp, k);
        check(e);
        cstr(e, v, out, n);
        (*e)->DeleteLocalRef(e, k);
        if (v) (*e)->DeleteLocalRef(e, v);
    }
    const char *env = getenv("UGI_READER");
    if (!out[0] && env && *env) snprintf(out, n, "%s", env);
    if (!out[0]) snprintf(out, n, "stubs/reader.txt");
}

/* Loads the reader file in full: always when force (fresh tags), else only if its path or content
 * changed since the last full load. */
static void load_full(JNIEnv *e, int force) {
    char path[1024];
    resolve_path(e, path, sizeof path);
    char *text = slurp(path);
    Conf *c = malloc(sizeof *c);
    Tag *nt = calloc(MAXTAGS, sizeof *nt);
    LOCK();
    int changed = force || strcmp(path, rpath) || !lastFull || strcmp(text ? text : "", lastFull);
    if (!text && changed) fprintf(stderr, "reader stand-in: cannot read the reader file %s; using defaults\n", path);
    if (changed && c && nt) {
        char *copy = strdup(text ? text : "");
        int n = parse(copy, c, nt);
        free(copy);
        rd = *c;
        curReg = region_index(rd.region);
        if (curReg < 0) curReg = 0;
        userSetReg = nextScan = 0;
        if (force) memset(tags, 0, sizeof tags);
        merge_tags(nt, n, inv_active());   /* an inventory waiting for a reconnect sees tags leave */
        snprintf(rpath, sizeof rpath, "%s", path);
        free(lastFull); lastFull = strdup(text ? text : "");
        free(lastTags); lastTags = strdup(lastFull);
    }
    UNLOCK();
    free(text); free(c); free(nt);
}

/* During an inventory (mu held): re-reads the tag list when the file's content changed. An
 * unreadable or empty file is skipped, so write the file atomically (temp file + rename). */
static void reload_tags(void) {
    char *text = slurp(rpath);
    if (text && *text && (!lastTags || strcmp(text, lastTags))) {
        Conf *c = malloc(sizeof *c);
        Tag *nt = calloc(MAXTAGS, sizeof *nt);
        char *copy = strdup(text);
        if (c && nt && copy) { merge_tags(nt, parse(copy, c, nt), 1); free(lastTags); lastTags = strdup(text); }
        free(copy); free(c); free(nt);
    }
    free(text);
}

static void default_sounds(void) {
    static const double g[5] = {2000, 5, 10.0, 20, 500};
    static const int f[] = {1500, 100, 0, 0}, l[] = {1500, 100, 2000, 150, 0, 0};
    memcpy(geiger, g, sizeof g);
    memcpy(sndFound, f, sizeof f); nFound = 4;
    memcpy(sndLast, l, sizeof l); nLast = 6;
}

/* ---------------------------------------------------------------- battery */

typedef struct { int state, op, valid, ext, charging, idle, paused, hot, w5, w10, w20, pct, minutes, mv, canScan; } Batt;

static void batt_snap(Batt *b) {   /* mu held */
    int t = rd.temp, h = rd.tooHot;
    memset(b, 0, sizeof *b);
    b->state = conn;
    b->op = fuBusy ? 2 : inv_active() ? 1 : ctBusy ? 3 : 0;
    if (conn != 4) return;
    b->valid = 1; b->ext = rd.ext; b->charging = rd.charging; b->idle = b->op == 0; b->paused = inv_paused();
    b->hot = t >= h; b->w5 = t >= h - 5; b->w10 = t >= h - 10; b->w20 = t >= h - 20;
    b->pct = rd.batt; b->minutes = rd.minutes; b->mv = rd.mv;
    b->canScan = rd.batt >= 5 && !b->hot;
}

static int batt_array(int out[10]) {   /* mu held; 0 when not connected */
    Batt b;
    batt_snap(&b);
    int v[10] = {b.canScan, b.ext, b.charging, b.hot, b.w5, b.w10, b.w20, b.minutes, b.pct, b.mv};
    memcpy(out, v, sizeof v);
    return conn == 4;
}

static void localize(JNIEnv *e, int key, char *out, size_t n) {
    static const char *const en[] = {"Not connected", "Connecting", "Charging", "Fully charged", "Too hot",
        "Within 5 degrees of too hot", "Within 10 degrees of too hot", "Within 20 degrees of too hot",
        "Scanning", "Updating firmware", "Busy", "Connected", "Battery"};
    jstring s = mid[C_LOCALIZE] ? (jstring)(*e)->CallStaticObjectMethod(e, jcls, mid[C_LOCALIZE], (jint)key) : NULL;
    check(e);
    cstr(e, s, out, n);
    if (s) (*e)->DeleteLocalRef(e, s);
    if (!out[0]) snprintf(out, n, "%s", en[key]);
}

static void report_battery(JNIEnv *e) {
    Batt b; char txt[512], a[128], p[128];
    LOCK(); batt_snap(&b); UNLOCK();
    localize(e, b.state == 4 ? (b.op == 1 ? 8 : b.op == 2 ? 9 : b.op == 3 ? 10 : 11) : b.state == 2 ? 1 : 0, txt, 128);
    if (b.state == 4) {
        localize(e, 12, a, sizeof a);
        snprintf(txt + strlen(txt), sizeof txt - strlen(txt), ", %s %d%%", a, b.pct);
        if (b.charging) { localize(e, b.pct >= 100 ? 3 : 2, p, sizeof p); snprintf(txt + strlen(txt), sizeof txt - strlen(txt), ", %s", p); }
        if (b.w20) { localize(e, b.hot ? 4 : b.w5 ? 5 : b.w10 ? 6 : 7, p, sizeof p); snprintf(txt + strlen(txt), sizeof txt - strlen(txt), ", %s", p); }
    }
    jstring s = (*e)->NewStringUTF(e, txt);
    call(e, C_REPORTBATTERY, (jint)b.state, (jint)b.op, (jint)b.valid, (jint)b.ext, (jint)b.charging, (jint)b.idle,
         (jint)b.paused, (jint)b.hot, (jint)b.w5, (jint)b.w10, (jint)b.w20, (jint)b.pct, s);
    (*e)->DeleteLocalRef(e, s);
}

static void *batt_main(void *arg) {
    unsigned g = (unsigned)(uintptr_t)arg;
    JNIEnv *e = attach("Reader battery report");
    long long next = now_ms();
    LOCK();
    for (;;) {
        while (gen == g && battRun && !battForce && now_ms() < next) wait_until(next);
        if (gen != g || !battRun) break;
        battForce = 0;
        UNLOCK();
        if (e) report_battery(e);
        next = now_ms() + 500;
        LOCK();
    }
    if (gen == g) battAlive = 0;
    UNLOCK();
    thread_end(e);
    return NULL;
}

static void batt_start(void) {   /* mu held */
    battRun = 1;
    if (!battAlive && jvm) battAlive = spawn(batt_main, (void *)(uintptr_t)gen);
    pthread_cond_broadcast(&cv);
}

FN(void, BatteryReportInfoPeriodically)(JNIEnv *e, jclass c) { LOCK(); batt_start(); UNLOCK(); }
/* Java calls this alone only when it believes periodic reporting is on, so it (re)starts it. */
FN(void, BatteryForceReportInfoNow)(JNIEnv *e, jclass c) { LOCK(); battForce = 1; batt_start(); UNLOCK(); }
FN(void, BatteryEndReportInfoPeriodically)(JNIEnv *e, jclass c) { LOCK(); battRun = 0; pthread_cond_broadcast(&cv); UNLOCK(); }

FN(jintArray, GetBatteryInfo)(JNIEnv *e, jclass c) {
    int v[10], ok;
    LOCK(); ok = batt_array(v); UNLOCK();
    return ok ? jints(e, v, 10) : NULL;
}

FN(jboolean, SetBatteryOrTemperature)(JNIEnv *e, jclass c, jboolean battery, jint value) {
    LOCK();
    if (battery) rd.batt = value < 0 ? 0 : value > 100 ? 100 : value;
    else rd.temp = value;
    int ok = conn == 4;
    battForce = 1; pthread_cond_broadcast(&cv);
    UNLOCK();
    return (jboolean)ok;
}

/* ---------------------------------------------------------------- inventory */

typedef struct {
    int tidMin, tidMax, userMin, userMax, resMin, resMax, continual, detailed, interval, depth;
    int maskBits, maskOff, maskBank, nReads, b1, o1, b2, o2, single, singleCont, hf;
    uint8_t mask[12];
    double pInit, pMin, pMax;
} Cfg;

enum { R_READ, R_WRITE, R_PROGRAM, R_LOCK, R_KILL, R_CUSTOM, R_POWER, R_BATT, R_STATE };

typedef struct Req {
    struct Req *next;
    int kind, bank, off, min, max, pwd, res, outLen, epcLen, epc2Len, dataLen, prevLen, state, hasBatt, batt[10];
    uint8_t epc[EPCMAX], epc2[EPCMAX], data[512], prev[512], out[512];
    double pw[3];
    jobject obj;
} Req;

typedef struct {
    int found, channel, times, epcLen, tidLen, userLen, resLen, nhist, ndet, hf;
    uint8_t epc[EPCMAX], tid[64], user[512], res[64];
    long long first, last;
    double ri, rq, det[DETAIL * 6];
    int hist[HIST];
} Rep;

struct Inv {
    struct Inv *next;
    jlong h;
    jobject core;
    Cfg cfg;
    int stop, paused, rounds, endAfter;
    unsigned gen;
    pthread_t th;
    long long lastHist;
    Req *q, *qt;
    Rep rep[2 * MAXTAGS];
};

static Inv *zombies;       /* ended inventories waiting for ReleaseStateCallbackCallback */
static int invAlive;
static jlong lastHandle;

static int inv_active(void) { return inv && !inv->stop; }
static int inv_paused(void) { return inv && !inv->stop && inv->paused; }

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* Reads the configuration array (layout: native.md 3.2); 0 when it is too short. */
static int cfg_read(JNIEnv *e, jdoubleArray a, Cfg *c) {
    double d[60] = {0};
    int n = a ? (*e)->GetArrayLength(e, a) : 0;
    if (n < 47) return 0;
    (*e)->GetDoubleArrayRegion(e, a, 0, n < 60 ? n : 60, d);
    memset(c, 0, sizeof *c);
    c->pInit = d[0]; c->pMin = d[1]; c->pMax = d[2];
    c->tidMin = (int)d[14]; c->tidMax = (int)d[15]; c->userMin = (int)d[16];
    c->userMax = (int)d[17]; c->resMin = (int)d[18]; c->resMax = (int)d[19];
    c->continual = d[20] != 0; c->detailed = d[22] != 0;
    c->interval = d[28] > 0 ? (int)d[28] : 500;
    c->depth = clampi((int)d[29], 0, HIST);
    c->maskBits = d[47] != 0 ? clampi((int)d[30], 0, 96) : 0;
    c->maskOff = (int)d[31]; c->maskBank = clampi((int)d[32], 0, 3);
    for (int i = 0; i < (c->maskBits + 7) / 8; i++) c->mask[i] = (uint8_t)(int)d[48 + i];
    c->nReads = clampi((int)d[33], 0, 2);
    c->b1 = (int)d[34]; c->o1 = (int)d[35]; c->b2 = (int)d[36]; c->o2 = (int)d[37];
    c->single = d[38] != 0; c->singleCont = d[39] != 0; c->hf = d[41] != 0;
    return 1;
}

static int matches(Tag *t, const Cfg *c) {   /* select mask; bit offsets count from the start of the bank */
    uint8_t buf[4 + EPCMAX]; int len;
    if (!c->maskBits) return 1;
    uint8_t *m = bank(t, c->maskBank, buf, &len);
    if (!m || c->maskOff < 0 || c->maskOff + c->maskBits > 8 * len) return 0;
    for (int i = 0; i < c->maskBits; i++) {
        int b = c->maskOff + i;
        if (((m[b / 8] >> (7 - b % 8)) ^ (c->mask[i / 8] >> (7 - i % 8))) & 1) return 0;
    }
    return 1;
}

static void forget(Tag *t) {   /* clears the per-inventory state */
    t->seen = t->rej = t->times = t->epcChanged = t->ndet = 0;
    t->first = t->last = t->lastReport = 0;
    memset(t->hist, 0, sizeof t->hist);
}

static void read_once(Tag *t, const Cfg *c, long long now, int ch) {
    t->times++; t->last = now; t->hist[0]++;
    t->ri = t->rssi + (rnd() % 200) / 100.0 - 1.0;
    t->rq = t->ri - 3.0 + (rnd() % 100) / 100.0;
    if (c->detailed && t->ndet < DETAIL) {
        double *d = t->det + 6 * t->ndet++;
        d[0] = (double)now; d[1] = ch; d[2] = t->ri; d[3] = t->rq;
        d[4] = c->nReads >= 1 ? word(t, c->b1, c->o1) : 0;
        d[5] = c->nReads >= 2 ? word(t, c->b2, c->o2) : 0;
    }
}

/* Bytes reported for a bank (up to max), -1 for null: none asked for, or fewer than min there. */
static int part(const uint8_t *m, int len, int min, int max, uint8_t *out) {
    if (max <= 0 || len < min) return -1;
    int n = len < max ? len : max;
    memcpy(out, m, n);
    return n;
}

static void add_rep(Inv *iv, int *nrep, Tag *t, int found, int ch, long long now) {   /* mu held */
    Rep *r = &iv->rep[(*nrep)++];
    const Cfg *c = &iv->cfg;
    r->found = found; r->channel = ch; r->times = t->times; r->first = t->first; r->last = t->last;
    r->ri = t->ri; r->rq = t->rq; r->hf = t->hf;
    r->epcLen = found || !t->epcChanged ? t->epcLen : t->oldLen;
    memcpy(r->epc, found || !t->epcChanged ? t->epc : t->oldEpc, r->epcLen);
    r->tidLen = found ? part(t->tid, t->tidLen, c->tidMin, c->tidMax, r->tid) : -1;
    r->userLen = found ? part(t->user, t->userLen, c->userMin, c->userMax, r->user) : -1;
    r->resLen = found && !accessPwd(t) ? part(t->res, t->resLen, c->resMin, c->resMax, r->res) : -1;
    r->nhist = c->depth;
    memcpy(r->hist, t->hist, sizeof(int) * c->depth);
    r->ndet = c->detailed ? t->ndet : -1;
    if (t->ndet) memcpy(r->det, t->det, sizeof(double) * 6 * t->ndet);
    t->ndet = 0; t->lastReport = now; t->dirty = 0;
}

static void emit(JNIEnv *e, Rep *r, jobject core) {
    static const int hfData[7] = {1, 0, 0, 0, 0, 28, 4};   /* an ISO 15693 tag: 28 blocks of 4 bytes */
    if ((*e)->PushLocalFrame(e, 16) < 0) { check(e); return; }
    jdoubleArray det = NULL;
    if (r->ndet >= 0 && (det = (*e)->NewDoubleArray(e, 6 * r->ndet)) && r->ndet)
        (*e)->SetDoubleArrayRegion(e, det, 0, 6 * r->ndet, r->det);
    call(e, C_TAGCHANGED, (jint)r->found, (jint)1, (jint)r->channel, jbytes(e, r->epc, r->epcLen),
         jbytes(e, r->tid, r->tidLen), jbytes(e, r->user, r->userLen), jbytes(e, r->res, r->resLen),
         (jlong)r->first, (jint)r->times, (jlong)r->last, (jdouble)r->ri, (jdouble)r->rq, (jint)r->found,
         jints(e, r->hist, r->nhist), det, r->hf ? jints(e, hfData, 7) : NULL,
         r->hf ? (*e)->NewStringUTF(e, "ISO15693") : NULL, (jstring)NULL, (jstring)NULL, core);
    (*e)->PopLocalFrame(e, NULL);
}

static void inv_round(JNIEnv *e, Inv *iv) {
    int nrep = 0, nf = 0, fidx[MAXTAGS];
    long long now = now_ms();
    LOCK();
    reload_tags();
    Cfg c = iv->cfg;
    Region *rg = &rd.reg[curReg];
    int ch = rg->n ? iv->rounds % rg->n : 0;
    iv->rounds++;
    for (int i = 0; i < MAXTAGS; i++) {
        Tag *t = &tags[i];
        if (!t->used) continue;
        if (t->seen && (t->gone || t->killed || t->epcChanged)) { add_rep(iv, &nrep, t, 0, ch, now); forget(t); }
        if (t->gone) { memset(t, 0, sizeof *t); continue; }
        if (t->killed || t->rej || t->hf != c.hf || !matches(t, &c)) continue;
        if (!t->seen) { fidx[nf++] = i; continue; }
        read_once(t, &c, now, ch);
        if (t->dirty || now - t->lastReport >= c.interval) add_rep(iv, &nrep, t, 1, ch, now);
    }
    UNLOCK();
    for (int f = 0; f < nf; f++) {   /* first finds: ask the low-level filter (true = reject) */
        uint8_t epc[EPCMAX]; int n;
        LOCK(); n = tags[fidx[f]].epcLen; memcpy(epc, tags[fidx[f]].epc, n); UNLOCK();
        jbyteArray a = jbytes(e, epc, n);
        int reject = zcall(e, C_FILTER, a, iv->core);
        (*e)->DeleteLocalRef(e, a);
        LOCK();
        Tag *t = &tags[fidx[f]];
        if (t->used && !t->seen && !t->rej) {
            if (reject) t->rej = 1;
            else {
                forget(t); t->seen = 1; t->first = now;
                read_once(t, &c, now, ch);
                add_rep(iv, &nrep, t, 1, ch, now);
                if (c.single && !c.singleCont) iv->endAfter = 1;
            }
        }
        UNLOCK();
    }
    for (int i = 0; i < nrep; i++) emit(e, &iv->rep[i], iv->core);
    if (now - iv->lastHist >= c.interval) {
        int visible = 0;
        LOCK();
        for (int i = 0; i < MAXTAGS; i++)
            if (tags[i].used && tags[i].seen) {
                visible++;
                memmove(tags[i].hist + 1, tags[i].hist, sizeof(int) * (HIST - 1));
                tags[i].hist[0] = 0;
            }
        UNLOCK();
        iv->lastHist = now;
        call(e, C_HISTORY, (jint)visible, iv->core);
    }
}

static Tag *find_tag(const uint8_t *epc, int n) {   /* a tag in the field, mu held */
    for (int i = 0; i < MAXTAGS; i++) {
        Tag *t = &tags[i];
        if (t->used && !t->gone && !t->killed && t->epcLen == n && !memcmp(t->epc, epc, n)) return t;
    }
    return NULL;
}

/* Access password rule: a nonzero password must match; `required` operations on a tag with a
 * nonzero access password need it. */
static int pwcheck(Tag *t, unsigned pwd, int required) {
    unsigned acc = accessPwd(t);
    if (pwd && pwd != acc) return WRONG_PASSWORD;
    if (required && acc && !pwd) return PASSWORD_REQUIRED;
    return OK;
}

static void set_epc(Tag *t, const uint8_t *p, int n) {
    if (n == t->epcLen && !memcmp(p, t->epc, n)) return;
    if (t->seen && !t->epcChanged) { memcpy(t->oldEpc, t->epc, t->epcLen); t->oldLen = t->epcLen; t->epcChanged = 1; }
    memcpy(t->epc, p, n); t->epcLen = n;
    t->rej = 0;
}

static void process(Inv *iv, Req *r) {   /* mu held: does a tag access on the simulated memory */
    uint8_t buf[4 + EPCMAX], *m;
    int len = 0, n;
    Tag *t = r->kind <= R_CUSTOM ? find_tag(r->epc, r->epcLen) : NULL;
    if (r->kind <= R_CUSTOM && !t) { r->res = TAG_NOT_FOUND; return; }
    switch (r->kind) {
    case R_READ: case R_CUSTOM:
        if (r->kind == R_CUSTOM) {
            if (r->dataLen <= 0) { r->res = GENERAL_ERROR; return; }
            r->off = 2 * r->off; r->min = r->max = 2 * r->max;   /* word window -> bytes */
        }
        if (r->bank < 0 || r->bank > 3 || r->off < 0 || r->min < 0) { r->res = GENERAL_ERROR; return; }
        if ((r->res = pwcheck(t, (unsigned)r->pwd, r->bank == 0))) return;
        m = bank(t, r->bank, buf, &len);
        if (r->off > len || len - r->off < r->min) { r->res = MEMORY_OVERRUN; return; }
        n = r->max > r->min ? r->max : r->min;
        if (n > len - r->off) n = len - r->off;
        memcpy(r->out, m + r->off, n); r->outLen = n;
        return;
    case R_WRITE:   /* a locked tag is written only with its access password */
        if (r->bank < 0 || r->bank > 3 || r->off < 0 || r->dataLen < 0) { r->res = GENERAL_ERROR; return; }
        if ((r->res = pwcheck(t, (unsigned)r->pwd, t->lock != 0))) return;
        if (r->bank == 2) { r->res = GENERAL_ERROR; return; }   /* the TID is read-only */
        m = bank(t, r->bank, buf, &len);
        if (r->off + r->dataLen > len) { r->res = MEMORY_OVERRUN; return; }
        if (r->prevLen >= 0 && (r->prevLen != r->dataLen || memcmp(m + r->off, r->prev, r->prevLen))) { r->res = GENERAL_ERROR; return; }
        memcpy(m + r->off, r->data, r->dataLen);
        if (r->bank == 1) set_epc(t, buf + 4, t->epcLen);   /* CRC and PC are computed, not stored */
        t->dirty = 1;
        return;
    case R_PROGRAM:
        if ((r->res = pwcheck(t, (unsigned)r->pwd, t->lock != 0))) return;
        if (r->min <= 0) { r->res = GENERAL_ERROR; return; }
        if (r->min > EPCMAX) { r->res = MEMORY_OVERRUN; return; }
        set_epc(t, r->epc2, r->epc2Len);
        t->dirty = 1;
        return;
    case R_LOCK:
        if (!accessPwd(t) || !r->pwd) r->res = PASSWORD_REQUIRED;
        else if ((unsigned)r->pwd != accessPwd(t)) r->res = WRONG_PASSWORD;
        else t->lock = r->off;
        return;
    case R_KILL:
        if (!killPwd(t) || (unsigned)r->pwd != killPwd(t)) r->res = WRONG_PASSWORD;
        else t->killed = 1;
        return;
    case R_POWER:
        if (r->pw[1] <= r->pw[0] && r->pw[0] <= r->pw[2] && r->pw[1] >= 0 && r->pw[2] <= rd.maxPower) {
            iv->cfg.pInit = r->pw[0]; iv->cfg.pMin = r->pw[1]; iv->cfg.pMax = r->pw[2];
        } else r->res = GENERAL_ERROR;
        return;
    case R_BATT:
        r->hasBatt = batt_array(r->batt);
        return;
    }
}

static void deliver(JNIEnv *e, Req *r) {   /* one callback per request; frees it */
    if ((*e)->PushLocalFrame(e, 8) == 0) {
        jbyteArray epc = jbytes(e, r->epc, r->epcLen), out = jbytes(e, r->out, r->outLen);
        switch (r->kind) {
        case R_READ: call(e, C_READ, epc, out, (jint)r->res, r->obj); break;
        case R_WRITE: case R_LOCK: case R_KILL: call(e, C_ACCESSED, epc, (jint)r->res, r->obj); break;
        case R_PROGRAM: call(e, C_PROGRAMMED, epc, jbytes(e, r->epc2, r->epc2Len), (jint)r->res, r->obj); break;
        case R_CUSTOM: call(e, C_CUSTOM, epc, (jint)(r->res == OK), out, (jint)r->res, r->obj); break;
        case R_POWER: call(e, C_POWER, (jint)(r->res == OK), r->obj); break;
        case R_BATT: call(e, C_GETBATTERY, r->hasBatt ? jints(e, r->batt, 10) : NULL, r->obj); break;
        case R_STATE: call(e, C_STATE, (jint)1, (jint)0, (jint)r->state, r->obj); break;
        }
        (*e)->PopLocalFrame(e, NULL);
    } else check(e);
    if (r->obj) (*e)->DeleteGlobalRef(e, r->obj);
    free(r);
}

static void stopped(JNIEnv *e, Req *r) {   /* answers a request that no running inventory will do */
    r->res = r->kind == R_POWER ? GENERAL_ERROR : INVENTORY_STOPPED;
    r->outLen = -1;
    if (r->kind == R_BATT) { LOCK(); r->hasBatt = batt_array(r->batt); UNLOCK(); }
    if (r->kind == R_STATE) { if (r->obj) (*e)->DeleteGlobalRef(e, r->obj); free(r); }
    else deliver(e, r);
}

static void free_inv(JNIEnv *e, Inv *iv) {
    if (iv->core) (*e)->DeleteGlobalRef(e, iv->core);
    free(iv);
}

static void *inv_main(void *arg) {
    Inv *iv = arg;
    unsigned g = iv->gen;
    JNIEnv *e = attach("Reader inventory");
    int silent = 0;
    long long next = now_ms();
    if (!e) {   /* cannot reach Java: give up (leaks the inventory) */
        LOCK(); if (inv == iv) inv = NULL; if (gen == g) invAlive = 0; UNLOCK();
        thread_end(NULL);
        return NULL;
    }
    call(e, C_STATE, (jint)1, (jint)0, (jint)0, iv->core);
    for (;;) {
        Req *r = NULL;
        int doRound = 0;
        LOCK();
        for (;;) {
            if (gen != g) { silent = 1; break; }
            if (iv->stop) break;
            if ((r = iv->q)) { if (!(iv->q = r->next)) iv->qt = NULL; process(iv, r); break; }
            /* no rounds while paused or while the reader is not connected */
            if (!iv->paused && conn == 4 && now_ms() >= next) { doRound = 1; break; }
            wait_until(iv->paused || conn != 4 ? now_ms() + 200 : next);
        }
        UNLOCK();
        if (r) { deliver(e, r); continue; }
        if (!doRound) break;
        inv_round(e, iv);
        next = now_ms() + ROUND_MS;
        LOCK(); if (!iv->cfg.continual || iv->endAfter) iv->stop = 1; UNLOCK();
    }
    LOCK();
    Req *rest = iv->q;
    iv->q = iv->qt = NULL;
    iv->stop = 1;
    UNLOCK();
    while (rest) {   /* accesses still pending are answered INVENTORY_STOPPED before the end */
        Req *r = rest; rest = r->next;
        if (silent) { if (r->obj) (*e)->DeleteGlobalRef(e, r->obj); free(r); }
        else stopped(e, r);
    }
    if (!silent) {
        /* Listed before the release callback, which Java may answer (freeing iv) at once; iv is
           not touched after it. */
        LOCK(); iv->next = zombies; zombies = iv; UNLOCK();
        call(e, C_STATE, (jint)0, (jint)0, (jint)0, iv->core);
        call(e, C_RELEASE, (jlong)iv->h, (jlong)iv->h, (jint)iv->rounds, (jlong)(iv->h ^ MAGIC), iv->core);
    }
    LOCK();
    if (inv == iv) inv = NULL;
    for (int i = 0; i < MAXTAGS; i++) forget(&tags[i]);
    if (silent) free_inv(e, iv);
    if (gen == g) invAlive = 0;
    pthread_cond_broadcast(&cv);
    UNLOCK();
    thread_end(e);
    return NULL;
}

/* Waits (mu held) until the inventory worker ended, unless called from it. */
static void wait_inventory_end(long long ms) {
    long long until = now_ms() + ms;
    if (inv) { inv->stop = 1; pthread_cond_broadcast(&cv); }
    while (invAlive && inv && !pthread_equal(inv->th, pthread_self()) && now_ms() < until) wait_until(until);
}

FN(jlong, InventoryStart)(JNIEnv *e, jclass c, jintArray antennas, jbyteArray gpo, jboolean mux, jdoubleArray cfg,
                          jboolean launch, jboolean usingDa4, jboolean localSound, jobject core) {
    Cfg cf;
    if (!cfg_read(e, cfg, &cf)) return -1;
    LOCK();
    int err = conn != 4 ? 98 : cf.hf && !rd.hasHf ? 4 : rd.batt < 5 ? 7 : rd.temp >= rd.tooHot ? 8
            : rd.mustSet && !userSetReg ? 10 : 0;
    if (!err) wait_inventory_end(3000);   /* a running inventory is stopped first */
    Inv *iv = err ? NULL : calloc(1, sizeof *iv);
    if (!err && !iv) err = 98;
    if (!err) {
        iv->cfg = cf; iv->core = core ? (*e)->NewGlobalRef(e, core) : NULL;
        iv->h = ++lastHandle; iv->gen = gen; iv->lastHist = now_ms();
        for (int i = 0; i < MAXTAGS; i++) forget(&tags[i]);
        inv = iv; invAlive = 1;
        if (!spawn2(inv_main, iv, &iv->th)) { inv = NULL; invAlive = 0; free_inv(e, iv); err = 98; }
    }
    UNLOCK();
    return err ? -err : iv->h;
}

FN(jboolean, InventoryStop)(JNIEnv *e, jclass c, jlong h) {
    LOCK();
    int was = inv && inv->h == h && !inv->stop;
    if (was) { inv->stop = 1; pthread_cond_broadcast(&cv); }
    UNLOCK();
    return (jboolean)was;
}

FN(jboolean, InventoryGetIsRunning)(JNIEnv *e, jclass c) { LOCK(); int r = inv_active(); UNLOCK(); return (jboolean)r; }

FN(jboolean, InventoryIsStoppedTemporarily)(JNIEnv *e, jclass c, jlong h) {
    LOCK(); int r = inv_paused() && inv->h == h; UNLOCK();
    return (jboolean)r;
}

static int enqueue(jlong h, Req *r) {   /* mu held: queues r on the running inventory h */
    if (!inv || inv->h != h || inv->stop) return 0;
    if (inv->qt) inv->qt->next = r; else inv->q = r;
    inv->qt = r;
    pthread_cond_broadcast(&cv);
    return 1;
}

/* Queues a request on the running inventory h, or answers it at once when there is none. */
static void submit(JNIEnv *e, jlong h, Req *r) {
    LOCK(); int ok = enqueue(h, r); UNLOCK();
    if (!ok) stopped(e, r);
}

static Req *new_req(JNIEnv *e, int kind, jbyteArray epc, jobject obj) {
    Req *r = calloc(1, sizeof *r);
    if (!r) return NULL;
    r->kind = kind; r->outLen = r->prevLen = -1;
    r->epcLen = epc ? cbytes(e, epc, r->epc, EPCMAX) : 0;
    r->obj = obj ? (*e)->NewGlobalRef(e, obj) : NULL;
    return r;
}

static void pause_resume(JNIEnv *e, jlong h, int pause, jdoubleArray cfg) {
    Cfg cf;
    int newCfg = cfg && cfg_read(e, cfg, &cf);
    LOCK();
    if (inv && inv->h == h && !inv->stop) {
        if (newCfg) inv->cfg = cf;
        if (inv->paused != pause) {   /* the worker reports the change in order with its other callbacks */
            Req *r = new_req(e, R_STATE, NULL, inv->core);
            inv->paused = pause;
            if (r) { r->state = pause; enqueue(h, r); }
        }
        pthread_cond_broadcast(&cv);
    }
    UNLOCK();
}

FN(void, InventoryStopTemporarily)(JNIEnv *e, jclass c, jlong h) { pause_resume(e, h, 1, NULL); }
FN(void, InventoryRestartAfterTemporarilyStop)(JNIEnv *e, jclass c, jlong h, jdoubleArray cfg) { pause_resume(e, h, 0, cfg); }

FN(void, InventoryChangePower)(JNIEnv *e, jclass c, jlong h, jdouble init, jdouble min, jdouble max, jobject core) {
    Req *r = new_req(e, R_POWER, NULL, core);
    if (!r) return;
    r->pw[0] = init; r->pw[1] = min; r->pw[2] = max;
    submit(e, h, r);
}

FN(void, InventoryGetBatteryInfo)(JNIEnv *e, jclass c, jlong h, jobject completion) {
    Req *r = new_req(e, R_BATT, NULL, completion);
    if (r) submit(e, h, r);
}

FN(void, ReleaseStateCallbackCallback)(JNIEnv *e, jclass c, jlong b, jlong h, jlong o) {
    LOCK();
    Inv **p = &zombies, *iv = NULL;
    while (*p && (*p)->h != h) p = &(*p)->next;
    if ((iv = *p)) *p = iv->next;
    UNLOCK();
    if (iv) free_inv(e, iv);
}

/* (h, epc, bank, byteOffset, minBytes, maxBytes, password, core) -> tagReadCallback */
FN(void, InventoryReadTag)(JNIEnv *e, jclass c, jlong h, jbyteArray epc, jint bankNo, jint off, jint min, jint max,
                           jint pwd, jobject core) {
    Req *r = new_req(e, R_READ, epc, core);
    if (!r) return;
    r->bank = bankNo; r->off = off; r->min = min; r->max = max; r->pwd = pwd;
    submit(e, h, r);
}

/* (h, epc, bank, byteOffset, data, previousData|null, password, core) -> tagAccessedCallback */
FN(void, InventoryWriteTag)(JNIEnv *e, jclass c, jlong h, jbyteArray epc, jint bankNo, jint off, jbyteArray data,
                            jbyteArray prev, jint pwd, jobject core) {
    Req *r = new_req(e, R_WRITE, epc, core);
    if (!r) return;
    r->bank = bankNo; r->off = off; r->pwd = pwd;
    r->dataLen = cbytes(e, data, r->data, sizeof r->data);
    r->prevLen = cbytes(e, prev, r->prev, sizeof r->prev);
    submit(e, h, r);
}

/* (h, oldEpc, newEpc, password, core) -> tagProgrammedCallback */
FN(void, InventoryProgramTag)(JNIEnv *e, jclass c, jlong h, jbyteArray oldEpc, jbyteArray newEpc, jint pwd, jobject core) {
    Req *r = new_req(e, R_PROGRAM, oldEpc, core);
    if (!r) return;
    r->epc2Len = cbytes(e, newEpc, r->epc2, EPCMAX);
    r->min = newEpc ? (*e)->GetArrayLength(e, newEpc) : -1;   /* the full length, to refuse a too long EPC */
    r->pwd = pwd;
    submit(e, h, r);
}

/* (h, epc, lockMask, password, core) -> tagAccessedCallback */
FN(void, InventoryLockUnlockTag)(JNIEnv *e, jclass c, jlong h, jbyteArray epc, jint mask, jint pwd, jobject core) {
    Req *r = new_req(e, R_LOCK, epc, core);
    if (!r) return;
    r->off = mask; r->pwd = pwd;
    submit(e, h, r);
}

/* (h, epc, killPassword, core) -> tagAccessedCallback */
FN(void, InventoryKillTag)(JNIEnv *e, jclass c, jlong h, jbyteArray epc, jint pwd, jobject core) {
    Req *r = new_req(e, R_KILL, epc, core);
    if (!r) return;
    r->pwd = pwd;
    submit(e, h, r);
}

/* (h, epc, password, command, bank, wordOffset, numWords, core) -> tagCustomCommandCallback; the
 * reply is the numWords words of bank at wordOffset. */
FN(void, InventoryCustomCommandTag)(JNIEnv *e, jclass c, jlong h, jbyteArray epc, jint pwd, jbyteArray cmd, jint bankNo,
                                    jint wordOff, jint nWords, jobject core) {
    Req *r = new_req(e, R_CUSTOM, epc, core);
    if (!r) return;
    r->pwd = pwd; r->bank = bankNo; r->off = wordOff; r->max = nWords;
    r->dataLen = cbytes(e, cmd, r->data, sizeof r->data);
    if (nWords < 0) r->bank = -1;
    submit(e, h, r);
}

/* ---------------------------------------------------------------- connection */

static jdoubleArray acp_array(JNIEnv *e, const Acp *a) {
    double d[9 + 32] = {a->spb, a->rate, a->nonSym, a->thr, a->nIn, a->inSz, a->nOut, a->outSz, a->nf};
    for (int i = 0; i < a->nf; i++) d[9 + i] = a->filt[i];
    jdoubleArray r = (*e)->NewDoubleArray(e, 9 + a->nf);
    if (r) (*e)->SetDoubleArrayRegion(e, r, 0, 9 + a->nf, d);
    return r;
}

static void conn_state(JNIEnv *e, int st) { call(e, C_CONNSTATE, (jint)st); }

/* An event that ends a connect attempt through `v` is waiting (mu held). */
static int abort_pending(int v) {
    for (int i = 0; i < evn; i++) {
        int ev = evq[(evh + i) % 64];
        if (ev == E_CLOSE || (v == VIA_AUDIO && ev == E_UNPLUG) || (v == VIA_EXT && ev == E_EXTDOWN)) return 1;
    }
    return 0;
}

static int link_nap(int ms, unsigned g, int v) {
    long long until = now_ms() + ms;
    int ok;
    LOCK();
    while ((ok = gen == g && !abort_pending(v)) && now_ms() < until) wait_until(until);
    UNLOCK();
    return ok;
}

/* A close ends a running inventory (with its own callbacks); after an unplug it stays active and
 * goes on once the reader is connected again. */
static void disconnect(JNIEnv *e, int endInventory) {
    LOCK();
    int was = conn != 0;
    if (endInventory) wait_inventory_end(3000);
    conn = 0; via = VIA_NONE; autoRun = 0;
    pthread_cond_broadcast(&cv);
    UNLOCK();
    if (was) conn_state(e, 0);
}

static void fail_connect(JNIEnv *e) {
    LOCK(); conn = 0; via = VIA_NONE; autoRun = 0; UNLOCK();
    conn_state(e, 0);
}

static void connect_reader(JNIEnv *e, int v, unsigned g) {
    static const int rates[2] = {44100, 48000}, spbs[6] = {8, 10, 12, 16, 20, 24};
    long long t0 = now_ms();
    LOCK(); conn = 2; via = v; UNLOCK();
    conn_state(e, 2);
    if (v == VIA_AUDIO) {
        LOCK(); beforeWait = 1; beforeAns = -1; UNLOCK();
        call(e, C_BEFOREAUTO);
        LOCK();
        while (gen == g && beforeAns < 0 && !abort_pending(v)) wait_until(now_ms() + 1000);
        int ans = beforeAns, gone = gen != g || abort_pending(v);
        beforeWait = 0;
        UNLOCK();
        if (gone) return;   /* the waiting event (or the new session) takes it from here */
        if (ans) { fail_connect(e); return; }
    }
    load_full(e, 0);
    LOCK();
    jobject core = openCore ? (*e)->NewGlobalRef(e, openCore) : NULL;
    Acp a = guess;
    int hg = haveGuess, ac = autoConn, rate = rd.rate, spb = rd.spb, ok = 0;
    UNLOCK();
    if (!hg) { memset(&a, 0, sizeof a); a.spb = 12; a.rate = 44100; a.nIn = a.nOut = 1; a.inSz = a.outSz = 512; }
    if (v == VIA_EXT) ok = link_nap(20, g, v) ? 1 : -1;
    else if (hg && a.rate == rate && a.spb == spb) ok = link_nap(20, g, v) ? 1 : -1;
    else if (ac) {   /* no guess, or a wrong one: audio auto-configuration tries candidate settings until the reader answers */
        LOCK(); autoRun = 1; UNLOCK();
        for (int i = 0; i < 12 && !ok; i++) {
            a.rate = rates[i / 6]; a.spb = spbs[i % 6]; a.nf = 0;
            if (core) {
                jdoubleArray arr = acp_array(e, &a);
                call(e, C_OPENPROGRESS, (jint)1, arr, (jint)i, (jint)(i + 1), (jint)12, core);
                (*e)->DeleteLocalRef(e, arr);
            }
            if (!link_nap(20, g, v)) ok = -1;
            else if (a.rate == rate && a.spb == spb) ok = 1;
        }
        LOCK(); autoRun = 0; UNLOCK();
    }
    if (ok >= 0) {
        int secs = (int)((now_ms() - t0) / 1000);
        if (ok) { LOCK(); conn = 4; cur = a; UNLOCK(); }
        if (core) {
            jdoubleArray arr = acp_array(e, &a);
            call(e, C_OPEN, (jint)ok, arr, (jint)secs, core);
            (*e)->DeleteLocalRef(e, arr);
        }
        if (ok) conn_state(e, 4); else fail_connect(e);
    }
    if (core) (*e)->DeleteGlobalRef(e, core);
}

static void *link_main(void *arg) {
    unsigned g = (unsigned)(uintptr_t)arg;
    JNIEnv *e = attach("Reader connection");
    for (;;) {
        int ev, go = 0, was = 0, ext, v = VIA_NONE;
        LOCK();
        while (gen == g && !evn) pthread_cond_wait(&cv, &mu);
        if (gen != g) { UNLOCK(); break; }
        ev = evq[evh]; evh = (evh + 1) % 64; evn--;
        ext = hasExt;
        switch (ev) {
        case E_OPEN: opened = 1; was = conn; v = extUp ? VIA_EXT : plugged ? VIA_AUDIO : VIA_NONE; break;
        case E_CLOSE: opened = 0; break;
        case E_PLUG: plugged = 1; go = opened && !conn; v = VIA_AUDIO; break;
        case E_UNPLUG: plugged = 0; go = via == VIA_AUDIO; break;
        case E_EXTUP: extUp = 1; go = opened && !conn; v = VIA_EXT; break;
        case E_EXTDOWN: extUp = 0; go = via == VIA_EXT; break;
        }
        UNLOCK();
        if (!e) continue;
        switch (ev) {
        case E_OPEN:
            if (ext) call(e, C_BPOPEN);
            if (was == 4) {   /* already connected: answer the new request with the current settings */
                LOCK();
                jobject core = openCore ? (*e)->NewGlobalRef(e, openCore) : NULL;
                Acp a = cur;
                UNLOCK();
                if (core) {
                    jdoubleArray arr = acp_array(e, &a);
                    call(e, C_OPEN, (jint)1, arr, (jint)0, core);
                    (*e)->DeleteLocalRef(e, arr);
                    (*e)->DeleteGlobalRef(e, core);
                }
            } else if (!was && v != VIA_NONE) connect_reader(e, v, g);
            break;
        case E_CLOSE: disconnect(e, 1); if (ext) call(e, C_BPCLOSE); break;
        case E_PLUG: case E_EXTUP: if (go) connect_reader(e, v, g); break;
        case E_UNPLUG: case E_EXTDOWN: if (go) disconnect(e, 0); break;
        }
    }
    LOCK(); if (gen == g) linkAlive = 0; UNLOCK();
    thread_end(e);
    return NULL;
}

static void post_event(int ev) {
    LOCK();
    if (evn < 64) { evq[(evh + evn) % 64] = ev; evn++; }
    if (!linkAlive && jvm) linkAlive = spawn(link_main, (void *)(uintptr_t)gen);
    pthread_cond_broadcast(&cv);
    UNLOCK();
}

/* Ends every worker of the session (silently) and resets the connection. */
static void stop_all(JNIEnv *e) {
    LOCK();
    gen++;
    battRun = 0; evn = 0;
    if (inv) inv->stop = 1;
    pthread_cond_broadcast(&cv);
    long long until = now_ms() + 3000;
    while (nThreads > 0 && now_ms() < until) wait_until(until);
    if (nThreads > 0) fprintf(stderr, "reader stand-in: %d worker(s) did not end\n", nThreads);
    Inv *z = zombies;
    zombies = NULL;
    linkAlive = battAlive = invAlive = 0;
    conn = via = opened = plugged = extUp = autoRun = beforeWait = haveGuess = autoConn = 0;
    battForce = cancelTune = cancelUpdate = cancelEcho = cancelScan = fuBusy = ctBusy = 0;
    jobject oc = openCore;
    openCore = NULL;
    default_sounds();
    UNLOCK();
    while (z) { Inv *n = z->next; free_inv(e, z); z = n; }
    if (oc) (*e)->DeleteGlobalRef(e, oc);
}

FN(void, ByteProtocolInit)(JNIEnv *e, jclass c, jboolean externalHandler, jboolean enableAudio) {
    stop_all(e);
    LOCK(); hasExt = externalHandler; UNLOCK();
    load_full(e, 1);
    if (externalHandler) call(e, C_BPINIT);
}

FN(void, ByteProtocolExit)(JNIEnv *e, jclass c) {
    stop_all(e);
    LOCK(); int ext = hasExt; hasExt = 0; UNLOCK();
    if (ext) call(e, C_BPEXIT);
}

FN(void, CommandOpenConnection)(JNIEnv *e, jclass c, jboolean supportAutoConnect, jint spb, jint rate, jintArray filt,
                                jint filtLen, jboolean nonSym, jdouble thr, jint nIn, jint inSz, jint nOut, jint outSz,
                                jobject core) {
    Acp a = {spb, rate, nonSym, nIn, inSz, nOut, outSz, 0, {0}, thr};
    if (filt) {
        a.nf = clampi(filtLen, 0, clampi((*e)->GetArrayLength(e, filt), 0, 32));
        (*e)->GetIntArrayRegion(e, filt, 0, a.nf, (jint *)a.filt);
    }
    jobject ref = core ? (*e)->NewGlobalRef(e, core) : NULL;
    LOCK();
    jobject old = openCore;
    openCore = ref; guess = a; haveGuess = spb != 0; autoConn = supportAutoConnect;
    UNLOCK();
    if (old) (*e)->DeleteGlobalRef(e, old);
    post_event(E_OPEN);
}

FN(void, CommandCloseConnection)(JNIEnv *e, jclass c, jboolean b) { post_event(E_CLOSE); }
FN(void, ByteProtocolHelperHandleReaderConnected)(JNIEnv *e, jclass c, jboolean on) { post_event(on ? E_PLUG : E_UNPLUG); }
FN(void, ByteProtocolExternalHelperSetConnectionState)(JNIEnv *e, jclass c, jboolean on) { post_event(on ? E_EXTUP : E_EXTDOWN); }
FN(void, ByteProtocolExternalHelperByteReceived)(JNIEnv *e, jclass c, jbyte b) { /* no byte protocol: the link state alone connects */ }
FN(jboolean, ByteProtocolIsAudioHandler)(JNIEnv *e, jclass c) { LOCK(); int r = via == VIA_AUDIO; UNLOCK(); return (jboolean)r; }
FN(jboolean, AutoConfigIsRunning)(JNIEnv *e, jclass c) { LOCK(); int r = autoRun; UNLOCK(); return (jboolean)r; }

FN(void, BeforeAutoConfigAfterConnectCallback)(JNIEnv *e, jclass c, jboolean abort) {
    LOCK();
    if (beforeWait) { beforeAns = abort ? 1 : 0; pthread_cond_broadcast(&cv); }
    UNLOCK();
}

/* ---------------------------------------------------------------- reader info */

#define GETINT(name, expr) FN(jint, name)(JNIEnv *e, jclass c) { LOCK(); int v = (expr); UNLOCK(); return v; }
GETINT(GetSoftwareVersionMajor, rd.fw[0])
GETINT(GetSoftwareVersionMinor, rd.fw[1])
GETINT(GetSoftwareVersionBuild, rd.fw[2])
GETINT(GetBarcodeVersionMajor, rd.bcv[0])
GETINT(GetBarcodeVersionMinor, rd.bcv[1])
GETINT(GetBarcodeVersionBuild, rd.bcv[2])
GETINT(GetHfVersionMajor, rd.hfv[0])
GETINT(GetHfVersionMinor, rd.hfv[1])
GETINT(GetHfVersionBuild, rd.hfv[2])
GETINT(GetReaderHardwareRevision, rd.hwRev)
GETINT(GetReaderSerialNumber, rd.serial)
GETINT(GetReaderProtocolVersion, rd.proto)
GETINT(GetSupportedProtocolVersion, rd.supProto)
GETINT(GetRegionIndex, curReg)
FN(jboolean, GetHasBarcodeReader)(JNIEnv *e, jclass c) { LOCK(); int v = rd.hasBc; UNLOCK(); return (jboolean)(v != 0); }
FN(jboolean, GetHasHfReader)(JNIEnv *e, jclass c) { LOCK(); int v = rd.hasHf; UNLOCK(); return (jboolean)(v != 0); }

FN(jstring, CommandGetHardwareModel)(JNIEnv *e, jclass c) {
    char m[64];
    LOCK(); memcpy(m, rd.model, sizeof m); UNLOCK();
    return (*e)->NewStringUTF(e, m);
}

/* The stand-in's build time, "MMM d yyyy HH:mm:ss" (__DATE__ pads a one-digit day with a space). */
FN(jstring, GetCompileDateTime)(JNIEnv *e, jclass c) {
    char s[32] = __DATE__ " " __TIME__;
    if (s[4] == ' ') memmove(s + 4, s + 5, strlen(s + 4));
    return (*e)->NewStringUTF(e, s);
}

/* ---------------------------------------------------------------- RFID configuration */

static const char *const typeNames[8] = {"LOCATE_DISTANCE", "INVENTORY_SHORT_RANGE", "INVENTORY_DISTANCE",
    "LOCATE_SHORT_RANGE", "LOCATE_VERY_SHORT_RANGE", "SINGLE_FIND", "HF_INVENTORY", "HF_SINGLE_FIND"};

FN(jdoubleArray, RfidConfigurationGetInventoryDefaults)(JNIEnv *e, jclass c, jint type) {
    /* per type: initial/min/max power, session, sound (1 geiger, 2 first find), single find, hf */
    static const double t[8][7] = {
        {30, 10, 30, 0, 1, 0, 0}, {20, 10, 20, 0, 2, 0, 0}, {30, 10, 30, 1, 2, 0, 0}, {20, 10, 20, 0, 1, 0, 0},
        {10, 5, 10, 0, 1, 0, 0}, {30, 10, 30, 0, 2, 1, 0}, {0, 0, 0, 0, 2, 0, 1}, {0, 0, 0, 0, 2, 1, 1}};
    double d[47] = {0};
    if (type < 1 || type > 8) return NULL;
    const double *p = t[type - 1];
    d[0] = p[0]; d[1] = p[1]; d[2] = p[2];
    d[3] = 4; d[4] = 0; d[5] = 15; d[6] = p[3]; d[7] = 4;
    d[9] = p[0];                      /* power for writes */
    d[20] = 1; d[21] = 1; d[23] = 1;  /* continual, report RSSI, report subsequent finds */
    d[26] = p[4]; d[27] = 0.5;        /* sound, volume */
    d[28] = 500; d[29] = 20;          /* history interval ms, depth */
    d[32] = 1;                        /* select bank: EPC */
    d[38] = p[5]; d[40] = p[5] ? 1 : 0;
    d[41] = p[6]; d[42] = d[43] = p[6];
    jdoubleArray a = (*e)->NewDoubleArray(e, 47);
    if (a) (*e)->SetDoubleArrayRegion(e, a, 0, 47, d);
    return a;
}

FN(jdoubleArray, RfidConfigurationGetInventoryLimits)(JNIEnv *e, jclass c) {
    double d[6] = {0, 30, 0, 15, 255, 64};
    LOCK(); d[1] = rd.maxPower; UNLOCK();
    jdoubleArray a = (*e)->NewDoubleArray(e, 6);
    if (a) (*e)->SetDoubleArrayRegion(e, a, 0, 6, d);
    return a;
}

FN(jint, RfidConfigurationGetNumInventoryTypes)(JNIEnv *e, jclass c) { return 8; }

FN(jstring, RfidConfigurationGetInventoryTypeName)(JNIEnv *e, jclass c, jint type) {
    return type >= 1 && type <= 8 ? (*e)->NewStringUTF(e, typeNames[type - 1]) : NULL;
}

/* ---------------------------------------------------------------- EPC utilities */

/* 12 bytes: company prefix 0x40 0x00, 4 bytes of seconds since 1970, a 2-byte counter, 4 random bytes. */
FN(jbyteArray, UtilGetNewNordaLioEpc)(JNIEnv *e, jclass c) {
    static unsigned counter;
    uint8_t b[12] = {0x40, 0x00};
    LOCK();
    if (!counter) rng ^= (uint64_t)now_ms() << 20;
    put32(b + 2, (unsigned)time(NULL));
    counter++;
    b[6] = counter >> 8; b[7] = counter & 0xFF;
    put32(b + 8, rnd());
    UNLOCK();
    return jbytes(e, b, 12);
}

FN(jstring, UtilEpcToTagUri)(JNIEnv *e, jclass c, jbyteArray epc) {
    uint8_t b[256]; char s[600];
    int n = cbytes(e, epc, b, sizeof b);
    if (n < 0) return NULL;
    int k = snprintf(s, sizeof s, "urn:epc:tag:raw:%d", 8 * n);
    if (n) { strcpy(s + k, ".x"); tohex(b, n, s + k + 2); }
    return (*e)->NewStringUTF(e, s);
}

/* The stand-in's rule for an unprogrammed EPC: all zero bytes ("Unknown manufacturer"), or a
 * factory EPC copied from the TID, i.e. one that starts with the Gen2 TID class byte 0xE2 and is at
 * least 4 bytes long: then the 9-bit mask designer id that follows names the maker. */
FN(jstring, UtilEpcGetManufacturerNameIfUnprogrammed)(JNIEnv *e, jclass c, jbyteArray epc) {
    uint8_t b[256]; char s[64];
    int n = cbytes(e, epc, b, sizeof b), zero = 1;
    for (int i = 0; i < n; i++) zero &= !b[i];
    if (n > 0 && zero) return (*e)->NewStringUTF(e, "Unknown manufacturer");
    if (n < 4 || b[0] != 0xE2) return NULL;
    snprintf(s, sizeof s, "Manufacturer 0x%03X", ((b[1] & 0x1F) << 4) | (b[2] >> 4));
    return (*e)->NewStringUTF(e, s);
}

/* ---------------------------------------------------------------- region */

static int regionArray(int i, int *v) {   /* mu held; layout native.md 3.5 */
    Region *r = &rd.reg[i];
    int head[11] = {i, 1, 0, 400, 0, r->lbt, 0, r->lbt ? 5 : 0, r->lbt ? -74 : 0, r->maxPower, r->n};
    memcpy(v, head, sizeof head);
    memcpy(v + 11, r->f, sizeof(int) * r->n);
    return 11 + r->n;
}

FN(jintArray, RegionGetData)(JNIEnv *e, jclass c, jint i) {
    int v[11 + MAXFREQ], n = 0;
    LOCK(); if (i >= 0 && i < rd.nReg) n = regionArray(i, v); UNLOCK();
    return n ? jints(e, v, n) : NULL;
}

FN(jstring, GetRegionName)(JNIEnv *e, jclass c) {
    char s[40];
    LOCK(); memcpy(s, rd.reg[curReg].name, sizeof s); UNLOCK();
    return (*e)->NewStringUTF(e, s);
}

FN(jint, GetRegionIndexForName)(JNIEnv *e, jclass c, jstring name) {
    char s[128];
    cstr(e, name, s, sizeof s);
    LOCK(); int i = region_index(s); UNLOCK();
    return i;
}

FN(jboolean, CommandUserMustSetRegion)(JNIEnv *e, jclass c, jboolean ignored) {
    LOCK(); int r = rd.mustSet && !userSetReg; UNLOCK();
    return (jboolean)r;
}

FN(jboolean, CommandUserCanSetRegion)(JNIEnv *e, jclass c) { return JNI_TRUE; }

FN(jboolean, CommandSetRegionByName)(JNIEnv *e, jclass c, jstring name) {
    char s[128];
    cstr(e, name, s, sizeof s);
    LOCK(); int i = region_index(s); unsigned g = gen; if (i >= 0) curReg = i; UNLOCK();
    nap(20, g, NULL);
    return (jboolean)(i >= 0);
}

/* Checks a region entry array (native.md 3.5); returns the frequency count or 0. */
static int regionValid(JNIEnv *e, jintArray a, int *v, int maxPower) {
    int len = a ? (*e)->GetArrayLength(e, a) : 0;
    if (len < 11 || len > 11 + MAXFREQ) return 0;
    (*e)->GetIntArrayRegion(e, a, 0, len, (jint *)v);
    if (v[10] <= 0 || 11 + v[10] > len || v[9] < 0 || v[9] > maxPower) return 0;
    for (int i = 0; i < v[10]; i++) if (v[11 + i] <= 0) return 0;
    return v[10];
}

FN(jboolean, ValidateRegionEntry)(JNIEnv *e, jclass c, jintArray a, jstring name) {
    int v[11 + MAXFREQ];
    char s[64];
    cstr(e, name, s, sizeof s);
    LOCK(); int maxPower = rd.maxPower; UNLOCK();
    return (jboolean)(s[0] && regionValid(e, a, v, maxPower));
}

/* The entry's [0] names the region to select; its frequencies and power settings replace the region's. */
FN(jboolean, CommandSetRegion)(JNIEnv *e, jclass c, jintArray a) {
    int v[11 + MAXFREQ], ok;
    LOCK(); int maxPower = rd.maxPower; unsigned g = gen; UNLOCK();
    int n = regionValid(e, a, v, maxPower);
    LOCK();
    if ((ok = n && v[0] >= 0 && v[0] < rd.nReg)) {
        Region *r = &rd.reg[v[0]];
        r->maxPower = v[9]; r->lbt = v[5] != 0; r->n = n;
        memcpy(r->f, v + 11, sizeof(int) * n);
        curReg = v[0];
    }
    UNLOCK();
    nap(20, g, NULL);
    return (jboolean)ok;
}

FN(jboolean, CommandProvisionSetUserHasSetRegion)(JNIEnv *e, jclass c, jboolean set) {
    LOCK(); int ok = conn == 4; if (ok) userSetReg = set; unsigned g = gen; UNLOCK();
    nap(10, g, NULL);
    return (jboolean)ok;
}

FN(void, SetCancelTuning)(JNIEnv *e, jclass c, jboolean cancel) { LOCK(); cancelTune = cancel; pthread_cond_broadcast(&cv); UNLOCK(); }

FN(void, CommandTuneAntenna)(JNIEnv *e, jclass c, jobject core) {
    Region r;
    LOCK(); int ok = conn == 4; r = rd.reg[curReg]; cancelTune = 0; unsigned g = gen; UNLOCK();
    for (int i = 0; ok && i < r.n; i++) {
        call(e, C_TUNEONE, (jint)r.f[i], (jint)(-18 - (r.f[i] / 250) % 7), (jint)(i + 1), (jint)r.n, core);
        ok = nap(15, g, &cancelTune);
    }
    call(e, C_TUNEDONE, (jint)ok, core);
}

/* ---------------------------------------------------------------- firmware update */

/* A firmware file is text: "version = A.B.C" (required), "date = MM-dd-yyyy", "model = NAME". */
static int fw_file(const char *path, int v[3], char *date, char *model, long *size) {
    char *t = path[0] ? slurp(path) : NULL, *save, *line;
    int ok = 0;
    date[0] = model[0] = 0; v[0] = v[1] = v[2] = 0;
    if (!t) return 0;
    *size = (long)strlen(t);
    for (line = strtok_r(t, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *eq = strchr(line, '=');
        if (!eq) continue;
        *eq = 0;
        char *k = trim(line), *val = trim(eq + 1);
        if (!strcmp(k, "version")) ok = sscanf(val, "%d.%d.%d", &v[0], &v[1], &v[2]) == 3;
        else if (!strcmp(k, "date")) snprintf(date, 32, "%s", val);
        else if (!strcmp(k, "model")) snprintf(model, 64, "%s", val);
    }
    free(t);
    return ok;
}

static int vcmp(const int *a, const int *b) {
    for (int i = 0; i < 3; i++) if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    return 0;
}

static void set_int(JNIEnv *e, jobjectArray a, int i, int v) {
    jobject o = (*e)->CallStaticObjectMethod(e, intCls, intValueOf, (jint)v);
    check(e);
    (*e)->SetObjectArrayElement(e, a, i, o);
    (*e)->DeleteLocalRef(e, o);
}

static void set_str(JNIEnv *e, jobjectArray a, int i, const char *s) {
    jstring o = (*e)->NewStringUTF(e, s);
    (*e)->SetObjectArrayElement(e, a, i, o);
    (*e)->DeleteLocalRef(e, o);
}

/* Object[6] (11 with an HF file): [0] 0 INVALID, 1 NOT_CONNECTED, 2 INCOMPATIBLE, 3 NEWER, 4 OLDER,
 * 5 SAME; [2..4] version, [5] date; [7..9] HF version, [10] HF date. */
FN(jobjectArray, FirmwareCheckCompatibility)(JNIEnv *e, jclass c, jstring file, jstring hfFile) {
    char p[1024], date[32], model[64], hdate[32], hmodel[64], rmodel[64];
    int v[3], hv[3], fw[3], hfw[3], code;
    long size;
    cstr(e, file, p, sizeof p);
    int ok = fw_file(p, v, date, model, &size);
    LOCK();
    int connected = conn == 4, hasHf = rd.hasHf;
    memcpy(fw, rd.fw, sizeof fw); memcpy(hfw, rd.hfv, sizeof hfw); memcpy(rmodel, rd.model, sizeof rmodel);
    UNLOCK();
    code = !ok ? 0 : !connected ? 1 : model[0] && strcmp(model, rmodel) ? 2 : vcmp(v, fw) > 0 ? 3 : vcmp(v, fw) < 0 ? 4 : 5;
    if (hfFile) {
        cstr(e, hfFile, p, sizeof p);
        int hok = fw_file(p, hv, hdate, hmodel, &size);
        if (!hok) code = 0;
        else if (code >= 3 && !hasHf) code = 2;
        else if (code >= 4 && vcmp(hv, hfw) > 0) code = 3;
    }
    jobjectArray a = (*e)->NewObjectArray(e, hfFile ? 11 : 6, objCls, NULL);
    if (!a) return NULL;
    int ints[] = {code, 0, v[0], v[1], v[2]};
    for (int i = 0; i < 5; i++) set_int(e, a, i, ints[i]);
    set_str(e, a, 5, date);
    if (hfFile) {
        int hints[] = {0, hv[0], hv[1], hv[2]};
        for (int i = 0; i < 4; i++) set_int(e, a, 6 + i, hints[i]);
        set_str(e, a, 10, hdate);
    }
    return a;
}

typedef struct { char path[1024]; jobject obj; unsigned gen; } FuJob;

static void *fu_main(void *arg) {
    FuJob *j = arg;
    JNIEnv *e = attach("Reader firmware update");
    int v[3], res = 0;
    char date[32], model[64];
    long size = 0;
    LOCK(); int connected = conn == 4, batt = rd.batt, minB = rd.fuMin; UNLOCK();
    if (!connected) res = 1;
    else if (batt < minB) res = 4;
    else if (!fw_file(j->path, v, date, model, &size) || size <= 0) res = 2;
    for (int i = 1; !res && i <= 10; i++) {
        call(e, C_FUPROGRESS, (jint)(size * i / 10), (jint)size, (jint)(i > 5), j->obj);
        if (!nap(30, j->gen, &cancelUpdate)) { LOCK(); res = gen == j->gen ? 3 : -1; UNLOCK(); }
    }
    LOCK();
    if (!res) { memcpy(rd.fw, v, sizeof v); battForce = 1; }
    if (j->gen == gen) fuBusy = 0;
    UNLOCK();
    if (res >= 0) call(e, C_FUDONE, (jint)res, (jint)(res ? 0 : 2), j->obj);
    if (e && j->obj) (*e)->DeleteGlobalRef(e, j->obj);
    free(j);
    thread_end(e);
    return NULL;
}

FN(void, FirmwareUpdate)(JNIEnv *e, jclass c, jstring file, jstring loaderPatch, jstring existingFw,
                         jstring existingLoader, jboolean confirmed, jboolean loaderPatched, jobject obj) {
    FuJob *j = calloc(1, sizeof *j);
    if (!j) return;
    cstr(e, file, j->path, sizeof j->path);
    j->obj = obj ? (*e)->NewGlobalRef(e, obj) : NULL;
    LOCK();
    int busy = fuBusy, ok = 0;
    if (!busy) { j->gen = gen; cancelUpdate = 0; fuBusy = 1; battForce = 1; ok = spawn(fu_main, j); if (!ok) fuBusy = 0; }
    UNLOCK();
    if (!ok) {   /* an update is already running */
        call(e, C_FUDONE, (jint)5, (jint)0, obj);
        if (j->obj) (*e)->DeleteGlobalRef(e, j->obj);
        free(j);
    }
}

FN(void, SetCancelUpdate)(JNIEnv *e, jclass c, jboolean cancel) { LOCK(); cancelUpdate = cancel; pthread_cond_broadcast(&cv); UNLOCK(); }
FN(jboolean, FirmwareUpdateIsUpdateInProgress)(JNIEnv *e, jclass c) { LOCK(); int r = fuBusy; UNLOCK(); return (jboolean)r; }

/* ---------------------------------------------------------------- barcode */

FN(jdoubleArray, BarcodeConfigurationGetDefault)(JNIEnv *e, jclass c) {
    double d[2] = {1.0, 0.0};
    jdoubleArray a = (*e)->NewDoubleArray(e, 2);
    if (a) (*e)->SetDoubleArrayRegion(e, a, 0, 2, d);
    return a;
}

FN(void, CancelBarcodeScan)(JNIEnv *e, jclass c) { LOCK(); cancelScan = 1; pthread_cond_broadcast(&cv); UNLOCK(); }

FN(void, CommandBarcodeScan)(JNIEnv *e, jclass c, jdoubleArray params) {
    char code[128] = "";
    LOCK(); cancelScan = 0; unsigned g = gen; UNLOCK();
    int ok = nap(40, g, &cancelScan);
    LOCK();
    if (ok && conn == 4 && rd.hasBc && nextScan < rd.nScan) memcpy(code, rd.scan[nextScan++], sizeof code);
    UNLOCK();
    jbyteArray a = jbytes(e, (const uint8_t *)code, (int)strlen(code));
    call(e, C_BARCODE, a);
    (*e)->DeleteLocalRef(e, a);
}

/* ---------------------------------------------------------------- tests */

typedef struct { int spb, rate; jobject core; unsigned gen; } TcJob;

static void *tc_main(void *arg) {
    TcJob *j = arg;
    JNIEnv *e = attach("Reader connection test");
    int alive = 1;
    for (int st = 0; alive && st < 3; st++)
        for (int n = 1; alive && n <= 5; n++) {
            call(e, C_TESTPROGRESS, (jint)st, (jint)n, (jint)5, j->core);
            alive = nap(10, j->gen, NULL);
        }
    LOCK(); int res = conn != 4 ? 1 : j->spb == rd.spb && j->rate == rd.rate ? 0 : 2; UNLOCK();
    if (alive) call(e, C_TEST, (jint)res, (jint)15, (jint)5, j->core);
    if (e && j->core) (*e)->DeleteGlobalRef(e, j->core);
    free(j);
    thread_end(e);
    return NULL;
}

/* Result: 0 OK, 1 NOT_CONNECTED, 2 BAD_PARAMETERS. */
FN(void, CommandTestConnection)(JNIEnv *e, jclass c, jint spb, jint rate, jintArray filt, jint filtLen, jboolean nonSym,
                                jdouble thr, jint nIn, jint inSz, jint nOut, jint outSz, jint testType, jobject core) {
    TcJob *j = calloc(1, sizeof *j);
    if (!j) return;
    j->spb = spb; j->rate = rate;
    j->core = core ? (*e)->NewGlobalRef(e, core) : NULL;
    LOCK(); j->gen = gen; int ok = spawn(tc_main, j); UNLOCK();
    if (!ok) { if (j->core) (*e)->DeleteGlobalRef(e, j->core); free(j); }
}

FN(void, CommandEchoTestCancel)(JNIEnv *e, jclass c) { LOCK(); cancelEcho = 1; pthread_cond_broadcast(&cv); UNLOCK(); }

FN(void, CommandEchoTest)(JNIEnv *e, jclass c, jdouble startProb, jdouble finishProb, jint maxPacket, jobject core) {
    char s[128];
    LOCK(); int ok = conn == 4; cancelEcho = 0; unsigned g = gen; UNLOCK();
    for (int i = 1; ok && i <= 5; i++) {
        snprintf(s, sizeof s, "packets %d/5, %d bytes each, errors 0", i, maxPacket > 0 ? maxPacket : 0);
        jstring js = (*e)->NewStringUTF(e, s);
        call(e, C_ECHOSTATUS, js, core);
        (*e)->DeleteLocalRef(e, js);
        ok = nap(20, g, &cancelEcho);
    }
    call(e, C_ECHO, (jint)ok, core);
}

static void *ct_main(void *arg) {
    unsigned g = (unsigned)(uintptr_t)arg;
    JNIEnv *e = attach("Reader continuous test");
    int done = 0;
    while (e && !done && nap(20, g, NULL)) done = zcall(e, C_CTPING);
    LOCK(); if (gen == g) ctBusy = 0; UNLOCK();
    if (done) call(e, C_CTDONE, (jint)1);
    thread_end(e);
    return NULL;
}

FN(void, CommandContinuousTest)(JNIEnv *e, jclass c, jint region, jboolean hopping, jint dwellMs, jdouble lowMHz, jdouble highMHz) {
    LOCK();
    int ok = conn == 4 && !ctBusy;
    if (ok && (ok = spawn(ct_main, (void *)(uintptr_t)gen))) ctBusy = 1;
    UNLOCK();
    if (!ok) call(e, C_CTDONE, (jint)0);   /* refused: not connected (or a test already runs) */
}

/* ---------------------------------------------------------------- sounds */

FN(jdoubleArray, CommandGetGeigerCounterSound)(JNIEnv *e, jclass c) {
    double g[5];
    LOCK(); memcpy(g, geiger, sizeof g); UNLOCK();
    jdoubleArray a = (*e)->NewDoubleArray(e, 5);
    if (a) (*e)->SetDoubleArrayRegion(e, a, 0, 5, g);
    return a;
}

FN(void, CommandSetGeigerCounterSound)(JNIEnv *e, jclass c, jint freq, jint durationMsec, jdouble clickRate,
                                       jint maxClicksPerSecond, jint historyDepthMsec) {
    LOCK();
    geiger[0] = freq; geiger[1] = durationMsec; geiger[2] = clickRate;
    geiger[3] = maxClicksPerSecond; geiger[4] = historyDepthMsec;
    UNLOCK();
}

static jintArray get_sound(JNIEnv *e, const int *s, const int *n) {   /* the tones, without the (0,0) terminator */
    int v[66], k;
    LOCK(); for (k = 0; k + 1 < *n && (s[k] || s[k + 1]); k += 2) {} memcpy(v, s, sizeof(int) * k); UNLOCK();
    return jints(e, v, k);
}

static void set_sound(JNIEnv *e, jintArray a, int *s, int *n) {
    int v[66], k = a ? (*e)->GetArrayLength(e, a) : 0;
    if (k <= 0) return;
    k = k > 66 ? 66 : k & ~1;
    (*e)->GetIntArrayRegion(e, a, 0, k, (jint *)v);
    LOCK(); memcpy(s, v, sizeof(int) * k); *n = k; UNLOCK();
}

FN(jintArray, CommandGetFoundItemSound)(JNIEnv *e, jclass c) { return get_sound(e, sndFound, &nFound); }
FN(void, CommandSetFoundItemSound)(JNIEnv *e, jclass c, jintArray a) { set_sound(e, a, sndFound, &nFound); }
FN(jintArray, CommandGetFoundLastItemSound)(JNIEnv *e, jclass c) { return get_sound(e, sndLast, &nLast); }
FN(void, CommandSetFoundLastItemSound)(JNIEnv *e, jclass c, jintArray a) { set_sound(e, a, sndLast, &nLast); }

/* ---------------------------------------------------------------- library init */

static jclass global_class(JNIEnv *e, const char *name) {
    jclass l = (*e)->FindClass(e, name);
    check(e);
    jclass g = l ? (jclass)(*e)->NewGlobalRef(e, l) : NULL;
    if (l) (*e)->DeleteLocalRef(e, l);
    return g;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    LOCK(); default_sounds(); UNLOCK();
    return JNI_VERSION_1_6;
}

/* Caches the Jni class and its callbacks (a FindClass from a native thread would not find app
 * classes), and reads the reader file; calls no Jni callback. */
FN(void, BridgeInit)(JNIEnv *e, jclass c, jboolean isPD67) {
    (*e)->GetJavaVM(e, &jvm);
    if (jcls) (*e)->DeleteGlobalRef(e, jcls);
    jcls = (jclass)(*e)->NewGlobalRef(e, c);
    for (int i = 0; i < NCB; i++) {
        mid[i] = (*e)->GetStaticMethodID(e, c, cbdef[i][0], cbdef[i][1]);
        if (!mid[i]) (*e)->ExceptionClear(e);
    }
    if (!sysCls) {
        sysCls = global_class(e, "java/lang/System");
        intCls = global_class(e, "java/lang/Integer");
        objCls = global_class(e, "java/lang/Object");
        getProp = (*e)->GetStaticMethodID(e, sysCls, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        intValueOf = (*e)->GetStaticMethodID(e, intCls, "valueOf", "(I)Ljava/lang/Integer;");
        check(e);
    }
    load_full(e, 1);
}

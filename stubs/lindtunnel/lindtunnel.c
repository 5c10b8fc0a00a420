/*
 * Stand-in for the LindTunnel SDK's native library (libnative_lindtunnel) and for the camera
 * behind it, a device that cannot be had here. It simulates one camera, described by the plain
 * text file that LINDTUNNEL_CAMERA names (see README.md and camera.txt beside this file), which
 * it re-reads about once a second. Its replies are laid out here from the byte layouts that the
 * ipcamera_ctrl classes document, little-endian, without calling the app's classes. Each request,
 * and what the camera did with it, goes to stderr as one line, and to the file that LINDTUNNEL_LOG
 * names when it is set.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_ITEMS 256
#define PKG_MAX 1280
#define PER_PKG 21 /* records to a packet: 21 media items of 60 bytes fit in 1280 */
#define QUEUE_MAX 64

/* IOCtrlCmd values */
enum {
    DEVICE_EVENT = 0x1, VIDEO_START = 0x1000, VIDEO_STOP = 0x1002, SPEAKER_START = 0x1004,
    SPEAKER_STOP = 0x1006, MIC_START = 0x100c, MIC_STOP = 0x100e, GET_VIDEO_FMT = 0x1010,
    GET_SPEAKER_FMT = 0x1014, GET_MIC_FMT = 0x101c, MUSIC_CONTROL = 0x1030, MUSIC_EVENT = 0x1032,
    LIST_EVENT = 0x1100, LIST_SDCARD = 0x1110, PLAYBACK_CTRL = 0x1112, SET_PLAYLIST = 0x1114,
    SET_FAVORITE = 0x1116, PLAYBACK_EVENT = 0x111f, SET_PTZ = 0x8000, GET_DHT_CURRENT = 0x8008
};
/* LindTunnel.Message, CodecFormat, FrameFormat */
enum { MSG_LOGIN = 1, MSG_LOGOUT = 2, MSG_SESSION_DISCONNECT = 4 };
enum { H264 = 0, H265 = 1, PCM = 0x80, AAC = 0x81, MP3 = 0x83 };
enum { FRAME_RAW = 0, FRAME_ES = 1, FRAME_ES_I = 2, FRAME_SPSPPS = 3 };
/* MusicCtrl, MusicStatus, PlaybackCtrl, PlaybackStatus */
enum { M_START = 1, M_STOP = 2, M_PAUSE = 3, M_RESUME = 4, M_GET_STATUS = 0x40, M_SET_PLAY_MODE = 0x41, M_EOF = 0x80, M_POSITION = 0x81 };
enum { ST_IDLE = 0, ST_PREPARE = 1, ST_START = 2, ST_PAUSE = 4, ST_STOP = 8 };
enum { P_SET_DATA_SOURCE = 0, P_START = 1, P_STOP = 2, P_PAUSE = 3, P_RESUME = 4, P_STREAM = 40, P_EOF = 0x80 };
enum { MODE_SINGLE_LOOP = 2, MODE_LIST_LOOP = 3 };

typedef struct { int id, duration, favorite; char name[64]; } track_t;
typedef struct { unsigned type, ts, status, duration; int acodec, vcodec; char audio[512], video[512]; } event_t;
typedef struct { int codec, rate, bits, channels; } audio_fmt_t;
typedef struct {
    int readable, ndevices, ntracks, nevents, vcodec;
    char devices[32][64];
    float temperature, humidity;
    audio_fmt_t speaker, mic;
    char video[512], speaker_file[512], received[512];
    track_t tracks[MAX_ITEMS];
    event_t events[MAX_ITEMS];
} camera_t;

/* A media file handed out frame by frame, paced in real time from the moment it starts. */
typedef struct {
    unsigned char *buf;
    long len, pos;
    int codec, loop, on, ended;
    double pts;        /* ms of the next frame */
    long start, pause; /* clock start; when paused, the moment it paused */
} stream_t;

typedef struct { int cmd, len; unsigned char data[PKG_MAX]; } msg_t;
typedef struct { msg_t items[QUEUE_MAX]; int head, count; } queue_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static JavaVM *jvm;
static jobject config;
static jmethodID receive_event;
static pthread_t camera_thread;
static int running, logged_in, dht_known;
static char camera_dir[512];
static camera_t cam;
static float last_temperature, last_humidity;

static int next_sid = 1, sid = -1, gid = -1;
static char session_uid[64];
static queue_t responses, events;
static stream_t live_video, speaker, playback_video, playback_audio;
static int mic_on, playback_status = ST_IDLE, playback_eof_sent;
static event_t *source;
static int favorites_set, favorites[MAX_ITEMS], nfavorites;
static int playlist[MAX_ITEMS], nplaylist, playlist_favorite;
static int music_status = ST_IDLE, music_id, music_mode = 1;
static double music_position;
static int ptz_dir;
static long ptz_since, pan, tilt;

static void say(const char *format, ...) {
    const char *log = getenv("LINDTUNNEL_LOG");
    FILE *f = log ? fopen(log, "a") : NULL;
    for (FILE *out = stderr; out; out = out == stderr ? f : NULL) {
        va_list args;
        va_start(args, format);
        vfprintf(out, format, args);
        va_end(args);
    }
    if (f) fclose(f);
}

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

static void put32(unsigned char *b, int off, uint32_t v) {
    for (int i = 0; i < 4; i++) b[off + i] = (unsigned char)(v >> (8 * i));
}
static void put16(unsigned char *b, int off, uint16_t v) { b[off] = v & 0xff; b[off + 1] = v >> 8; }
static void putf(unsigned char *b, int off, float f) { uint32_t v; memcpy(&v, &f, 4); put32(b, off, v); }
static uint32_t get32(const unsigned char *b, int off) {
    return b[off] | (uint32_t)b[off + 1] << 8 | (uint32_t)b[off + 2] << 16 | (uint32_t)b[off + 3] << 24;
}

/* ---------------------------------------------------------------- camera file */

static int codec_of(const char *name) {
    static const char *names[] = {"h264", "h265", "pcm", "aac", "mp3"};
    static const int values[] = {H264, H265, PCM, AAC, MP3};
    for (int i = 0; i < 5; i++) if (!strcmp(name, names[i])) return values[i];
    return -1;
}

static void path_of(char *out, const char *name) {
    if (name[0] == '/') snprintf(out, 512, "%s", name);
    else snprintf(out, 512, "%s/%s", camera_dir, name);
}

static void read_camera(camera_t *c) {
    const char *file = getenv("LINDTUNNEL_CAMERA");
    memset(c, 0, sizeof(*c));
    FILE *f = file ? fopen(file, "r") : NULL;
    if (!f) return;
    c->readable = 1;
    char line[1024], a[512], b[512], w[5][16];
    while (fgets(line, sizeof(line), f)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        line[strcspn(line, "\r\n")] = 0;
        audio_fmt_t *fmt = NULL;
        int n;
        if (sscanf(line, "device %63s", c->devices[c->ndevices]) == 1 && c->ndevices < 32) c->ndevices++;
        else if (sscanf(line, "dht %f %f", &c->temperature, &c->humidity) == 2) {}
        else if ((fmt = !strncmp(line, "speaker ", 8) ? &c->speaker : !strncmp(line, "mic ", 4) ? &c->mic : NULL)
                 && sscanf(strchr(line, ' '), " %15s %d %d %d", w[0], &fmt->rate, &fmt->bits, &fmt->channels) == 4)
            fmt->codec = codec_of(w[0]);
        else if (sscanf(line, "video %15s %511s", w[0], a) == 2) { c->vcodec = codec_of(w[0]); path_of(c->video, a); }
        else if (sscanf(line, "speaker_file %511s", a) == 1) path_of(c->speaker_file, a);
        else if (sscanf(line, "received %511s", a) == 1) path_of(c->received, a);
        else if (c->ntracks < MAX_ITEMS && sscanf(line, "track %d %d %d %n", &c->tracks[c->ntracks].id,
                     &c->tracks[c->ntracks].duration, &c->tracks[c->ntracks].favorite, &n) == 3) {
            snprintf(c->tracks[c->ntracks].name, 51, "%s", line + n); /* a media item holds 50 bytes of name */
            c->ntracks++;
        } else if (c->nevents < MAX_ITEMS) {
            event_t *e = &c->events[c->nevents];
            if (sscanf(line, "event %u %u %u %u %15s %15s %511s %511s", &e->type, &e->ts, &e->status,
                       &e->duration, w[0], w[1], a, b) == 8) {
                e->acodec = codec_of(w[0]);
                e->vcodec = codec_of(w[1]);
                path_of(e->audio, a);
                path_of(e->video, b);
                c->nevents++;
            }
        }
    }
    fclose(f);
}

static track_t *track(int id) {
    for (int i = 0; i < cam.ntracks; i++) if (cam.tracks[i].id == id) return &cam.tracks[i];
    return NULL;
}

static int is_favorite(const track_t *t) {
    if (!favorites_set) return t->favorite;
    for (int i = 0; i < nfavorites; i++) if (favorites[i] == t->id) return 1;
    return 0;
}

/* ---------------------------------------------------------------- queues and JVM events */

static void push(queue_t *q, int cmd, const unsigned char *data, int len) {
    if (q->count == QUEUE_MAX) { q->head = (q->head + 1) % QUEUE_MAX; q->count--; }
    msg_t *m = &q->items[(q->head + q->count++) % QUEUE_MAX];
    m->cmd = cmd;
    m->len = len;
    memcpy(m->data, data, len);
    pthread_cond_broadcast(&changed);
}

/* Drops the queued replies to cmd, so that a new request is answered by its own reply. */
static void drop(queue_t *q, int cmd) {
    int kept = 0;
    for (int i = 0; i < q->count; i++) {
        msg_t *m = &q->items[(q->head + i) % QUEUE_MAX];
        if (m->cmd == cmd) continue;
        if (kept != i) q->items[(q->head + kept) % QUEUE_MAX] = *m;
        kept++;
    }
    q->count = kept;
}

static void deadline(struct timespec *t, int timeout_ms) {
    clock_gettime(CLOCK_REALTIME, t);
    t->tv_sec += timeout_ms / 1000;
    t->tv_nsec += (timeout_ms % 1000) * 1000000L;
    if (t->tv_nsec >= 1000000000L) { t->tv_sec++; t->tv_nsec -= 1000000000L; }
}

static int session_ok(int s, int g) { return sid >= 0 && s == sid && g == gid; }

/* Takes the first message (of cmd, or of any cmd when cmd < 0) for session s, waiting up to
 * timeout_ms; -1 when none comes or the session ends. Locked. */
static int take(queue_t *q, int cmd, msg_t *out, int timeout_ms, int s, int g) {
    struct timespec until;
    deadline(&until, timeout_ms);
    for (;;) {
        if (!session_ok(s, g)) return -1;
        for (int i = 0; i < q->count; i++) {
            msg_t *m = &q->items[(q->head + i) % QUEUE_MAX];
            if (cmd >= 0 && m->cmd != cmd) continue;
            *out = *m;
            for (int j = i; j > 0; j--) q->items[(q->head + j) % QUEUE_MAX] = q->items[(q->head + j - 1) % QUEUE_MAX];
            q->head = (q->head + 1) % QUEUE_MAX;
            q->count--;
            return 0;
        }
        if (pthread_cond_timedwait(&changed, &lock, &until)) return -1;
    }
}

static void raise_event(int msg) {
    JNIEnv *env;
    if (!config || (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return;
    jbyteArray none = (*env)->NewByteArray(env, 0);
    (*env)->CallIntMethod(env, config, receive_event, msg, none, none);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, none);
}

/* ---------------------------------------------------------------- media streams */

static void stream_stop(stream_t *s) {
    free(s->buf);
    memset(s, 0, sizeof(*s));
}

static int stream_start(stream_t *s, const char *path, int codec, int loop) {
    stream_stop(s);
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    s->len = ftell(f);
    rewind(f);
    s->buf = malloc(s->len > 0 ? s->len : 1);
    s->len = (long)fread(s->buf, 1, s->len, f);
    fclose(f);
    s->codec = codec;
    s->loop = loop;
    s->on = 1;
    s->start = now_ms();
    return 0;
}

static void stream_pause(stream_t *s, int paused) {
    if (paused && !s->pause) s->pause = now_ms();
    if (!paused && s->pause) { s->start += now_ms() - s->pause; s->pause = 0; }
}

/* Length of the H.264/H.265 NAL unit at pos (start code included), its type and whether it is a picture. */
static long nal_at(const stream_t *s, long pos, int *config, int *picture, int *key) {
    long start = pos + (s->buf[pos + 2] == 1 ? 3 : 4), end = start + 1;
    while (end + 3 <= s->len && !(s->buf[end] == 0 && s->buf[end + 1] == 0 &&
                                  (s->buf[end + 2] == 1 || (s->buf[end + 2] == 0 && end + 3 < s->len && s->buf[end + 3] == 1))))
        end++;
    if (end + 3 > s->len) end = s->len;
    int type = s->codec == H264 ? s->buf[start] & 0x1f : (s->buf[start] >> 1) & 0x3f;
    if (s->codec == H264) { *picture = type >= 1 && type <= 5; *key = type == 5; *config = type == 7 || type == 8; }
    else { *picture = type < 32; *key = type >= 16 && type <= 21; *config = type >= 32 && type <= 34; }
    return end - pos;
}

/* Length of the MP3 or ADTS frame at pos, and its duration in ms; 0 when no frame starts there. */
static long audio_frame_at(const stream_t *s, long pos, double *ms) {
    static const int mp3_rates[3][3] = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};
    static const int mp3_v1[] = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static const int mp3_v2[] = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    static const int aac_rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    const unsigned char *b = s->buf + pos;
    if (s->len - pos < 7 || b[0] != 0xff) return 0;
    if (s->codec == AAC) {
        int rate = (b[2] >> 2) & 0xf;
        if ((b[1] & 0xf6) != 0xf0 || rate > 12) return 0;
        *ms = 1024 * 1000.0 / aac_rates[rate];
        return (b[3] & 3) << 11 | b[4] << 3 | b[5] >> 5;
    }
    int version = (b[1] >> 3) & 3, rate = (b[2] >> 2) & 3, bitrate = b[2] >> 4;
    if ((b[1] & 0xe0) != 0xe0 || ((b[1] >> 1) & 3) != 1 || version == 1 || rate == 3 || bitrate == 0 || bitrate == 15) return 0;
    int v = version == 3 ? 0 : version == 2 ? 1 : 2, hz = mp3_rates[v][rate];
    *ms = (v ? 576 : 1152) * 1000.0 / hz;
    return (v ? 72 : 144) * (v ? mp3_v2 : mp3_v1)[bitrate] * 1000 / hz + ((b[2] >> 1) & 1);
}

/* The next frame when its time has come: 0 with the frame, -1 while none is due, -3 at the end. */
static int stream_next(stream_t *s, long *off, long *len, int *frame_format, int *flag, int *ts) {
    if (!s->on || s->pause) return -1;
    int audio = s->codec != H264 && s->codec != H265;
    double ms = 0;
    for (int wrapped = 0;;) {
        /* audio: skip what is not a whole frame (a tag, a cut frame) */
        while (audio && s->pos < s->len && ((*len = audio_frame_at(s, s->pos, &ms)) <= 0 || s->pos + *len > s->len)) s->pos++;
        if (s->pos < s->len) break;
        if (!s->loop || wrapped++) { s->ended = 1; return -3; }
        s->pos = 0;
    }
    if (now_ms() - s->start < (long)s->pts) return -1;
    *off = s->pos;
    *ts = (int)s->pts;
    *flag = 0;
    *frame_format = FRAME_ES;
    if (audio) s->pts += ms;
    else {
        int config, picture, key;
        *len = nal_at(s, s->pos, &config, &picture, &key);
        *frame_format = config ? FRAME_SPSPPS : key ? FRAME_ES_I : FRAME_ES;
        *flag = key;
        if (picture) s->pts += 40; /* 25 frames a second */
    }
    s->pos += *len;
    return 0;
}

static void playback_stop(void) {
    stream_stop(&playback_video);
    stream_stop(&playback_audio);
    playback_status = ST_STOP;
}

/* ---------------------------------------------------------------- camera thread */

static void music_message(unsigned char *b, int command, int result) {
    track_t *t = track(music_id);
    memset(b, 0, 168);
    put32(b, 0, command);
    put32(b, 4, result);
    put32(b, 8, t ? t->duration : 0);
    put32(b, 12, (uint32_t)music_position);
    put32(b, 16, music_status);
    if (t) memcpy(b + 20, t->name, strlen(t->name));
    put32(b, 148, music_mode);
    put32(b, 152, music_id);
    put32(b, 160, playlist_favorite);
}

/* The track after id in the play list (or in the library when no list is set), wrapping round. */
static int next_track(int id) {
    int n = nplaylist ? nplaylist : cam.ntracks;
    for (int i = 0; i < n; i++)
        if ((nplaylist ? playlist[i] : cam.tracks[i].id) == id)
            return nplaylist ? playlist[(i + 1) % n] : cam.tracks[(i + 1) % n].id;
    return id;
}

static void *camera_main(void *unused) {
    (void)unused;
    long last = now_ms();
    while (running) {
        struct timespec second = {1, 0}; /* also the time a login takes */
        nanosleep(&second, NULL);
        camera_t fresh;
        read_camera(&fresh);
        int login = 0, disconnect = 0;
        pthread_mutex_lock(&lock);
        cam = fresh;
        if (cam.readable != logged_in) {
            logged_in = cam.readable;
            login = logged_in ? MSG_LOGIN : MSG_LOGOUT;
            say("camera: %s\n", logged_in ? "login" : "logout (camera file unreadable)");
        }
        if (sid >= 0) {
            int online = 0;
            for (int i = 0; i < cam.ndevices; i++) online |= !strcmp(cam.devices[i], session_uid);
            if (!online) {
                say("camera: %s went offline, session %d dropped\n", session_uid, sid);
                sid = gid = -1;
                disconnect = 1;
            }
        }
        if (cam.readable && dht_known && sid >= 0 && (cam.temperature != last_temperature || cam.humidity != last_humidity)) {
            unsigned char b[24] = {0};
            put32(b, 0, 32); /* LDT_EVENT_DHT_NEW */
            putf(b, 4, cam.temperature);
            putf(b, 8, cam.humidity);
            put32(b, 12, (uint32_t)time(NULL));
            push(&events, DEVICE_EVENT, b, 24);
            say("camera: dht event %.1f C %.1f %%\n", cam.temperature, cam.humidity);
        }
        if (cam.readable) { dht_known = 1; last_temperature = cam.temperature; last_humidity = cam.humidity; }
        long now = now_ms();
        track_t *t = track(music_id);
        if (music_status == ST_START && t) {
            unsigned char b[168];
            music_position += (now - last) / 1000.0;
            if (music_position >= t->duration) {
                music_position = t->duration;
                music_message(b, M_EOF, 0);
                push(&events, MUSIC_EVENT, b, 168);
                say("camera: music %d ended\n", music_id);
                if (music_mode == MODE_SINGLE_LOOP || music_mode == MODE_LIST_LOOP) {
                    if (music_mode == MODE_LIST_LOOP) music_id = next_track(music_id);
                    music_position = 0;
                } else music_status = ST_STOP;
            } else {
                music_message(b, M_POSITION, 0);
                push(&events, MUSIC_EVENT, b, 168);
            }
        }
        last = now;
        pthread_mutex_unlock(&lock);
        if (login) raise_event(login);
        if (disconnect) raise_event(MSG_SESSION_DISCONNECT);
    }
    return NULL;
}

/* ---------------------------------------------------------------- requests */

static void reply_result(int cmd, int result) {
    unsigned char b[8] = {0};
    put32(b, 0, (uint32_t)result);
    push(&responses, cmd + 1, b, 8);
}

static void audio_fmt_reply(int cmd, const audio_fmt_t *f) {
    unsigned char b[20] = {0};
    put32(b, 0, f->codec);
    put32(b, 4, f->rate);
    put32(b, 8, f->bits);
    put32(b, 12, f->channels);
    push(&responses, cmd + 1, b, 20);
}

static void list_sdcard(int cmd) {
    int total = cam.ntracks, index = 0, i = 0;
    do {
        unsigned char b[PKG_MAX] = {0};
        int count = 0;
        for (; i < total && count < PER_PKG; i++, count++) {
            track_t *t = &cam.tracks[i];
            unsigned char *m = b + 8 + count * 60;
            put32(m, 0, t->id);
            put16(m, 4, t->duration);
            m[6] = 0x04; /* LDT_FILE_TYPE_AUDIO */
            m[7] = is_favorite(t);
            m[8] = t->id == music_id && music_status != ST_STOP && music_status != ST_IDLE;
            m[9] = strlen(t->name);
            memcpy(m + 10, t->name, m[9]);
        }
        put32(b, 0, total);
        put16(b, 4, index++);
        b[6] = i >= total;
        b[7] = count;
        push(&responses, cmd + 1, b, 8 + count * 60);
    } while (i < total);
    say("camera: listed %d tracks in %d packets\n", total, index);
}

static void list_events(int cmd, const unsigned char *req) {
    uint32_t type = get32(req, 4), from = get32(req, 8), to = get32(req, 12);
    event_t *found[MAX_ITEMS];
    int total = 0, index = 0, i = 0;
    for (int e = 0; e < cam.nevents; e++)
        if ((type == 0 || cam.events[e].type == type) && cam.events[e].ts >= from && cam.events[e].ts <= to)
            found[total++] = &cam.events[e];
    do {
        unsigned char b[PKG_MAX] = {0};
        int count = 0;
        for (; i < total && count < PER_PKG; i++, count++) {
            unsigned char *m = b + 12 + count * 12;
            put32(m, 0, found[i]->type);
            put32(m, 4, found[i]->ts);
            m[8] = found[i]->status;
            put16(m, 10, found[i]->duration);
        }
        put32(b, 0, get32(req, 0));
        put32(b, 4, total);
        put16(b, 8, index++);
        b[10] = i >= total;
        b[11] = count;
        push(&responses, cmd + 1, b, 12 + count * 12);
    } while (i < total);
    say("camera: listed %d events from %u to %u in %d packets\n", total, from, to, index);
}

static void music_control(int cmd, const unsigned char *req) {
    int command = get32(req, 0), id = get32(req, 4), mode = get32(req, 648), result = 0;
    unsigned char b[168];
    switch (command) {
    case M_START:
        if (track(id)) { music_id = id; music_position = 0; music_status = ST_START; } else result = -1;
        break;
    case M_STOP: music_status = ST_STOP; music_position = 0; break;
    case M_PAUSE: if (music_status == ST_START) music_status = ST_PAUSE; else result = -1; break;
    case M_RESUME: if (music_status == ST_PAUSE) music_status = ST_START; else result = -1; break;
    case M_SET_PLAY_MODE: if (mode >= 1 && mode <= 3) music_mode = mode; else result = -1; break;
    case M_GET_STATUS: break;
    default: result = -1;
    }
    say("camera: music command 0x%x id %d -> result %d, status %d, track %d, mode %d\n",
            command, id, result, music_status, music_id, music_mode);
    music_message(b, command, result);
    push(&responses, cmd + 1, b, 168);
}

static void playback_message(unsigned char *b, int command, int result) {
    memset(b, 0, 40);
    put32(b, 0, command);
    put32(b, 4, result);
    put32(b, 8, source ? source->duration : 0);
    put32(b, 12, playback_status == ST_START || playback_status == ST_PAUSE ? (uint32_t)(playback_video.pts / 1000) : 0);
    put32(b, 16, playback_status);
    put32(b, 20, source ? source->acodec : PCM);
    put32(b, 24, source ? source->vcodec : H264);
    put32(b, 28, 640);
    put32(b, 32, 480);
}

static void playback_control(int cmd, const unsigned char *req) {
    int command = get32(req, 0), result = 0;
    uint32_t type = get32(req, 16), ts = get32(req, 20);
    switch (command) {
    case P_SET_DATA_SOURCE:
        playback_stop();
        source = NULL;
        for (int e = 0; e < cam.nevents; e++)
            if (cam.events[e].ts == ts && (type == 0 || cam.events[e].type == type)) source = &cam.events[e];
        playback_status = source ? ST_PREPARE : ST_IDLE;
        result = source ? 0 : -1;
        break;
    case P_START:
        if (source && stream_start(&playback_video, source->video, source->vcodec, 0) == 0) {
            stream_start(&playback_audio, source->audio, source->acodec, 0);
            playback_status = ST_START;
            playback_eof_sent = 0;
        } else result = -1;
        break;
    case P_STOP: playback_stop(); break;
    case P_PAUSE:
    case P_RESUME:
        if (playback_status != (command == P_PAUSE ? ST_START : ST_PAUSE)) { result = -1; break; }
        stream_pause(&playback_video, command == P_PAUSE);
        stream_pause(&playback_audio, command == P_PAUSE);
        playback_status = command == P_PAUSE ? ST_PAUSE : ST_START;
        break;
    case P_STREAM: break;
    default: result = -1;
    }
    if (command != P_STREAM)
        say("camera: playback command %d (event %u at %u) -> result %d, status %d\n", command, type, ts, result, playback_status);
    unsigned char b[40];
    playback_message(b, command, result);
    push(&responses, cmd + 1, b, 40);
}

static void set_ptz(int cmd, const unsigned char *req) {
    static const char *names[] = {"stop", "left", "right", "up", "down"};
    int control = get32(req, 0);
    long steps = ptz_dir ? (now_ms() - ptz_since) / 100 : 0; /* one degree each 100 ms */
    pan += ptz_dir == 1 ? -steps : ptz_dir == 2 ? steps : 0;
    tilt += ptz_dir == 3 ? steps : ptz_dir == 4 ? -steps : 0;
    if (control >= 0 && control <= 4) {
        ptz_dir = control;
        ptz_since = now_ms();
        say("camera: ptz %s%s at pan %ld tilt %ld\n", control ? "turning " : "", names[control], pan, tilt);
        reply_result(cmd, 0);
    } else reply_result(cmd, -1);
}

/* ---------------------------------------------------------------- JNI */

#define JNI(name) JNICALL Java_com_drarono_lindtunnel_LindTunnel_00024Companion_##name

JNIEXPORT jint JNI(nInitialize)(JNIEnv *env, jobject thiz, jobject cfg, jstring license_key) {
    (void)thiz; (void)license_key;
    (*env)->GetJavaVM(env, &jvm);
    const char *file = getenv("LINDTUNNEL_CAMERA");
    snprintf(camera_dir, sizeof(camera_dir), "%s", file ? file : ".");
    char *slash = strrchr(camera_dir, '/');
    if (slash) *slash = 0; else strcpy(camera_dir, ".");
    pthread_mutex_lock(&lock);
    if (config) (*env)->DeleteGlobalRef(env, config);
    config = (*env)->NewGlobalRef(env, cfg);
    receive_event = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cfg), "receiveEvent", "(I[B[B)I");
    logged_in = 0; /* a new listener hears the login again */
    sid = gid = -1;
    int start = !running;
    running = 1;
    pthread_mutex_unlock(&lock);
    if (start) pthread_create(&camera_thread, NULL, camera_main, NULL);
    say("tunnel: initialized, camera file %s\n", file ? file : "(LINDTUNNEL_CAMERA not set)");
    return 0;
}

JNIEXPORT void JNI(nCleanup)(JNIEnv *env, jobject thiz) {
    (void)thiz;
    if (!running) return;
    running = 0;
    pthread_join(camera_thread, NULL);
    pthread_mutex_lock(&lock);
    (*env)->DeleteGlobalRef(env, config);
    config = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNI(nQueryDevice)(JNIEnv *env, jobject thiz, jobjectArray uids, jint imax) {
    (void)thiz;
    pthread_mutex_lock(&lock);
    int n = 0;
    int size = uids ? (*env)->GetArrayLength(env, uids) : 0;
    for (; n < cam.ndevices && n < imax && n < size; n++) {
        jstring s = (*env)->NewStringUTF(env, cam.devices[n]);
        (*env)->SetObjectArrayElement(env, uids, n, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNI(nConnectDevice)(JNIEnv *env, jobject thiz, jstring uid, jstring psw, jint timeout) {
    (void)thiz; (void)psw; (void)timeout;
    const char *u = uid ? (*env)->GetStringUTFChars(env, uid, NULL) : NULL;
    int result = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; u && i < cam.ndevices; i++)
        if (!strcmp(cam.devices[i], u)) {
            sid = result = next_sid++;
            gid = -1;
            snprintf(session_uid, sizeof(session_uid), "%s", u);
            events.count = responses.count = 0;
        }
    pthread_mutex_unlock(&lock);
    say("tunnel: connect %s -> %d\n", u ? u : "(null)", result);
    if (u) (*env)->ReleaseStringUTFChars(env, uid, u);
    return result;
}

static void media_stop(void) {
    stream_stop(&live_video);
    stream_stop(&speaker);
    playback_stop();
    mic_on = 0;
}

JNIEXPORT void JNI(nDisconnectDevice)(JNIEnv *env, jobject thiz, jint s) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&lock);
    if (s == sid) { sid = gid = -1; media_stop(); say("tunnel: session %d disconnected\n", s); }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNI(nCreateChannelGroup)(JNIEnv *env, jobject thiz, jint s, jobject cfg) {
    (void)env; (void)thiz; (void)cfg;
    pthread_mutex_lock(&lock);
    int result = s == sid && sid >= 0 ? (gid = 1) : -1;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNI(nDestroyChannelGroup)(JNIEnv *env, jobject thiz, jint s, jint g) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&lock);
    if (s == sid && g == gid) { gid = -1; media_stop(); }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNI(nSendIOCtrl)(JNIEnv *env, jobject thiz, jint s, jint g, jint cmd, jbyteArray data, jint size) {
    (void)thiz;
    unsigned char req[PKG_MAX] = {0};
    if (size > PKG_MAX || size < 0) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)req);
    pthread_mutex_lock(&lock);
    if (!session_ok(s, g)) { pthread_mutex_unlock(&lock); return -1; }
    drop(&responses, cmd + 1);
    int result = 0;
    switch (cmd) {
    case GET_DHT_CURRENT: {
        unsigned char b[12];
        put32(b, 0, (uint32_t)time(NULL));
        putf(b, 4, cam.temperature);
        putf(b, 8, cam.humidity);
        push(&responses, cmd + 1, b, 12);
        say("camera: dht %.1f C %.1f %%\n", cam.temperature, cam.humidity);
        break;
    }
    case GET_VIDEO_FMT: {
        unsigned char b[24] = {0};
        put32(b, 0, get32(req, 0));
        put32(b, 4, cam.vcodec);
        put32(b, 8, 1); /* LDT_VIDEO_QUALITY_HIGH */
        put32(b, 12, 640);
        put32(b, 16, 480);
        push(&responses, cmd + 1, b, 24);
        say("camera: video format %s 640x480\n", cam.vcodec == H265 ? "h265" : "h264");
        break;
    }
    case VIDEO_START:
        result = stream_start(&live_video, cam.video, cam.vcodec, 1);
        say("camera: live video %s\n", result ? "has no file" : "started");
        reply_result(cmd, result);
        break;
    case SPEAKER_START:
        result = stream_start(&speaker, cam.speaker_file, cam.speaker.codec, 1);
        say("camera: speaker audio %s\n", result ? "has no file" : "started");
        reply_result(cmd, result);
        break;
    case MIC_START:
        mic_on = 1;
        say("camera: receiving audio into %s\n", cam.received);
        reply_result(cmd, 0);
        break;
    case VIDEO_STOP:
    case SPEAKER_STOP:
    case MIC_STOP:
        if (cmd == VIDEO_STOP) stream_stop(&live_video);
        else if (cmd == SPEAKER_STOP) stream_stop(&speaker);
        else mic_on = 0;
        say("camera: %s stopped\n", cmd == VIDEO_STOP ? "live video" : cmd == SPEAKER_STOP ? "speaker audio" : "receiving audio");
        reply_result(cmd, 0);
        break;
    case GET_SPEAKER_FMT:
    case GET_MIC_FMT:
        audio_fmt_reply(cmd, cmd == GET_MIC_FMT ? &cam.mic : &cam.speaker);
        break;
    case SET_PTZ: set_ptz(cmd, req); break;
    case MUSIC_CONTROL: music_control(cmd, req); break;
    case LIST_SDCARD: list_sdcard(cmd); break;
    case LIST_EVENT: list_events(cmd, req); break;
    case PLAYBACK_CTRL: playback_control(cmd, req); break;
    case SET_FAVORITE:
    case SET_PLAYLIST: {
        int count = get32(req, cmd == SET_FAVORITE ? 4 : 8), *ids = cmd == SET_FAVORITE ? favorites : playlist;
        if (count < 0 || count > MAX_ITEMS || (cmd == SET_FAVORITE ? 8 : 12) + 4 * count > size) { reply_result(cmd, -1); break; }
        for (int i = 0; i < count; i++) ids[i] = get32(req, (cmd == SET_FAVORITE ? 8 : 12) + 4 * i);
        if (cmd == SET_FAVORITE) { nfavorites = count; favorites_set = 1; }
        else { nplaylist = count; playlist_favorite = get32(req, 4); }
        say("camera: %s set, %d tracks\n", cmd == SET_FAVORITE ? "favourites" : "play list", count);
        reply_result(cmd, 0);
        break;
    }
    default:
        say("camera: request 0x%x not handled\n", cmd);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Copies a message into data and size[0]; -1 when it does not fit. */
static int hand_out(JNIEnv *env, const msg_t *m, jbyteArray data, jintArray size) {
    jint room = 0;
    if (size) (*env)->GetIntArrayRegion(env, size, 0, 1, &room);
    if (!data || m->len > room || m->len > (*env)->GetArrayLength(env, data)) return -1;
    (*env)->SetByteArrayRegion(env, data, 0, m->len, (const jbyte *)m->data);
    jint len = m->len;
    (*env)->SetIntArrayRegion(env, size, 0, 1, &len);
    return 0;
}

JNIEXPORT jint JNI(nWaitResponse)(JNIEnv *env, jobject thiz, jint s, jint g, jint cmd, jbyteArray data, jintArray size, jint timeout) {
    (void)thiz;
    msg_t m;
    pthread_mutex_lock(&lock);
    int result = take(&responses, cmd, &m, timeout, s, g);
    pthread_mutex_unlock(&lock);
    return result < 0 ? result : hand_out(env, &m, data, size);
}

JNIEXPORT jint JNI(nReceiveIOCtrl)(JNIEnv *env, jobject thiz, jint s, jint g, jintArray cmd, jbyteArray data, jintArray size, jint timeout) {
    (void)thiz;
    msg_t m;
    pthread_mutex_lock(&lock);
    int result = take(&events, -1, &m, timeout, s, g);
    pthread_mutex_unlock(&lock);
    if (result < 0) {
        if (!session_ok(s, g)) { struct timespec t = {0, 100000000L}; nanosleep(&t, NULL); }
        return result;
    }
    if (cmd) (*env)->SetIntArrayRegion(env, cmd, 0, 1, &m.cmd);
    return hand_out(env, &m, data, size);
}

/* Hands out the next frame of the stream: playback first, else the live stream. */
static int receive(JNIEnv *env, int s, int g, stream_t *playback, stream_t *live, jobject format, jbyteArray data, jintArray size, int timeout) {
    long until = now_ms() + timeout, off = 0, len = 0;
    int frame_format = 0, flag = 0, ts = 0, result = -1;
    pthread_mutex_lock(&lock);
    stream_t *st = playback->on ? playback : live;
    while (session_ok(s, g)) {
        result = stream_next(st, &off, &len, &frame_format, &flag, &ts);
        if (result == -3 && playback_video.ended && (playback_audio.ended || !playback_audio.on) && !playback_eof_sent) {
            unsigned char b[40];
            playback_status = ST_STOP;
            playback_message(b, P_EOF, 0);
            push(&events, PLAYBACK_EVENT, b, 40);
            playback_eof_sent = 1;
            say("camera: playback reached its end\n");
        }
        if (result != -1 || now_ms() >= until) break;
        pthread_mutex_unlock(&lock);
        struct timespec t = {0, 5000000L};
        nanosleep(&t, NULL);
        pthread_mutex_lock(&lock);
        st = playback->on ? playback : live;
    }
    int codec = st->codec;
    if (result == 0) {
        jint room = 0;
        if (size) (*env)->GetIntArrayRegion(env, size, 0, 1, &room);
        if (data && len <= room && len <= (*env)->GetArrayLength(env, data)) {
            (*env)->SetByteArrayRegion(env, data, 0, (jsize)len, (const jbyte *)st->buf + off);
            jint n = (jint)len;
            (*env)->SetIntArrayRegion(env, size, 0, 1, &n);
        } else result = -1;
    }
    pthread_mutex_unlock(&lock);
    if (result == 0 && format) {
        jclass c = (*env)->GetObjectClass(env, format);
        (*env)->SetIntField(env, format, (*env)->GetFieldID(env, c, "codecFormatID", "I"), codec);
        (*env)->SetIntField(env, format, (*env)->GetFieldID(env, c, "frameFormatID", "I"), frame_format);
        (*env)->SetIntField(env, format, (*env)->GetFieldID(env, c, "timestamp", "I"), ts);
        (*env)->SetIntField(env, format, (*env)->GetFieldID(env, c, "flag", "I"), flag);
    }
    return result;
}

JNIEXPORT jint JNI(nReceiveVideo)(JNIEnv *env, jobject thiz, jint s, jint g, jobject format, jbyteArray data, jintArray size, jint timeout) {
    (void)thiz;
    return receive(env, s, g, &playback_video, &live_video, format, data, size, timeout);
}

JNIEXPORT jint JNI(nReceiveAudio)(JNIEnv *env, jobject thiz, jint s, jint g, jobject format, jbyteArray data, jintArray size, jint timeout) {
    (void)thiz;
    return receive(env, s, g, &playback_audio, &speaker, format, data, size, timeout);
}

JNIEXPORT jint JNI(nSendAudio)(JNIEnv *env, jobject thiz, jint s, jint g, jobject format, jbyteArray data, jint size) {
    (void)thiz; (void)format;
    pthread_mutex_lock(&lock);
    int ok = session_ok(s, g) && mic_on && data && size >= 0 && size <= (*env)->GetArrayLength(env, data);
    FILE *f = ok && cam.received[0] ? fopen(cam.received, "ab") : NULL;
    if (f) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        fwrite(bytes, 1, size, f);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
    return f ? 0 : -1;
}

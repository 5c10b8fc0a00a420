/*
 * Stand-in for libnative_ffcodec, the maker's JNI wrapper around FFmpeg, which cannot be had
 * here. It holds only the functions FFCodec.kt declares and hands the work to Debian's FFmpeg:
 * libavcodec decodes PCM, MP3 and AAC to interleaved signed 16-bit PCM and encodes such PCM to
 * MP3 or AAC (ADTS headers when attachHead is set), and libswresample converts between them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>

#define MAX_HANDLES 16

/* FFCodec.FFCodecType */
enum { TYPE_PCM = 100, TYPE_MP3 = 101, TYPE_AAC = 103 };

typedef struct frame { struct frame *next; int64_t pts; int len; uint8_t data[]; } frame_t;

typedef struct {
    int used, encoder, channels, rate, attach_head;
    pthread_mutex_t lock;
    AVCodecContext *ctx;
    AVCodecParserContext *parser;
    SwrContext *swr;
    AVPacket *packet;
    AVFrame *frame;
    frame_t *head, *tail; /* decoded PCM, or encoded frames, waiting to be taken */
    uint8_t *pending;     /* encoder: PCM not yet a whole frame */
    int pending_len;
    int64_t next_pts;
} codec_t;

static codec_t codecs[MAX_HANDLES + 1];
static pthread_mutex_t table = PTHREAD_MUTEX_INITIALIZER;

static codec_t *codec_of(int handle) {
    return handle > 0 && handle <= MAX_HANDLES && codecs[handle].used ? &codecs[handle] : NULL;
}

static int create(int encoder) {
    pthread_mutex_lock(&table);
    int handle = 0;
    for (int i = 1; i <= MAX_HANDLES && !handle; i++)
        if (!codecs[i].used) {
            memset(&codecs[i], 0, sizeof(codec_t));
            codecs[i].used = 1;
            codecs[i].encoder = encoder;
            pthread_mutex_init(&codecs[i].lock, NULL);
            handle = i;
        }
    pthread_mutex_unlock(&table);
    av_log_set_level(AV_LOG_ERROR);
    return handle;
}

static void enqueue(codec_t *c, const uint8_t *head, int head_len, const uint8_t *data, int len, int64_t pts) {
    frame_t *f = malloc(sizeof(frame_t) + head_len + len);
    f->next = NULL;
    f->pts = pts;
    f->len = head_len + len;
    memcpy(f->data, head, head_len);
    memcpy(f->data + head_len, data, len);
    if (c->tail) c->tail->next = f; else c->head = f;
    c->tail = f;
}

/* Closes what start opened; the handle stays for another start. Locked. */
static void stop(codec_t *c) {
    while (c->head) { frame_t *f = c->head; c->head = f->next; free(f); }
    c->tail = NULL;
    avcodec_free_context(&c->ctx);
    if (c->parser) av_parser_close(c->parser);
    c->parser = NULL;
    swr_free(&c->swr);
    av_packet_free(&c->packet);
    av_frame_free(&c->frame);
    free(c->pending);
    c->pending = NULL;
    c->pending_len = 0;
}

static int config_int(JNIEnv *env, jobject config, const char *name) {
    return (*env)->GetIntField(env, config, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), name, "I"));
}

/* Opens the codec for the config's type; locked. */
static int start(JNIEnv *env, codec_t *c, jobject config) {
    int type = config_int(env, config, "aCodecTypeID");
    c->channels = config_int(env, config, "channels");
    c->rate = config_int(env, config, "sampleRate");
    c->attach_head = config_int(env, config, "attachHead");
    enum AVCodecID id = type == TYPE_MP3 ? AV_CODEC_ID_MP3 : type == TYPE_AAC ? AV_CODEC_ID_AAC
                      : type == TYPE_PCM && !c->encoder ? AV_CODEC_ID_PCM_S16LE : AV_CODEC_ID_NONE;
    const AVCodec *codec = id == AV_CODEC_ID_NONE ? NULL : c->encoder ? avcodec_find_encoder(id) : avcodec_find_decoder(id);
    if (!codec || c->channels < 1 || c->rate < 1) return -1;
    stop(c);
    c->ctx = avcodec_alloc_context3(codec);
    c->ctx->sample_rate = c->rate;
    av_channel_layout_default(&c->ctx->ch_layout, c->channels);
    if (c->encoder) {
        c->ctx->sample_fmt = codec->sample_fmts ? codec->sample_fmts[0] : AV_SAMPLE_FMT_S16;
        c->ctx->bit_rate = config_int(env, config, "bitrate");
    } else c->ctx->sample_fmt = AV_SAMPLE_FMT_S16;
    c->packet = av_packet_alloc();
    c->frame = av_frame_alloc();
    if (avcodec_open2(c->ctx, codec, NULL) < 0) { stop(c); return -1; }
    if (c->encoder) {
        AVChannelLayout layout;
        av_channel_layout_default(&layout, c->channels);
        if (swr_alloc_set_opts2(&c->swr, &layout, c->ctx->sample_fmt, c->rate, &layout, AV_SAMPLE_FMT_S16, c->rate, 0, NULL) < 0 ||
            swr_init(c->swr) < 0) { stop(c); return -1; }
    } else if (id != AV_CODEC_ID_PCM_S16LE) c->parser = av_parser_init(id);
    return 0;
}

/* Decoded frames to the config's rate and channels as interleaved S16, queued. Locked. */
static void drain_decoder(codec_t *c) {
    while (avcodec_receive_frame(c->ctx, c->frame) == 0) {
        AVFrame *f = c->frame;
        if (!c->swr) {
            AVChannelLayout out;
            av_channel_layout_default(&out, c->channels);
            if (swr_alloc_set_opts2(&c->swr, &out, AV_SAMPLE_FMT_S16, c->rate, &f->ch_layout, f->format, f->sample_rate, 0, NULL) < 0 ||
                swr_init(c->swr) < 0) { swr_free(&c->swr); av_frame_unref(f); continue; }
        }
        int room = swr_get_out_samples(c->swr, f->nb_samples);
        uint8_t *out = malloc((size_t)room * c->channels * 2 + 1);
        int samples = swr_convert(c->swr, &out, room, (const uint8_t **)f->extended_data, f->nb_samples);
        if (samples > 0) enqueue(c, out, 0, out, samples * c->channels * 2, f->best_effort_timestamp);
        free(out);
        av_frame_unref(f);
    }
}

static void adts_header(codec_t *c, uint8_t *h, int len) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    int index = 0;
    while (index < 12 && rates[index] != c->rate) index++;
    len += 7;
    h[0] = 0xff;
    h[1] = 0xf1;
    h[2] = (1 << 6) | (index << 2) | (c->channels >> 2); /* AAC LC */
    h[3] = ((c->channels & 3) << 6) | (len >> 11);
    h[4] = (len >> 3) & 0xff;
    h[5] = ((len & 7) << 5) | 0x1f;
    h[6] = 0xfc;
}

/* Encodes the pending PCM a whole frame at a time; locked. */
static void encode_pending(codec_t *c) {
    int frame_size = c->ctx->frame_size > 0 ? c->ctx->frame_size : 1024, bytes = frame_size * c->channels * 2;
    while (c->pending_len >= bytes) {
        AVFrame *f = c->frame;
        f->nb_samples = frame_size;
        f->format = c->ctx->sample_fmt;
        f->sample_rate = c->rate;
        av_channel_layout_copy(&f->ch_layout, &c->ctx->ch_layout);
        if (av_frame_get_buffer(f, 0) < 0) return;
        const uint8_t *in = c->pending;
        swr_convert(c->swr, f->extended_data, frame_size, &in, frame_size);
        f->pts = c->next_pts;
        c->next_pts += frame_size;
        c->pending_len -= bytes;
        memmove(c->pending, c->pending + bytes, c->pending_len);
        int sent = avcodec_send_frame(c->ctx, f);
        av_frame_unref(f);
        if (sent < 0) return;
        while (avcodec_receive_packet(c->ctx, c->packet) == 0) {
            uint8_t head[7];
            int aac = c->ctx->codec_id == AV_CODEC_ID_AAC && c->attach_head;
            if (aac) adts_header(c, head, c->packet->size);
            enqueue(c, head, aac ? 7 : 0, c->packet->data, c->packet->size, c->packet->pts);
            av_packet_unref(c->packet);
        }
    }
}

/* Hands out the next queued frame into data, size[0] (and pts[0]); -1 when none is waiting. */
static int take(JNIEnv *env, codec_t *c, jbyteArray data, jintArray size, jlongArray pts) {
    frame_t *f = c->head;
    if (!f) return -1;
    c->head = f->next;
    if (!c->head) c->tail = NULL;
    int fits = f->len <= (*env)->GetArrayLength(env, data);
    if (fits) {
        jint len = f->len;
        jlong when = f->pts;
        (*env)->SetByteArrayRegion(env, data, 0, f->len, (const jbyte *)f->data);
        (*env)->SetIntArrayRegion(env, size, 0, 1, &len);
        if (pts) (*env)->SetLongArrayRegion(env, pts, 0, 1, &when);
    }
    free(f);
    return fits ? 0 : -1;
}

#define JNI(name) JNICALL Java_com_drarono_native_1ffcodec_FFCodec_00024Companion_##name
#define WITH_CODEC(handle, fail, body) do { \
        codec_t *c = codec_of(handle); \
        if (!c) return fail; \
        pthread_mutex_lock(&c->lock); \
        body; \
        pthread_mutex_unlock(&c->lock); \
    } while (0)

JNIEXPORT jint JNI(createAudioDecoder)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; return create(0); }
JNIEXPORT jint JNI(createAudioEncoder)(JNIEnv *env, jobject thiz) { (void)env; (void)thiz; return create(1); }

JNIEXPORT jint JNI(startAudioDecoder)(JNIEnv *env, jobject thiz, jint handle, jobject config) {
    (void)thiz;
    int result = -1;
    WITH_CODEC(handle, -1, result = c->encoder ? -1 : start(env, c, config));
    return result;
}

JNIEXPORT jint JNI(startAudioEncoder)(JNIEnv *env, jobject thiz, jint handle, jobject config) {
    (void)thiz;
    int result = -1;
    WITH_CODEC(handle, -1, result = c->encoder ? start(env, c, config) : -1);
    return result;
}

JNIEXPORT jint JNI(stopAudioDecoder)(JNIEnv *env, jobject thiz, jint handle) {
    (void)env; (void)thiz;
    WITH_CODEC(handle, -1, stop(c));
    return 0;
}

JNIEXPORT jint JNI(stopAudioEncoder)(JNIEnv *env, jobject thiz, jint handle) {
    (void)env; (void)thiz;
    WITH_CODEC(handle, -1, stop(c));
    return 0;
}

static void destroy(int handle) {
    WITH_CODEC(handle, , stop(c); c->used = 0);
}

JNIEXPORT void JNI(destroyAudioDecoder)(JNIEnv *env, jobject thiz, jint handle) { (void)env; (void)thiz; destroy(handle); }
JNIEXPORT void JNI(destroyAudioEncoder)(JNIEnv *env, jobject thiz, jint handle) { (void)env; (void)thiz; destroy(handle); }

JNIEXPORT void JNI(flushAudioDecoder)(JNIEnv *env, jobject thiz, jint handle) {
    (void)env; (void)thiz;
    WITH_CODEC(handle, , {
        if (c->ctx) avcodec_flush_buffers(c->ctx);
        while (c->head) { frame_t *f = c->head; c->head = f->next; free(f); }
        c->tail = NULL;
    });
}

JNIEXPORT jint JNI(sendDataToDecoder)(JNIEnv *env, jobject thiz, jint handle, jbyteArray data, jint size, jlong pts) {
    (void)thiz;
    int result = -1;
    if (size < 0 || size > (*env)->GetArrayLength(env, data)) return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    WITH_CODEC(handle, -1, {
        const uint8_t *in = (const uint8_t *)bytes;
        int left = size;
        result = c->ctx ? 0 : -1;
        while (c->ctx && left > 0) {
            if (c->parser) { /* split the bytes into the codec's frames */
                int used = av_parser_parse2(c->parser, c->ctx, &c->packet->data, &c->packet->size, in, left, pts, pts, 0);
                in += used;
                left -= used;
                c->packet->pts = c->parser->pts;
                if (used == 0 && c->packet->size == 0) break;
            } else {
                c->packet->data = (uint8_t *)in;
                c->packet->size = left;
                c->packet->pts = pts;
                left = 0;
            }
            if (c->packet->size > 0 && avcodec_send_packet(c->ctx, c->packet) == 0) drain_decoder(c);
        }
        if (c->packet) { c->packet->data = NULL; c->packet->size = 0; }
    });
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNI(receiveFrameFromDecoder)(JNIEnv *env, jobject thiz, jint handle, jbyteArray data, jintArray size, jlongArray pts) {
    (void)thiz;
    int result = -1;
    WITH_CODEC(handle, -1, result = take(env, c, data, size, pts));
    return result;
}

JNIEXPORT jint JNI(sendDataToEncoder)(JNIEnv *env, jobject thiz, jint handle, jbyteArray data, jint size) {
    (void)thiz;
    int result = -1;
    if (size < 0 || size > (*env)->GetArrayLength(env, data)) return -1;
    WITH_CODEC(handle, -1, {
        if (c->ctx) {
            c->pending = realloc(c->pending, c->pending_len + size + 1);
            (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)c->pending + c->pending_len);
            c->pending_len += size;
            encode_pending(c);
            result = 0;
        }
    });
    return result;
}

JNIEXPORT jint JNI(receiveFrameFromEncoder)(JNIEnv *env, jobject thiz, jint handle, jbyteArray data, jintArray size) {
    (void)thiz;
    int result = -1;
    WITH_CODEC(handle, -1, result = take(env, c, data, size, NULL));
    return result;
}

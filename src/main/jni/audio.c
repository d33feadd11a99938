/*
 * The native side of com.prilaren.nineties.jni.AudioCropper and AudioMixer. Audio files are
 * decoded with libavformat/libavcodec and converted with libswresample to 16-bit stereo 44.1 kHz
 * PCM, which is kept in memory. Times from Java are in seconds; frames are 1024 stereo samples.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>

#define RATE 44100
#define FRAME 1024

/* n stereo samples (2n shorts); skip samples are still to be dropped, max < 0 keeps all */
typedef struct { short *s; long n, cap, skip, max; } Pcm;

/* Converts one decoded frame (NULL drains the resampler) and keeps what falls in the range. */
static int take(Pcm *p, SwrContext *swr, AVFrame *f) {
    int room = swr_get_out_samples(swr, f ? f->nb_samples : 0);
    if (p->n + room > p->cap) {
        p->cap = (p->n + room) * 2;
        p->s = realloc(p->s, p->cap * 4);
    }
    uint8_t *dst = (uint8_t *) (p->s + 2 * p->n);
    int got = swr_convert(swr, &dst, room, f ? (const uint8_t **) f->extended_data : NULL,
                          f ? f->nb_samples : 0);
    if (got <= 0) return got;
    long drop = got < p->skip ? got : p->skip;
    memmove(p->s + 2 * p->n, p->s + 2 * (p->n + drop), (got - drop) * 4);
    p->skip -= drop;
    p->n += got - drop;
    if (p->max >= 0 && p->n > p->max) p->n = p->max;
    return got;
}

/* Decodes [from, from + len) seconds of the file (len < 0: to its end); < 0 when not audio. */
static int decode(const char *path, double from, double len, Pcm *p) {
    AVFormatContext *fmt = NULL;
    AVCodecContext *dec = NULL;
    SwrContext *swr = NULL;
    AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
    int ret = -1, st;
    memset(p, 0, sizeof(*p));
    p->skip = (long) (from * RATE + 0.5);
    p->max = len < 0 ? -1 : (long) (len * RATE + 0.5);
    if (avformat_open_input(&fmt, path, NULL, NULL) < 0) return -1;
    if (avformat_find_stream_info(fmt, NULL) < 0
        || (st = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0)) < 0) goto end;
    AVCodecParameters *par = fmt->streams[st]->codecpar;
    const AVCodec *codec = avcodec_find_decoder(par->codec_id);
    if (!codec || !(dec = avcodec_alloc_context3(codec))
        || avcodec_parameters_to_context(dec, par) < 0 || avcodec_open2(dec, codec, NULL) < 0) goto end;
    if (dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&dec->ch_layout, dec->ch_layout.nb_channels);
    if (swr_alloc_set_opts2(&swr, &stereo, AV_SAMPLE_FMT_S16, RATE,
                            &dec->ch_layout, dec->sample_fmt, dec->sample_rate, 0, NULL) < 0
        || swr_init(swr) < 0) goto end;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frm = av_frame_alloc();
    int eof = 0;
    while (!eof && (p->max < 0 || p->n < p->max)) {
        if (av_read_frame(fmt, pkt) < 0) {
            eof = 1;
            avcodec_send_packet(dec, NULL);
        } else {
            if (pkt->stream_index == st) avcodec_send_packet(dec, pkt);
            av_packet_unref(pkt);
        }
        while (avcodec_receive_frame(dec, frm) >= 0) take(p, swr, frm);
    }
    while (take(p, swr, NULL) > 0) {}
    av_frame_free(&frm);
    av_packet_free(&pkt);
    ret = 0;
end:
    swr_free(&swr);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    return ret;
}

static long at(double sec) { return (long) (sec * RATE + 0.5); }

static jbyteArray bytes(JNIEnv *env, const short *s, long n) {
    jbyteArray a = (*env)->NewByteArray(env, n * 4);
    (*env)->SetByteArrayRegion(env, a, 0, n * 4, (const jbyte *) s);
    return a;
}

/* ---- AudioCropper: one decoded file, a read position for frames ---- */

typedef struct { Pcm pcm; long pos; } Cropper;

#define CROPPER(name) JNICALL Java_com_prilaren_nineties_jni_AudioCropper_##name

JNIEXPORT jlong CROPPER(nativeInit)(JNIEnv *env, jobject o) {
    return (jlong) (intptr_t) calloc(1, sizeof(Cropper));
}

JNIEXPORT void CROPPER(nativeDestroy)(JNIEnv *env, jobject o, jlong ptr) {
    Cropper *c = (Cropper *) (intptr_t) ptr;
    free(c->pcm.s);
    free(c);
}

JNIEXPORT jint CROPPER(nativeSetDataSource)(JNIEnv *env, jobject o, jlong ptr, jstring path) {
    Cropper *c = (Cropper *) (intptr_t) ptr;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    free(c->pcm.s);
    int ret = decode(s, 0, -1, &c->pcm);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return ret;
}

JNIEXPORT jdouble CROPPER(nativeGetDuration)(JNIEnv *env, jobject o, jlong ptr) {
    return ((Cropper *) (intptr_t) ptr)->pcm.n / (double) RATE;
}

JNIEXPORT void CROPPER(nativePreparePlay)(JNIEnv *env, jobject o, jlong ptr, jdouble time) {
    ((Cropper *) (intptr_t) ptr)->pos = at(time);
}

/* The next frame from the read position (the last one may be shorter); null at the end. */
JNIEXPORT jbyteArray CROPPER(nativeReadFrame)(JNIEnv *env, jobject o, jlong ptr) {
    Cropper *c = (Cropper *) (intptr_t) ptr;
    long n = c->pcm.n - c->pos < FRAME ? c->pcm.n - c->pos : FRAME;
    if (n <= 0) return NULL;
    c->pos += n;
    return bytes(env, c->pcm.s + 2 * (c->pos - n), n);
}

/* count L/R pairs, each the loudest level of its channel in one count-th of [start, end]. */
JNIEXPORT jshortArray CROPPER(nativeGetPCMArray)(JNIEnv *env, jobject o, jlong ptr,
                                                 jdouble start, jdouble end, jint count) {
    Pcm *p = &((Cropper *) (intptr_t) ptr)->pcm;
    long a = at(start), len = at(end) - a;
    short *out = calloc(2 * (count > 0 ? count : 1), sizeof(short));
    for (int i = 0; i < count; i++)
        for (long k = a + len * i / count; k < a + len * (i + 1) / count && k < p->n; k++)
            for (int ch = 0; ch < 2; ch++) {
                int v = k < 0 ? 0 : abs(p->s[2 * k + ch]);
                if (v > 32767) v = 32767;
                if (v > out[2 * i + ch]) out[2 * i + ch] = (short) v;
            }
    jshortArray r = (*env)->NewShortArray(env, count > 0 ? 2 * count : 0);
    (*env)->SetShortArrayRegion(env, r, 0, count > 0 ? 2 * count : 0, out);
    free(out);
    return r;
}

static void le(FILE *f, unsigned v, int size) {
    for (int i = 0; i < size; i++) fputc((v >> (8 * i)) & 0xff, f);
}

/* Writes [time1, time2] as a 16-bit stereo 44.1 kHz WAV file; < 0 when it can't be written. */
JNIEXPORT jint CROPPER(nativeSaveCrop)(JNIEnv *env, jobject o, jlong ptr, jstring dst,
                                       jdouble time1, jdouble time2) {
    Pcm *p = &((Cropper *) (intptr_t) ptr)->pcm;
    long a = at(time1), b = at(time2);
    if (a < 0) a = 0;
    if (b > p->n) b = p->n;
    unsigned size = b > a ? (unsigned) (b - a) * 4 : 0;
    const char *path = (*env)->GetStringUTFChars(env, dst, NULL);
    FILE *f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, dst, path);
    if (!f) return -1;
    fputs("RIFF", f), le(f, 36 + size, 4), fputs("WAVEfmt ", f), le(f, 16, 4);
    le(f, 1, 2), le(f, 2, 2), le(f, RATE, 4), le(f, RATE * 4, 4), le(f, 4, 2), le(f, 16, 2);
    fputs("data", f), le(f, size, 4);
    if (size) fwrite(p->s + 2 * a, 1, size, f);  /* PCM is little-endian on Arm and x86 */
    return fclose(f) == 0 ? 0 : -1;
}

/* ---- AudioMixer: sounds placed on the timeline, summed frame by frame ---- */

typedef struct {
    int id, loop, mute;
    char *path;
    double offset, begin, duration;  /* in the file, on the timeline, length on the timeline */
    float volume, speed;
    Pcm pcm;                         /* the file from offset on, as much as the sound can play */
} Sound;

typedef struct { Sound *v; int n; } Mixer;

#define MIXER(name) JNICALL Java_com_prilaren_nineties_jni_AudioMixer_##name

static Sound *find(Mixer *m, int id) {
    for (int i = 0; i < m->n; i++) if (m->v[i].id == id) return &m->v[i];
    return NULL;
}

static int load(Sound *s) {
    free(s->pcm.s);
    return decode(s->path, s->offset, s->duration * s->speed, &s->pcm);
}

JNIEXPORT jlong MIXER(nativeInit)(JNIEnv *env, jobject o) {
    return (jlong) (intptr_t) calloc(1, sizeof(Mixer));
}

JNIEXPORT void MIXER(nativeDestroy)(JNIEnv *env, jobject o, jlong ptr) {
    Mixer *m = (Mixer *) (intptr_t) ptr;
    for (int i = 0; i < m->n; i++) free(m->v[i].path), free(m->v[i].pcm.s);
    free(m->v);
    free(m);
}

JNIEXPORT jint MIXER(nativeAddSound)(JNIEnv *env, jobject o, jlong ptr, jint id, jstring path,
                                     jdouble time1, jdouble time2, jdouble duration,
                                     jfloat volume, jfloat speed, jboolean loop, jboolean mute) {
    Mixer *m = (Mixer *) (intptr_t) ptr;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Sound s = {id, loop, mute, strdup(p), time1, time2, duration, volume, speed};
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (load(&s) < 0) {
        free(s.path);
        return -1;
    }
    m->v = realloc(m->v, (m->n + 1) * sizeof(Sound));
    m->v[m->n] = s;
    return m->n++;
}

JNIEXPORT void MIXER(nativeDeleteSound)(JNIEnv *env, jobject o, jlong ptr, jint id) {
    Mixer *m = (Mixer *) (intptr_t) ptr;
    Sound *s = find(m, id);
    if (!s) return;
    free(s->path), free(s->pcm.s);
    memmove(s, s + 1, (m->v + --m->n - s) * sizeof(Sound));
}

JNIEXPORT jint MIXER(nativeGetAudioCount)(JNIEnv *env, jobject o, jlong ptr) {
    return ((Mixer *) (intptr_t) ptr)->n;
}

/* Frames are read by their time, so there is nothing to prepare. */
JNIEXPORT void MIXER(nativePreparePlay)(JNIEnv *env, jobject o, jlong ptr, jdouble time) {}

/* One frame from timeline time on: every unmuted sound summed at its volume, silent outside. */
JNIEXPORT jbyteArray MIXER(nativeReadFrame)(JNIEnv *env, jobject o, jlong ptr, jdouble time) {
    Mixer *m = (Mixer *) (intptr_t) ptr;
    float sum[2 * FRAME] = {0};
    short out[2 * FRAME];
    for (int j = 0; j < m->n; j++) {
        Sound *s = &m->v[j];
        if (s->mute || s->pcm.n == 0) continue;
        for (int i = 0; i < FRAME; i++) {
            long t = at(time) + i - at(s->begin);
            if (t < 0 || t >= at(s->duration)) continue;
            long k = (long) (t * s->speed);
            if (s->loop) k %= s->pcm.n;
            if (k >= s->pcm.n) continue;
            sum[2 * i] += s->pcm.s[2 * k] * s->volume;
            sum[2 * i + 1] += s->pcm.s[2 * k + 1] * s->volume;
        }
    }
    for (int i = 0; i < 2 * FRAME; i++)
        out[i] = sum[i] > 32767 ? 32767 : sum[i] < -32768 ? -32768 : (short) sum[i];
    return bytes(env, out, FRAME);
}

JNIEXPORT void MIXER(nativeSetSoundParam)(JNIEnv *env, jobject o, jlong ptr, jint id,
                                          jfloat volume, jboolean loop, jboolean mute) {
    Sound *s = find((Mixer *) (intptr_t) ptr, id);
    if (s) s->volume = volume, s->loop = loop, s->mute = mute;
}

JNIEXPORT void MIXER(nativeSetSoundTime)(JNIEnv *env, jobject o, jlong ptr, jint id,
                                         jdouble time1, jdouble time2, jdouble duration, jfloat speed) {
    Sound *s = find((Mixer *) (intptr_t) ptr, id);
    if (!s) return;
    s->offset = time1, s->begin = time2, s->duration = duration, s->speed = speed;
    load(s);
}

JNIEXPORT void MIXER(nativeUpdateSound)(JNIEnv *env, jobject o, jlong ptr, jint id,
                                        jdouble time1, jdouble time2, jdouble duration,
                                        jfloat volume, jfloat speed, jboolean loop, jboolean mute) {
    MIXER(nativeSetSoundParam)(env, o, ptr, id, volume, loop, mute);
    MIXER(nativeSetSoundTime)(env, o, ptr, id, time1, time2, duration, speed);
}

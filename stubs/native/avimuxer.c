/*
 * Stand-in for the native library "avimuxer" that com.jieli.lib.stream.tools.AVIStreamer loads.
 * It writes a real RIFF AVI file: one MJPEG video stream (the JPEG frames given with mark 0 or 2),
 * one PCM audio stream (mark 1) and an idx1 index. The audio is the clock: at the end the frame
 * period is the audio's length over the frame count (without audio, the configured frame delay in
 * ms). The end status given to onRecordEnd is 1 ("needs encode": an MJPEG AVI, for the MP4
 * transcoder), -3 without any JPEG frame, -4 when the disk is full and -1 on other write errors.
 * onRecordStart and onRecordEnd are called on the thread that starts or stops the recording.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

typedef struct {
    uint32_t id, flags, offset, size;
} idx_entry;

typedef struct {
    jobject self;
    jmethodID on_start, on_end;
    pthread_mutex_t lock;
    int channels, rate, bits;
    int width, height, frame_delay;
    char path[4096];
    char file[4200];
    FILE *fp;
    long movi_pos;
    idx_entry *idx;
    size_t nidx, cap;
    uint32_t vframes, max_chunk;
    uint64_t abytes;
    int status;
    int released;
} muxer;

#define FCC(a, b, c, d) ((uint32_t)(a) | ((uint32_t)(b) << 8) | ((uint32_t)(c) << 16) | ((uint32_t)(d) << 24))

static void throw_native(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "com/jieli/lib/stream/tools/NativeException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

static uint8_t *p32(uint8_t *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
    return p + 4;
}

static uint8_t *p16(uint8_t *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8;
    return p + 2;
}

static uint32_t us_per_frame(muxer *m) {
    uint32_t byte_rate = m->rate * m->channels * m->bits / 8;
    if (m->abytes > 0 && m->vframes > 0 && byte_rate > 0)
        return (uint32_t)(m->abytes * 1000000ULL / byte_rate / m->vframes);
    return m->frame_delay > 0 ? (uint32_t)m->frame_delay * 1000 : 40000;
}

/* Header up to and including the 'movi' list's type; the same size at the start and the end. */
static size_t build_header(muxer *m, uint8_t *buf, uint32_t movi_size, uint32_t riff_size) {
    uint8_t *p = buf;
    uint32_t usf = us_per_frame(m);
    uint32_t align = m->channels * m->bits / 8;
    uint32_t byte_rate = m->rate * align;
    p = p32(p, FCC('R', 'I', 'F', 'F')); p = p32(p, riff_size); p = p32(p, FCC('A', 'V', 'I', ' '));
    p = p32(p, FCC('L', 'I', 'S', 'T')); p = p32(p, 4 + 64 + 124 + 102); p = p32(p, FCC('h', 'd', 'r', 'l'));
    p = p32(p, FCC('a', 'v', 'i', 'h')); p = p32(p, 56);
    p = p32(p, usf); p = p32(p, byte_rate + m->max_chunk * (1000000 / (usf ? usf : 1)));
    p = p32(p, 0); p = p32(p, 0x10); p = p32(p, m->vframes); p = p32(p, 0); p = p32(p, 2);
    p = p32(p, m->max_chunk); p = p32(p, m->width); p = p32(p, m->height);
    memset(p, 0, 16); p += 16;
    /* video stream */
    p = p32(p, FCC('L', 'I', 'S', 'T')); p = p32(p, 4 + 64 + 48); p = p32(p, FCC('s', 't', 'r', 'l'));
    p = p32(p, FCC('s', 't', 'r', 'h')); p = p32(p, 56);
    p = p32(p, FCC('v', 'i', 'd', 's')); p = p32(p, FCC('M', 'J', 'P', 'G')); p = p32(p, 0);
    p = p16(p, 0); p = p16(p, 0); p = p32(p, 0);
    p = p32(p, usf); p = p32(p, 1000000); p = p32(p, 0); p = p32(p, m->vframes);
    p = p32(p, m->max_chunk); p = p32(p, 0xFFFFFFFF); p = p32(p, 0);
    p = p16(p, 0); p = p16(p, 0); p = p16(p, m->width); p = p16(p, m->height);
    p = p32(p, FCC('s', 't', 'r', 'f')); p = p32(p, 40);
    p = p32(p, 40); p = p32(p, m->width); p = p32(p, m->height); p = p16(p, 1); p = p16(p, 24);
    p = p32(p, FCC('M', 'J', 'P', 'G')); p = p32(p, m->width * m->height * 3);
    p = p32(p, 0); p = p32(p, 0); p = p32(p, 0); p = p32(p, 0);
    /* audio stream */
    p = p32(p, FCC('L', 'I', 'S', 'T')); p = p32(p, 4 + 64 + 26); p = p32(p, FCC('s', 't', 'r', 'l'));
    p = p32(p, FCC('s', 't', 'r', 'h')); p = p32(p, 56);
    p = p32(p, FCC('a', 'u', 'd', 's')); p = p32(p, 0); p = p32(p, 0);
    p = p16(p, 0); p = p16(p, 0); p = p32(p, 0);
    p = p32(p, align); p = p32(p, byte_rate); p = p32(p, 0); p = p32(p, align ? (uint32_t)(m->abytes / align) : 0);
    p = p32(p, byte_rate); p = p32(p, 0xFFFFFFFF); p = p32(p, align);
    p = p16(p, 0); p = p16(p, 0); p = p16(p, 0); p = p16(p, 0);
    p = p32(p, FCC('s', 't', 'r', 'f')); p = p32(p, 18);
    p = p16(p, 1); p = p16(p, m->channels); p = p32(p, m->rate); p = p32(p, byte_rate);
    p = p16(p, align); p = p16(p, m->bits); p = p16(p, 0);
    p = p32(p, FCC('L', 'I', 'S', 'T')); p = p32(p, movi_size); p = p32(p, FCC('m', 'o', 'v', 'i'));
    return p - buf;
}

static void fail(muxer *m) {
    if (m->status == 0) m->status = errno == ENOSPC ? -4 : -1;
}

static int write_chunk(muxer *m, uint32_t id, const void *data, uint32_t len) {
    uint8_t head[8], pad = 0;
    long pos = ftell(m->fp);
    p32(p32(head, id), len);
    if (fwrite(head, 1, 8, m->fp) != 8 || fwrite(data, 1, len, m->fp) != len
            || ((len & 1) && fwrite(&pad, 1, 1, m->fp) != 1)) {
        fail(m);
        return 0;
    }
    if (m->nidx == m->cap) {
        size_t cap = m->cap ? m->cap * 2 : 1024;
        idx_entry *n = realloc(m->idx, cap * sizeof(idx_entry));
        if (!n) { m->status = -1; return 0; }
        m->idx = n; m->cap = cap;
    }
    m->idx[m->nidx].id = id;
    m->idx[m->nidx].flags = 0x10;
    m->idx[m->nidx].offset = (uint32_t)(pos - m->movi_pos);
    m->idx[m->nidx].size = len;
    m->nidx++;
    if (len > m->max_chunk) m->max_chunk = len;
    return 1;
}

/* Ends the file and returns the status for onRecordEnd. */
static int finish(muxer *m) {
    uint8_t head[400], e[16];
    size_t i, hsize;
    long end;
    if (m->status == 0) {
        p32(p32(head, FCC('i', 'd', 'x', '1')), (uint32_t)(m->nidx * 16));
        if (fwrite(head, 1, 8, m->fp) != 8) fail(m);
        for (i = 0; i < m->nidx && m->status == 0; i++) {
            p32(p32(p32(p32(e, m->idx[i].id), m->idx[i].flags), m->idx[i].offset), m->idx[i].size);
            if (fwrite(e, 1, 16, m->fp) != 16) fail(m);
        }
        end = ftell(m->fp);
        hsize = build_header(m, head, 0, 0);
        build_header(m, head, (uint32_t)(end - hsize - m->nidx * 16 - 8 + 4), (uint32_t)(end - 8));
        if (m->status == 0 && (fseek(m->fp, 0, SEEK_SET) != 0 || fwrite(head, 1, hsize, m->fp) != hsize)) fail(m);
    }
    if (fclose(m->fp) != 0) fail(m);
    m->fp = NULL;
    free(m->idx);
    m->idx = NULL;
    m->nidx = m->cap = 0;
    if (m->status != 0) return m->status;
    return m->vframes == 0 ? -3 : 1;
}

/* A released muxer keeps its memory, so a handle that Java still holds never dangles. */
static muxer *get(jlong h) {
    muxer *m = (muxer *)(intptr_t)h;
    return m && !m->released ? m : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeInitId(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (*env)->GetMethodID(env, c, "onRecordStart", "(Ljava/lang/String;)V") != NULL
           && (*env)->GetMethodID(env, c, "onRecordEnd", "(Ljava/lang/String;I)V") != NULL;
}

JNIEXPORT jlong JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeNew(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    muxer *m = calloc(1, sizeof(muxer));
    if (!m) {
        throw_native(env, "Out of memory");
        return 0;
    }
    m->self = (*env)->NewGlobalRef(env, self);
    m->on_start = (*env)->GetMethodID(env, c, "onRecordStart", "(Ljava/lang/String;)V");
    m->on_end = (*env)->GetMethodID(env, c, "onRecordEnd", "(Ljava/lang/String;I)V");
    pthread_mutex_init(&m->lock, NULL);
    m->channels = 1; m->rate = 8000; m->bits = 16;
    m->width = 640; m->height = 360; m->frame_delay = 40;
    return (jlong)(intptr_t)m;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeConfigureAudio(JNIEnv *env, jobject self,
        jlong h, jint channel, jint sampleRate, jint bitsPerSample) {
    muxer *m = get(h);
    if (!m || channel < 1 || channel > 8 || sampleRate < 1000 || sampleRate > 192000
            || (bitsPerSample != 8 && bitsPerSample != 16)) return JNI_FALSE;
    pthread_mutex_lock(&m->lock);
    m->channels = channel; m->rate = sampleRate; m->bits = bitsPerSample;
    pthread_mutex_unlock(&m->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeConfigureVideo(JNIEnv *env, jobject self,
        jlong h, jint width, jint height, jint frameDelay) {
    muxer *m = get(h);
    if (!m || width <= 0 || height <= 0 || frameDelay <= 0) return JNI_FALSE;
    pthread_mutex_lock(&m->lock);
    m->width = width; m->height = height; m->frame_delay = frameDelay;
    pthread_mutex_unlock(&m->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeSetDurationAndSize(JNIEnv *env, jobject self,
        jlong h, jlong duration, jint split) {
    return get(h) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeSetFilePath(JNIEnv *env, jobject self,
        jlong h, jstring path) {
    muxer *m = get(h);
    const char *s;
    if (!m || !path) return JNI_FALSE;
    s = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&m->lock);
    snprintf(m->path, sizeof(m->path), "%s", s);
    pthread_mutex_unlock(&m->lock);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return JNI_TRUE;
}

/* The path names the file, or a folder in which the file is named after the local time. */
JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeStartRecording(JNIEnv *env, jobject self, jlong h) {
    muxer *m = get(h);
    struct stat st;
    uint8_t head[400];
    size_t hsize;
    jstring js;
    if (!m) return JNI_FALSE;
    pthread_mutex_lock(&m->lock);
    if (m->fp || !m->path[0]) {
        pthread_mutex_unlock(&m->lock);
        return JNI_FALSE;
    }
    if (stat(m->path, &st) == 0 && S_ISDIR(st.st_mode)) {
        char name[32];
        time_t now = time(NULL);
        strftime(name, sizeof(name), "%Y%m%d%H%M%S", localtime(&now));
        snprintf(m->file, sizeof(m->file), "%s%s%s.avi", m->path,
                 m->path[strlen(m->path) - 1] == '/' ? "" : "/", name);
    } else {
        snprintf(m->file, sizeof(m->file), "%s", m->path);
    }
    m->fp = fopen(m->file, "wb+");
    m->status = 0; m->vframes = 0; m->abytes = 0; m->max_chunk = 0; m->nidx = 0;
    if (m->fp) {
        hsize = build_header(m, head, 4, 0);
        if (fwrite(head, 1, hsize, m->fp) != hsize) fail(m);
        m->movi_pos = (long)hsize - 4;
    }
    pthread_mutex_unlock(&m->lock);
    if (!m->fp) return JNI_FALSE;
    js = (*env)->NewStringUTF(env, m->file);
    (*env)->CallVoidMethod(env, m->self, m->on_start, js);
    (*env)->DeleteLocalRef(env, js);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeAddData(JNIEnv *env, jobject self,
        jlong h, jint mark, jbyteArray data, jint limit) {
    muxer *m = get(h);
    jbyte *b;
    int ok = 0;
    if (!m || !data || limit <= 0 || limit > (*env)->GetArrayLength(env, data)) return JNI_FALSE;
    b = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&m->lock);
    if (m->fp && m->status == 0) {
        if (mark == 1) {
            ok = write_chunk(m, FCC('0', '1', 'w', 'b'), b, (uint32_t)limit);
            if (ok) m->abytes += (uint32_t)limit;
        } else if ((mark == 0 || mark == 2) && limit > 2 && (uint8_t)b[0] == 0xFF && (uint8_t)b[1] == 0xD8) {
            ok = write_chunk(m, FCC('0', '0', 'd', 'c'), b, (uint32_t)limit);
            if (ok) m->vframes++;
        }
    }
    pthread_mutex_unlock(&m->lock);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeStopRecording(JNIEnv *env, jobject self, jlong h) {
    muxer *m = get(h);
    int status;
    jstring js;
    if (!m) return JNI_FALSE;
    pthread_mutex_lock(&m->lock);
    if (!m->fp) {
        pthread_mutex_unlock(&m->lock);
        return JNI_FALSE;
    }
    status = finish(m);
    pthread_mutex_unlock(&m->lock);
    js = (*env)->NewStringUTF(env, m->file);
    (*env)->CallVoidMethod(env, m->self, m->on_end, js, status);
    (*env)->DeleteLocalRef(env, js);
    return status >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVIStreamer_nativeRelease(JNIEnv *env, jobject self, jlong h) {
    muxer *m = get(h);
    if (!m) return JNI_FALSE;
    pthread_mutex_lock(&m->lock);
    if (m->fp) finish(m);
    m->released = 1;
    pthread_mutex_unlock(&m->lock);
    (*env)->DeleteGlobalRef(env, m->self);
    return JNI_TRUE;
}

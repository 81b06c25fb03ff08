/*
 * Shared by the native stand-ins: reads the stand-in camera's media frame format (stubs/java/standin/camera/MediaFrame:
 * a 24-byte big-endian header "CAMF", type, codec, channel, flags, width, height, sequence, time in ms, payload length,
 * then the payload) from a socket, and attaches the reading thread to the JVM for callbacks.
 */
#ifndef MEDIA_FRAME_H
#define MEDIA_FRAME_H

#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { MF_AUDIO = 1, MF_VIDEO = 2, MF_PHOTO = 3, MF_THUMB = 4, MF_INFO = 5, MF_END = 6 };
enum { MF_JPEG = 0, MF_H264 = 1, MF_PCM = 2, MF_TEXT = 3 };
#define MF_FLAG_LAST 2

typedef struct {
    int type, codec, channel, flags, width, height;
    uint32_t seq, time, len;
    uint8_t *data;
    size_t cap;
} mframe;

static uint32_t mf_be32(const uint8_t *p) {
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

/* Reads n bytes; waits at most timeout_ms for each piece (-1: no limit). Returns 1, 0 at the end of the stream or on
 * an error, -1 when the time ran out before any byte came (only then may the caller try again). */
static int mf_read_full(int fd, uint8_t *buf, size_t n, int timeout_ms) {
    size_t got = 0;
    while (got < n) {
        struct pollfd p = {fd, POLLIN, 0};
        int r = poll(&p, 1, timeout_ms);
        if (r == 0) {
            if (got == 0) return -1;
            continue;
        }
        if (r < 0) {
            if (errno == EINTR) continue;
            return 0;
        }
        ssize_t k = recv(fd, buf + got, n - got, 0);
        if (k <= 0) {
            if (k < 0 && errno == EINTR) continue;
            return 0;
        }
        got += (size_t)k;
    }
    return 1;
}

/* Reads one frame into f (its data buffer grows as needed). Returns as mf_read_full; 0 also for a malformed frame. */
static int mf_read(int fd, mframe *f, int timeout_ms) {
    uint8_t h[24];
    int r = mf_read_full(fd, h, sizeof(h), timeout_ms);
    if (r != 1) return r;
    if (memcmp(h, "CAMF", 4) != 0) return 0;
    f->type = h[4]; f->codec = h[5]; f->channel = h[6]; f->flags = h[7];
    f->width = h[8] << 8 | h[9]; f->height = h[10] << 8 | h[11];
    f->seq = mf_be32(h + 12); f->time = mf_be32(h + 16); f->len = mf_be32(h + 20);
    if (f->len > (16u << 20)) return 0;
    if (f->len > f->cap) {
        uint8_t *d = realloc(f->data, f->len);
        if (!d) return 0;
        f->data = d; f->cap = f->len;
    }
    return f->len == 0 || mf_read_full(fd, f->data, f->len, -1) == 1 ? 1 : 0;
}

static jbyteArray mf_bytes(JNIEnv *env, const mframe *f) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)f->len);
    if (a && f->len) (*env)->SetByteArrayRegion(env, a, 0, (jsize)f->len, (const jbyte *)f->data);
    return a;
}

/* A Java exception thrown by a callback is printed and cleared, so the reading thread goes on. */
static void mf_check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void mf_throw(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

#endif

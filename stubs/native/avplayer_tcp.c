/*
 * Stand-in for the native library "avplayer_tcp" that com.jieli.lib.stream.tools.StreamPlayer loads (playback and
 * download of the camera's videos in page mode 1). playerConnect connects to the camera's playback port (2223, or 2226
 * in browsing mode 2) and reads media frames (media_frame.h) on the player's own thread, which calls StreamPlayer back:
 *   connected: onStateChanged(2) (prepared); connection failed: onStateChanged(5) (error); connection over, by the camera
 *   or by playerDisconnect: onStateChanged(0) (stop);
 *   INFO: onPlayFile(path); VIDEO: onVideoReceive(2, jpeg, sequence, seconds); PHOTO: onVideoReceive(6, ...);
 *   AUDIO: onAudioReceive(pcm, sequence, seconds); each new whole second of the stream's time: onTimeStampReceive(s),
 *   before that second's first frame; END: onStreamEnd();
 *   with the buffer open (the default), a stream that stops for a second while playing: onBufferChanged(false, 0),
 *   and when frames come again: onBufferChanged(true, 100).
 * playerSetPause stops reading (the camera then waits), playerSetPlay reads on; a new player plays. The thumbnail client
 * reads THUMB or PHOTO frames of its own connection into onThumbnailReceive(jpeg, seconds, last). StreamPlayer has no
 * handle, so each player's state is found by its object.
 */
#include "media_frame.h"
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

typedef struct {
    int fd;
    pthread_t thread;
    int running;
    char host[256];
    int port;
} conn;

typedef struct {
    jobject self;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int paused, buffer_open, buffering;
    volatile int stop;
    conn play, thumb;
} splayer;

#define MAX_PLAYERS 64
static splayer *players[MAX_PLAYERS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static splayer *find(JNIEnv *env, jobject self) {
    splayer *p = NULL;
    pthread_mutex_lock(&table_lock);
    for (int i = 0; i < MAX_PLAYERS && !p; i++) {
        if (players[i] && (*env)->IsSameObject(env, players[i]->self, self)) p = players[i];
    }
    pthread_mutex_unlock(&table_lock);
    return p;
}

static int dial(const char *host, int port) {
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static void call(JNIEnv *env, splayer *p, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->self), name, sig);
    if (!m) {
        mf_check(env);
        return;
    }
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, p->self, m, args);
    va_end(args);
    mf_check(env);
}

static void *run_play(void *arg) {
    splayer *p = arg;
    JNIEnv *env;
    mframe f = {0};
    long second = -1;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return NULL;
    int fd = dial(p->play.host, p->play.port);
    pthread_mutex_lock(&p->lock);
    p->play.fd = fd;
    if (p->stop && fd >= 0) shutdown(fd, SHUT_RDWR);
    pthread_mutex_unlock(&p->lock);
    if (fd < 0) {
        call(env, p, "onStateChanged", "(I)V", (jint)5);
        (*jvm)->DetachCurrentThread(jvm);
        return NULL;
    }
    call(env, p, "onStateChanged", "(I)V", (jint)2);
    while (!p->stop) {
        pthread_mutex_lock(&p->lock);
        while (p->paused && !p->stop) pthread_cond_wait(&p->cond, &p->lock);
        pthread_mutex_unlock(&p->lock);
        if (p->stop) break;
        int r = mf_read(fd, &f, 1000);
        if (r < 0) {
            if (p->buffer_open && !p->paused && !p->buffering && second >= 0) {
                p->buffering = 1;
                call(env, p, "onBufferChanged", "(ZF)V", JNI_FALSE, (jfloat)0);
            }
            continue;
        }
        if (r == 0) break;
        if (p->buffering) {
            p->buffering = 0;
            call(env, p, "onBufferChanged", "(ZF)V", JNI_TRUE, (jfloat)100);
        }
        if (f.type == MF_END) {
            call(env, p, "onStreamEnd", "()V");
            second = -1;
            continue;
        }
        if (f.type == MF_INFO) {
            char path[1024];
            size_t n = f.len < sizeof(path) - 1 ? f.len : sizeof(path) - 1;
            memcpy(path, f.data, n);
            path[n] = 0;
            char *at = strstr(path, "path=");
            if (at && (at == path || at[-1] == '\n')) {
                char *end = strchr(at, '\n');
                if (end) *end = 0;
                jstring js = (*env)->NewStringUTF(env, at + 5);
                call(env, p, "onPlayFile", "(Ljava/lang/String;)V", js);
                (*env)->DeleteLocalRef(env, js);
            }
            continue;
        }
        if (f.type != MF_VIDEO && f.type != MF_PHOTO && f.type != MF_AUDIO) continue;
        long s = (long)(f.time / 1000);
        if (s != second) {
            second = s;
            call(env, p, "onTimeStampReceive", "(J)V", (jlong)s);
        }
        jbyteArray data = mf_bytes(env, &f);
        if (f.type == MF_AUDIO) {
            call(env, p, "onAudioReceive", "([BIJ)V", data, (jint)f.seq, (jlong)s);
        } else {
            call(env, p, "onVideoReceive", "(I[BIJ)V", (jint)(f.type == MF_PHOTO ? 6 : 2), data, (jint)f.seq, (jlong)s);
        }
        (*env)->DeleteLocalRef(env, data);
    }
    pthread_mutex_lock(&p->lock);
    p->play.fd = -1;
    pthread_mutex_unlock(&p->lock);
    close(fd);
    free(f.data);
    call(env, p, "onStateChanged", "(I)V", (jint)0);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void *run_thumb(void *arg) {
    splayer *p = arg;
    JNIEnv *env;
    mframe f = {0};
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return NULL;
    int fd = dial(p->thumb.host, p->thumb.port);
    pthread_mutex_lock(&p->lock);
    p->thumb.fd = fd;
    pthread_mutex_unlock(&p->lock);
    while (fd >= 0 && mf_read(fd, &f, -1) == 1 && f.type != MF_END) {
        if (f.type != MF_THUMB && f.type != MF_PHOTO) continue;
        jbyteArray data = mf_bytes(env, &f);
        call(env, p, "onThumbnailReceive", "([BJZ)V", data, (jlong)(f.time / 1000),
             (f.flags & MF_FLAG_LAST) ? JNI_TRUE : JNI_FALSE);
        (*env)->DeleteLocalRef(env, data);
    }
    pthread_mutex_lock(&p->lock);
    p->thumb.fd = -1;
    pthread_mutex_unlock(&p->lock);
    if (fd >= 0) close(fd);
    free(f.data);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Ends a connection's thread and waits for it; returns 1 when the caller is that thread (it ends on its own). */
static int end_conn(splayer *p, conn *c, int set_stop) {
    int self;
    if (!c->running) return 0;
    pthread_mutex_lock(&p->lock);
    if (set_stop) p->stop = 1;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
    self = pthread_equal(c->thread, pthread_self());
    if (self) pthread_detach(c->thread);
    else pthread_join(c->thread, NULL);
    c->running = 0;
    return self;
}

static int start_conn(JNIEnv *env, splayer *p, conn *c, jstring host, int port, void *(*fn)(void *)) {
    const char *s;
    if (!host || c->running) return 0;
    s = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(c->host, sizeof(c->host), "%s", s);
    (*env)->ReleaseStringUTFChars(env, host, s);
    c->port = port;
    c->fd = -1;
    if (pthread_create(&c->thread, NULL, fn, p) != 0) return 0;
    c->running = 1;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerNew(JNIEnv *env, jobject self) {
    splayer *p = calloc(1, sizeof(splayer));
    int slot = -1;
    pthread_mutex_lock(&table_lock);
    for (int i = 0; i < MAX_PLAYERS && slot < 0; i++) {
        if (!players[i]) slot = i;
    }
    if (slot >= 0 && p) {
        p->self = (*env)->NewGlobalRef(env, self);
        pthread_mutex_init(&p->lock, NULL);
        pthread_cond_init(&p->cond, NULL);
        p->buffer_open = 1;
        players[slot] = p;
    }
    pthread_mutex_unlock(&table_lock);
    if (slot < 0 || !p) {
        free(p);
        mf_throw(env, "com/jieli/lib/stream/tools/AVPlayerException", "Too many players");
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerConnect(JNIEnv *env, jobject self,
        jint cmd, jstring ip, jint port) {
    splayer *p = find(env, self);
    if (!p) return JNI_FALSE;
    p->stop = 0;
    p->paused = 0;
    p->buffering = 0;
    return start_conn(env, p, &p->play, ip, port, run_play) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerDisconnect(JNIEnv *env, jobject self) {
    splayer *p = find(env, self);
    if (!p || !p->play.running) return JNI_FALSE;
    end_conn(p, &p->play, 1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerIsOpenBuffer(JNIEnv *env, jobject self) {
    splayer *p = find(env, self);
    return p && p->buffer_open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerToggleBuffer(JNIEnv *env, jobject self, jint code) {
    splayer *p = find(env, self);
    if (p) p->buffer_open = code != 0;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerIsPaused(JNIEnv *env, jobject self) {
    splayer *p = find(env, self);
    return p && p->paused ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerIsPlaying(JNIEnv *env, jobject self) {
    splayer *p = find(env, self);
    return p && p->play.running && !p->stop && !p->paused ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerSetPause(JNIEnv *env, jobject self) {
    splayer *p = find(env, self);
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->paused = 1;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerSetPlay(JNIEnv *env, jobject self) {
    splayer *p = find(env, self);
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    p->paused = 0;
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_thumbnailClientRequestConnect(JNIEnv *env,
        jobject self, jstring host, jint port) {
    splayer *p = find(env, self);
    return p && start_conn(env, p, &p->thumb, host, port, run_thumb) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_thumbnailClientRequestClose(JNIEnv *env, jobject self) {
    splayer *p = find(env, self);
    if (p) end_conn(p, &p->thumb, 0);
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_StreamPlayer_playerDestroy(JNIEnv *env, jobject self) {
    splayer *p = find(env, self);
    int own;
    if (!p) return JNI_FALSE;
    own = end_conn(p, &p->play, 1) | end_conn(p, &p->thumb, 0);
    pthread_mutex_lock(&table_lock);
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (players[i] == p) players[i] = NULL;
    }
    pthread_mutex_unlock(&table_lock);
    /* Called from the player's own thread, which still ends its loop, the memory and the reference stay. */
    if (!own) {
        (*env)->DeleteGlobalRef(env, p->self);
        free(p);
    }
    return JNI_TRUE;
}

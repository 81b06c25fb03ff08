/*
 * Stand-in for the native library "av_stream" that com.jieli.lib.stream.tools.AVPlayer loads (the live preview of page
 * mode 1). The camera pushes its live stream to the app: after "0050" it connects to the port the app listens on and
 * sends media frames (media_frame.h). AVPlayer names DVPlayerNew's arguments (channel, type, ip, port), but its one
 * caller gives (2224, -1, "", 2) and says the player listens on 2224; this library follows the call: the first argument
 * is the TCP port it listens on (all local addresses when ip is empty, else that address), the others are kept. A
 * connection that ends is followed by the next one, until DVPlayerDestroy. Each frame goes to
 * AVPlayer.onRTStreamReceive(channel, ms, type, data) on the player's own thread, as it is read: VIDEO as type 2 (JPEG),
 * PHOTO as 3, AUDIO as 1 (PCM). setQueueMaxElemsNumber keeps the limit (frames are not queued).
 */
#include "media_frame.h"
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>

typedef struct {
    jobject self;
    jmethodID on_frame;
    int listen_fd, conn_fd, queue_max;
    volatile int stop;
    int started, released;
    pthread_t thread;
    pthread_mutex_t lock;
} avplayer;

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static avplayer *get(JNIEnv *env, jlong h) {
    avplayer *p = (avplayer *)(intptr_t)h;
    if (h == -1 || h == 0 || p->released) {
        mf_throw(env, "com/jieli/lib/stream/tools/AVPlayerException", "Invalid player handle");
        return NULL;
    }
    return p;
}

static void *run(void *arg) {
    avplayer *p = arg;
    JNIEnv *env;
    mframe f = {0};
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return NULL;
    while (!p->stop) {
        struct pollfd pf = {p->listen_fd, POLLIN, 0};
        if (poll(&pf, 1, 200) <= 0) continue;
        int fd = accept(p->listen_fd, NULL, NULL);
        if (fd < 0) continue;
        pthread_mutex_lock(&p->lock);
        p->conn_fd = fd;
        pthread_mutex_unlock(&p->lock);
        while (!p->stop) {
            int r = mf_read(fd, &f, 200);
            if (r < 0) continue;
            if (r == 0) break;
            int type = f.type == MF_VIDEO ? 2 : f.type == MF_PHOTO ? 3 : f.type == MF_AUDIO ? 1 : 0;
            if (type == 0) continue;
            jbyteArray data = mf_bytes(env, &f);
            (*env)->CallVoidMethod(env, p->self, p->on_frame, (jint)f.channel, (jint)f.time, (jint)type, data);
            mf_check(env);
            (*env)->DeleteLocalRef(env, data);
        }
        pthread_mutex_lock(&p->lock);
        p->conn_fd = -1;
        pthread_mutex_unlock(&p->lock);
        close(fd);
    }
    free(f.data);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVPlayer_initNativeID(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (*env)->GetMethodID(env, c, "onRTStreamReceive", "(III[B)V") != NULL;
}

JNIEXPORT jlong JNICALL Java_com_jieli_lib_stream_tools_AVPlayer_DVPlayerNew(JNIEnv *env, jobject self,
        jint localPort, jint type, jstring ip, jint channel) {
    struct sockaddr_in a;
    int one = 1, fd;
    const char *s = ip ? (*env)->GetStringUTFChars(env, ip, NULL) : NULL;
    memset(&a, 0, sizeof(a));
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t)localPort);
    a.sin_addr.s_addr = htonl(INADDR_ANY);
    if (s && s[0] && inet_pton(AF_INET, s, &a.sin_addr) != 1) a.sin_port = 0;
    if (s) (*env)->ReleaseStringUTFChars(env, ip, s);
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || a.sin_port == 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one)) != 0
            || bind(fd, (struct sockaddr *)&a, sizeof(a)) != 0 || listen(fd, 2) != 0) {
        char msg[96];
        snprintf(msg, sizeof(msg), "Cannot listen on port %d: %s", (int)localPort, strerror(errno));
        if (fd >= 0) close(fd);
        mf_throw(env, "com/jieli/lib/stream/tools/AVPlayerException", msg);
        return -1;
    }
    avplayer *p = calloc(1, sizeof(avplayer));
    p->self = (*env)->NewGlobalRef(env, self);
    p->on_frame = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onRTStreamReceive", "(III[B)V");
    p->listen_fd = fd;
    p->conn_fd = -1;
    p->queue_max = 256;
    pthread_mutex_init(&p->lock, NULL);
    return (jlong)(intptr_t)p;
}

JNIEXPORT jboolean JNICALL Java_com_jieli_lib_stream_tools_AVPlayer_setQueueMaxElemsNumber(JNIEnv *env, jobject self,
        jlong h, jint queueType, jint channel, jint max) {
    avplayer *p = (avplayer *)(intptr_t)h;
    if (h == -1 || h == 0 || p->released || max <= 0) return JNI_FALSE;
    p->queue_max = max;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_jieli_lib_stream_tools_AVPlayer_DVPlayerStartProcess(JNIEnv *env, jobject self, jlong h) {
    avplayer *p = get(env, h);
    if (!p) return;
    if (p->started) return;
    if (pthread_create(&p->thread, NULL, run, p) != 0) {
        mf_throw(env, "com/jieli/lib/stream/tools/AVPlayerException", "Cannot start the receiving thread");
        return;
    }
    p->started = 1;
}

/* The player's memory stays, marked released, so a handle that Java still holds never dangles. */
JNIEXPORT void JNICALL Java_com_jieli_lib_stream_tools_AVPlayer_DVPlayerDestroy(JNIEnv *env, jobject self, jlong h) {
    avplayer *p = get(env, h);
    if (!p) return;
    p->stop = 1;
    pthread_mutex_lock(&p->lock);
    if (p->conn_fd >= 0) shutdown(p->conn_fd, SHUT_RDWR);
    pthread_mutex_unlock(&p->lock);
    if (p->started) {
        if (pthread_equal(p->thread, pthread_self())) pthread_detach(p->thread);
        else pthread_join(p->thread, NULL);
    }
    close(p->listen_fd);
    p->released = 1;
    (*env)->DeleteGlobalRef(env, p->self);
}

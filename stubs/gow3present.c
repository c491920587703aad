/*
 * Plain stand-in for libgow3present, the game engine's native present library. It is not the
 * engine and draws nothing; it only answers the four natives of game/Gow3Present.java:
 *   nativeStart(socketPath, mode)  listens on the Unix domain socket socketPath and counts each
 *                                  frame message a client sends (one message = one line ending
 *                                  in '\n'); returns "present running", or "present failed: ..."
 *                                  when the socket cannot be set up. mode is not used here.
 *   nativeSetSurface(surface)      accepts a surface or null and keeps nothing.
 *   nativeFrames()                 the number of frame messages since the last start.
 *   nativeShutdown()               closes the socket and its clients; may be called twice.
 */
#define _GNU_SOURCE /* O_PATH */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define MAX_CLIENTS 8

static atomic_long frames;
static int listen_fd = -1, wake[2] = { -1, -1 };
static pthread_t loop_thread;
static char sock_path[4096];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Accepts clients and counts the '\n' of every byte they send, until wake[0] becomes readable. */
static void *loop(void *unused) {
    struct pollfd fds[2 + MAX_CLIENTS];
    int n = 2;
    fds[0] = (struct pollfd){ listen_fd, POLLIN, 0 };
    fds[1] = (struct pollfd){ wake[0], POLLIN, 0 };
    for (;;) {
        if (poll(fds, n, -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (fds[1].revents) break;
        for (int i = 2; i < n; i++) {
            if (!fds[i].revents) continue;
            char buf[4096];
            ssize_t r = read(fds[i].fd, buf, sizeof buf);
            if (r <= 0) { close(fds[i].fd); fds[i--] = fds[--n]; continue; }
            for (ssize_t k = 0; k < r; k++) if (buf[k] == '\n') atomic_fetch_add(&frames, 1);
        }
        if (fds[0].revents & POLLIN) {
            int c = accept(listen_fd, NULL, NULL);
            if (c >= 0 && n < 2 + MAX_CLIENTS) fds[n++] = (struct pollfd){ c, POLLIN, 0 };
            else if (c >= 0) close(c);
        }
    }
    for (int i = 2; i < n; i++) close(fds[i].fd);
    return NULL;
}

static void shutdown_locked(void) {
    if (listen_fd < 0) return;
    char one = 1;
    if (write(wake[1], &one, 1) == 1) pthread_join(loop_thread, NULL);
    close(listen_fd); close(wake[0]); close(wake[1]);
    listen_fd = -1;
    unlink(sock_path);
}

JNIEXPORT jstring JNICALL
Java_com_welvelix_android_game_Gow3Present_nativeStart(JNIEnv *env, jclass cls, jstring jpath, jint mode) {
    char status[4200] = "present running";
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&lock);
    shutdown_locked();
    atomic_store(&frames, 0);
    snprintf(sock_path, sizeof sock_path, "%s", path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);

    struct sockaddr_un addr = { .sun_family = AF_UNIX };
    int dir = -1;
    char *slash = strrchr(sock_path, '/');
    if (strlen(sock_path) < sizeof addr.sun_path) {
        strcpy(addr.sun_path, sock_path);
    } else if (slash) {
        /* Too long for sun_path: bind through the folder's descriptor under /proc/self/fd. */
        *slash = 0;
        dir = open(sock_path, O_PATH | O_DIRECTORY | O_CLOEXEC);
        *slash = '/';
        snprintf(addr.sun_path, sizeof addr.sun_path, "/proc/self/fd/%d/%s", dir, slash + 1);
    }
    unlink(sock_path);
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0 || bind(fd, (struct sockaddr *)&addr, sizeof addr) < 0 || listen(fd, 4) < 0
            || pipe(wake) < 0) {
        snprintf(status, sizeof status, "present failed: %s: %s", sock_path, strerror(errno));
        if (fd >= 0) close(fd);
    } else {
        listen_fd = fd;
        pthread_create(&loop_thread, NULL, loop, NULL);
    }
    if (dir >= 0) close(dir);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, status);
}

JNIEXPORT void JNICALL
Java_com_welvelix_android_game_Gow3Present_nativeSetSurface(JNIEnv *env, jclass cls, jobject surface) {
}

JNIEXPORT jlong JNICALL
Java_com_welvelix_android_game_Gow3Present_nativeFrames(JNIEnv *env, jclass cls) {
    return atomic_load(&frames);
}

JNIEXPORT void JNICALL
Java_com_welvelix_android_game_Gow3Present_nativeShutdown(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    shutdown_locked();
    pthread_mutex_unlock(&lock);
}

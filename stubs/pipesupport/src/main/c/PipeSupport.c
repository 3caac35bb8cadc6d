/*
 * Stand-in for the missing PipeSupport JNI library of com.adobe.csi.pipes.impl: stream pipes over
 * Unix domain sockets. A name that starts with \\.\pipe\ is mapped to the socket file /tmp/<rest>;
 * any other name is used as the path. Only the natives that the service calls are here.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

typedef struct {
    int fd;
    int closed;
    int server;
    char name[sizeof(((struct sockaddr_un *) 0)->sun_path)];
} handle_t;

static void throwIOException(JNIEnv *env, const char *what) {
    char message[256];
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    snprintf(message, sizeof(message), "%s: %s", what, strerror(errno));
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static handle_t *newHandle(int fd, int server, const char *name) {
    handle_t *h = calloc(1, sizeof(handle_t));
    h->fd = fd;
    h->server = server;
    strncpy(h->name, name, sizeof(h->name) - 1);
    return h;
}

/* Closes once; a blocked accept or read on the handle returns. */
static void closeHandle(handle_t *h) {
    if (!h->closed) {
        h->closed = 1;
        shutdown(h->fd, SHUT_RDWR);
        close(h->fd);
        if (h->server) {
            unlink(h->name);
        }
    }
}

JNIEXPORT jlong JNICALL Java_com_adobe_csi_pipes_impl_PipeFactory_doCreateStreamServer(JNIEnv *env, jobject self,
        jstring name, jint sendBufferSize, jint recvBufferSize) {
    const char *prefix = "\\\\.\\pipe\\";
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    struct sockaddr_un address;
    int fd;
    memset(&address, 0, sizeof(address));
    address.sun_family = AF_UNIX;
    if (strncmp(chars, prefix, strlen(prefix)) == 0) {
        snprintf(address.sun_path, sizeof(address.sun_path), "/tmp/%s", chars + strlen(prefix));
    } else {
        snprintf(address.sun_path, sizeof(address.sun_path), "%s", chars);
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);
    unlink(address.sun_path);
    fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0) {
        throwIOException(env, "socket");
        return 0;
    }
    if (sendBufferSize > 0) {
        setsockopt(fd, SOL_SOCKET, SO_SNDBUF, &sendBufferSize, sizeof(sendBufferSize));
    }
    if (recvBufferSize > 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &recvBufferSize, sizeof(recvBufferSize));
    }
    if (bind(fd, (struct sockaddr *) &address, sizeof(address)) < 0 || listen(fd, 16) < 0) {
        throwIOException(env, address.sun_path);
        close(fd);
        return 0;
    }
    return (jlong) (intptr_t) newHandle(fd, 1, address.sun_path);
}

JNIEXPORT jlong JNICALL Java_com_adobe_csi_pipes_impl_PipeServer_doAccept(JNIEnv *env, jclass cls, jlong ref) {
    handle_t *h = (handle_t *) (intptr_t) ref;
    int fd;
    do {
        fd = h->closed ? -1 : accept(h->fd, NULL, NULL);
    } while (fd < 0 && errno == EINTR && !h->closed);
    if (fd < 0 || h->closed) {
        if (fd >= 0) {
            close(fd);
        }
        errno = fd < 0 ? errno : EBADF;
        throwIOException(env, "accept");
        return 0;
    }
    return (jlong) (intptr_t) newHandle(fd, 0, h->name);
}

JNIEXPORT jstring JNICALL Java_com_adobe_csi_pipes_impl_PipeServer_getName(JNIEnv *env, jclass cls, jlong ref) {
    return (*env)->NewStringUTF(env, ((handle_t *) (intptr_t) ref)->name);
}

JNIEXPORT void JNICALL Java_com_adobe_csi_pipes_impl_PipeServer_doClose(JNIEnv *env, jclass cls, jlong ref) {
    closeHandle((handle_t *) (intptr_t) ref);
}

JNIEXPORT void JNICALL Java_com_adobe_csi_pipes_impl_PipeBase_release(JNIEnv *env, jobject self, jlong ref) {
    handle_t *h = (handle_t *) (intptr_t) ref;
    if (h != NULL) {
        if (!h->closed) {
            h->closed = 1;
            close(h->fd);
        }
        free(h);
    }
}

JNIEXPORT jstring JNICALL Java_com_adobe_csi_pipes_impl_Pipe_getName(JNIEnv *env, jobject self, jlong ref) {
    return (*env)->NewStringUTF(env, ((handle_t *) (intptr_t) ref)->name);
}

JNIEXPORT jint JNICALL Java_com_adobe_csi_pipes_impl_Pipe_doReadB(JNIEnv *env, jobject self, jlong ref,
        jbyteArray b, jint off, jint len) {
    handle_t *h = (handle_t *) (intptr_t) ref;
    char buffer[16384];
    ssize_t n;
    if (len > (jint) sizeof(buffer)) {
        len = sizeof(buffer);
    }
    do {
        n = h->closed ? 0 : read(h->fd, buffer, len);
    } while (n < 0 && errno == EINTR);
    if (n < 0) {
        throwIOException(env, "read");
        return -1;
    }
    if (n == 0) {
        return len == 0 ? 0 : -1;
    }
    (*env)->SetByteArrayRegion(env, b, off, (jsize) n, (jbyte *) buffer);
    return (jint) n;
}

JNIEXPORT void JNICALL Java_com_adobe_csi_pipes_impl_Pipe_doWriteB(JNIEnv *env, jobject self, jlong ref,
        jbyteArray b, jint off, jint len) {
    handle_t *h = (handle_t *) (intptr_t) ref;
    char buffer[16384];
    while (len > 0) {
        jint chunk = len > (jint) sizeof(buffer) ? (jint) sizeof(buffer) : len;
        jint done = 0;
        (*env)->GetByteArrayRegion(env, b, off, chunk, (jbyte *) buffer);
        while (done < chunk) {
            ssize_t n = h->closed ? -1 : send(h->fd, buffer + done, chunk - done, MSG_NOSIGNAL);
            if (n < 0 && errno == EINTR) {
                continue;
            }
            if (n < 0) {
                if (h->closed) {
                    errno = EBADF;
                }
                throwIOException(env, "write");
                return;
            }
            done += n;
        }
        off += chunk;
        len -= chunk;
    }
}

JNIEXPORT void JNICALL Java_com_adobe_csi_pipes_impl_Pipe_doFlush(JNIEnv *env, jobject self, jlong ref) {
    /* writes are not buffered here */
}

JNIEXPORT void JNICALL Java_com_adobe_csi_pipes_impl_Pipe_doClose(JNIEnv *env, jobject self, jlong ref) {
    closeHandle((handle_t *) (intptr_t) ref);
}

/*
 * Stand-in for ObjectBox's JNI library (libobjectbox-jni-linux-arm64.so, the native half of
 * io.objectbox:objectbox-java 3.5.1) on Linux arm64, where no build of it is served.
 *
 * It stores nothing. It holds only the natives that opening a store (BoxStore's constructor,
 * reached from BoxStoreBuilder.build()) and closing it call, plus the version and feature
 * queries: a store is a small handle that opens and closes, and entity classes get ids.
 * Every other native of BoxStore, Box, Cursor, Transaction, Query... is absent, so a call to
 * one (reading or writing a Box, a transaction) throws UnsatisfiedLinkError.
 *
 * res.sh builds it on aarch64 only, into target/classes/native/, where
 * io.objectbox.internal.NativeLibraryLoader looks for the class-path resource
 * /native/libobjectbox-jni-linux-arm64.so (it unpacks it into the working directory and loads
 * it with System.load).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/* The version BoxStore.getVersion() names for 3.5.1. */
#define OBX_VERSION "3.5.1-2023-01-26"

typedef struct {
    jint nextEntityId;  /* ids handed out by nativeRegisterEntityClass, from 1 */
} store_t;

static store_t *store_of(JNIEnv *env, jlong handle) {
    if (handle == 0) {
        jclass ise = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (ise) (*env)->ThrowNew(env, ise, "Store is closed (stand-in ObjectBox JNI library)");
        return NULL;
    }
    return (store_t *) (intptr_t) handle;
}

/* static native String nativeGetVersion() */
JNIEXPORT jstring JNICALL Java_io_objectbox_BoxStore_nativeGetVersion(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, OBX_VERSION);
}

/* private static native boolean nativeHasFeature(int): none of the optional features
 * (sync, object browser, ...) is here. */
JNIEXPORT jboolean JNICALL Java_io_objectbox_BoxStore_nativeHasFeature(JNIEnv *env, jclass cls, jint feature) {
    (void) env; (void) cls; (void) feature;
    return JNI_FALSE;
}

/* static native boolean nativeIsObjectBrowserAvailable() */
JNIEXPORT jboolean JNICALL Java_io_objectbox_BoxStore_nativeIsObjectBrowserAvailable(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return JNI_FALSE;
}

/* static native long nativeCreateWithFlatOptions(byte[] options, byte[] model): a non-zero
 * handle (BoxStore throws "Could not create native store" on 0). The directory was already
 * made by BoxStore.getCanonicalPath; nothing is written to it. */
JNIEXPORT jlong JNICALL Java_io_objectbox_BoxStore_nativeCreateWithFlatOptions(JNIEnv *env, jclass cls,
                                                                               jbyteArray options, jbyteArray model) {
    (void) cls;
    if (options == NULL || model == NULL) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (iae) (*env)->ThrowNew(env, iae, "Store options and model are required");
        return 0;
    }
    store_t *s = calloc(1, sizeof *s);
    if (s == NULL) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom) (*env)->ThrowNew(env, oom, "Could not allocate store handle");
        return 0;
    }
    s->nextEntityId = 1;
    return (jlong) (intptr_t) s;
}

/* static native int nativeRegisterEntityClass(long store, String dbName, Class entityClass):
 * the entity type id BoxStore keys its class maps with; distinct per entity of a store. */
JNIEXPORT jint JNICALL Java_io_objectbox_BoxStore_nativeRegisterEntityClass(JNIEnv *env, jclass cls, jlong handle,
                                                                            jstring dbName, jclass entityClass) {
    (void) cls; (void) dbName; (void) entityClass;
    store_t *s = store_of(env, handle);
    return s ? s->nextEntityId++ : 0;
}

/* static native void nativeRegisterCustomType(long store, int entityId, int propertyId,
 * String propertyName, Class converterClass, Class customType): nothing to keep. */
JNIEXPORT void JNICALL Java_io_objectbox_BoxStore_nativeRegisterCustomType(JNIEnv *env, jclass cls, jlong handle,
                                                                           jint entityId, jint propertyId,
                                                                           jstring propertyName, jclass converterClass,
                                                                           jclass customType) {
    (void) cls; (void) entityId; (void) propertyId; (void) propertyName; (void) converterClass; (void) customType;
    store_of(env, handle);
}

/* static native boolean nativeIsReadOnly(long store) */
JNIEXPORT jboolean JNICALL Java_io_objectbox_BoxStore_nativeIsReadOnly(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    store_of(env, handle);
    return JNI_FALSE;
}

/* static native void nativeDelete(long store): BoxStore.close() frees the handle. */
JNIEXPORT void JNICALL Java_io_objectbox_BoxStore_nativeDelete(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    if (handle != 0) free((void *) (intptr_t) handle);
}

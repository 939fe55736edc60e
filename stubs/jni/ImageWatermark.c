/*
 * Stand-in for the native image watermark decoder (libImageWatermark) that ReaderTalbemex loads. The
 * decoder itself is not rebuilt: this one initialises (handle 1) and reads nothing, so no watermark
 * is ever found and the key material handed to it is not looked at.
 */
#include <jni.h>

#define FN(name) Java_com_talbemex_dms_internal_readers_imagereader_ReaderTalbemex_##name

JNIEXPORT jlong JNICALL FN(nativeInitialize)(JNIEnv *env, jobject self, jint symbologies, jint pixelFormat,
                                             jint dlsType, jstring options, jbyteArray keyBlob)
{
    return 1;
}

JNIEXPORT jstring JNICALL FN(nativeReadImage)(JNIEnv *env, jobject self, jlong instance, jobject y, jint width,
                                              jint height, jint stride, jint pixelFormat, jint frameIndex)
{
    return NULL;
}

JNIEXPORT jstring JNICALL FN(nativeReadImageRaw)(JNIEnv *env, jobject self, jlong instance, jobject y, jint width,
                                                 jint height, jint rowStride, jint cfaType, jint frameIndex,
                                                 jfloatArray transform, jfloatArray gains)
{
    return NULL;
}

JNIEXPORT void JNICALL FN(nativeUninitialize)(JNIEnv *env, jobject self, jlong instance)
{
}

JNIEXPORT jboolean JNICALL FN(nativeSetImageRegion)(JNIEnv *env, jobject self, jlong instance, jfloat x, jfloat y,
                                                    jfloat x2, jfloat y2)
{
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(nativeGetImageRegion)(JNIEnv *env, jobject self, jlong instance)
{
    return NULL;
}

/*
 * Stand-in for the native audio watermark decoder (libAudioWatermark) behind AudioNative. The decoder
 * is not rebuilt: this one initialises (handle 1) and hears nothing in the samples it is given.
 */
#include <jni.h>

#define FN(name) Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_##name

JNIEXPORT jlong JNICALL FN(nativeInitialize)(JNIEnv *env, jobject self, jint sampleRate, jint channels)
{
    return 1;
}

JNIEXPORT jstring JNICALL FN(nativeProcess)(JNIEnv *env, jobject self, jlong instance, jbyteArray samples,
                                            jint bytes)
{
    return NULL;
}

JNIEXPORT void JNICALL FN(nativeUninitialize)(JNIEnv *env, jobject self, jlong instance)
{
}

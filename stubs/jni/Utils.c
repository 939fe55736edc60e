/*
 * Stand-in for the native payload utilities (libUtils) that PayloadInfo loads.
 * getPayloadInfo would decode the GS1 data of a watermark payload; that decoder is not rebuilt,
 * and this one knows no data for any payload (null).
 */
#include <jni.h>

#define FN(name) Java_com_talbemex_dms_internal_payload_PayloadInfo_##name

JNIEXPORT jstring JNICALL FN(getPayloadInfo)(JNIEnv *env, jclass cls, jstring payload)
{
    return NULL;
}

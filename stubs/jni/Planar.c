/*
 * Stand-in for the native plane packer (libPlanar). packYvuInterleaved writes a YUV_420_888 image as
 * NV21 into the output buffer: the luma rows (width bytes each), then rows of interleaved V and U
 * samples. It follows the call in Camera2SurfaceView:
 * (out, Y, U, V, width, height, chroma row width in bytes, chroma rows, chroma pixel stride, chroma row stride).
 * Buffers may be direct or array-backed.
 */
#include <jni.h>

typedef struct {
    jbyte *elements; /* as returned by GetByteArrayElements, for the release */
    jbyte *data;
    jlong size;
    jbyteArray array; /* set when the bytes come from a heap buffer's array */
} bytes_t;

static bytes_t open_buffer(JNIEnv *env, jobject buffer)
{
    bytes_t b = {NULL, NULL, 0, NULL};
    if (buffer == NULL) {
        return b;
    }
    b.data = (*env)->GetDirectBufferAddress(env, buffer);
    if (b.data != NULL) {
        b.size = (*env)->GetDirectBufferCapacity(env, buffer);
        return b;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    b.array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
    if ((*env)->ExceptionCheck(env) || b.array == NULL) {
        (*env)->ExceptionClear(env);
        b.array = NULL;
        return b;
    }
    jint offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    b.size = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "capacity", "()I"));
    b.elements = (*env)->GetByteArrayElements(env, b.array, NULL);
    b.data = b.elements + offset;
    return b;
}

static void close_buffer(JNIEnv *env, bytes_t *b, jint mode)
{
    if (b->array != NULL && b->elements != NULL) {
        (*env)->ReleaseByteArrayElements(env, b->array, b->elements, mode);
    }
}

JNIEXPORT void JNICALL Java_com_talbemex_dms_helpers_camerahelper_Planar_packYvuInterleaved(
        JNIEnv *env, jclass cls, jobject outBuffer, jobject yBuffer, jobject uBuffer, jobject vBuffer,
        jint width, jint height, jint compWidth, jint chromaRows, jint pixelStride, jint rowStride)
{
    bytes_t out = open_buffer(env, outBuffer);
    bytes_t y = open_buffer(env, yBuffer);
    bytes_t u = open_buffer(env, uBuffer);
    bytes_t v = open_buffer(env, vBuffer);
    if (out.data != NULL && y.data != NULL && u.data != NULL && v.data != NULL && pixelStride > 0) {
        jlong lumaSize = (jlong) width * height;
        for (jlong i = 0; i < lumaSize && i < out.size && i < y.size; i++) {
            out.data[i] = y.data[i];
        }
        int samples = compWidth / pixelStride;
        if (samples > width / 2) {
            samples = width / 2;
        }
        int rows = chromaRows < height / 2 ? chromaRows : height / 2;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < samples; c++) {
                jlong src = (jlong) r * rowStride + (jlong) c * pixelStride;
                jlong dst = lumaSize + (jlong) r * width + 2L * c;
                if (src < u.size && src < v.size && dst + 1 < out.size) {
                    out.data[dst] = v.data[src];
                    out.data[dst + 1] = u.data[src];
                }
            }
        }
    }
    close_buffer(env, &v, JNI_ABORT);
    close_buffer(env, &u, JNI_ABORT);
    close_buffer(env, &y, JNI_ABORT);
    close_buffer(env, &out, 0);
}

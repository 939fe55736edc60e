/*
 * Stand-in for the native payload utilities (libUtils) that PayloadInfo loads.
 * upceToGtin14 is plain GS1 arithmetic: the UPC-E is expanded to its UPC-A, whose check digit must
 * match, and padded to 14 digits. getPayloadInfo would decode the GS1 data of a watermark payload;
 * that decoder is not rebuilt, and this one knows no data for any payload (null).
 */
#include <jni.h>
#include <string.h>

#define FN(name) Java_com_talbemex_dms_internal_payload_PayloadInfo_##name

JNIEXPORT jstring JNICALL FN(getPayloadInfo)(JNIEnv *env, jclass cls, jstring payload)
{
    return NULL;
}

/* GS1 check digit of the n digits: weights 3 and 1 alternating from the rightmost digit. */
static int check_digit(const char *digits, int n)
{
    int sum = 0;
    for (int i = 0; i < n; i++) {
        int weight = ((n - 1 - i) % 2 == 0) ? 3 : 1;
        sum += (digits[i] - '0') * weight;
    }
    return (10 - sum % 10) % 10;
}

/* Accepts 6 digits (number system 0, no check digit), 7 (with number system) or 8 (with check digit). */
JNIEXPORT jstring JNICALL FN(upceToGtin14)(JNIEnv *env, jclass cls, jstring upce)
{
    if (upce == NULL) {
        return NULL;
    }
    const char *in = (*env)->GetStringUTFChars(env, upce, NULL);
    int len = (int) strlen(in);
    char s[9] = {0};
    int ok = len >= 6 && len <= 8;
    for (int i = 0; ok && i < len; i++) {
        ok = in[i] >= '0' && in[i] <= '9';
    }
    if (ok) {
        if (len == 6) {
            s[0] = '0';
            memcpy(s + 1, in, 6);
        } else {
            memcpy(s, in, len);
        }
    }
    (*env)->ReleaseStringUTFChars(env, upce, in);
    if (!ok || (s[0] != '0' && s[0] != '1')) {
        return NULL;
    }

    const char *d = s + 1; /* the six UPC-E digits */
    char upca[13] = {0};   /* 11 digits, then the check digit */
    upca[0] = s[0];
    switch (d[5]) {
        case '0': case '1': case '2':
            memcpy(upca + 1, (char[]) {d[0], d[1], d[5], '0', '0', '0', '0', d[2], d[3], d[4]}, 10);
            break;
        case '3':
            memcpy(upca + 1, (char[]) {d[0], d[1], d[2], '0', '0', '0', '0', '0', d[3], d[4]}, 10);
            break;
        case '4':
            memcpy(upca + 1, (char[]) {d[0], d[1], d[2], d[3], '0', '0', '0', '0', '0', d[4]}, 10);
            break;
        default:
            memcpy(upca + 1, (char[]) {d[0], d[1], d[2], d[3], d[4], '0', '0', '0', '0', d[5]}, 10);
            break;
    }
    upca[11] = (char) ('0' + check_digit(upca, 11));
    if (len == 8 && s[7] != upca[11]) {
        return NULL;
    }
    char gtin14[15];
    memcpy(gtin14, "00", 2);
    memcpy(gtin14 + 2, upca, 12);
    gtin14[14] = 0;
    return (*env)->NewStringUTF(env, gtin14);
}

/*
 * Stand-in for the native library abkestrel_hdlc_jni that ABKestrelHdlcJni loads. The device's
 * own framing is not in the tree, so this is one plain, self-consistent framing: what encode
 * writes, decode reads back. Frame: 0x7E, payload with 0x7E/0x7D escaped as 0x7D (b ^ 0x20),
 * CRC-16/CCITT of the payload (big-endian, escaped the same way), 0x7E.
 * The bootloader, firmware and privacy commands frame a short command text of their own.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define FLAG 0x7E
#define ESC 0x7D
#define MAX_FRAME 4096
#define FW_CHUNK 128

static unsigned char rx_buf[MAX_FRAME];
static int rx_len = 0;
static int rx_escape = 0;
static char decoded[MAX_FRAME + 1];
static int num_encoded = 0;

static unsigned short crc16(const unsigned char *data, int len) {
    unsigned short crc = 0xFFFF;
    for (int i = 0; i < len; i++) {
        crc ^= (unsigned short) data[i] << 8;
        for (int b = 0; b < 8; b++)
            crc = (crc & 0x8000) ? (unsigned short) ((crc << 1) ^ 0x1021) : (unsigned short) (crc << 1);
    }
    return crc;
}

static int put(unsigned char *out, int n, unsigned char b) {
    if (b == FLAG || b == ESC) {
        out[n++] = ESC;
        out[n++] = b ^ 0x20;
    } else {
        out[n++] = b;
    }
    return n;
}

static jbyteArray frame(JNIEnv *env, const unsigned char *payload, int len) {
    unsigned char *out = malloc(2 * len + 8);
    int n = 0;
    unsigned short crc = crc16(payload, len);
    out[n++] = FLAG;
    for (int i = 0; i < len; i++) n = put(out, n, payload[i]);
    n = put(out, n, (unsigned char) (crc >> 8));
    n = put(out, n, (unsigned char) (crc & 0xFF));
    out[n++] = FLAG;
    num_encoded = n;
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) out);
    free(out);
    return result;
}

static jbyteArray frame_text(JNIEnv *env, const char *text) {
    return frame(env, (const unsigned char *) text, (int) strlen(text));
}

#define FN(name) Java_com_telradex_common_bluetooth_devices_kestrel_ABKestrelHdlcJni_##name

/* Returns 1 when b ends a frame whose CRC checks, -1 when it ends a bad one, else 0. */
JNIEXPORT jint JNICALL FN(decode_1data)(JNIEnv *env, jobject self, jbyte jb) {
    unsigned char b = (unsigned char) jb;
    if (b == FLAG) {
        int len = rx_len;
        rx_len = 0;
        rx_escape = 0;
        if (len < 2) return 0;
        unsigned short crc = (unsigned short) ((rx_buf[len - 2] << 8) | rx_buf[len - 1]);
        if (crc != crc16(rx_buf, len - 2)) return -1;
        memcpy(decoded, rx_buf, len - 2);
        decoded[len - 2] = 0;
        return 1;
    }
    if (b == ESC) {
        rx_escape = 1;
        return 0;
    }
    if (rx_escape) {
        b ^= 0x20;
        rx_escape = 0;
    }
    if (rx_len < MAX_FRAME) rx_buf[rx_len++] = b;
    return 0;
}

JNIEXPORT jstring JNICALL FN(get_1decoded_1bytes)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, decoded);
}

JNIEXPORT jbyteArray JNICALL FN(encode_1string)(JNIEnv *env, jobject self, jstring s) {
    const char *text = (*env)->GetStringUTFChars(env, s, NULL);
    jbyteArray result = frame_text(env, text);
    (*env)->ReleaseStringUTFChars(env, s, text);
    return result;
}

JNIEXPORT jint JNICALL FN(get_1num_1encoded_1bytes)(JNIEnv *env, jobject self) {
    return num_encoded;
}

JNIEXPORT jbyteArray JNICALL FN(gotoBootloaderCmd)(JNIEnv *env, jobject self) { return frame_text(env, ":BL\r"); }
JNIEXPORT jbyteArray JNICALL FN(exitBootloaderCmd)(JNIEnv *env, jobject self) { return frame_text(env, ":BX\r"); }
JNIEXPORT jbyteArray JNICALL FN(queryBootloaderCmd)(JNIEnv *env, jobject self) { return frame_text(env, ":BQ\r"); }
JNIEXPORT jbyteArray JNICALL FN(eraseFlashCmd)(JNIEnv *env, jobject self) { return frame_text(env, ":BE\r"); }
JNIEXPORT jbyteArray JNICALL FN(applyFlashCmd)(JNIEnv *env, jobject self) { return frame_text(env, ":BA\r"); }
JNIEXPORT jbyteArray JNICALL FN(endOfDataCmd)(JNIEnv *env, jobject self) { return frame_text(env, ":BD\r"); }
JNIEXPORT jbyteArray JNICALL FN(getPrivacyModeCommand)(JNIEnv *env, jobject self) { return frame_text(env, ":PM\r"); }

JNIEXPORT jbyteArray JNICALL FN(setPrivacyModePins)(JNIEnv *env, jobject self, jint kestrel_pin, jint host_pin) {
    char text[64];
    snprintf(text, sizeof text, ":PP,%d,%d\r", (int) kestrel_pin, (int) host_pin);
    return frame_text(env, text);
}

/* Frames the next chunk of firmware from offset, after a one-byte tag ('F' main, 'B' BLE). */
static jbyteArray fw_chunk(JNIEnv *env, jbyteArray fw, jint offset, unsigned char tag) {
    jint total = (*env)->GetArrayLength(env, fw);
    int len = total - offset;
    if (len > FW_CHUNK) len = FW_CHUNK;
    if (len < 0) len = 0;
    unsigned char payload[FW_CHUNK + 1];
    payload[0] = tag;
    (*env)->GetByteArrayRegion(env, fw, offset, len, (jbyte *) payload + 1);
    return frame(env, payload, len + 1);
}

JNIEXPORT jbyteArray JNICALL FN(encodeFwBytes)(JNIEnv *env, jobject self, jbyteArray fw, jint offset) { return fw_chunk(env, fw, offset, 'F'); }
JNIEXPORT jbyteArray JNICALL FN(encodeBleFwBytes)(JNIEnv *env, jobject self, jbyteArray fw, jint offset) { return fw_chunk(env, fw, offset, 'B'); }

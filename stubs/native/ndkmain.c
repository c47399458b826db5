/*
 * Stand-in for the native library ndkmain that JNICall loads: not the real radio decoder. It talks
 * to the radio box only through JNICall's own SendTrame, ReceiveTrame and PurgeBuffer, in the plain
 * line format of the box stand-in (stubs/java/stubs/RadioBox.java):
 *   at$wb=1 / at$wb=0    start / stop the collect, answered by OK
 *   ST <serial> <hex>    the box's status
 *   WB <address> <frame number> <rssi> <hex>    a meter's frame 1 or 2
 * and fills TrameDataWB's fields (sa, numTrame, RSSI, trameBrute) from them.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char pending[4096]; /* bytes received and not yet made into records */
static int pendingLength = 0;

static void sendLine(JNIEnv *env, jobject self, const char *line) {
    jsize length = (jsize) strlen(line);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) line);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID send = (*env)->GetMethodID(env, cls, "SendTrame", "([BI)V");
    (*env)->CallVoidMethod(env, self, send, bytes, length);
}

static void purge(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "PurgeBuffer", "()V"));
    pendingLength = 0;
}

/* Reads what the box sent (waiting up to about a second); returns the count read. */
static int receive(JNIEnv *env, jobject self) {
    jbyteArray bytes = (*env)->NewByteArray(env, 255);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID receive = (*env)->GetMethodID(env, cls, "ReceiveTrame", "([BI)I");
    jint count = (*env)->CallIntMethod(env, self, receive, bytes, 255);
    if ((*env)->ExceptionCheck(env) || count <= 0) {
        return 0;
    }
    if (count > (jint) sizeof(pending) - pendingLength) {
        pendingLength = 0;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, count, (jbyte *) pending + pendingLength);
    pendingLength += count;
    return count;
}

/* Takes the next complete line out of the pending bytes; returns 0 when there is none. */
static int nextLine(char *line, int size) {
    for (int i = 0; i < pendingLength; i++) {
        if (pending[i] == '\n') {
            int length = i < size - 1 ? i : size - 1;
            memcpy(line, pending, length);
            line[length] = 0;
            if (length > 0 && line[length - 1] == '\r') {
                line[length - 1] = 0;
            }
            memmove(pending, pending + i + 1, pendingLength - i - 1);
            pendingLength -= i + 1;
            return 1;
        }
    }
    return 0;
}

/* Sends a command and waits for the box's OK, dropping the records that come before it. */
static int command(JNIEnv *env, jobject self, const char *text) {
    char line[512];
    sendLine(env, self, text);
    for (int tries = 0; tries < 10 && !(*env)->ExceptionCheck(env); tries++) {
        while (nextLine(line, sizeof line)) {
            if (strcmp(line, "OK") == 0) {
                return 1;
            }
        }
        receive(env, self);
    }
    return 0;
}

static void setField(JNIEnv *env, jobject data, const char *name, const char *type, jvalue value) {
    jclass cls = (*env)->GetObjectClass(env, data);
    jfieldID field = (*env)->GetFieldID(env, cls, name, type);
    if (type[0] == 'I') {
        (*env)->SetIntField(env, data, field, value.i);
    } else {
        (*env)->SetObjectField(env, data, field, value.l);
    }
}

static jbyteArray fromHex(JNIEnv *env, const char *hex) {
    jbyte bytes[256];
    int count = 0;
    unsigned int value;
    while (count < 256 && sscanf(hex + 2 * count, "%2x", &value) == 1) {
        bytes[count++] = (jbyte) value;
    }
    jbyteArray array = (*env)->NewByteArray(env, count);
    (*env)->SetByteArrayRegion(env, array, 0, count, bytes);
    return array;
}

JNIEXPORT jstring JNICALL Java_com_briraro_managerhrs_bluetooth_JNICall_HRStartCollectWB(JNIEnv *env, jobject self, jboolean lqi) {
    purge(env, self);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    if (!command(env, self, lqi ? "at$wb=1,1\r\n" : "at$wb=1,0\r\n")) {
        return (*env)->NewStringUTF(env, "Pas de réponse du boîtier");
    }
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_briraro_managerhrs_bluetooth_JNICall_HRStopCollectWB(JNIEnv *env, jobject self) {
    int stopped = command(env, self, "at$wb=0\r\n");
    pendingLength = 0;
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, stopped ? "" : "Pas de réponse du boîtier");
}

JNIEXPORT jstring JNICALL Java_com_briraro_managerhrs_bluetooth_JNICall_HRGetCollectWB(JNIEnv *env, jobject self, jobject data) {
    char line[512], address[64], hex[400];
    int number, rssi;
    if (!nextLine(line, sizeof line)) {
        receive(env, self);
        if ((*env)->ExceptionCheck(env)) {
            return NULL;
        }
        if (!nextLine(line, sizeof line)) {
            return (*env)->NewStringUTF(env, "NONE");
        }
    }
    jvalue value;
    if (sscanf(line, "ST %63s %399s", address, hex) == 2) {
        value.l = (*env)->NewStringUTF(env, address);
        setField(env, data, "sa", "Ljava/lang/String;", value);
        value.l = fromHex(env, hex);
        setField(env, data, "trameBrute", "[B", value);
        return (*env)->NewStringUTF(env, "STATUS");
    }
    if (sscanf(line, "WB %63s %d %d %399s", address, &number, &rssi, hex) == 4) {
        value.l = (*env)->NewStringUTF(env, address);
        setField(env, data, "sa", "Ljava/lang/String;", value);
        value.i = number;
        setField(env, data, "numTrame", "I", value);
        value.i = rssi;
        setField(env, data, "RSSI", "I", value);
        value.l = fromHex(env, hex);
        setField(env, data, "trameBrute", "[B", value);
        return (*env)->NewStringUTF(env, "DATA_WB");
    }
    return (*env)->NewStringUTF(env, "NONE");
}

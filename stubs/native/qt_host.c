/*
 * Stand-in for the Qt/QML native program that hosts this app. The real program implements every
 * `external`/`native` method of com.alteria.nativecomponents; this one only logs each call with
 * its arguments through android.util.Log (tag "QtHost"), answers canOpenInSmartOffice from the
 * file's type and reads the size of each uploaded file. No UI, no server.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

static void logLine(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "QtHost");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
}

/* Logs "<name>(<path>)" or "<name>(<path>, <size> bytes)" and returns nothing. */
static void logPath(JNIEnv *env, const char *name, jstring jpath, int withSize) {
    char line[4200];
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    struct stat st;
    if (withSize && path && stat(path, &st) == 0)
        snprintf(line, sizeof line, "%s(%s, %lld bytes)", name, path, (long long) st.st_size);
    else
        snprintf(line, sizeof line, "%s(%s)", name, path ? path : "null");
    if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_JChoiceDialog_itemSelected(JNIEnv *env, jobject self, jlong ptr, jint index) {
    char line[128];
    snprintf(line, sizeof line, "itemSelected(%lld, %d)", (long long) ptr, (int) index);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_JKeyboardHelper_keyboardChanged(JNIEnv *env, jobject self, jlong ptr, jint x, jint y, jint w, jint h) {
    char line[160];
    snprintf(line, sizeof line, "keyboardChanged(%lld, %d, %d, %d, %d)", (long long) ptr, x, y, w, h);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_JWebView_loadFinished(JNIEnv *env, jobject self, jlong ptr, jboolean ok) {
    char line[128];
    snprintf(line, sizeof line, "loadFinished(%lld, %s)", (long long) ptr, ok ? "true" : "false");
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_JMediaPicker_emitAuthorized(JNIEnv *env, jobject self, jlong ptr) {
    char line[128];
    snprintf(line, sizeof line, "emitAuthorized(%lld)", (long long) ptr);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_JMediaPicker_emitDenied(JNIEnv *env, jobject self, jlong ptr) {
    char line[128];
    snprintf(line, sizeof line, "emitDenied(%lld)", (long long) ptr);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_JMediaPicker_importDone(JNIEnv *env, jobject self, jlong ptr, jint code, jstring jpath) {
    char name[128];
    snprintf(name, sizeof name, "importDone(%lld, %d,", (long long) ptr, (int) code);
    char line[4300];
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    snprintf(line, sizeof line, "%s %s)", name, path ? path : "null");
    if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);
    logLine(env, line);
}

/* The editor opens word-processor, spreadsheet, presentation and PDF files. */
JNIEXPORT jboolean JNICALL Java_com_alteria_nativecomponents_JFileExporter_canOpenInSmartOffice(JNIEnv *env, jobject self, jstring jpath) {
    static const char *types[] = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", NULL};
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *dot = strrchr(path, '.');
    jboolean yes = JNI_FALSE;
    for (int i = 0; dot && types[i]; i++)
        if (strcasecmp(dot + 1, types[i]) == 0) yes = JNI_TRUE;
    char line[4200];
    snprintf(line, sizeof line, "canOpenInSmartOffice(%s) = %s", path, yes ? "true" : "false");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    logLine(env, line);
    return yes;
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_JFileExporter_uploadFileVersion(JNIEnv *env, jobject self, jstring jpath) {
    logPath(env, "uploadFileVersion", jpath, 1);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_JFileExporter_uploadFiles(JNIEnv *env, jobject self, jobjectArray files) {
    jsize n = (*env)->GetArrayLength(env, files);
    for (jsize i = 0; i < n; i++)
        logPath(env, "uploadFiles", (jstring) (*env)->GetObjectArrayElement(env, files, i), 1);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_LocalDocumentsProvider_registerFileChange(JNIEnv *env, jobject self, jlong space, jstring jpath) {
    char name[64];
    snprintf(name, sizeof name, "registerFileChange(%lld,", (long long) space);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char line[4200];
    snprintf(line, sizeof line, "%s %s)", name, path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_alteria_nativecomponents_LocalDocumentsProvider_setNativeFileProviderSharedFolder(JNIEnv *env, jobject self, jstring jpath) {
    logPath(env, "setNativeFileProviderSharedFolder", jpath, 0);
}

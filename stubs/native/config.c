/*
 * Stand-in for the app's native library "config" (outside code that can't be had). Its two
 * functions give the endpoint names of the stand-in API server in stubs/server.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_brivevio_conf_config_config(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "configs");
}

JNIEXPORT jstring JNICALL Java_com_brivevio_conf_layout_layout(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "layout");
}

/*
 * Stand-in for LiteRT-LM's native library, liblitertlm_jni, which needs Android, a GPU and the
 * 2.5 GB model. The real Kotlin classes of com.google.ai.edge.litertlm load it and call it.
 * It runs no model: an engine is its opened model file, a conversation runs on its engine, and a
 * sent message is answered with the same message, so the reply's text is the prompt that was
 * sent. Only the natives on LocalE2BService's path are here; each reads its leading arguments
 * and leaves the rest unread.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_google_ai_edge_litertlm_LiteRtLmJni_##name

NATIVE(jlong, nativeCreateEngine)(JNIEnv *env, jobject self, jstring modelPath) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *model = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (model == NULL) {
        jclass failure = (*env)->FindClass(env, "com/google/ai/edge/litertlm/LiteRtLmJniException");
        (*env)->ThrowNew(env, failure, "Could not open the model file");
        return 0;
    }
    return (jlong) (intptr_t) model;
}

NATIVE(void, nativeDeleteEngine)(JNIEnv *env, jobject self, jlong engine) {
    fclose((FILE *) (intptr_t) engine);
}

NATIVE(jlong, nativeCreateConversation)(JNIEnv *env, jobject self, jlong engine) {
    return engine;
}

NATIVE(void, nativeDeleteConversation)(JNIEnv *env, jobject self, jlong conversation) {
}

NATIVE(jstring, nativeSendMessage)(JNIEnv *env, jobject self, jlong conversation, jstring messageJson) {
    return messageJson;
}

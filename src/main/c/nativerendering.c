/*
 * libnativerendering: the media recorder plug-in's native side. Unity calls the callback from
 * GetRenderEventFunc on its render thread (IssuePluginEventAndData), and each event goes on to
 * MediaRecorderLibrary.javaRenderEvent(event, texture) on that thread, where the GL context is
 * current.
 */
#include <jni.h>
#include <stdint.h>
#include <stddef.h>

#ifdef __ANDROID__
typedef JNIEnv **AttachEnv;
#else
typedef void **AttachEnv;
#endif

typedef void (*RenderEventFunc)(int eventID, void *data);

static JavaVM *gJavaVM;
static jobject gRecorder;
static jmethodID gJavaRenderEvent;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    gJavaVM = vm;
    return JNI_VERSION_1_6;
}

static void releaseRecorder(JNIEnv *env)
{
    if (gRecorder != NULL) {
        (*env)->DeleteGlobalRef(env, gRecorder);
        gRecorder = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_taldeza_mediarecorderlibrary_MediaRecorderLibrary_nativeInit(JNIEnv *env, jobject thiz)
{
    releaseRecorder(env);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    gJavaRenderEvent = (*env)->GetMethodID(env, cls, "javaRenderEvent", "(II)V");
    gRecorder = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL Java_com_taldeza_mediarecorderlibrary_MediaRecorderLibrary_nativeRelease(JNIEnv *env, jobject thiz)
{
    releaseRecorder(env);
}

/* The data Unity hands on is the GL texture name. */
static void OnRenderEvent(int eventID, void *data)
{
    JNIEnv *env;
    if (gJavaVM == NULL || gRecorder == NULL) {
        return;
    }
    if ((*gJavaVM)->GetEnv(gJavaVM, (void **) &env, JNI_VERSION_1_6) != JNI_OK
            && (*gJavaVM)->AttachCurrentThread(gJavaVM, (AttachEnv) &env, NULL) != JNI_OK) {
        return;
    }
    (*env)->CallVoidMethod(env, gRecorder, gJavaRenderEvent, (jint) eventID, (jint) (intptr_t) data);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

JNIEXPORT RenderEventFunc GetRenderEventFunc(void)
{
    return OnRenderEvent;
}

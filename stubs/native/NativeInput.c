/*
 * Stand-in for the native input plug-in libKLab.NativeInput.Native, which can't be had here.
 * It keeps what NativeInputJava stocks in a buffer that lock/unlock guard, for the game's side
 * (klab.nativeinput.NativeInputGame) to read and to set which buttons the game overrides.
 * Each call writes one line on standard error.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

#define MAX_STOCK 256

typedef struct { double id, x, y, status, timestamp; } Touch;
typedef struct { double buttons, timestamp; } Button;

static pthread_mutex_t mutex = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static Touch touches[MAX_STOCK];
static Button buttons[MAX_STOCK];
static int touchCount, buttonCount, running, overrideFlgs;

#define NATIVE(name) JNICALL Java_com_mellelia_nativeinput_NativeInputJava_##name
#define GAME(name) JNICALL Java_klab_nativeinput_NativeInputGame_##name

JNIEXPORT void NATIVE(onInitialize)(JNIEnv *env, jobject self)
{
    fprintf(stderr, "NativeInput: onInitialize\n");
    pthread_mutex_lock(&mutex);
    touchCount = buttonCount = 0;
    running = 1;
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void NATIVE(onFinalize)(JNIEnv *env, jobject self)
{
    fprintf(stderr, "NativeInput: onFinalize\n");
    running = 0;
}

JNIEXPORT void NATIVE(stockNativeTouch)(JNIEnv *env, jobject self, jlong id, jfloat x, jfloat y, jint status, jdouble timestamp)
{
    fprintf(stderr, "NativeInput: stockNativeTouch %lld %.1f %.1f %d %.3f\n", (long long) id, x, y, status, timestamp);
    pthread_mutex_lock(&mutex);
    if (touchCount < MAX_STOCK)
        touches[touchCount++] = (Touch) { id, x, y, status, timestamp };
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void NATIVE(stockDeviceButtons)(JNIEnv *env, jobject self, jint flgs, jdouble timestamp)
{
    fprintf(stderr, "NativeInput: stockDeviceButtons %d %.3f\n", flgs, timestamp);
    pthread_mutex_lock(&mutex);
    if (buttonCount < MAX_STOCK)
        buttons[buttonCount++] = (Button) { flgs, timestamp };
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void NATIVE(lock)(JNIEnv *env, jobject self)
{
    fprintf(stderr, "NativeInput: lock\n");
    pthread_mutex_lock(&mutex);
}

JNIEXPORT void NATIVE(unlock)(JNIEnv *env, jobject self)
{
    fprintf(stderr, "NativeInput: unlock\n");
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void NATIVE(clearTouch)(JNIEnv *env, jobject self)
{
    fprintf(stderr, "NativeInput: clearTouch\n");
    pthread_mutex_lock(&mutex);
    touchCount = 0;
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jboolean NATIVE(testOverrideFlgs)(JNIEnv *env, jobject self, jint flgs)
{
    fprintf(stderr, "NativeInput: testOverrideFlgs %d -> %d\n", flgs, (overrideFlgs & flgs) != 0);
    return (overrideFlgs & flgs) != 0;
}

JNIEXPORT void GAME(setOverrideFlgs)(JNIEnv *env, jclass game, jint flgs)
{
    fprintf(stderr, "NativeInput: game overrides %d\n", flgs);
    overrideFlgs = flgs;
}

JNIEXPORT jboolean GAME(isRunning)(JNIEnv *env, jclass game)
{
    return running;
}

/* The stocked values, in the order NativeInputJava gave them, as one flat array. */
static jdoubleArray copy(JNIEnv *env, const double *values, int count)
{
    jdoubleArray array;
    pthread_mutex_lock(&mutex);
    array = (*env)->NewDoubleArray(env, count);
    (*env)->SetDoubleArrayRegion(env, array, 0, count, values);
    pthread_mutex_unlock(&mutex);
    return array;
}

JNIEXPORT jdoubleArray GAME(touches)(JNIEnv *env, jclass game)
{
    return copy(env, (const double *) touches, touchCount * 5);
}

JNIEXPORT jdoubleArray GAME(buttons)(JNIEnv *env, jclass game)
{
    return copy(env, (const double *) buttons, buttonCount * 2);
}

/*
 * Stand-in for the GPIO device library (libgpiolibrary_jni) behind com.fenvorio.gpio.GpioManager:
 * keeps the state of each of 256 GPIO lines in memory. All lines start low.
 */
#include <jni.h>
#include <pthread.h>

#define NLINES 256

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static unsigned char state[NLINES];

/* The line's state; false for a line out of range. */
JNIEXPORT jboolean JNICALL Java_com_fenvorio_gpio_GpioManager_JgetGpioState(JNIEnv *e, jclass c, jint gpio) {
    if (gpio < 0 || gpio >= NLINES) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    jboolean r = state[gpio] ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&mu);
    return r;
}

/* Sets the line high (value != 0) or low; returns 0, or -1 for a line out of range. */
JNIEXPORT jint JNICALL Java_com_fenvorio_gpio_GpioManager_JsetGpioState(JNIEnv *e, jclass c, jint gpio, jint value) {
    if (gpio < 0 || gpio >= NLINES) return -1;
    pthread_mutex_lock(&mu);
    state[gpio] = value != 0;
    pthread_mutex_unlock(&mu);
    return 0;
}

/* libToolbox: the native side of Toolbox, a chronometer in microseconds. */
#include <jni.h>
#include <sys/time.h>

static struct timeval chrono_start, chrono_stop;

JNIEXPORT void JNICALL Java_Toolbox_startChrono_1micros(JNIEnv *env, jobject self)
{
    gettimeofday(&chrono_start, NULL);
}

JNIEXPORT void JNICALL Java_Toolbox_stopChrono_1micros(JNIEnv *env, jobject self)
{
    gettimeofday(&chrono_stop, NULL);
}

JNIEXPORT jlong JNICALL Java_Toolbox_getChrono_1micros(JNIEnv *env, jobject self)
{
    return (jlong)(chrono_stop.tv_sec - chrono_start.tv_sec) * 1000000
           + (chrono_stop.tv_usec - chrono_start.tv_usec);
}

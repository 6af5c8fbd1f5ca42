/* The project's own JNI (libutil.so): natives of com.valmelix.locksmith.util.Util. */
#include <jni.h>
#include <sys/stat.h>

/* Returns the hard-link count (st_nlink) of the open file descriptor fd, or -1 when fstat fails. */
JNIEXPORT jint JNICALL
Java_com_valmelix_locksmith_util_Util_nativeGetLinkCount(JNIEnv *env, jclass cls, jint fd)
{
    struct stat st;

    (void) env;
    (void) cls;
    return fstat(fd, &st) == 0 ? (jint) st.st_nlink : -1;
}

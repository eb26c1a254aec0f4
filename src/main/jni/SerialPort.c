/*
 * ReaderPort's native half: opens the UHF module's serial line raw at 115200 baud, closes it, and
 * switches the module's power node.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static const char *POWER_NODE = "/sys/ruisike/idLdoGpio";

static void writePower(const char *value) {
	int fd = open(POWER_NODE, O_WRONLY);
	if (fd >= 0) {
		write(fd, value, 1);
		close(fd);
	}
}

JNIEXPORT jobject JNICALL Java_com_alreno_uhfreaderlib_reader_ReaderPort_open(JNIEnv *env, jclass cls, jstring path) {
	const char *device = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(device, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, path, device);
	if (fd < 0) {
		return NULL;
	}
	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, B115200);
	cfsetospeed(&cfg, B115200);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject fileDescriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return fileDescriptor;
}

JNIEXPORT void JNICALL Java_com_alreno_uhfreaderlib_reader_ReaderPort_close(JNIEnv *env, jobject port) {
	jfieldID mFd = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, port), "mFd", "Ljava/io/FileDescriptor;");
	jobject fileDescriptor = (*env)->GetObjectField(env, port, mFd);
	jfieldID fdField = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
	jint fd = (*env)->GetIntField(env, fileDescriptor, fdField);
	if (fd >= 0) {
		close(fd);
		(*env)->SetIntField(env, fileDescriptor, fdField, -1);
	}
}

JNIEXPORT void JNICALL Java_com_alreno_uhfreaderlib_reader_ReaderPort_uhfOpenPower(JNIEnv *env, jclass cls) {
	writePower("1");
}

JNIEXPORT void JNICALL Java_com_alreno_uhfreaderlib_reader_ReaderPort_uhfClosePower(JNIEnv *env, jclass cls) {
	writePower("0");
}

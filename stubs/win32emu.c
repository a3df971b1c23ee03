/*
 * Stand-in for the Win32 emulator engine, a native library that is not here and is not
 * rebuilt. It checks that the game image is there, records the boot, and prints a line
 * (on Java's System.out) for each call that reaches it; nothing is emulated.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int booted = 0;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys,
		(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buf ("" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t len)
{
	buf[0] = '\0';
	if (s != NULL) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, len, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return buf;
}

JNIEXPORT jint JNICALL Java_jp_privara_akiyuki_win32emu_Win32EmuActivity_checkVfsJNI(JNIEnv *env, jobject obj,
	jstring key, jstring ui, jstring vfs, jstring device, jstring member, jstring mail)
{
	char k[256], v[512], path[1024];
	snprintf(path, sizeof path, "%s%s/rom.vfs", str(env, vfs, v, sizeof v), str(env, key, k, sizeof k));
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return -4;
	fclose(f);
	return 0;
}

JNIEXPORT void JNICALL Java_jp_privara_akiyuki_win32emu_Win32EmuActivity_onCreateJNICallback(JNIEnv *env, jobject obj,
	jint width, jint height, jstring key, jstring ui, jstring vfs)
{
	char k[256], u[512], v[512];
	booted = 1;
	say(env, "win32emu: boot key=%s %dx%d ui=%s vfs=%s", str(env, key, k, sizeof k), width, height,
		str(env, ui, u, sizeof u), str(env, vfs, v, sizeof v));
}

JNIEXPORT jint JNICALL Java_jp_privara_akiyuki_win32emu_Win32EmuActivity_command(JNIEnv *env, jobject obj, jint param)
{
	say(env, "win32emu: command %d", param);
	return booted ? 0 : -1;
}

JNIEXPORT void JNICALL Java_jp_privara_akiyuki_win32emu_Win32EmuActivity_onOrientationJNICallback(JNIEnv *env, jobject obj, jint type)
{
	say(env, "win32emu: orientation %d", type);
}

JNIEXPORT void JNICALL Java_jp_privara_akiyuki_win32emu_Win32EmuActivity_onResumeJNICallback(JNIEnv *env, jobject obj)
{
	say(env, "win32emu: resume");
}

JNIEXPORT void JNICALL Java_jp_privara_akiyuki_win32emu_Win32EmuActivity_onPauseJNICallback(JNIEnv *env, jobject obj)
{
	say(env, "win32emu: pause");
}

JNIEXPORT void JNICALL Java_jp_privara_akiyuki_win32emu_Win32EmuActivity_onStopJNICallback(JNIEnv *env, jobject obj)
{
	say(env, "win32emu: stop");
}

JNIEXPORT void JNICALL Java_jp_privara_akiyuki_win32emu_Win32EmuActivity_onDestroyJNICallback(JNIEnv *env, jobject obj)
{
	say(env, "win32emu: destroy");
}

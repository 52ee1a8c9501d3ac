/*
 * Stand-in for the app's native library playtube_discord, which links the Discord Social SDK.
 * It takes DiscordPresence's five native calls and reports each, with its arguments, as one line
 * appended to the file that PLAYTUBE_DISCORD_LOG names (nothing when it is unset).
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <stdlib.h>

static void report(const char *format, ...) {
  const char *path = getenv("PLAYTUBE_DISCORD_LOG");
  if (path == NULL || *path == '\0') return;
  FILE *file = fopen(path, "a");
  if (file == NULL) return;
  va_list args;
  va_start(args, format);
  vfprintf(file, format, args);
  va_end(args);
  fputc('\n', file);
  fclose(file);
}

JNIEXPORT void JNICALL Java_de_melvelio_playtube_DiscordPresence_nativeInit(
    JNIEnv *env, jobject self, jlong applicationId) {
  report("init %lld", (long long) applicationId);
}

JNIEXPORT void JNICALL Java_de_melvelio_playtube_DiscordPresence_nativeClear(JNIEnv *env, jobject self) {
  report("clear");
}

JNIEXPORT void JNICALL Java_de_melvelio_playtube_DiscordPresence_nativeShutdown(JNIEnv *env, jobject self) {
  report("shutdown");
}

JNIEXPORT void JNICALL Java_de_melvelio_playtube_DiscordPresence_nativeUpdate(
    JNIEnv *env, jobject self, jstring details, jstring state, jstring artworkUrl, jlong startMs,
    jlong endMs) {
  const char *d = (*env)->GetStringUTFChars(env, details, NULL);
  const char *s = (*env)->GetStringUTFChars(env, state, NULL);
  const char *a = (*env)->GetStringUTFChars(env, artworkUrl, NULL);
  report("update %s|%s|%s|%lld|%lld", d, s, a, (long long) startMs, (long long) endMs);
  (*env)->ReleaseStringUTFChars(env, details, d);
  (*env)->ReleaseStringUTFChars(env, state, s);
  (*env)->ReleaseStringUTFChars(env, artworkUrl, a);
}

JNIEXPORT void JNICALL Java_de_melvelio_playtube_DiscordPresence_nativeRunCallbacks(JNIEnv *env, jobject self) {
  report("callbacks");
}

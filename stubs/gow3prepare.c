/*
 * Plain stand-in for libgow3prepare, the game engine's native patch compiler. It is not the
 * engine and patches nothing; it only answers the three natives of data/Gow3Prepare.kt (instance
 * methods of the Kotlin object):
 *   nativeCompile         the JSON object Gow3Prepare reads, computed from the arguments: each
 *                         selected name whose "P <name>" entry in the patch input has "L" lines
 *                         is applied, the others are skipped (not in the input, or no patch lines:
 *                         a patch with nothing to write is not applied); write_count counts the
 *                         "L" lines of the applied patches; reason is "no-patches" (nothing selected), "no-applicable-patches"
 *                         (nothing applied) or "compiled"; effective holds dmem_mb = baseDmemMb,
 *                         vblank_hz = engineFps and the applied "Resolution Patch - X" (or "native").
 *   nativeContentProfile  writes <outDir>/content.bin: sku and the four user params, 32-bit
 *                         little-endian each.
 *   nativeBootLinked      copies <gameDir>/eboot.bin to <outDir>/eboot.bin (no module is linked)
 *                         and throws java.io.IOException when it cannot.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Number of "L" lines under the "P <name>" entry of the patch input; *found tells if it exists. */
static int patch_lines(const char *in, const char *name, int *found) {
    int count = 0, inside = 0;
    size_t nlen = strlen(name);
    *found = 0;
    for (const char *p = in; *p;) {
        const char *e = strchr(p, '\n');
        size_t len = e ? (size_t)(e - p) : strlen(p);
        if (len >= 2 && p[0] == 'P' && p[1] == ' ') {
            inside = len - 2 == nlen && memcmp(p + 2, name, nlen) == 0;
            if (inside) *found = 1;
        } else if (inside && len >= 2 && p[0] == 'L' && p[1] == ' ') {
            count++;
        }
        if (!e) break;
        p = e + 1;
    }
    return count;
}

static void json_string(FILE *f, const char *s) {
    fputc('"', f);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') fprintf(f, "\\%c", *s);
        else if ((unsigned char)*s < 0x20) fprintf(f, "\\u%04x", *s);
        else fputc(*s, f);
    }
    fputc('"', f);
}

JNIEXPORT jstring JNICALL
Java_com_welvelix_android_data_Gow3Prepare_nativeCompile(JNIEnv *env, jobject thiz, jstring ebootPath,
        jstring patchInput, jstring outDir, jstring appVersion, jobjectArray selected,
        jint baseDmemMb, jint engineFps, jlong deviceMemMb) {
    const char *in = (*env)->GetStringUTFChars(env, patchInput, NULL);
    jsize n = (*env)->GetArrayLength(env, selected);
    char *applied = NULL, *skipped = NULL, *json = NULL, resolution[256] = "native";
    size_t alen, slen, jlen;
    FILE *a = open_memstream(&applied, &alen), *s = open_memstream(&skipped, &slen);
    int writes = 0, napplied = 0, nskipped = 0;
    for (jsize i = 0; i < n; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, selected, i);
        const char *name = (*env)->GetStringUTFChars(env, js, NULL);
        int found, lines = patch_lines(in, name, &found);
        if (found && lines > 0) {
            writes += lines;
            fputs(napplied++ ? "," : "", a);
            json_string(a, name);
            if (strncmp(name, "Resolution Patch - ", 19) == 0)
                snprintf(resolution, sizeof resolution, "%s", name + 19);
        } else {
            fputs(nskipped++ ? "," : "", s);
            json_string(s, name);
            fputs(found ? ":\"no patch lines\"" : ":\"not in the patch input\"", s);
        }
        (*env)->ReleaseStringUTFChars(env, js, name);
        (*env)->DeleteLocalRef(env, js);
    }
    fclose(a);
    fclose(s);
    (*env)->ReleaseStringUTFChars(env, patchInput, in);

    const char *reason = n == 0 ? "no-patches" : napplied == 0 ? "no-applicable-patches" : "compiled";
    FILE *j = open_memstream(&json, &jlen);
    fprintf(j, "{\"reason\":\"%s\",\"applied\":[%s],\"skipped\":{%s},\"write_count\":%d,"
            "\"effective\":{\"dmem_mb\":%d,\"vblank_hz\":%d,\"render_resolution\":",
            reason, applied, skipped, writes, (int)baseDmemMb, (int)engineFps);
    json_string(j, resolution);
    fputs("}}", j);
    fclose(j);
    jstring result = (*env)->NewStringUTF(env, json);
    free(applied);
    free(skipped);
    free(json);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_welvelix_android_data_Gow3Prepare_nativeContentProfile(JNIEnv *env, jobject thiz,
        jstring outDir, jint sku, jintArray userParams) {
    const char *dir = (*env)->GetStringUTFChars(env, outDir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/content.bin", dir);
    (*env)->ReleaseStringUTFChars(env, outDir, dir);
    jint values[5] = { sku };
    (*env)->GetIntArrayRegion(env, userParams, 0, 4, values + 1);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    unsigned char bytes[20];
    for (int i = 0; i < 20; i++) bytes[i] = (unsigned char)((unsigned)values[i / 4] >> (8 * (i % 4)));
    FILE *f = fopen(path, "wb");
    if (!f) return JNI_FALSE;
    int ok = fwrite(bytes, 1, sizeof bytes, f) == sizeof bytes;
    return fclose(f) == 0 && ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_welvelix_android_data_Gow3Prepare_nativeBootLinked(JNIEnv *env, jobject thiz,
        jstring gameDir, jstring outDir, jobjectArray moduleFiles) {
    const char *g = (*env)->GetStringUTFChars(env, gameDir, NULL), *o = (*env)->GetStringUTFChars(env, outDir, NULL);
    char src[4096], dst[4096], message[8400];
    snprintf(src, sizeof src, "%s/eboot.bin", g);
    snprintf(dst, sizeof dst, "%s/eboot.bin", o);
    (*env)->ReleaseStringUTFChars(env, gameDir, g);
    (*env)->ReleaseStringUTFChars(env, outDir, o);
    FILE *in = fopen(src, "rb"), *out = in ? fopen(dst, "wb") : NULL;
    int ok = in && out;
    char buf[65536];
    size_t r;
    while (ok && (r = fread(buf, 1, sizeof buf, in)) > 0) ok = fwrite(buf, 1, r, out) == r;
    if (in && ferror(in)) ok = 0;
    int err = errno;
    if (in) fclose(in);
    if (out && fclose(out) != 0) ok = 0;
    if (ok) return JNI_TRUE;
    snprintf(message, sizeof message, "cannot copy %s to %s: %s", src, dst, strerror(err));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return JNI_FALSE;
}

/*
 * STAND-IN for the native library libpersian_bridge: no speech recogniser, only enough to let the
 * app's own code run. It reads plain-text stand-in model files and works on the audio it is given
 * (16 kHz mono PCM16 in 30 ms frames):
 *   VAD file:        one number, the dBFS level from which a frame counts as voiced.
 *   Each file may start with comment lines ("#").
 *   recogniser file: lines "<pitch Hz> <word>"; each voiced stretch becomes the word whose pitch
 *                    lies nearest the stretch's pitch (from zero crossings). Stretches parted by
 *                    less than 300 ms of silence stay open together; 300 ms of silence commits them.
 *   language file:   lines "<code> <pitch Hz>"; each code scores by how near the speech's pitch lies
 *                    to its pitch, as probabilities summing to 1.
 * A load that cannot read its file returns 0.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 480           /* samples in 30 ms at 16 kHz */
#define CLOSING_FRAMES 10   /* 300 ms of silence */
#define MAX_WORDS 256

typedef struct { int count; double *pitch; char **text; double threshold; } Model;

typedef struct {
    Model *model;
    short frame[FRAME]; int filled;
    short last; int open, silent, voiced;
    long crossings, samples, first, latest;
    int words[MAX_WORDS], count;
} Session;

typedef struct { char *data; size_t length, size; } Text;

static void append(Text *t, const char *s) {
    size_t n = strlen(s);
    if (t->length + n + 1 > t->size) {
        t->size = (t->length + n + 1) * 2;
        t->data = realloc(t->data, t->size);
    }
    memcpy(t->data + t->length, s, n + 1);
    t->length += n;
}

static char *read_text(const char *path) {
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    Text t = {0};
    char buffer[4096];
    size_t n;
    append(&t, "");
    while ((n = fread(buffer, 1, sizeof buffer - 1, file)) > 0) { buffer[n] = 0; append(&t, buffer); }
    fclose(file);
    return t.data;
}

static void add(Model *model, double pitch, const char *text) {
    model->pitch = realloc(model->pitch, sizeof(double) * (model->count + 1));
    model->text = realloc(model->text, sizeof(char *) * (model->count + 1));
    model->pitch[model->count] = pitch;
    model->text[model->count++] = strdup(text);
}

static double level_db(const short *s, int n) {
    double energy = 0;
    for (int i = 0; i < n; i++) energy += (s[i] / 32768.0) * (s[i] / 32768.0);
    return 10 * log10(energy / n + 1e-12);
}

/* Half the crossings per second between a stretch's first and last zero crossing. */
static double pitch(Session *s) {
    return s->crossings > 1 ? (s->crossings - 1) / 2.0 / ((s->latest - s->first) / 16000.0) : 0;
}

static int nearest(const double *pitches, int count, double pitch) {
    int best = 0;
    for (int i = 1; i < count; i++) if (fabs(pitches[i] - pitch) < fabs(pitches[best] - pitch)) best = i;
    return best;
}

static void words_json(Text *t, Session *s, const int *words, int count) {
    append(t, "[");
    for (int i = 0; i < count; i++) {
        append(t, i ? ",{\"text\":\"" : "{\"text\":\"");
        append(t, s->model->text[words[i]]);
        append(t, "\"}");
    }
    append(t, "]");
}

/* Ends the voiced stretch under way, adding its word to the open ones. */
static void end_stretch(Session *s) {
    if (!s->voiced) return;
    s->voiced = 0;
    if (s->count < MAX_WORDS) s->words[s->count++] = nearest(s->model->pitch, s->model->count, pitch(s));
}

static void commit(Session *s, Text *events) {
    if (s->count) {
        append(events, events->length > 1 ? ",{\"type\":\"commit\",\"words\":" : "{\"type\":\"commit\",\"words\":");
        words_json(events, s, s->words, s->count);
        append(events, "}");
    }
    s->open = 0; s->count = 0; s->silent = 0;
}

static void frame(Session *s, Text *events) {
    if (level_db(s->frame, FRAME) >= s->model->threshold) {
        if (!s->voiced) { s->voiced = 1; s->crossings = 0; s->samples = 0; s->last = s->frame[0]; }
        for (int i = 0; i < FRAME; i++) {
            if ((s->frame[i] >= 0) != (s->last >= 0)) {
                if (!s->crossings++) s->first = s->samples + i;
                s->latest = s->samples + i;
            }
            s->last = s->frame[i];
        }
        s->samples += FRAME; s->open = 1; s->silent = 0;
    } else if (s->open) {
        end_stretch(s);
        if (++s->silent >= CLOSING_FRAMES) commit(s, events);
    }
}

static jstring finish_events(JNIEnv *env, Session *s, Text *events) {
    if (s->open) {
        int tail = -1;
        if (s->voiced) tail = nearest(s->model->pitch, s->model->count, pitch(s));
        append(events, events->length > 1 ? ",{\"type\":\"partial\",\"open\":" : "{\"type\":\"partial\",\"open\":");
        words_json(events, s, s->words, s->count);
        append(events, ",\"tail\":");
        words_json(events, s, &tail, tail < 0 ? 0 : 1);
        append(events, "}");
    }
    append(events, "]");
    jstring result = (*env)->NewStringUTF(env, events->data);
    free(events->data);
    return result;
}

JNIEXPORT void JNICALL Java_com_fenrito_persiandictation_Engine_init(JNIEnv *env, jclass type, jstring dir) {}

JNIEXPORT jlong JNICALL Java_com_fenrito_persiandictation_Engine_load(JNIEnv *env, jclass type, jstring model_file, jstring vad_file) {
    const char *model_path = (*env)->GetStringUTFChars(env, model_file, NULL);
    const char *vad_path = (*env)->GetStringUTFChars(env, vad_file, NULL);
    char *text = read_text(model_path), *vad = read_text(vad_path);
    (*env)->ReleaseStringUTFChars(env, model_file, model_path);
    (*env)->ReleaseStringUTFChars(env, vad_file, vad_path);
    Model *model = NULL;
    if (text && vad) {
        model = calloc(1, sizeof(Model));
        model->threshold = -40;
        char *save_vad, *line_vad = strtok_r(vad, "\n", &save_vad);
        while (line_vad && sscanf(line_vad, "%lf", &model->threshold) != 1) line_vad = strtok_r(NULL, "\n", &save_vad);
        char *save, *line = strtok_r(text, "\n", &save);
        for (; line; line = strtok_r(NULL, "\n", &save)) {
            double pitch; char word[256];
            if (sscanf(line, "%lf %255s", &pitch, word) != 2) continue;
            add(model, pitch, word);
        }
        if (!model->count) { free(model); model = NULL; }
    }
    free(text); free(vad);
    return (jlong) (intptr_t) model;
}

JNIEXPORT jlong JNICALL Java_com_fenrito_persiandictation_Engine_sessionNew(JNIEnv *env, jclass type, jlong recognizer,
        jstring languages, jstring language, jint sampleRate, jboolean entropy) {
    if (!recognizer) return 0;
    Session *s = calloc(1, sizeof(Session));
    s->model = (Model *) (intptr_t) recognizer;
    return (jlong) (intptr_t) s;
}

JNIEXPORT jstring JNICALL Java_com_fenrito_persiandictation_Engine_push(JNIEnv *env, jclass type, jlong session,
        jbyteArray pcm, jint offset, jint length) {
    Session *s = (Session *) (intptr_t) session;
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    Text events = {0};
    append(&events, "[");
    for (int i = 0; i + 1 < length; i += 2) {
        s->frame[s->filled++] = (short) ((bytes[offset + i] & 0xff) | (bytes[offset + i + 1] << 8));
        if (s->filled == FRAME) { frame(s, &events); s->filled = 0; }
    }
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    return finish_events(env, s, &events);
}

JNIEXPORT jstring JNICALL Java_com_fenrito_persiandictation_Engine_finish(JNIEnv *env, jclass type, jlong session) {
    Session *s = (Session *) (intptr_t) session;
    Text events = {0};
    append(&events, "[");
    end_stretch(s);
    commit(s, &events);
    return finish_events(env, s, &events);
}

JNIEXPORT void JNICALL Java_com_fenrito_persiandictation_Engine_sessionFree(JNIEnv *env, jclass type, jlong session) {
    free((void *) (intptr_t) session);
}

JNIEXPORT void JNICALL Java_com_fenrito_persiandictation_Engine_free(JNIEnv *env, jclass type, jlong recognizer) {
    Model *model = (Model *) (intptr_t) recognizer;
    if (!model) return;
    for (int i = 0; i < model->count; i++) free(model->text[i]);
    free(model->text); free(model->pitch); free(model);
}

/* Language identification: the same Model, with the codes as its words. */
JNIEXPORT jlong JNICALL Java_com_fenrito_persiandictation_Engine_lidLoad(JNIEnv *env, jclass type, jbyteArray bytes) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *text = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) text);
    text[n] = 0;
    Model *model = calloc(1, sizeof(Model));
    char *save, *line = strtok_r(text, "\n", &save);
    for (; line; line = strtok_r(NULL, "\n", &save)) {
        double pitch; char code[64];
        if (sscanf(line, "%63s %lf", code, &pitch) != 2) continue;
        add(model, pitch, code);
    }
    free(text);
    if (!model->count) { free(model); return 0; }
    return (jlong) (intptr_t) model;
}

JNIEXPORT jobjectArray JNICALL Java_com_fenrito_persiandictation_Engine_lidLanguages(JNIEnv *env, jclass type, jlong handle) {
    Model *model = (Model *) (intptr_t) handle;
    jobjectArray codes = (*env)->NewObjectArray(env, model->count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < model->count; i++)
        (*env)->SetObjectArrayElement(env, codes, i, (*env)->NewStringUTF(env, model->text[i]));
    return codes;
}

JNIEXPORT jboolean JNICALL Java_com_fenrito_persiandictation_Engine_lidPredict(JNIEnv *env, jclass type, jlong handle,
        jbyteArray pcm, jint offset, jint length, jboolean oneShot, jfloatArray out) {
    Model *model = (Model *) (intptr_t) handle;
    if (!model || (*env)->GetArrayLength(env, out) < model->count) return JNI_FALSE;
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    short frame[FRAME], last = 0;
    long crossings = 0, samples = 0;
    for (int start = 0; start + FRAME * 2 <= length; start += FRAME * 2) {
        for (int i = 0; i < FRAME; i++)
            frame[i] = (short) ((bytes[offset + start + 2 * i] & 0xff) | (bytes[offset + start + 2 * i + 1] << 8));
        if (level_db(frame, FRAME) < -50) continue;
        for (int i = 0; i < FRAME; i++) { if ((frame[i] >= 0) != (last >= 0)) crossings++; last = frame[i]; }
        samples += FRAME;
    }
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    double pitch = samples ? crossings / 2.0 / (samples / 16000.0) : 0, sum = 0;
    double weights[model->count];
    float scores[model->count];
    for (int i = 0; i < model->count; i++) sum += weights[i] = exp(-fabs(pitch - model->pitch[i]) / 40.0);
    for (int i = 0; i < model->count; i++) scores[i] = (float) (weights[i] / sum);
    (*env)->SetFloatArrayRegion(env, out, 0, model->count, scores);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_fenrito_persiandictation_Engine_lidFree(JNIEnv *env, jclass type, jlong handle) {
    Java_com_fenrito_persiandictation_Engine_free(env, type, handle);
}

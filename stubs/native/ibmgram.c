/*
 * Stand-in for the native grammar compiler library "ibmgram" that VgCompiler loads, which
 * cannot be had here. It does no acoustic compilation: a compiler turns the BGFData.trio it is
 * handed into one stream made from the trio's own data (header, tokens, pool, spelling offsets
 * and rules, in native byte order), and a builder packages that stream, an entry that records
 * the language and, when given, the messages through the PKGWriter.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <sys/stat.h>

#define VERSION "091123"
#define MAX_HANDLES 64

#define VgOK      0
#define VgIOError 1
#define VgMemoryError 5

typedef struct {
    int used;
    unsigned char *data;  /* compiled stream, kept for niowritePKG */
    size_t len;
} CompilerSlot;

typedef struct {
    int used;
    char language[64];
} BuilderSlot;

static CompilerSlot compilers[MAX_HANDLES];
static BuilderSlot builders[MAX_HANDLES];
static int debug = 0;

/* Traces through VgCompiler.traceC, or itraceC when an instance is given. */
static void trace(JNIEnv *env, jobject self, const char *method, const char *text)
{
    jclass cls = (*env)->FindClass(env, "com/ibm/speech/grammar/VgCompiler");
    jstring jcls = (*env)->NewStringUTF(env, "ibmgram");
    jstring jmethod = (*env)->NewStringUTF(env, method);
    jstring jtext = (*env)->NewStringUTF(env, text);
    if (NULL == self) {
        jmethodID mid = (*env)->GetStaticMethodID(env, cls, "traceC",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, cls, mid, jcls, jmethod, jtext);
    } else {
        jmethodID mid = (*env)->GetMethodID(env, cls, "itraceC",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, self, mid, jcls, jmethod, jtext);
    }
}

static void setMessages(JNIEnv *env, jobject self, const char *text)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "setMessages", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, mid, (*env)->NewStringUTF(env, text));
}

/* A java.nio.ByteBuffer wrapping a new Java array with a copy of the bytes. */
static jobject wrap(JNIEnv *env, const void *data, size_t len)
{
    jbyteArray array = (*env)->NewByteArray(env, (jsize) len);
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "wrap", "([B)Ljava/nio/ByteBuffer;");
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) data);
    return (*env)->CallStaticObjectMethod(env, cls, mid, array);
}

static jarray field(JNIEnv *env, jobject trio, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, trio);
    return (jarray) (*env)->GetObjectField(env, trio, (*env)->GetFieldID(env, cls, name, sig));
}

/* Appends the array's elements to the stream; a null array adds nothing. */
static void append(JNIEnv *env, jarray array, size_t elemSize, unsigned char **out, size_t *len)
{
    if (NULL == array)
        return;
    size_t n = (size_t) (*env)->GetArrayLength(env, array) * elemSize;
    *out = realloc(*out, *len + n + 1);
    void *elems = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
    memcpy(*out + *len, elems, n);
    (*env)->ReleasePrimitiveArrayCritical(env, array, elems, JNI_ABORT);
    *len += n;
}

/* Takes the first free slot; its handle is its index plus one, and 0 means none is free. */
static int newHandle(void *slots, size_t slotSize)
{
    for (int i = 0; i < MAX_HANDLES; i++) {
        int *used = (int *) ((char *) slots + i * slotSize);
        if (!*used) {
            *used = 1;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_speech_grammar_VgCompiler_version(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_grammar_VgCompiler_init(JNIEnv *env, jclass cls)
{
    memset(compilers, 0, sizeof compilers);
    memset(builders, 0, sizeof builders);
}

JNIEXPORT void JNICALL Java_com_ibm_speech_grammar_VgCompiler_setDebug(JNIEnv *env, jclass cls, jboolean on)
{
    debug = on;
    if (debug)
        trace(env, NULL, "setDebug", "native tracing on, version " VERSION);
}

JNIEXPORT jint JNICALL Java_com_ibm_speech_grammar_VgCompiler_niocreateCompiler(JNIEnv *env, jobject self)
{
    return newHandle(compilers, sizeof(CompilerSlot));
}

JNIEXPORT jint JNICALL Java_com_ibm_speech_grammar_VgCompiler_niocompile3(JNIEnv *env, jobject self,
    jint compiler, jobject trio, jint options, jobject channel, jint zOffset)
{
    if (compiler < 1 || compiler > MAX_HANDLES || !compilers[compiler - 1].used)
        return VgMemoryError;
    CompilerSlot *c = &compilers[compiler - 1];
    unsigned char *out = NULL;
    size_t len = 0;
    append(env, field(env, trio, "header", "[I"), sizeof(jint), &out, &len);
    append(env, field(env, trio, "tokens", "[I"), sizeof(jint), &out, &len);
    append(env, field(env, trio, "pool", "[B"), 1, &out, &len);
    append(env, field(env, trio, "SpellingOffsets", "[I"), sizeof(jint), &out, &len);
    append(env, field(env, trio, "Rules2", "[I"), sizeof(jint), &out, &len);
    append(env, field(env, trio, "RulesTmp", "[I"), sizeof(jint), &out, &len);
    append(env, field(env, trio, "startRule", "[I"), sizeof(jint), &out, &len);
    if (debug) {
        char text[96];
        snprintf(text, sizeof text, "compiled %zu bytes, options 0x%x", len, (unsigned) options);
        trace(env, self, "niocompile3", text);
    }

    if (NULL == channel) {
        free(c->data);
        c->data = out;
        c->len = len;
        return VgOK;
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "writeToChannel",
        "(Ljava/nio/channels/WritableByteChannel;Ljava/nio/ByteBuffer;)I");
    jint written = (*env)->CallIntMethod(env, self, mid, channel, wrap(env, out, len));
    free(out);
    return ((size_t) written == len) ? VgOK : VgIOError;
}

JNIEXPORT void JNICALL Java_com_ibm_speech_grammar_VgCompiler_nioreleaseCompiler(JNIEnv *env, jobject self, jint compiler)
{
    if (compiler < 1 || compiler > MAX_HANDLES)
        return;
    free(compilers[compiler - 1].data);
    memset(&compilers[compiler - 1], 0, sizeof(CompilerSlot));
}

JNIEXPORT jint JNICALL Java_com_ibm_speech_grammar_VgCompiler_niosetBuilderSpchRoot(JNIEnv *env, jobject self, jstring root)
{
    return VgOK;
}

JNIEXPORT jint JNICALL Java_com_ibm_speech_grammar_VgCompiler_niocreateBuilder(JNIEnv *env, jobject self,
    jstring taskId, jstring speechRoot, jstring language, jint traceLevel, jstring sessionName, jobject writable)
{
    const char *root = (*env)->GetStringUTFChars(env, speechRoot, NULL);
    struct stat st;
    int isDir = (0 == stat(root, &st) && S_ISDIR(st.st_mode));
    char text[512];
    snprintf(text, sizeof text, "Speech root '%s' is not a directory", root);
    (*env)->ReleaseStringUTFChars(env, speechRoot, root);
    if (!isDir) {
        setMessages(env, self, text);
        return VgIOError;
    }

    int builder = newHandle(builders, sizeof(BuilderSlot));
    if (0 == builder)
        return VgMemoryError;
    const char *lang = (NULL == language) ? "NULL" : (*env)->GetStringUTFChars(env, language, NULL);
    snprintf(builders[builder - 1].language, sizeof builders[0].language, "%s", lang);
    if (NULL != language)
        (*env)->ReleaseStringUTFChars(env, language, lang);
    if (traceLevel >= 3) {
        snprintf(text, sizeof text, "created builder %d for language %s", builder, builders[builder - 1].language);
        trace(env, self, "niocreateBuilder", text);
    }

    jclass cls = (*env)->GetObjectClass(env, writable);
    (*env)->CallVoidMethod(env, writable, (*env)->GetMethodID(env, cls, "setBuilder", "(I)V"), builder);
    return VgOK;
}

JNIEXPORT jint JNICALL Java_com_ibm_speech_grammar_VgCompiler_niowritePKG(JNIEnv *env, jobject self,
    jint builder, jint compiler, jobject trio, jboolean storeScript, jobject writer, jbyteArray msgBytes,
    jint traceLevel, jstring sessionName)
{
    if (builder < 1 || builder > MAX_HANDLES || !builders[builder - 1].used
        || compiler < 1 || compiler > MAX_HANDLES || NULL == compilers[compiler - 1].data)
        return VgMemoryError;
    CompilerSlot *c = &compilers[compiler - 1];
    const char *language = builders[builder - 1].language;

    jclass cls = (*env)->GetObjectClass(env, writer);
    jmethodID addFile = (*env)->GetMethodID(env, cls, "addFile", "(Ljava/lang/String;Ljava/nio/ByteBuffer;)V");
    /* a leafgraph package stores the grammar as "fsm", a stack package as "fsg" */
    (*env)->CallVoidMethod(env, writer, addFile, (*env)->NewStringUTF(env, storeScript ? "fsm" : "fsg"),
                           wrap(env, c->data, c->len));
    (*env)->CallVoidMethod(env, writer, addFile, (*env)->NewStringUTF(env, "lang"),
                           wrap(env, language, strlen(language) + 1));
    if (NULL != msgBytes) {
        jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
        jobject msg = (*env)->CallStaticObjectMethod(env, bb,
            (*env)->GetStaticMethodID(env, bb, "wrap", "([B)Ljava/nio/ByteBuffer;"), msgBytes);
        (*env)->CallVoidMethod(env, writer, addFile, (*env)->NewStringUTF(env, "msg"), msg);
    }
    (*env)->CallVoidMethod(env, writer, (*env)->GetMethodID(env, cls, "write", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        setMessages(env, self, "Error writing the package");
        return VgIOError;
    }
    if (traceLevel >= 3) {
        char text[128];
        snprintf(text, sizeof text, "wrote package of %zu grammar bytes, language %s", c->len, language);
        trace(env, self, "niowritePKG", text);
    }
    return VgOK;
}

JNIEXPORT void JNICALL Java_com_ibm_speech_grammar_VgCompiler_nioreleaseBuilder(JNIEnv *env, jclass cls, jint builder)
{
    if (builder >= 1 && builder <= MAX_HANDLES)
        memset(&builders[builder - 1], 0, sizeof(BuilderSlot));
}

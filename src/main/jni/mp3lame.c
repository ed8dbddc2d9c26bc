/*
 * JNI glue between TMSAppsRecordAudioService and the LAME MP3 encoder (libmp3lame).
 * The raw file holds 16-bit mono samples written big-endian by DataOutputStream.writeShort.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define SAMPLES 8192

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_com_zenribex_phonecallrecorder_TMSAppsRecordAudioService_initEncoder(
        JNIEnv *env, jclass cls, jint inChannels, jint inSampleRate, jint inBitrate,
        jint outSampleRate, jint outChannels, jint quality) {
    lame = lame_init();
    lame_set_num_channels(lame, inChannels);
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_brate(lame, inBitrate);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_mode(lame, outChannels == 1 ? MONO : JOINT_STEREO);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_zenribex_phonecallrecorder_TMSAppsRecordAudioService_encodeFile(
        JNIEnv *env, jclass cls, jstring inputPath, jstring outputPath) {
    const char *in_path = (*env)->GetStringUTFChars(env, inputPath, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, outputPath, NULL);
    FILE *in = fopen(in_path, "rb");
    FILE *out = fopen(out_path, "wb");
    int result = -1;
    if (in != NULL && out != NULL) {
        unsigned char raw[SAMPLES * 2];
        short pcm[SAMPLES];
        unsigned char mp3[SAMPLES * 5 / 4 + 7200];
        size_t bytes;
        int written;
        while ((bytes = fread(raw, 1, sizeof(raw), in)) > 0) {
            int samples = (int) (bytes / 2);
            for (int i = 0; i < samples; i++) {
                pcm[i] = (short) ((raw[2 * i] << 8) | raw[2 * i + 1]);
            }
            written = lame_encode_buffer(lame, pcm, pcm, samples, mp3, sizeof(mp3));
            if (written > 0) {
                fwrite(mp3, 1, written, out);
            }
        }
        written = lame_encode_flush(lame, mp3, sizeof(mp3));
        if (written > 0) {
            fwrite(mp3, 1, written, out);
        }
        result = 0;
    }
    if (in != NULL) {
        fclose(in);
    }
    if (out != NULL) {
        fclose(out);
    }
    (*env)->ReleaseStringUTFChars(env, inputPath, in_path);
    (*env)->ReleaseStringUTFChars(env, outputPath, out_path);
    return result;
}

JNIEXPORT void JNICALL Java_com_zenribex_phonecallrecorder_TMSAppsRecordAudioService_destroyEncoder(
        JNIEnv *env, jclass cls) {
    lame_close(lame);
    lame = NULL;
}

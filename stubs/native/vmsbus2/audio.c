/*
 * Stand-in for the audio part of the native library vmsbus2 (replacement, not the original):
 * the natives of com.ixvatro.HCAudioRecord and com.ixvatro.HCAudioPlayer.
 * Voice is AMR-NB in the "#!AMR\n" storage format, coded by Debian's opencore-amrnb.
 * Java gives the threads (CreateThreadRun), the microphone (CreatePcmRecord...) and the PCM sink (CreatePcmPlayer...).
 */
#include "core.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>
#include "audio.h"

#define FRAME 160           /* samples per 20 ms frame at 8 kHz */
#define BLOCK (10 * FRAME)  /* samples written to the sink at a time */
#define SINK_BYTES 8000     /* AudioTrack buffer asked for */
#define LEAD (SINK_BYTES / 2)  /* samples the writer may run ahead of playback */

static const char AMR_HDR[] = "#!AMR\n";
/* storage-format frame size (TOC byte included) per frame type */
static const int AMR_SIZE[16] = {13, 14, 16, 18, 20, 21, 27, 32, 6, 7, 6, 6, 1, 1, 1, 1};

static int amr_frames(const unsigned char *d, int len)
{
	int n = 0, pos = 6;
	if (!d || len < 6 || memcmp(d, AMR_HDR, 6))
		return 0;
	while (pos < len && pos + AMR_SIZE[(d[pos] >> 3) & 15] <= len) {
		pos += AMR_SIZE[(d[pos] >> 3) & 15];
		n++;
	}
	return n;
}

int amr_play_seconds(const unsigned char *data, int len)
{
	return (amr_frames(data, len) + 49) / 50;
}

/* Calls an int or void Java method of o; -1 with the exception left pending when it throws. */
static jint call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
	jint r = 0;
	va_list ap;
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	if (!m)
		return -1;
	va_start(ap, sig);
	if (sig[strlen(sig) - 1] == 'V')
		(*env)->CallVoidMethodV(env, o, m, ap);
	else
		r = (*env)->CallIntMethodV(env, o, m, ap);
	va_end(ap);
	return (*env)->ExceptionCheck(env) ? -1 : r;
}

/* A Java thread must not end on an exception thrown by a callback: report and clear it. */
static void clear_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* ---------------- HCAudioRecord ---------------- */

static pthread_mutex_t r_mx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t r_cv = PTHREAD_COND_INITIALIZER;
static void *r_enc;          /* encoder made by startRecord, taken by encodeData */
static int r_mode, r_running, r_active, r_last, r_done, r_dispose, r_hdr;
static float r_gain;
static short *r_pcm;         /* PCM waiting to be encoded */
static int r_len, r_cap;

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioRecord_startRecord(JNIEnv *env, jobject thiz, jint format, jfloat gain)
{
	int i;
	pthread_mutex_lock(&r_mx);
	r_dispose = 1;  /* a previous encoder thread still alive ends first */
	pthread_cond_broadcast(&r_cv);
	for (i = 0; r_running && i < 50; i++) {
		pthread_mutex_unlock(&r_mx);
		usleep(20000);
		pthread_mutex_lock(&r_mx);
	}
	if (r_enc)
		Encoder_Interface_exit(r_enc);
	r_enc = Encoder_Interface_init(0);
	r_mode = format < MR475 || format > MR122 ? MR122 : format;
	r_gain = gain;
	r_len = r_last = r_done = r_dispose = 0;
	r_hdr = r_active = 1;
	pthread_mutex_unlock(&r_mx);
	if (call(env, thiz, "CreatePcmRecord", "(IIII)I", 8000, 1, 16, 20 * FRAME) != 1)
		return JNI_FALSE;
	if (call(env, thiz, "CreateThreadRun", "()V") < 0)
		return JNI_FALSE;
	call(env, thiz, "StartPcmRecord", "()I");  /* its result is read before the recorder starts */
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ixvatro_HCAudioRecord_addDataToEncodeBuffer(JNIEnv *env, jobject thiz, jbyteArray data)
{
	jsize i, n;
	jbyte *b;
	if (!data)
		return;
	n = (*env)->GetArrayLength(env, data);
	b = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&r_mx);
	if (r_active && !r_last) {
		if (r_len + n / 2 > r_cap) {
			r_cap = (r_len + n / 2) * 2;
			r_pcm = realloc(r_pcm, r_cap * sizeof(short));
		}
		for (i = 0; i + 1 < n; i += 2) {  /* 16-bit little-endian samples, scaled by the gain */
			float s = (short)((b[i] & 0xff) | b[i + 1] << 8) * r_gain;
			r_pcm[r_len++] = s > 32767 ? 32767 : s < -32768 ? -32768 : (short)s;
		}
		pthread_cond_broadcast(&r_cv);
	}
	pthread_mutex_unlock(&r_mx);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

/* Encoder loop on the Java thread from CreateThreadRun: hands each batch of frames to
 * callbackAchieveRecordData, the tail with endflag 1 after distributeLastData; returns at recordDispose. */
JNIEXPORT void JNICALL Java_com_ixvatro_HCAudioRecord_encodeData(JNIEnv *env, jobject thiz)
{
	void *enc;
	pthread_mutex_lock(&r_mx);
	enc = r_enc;
	r_enc = NULL;
	if (!enc) {
		pthread_mutex_unlock(&r_mx);
		return;
	}
	r_running++;
	while (!r_dispose) {
		int last = r_last && !r_done, nfr, i, olen = 0, mode = r_mode;
		short *pcm;
		unsigned char *out;
		jbyteArray a;
		if (r_len < FRAME && !last) {
			pthread_cond_wait(&r_cv, &r_mx);
			continue;
		}
		nfr = (r_len + (last ? FRAME - 1 : 0)) / FRAME;  /* the last partial frame is padded with silence */
		pcm = calloc(nfr * FRAME + 1, sizeof(short));
		out = malloc(6 + nfr * 32);
		i = r_len < nfr * FRAME ? r_len : nfr * FRAME;
		memcpy(pcm, r_pcm, i * sizeof(short));
		memmove(r_pcm, r_pcm + i, (r_len - i) * sizeof(short));
		r_len -= i;
		if (r_hdr) {
			memcpy(out, AMR_HDR, 6);
			olen = 6;
			r_hdr = 0;
		}
		pthread_mutex_unlock(&r_mx);
		for (i = 0; i < nfr; i++)
			olen += Encoder_Interface_Encode(enc, mode, pcm + i * FRAME, out + olen, 0);
		a = (*env)->NewByteArray(env, olen);
		(*env)->SetByteArrayRegion(env, a, 0, olen, (jbyte *)out);
		call(env, thiz, "callbackAchieveRecordData", "([BI)V", a, last);
		clear_exception(env);
		(*env)->DeleteLocalRef(env, a);
		free(pcm);
		free(out);
		pthread_mutex_lock(&r_mx);
		if (last)
			r_done = 1;
	}
	r_running--;
	pthread_mutex_unlock(&r_mx);
	Encoder_Interface_exit(enc);
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioRecord_stopRecord(JNIEnv *env, jobject thiz)
{
	int active;
	pthread_mutex_lock(&r_mx);
	active = r_active && !r_last;
	pthread_mutex_unlock(&r_mx);
	return active && call(env, thiz, "StopPcmRecord", "()I") >= 0;
}

JNIEXPORT void JNICALL Java_com_ixvatro_HCAudioRecord_notificationBeginInterruption(JNIEnv *env, jobject thiz)
{
	Java_com_ixvatro_HCAudioRecord_stopRecord(env, thiz);
}

JNIEXPORT void JNICALL Java_com_ixvatro_HCAudioRecord_distributeLastData(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&r_mx);
	r_last = 1;
	pthread_cond_broadcast(&r_cv);
	pthread_mutex_unlock(&r_mx);
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioRecord_canStopRecord(JNIEnv *env, jobject thiz)
{
	int done;
	pthread_mutex_lock(&r_mx);
	done = r_done;
	pthread_mutex_unlock(&r_mx);
	return done ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixvatro_HCAudioRecord_recordDispose(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&r_mx);
	r_active = 0;
	r_dispose = 1;
	pthread_cond_broadcast(&r_cv);
	pthread_mutex_unlock(&r_mx);
}

/* ---------------- HCAudioPlayer ---------------- */

static pthread_mutex_t p_mx = PTHREAD_MUTEX_INITIALIZER;
static int p_state = 2;       /* 0 playing, 1 paused, 2 stopped, 3 error */
static int p_gen = 1;         /* playback session, bumped at each start and stop */
static int p_end;             /* session whose sound has all been played, waiting for PcmPlayerStop */
static int p_stream = 3;      /* AudioManager stream type from setCategory */
static char p_path[1024];
static unsigned char *p_data; /* prepared file, taken by decodeData */
static int p_len;

static double now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

/* Paces the writer by the play clock (kept in samples, still while paused): waits until at most
 * lead written samples are unplayed. 0 when the session was stopped meanwhile. */
static int p_wait(int my, double *clk, double *last, long written, long lead)
{
	int ok;
	pthread_mutex_lock(&p_mx);
	for (;;) {
		double t = now_ms();
		if (p_state == 0 && (*clk += (t - *last) * 8) > written)
			*clk = written;
		*last = t;
		if (p_gen != my || p_state > 1) {
			ok = 0;
			break;
		}
		if (p_state == 0 && written - *clk <= lead) {
			ok = 1;
			break;
		}
		pthread_mutex_unlock(&p_mx);
		usleep(20000);
		pthread_mutex_lock(&p_mx);
	}
	pthread_mutex_unlock(&p_mx);
	return ok;
}

/* The end of playback goes to the main thread through the library's event queue (StartNet.processNetEvent),
 * whose notificationAddData calls PcmPlayerStop, as the AudioTrack's periodic notification there does. */
static void p_post_end(void)
{
	post_call(T_PLAYER, "notificationAddData", "(I)V", 0);
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioPlayer_setCategory(JNIEnv *env, jclass cls, jint type, jint mix)
{
	pthread_mutex_lock(&p_mx);
	p_stream = type;
	pthread_mutex_unlock(&p_mx);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioPlayer_setFilePath(JNIEnv *env, jobject thiz, jstring path)
{
	const char *s;
	core_keep(env, T_PLAYER, thiz);
	if (!path)
		return JNI_FALSE;
	s = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(p_path, sizeof p_path, "%s", s);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return access(p_path, R_OK) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioPlayer_setVolume(JNIEnv *env, jobject thiz, jfloat vol)
{
	return call(env, thiz, "PcmPlayerSetVolume", "(FF)I", (double)vol, (double)vol) == 1;
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioPlayer_prepareToPlay(JNIEnv *env, jobject thiz)
{
	FILE *f = fopen(p_path, "rb");
	unsigned char *d = NULL;
	long len = 0;
	core_keep(env, T_PLAYER, thiz);
	if (f) {
		fseek(f, 0, SEEK_END);
		len = ftell(f);
		rewind(f);
		d = malloc(len > 0 ? len : 1);
		if (len < 0 || fread(d, 1, len, f) != (size_t)len)
			len = 0;
		fclose(f);
	}
	if (!amr_frames(d, len)) {
		free(d);
		d = NULL;
	}
	pthread_mutex_lock(&p_mx);
	free(p_data);
	p_data = d;
	p_len = len;
	pthread_mutex_unlock(&p_mx);
	return d != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioPlayer_play(JNIEnv *env, jobject thiz)
{
	int st, have, end;
	core_keep(env, T_PLAYER, thiz);
	pthread_mutex_lock(&p_mx);
	st = p_state;
	have = p_data != NULL;
	pthread_mutex_unlock(&p_mx);
	if (st == 0)
		return JNI_TRUE;
	if (st == 1) {  /* resume: PcmPlayerPlay calls notificationAddData first */
		call(env, thiz, "PcmPlayerPlay", "()I");
		pthread_mutex_lock(&p_mx);
		if (p_state == 1)
			p_state = 0;
		end = p_end && p_end == p_gen;
		pthread_mutex_unlock(&p_mx);
		if (end)
			p_post_end();
		return JNI_TRUE;
	}
	if (!have || call(env, thiz, "CreatePcmPlayer", "(IIIIII)I", p_stream, 8000, 1, 16, SINK_BYTES, 1) != 1) {
		pthread_mutex_lock(&p_mx);
		p_state = 3;
		pthread_mutex_unlock(&p_mx);
		if (!have && !(*env)->ExceptionCheck(env))  /* nothing to play: the caller's row is told it stopped */
			call(env, thiz, "PcmPlayerStop", "()I");
		return JNI_FALSE;
	}
	pthread_mutex_lock(&p_mx);
	p_gen++;
	p_state = 0;
	p_end = 0;
	pthread_mutex_unlock(&p_mx);
	if (call(env, thiz, "CreateThreadRun", "()V") < 0)
		return JNI_FALSE;
	return call(env, thiz, "PcmPlayerPlay", "()I") == 1;
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioPlayer_pause(JNIEnv *env, jobject thiz)
{
	int st;
	pthread_mutex_lock(&p_mx);
	st = p_state;
	pthread_mutex_unlock(&p_mx);
	if (st != 0)
		return JNI_FALSE;
	call(env, thiz, "PcmPlayerPause", "()I");
	pthread_mutex_lock(&p_mx);
	if (p_state == 0)
		p_state = 1;
	pthread_mutex_unlock(&p_mx);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvatro_HCAudioPlayer_stop(JNIEnv *env, jclass cls)
{
	if (!g_obj[T_PLAYER])
		return JNI_FALSE;
	pthread_mutex_lock(&p_mx);
	p_state = 2;
	p_gen++;
	p_end = 0;
	free(p_data);
	p_data = NULL;
	pthread_mutex_unlock(&p_mx);
	return call(env, g_obj[T_PLAYER], "PcmPlayerStop", "()I") >= 0;
}

JNIEXPORT jint JNICALL Java_com_ixvatro_HCAudioPlayer_getPlayerState(JNIEnv *env, jclass cls)
{
	int st;
	pthread_mutex_lock(&p_mx);
	st = p_state;
	pthread_mutex_unlock(&p_mx);
	return st;
}

/* Decoder loop on the Java thread from CreateThreadRun: decodes the prepared file and writes the PCM
 * to the sink at the pace it plays; returns at the end (after asking for the stop) or when stopped. */
JNIEXPORT void JNICALL Java_com_ixvatro_HCAudioPlayer_decodeData(JNIEnv *env, jobject thiz)
{
	unsigned char *d;
	int len, pos = 6, n, my, ok = 1;
	long written = 0;
	double clk = 0, last = now_ms();
	short pcm[BLOCK];
	void *dec;
	pthread_mutex_lock(&p_mx);
	d = p_data;
	len = p_len;
	p_data = NULL;
	my = p_gen;
	pthread_mutex_unlock(&p_mx);
	if (!d)
		return;
	dec = Decoder_Interface_init();
	for (;;) {
		jbyteArray a;
		for (n = 0; n < BLOCK && pos < len && pos + AMR_SIZE[(d[pos] >> 3) & 15] <= len; n += FRAME) {
			Decoder_Interface_Decode(dec, d + pos, pcm + n, 0);
			pos += AMR_SIZE[(d[pos] >> 3) & 15];
		}
		if (!(ok = p_wait(my, &clk, &last, written, n ? LEAD : 0)) || !n)
			break;
		a = (*env)->NewByteArray(env, n * 2);
		(*env)->SetByteArrayRegion(env, a, 0, n * 2, (jbyte *)pcm);
		ok = call(env, thiz, "WriteDataToPcmPlayer", "([BI)I", a, n * 2) == 1;  /* 0: Java stopped the track */
		clear_exception(env);
		(*env)->DeleteLocalRef(env, a);
		if (!ok)
			break;
		written += n;
	}
	Decoder_Interface_exit(dec);
	free(d);
	pthread_mutex_lock(&p_mx);
	if (p_gen != my)
		ok = 0;
	else if (ok)
		p_end = my;
	else
		p_state = 2;
	pthread_mutex_unlock(&p_mx);
	if (ok)
		p_post_end();
}

/* AudioTrack's periodic notification, the end queued by decodeData (both main thread) and resume: ends a session whose sound is all played. */
JNIEXPORT void JNICALL Java_com_ixvatro_HCAudioPlayer_notificationAddData(JNIEnv *env, jobject thiz, jint errorcode)
{
	int end;
	pthread_mutex_lock(&p_mx);
	end = p_end && p_end == p_gen && p_state == 0;
	if (end) {
		p_state = 2;
		p_gen++;
		p_end = 0;
	}
	pthread_mutex_unlock(&p_mx);
	if (end)
		call(env, thiz, "PcmPlayerStop", "()I");
}

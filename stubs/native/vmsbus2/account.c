/* Stand-in for libvmsbus2: registration, login and the own account's settings (Register, Login
 * and part of Setting). Own settings live in the store's kv table: account, password, nick, sign,
 * icon (file name under Conversation.callbackDataFilePathFolder()), loc, voice_alert, vib_alert,
 * local_pwd, version, login (the LOGIN line of the last setLogin). */
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

static jstring kv_jstr(JNIEnv *env, const char *key)
{
	char *v = kv_get(key);
	jstring s = jnew(env, v);
	free(v);
	return s;
}

static void kv_jset(JNIEnv *env, const char *key, jstring val)
{
	char *v = jstr(env, val);
	kv_set(key, v);
	free(v);
}

static char *b64_str(const char *s) { return b64_enc(s, s ? strlen(s) : 0); }

/* writes an avatar and keeps its bare name (Java puts CAMERA_PATH in front) */
static void save_icon(const void *p, int n)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	char *name = strf("self%ld%03ld.jpg", (long)tv.tv_sec, (long)tv.tv_usec / 1000), *path = data_path(name);
	if (file_put(path, p, n) == 0) kv_set("icon", name);
	free(name), free(path);
}

/* ---- Register ---- */
JNI(jint, Register, setRegPhoneNum)(JNIEnv *env, jobject thiz, jstring account)
{
	core_keep(env, T_REGISTER, thiz);
	char *a = jstr(env, account);
	kv_set("account", a); /* read back by Setting.getPhoneNum for setRegister */
	int r = net_sendf("REGCODE\t%s", a ? a : "");
	free(a);
	return r;
}

JNI(jint, Register, setRegister)(JNIEnv *env, jobject thiz, jstring account, jstring code, jstring version, jstring token)
{
	core_keep(env, T_REGISTER, thiz);
	char *a = jstr(env, account), *c = jstr(env, code), *v = jstr(env, version), *t = jstr(env, token);
	int r = net_sendf("REGISTER\t%s\t%s\t%s\t%s", a ? a : "", c ? c : "", v ? v : "", t ? t : "");
	if (r < 0) post_call(T_REGISTER, "callbackRegister", "(I)V", 0);
	free(a), free(c), free(v), free(t);
	return r;
}

void on_regcode(char **f, int n)
{
	int len;
	char *text = b64_dec(f[2], &len);
	post_call(T_REGISTER, "callbackRegPhoneNum", "(Ljava/lang/String;)V", text);
	free(text);
}

void on_register(char **f, int n)
{
	int ok = atoi(f[1]) == 1;
	if (ok) kv_set("account", f[2]), kv_set("password", f[3]);
	post_call(T_REGISTER, "callbackRegister", "(I)V", ok ? 1 : 0);
}

/* ---- Login ---- */
JNI(jint, Login, setLogin)(JNIEnv *env, jobject thiz, jstring account, jstring password, jstring version)
{
	core_keep(env, T_LOGIN, thiz);
	char *a = jstr(env, account), *p = jstr(env, password), *v = jstr(env, version);
	char *line = strf("LOGIN\t%s\t%s\t%s", a ? a : "", p ? p : "", v ? v : "");
	kv_set("login", line); /* sent again after each reconnect (login_again) */
	int r = net_sendf("%s", line);
	if (r < 0) post_call(T_LOGIN, "callbackLoginState", "(I)V", 0);
	free(a), free(p), free(v), free(line);
	return r;
}

void login_again(void)
{
	char *line = kv_get("login");
	if (*line) net_sendf("%s", line);
	free(line);
}

/* the server's copy of the profile fills a store that lacks it (a new install of the account) */
void on_login(char **f, int n)
{
	int ok = atoi(f[1]) == 1, len;
	char *cur;
	const char *keys[] = {"nick", "sign"};
	for (int i = 0; ok && i < 2; i++) {
		cur = kv_get(keys[i]);
		if (!*cur && *f[2 + i]) { char *v = b64_dec(f[2 + i], &len); kv_set(keys[i], v); free(v); }
		free(cur);
	}
	cur = kv_get("icon");
	if (ok && !*cur && *f[4]) { void *p = b64_dec(f[4], &len); save_icon(p, len); free(p); }
	free(cur);
	post_call(T_LOGIN, "callbackLoginState", "(I)V", ok ? 1 : 0);
}

JNI(jint, Login, netLogindeactivate)(JNIEnv *env, jobject thiz)
{
	core_keep(env, T_LOGIN, thiz);
	int r = net_sendf("LOGOUT");
	if (r < 0) post_call(T_LOGIN, "netLogindeactivateCallBack", "(I)V", 0);
	return r;
}

void on_logout(char **f, int n)
{
	int r = atoi(f[1]);
	if (r > 0) kv_set("account", ""), kv_set("password", ""), kv_set("login", "");
	post_call(T_LOGIN, "netLogindeactivateCallBack", "(I)V", r);
}

JNI(jint, Login, netCheckUpdateVersion)(JNIEnv *env, jobject thiz, jstring tag)
{
	core_keep(env, T_LOGIN, thiz);
	char *t = jstr(env, tag);
	int r = net_sendf("VERSION\t%s", t ? t : "");
	free(t);
	return r;
}

void on_version(char **f, int n)
{
	if (*f[1]) post_call(T_LOGIN, "netCheckUpdateVersionCallback", "(Ljava/lang/String;)V", f[1]);
}

/* ---- Setting: own account and profile ---- */
JNI(jstring, Setting, getPhoneNum)(JNIEnv *env, jobject thiz) { core_keep(env, T_SETTING, thiz); return kv_jstr(env, "account"); }
JNI(jstring, Setting, getPassword)(JNIEnv *env, jobject thiz) { core_keep(env, T_SETTING, thiz); return kv_jstr(env, "password"); }
JNI(jint, Setting, setPhoneNum)(JNIEnv *env, jobject thiz, jstring s) { kv_jset(env, "account", s); return 1; }
JNI(jint, Setting, setPassword)(JNIEnv *env, jobject thiz, jstring s) { kv_jset(env, "password", s); return 1; }
JNI(jstring, Setting, getSelfNickname)(JNIEnv *env, jobject thiz) { core_keep(env, T_SETTING, thiz); return kv_jstr(env, "nick"); }
JNI(jstring, Setting, getSelfSignature)(JNIEnv *env, jobject thiz) { core_keep(env, T_SETTING, thiz); return kv_jstr(env, "sign"); }
JNI(jstring, Setting, getSelfHeadiconPath)(JNIEnv *env, jobject thiz) { core_keep(env, T_SETTING, thiz); return kv_jstr(env, "icon"); }

/* icon (image bytes) and nickname may each be null; the server's answer brings callbackModifySelfInfo */
JNI(jint, Setting, setModifySelfInfo)(JNIEnv *env, jobject thiz, jbyteArray icon, jstring nick)
{
	core_keep(env, T_SETTING, thiz);
	int len;
	void *p = jbytes(env, icon, &len);
	char *nk = jstr(env, nick), *bi = p ? b64_enc(p, len) : NULL, *bn = nk ? b64_str(nk) : NULL;
	if (p) save_icon(p, len);
	if (nk) kv_set("nick", nk);
	int r = net_sendf("PROFILE%s%s%s%s", bi ? "\ticon\t" : "", bi ? bi : "", bn ? "\tnick\t" : "", bn ? bn : "");
	if (r < 0) post_call(T_SETTING, "callbackModifySelfInfo", "(I)I", 0);
	free(p), free(nk), free(bi), free(bn);
	return r < 0 ? -1 : 1;
}

JNI(jint, Setting, setSelfSignature)(JNIEnv *env, jobject thiz, jstring sign)
{
	core_keep(env, T_SETTING, thiz);
	char *s = jstr(env, sign), *b = b64_str(s);
	kv_set("sign", s);
	int r = net_sendf("PROFILE\tsign\t%s", b);
	if (r < 0) post_call(T_SETTING, "callbackModifySelfInfo", "(I)I", 0);
	free(s), free(b);
	return r < 0 ? -1 : 1;
}

JNI(jint, Setting, setSelfLocation)(JNIEnv *env, jobject thiz, jstring loc)
{
	core_keep(env, T_SETTING, thiz);
	char *s = jstr(env, loc), *b = b64_str(s);
	kv_set("loc", s);
	int r = net_sendf("PROFILE\tloc\t%s", b);
	free(s), free(b);
	return r < 0 ? -1 : 1;
}

/* a location update alone is not a profile edit that a screen waits for */
void on_profile(char **f, int n)
{
	if (strcmp(f[2], "loc")) post_call(T_SETTING, "callbackModifySelfInfo", "(I)I", atoi(f[1]) == 1 ? 1 : 0);
}

/* ---- Setting: device settings ---- */
JNI(jboolean, Setting, getVoiceAlertState)(JNIEnv *env, jclass cls) { return kv_geti("voice_alert", 1) != 0; }
JNI(jboolean, Setting, getVibrationAlertState)(JNIEnv *env, jclass cls) { return kv_geti("vib_alert", 1) != 0; }
JNI(jint, Setting, setOpenVoiceAlert)(JNIEnv *env, jobject thiz) { kv_seti("voice_alert", 1); return 1; }
JNI(jint, Setting, setCloseVoiceAlert)(JNIEnv *env, jobject thiz) { kv_seti("voice_alert", 0); return 1; }
JNI(jint, Setting, setOpenVibrationAlert)(JNIEnv *env, jobject thiz) { kv_seti("vib_alert", 1); return 1; }
JNI(jint, Setting, setCloseVibrationAlert)(JNIEnv *env, jobject thiz) { kv_seti("vib_alert", 0); return 1; }
JNI(jint, Setting, setLocalPassword)(JNIEnv *env, jclass cls, jstring s) { kv_jset(env, "local_pwd", s); return 1; }
JNI(jstring, Setting, getLocalPassword)(JNIEnv *env, jclass cls) { return kv_jstr(env, "local_pwd"); }
JNI(void, Setting, setVersion)(JNIEnv *env, jclass cls, jstring s) { kv_jset(env, "version", s); }
JNI(jstring, Setting, getVersion)(JNIEnv *env, jclass cls) { return kv_jstr(env, "version"); }

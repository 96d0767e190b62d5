/* Stand-in for libvmsbus2: core (see core.h). JNI_OnLoad, callback targets, the event queue
 * handed to Java on the main thread, the device's store and small helpers. */
#include "core.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

JavaVM *g_vm;
jobject g_obj[T_N];
jclass g_prefCls, g_settingCls, g_convCls;

static jclass find(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, name), g = NULL;
	if (c) g = (*env)->NewGlobalRef(env, c);
	else (*env)->ExceptionClear(env);
	return g;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	g_prefCls = find(env, "com/ixvatro/miyin/base/MiyinPreference");
	g_settingCls = find(env, "com/ixvatro/Setting");
	g_convCls = find(env, "com/ixvatro/Conversation");
	return JNI_VERSION_1_6;
}

JNIEnv *core_env(void)
{
	JNIEnv *env;
	if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		(*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
	return env;
}

void core_keep(JNIEnv *env, int target, jobject obj)
{
	if (!obj || (g_obj[target] && (*env)->IsSameObject(env, g_obj[target], obj))) return;
	jobject old = g_obj[target];
	g_obj[target] = (*env)->NewGlobalRef(env, obj);
	if (old) (*env)->DeleteGlobalRef(env, old);
}

JNI(void, Session, setContactionCallback)(JNIEnv *env, jobject thiz) { core_keep(env, T_SESSION, thiz); }
JNI(jint, Conversation, setConversationCallback)(JNIEnv *env, jobject thiz) { core_keep(env, T_CONVERSATION, thiz); return 1; }
JNI(void, Contaction, setContactionCallback)(JNIEnv *env, jobject thiz) { core_keep(env, T_CONTACTION, thiz); }

/* ---- event queue: filled by any thread, drained by processNetEvent on the main thread ---- */
#define MAXARGS 8
typedef struct { char t; jvalue v; char *s; int *a, n; } evarg;
typedef struct event {
	struct event *next;
	int target, nargs;
	const char *name, *sig;
	evarg arg[MAXARGS];
} event;
static event *head, **tail = &head;
static int wake_pending;
static pthread_mutex_t q_mu = PTHREAD_MUTEX_INITIALIZER;

void post_call(int target, const char *name, const char *sig, ...)
{
	event *e = calloc(1, sizeof *e);
	va_list ap;
	const char *p = sig + 1;
	e->target = target, e->name = name, e->sig = sig;
	va_start(ap, sig);
	for (; *p != ')' && e->nargs < MAXARGS; p++) {
		evarg *a = &e->arg[e->nargs++];
		a->t = *p;
		if (*p == 'L') {
			const char *s = va_arg(ap, const char *);
			a->s = s ? strdup(s) : NULL;
			p = strchr(p, ';');
		} else if (*p == '[') {
			const int *v = va_arg(ap, const int *);
			a->n = va_arg(ap, int);
			a->a = malloc(sizeof(int) * (a->n + 1));
			if (a->n) memcpy(a->a, v, sizeof(int) * a->n);
			p++; /* only [I */
		} else if (*p == 'J') a->v.j = va_arg(ap, long long);
		else if (*p == 'D') a->v.d = va_arg(ap, double);
		else if (*p == 'F') a->v.f = (float)va_arg(ap, double);
		else if (*p == 'Z') a->v.z = (jboolean)va_arg(ap, int);
		else a->v.i = va_arg(ap, int);
	}
	va_end(ap);
	pthread_mutex_lock(&q_mu);
	*tail = e, tail = &e->next;
	pthread_mutex_unlock(&q_mu);
	core_wake();
}

void core_wake(void)
{
	pthread_mutex_lock(&q_mu);
	int need = head && !wake_pending && g_obj[T_STARTNET];
	if (need) wake_pending = 1;
	pthread_mutex_unlock(&q_mu);
	if (!need) return;
	JNIEnv *env = core_env();
	jclass c = (*env)->GetObjectClass(env, g_obj[T_STARTNET]);
	(*env)->CallVoidMethod(env, g_obj[T_STARTNET], (*env)->GetMethodID(env, c, "callbackVmsThreadConvert", "()V"));
	(*env)->DeleteLocalRef(env, c);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void dispatch(JNIEnv *env, event *e)
{
	jobject obj = g_obj[e->target];
	jvalue v[MAXARGS];
	int i;
	if (!obj) return;
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, e->name, e->sig);
	(*env)->DeleteLocalRef(env, c);
	if (!m) { (*env)->ExceptionClear(env); fprintf(stderr, "vmsbus2: no method %s%s\n", e->name, e->sig); return; }
	for (i = 0; i < e->nargs; i++) {
		v[i] = e->arg[i].v;
		if (e->arg[i].t == 'L') v[i].l = e->arg[i].s ? (*env)->NewStringUTF(env, e->arg[i].s) : NULL;
		if (e->arg[i].t == '[') v[i].l = jints(env, e->arg[i].a, e->arg[i].n);
	}
	switch (strchr(e->sig, ')')[1]) {
	case 'V': (*env)->CallVoidMethodA(env, obj, m, v); break;
	case 'I': (*env)->CallIntMethodA(env, obj, m, v); break;
	case 'Z': (*env)->CallBooleanMethodA(env, obj, m, v); break;
	default: (*env)->DeleteLocalRef(env, (*env)->CallObjectMethodA(env, obj, m, v));
	}
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
	for (i = 0; i < e->nargs; i++)
		if (e->arg[i].t == 'L' || e->arg[i].t == '[') (*env)->DeleteLocalRef(env, v[i].l);
}

JNI(jint, StartNet, processNetEvent)(JNIEnv *env, jobject thiz)
{
	int n = 0;
	pthread_mutex_lock(&q_mu);
	event *e = head;
	head = NULL, tail = &head, wake_pending = 0;
	pthread_mutex_unlock(&q_mu);
	while (e) {
		event *next = e->next;
		dispatch(env, e);
		for (int i = 0; i < e->nargs; i++) free(e->arg[i].s), free(e->arg[i].a);
		free(e), e = next, n++;
	}
	return n;
}

/* ---- store ---- */
/* Tables of every module; each statement runs when a store file is opened. */
static const char *SCHEMA =
	"CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT);"
	/* chat.c: sessions (type 0 single with peer acct, 1 group), group members, items */
	"CREATE TABLE IF NOT EXISTS sess(id INTEGER PRIMARY KEY AUTOINCREMENT, type INT DEFAULT 0, acct TEXT DEFAULT '',"
	" gid TEXT DEFAULT '', name TEXT DEFAULT '', icon TEXT DEFAULT '', owner TEXT DEFAULT '', enable INT DEFAULT 1,"
	" pwd INT DEFAULT 0, unread INT DEFAULT 0, time REAL DEFAULT 0);"
	"CREATE TABLE IF NOT EXISTS member(sid INT, acct TEXT, UNIQUE(sid, acct));"
	"CREATE TABLE IF NOT EXISTS item(id INTEGER PRIMARY KEY AUTOINCREMENT, sid INT, acct TEXT DEFAULT '', type INT,"
	" state INT, time REAL, sched REAL DEFAULT 0, text TEXT DEFAULT '', file TEXT DEFAULT '', secs INT DEFAULT 0,"
	" rid TEXT DEFAULT '', fav INT DEFAULT 0, remark TEXT DEFAULT '');"
	/* contact.c: contacts (address-book rows and other accounts); pictures by photo id (owner: the
	 * account of an album, "" the own, "#card"/"#chat" a background catalog of bg.c),
	 * whose files getPhotoFileName/getPhotoLargeFilename name */
	"CREATE TABLE IF NOT EXISTS contact(id INTEGER PRIMARY KEY AUTOINCREMENT, data_id INT UNIQUE, raw_id INT DEFAULT 0,"
	" name TEXT DEFAULT '', phone TEXT DEFAULT '', key TEXT DEFAULT '', py TEXT DEFAULT '', used INT DEFAULT 0,"
	" robot INT DEFAULT 0, nick TEXT DEFAULT '', sign TEXT DEFAULT '', icon TEXT DEFAULT '', loc TEXT DEFAULT '');"
	"CREATE INDEX IF NOT EXISTS contact_phone ON contact(phone);"
	"CREATE TABLE IF NOT EXISTS photo(id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, name TEXT, thumb TEXT, large TEXT);";

static sqlite3 *db;
static char *db_dir;
static pthread_mutex_t db_mu = PTHREAD_MUTEX_INITIALIZER;

sqlite3 *store(void)
{
	char *dir = jcall_str(g_settingCls, "callbackDatabaseFilePathFolder");
	pthread_mutex_lock(&db_mu);
	if (dir && (!db_dir || strcmp(dir, db_dir))) {
		/* a new install (new data folder): open its store; the old handle stays open for
		 * threads that may still hold it */
		char *path = strf("%svmsSetting.dat", dir); /* Config.SETTING_FILE */
		sqlite3 *d;
		if (sqlite3_open(path, &d) == SQLITE_OK) {
			sqlite3_busy_timeout(d, 2000);
			sqlite3_exec(d, SCHEMA, NULL, NULL, NULL);
			db = d, free(db_dir), db_dir = dir, dir = NULL;
		} else fprintf(stderr, "vmsbus2: cannot open %s\n", path);
		free(path);
	}
	pthread_mutex_unlock(&db_mu);
	free(dir);
	return db;
}

static sqlite3_stmt *vquery(const char *sql, const char *types, va_list ap)
{
	sqlite3 *d = store();
	sqlite3_stmt *st = NULL;
	if (!d || sqlite3_prepare_v2(d, sql, -1, &st, NULL) != SQLITE_OK) {
		fprintf(stderr, "vmsbus2: %s: %s\n", sql, d ? sqlite3_errmsg(d) : "no store");
		return NULL;
	}
	for (int i = 1; types && *types; types++, i++) {
		if (*types == 'i') sqlite3_bind_int(st, i, va_arg(ap, int));
		else if (*types == 'd') sqlite3_bind_double(st, i, va_arg(ap, double));
		else if (*types == 's') sqlite3_bind_text(st, i, va_arg(ap, const char *), -1, SQLITE_TRANSIENT);
		else if (*types == 'b') {
			const void *p = va_arg(ap, const void *);
			sqlite3_bind_blob(st, i, p, va_arg(ap, int), SQLITE_TRANSIENT);
		}
	}
	return st;
}

sqlite3_stmt *db_query(const char *sql, const char *types, ...)
{
	va_list ap;
	va_start(ap, types);
	sqlite3_stmt *st = vquery(sql, types, ap);
	va_end(ap);
	return st;
}

int db_exec(const char *sql, const char *types, ...)
{
	va_list ap;
	va_start(ap, types);
	sqlite3_stmt *st = vquery(sql, types, ap);
	va_end(ap);
	if (!st) return -1;
	int rc = sqlite3_step(st);
	int n = rc == SQLITE_DONE || rc == SQLITE_ROW ? sqlite3_changes(sqlite3_db_handle(st)) : -1;
	sqlite3_finalize(st);
	return n;
}

int db_int(const char *sql, const char *types, ...)
{
	va_list ap;
	va_start(ap, types);
	sqlite3_stmt *st = vquery(sql, types, ap);
	va_end(ap);
	int v = st && sqlite3_step(st) == SQLITE_ROW ? sqlite3_column_int(st, 0) : 0;
	sqlite3_finalize(st);
	return v;
}

char *db_text(const char *sql, const char *types, ...)
{
	va_list ap;
	va_start(ap, types);
	sqlite3_stmt *st = vquery(sql, types, ap);
	va_end(ap);
	const char *t = st && sqlite3_step(st) == SQLITE_ROW ? (const char *)sqlite3_column_text(st, 0) : NULL;
	char *s = strdup(t ? t : "");
	sqlite3_finalize(st);
	return s;
}

jintArray db_ids(JNIEnv *env, const char *sql, const char *types, ...)
{
	va_list ap;
	int n = 0, cap = 64, *v = malloc(sizeof(int) * cap);
	va_start(ap, types);
	sqlite3_stmt *st = vquery(sql, types, ap);
	va_end(ap);
	while (st && sqlite3_step(st) == SQLITE_ROW) {
		if (n == cap) v = realloc(v, sizeof(int) * (cap *= 2));
		v[n++] = sqlite3_column_int(st, 0);
	}
	sqlite3_finalize(st);
	jintArray a = jints(env, v, n);
	free(v);
	return a;
}

char *kv_get(const char *key) { return db_text("SELECT v FROM kv WHERE k=?", "s", key); }
void kv_set(const char *key, const char *val) { db_exec("INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", "ss", key, val ? val : ""); }
void kv_seti(const char *key, int val) { char b[16]; snprintf(b, sizeof b, "%d", val); kv_set(key, b); }
int kv_geti(const char *key, int def)
{
	char *s = kv_get(key);
	int v = *s ? atoi(s) : def;
	free(s);
	return v;
}

/* ---- strings, bytes, files ---- */
char *strf(const char *fmt, ...)
{
	va_list ap;
	char *s;
	va_start(ap, fmt);
	if (vasprintf(&s, fmt, ap) < 0) s = NULL;
	va_end(ap);
	return s;
}

char *jstr(JNIEnv *env, jstring s)
{
	if (!s) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

jstring jnew(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

void *jbytes(JNIEnv *env, jbyteArray a, int *len)
{
	*len = 0;
	if (!a) return NULL;
	*len = (*env)->GetArrayLength(env, a);
	char *p = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)p);
	p[*len] = 0;
	return p;
}

jintArray jints(JNIEnv *env, const int *v, int n)
{
	jintArray a = (*env)->NewIntArray(env, n);
	if (n) (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
	return a;
}

int *jintv(JNIEnv *env, jintArray a, int *n)
{
	*n = 0;
	if (!a) return NULL;
	*n = (*env)->GetArrayLength(env, a);
	int *v = malloc(sizeof(int) * (*n + 1));
	(*env)->GetIntArrayRegion(env, a, 0, *n, (jint *)v);
	return v;
}

char *jcall_str(jclass cls, const char *name)
{
	JNIEnv *env = core_env();
	jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, "()Ljava/lang/String;") : NULL;
	jstring s = m ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
	char *r = jstr(env, s);
	(*env)->DeleteLocalRef(env, s);
	return r;
}

int jcall_int(jclass cls, const char *name, int def)
{
	JNIEnv *env = core_env();
	jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, "()I") : NULL;
	int v = m ? (*env)->CallStaticIntMethod(env, cls, m) : def;
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return def; }
	return v;
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

char *b64_enc(const void *p, int n)
{
	const unsigned char *s = p;
	char *r = malloc(n / 3 * 4 + 5), *o = r;
	for (int i = 0; i < n; i += 3) {
		unsigned v = s[i] << 16 | (i + 1 < n ? s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
		*o++ = B64[v >> 18], *o++ = B64[v >> 12 & 63];
		*o++ = i + 1 < n ? B64[v >> 6 & 63] : '=';
		*o++ = i + 2 < n ? B64[v & 63] : '=';
	}
	*o = 0;
	return r;
}

void *b64_dec(const char *s, int *n)
{
	unsigned char *r = malloc(strlen(s) / 4 * 3 + 4);
	unsigned v = 0;
	int bits = 0;
	*n = 0;
	for (; *s && *s != '='; s++) {
		const char *c = strchr(B64, *s);
		if (!c) continue;
		v = v << 6 | (c - B64), bits += 6;
		if (bits >= 8) bits -= 8, r[(*n)++] = v >> bits & 255;
	}
	r[*n] = 0;
	return r;
}

char *data_path(const char *name)
{
	char *dir = jcall_str(g_convCls, "callbackDataFilePathFolder");
	if (!dir) return NULL;
	mkdir(dir, 0777);
	char *p = strf("%s%s", dir, name);
	free(dir);
	return p;
}

int file_put(const char *path, const void *p, int n)
{
	FILE *f = path ? fopen(path, "wb") : NULL;
	if (!f) return -1;
	int ok = (int)fwrite(p, 1, n, f) == n;
	return fclose(f) == 0 && ok ? 0 : -1;
}

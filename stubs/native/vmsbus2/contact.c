/* Stand-in for libvmsbus2: contacts (Contaction) and the own photo album (part of Setting).
 * Table contact: one row per address-book phone row (data_id = Android data row id, raw_id its raw
 * contact) or, with data_id NULL, an account known otherwise (a chat peer, a deleted address-book
 * row); ids stay. phone is the account "00CC"+national number. used (an account on the server),
 * robot, nick, sign, icon (bare file name under the data folder) and loc ("lat,lon") come from
 * the server; key/py are the sort key and initials of the caption.
 * Table photo: id, owner (account of the album, "" own album), name (on the server), thumb and
 * large (bare file names under the data folder).
 * Sync: contactionRequestSyncStart, setAddressbookChanges per row (applied at once),
 * contactionRequestSync asks the server which numbers are accounts (CONTACTS); its answer is kept
 * until saveNetSyncData stores it. */
#include "core.h"
#include <ctype.h>
#include <iconv.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define CAPTION "CASE WHEN name!='' THEN name WHEN nick!='' THEN nick ELSE phone END"
#define NF 8 /* account used robot nick sign icon loc photos */

/* digits only, no leading zero in the national part: "0086138 0000-0000" -> "008613800000000" */
static char *account_of(const char *s)
{
	char *r = strdup(s ? s : ""), *o = r;
	for (; s && *s; s++)
		if (isdigit((unsigned char)*s) && (o - r != 4 || *s != '0')) *o++ = *s;
	*o = 0;
	return r;
}

/* GB2312 level-1 hanzi are in pinyin order: the first code (row*100+cell) of each initial */
static const short GB[] = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
	3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
static const char PY[] = "abcdefghjklmnopqrstwxyz";

/* sort key (Latin lowercased; a hanzi as its initial and GB2312 code) and initials of a caption */
static void pykey(const char *s, char **key, char **ini)
{
	iconv_t cd = iconv_open("GB2312", "UTF-8");
	char *k = *key = malloc(strlen(s) * 3 + 1), *i = *ini = malloc(strlen(s) + 1);
	int word = 1, len;
	for (; *s; s += len) {
		unsigned char c = *s, gb[4];
		char *in = (char *)s, *out = (char *)gb;
		size_t il, ol = sizeof gb;
		for (len = 1; c >= 0x80 && (s[len] & 0xc0) == 0x80; len++);
		il = len;
		if (c < 0x80) {
			*k++ = c = tolower(c);
			if (isalnum(c) && word) *i++ = c;
			word = !isalnum(c);
		} else if (cd != (iconv_t)-1 && iconv(cd, &in, &il, &out, &ol) != (size_t)-1 && ol == 2) {
			int code = (gb[0] - 0xa0) * 100 + gb[1] - 0xa0, j = 0;
			while (j < 22 && code >= GB[j + 1]) j++;
			if (code >= GB[0] && code < GB[23]) *k++ = *i++ = PY[j];
			k += sprintf(k, "%02x%02x", gb[0], gb[1]);
			word = 1;
		} else memcpy(k, s, len), k += len, word = 1;
	}
	*k = *i = 0;
	if (cd != (iconv_t)-1) iconv_close(cd);
}

static void rekey(const char *phone)
{
	sqlite3_stmt *st = db_query("SELECT id, " CAPTION " FROM contact WHERE phone=?", "s", phone);
	while (st && sqlite3_step(st) == SQLITE_ROW) {
		char *k, *i;
		pykey((const char *)sqlite3_column_text(st, 1), &k, &i);
		db_exec("UPDATE contact SET key=?,py=? WHERE id=?", "ssi", k, i, sqlite3_column_int(st, 0));
		free(k), free(i);
	}
	sqlite3_finalize(st);
}

/* core.h: with create, an unknown account becomes a contact (and its profile is asked for) */
int contact_id_for_account(const char *acct, int create)
{
	char *a = account_of(acct);
	int id = *a ? db_int("SELECT MIN(id) FROM contact WHERE phone=?", "s", a) : 0;
	if (!id && *a && create) {
		db_exec("INSERT INTO contact(phone) VALUES(?)", "s", a);
		rekey(a);
		net_sendf("INFO\t%s", a);
		id = db_int("SELECT MIN(id) FROM contact WHERE phone=?", "s", a);
	}
	free(a);
	return id;
}

char *contact_account(int id) { return db_text("SELECT phone FROM contact WHERE id=?", "i", id); }

/* ---- address book sync ---- */
static pthread_mutex_t sync_mu = PTHREAD_MUTEX_INITIALIZER;
static char **rows; /* CONTACT lines of the running sync, NF fields each */
static int nrows, syncing, replied;

JNI(jint, Contaction, contactionRequestSyncStart)(JNIEnv *env, jobject cls) { return store() ? 1 : 0; }

/* as ContactSyncDataBean passes them: change 1 add, 2 delete, 3 name, 4 number */
JNI(jint, Contaction, setAddressbookChanges)(JNIEnv *env, jobject cls, jstring phone, jstring name, jint raw, jint data, jint change)
{
	char *s = jstr(env, phone), *p = account_of(s), *n = jstr(env, name), *old;
	free(s);
	if (!n) n = strdup("");
	old = db_text("SELECT phone FROM contact WHERE data_id=?", "i", data);
	/* a deleted row or a changed number leaves the old account as a contact of its own */
	db_exec("UPDATE contact SET data_id=NULL,raw_id=0,name='' WHERE data_id=? AND phone!=?", "is", data, p);
	if (change != 2 && *p && db_exec("UPDATE contact SET raw_id=?,name=? WHERE data_id=?", "isi", raw, n, data) < 1
	    && db_exec("UPDATE contact SET data_id=?,raw_id=?,name=? WHERE id=(SELECT MIN(id) FROM contact WHERE phone=? AND data_id IS NULL)", "iiss", data, raw, n, p) < 1)
		db_exec("INSERT INTO contact(data_id,raw_id,name,phone) VALUES(?,?,?,?)", "iiss", data, raw, n, p);
	rekey(old), rekey(p);
	free(old), free(p), free(n);
	return 1;
}

/* 1: the store lacks the address book that the app's own tables hold, so names come again */
JNI(jint, Contaction, isNeedUpdateName)(JNIEnv *env, jobject cls) { return db_int("SELECT COUNT(*) FROM contact WHERE data_id IS NOT NULL", NULL) == 0; }

JNI(jint, Contaction, contactionRequestSync)(JNIEnv *env, jobject cls)
{
	char *buf;
	size_t len;
	FILE *m = open_memstream(&buf, &len);
	sqlite3_stmt *st = db_query("SELECT DISTINCT phone FROM contact WHERE phone!=''", NULL);
	fputs("CONTACTS", m);
	while (st && sqlite3_step(st) == SQLITE_ROW) fprintf(m, "\t%s", sqlite3_column_text(st, 0));
	sqlite3_finalize(st);
	fclose(m);
	pthread_mutex_lock(&sync_mu);
	syncing = 1, replied = 0;
	pthread_mutex_unlock(&sync_mu);
	int r = net_sendf("%s", buf);
	free(buf);
	if (r < 0) { /* offline: the address book is saved without the server's part */
		syncing = 0;
		post_call(T_CONTACTION, "callBackSyncFinish", "()V");
	}
	return r < 0 ? -1 : 1;
}

void on_contact(char **f, int n)
{
	pthread_mutex_lock(&sync_mu);
	if (syncing) {
		rows = realloc(rows, sizeof(char *) * NF * (nrows + 1));
		for (int i = 0; i < NF; i++) rows[nrows * NF + i] = strdup(f[1 + i]);
		nrows++;
	}
	pthread_mutex_unlock(&sync_mu);
}

void on_contacts(char **f, int n)
{
	pthread_mutex_lock(&sync_mu);
	int was = syncing;
	syncing = 0, replied = was;
	pthread_mutex_unlock(&sync_mu);
	if (was) post_call(T_CONTACTION, "callBackSyncFinish", "()V");
}

/* an icon from the server as a file named after its bytes */
static char *icon_file(const char *acct, const char *b64)
{
	int n;
	unsigned h = 2166136261u;
	unsigned char *p = b64_dec(b64, &n);
	for (int i = 0; i < n; i++) h = (h ^ p[i]) * 16777619u;
	char *name = n ? strf("icon%s_%08x.jpg", acct, h) : strdup(""), *path = n ? data_path(name) : NULL;
	if (path && access(path, F_OK)) file_put(path, p, n);
	free(p), free(path);
	return name;
}

/* the server's fields of an account (NF of them); photos only with album */
static void apply(char **a, int album)
{
	int n;
	char *nick = b64_dec(a[3], &n), *sign = b64_dec(a[4], &n), *icon = icon_file(a[0], a[5]);
	db_exec("UPDATE contact SET used=?,robot=?,nick=?,sign=?,icon=?,loc=? WHERE phone=?", "iisssss",
		atoi(a[1]), atoi(a[2]), nick, sign, icon, a[6], a[0]);
	rekey(a[0]);
	free(nick), free(sign), free(icon);
	if (!album) return;
	db_exec("DELETE FROM photo WHERE owner=?", "s", a[0]);
	for (char *sv, *p = strtok_r(a[7], ",", &sv); p; p = strtok_r(NULL, ",", &sv)) {
		char *c = strchr(p, ':'), *file, *path;
		if (!c) continue;
		*c = 0, file = strf("%s_%s", a[0], p), path = data_path(file);
		if (path && access(path, F_OK)) { void *b = b64_dec(c + 1, &n); file_put(path, b, n); free(b); }
		db_exec("INSERT INTO photo(owner,name,thumb,large) VALUES(?,?,?,?)", "ssss", a[0], p, file, file);
		free(file), free(path);
	}
}

JNI(jint, Contaction, saveNetSyncData)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sync_mu);
	char **r = rows;
	int nr = nrows, ok = replied;
	rows = NULL, nrows = 0, replied = 0;
	pthread_mutex_unlock(&sync_mu);
	if (ok) db_exec("UPDATE contact SET used=0", NULL);
	for (int i = 0; i < nr * NF; i++) {
		if (i % NF == 0) apply(r + i, 0);
		free(r[i]);
	}
	free(r);
	post_call(T_CONTACTION, "callBackSaveNetSyncDataFinish", "(I)V", ok);
	return ok;
}

/* ---- one contact ---- */
JNI(jint, Contaction, refreshContactionidEx)(JNIEnv *env, jobject thiz, jint id)
{
	char *a = contact_account(id);
	int r = *a ? net_sendf("INFO\t%s", a) : -1;
	free(a);
	return r < 0 ? -1 : 1;
}

void on_info(char **f, int n)
{
	apply(f + 1, 1);
	post_call(T_CONTACTION, "callbackContactionRecvInfo", "(Ljava/lang/String;)V", f[1]);
	post_call(T_CONTACTION, "callbackContactionPhotoUpdate", "(I)V", db_int("SELECT MIN(id) FROM contact WHERE phone=?", "s", f[1]));
}

static jstring text(JNIEnv *env, const char *sql, const char *types, int id, const char *s)
{
	char *v = *types == 'i' ? db_text(sql, types, id) : db_text(sql, types, s);
	jstring r = jnew(env, v);
	free(v);
	return r;
}
#define BY_ID(name, col, table) JNI(jstring, Contaction, name)(JNIEnv *env, jobject o, jint id) \
	{ return text(env, "SELECT " col " FROM " table " WHERE id=?", "i", id, NULL); }
#define BY_ACCOUNT(name, col) JNI(jstring, Contaction, name)(JNIEnv *env, jobject o, jstring acct) \
	{ char *s = jstr(env, acct), *a = account_of(s); jstring r = text(env, "SELECT " col " FROM contact WHERE phone=? ORDER BY id", "s", 0, a); free(s), free(a); return r; }

BY_ID(getCaption, CAPTION, "contact")
BY_ID(getPhoneNum, "phone", "contact")
BY_ID(getHeadiconPath__I, "icon", "contact")
BY_ID(getNickName__I, "nick", "contact")
BY_ID(getAddressbookName__I, "name", "contact")
BY_ID(getContactionSignature, "sign", "contact")
BY_ID(getContactLocation, "loc", "contact")
BY_ID(getPhotoFileName, "thumb", "photo")
BY_ID(getPhotoLargeFilename, "large", "photo")
BY_ACCOUNT(getHeadiconPath__Ljava_lang_String_2, "icon")
BY_ACCOUNT(getNickName__Ljava_lang_String_2, "nick")
BY_ACCOUNT(getAddressbookName__Ljava_lang_String_2, "name")

JNI(jint, Contaction, getPid)(JNIEnv *env, jobject o, jint id) { return db_int("SELECT raw_id FROM contact WHERE id=?", "i", id); }
JNI(jint, Contaction, contactionIsJQr)(JNIEnv *env, jobject o, jint id) { return db_int("SELECT robot FROM contact WHERE id=?", "i", id); }

static int by_account(JNIEnv *env, const char *sql, jstring acct)
{
	char *s = jstr(env, acct), *a = account_of(s);
	int v = db_int(sql, "s", a);
	free(s), free(a);
	return v;
}
JNI(jint, Contaction, getUsed)(JNIEnv *env, jobject o, jstring n) { return by_account(env, "SELECT MAX(used) FROM contact WHERE phone=?", n); }
JNI(jint, Contaction, getContactionId)(JNIEnv *env, jobject o, jstring n) { return by_account(env, "SELECT MIN(id) FROM contact WHERE phone=?", n); }

/* ---- lists: address book (ordered by key; 1 puts captions not starting with a letter at the
 * end) or accounts (one row per account; robots with 1) ---- */
#define MATCH "(?1='' OR name LIKE '%'||?1||'%' OR nick LIKE '%'||?1||'%' OR py LIKE ?1||'%' OR phone LIKE '%'||?1||'%')"
static jintArray list(JNIEnv *env, jstring filter, int used, int flag)
{
	char *f = jstr(env, filter);
	jintArray r = used ? db_ids(env, "SELECT MIN(id) FROM contact WHERE used=1 AND (data_id IS NOT NULL OR robot=1) AND (?2 OR robot=0) AND "
	                            MATCH " GROUP BY phone ORDER BY MIN(key)", "si", f ? f : "", flag)
	                   : db_ids(env, "SELECT id FROM contact WHERE data_id IS NOT NULL AND " MATCH
	                            " ORDER BY ?2 AND key NOT GLOB '[a-z]*', key, id", "si", f ? f : "", flag);
	free(f);
	return r;
}
JNI(jintArray, Contaction, getContactionIdsByPingYin)(JNIEnv *env, jobject o, jstring f, jint atEnd) { return list(env, f, 0, atEnd); }
JNI(jintArray, Contaction, getContactionIdsByFilter)(JNIEnv *env, jobject o, jstring f) { return list(env, f, 0, 1); }
JNI(jintArray, Contaction, getMiyinContactionTotalIds)(JNIEnv *env, jobject o, jint robots) { return list(env, NULL, 1, robots); }
JNI(jintArray, Contaction, getContactionGetUsedIdsByfilter)(JNIEnv *env, jobject o, jstring f) { return list(env, f, 1, 1); }

JNI(jintArray, Contaction, getContactionPhotoList)(JNIEnv *env, jobject o, jint id)
{
	return db_ids(env, "SELECT id FROM photo WHERE owner=(SELECT phone FROM contact WHERE id=?) ORDER BY id", "i", id);
}

/* ---- own album: kept here and on the server (PHOTO); the answer brings callbackModifySelfPhotoList ---- */
JNI(jintArray, Setting, getSelfPhotoList)(JNIEnv *env, jobject cls, jint max)
{
	return db_ids(env, "SELECT id FROM photo WHERE owner='' ORDER BY id LIMIT ?", "i", max);
}

/* image bytes; answers the new photo id (-1 when not stored) */
JNI(jint, Setting, setAddSelfPhoto)(JNIEnv *env, jobject thiz, jbyteArray image)
{
	core_keep(env, T_SETTING, thiz);
	struct timeval tv;
	int len, id = -1;
	void *p = jbytes(env, image, &len);
	gettimeofday(&tv, NULL);
	char *name = strf("p%ld%03ld.jpg", (long)tv.tv_sec, (long)tv.tv_usec / 1000), *path = data_path(name), *b;
	if (p && file_put(path, p, len) == 0) {
		db_exec("INSERT INTO photo(owner,name,thumb,large) VALUES('',?,?,?)", "sss", name, name, name);
		id = db_int("SELECT id FROM photo WHERE owner='' AND name=?", "s", name);
		if (net_sendf("PHOTO\tadd\t%s\t%s", name, b = b64_enc(p, len)) < 0)
			post_call(T_SETTING, "callbackModifySelfPhotoList", "(I)I", 0);
		free(b);
	}
	free(p), free(name), free(path);
	return id;
}

JNI(jint, Setting, setDelSelfPhoto)(JNIEnv *env, jobject thiz, jint id)
{
	core_keep(env, T_SETTING, thiz);
	char *name = db_text("SELECT name FROM photo WHERE id=? AND owner=''", "i", id), *path = data_path(name);
	if (*name) {
		unlink(path);
		db_exec("DELETE FROM photo WHERE id=?", "i", id);
		net_sendf("PHOTO\tdel\t%s", name);
	}
	int r = *name != 0;
	free(name), free(path);
	return r;
}

void on_photo(char **f, int n) { post_call(T_SETTING, "callbackModifySelfPhotoList", "(I)I", atoi(f[1]) == 1); }

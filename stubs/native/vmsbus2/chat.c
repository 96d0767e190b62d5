/* Stand-in for libvmsbus2: sessions and their items (Session, Conversation). Tables sess, member
 * and item (SCHEMA in core.c). A single session has one peer account (sess.acct), a group (type 1)
 * its members in member. An item's acct is its sender (received) or the peer (sent); text items
 * keep their text, voice and pictures a bare file name under Conversation.callbackDataFilePathFolder().
 * States: 0/1 received unread/read, 2 waiting (recording, scheduled: not listed), 3 sent, 4 sending,
 * 5 not sent, 6 delivered, 7 read by the peer. Server messages SEND, ITEM, STATE, ONLINE (core.h). */
#include "core.h"
#include "audio.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define PAGE 20
#define LISTED "state<>2" /* items a chat shows */
#define RECORDING "state=2 AND type=1 AND sched=0"

static double now(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec + tv.tv_usec / 1e6;
}

static void *file_get(const char *name, int *n)
{
	char *path = data_path(name), *p = NULL;
	FILE *f = path && *name ? fopen(path, "rb") : NULL;
	*n = 0;
	if (f) {
		fseek(f, 0, SEEK_END);
		long len = ftell(f);
		rewind(f);
		p = malloc(len + 1);
		*n = (int)fread(p, 1, len, f);
		p[*n] = 0;
		fclose(f);
	}
	free(path);
	return p;
}

static void file_del(const char *sql, int id)
{
	sqlite3_stmt *st = db_query(sql, "i", id);
	while (st && sqlite3_step(st) == SQLITE_ROW)
		if (sqlite3_column_bytes(st, 0)) {
			char *path = data_path((const char *)sqlite3_column_text(st, 0));
			if (path) unlink(path);
			free(path);
		}
	sqlite3_finalize(st);
}

/* the single session with an account (made when missing, its peer a contact, the account written
 * as contacts write it); 0 for none or the own account */
int session_for(const char *acct)
{
	char *me = kv_get("account"), *a = acct && strcmp(acct, me) ? contact_account(contact_id_for_account(acct, 1)) : strdup("");
	int sid = 0;
	if (*a && strcmp(a, me)) {
		db_exec("INSERT INTO sess(acct) SELECT ?1 WHERE NOT EXISTS (SELECT 1 FROM sess WHERE type=0 AND acct=?1)", "s", a);
		sid = db_int("SELECT id FROM sess WHERE type=0 AND acct=?", "s", a);
	}
	free(me), free(a);
	return sid;
}

/* members' accounts, comma list (a single session: its peer) */
static char *members(int sid)
{
	return db_text("SELECT group_concat(acct) FROM (SELECT acct FROM sess WHERE id=?1 AND type=0 UNION ALL SELECT acct FROM member WHERE sid=?1)", "i", sid);
}

/* contact ids of a comma list of accounts */
static int *acct_ids(const char *list, int *n)
{
	char *s = strdup(list), *save, *a;
	int *v = malloc(sizeof(int) * (strlen(list) / 2 + 1));
	*n = 0;
	for (a = strtok_r(s, ",", &save); a; a = strtok_r(NULL, ",", &save))
		if ((v[*n] = contact_id_for_account(a, 1)) > 0) ++*n;
	free(s);
	return v;
}

/* stores an item: text (NUL-terminated) or the bytes of a voice or picture file */
int add_item(int sid, const char *acct, int type, int state, double t, const char *p, int n, const char *rid)
{
	int file = type == 1 || type == 2;
	int cid = db_int("INSERT INTO item(sid,acct,type,state,time,text,rid) VALUES(?,?,?,?,?,?,?) RETURNING id",
		"isiidss", sid, acct, type, state, t, file || !p ? "" : p, rid);
	if (cid && file) {
		char *name = strf("c%d_%ld.%s", cid, (long)time(NULL), type == 1 ? "amr" : "jpg"), *path = data_path(name);
		if (file_put(path, p ? p : "", n) == 0)
			db_exec("UPDATE item SET file=?, secs=? WHERE id=?", "sii", name, type == 1 ? amr_play_seconds((const unsigned char *)p, n) : 0, cid);
		free(name), free(path);
	}
	if (state != 2) db_exec("UPDATE sess SET time=max(time,?) WHERE id=?", "di", t, sid);
	return cid;
}

/* an item's content: its text or its file's bytes */
char *item_data(int cid, int *type, int *n)
{
	char *file = db_text("SELECT file FROM item WHERE id=?", "i", cid), *p;
	*type = db_int("SELECT type FROM item WHERE id=?", "i", cid);
	if (*file) p = file_get(file, n);
	else p = db_text("SELECT text FROM item WHERE id=?", "i", cid), *n = strlen(p);
	free(file);
	return p;
}

static void set_state(int sid, int cid, int state, const char *cond)
{
	char *sql = strf("UPDATE item SET state=?1 WHERE id=?2 AND %s", cond);
	if (db_exec(sql, "ii", state, cid) > 0)
		post_call(T_CONVERSATION, "callbackConversationItemContentState", "(III)V", sid, cid, state);
	free(sql);
}

/* hands an item to the server; its answer (SEND) makes it sent */
static void send_item(int cid)
{
	int sid = db_int("SELECT sid FROM item WHERE id=?", "i", cid), type, n;
	char *p = item_data(cid, &type, &n), *b = b64_enc(p, n), *to = members(sid), *gid = db_text("SELECT gid FROM sess WHERE id=?", "i", sid);
	if (net_sendf("SEND\t%d\t%d\t%s\t%s\t%s", cid, type, to, b, gid) < 0) set_state(sid, cid, 5, "state=4");
	free(p), free(b), free(to), free(gid);
}

/* a new outgoing item in a usable session: 123 at once, then sent */
static int out_item(int sid, int type, const char *p, int n)
{
	char *peer = db_text("SELECT acct FROM sess WHERE id=? AND type=0", "i", sid);
	int cid = db_int("SELECT enable FROM sess WHERE id=?", "i", sid) > 0 ? add_item(sid, peer, type, 4, now(), p, n, "") : 0;
	free(peer);
	if (cid) {
		post_call(T_CONVERSATION, "callbackSendConversationItem", "(II)V", sid, cid);
		send_item(cid);
	}
	return cid;
}

/* the own read of a received item tells its sender */
static void mark_read(const char *where, int id)
{
	char *sql = strf("SELECT rid FROM item WHERE state=0 AND %s", where);
	sqlite3_stmt *st = db_query(sql, "i", id);
	while (st && sqlite3_step(st) == SQLITE_ROW) net_sendf("READ\t%s", sqlite3_column_text(st, 0));
	sqlite3_finalize(st);
	free(sql);
	sql = strf("UPDATE item SET state=1 WHERE state=0 AND %s", where);
	db_exec(sql, "i", id);
	free(sql);
}

/* ---- server messages ---- */
/* SEND cid result unregistered online offline b64(sms) */
void on_send(char **f, int n)
{
	int cid = atoi(f[1]), ok = atoi(f[2]) == 1, sid = db_int("SELECT sid FROM item WHERE id=?", "i", cid), len;
	if (!sid) return;
	set_state(sid, cid, ok ? 3 : 5, "state IN (2,4,5)"); /* 2: a scheduled item at its time */
	/* the text of an invitation by SMS: the server's (its link to the item), else the item's own */
	char *text = *f[6] ? b64_dec(f[6], &len) : db_text("SELECT text FROM item WHERE id=?", "i", cid);
	if (ok) post_call(T_CONVERSATION, "callbackSendMsgRsp", "([I[ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
		&sid, 1, &cid, 1, text, f[3], f[4], f[5]);
	free(text);
}

/* ITEM id from type time b64 gid: a group's item goes to its session while it is usable */
void on_item(char **f, int n)
{
	int sid = *f[6] ? db_int("SELECT id FROM sess WHERE type=1 AND enable>0 AND gid=?", "s", f[6]) : session_for(f[2]), len, cid;
	char *p = b64_dec(f[5], &len);
	if (sid && (cid = add_item(sid, f[2], atoi(f[3]), 0, atof(f[4]), p, len, f[1]))) {
		db_exec("UPDATE sess SET unread=unread+1 WHERE id=?", "i", sid);
		post_call(T_CONVERSATION, "callbackReceiveConversationItem", "(II)V", sid, cid);
	}
	free(p);
}

/* STATE cid state (6 delivered, 7 read) */
void on_state(char **f, int n)
{
	int cid = atoi(f[1]), st = atoi(f[2]);
	char *cond = strf("state>=3 AND state<%d AND state<>5", st);
	set_state(db_int("SELECT sid FROM item WHERE id=?", "i", cid), cid, st, cond);
	free(cond);
}

/* ONLINE sid accounts */
void on_online(char **f, int n)
{
	int k, *ids = acct_ids(f[2], &k);
	post_call(T_SESSION, "callbackOnLineContactionIds", "(I[I)V", atoi(f[1]), ids, k);
	free(ids);
}

/* ---- Session ---- */
#define SESS_INT(name, sql) JNI(jint, Session, name)(JNIEnv *env, jobject thiz, jint sid) { return db_int(sql, "i", sid); }
SESS_INT(getContentType, "SELECT type FROM item WHERE sid=? AND " LISTED " ORDER BY time DESC, id DESC LIMIT 1")
SESS_INT(getSessionType, "SELECT type FROM sess WHERE id=?")
SESS_INT(getUnreadCount, "SELECT unread FROM sess WHERE id=?")
SESS_INT(getSessionPassworded, "SELECT pwd FROM sess WHERE id=?")
SESS_INT(setSessionPassworded, "UPDATE sess SET pwd=1 WHERE id=?")
SESS_INT(setSessionCancelPassworded, "UPDATE sess SET pwd=0 WHERE id=?")
SESS_INT(getSessionEnable, "SELECT enable FROM sess WHERE id=?")

JNI(jstring, Session, getContentText)(JNIEnv *env, jobject thiz, jint sid)
{
	char *s = db_text("SELECT text FROM item WHERE sid=? AND " LISTED " ORDER BY time DESC, id DESC LIMIT 1", "i", sid);
	jstring r = jnew(env, s);
	free(s);
	return r;
}

JNI(jdouble, Session, getContentTime)(JNIEnv *env, jobject thiz, jint sid)
{
	sqlite3_stmt *st = db_query("SELECT time FROM sess WHERE id=?", "i", sid);
	double t = st && sqlite3_step(st) == SQLITE_ROW ? sqlite3_column_double(st, 0) : 0;
	sqlite3_finalize(st);
	return t;
}

/* a single chat goes with its items */
JNI(jint, Session, deleteSessionItem)(JNIEnv *env, jobject thiz, jint sid)
{
	file_del("SELECT file FROM item WHERE sid=?", sid);
	db_exec("DELETE FROM item WHERE sid=?", "i", sid);
	db_exec("DELETE FROM member WHERE sid=?", "i", sid);
	return db_exec("DELETE FROM sess WHERE id=?", "i", sid);
}

/* the list: sessions with items and groups, most recent first */
#define LIST "FROM sess WHERE time>0 OR type=1"
JNI(jint, Session, getSessionPageRowsCount)(JNIEnv *env, jobject thiz) { return PAGE; }
JNI(jint, Session, getSessionTotalCount)(JNIEnv *env, jobject thiz) { return db_int("SELECT COUNT(*) " LIST, NULL); }
JNI(jintArray, Session, getSessionPageSessionIds)(JNIEnv *env, jobject thiz, jint page)
{
	return db_ids(env, "SELECT id " LIST " ORDER BY time DESC, id DESC LIMIT ? OFFSET ?", "ii", PAGE, (page < 0 ? 0 : page) * PAGE);
}

JNI(jint, Session, setCreateNewSession)(JNIEnv *env, jobject thiz, jint contact)
{
	char *a = contact_account(contact);
	int sid = session_for(a);
	free(a);
	return sid;
}

JNI(jint, Session, getSessionIdByAccount)(JNIEnv *env, jobject thiz, jstring account)
{
	char *a = jstr(env, account);
	int sid = session_for(a);
	free(a);
	return sid;
}

JNI(jintArray, Session, getSessionContactionIds)(JNIEnv *env, jobject thiz, jint sid)
{
	char *m = members(sid);
	int n, *v = acct_ids(m, &n);
	jintArray a = jints(env, v, n);
	free(m), free(v);
	return a;
}

/* after connecting: items that lost their answer with the old connection are not sent */
JNI(jint, Session, updateDatabaseSchema)(JNIEnv *env, jobject thiz)
{
	return db_exec("UPDATE item SET state=5 WHERE state=4", NULL);
}

/* answer: callbackOnLineContactionIds (none while offline) */
JNI(jint, Session, setRequestOnLineContactionIds)(JNIEnv *env, jobject thiz, jint sid)
{
	char *m = members(sid);
	int r = net_sendf("ONLINE\t%d\t%s", sid, m);
	if (r < 0) post_call(T_SESSION, "callbackOnLineContactionIds", "(I[I)V", sid, NULL, 0);
	free(m);
	return r;
}

/* ---- Conversation: items ---- */
#define ITEM_INT(name, sql) JNI(jint, Conversation, name)(JNIEnv *env, jobject thiz, jint cid) { return db_int(sql, "i", cid); }
ITEM_INT(getContentType, "SELECT type FROM item WHERE id=?")
ITEM_INT(getContentState, "SELECT state FROM item WHERE id=?")
ITEM_INT(getConversationSessionId, "SELECT sid FROM item WHERE id=?")
ITEM_INT(getAudioTimeLength, "SELECT secs FROM item WHERE id=?")
ITEM_INT(getConversationTotalCount, "SELECT COUNT(*) FROM item WHERE sid=? AND " LISTED)

#define ITEM_STR(name, col) JNI(jstring, Conversation, name)(JNIEnv *env, jobject thiz, jint cid) \
	{ char *s = db_text("SELECT " col " FROM item WHERE id=?", "i", cid); jstring r = jnew(env, s); free(s); return r; }
ITEM_STR(getContentText, "text")
ITEM_STR(getImagePath, "file")
ITEM_STR(getAudioPath, "file")

JNI(jdouble, Conversation, getContentTime)(JNIEnv *env, jobject thiz, jint cid)
{
	sqlite3_stmt *st = db_query("SELECT time FROM item WHERE id=?", "i", cid);
	double t = st && sqlite3_step(st) == SQLITE_ROW ? sqlite3_column_double(st, 0) : 0;
	sqlite3_finalize(st);
	return t;
}

JNI(jint, Conversation, getContactionId)(JNIEnv *env, jobject thiz, jint cid)
{
	char *a = db_text("SELECT acct FROM item WHERE id=?", "i", cid);
	int id = *a ? contact_id_for_account(a, 1) : 0;
	free(a);
	return id;
}

JNI(jint, Conversation, getAudioDataPlayLen)(JNIEnv *env, jclass cls, jbyteArray buf)
{
	int n;
	unsigned char *p = jbytes(env, buf, &n);
	int s = amr_play_seconds(p, n);
	free(p);
	return s;
}

JNI(jint, Conversation, getConversationPageRowsCount)(JNIEnv *env, jobject thiz) { return PAGE; }

/* a page of a chat, oldest first; the chat on screen (MiyinApplication.chatingSessionId: a closed
 * chat's adapter may still be refreshed) has read its texts and pictures (voice: when played) */
JNI(jintArray, Conversation, getConversationPageConversationIds)(JNIEnv *env, jobject thiz, jint sid, jint page)
{
	jclass c = (*env)->FindClass(env, "com/ixvatro/miyin/base/MiyinApplication");
	jfieldID f = c ? (*env)->GetStaticFieldID(env, c, "chatingSessionId", "I") : NULL;
	if (f && (*env)->GetStaticIntField(env, c, f) == sid) {
		mark_read("type<>1 AND sid=?", sid);
		db_exec("UPDATE sess SET unread=0 WHERE id=?", "i", sid);
	}
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	return db_ids(env, "SELECT id FROM item WHERE sid=? AND " LISTED " ORDER BY time, id LIMIT ? OFFSET ?", "iii", sid, PAGE, (page < 0 ? 0 : page) * PAGE);
}

/* the first item of each day */
JNI(jintArray, Conversation, getConversationsAllShowDateIds)(JNIEnv *env, jobject thiz, jint sid)
{
	return db_ids(env, "SELECT id, MIN(time) FROM item WHERE sid=? AND " LISTED " GROUP BY date(time,'unixepoch','localtime')", "i", sid);
}

JNI(jintArray, Conversation, getConversationIdsByFilter)(JNIEnv *env, jobject thiz, jstring filter)
{
	char *s = jstr(env, filter);
	jintArray a = db_ids(env, "SELECT id FROM item WHERE type=0 AND " LISTED " AND instr(lower(text), lower(?))>0 ORDER BY time DESC, id DESC", "s", s ? s : "");
	free(s);
	return a;
}

JNI(jint, Conversation, deleteConversationItem)(JNIEnv *env, jobject thiz, jint cid)
{
	file_del("SELECT file FROM item WHERE id=?", cid);
	return db_exec("DELETE FROM item WHERE id=?", "i", cid);
}

JNI(jint, Conversation, setContextReaded)(JNIEnv *env, jclass cls, jint cid)
{
	mark_read("id=?", cid);
	return 1;
}

/* ---- Conversation: sending ---- */
/* (type, sid, content): text is UTF-8 with a trailing NUL, pictures and voice are file bytes */
JNI(jint, Conversation, setNewSessionConversationItem__II_3B)(JNIEnv *env, jobject thiz, jint type, jint sid, jbyteArray data)
{
	int n;
	char *p = jbytes(env, data, &n);
	int cid = out_item(sid, type, p, n);
	free(p);
	return cid;
}

/* to each contact (0: skipped) or account (null: skipped) in its single session */
static int send_each(JNIEnv *env, jintArray ids, jobjectArray accts, int type, const char *p, int n)
{
	int k = accts ? (*env)->GetArrayLength(env, accts) : 0, m, *v = jintv(env, ids, &m), r = 0;
	for (int i = 0; i < m + k; i++) {
		jstring s = i < m ? NULL : (*env)->GetObjectArrayElement(env, accts, i - m);
		char *a = i < m ? (v[i] > 0 ? contact_account(v[i]) : NULL) : jstr(env, s);
		int sid = session_for(a);
		if (sid && out_item(sid, type, p, n)) r++;
		free(a);
		if (s) (*env)->DeleteLocalRef(env, s);
	}
	free(v);
	return r;
}

JNI(jint, Conversation, setNewContactionConversationItem__I_3I_3B)(JNIEnv *env, jobject thiz, jint type, jintArray ids, jbyteArray data)
{
	int n;
	char *p = jbytes(env, data, &n);
	int r = send_each(env, ids, NULL, type, p, n);
	free(p);
	return r;
}

JNI(jint, Conversation, setNewAccountConversationItem__I_3Ljava_lang_String_2_3B)(JNIEnv *env, jobject thiz, jint type, jobjectArray accts, jbyteArray data)
{
	int n;
	char *p = jbytes(env, data, &n);
	int r = send_each(env, NULL, accts, type, p, n);
	free(p);
	return r;
}

/* forwarding item cid */
static int forward(JNIEnv *env, jintArray ids, jobjectArray accts, int cid)
{
	int type, n;
	char *p = item_data(cid, &type, &n);
	int r = p && n > 0 ? send_each(env, ids, accts, type, p, n) : 0;
	free(p);
	return r;
}

JNI(jint, Conversation, setTurnConversationItem)(JNIEnv *env, jobject thiz, jintArray ids, jint cid) { return forward(env, ids, NULL, cid); }
JNI(jint, Conversation, setTurnConversationItemByAccounts)(JNIEnv *env, jobject thiz, jobjectArray accts, jint cid) { return forward(env, NULL, accts, cid); }

/* ---- Conversation: voice recorded in segments ---- */
JNI(jint, Conversation, setCreateSegmentAudioConversationItem)(JNIEnv *env, jclass cls, jint sid)
{
	char *peer = db_text("SELECT acct FROM sess WHERE id=? AND type=0", "i", sid);
	int cid = db_int("SELECT enable FROM sess WHERE id=?", "i", sid) > 0 ? add_item(sid, peer, 1, 2, now(), NULL, 0, "") : 0;
	free(peer);
	return cid;
}

/* appends to the item's file; at endflag 1 the item is sent (an empty one is dropped) */
JNI(jint, Conversation, setAddSegmentAudioDataToConversationItem)(JNIEnv *env, jclass cls, jint cid, jbyteArray data, jint endflag)
{
	int n, type, sid = db_int("SELECT sid FROM item WHERE id=? AND " RECORDING, "i", cid);
	char *p = jbytes(env, data, &n), *file = db_text("SELECT file FROM item WHERE id=?", "i", cid), *path = data_path(file);
	FILE *f = sid && *file && path ? fopen(path, "ab") : NULL;
	if (f) fwrite(p, 1, n, f), fclose(f);
	free(p), free(path), free(file);
	if (!sid || endflag != 1) return f ? 1 : 0;
	p = item_data(cid, &type, &n);
	int secs = amr_play_seconds((unsigned char *)p, n);
	free(p);
	if (!secs) return Java_com_ixvatro_Conversation_deleteConversationItem(env, cls, cid);
	db_exec("UPDATE item SET state=4, secs=?, time=? WHERE id=?", "idi", secs, now(), cid);
	db_exec("UPDATE sess SET time=max(time,?) WHERE id=?", "di", now(), sid);
	post_call(T_CONVERSATION, "callbackSendConversationItem", "(II)V", sid, cid);
	send_item(cid);
	return 1;
}

/* a voice item still being recorded is dropped */
JNI(jint, Conversation, setConversationItemSendCancel)(JNIEnv *env, jclass cls, jint cid)
{
	if (!db_int("SELECT COUNT(*) FROM item WHERE id=? AND " RECORDING, "i", cid)) return 0;
	return Java_com_ixvatro_Conversation_deleteConversationItem(env, cls, cid);
}

/* Stand-in for libvmsbus2: scheduled items (Conversation). One item to each receiver in its single
 * session, item.sched its time (epoch s): state 2 while the server holds it (SCHED), 3 when the
 * server sent it at its time (its SEND answer, chat.c), then 6/7; 5 when refused or cancelled
 * (UNSCHED). Server messages SCHED, UNSCHED (core.h). */
#include "core.h"
#include <stdlib.h>
#include <time.h>

/* a pending scheduled item turns cancelled or refused */
static void drop(int cid)
{
	if (db_exec("UPDATE item SET state=5 WHERE id=? AND state=2 AND sched>0", "i", cid) > 0)
		post_call(T_CONVERSATION, "callbackConversationItemContentState", "(III)V",
			db_int("SELECT sid FROM item WHERE id=?", "i", cid), cid, 5);
}

/* to each contact (0: skipped) or account (null: skipped), held by the server until t */
static int schedule(JNIEnv *env, jintArray ids, jobjectArray accts, int type, jbyteArray data, double t)
{
	int n, m, k = accts ? (*env)->GetArrayLength(env, accts) : 0, *v = jintv(env, ids, &m), r = 0;
	char *p = jbytes(env, data, &n);
	for (int i = 0; i < m + k; i++) {
		jstring s = i < m ? NULL : (*env)->GetObjectArrayElement(env, accts, i - m);
		char *a = i < m ? (v[i] > 0 ? contact_account(v[i]) : NULL) : jstr(env, s);
		int sid = session_for(a), cid, len, ty;
		char *peer = db_text("SELECT acct FROM sess WHERE id=?", "i", sid);
		if (sid && (cid = add_item(sid, peer, type, 2, time(NULL), p, n, ""))) {
			db_exec("UPDATE item SET sched=? WHERE id=?", "di", t, cid);
			char *c = item_data(cid, &ty, &len), *b = b64_enc(c, len);
			if (net_sendf("SCHED\t%d\t%.0f\t%d\t%s\t%s", cid, t, type, peer, b) < 0) drop(cid);
			free(c), free(b);
			r++;
		}
		free(a), free(peer);
		if (s) (*env)->DeleteLocalRef(env, s);
	}
	free(v), free(p);
	return r;
}

JNI(jint, Conversation, setNewContactionConversationItem__I_3I_3BD)(JNIEnv *env, jobject thiz, jint type, jintArray ids, jbyteArray data, jdouble t)
{
	return schedule(env, ids, NULL, type, data, t);
}

JNI(jint, Conversation, setNewAccountConversationItem__I_3Ljava_lang_String_2_3BD)(JNIEnv *env, jobject thiz, jint type, jobjectArray accts, jbyteArray data, jdouble t)
{
	return schedule(env, NULL, accts, type, data, t);
}

/* answered by UNSCHED */
JNI(jint, Conversation, deleteScheduledConverssationIds)(JNIEnv *env, jobject thiz, jint cid)
{
	return db_int("SELECT state=2 AND sched>0 FROM item WHERE id=?", "i", cid) && net_sendf("UNSCHED\t%d", cid) >= 0;
}

JNI(jintArray, Conversation, getScheduledConversationIds)(JNIEnv *env, jobject thiz)
{
	return db_ids(env, "SELECT id FROM item WHERE sched>0 ORDER BY sched, id", NULL);
}

JNI(jdouble, Conversation, getContentScheduledTime)(JNIEnv *env, jobject thiz, jint cid)
{
	sqlite3_stmt *st = db_query("SELECT sched FROM item WHERE id=?", "i", cid);
	double t = st && sqlite3_step(st) == SQLITE_ROW ? sqlite3_column_double(st, 0) : 0;
	sqlite3_finalize(st);
	return t;
}

/* SCHED cid result (0: not held) */
void on_sched(char **f, int n)
{
	if (atoi(f[2]) != 1) drop(atoi(f[1]));
}

/* UNSCHED cid result (1: dropped, not sent) */
void on_unsched(char **f, int n)
{
	if (atoi(f[2]) == 1) drop(atoi(f[1]));
}

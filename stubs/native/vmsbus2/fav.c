/* Stand-in for libvmsbus2: favourites (Conversation). An item is a favourite while item.fav is set
 * (the time it was added), with its remark in item.remark; favourites go by the contact of their
 * item (Conversation.getContactionId: the sender, or the peer of a sent item). */
#include "core.h"
#include <stdlib.h>
#include <time.h>

JNI(jint, Conversation, setAddFavorite)(JNIEnv *env, jclass cls, jint cid, jstring remark)
{
	char *r = jstr(env, remark);
	int n = db_exec("UPDATE item SET fav=?, remark=? WHERE id=?", "isi", (int)time(NULL), r ? r : "", cid);
	free(r);
	return n;
}

JNI(jint, Conversation, setDeleteFavorite)(JNIEnv *env, jclass cls, jint cid)
{
	return db_exec("UPDATE item SET fav=0, remark='' WHERE id=? AND fav>0", "i", cid);
}

JNI(jint, Conversation, getIsFavorited)(JNIEnv *env, jobject thiz, jint cid)
{
	return db_int("SELECT fav>0 FROM item WHERE id=?", "i", cid);
}

JNI(jstring, Conversation, getFavoriteRemark)(JNIEnv *env, jobject thiz, jint cid)
{
	char *s = db_text("SELECT remark FROM item WHERE id=? AND fav>0", "i", cid);
	jstring r = jnew(env, s);
	free(s);
	return r;
}

/* favourite items, oldest first, of one contact (-1: all); with owners, their contacts instead, once each */
static jintArray favs(JNIEnv *env, int contact, int owners)
{
	sqlite3_stmt *st = db_query("SELECT id, acct FROM item WHERE fav>0 ORDER BY time, id", NULL);
	int n = 0, k, *v = NULL;
	while (st && sqlite3_step(st) == SQLITE_ROW) {
		int c = contact_id_for_account((const char *)sqlite3_column_text(st, 1), 0);
		for (k = 0; owners && k < n && v[k] != c; k++);
		if (owners ? c > 0 && k == n : contact < 0 || c == contact) {
			v = realloc(v, sizeof(int) * (n + 1));
			v[n++] = owners ? c : sqlite3_column_int(st, 0);
		}
	}
	sqlite3_finalize(st);
	jintArray a = jints(env, v, n);
	free(v);
	return a;
}

JNI(jintArray, Conversation, getFavoriteContactionIds)(JNIEnv *env, jobject thiz) { return favs(env, 0, 1); }
JNI(jintArray, Conversation, getFavoriteConversationIds__)(JNIEnv *env, jobject thiz) { return favs(env, -1, 0); }
JNI(jintArray, Conversation, getFavoriteConversationIds__I)(JNIEnv *env, jobject thiz, jint contact) { return favs(env, contact, 0); }

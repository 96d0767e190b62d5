/* Stand-in for libvmsbus2: groups (part of Session). A group is a session of type 1 (table sess,
 * chat.c) with the server's group id (gid), name, icon (bare file name under the data folder),
 * owner account and enable (0 once removed or closed); its other members' accounts are in member.
 * The server keeps the groups (GCREATE, GADD, GDEL, GINFO, GEXIT in core.h) and tells each member
 * of a change with GROUP; the library keeps its sessions from those and tells the app: 10 answers
 * the owner's requests, 11 a new or changed group, 13 joins (2), leaves (3) and loss (4). Items of
 * a group go to its members through chat.c with the gid. */
#include "core.h"
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define RESULT10 "callbackAddSessionMemberResult", "(IIILjava/lang/String;)V"

static char *gid_of(int sid) { return db_text("SELECT gid FROM sess WHERE id=? AND type=1", "i", sid); }
static int sid_of(const char *gid) { return db_int("SELECT id FROM sess WHERE type=1 AND gid=?", "s", gid); }

/* accounts of contact ids (0 and the own one skipped), comma list */
static char *accounts(JNIEnv *env, jintArray ids)
{
	int n, *v = jintv(env, ids, &n);
	char *me = kv_get("account"), *s = strdup(""), *t;
	for (int i = 0; i < n; i++) {
		char *a = v[i] > 0 ? contact_account(v[i]) : strdup("");
		if (*a && strcmp(a, me)) t = strf("%s%s%s", s, *s ? "," : "", a), free(s), s = t;
		free(a);
	}
	free(v), free(me);
	return s;
}

/* b64 of a string and of bytes (null: "") */
static char *b64_str(JNIEnv *env, jstring js)
{
	char *s = jstr(env, js), *r = b64_enc(s, s ? strlen(s) : 0);
	free(s);
	return r;
}

static char *b64_bytes(JNIEnv *env, jbyteArray a)
{
	int n;
	char *p = jbytes(env, a, &n), *r = b64_enc(p, p ? n : 0);
	free(p);
	return r;
}

/* answer: GROUP (1) to every member, then GCREATE: 10 with the new session */
JNI(jint, Session, setCreateGroup)(JNIEnv *env, jobject thiz, jintArray ids, jstring name, jbyteArray pix)
{
	char *to = accounts(env, ids), *nb = b64_str(env, name), *pb = b64_bytes(env, pix);
	int r = net_sendf("GCREATE\t%s\t%s\t%s", nb, pb, to);
	if (r < 0) post_call(T_SESSION, RESULT10, 0, 0, 0, "");
	free(to), free(nb), free(pb);
	return r < 0 ? 0 : 1;
}

/* GADD / GDEL: the owner's change of members, answered by 10 */
static int members_req(JNIEnv *env, const char *verb, int sid, jintArray ids)
{
	char *gid = gid_of(sid), *to = accounts(env, ids);
	int r = *gid ? net_sendf("%s\t%s\t%s", verb, gid, to) : -1;
	if (r < 0) post_call(T_SESSION, RESULT10, sid, 0, 0, "");
	free(gid), free(to);
	return r < 0 ? 0 : 1;
}

JNI(jint, Session, setAddSessionMember)(JNIEnv *env, jobject thiz, jint sid, jintArray ids) { return members_req(env, "GADD", sid, ids); }
JNI(jint, Session, setDeleteSessionMember)(JNIEnv *env, jobject thiz, jint sid, jintArray ids) { return members_req(env, "GDEL", sid, ids); }

/* new name, and icon when pix is not null; >0: sent, answered by 11 */
JNI(jint, Session, setModifyGroupInfo)(JNIEnv *env, jobject thiz, jint sid, jstring name, jbyteArray pix)
{
	char *gid = gid_of(sid), *nb = b64_str(env, name), *pb = b64_bytes(env, pix);
	int r = *gid ? net_sendf("GINFO\t%s\t%s\t%s", gid, nb, pb) : -1;
	free(gid), free(nb), free(pb);
	return r < 0 ? 0 : 1;
}

/* leaves the group (the owner's leaving closes it) and drops it with its items (worker thread) */
JNI(jint, Session, deleteSessionItem)(JNIEnv *env, jobject thiz, jint sid);
JNI(jint, Session, setExitSession)(JNIEnv *env, jobject thiz, jint sid)
{
	char *gid = gid_of(sid), *icon = db_text("SELECT icon FROM sess WHERE id=?", "i", sid), *path = data_path(icon);
	if (*gid) net_sendf("GEXIT\t%s", gid);
	if (*icon && path) unlink(path);
	free(gid), free(icon), free(path);
	return Java_com_ixvatro_Session_deleteSessionItem(env, thiz, sid);
}

#define SESS_STR(name, col) JNI(jstring, Session, name)(JNIEnv *env, jobject thiz, jint sid) \
	{ char *s = db_text("SELECT " col " FROM sess WHERE id=? AND type=1", "i", sid); jstring r = jnew(env, s); free(s); return r; }
SESS_STR(getSessionGrouptheme, "name")
SESS_STR(getSessionGroupIcon, "icon")

JNI(jint, Session, getSelfIsGroupCreater)(JNIEnv *env, jobject thiz, jint sid)
{
	char *me = kv_get("account");
	int r = *me && db_int("SELECT COUNT(*) FROM sess WHERE id=? AND type=1 AND owner=?", "is", sid, me);
	free(me);
	return r;
}

/* the chat of an enabled group is on screen; the server tells members of changes whether or not
 * it is, so there is nothing to subscribe to: 1 for an enabled group */
JNI(jint, Session, openGroupSession)(JNIEnv *env, jobject thiz, jint sid) { return db_int("SELECT COUNT(*) FROM sess WHERE id=? AND type=1 AND enable>0", "i", sid); }
JNI(jint, Session, closeGroupSession)(JNIEnv *env, jobject thiz, jint sid) { return db_int("SELECT COUNT(*) FROM sess WHERE id=? AND type=1", "i", sid); }

/* ---- server messages ---- */
/* GROUP gid kind account b64(name) b64(icon) owner members: the group after a change. kind: 1 you
 * are a member now (created or added), 2 account joined, 3 account left or was removed, 4 you were
 * removed or the group was closed, 5 name or icon changed */
void on_group(char **f, int n)
{
	int kind = atoi(f[2]), sid = sid_of(f[1]), len;
	if (!sid && kind == 1) sid = db_int("INSERT INTO sess(type,gid,time) VALUES(1,?,?) RETURNING id", "sd", f[1], (double)time(NULL));
	if (!sid) return;
	if (kind == 4) db_exec("UPDATE sess SET enable=0 WHERE id=?", "i", sid);
	else {
		char *me = kv_get("account"), *name = b64_dec(f[4], &len), *save, *a;
		db_exec("UPDATE sess SET enable=1, name=?, owner=? WHERE id=?", "ssi", name, f[6], sid);
		db_exec("DELETE FROM member WHERE sid=?", "i", sid);
		for (a = strtok_r(f[7], ",", &save); a; a = strtok_r(NULL, ",", &save))
			if (strcmp(a, me)) db_exec("INSERT OR IGNORE INTO member(sid,acct) VALUES(?,?)", "is", sid, a);
		char *p = (kind == 1 || kind == 5) && *f[5] ? b64_dec(f[5], &len) : NULL;
		if (p) {
			char *old = db_text("SELECT icon FROM sess WHERE id=?", "i", sid), *op = data_path(old);
			char *file = strf("g%d_%ld.jpg", sid, (long)time(NULL)), *path = data_path(file);
			if (*old && op && strcmp(old, file)) unlink(op);
			if (path && file_put(path, p, len) == 0) db_exec("UPDATE sess SET icon=? WHERE id=?", "si", file, sid);
			free(old), free(op), free(file), free(path), free(p);
		}
		free(me), free(name);
	}
	if (kind >= 2 && kind <= 4) post_call(T_SESSION, "callbackGroupRefreshRsp", "(III)V", sid, kind, kind == 4 ? 0 : contact_id_for_account(f[3], 1));
	else post_call(T_SESSION, "callbackUpdateData", "(II)V", kind == 1 ? 1 : 4, sid);
}

/* GCREATE / GADD / GDEL / GINFO gid result(1 ok, 0 refused): 10, or 11 with no session when a
 * change of name or icon is refused */
void on_greply(char **f, int n)
{
	int sid = sid_of(f[1]), ok = atoi(f[2]) == 1 && sid;
	if (strcmp(f[0], "GINFO")) post_call(T_SESSION, RESULT10, sid, 0, ok, "");
	else if (!ok) post_call(T_SESSION, "callbackUpdateData", "(II)V", 4, 0);
}

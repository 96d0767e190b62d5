/* Stand-in for libvmsbus2: the server's catalogs of card and chat backgrounds (part of Setting).
 * An entry is a row of table photo with owner "#card" or "#chat" and its name on the server; its
 * thumbnail comes with the catalog (BGLIST), its large picture on request (BGFILE). Both are bare
 * file names under the data folder; the large one exists once downloaded. Each answer brings
 * callbackRequestBg(type), 1 card, 2 chat. */
#include "core.h"
#include <stdlib.h>
#include <string.h>

static jintArray bg_list(JNIEnv *env, jobject thiz, const char *owner)
{
	core_keep(env, T_SETTING, thiz);
	return db_ids(env, "SELECT id FROM photo WHERE owner=? ORDER BY id", "s", owner);
}
JNI(jintArray, Setting, getCardBgList)(JNIEnv *env, jobject thiz) { return bg_list(env, thiz, "#card"); }
JNI(jintArray, Setting, getSessionBgList)(JNIEnv *env, jobject thiz) { return bg_list(env, thiz, "#chat"); }
JNI(void, Setting, setRequestUpdateCardBg)(JNIEnv *env, jobject thiz) { core_keep(env, T_SETTING, thiz); net_sendf("BGLIST\tcard"); }
JNI(void, Setting, setRequestUpdateSessionBg)(JNIEnv *env, jobject thiz) { core_keep(env, T_SETTING, thiz); net_sendf("BGLIST\tchat"); }

JNI(void, Setting, setRequestBgFile)(JNIEnv *env, jobject thiz, jint id)
{
	core_keep(env, T_SETTING, thiz);
	char *owner = db_text("SELECT owner FROM photo WHERE id=? AND owner IN ('#card','#chat')", "i", id);
	char *name = db_text("SELECT name FROM photo WHERE id=?", "i", id);
	if (*owner) net_sendf("BGFILE\t%s\t%s", owner + 1, name);
	free(owner), free(name);
}

static void bg_done(const char *type) { post_call(T_SETTING, "callbackRequestBg", "(I)V", strcmp(type, "card") ? 2 : 1); }

/* BGLIST type name:b64(thumbnail),...: new entries are added, thumbnails written */
void on_bglist(char **f, int n)
{
	const char *type = strcmp(f[1], "card") ? "chat" : "card";
	char *owner = strf("#%s", type);
	for (char *sv, *p = strtok_r(f[2], ",", &sv); p; p = strtok_r(NULL, ",", &sv)) {
		char *c = strchr(p, ':'), *thumb, *large, *path;
		int len;
		if (!c) continue;
		*c = 0, thumb = strf("bg%s_%s_s.png", type, p), large = strf("bg%s_%s.png", type, p), path = data_path(thumb);
		void *b = b64_dec(c + 1, &len);
		file_put(path, b, len);
		if (!db_int("SELECT COUNT(*) FROM photo WHERE owner=? AND name=?", "ss", owner, p))
			db_exec("INSERT INTO photo(owner,name,thumb,large) VALUES(?,?,?,?)", "ssss", owner, p, thumb, large);
		free(b), free(thumb), free(large), free(path);
	}
	free(owner);
	bg_done(type);
}

/* BGFILE type name b64(large picture) */
void on_bgfile(char **f, int n)
{
	int len;
	char *large = db_text("SELECT large FROM photo WHERE owner=('#'||?) AND name=?", "ss", f[1], f[2]);
	char *path = *large ? data_path(large) : NULL;
	void *b = b64_dec(f[3], &len);
	if (path && len) file_put(path, b, len);
	free(b), free(path), free(large);
	bg_done(f[1]);
}

/*
 * Stand-in for the vendor library libvmsbus2 (its source is not here): the shared core that every
 * module of this replacement uses.
 *
 * Modules: core.c (JNI_OnLoad, callback targets, event queue, store, helpers), net.c (StartNet:
 * client loop and the table of server messages), account.c (Register, Login, own settings),
 * chat.c (Session and Conversation: sessions, items, relay),
 * contact.c (Contaction and the own photo album: address book, accounts' profiles),
 * bg.c (Setting: the card and chat background catalogs), fav.c (favourites), sched.c (scheduled items),
 * stubs.c (natives still answered plainly). A new module adds its natives in its own .c file, its
 * tables to SCHEMA in core.c and its server messages to the table in net.c.
 *
 * Wire protocol with the stand-in server (stubs/server/java/standin/server/StandInServer.java):
 * TCP, one message per line ('\n'), fields separated by '\t', the first field is the verb.
 * Accounts ("00CC"+number), codes, numbers and ids are plain; free text (UTF-8) and binary are
 * base64, "" for empty. Replies carry the verb of their request.
 *   client -> server                      server -> client
 *   PING                                  PONG
 *   REGCODE account                       REGCODE account b64(text holding a fresh 4-digit code)
 *   REGISTER account code version token   REGISTER result(1 ok, 0 wrong code) account password
 *   LOGIN account password version        LOGIN result(1 ok, 0 refused) b64(nick) b64(sign) b64(icon)
 *   PROFILE key b64 [key b64 ...]         PROFILE result(1 ok, 0 not logged in) keys(comma list)
 *                                         keys: nick, sign, icon (image bytes), loc ("lat,lon")
 *   LOGOUT                                LOGOUT result(1)
 *   VERSION tag                           VERSION url ("" = no newer version)
 *   SEND cid type accounts b64(c) gid   SEND cid result(1 ok, 0 not logged in) unregistered online offline
 *                                         b64(text for the unregistered: a link http://host:port/name
 *                                         to the content on the server's file serving; "" none)
 *                                         cid: the sender's item id, gid its group's ("" none); type
 *                                         and content (c) as the app's (text: UTF-8, no NUL);
 *                                         accounts and lists: comma lists.
 *                                         Then each account gets ITEM id from type time(epoch s)
 *                                         b64(content) gid, now or after its next LOGIN, and the sender
 *                                         STATE cid 6 once it is handed over (queued the same way)
 *   READ id                               (the sender of item id gets STATE cid 7)
 *   SCHED cid time type accounts b64(c)   SCHED cid result(1 held, 0 not logged in); held until time
 *                                         (epoch s), then relayed as the sender's SEND (its answer
 *                                         queued for the sender while offline)
 *   UNSCHED cid                           UNSCHED cid result(1 dropped, 0 sent already or unknown)
 *   ONLINE token accounts                 ONLINE token online-accounts (comma lists)
 *   CONTACTS account [account ...]        CONTACT account 1 robot(1/0) b64(nick) b64(sign) b64(icon) loc
 *                                         for each that is an account, then CONTACTS count
 *   INFO account                          INFO account used(1/0) robot b64(nick) b64(sign) b64(icon) loc
 *                                         photos (comma list of name:b64(image))
 *   PHOTO add name b64(image) | del name  PHOTO result(1 ok, 0 not logged in)   (own album)
 *   BGLIST type                           BGLIST type entries (comma list of name:b64(thumbnail))
 *                                         type: card or chat, the server's background catalogs
 *   BGFILE type name                      BGFILE type name b64(large picture)
 *   GCREATE b64(name) b64(icon) accounts  GCREATE gid result(1 ok, 0 refused)
 *   GADD gid accounts | GDEL gid accounts GADD / GDEL gid result   (the owner adds, removes members)
 *   GINFO gid b64(name) b64(icon)         GINFO gid result   (the owner renames; icon "": unchanged)
 *   GEXIT gid                             (leaves; the owner's leaving closes the group)
 *                                         Each member of a changed group gets GROUP gid kind account
 *                                         b64(name) b64(icon) owner members (comma list with the
 *                                         owner), queued like ITEM, before the answer. kind: 1 you are a
 *                                         member now, 2 account joined, 3 account left or was removed,
 *                                         4 you were removed or it was closed, 5 name or icon changed
 *   (unknown verb)                        ERROR verb
 */
#ifndef VMSBUS2_CORE_H
#define VMSBUS2_CORE_H
#define _GNU_SOURCE
#include <jni.h>
#include <sqlite3.h>

extern JavaVM *g_vm;
/* Java objects that callbacks go to (global refs): the set*Callback natives register Session,
 * Conversation and Contaction; the others are kept from the thiz of their instance natives. */
enum { T_SESSION, T_CONVERSATION, T_CONTACTION, T_SETTING, T_LOGIN, T_REGISTER, T_STARTNET, T_PLAYER, T_N };
extern jobject g_obj[T_N];
/* classes cached in JNI_OnLoad (usable from any thread, also under Robolectric's class loader) */
extern jclass g_prefCls, g_settingCls, g_convCls;

JNIEnv *core_env(void);                              /* env of the calling thread */
void core_keep(JNIEnv *env, int target, jobject obj);
/* Queue a call of g_obj[target].name(sig) for the main thread (StartNet.processNetEvent).
 * name and sig are literals; the arguments follow sig: I/Z -> int, J -> long long, F/D -> double,
 * Ljava/lang/String; -> const char * (copied, NULL = null), [I -> const int *, int count (copied). */
void post_call(int target, const char *name, const char *sig, ...);
void core_wake(void);                                /* asks StartNet for processNetEvent */

/* The device's store: SQLite file Config.SETTING_FILE in Setting.callbackDatabaseFilePathFolder(),
 * reopened when that folder changes. types: one letter per parameter: i int, d double,
 * s text (const char *), b blob (const void *, int length). */
sqlite3 *store(void);                                /* NULL when the folder is not known yet */
sqlite3_stmt *db_query(const char *sql, const char *types, ...); /* step it, then finalize */
int db_exec(const char *sql, const char *types, ...);    /* changed rows, -1 on error */
int db_int(const char *sql, const char *types, ...);     /* first column of first row, or 0 */
char *db_text(const char *sql, const char *types, ...);  /* malloc'd, "" when no row */
jintArray db_ids(JNIEnv *env, const char *sql, const char *types, ...); /* first column, all rows */
char *kv_get(const char *key);                       /* own settings; malloc'd, "" when unset */
int kv_geti(const char *key, int def);
void kv_set(const char *key, const char *val);
void kv_seti(const char *key, int val);

/* Network (net.c) */
int net_sendf(const char *fmt, ...);                 /* one line ('\n' added); -1 when offline */
int net_connected(void);
void login_again(void);                              /* account.c: the last setLogin's LOGIN, after a reconnect */

/* Contacts (contact.c), used by chat.c: the contact id of an account ("00CC"+number), 0 when none;
 * with create, an account outside the address book becomes a contact of its own. The account of a
 * contact id: malloc'd, "" when none. */
int contact_id_for_account(const char *acct, int create);
char *contact_account(int id);

/* Items (chat.c), used by sched.c: the single session with an account (0: none); a new item (its
 * content: text, or the bytes of a voice or picture file), its id; an item's content (malloc'd) */
int session_for(const char *acct);
int add_item(int sid, const char *acct, int type, int state, double t, const char *p, int n, const char *rid);
char *item_data(int cid, int *type, int *n);

/* Strings, bytes, files. Returned pointers are malloc'd: free them. */
char *strf(const char *fmt, ...);
char *jstr(JNIEnv *env, jstring s);                  /* NULL for null */
jstring jnew(JNIEnv *env, const char *s);            /* "" for NULL */
void *jbytes(JNIEnv *env, jbyteArray a, int *len);   /* NULL for null */
jintArray jints(JNIEnv *env, const int *v, int n);
int *jintv(JNIEnv *env, jintArray a, int *n);        /* NULL (n 0) for null */
char *jcall_str(jclass cls, const char *name);       /* static String name(), NULL on failure */
int jcall_int(jclass cls, const char *name, int def);/* static int name() */
char *b64_enc(const void *p, int n);
void *b64_dec(const char *s, int *n);                /* NUL-terminated too */
char *data_path(const char *name);                   /* Conversation.callbackDataFilePathFolder()+name */
int file_put(const char *path, const void *p, int n);

/* Server messages, dispatched on the net thread by net.c; f[0] is the verb, missing fields are "" */
typedef void (*msg_fn)(char **f, int n);
void on_regcode(char **f, int n);
void on_register(char **f, int n);
void on_login(char **f, int n);
void on_profile(char **f, int n);
void on_logout(char **f, int n);
void on_version(char **f, int n);
void on_send(char **f, int n);                       /* chat.c */
void on_item(char **f, int n);
void on_state(char **f, int n);
void on_online(char **f, int n);
void on_contact(char **f, int n);                    /* contact.c */
void on_contacts(char **f, int n);
void on_info(char **f, int n);
void on_photo(char **f, int n);
void on_bglist(char **f, int n);                     /* bg.c */
void on_bgfile(char **f, int n);
void on_group(char **f, int n);                      /* group.c */
void on_greply(char **f, int n);
void on_sched(char **f, int n);                      /* sched.c */
void on_unsched(char **f, int n);

#define JNI(ret, cls, name) JNIEXPORT ret JNICALL Java_com_ixvatro_##cls##_##name
#endif

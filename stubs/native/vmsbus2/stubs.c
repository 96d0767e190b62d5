/* Stand-in for libvmsbus2: natives of Session, Conversation, Contaction and Setting that no module
 * implements yet, each with a plain answer (0, empty array, ""), so that no job stops on a missing
 * native. A module that implements one removes its line here. Page sizes are 20: callers divide
 * by them. */
#include "core.h"

#define R(ret, cls, name, val, ...) JNI(ret, cls, name)(JNIEnv *env, jobject obj, ##__VA_ARGS__) { return val; }
#define V(cls, name, ...) JNI(void, cls, name)(JNIEnv *env, jobject obj, ##__VA_ARGS__) {}
#define EMPTY jints(env, NULL, 0)
#define NOSTR jnew(env, "")

/* Session */
R(jint, Session, getGroupCreaterId, 0, jint a)
R(jint, Session, getIsGroupCreater, 0, jint a, jint b)
R(jint, Session, setSessionGrouptheme, 0, jint a, jstring b)
R(jint, Session, setNewUnreadCount, 0, jint a)
R(jint, Session, refreshSessionMember, 0, jint a)

/* Conversation */
R(jint, Conversation, setContextState, 0, jint a, jint b)
R(jint, Conversation, setNewSessionConversationItem__II_3BD, 0, jint a, jint b, jbyteArray c, jdouble d)
R(jint, Conversation, getVmsMsgUnreadCount, 0)
R(jint, Conversation, getNoticationUnreadCount, 0)
R(jint, Conversation, getFavoriteCountByContaction, 0, jint a)

/* Contaction */
R(jint, Contaction, setContactionToUsual, 0, jint a)
R(jstring, Contaction, getIconBg, NOSTR, jint a)

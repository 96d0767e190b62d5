/* Stand-in for libvmsbus2: the natives of Session, Conversation and Contaction that nothing in the
 * app calls (the 4-argument setNewSessionConversationItem included: callers use the 3-argument one),
 * each with a plain answer (0, ""), so that none is missing. */
#include "core.h"

#define R(ret, cls, name, val, ...) JNI(ret, cls, name)(JNIEnv *env, jobject obj, ##__VA_ARGS__) { return val; }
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

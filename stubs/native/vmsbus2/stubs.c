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
R(jint, Session, setExitSession, 0, jint a)
R(jint, Session, setAddSessionMember, 0, jint a, jintArray b)
R(jint, Session, setDeleteSessionMember, 0, jint a, jintArray b)
R(jint, Session, setCreateGroup, 0, jintArray a, jstring b, jbyteArray c)
R(jint, Session, getGroupCreaterId, 0, jint a)
R(jint, Session, getIsGroupCreater, 0, jint a, jint b)
R(jint, Session, getSelfIsGroupCreater, 0, jint a)
R(jint, Session, setSessionGrouptheme, 0, jint a, jstring b)
R(jstring, Session, getSessionGrouptheme, NOSTR, jint a)
R(jint, Session, closeGroupSession, 0, jint a)
R(jint, Session, openGroupSession, 0, jint a)
R(jint, Session, setNewUnreadCount, 0, jint a)
R(jstring, Session, getSessionGroupIcon, NOSTR, jint a)
R(jint, Session, refreshSessionMember, 0, jint a)
R(jint, Session, setModifyGroupInfo, 0, jint a, jstring b, jbyteArray c)

/* Conversation */
R(jint, Conversation, deleteScheduledConverssationIds, 0, jint a)
R(jintArray, Conversation, getScheduledConversationIds, EMPTY)
R(jint, Conversation, setContextState, 0, jint a, jint b)
R(jint, Conversation, setNewContactionConversationItem__I_3I_3BD, 0, jint a, jintArray b, jbyteArray c, jdouble d)
R(jint, Conversation, setNewAccountConversationItem__I_3Ljava_lang_String_2_3BD, 0, jint a, jobjectArray b, jbyteArray c, jdouble d)
R(jint, Conversation, setNewSessionConversationItem__II_3BD, 0, jint a, jint b, jbyteArray c, jdouble d)
R(jintArray, Conversation, getFavoriteContactionIds, EMPTY)
R(jint, Conversation, getVmsMsgUnreadCount, 0)
R(jint, Conversation, getNoticationUnreadCount, 0)
R(jint, Conversation, setAddFavorite, 0, jint a, jstring b)
R(jint, Conversation, setDeleteFavorite, 0, jint a)
R(jstring, Conversation, getFavoriteRemark, NOSTR, jint a)
R(jintArray, Conversation, getFavoriteConversationIds__, EMPTY)
R(jintArray, Conversation, getFavoriteConversationIds__I, EMPTY, jint a)
R(jint, Conversation, getFavoriteCountByContaction, 0, jint a)
R(jint, Conversation, getIsFavorited, 0, jint a)
R(jdouble, Conversation, getContentScheduledTime, 0, jint a)

/* Contaction */
R(jint, Contaction, setContactionToUsual, 0, jint a)
R(jstring, Contaction, getIconBg, NOSTR, jint a)

/* Setting */
R(jintArray, Setting, getSessionBgList, EMPTY)
R(jintArray, Setting, getCardBgList, EMPTY)
V(Setting, setRequestUpdateSessionBg)
V(Setting, setRequestUpdateCardBg)
V(Setting, setRequestBgFile, jint a)

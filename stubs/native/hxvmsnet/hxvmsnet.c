/* Stand-in for the vendor library libhxvmsnet (natives of com.almelin.vms2_net.VMSNet, which no app
 * class uses). startNet connects to VMSNet.getServerHost():getServerPort() and speaks the stand-in
 * server's protocol (stubs/native/vmsbus2/core.h): PING every 2 s; the first PONG means connected,
 * 6 s of silence or a closed socket means lost. executeNetCmd sends one protocol line; every answer
 * other than PONG goes to showResult. Events reach Java through callbackVmsThreadConvert and then
 * processNetEvent on the handler's thread. netCmdSetInit/netCmdSetNext read a file of command lines
 * (a relative name lies in homeDir()). */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_almelin_vms2_1net_VMSNet_##name
typedef struct ev { struct ev *next; int code; char *text; } ev; /* 1 connected, 0 lost, 2 result */
static ev *head, **tail = &head;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jobject net;
static int fd = -1, ncmds, next_cmd;
static char **cmds;

static void call(JNIEnv *env, const char *name, const char *sig, ...)
{
	va_list ap;
	jclass c = (*env)->GetObjectClass(env, net);
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, net, (*env)->GetMethodID(env, c, name, sig), ap);
	va_end(ap);
	(*env)->DeleteLocalRef(env, c);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env), (*env)->ExceptionClear(env);
}

static void post(JNIEnv *env, int code, const char *text)
{
	ev *e = calloc(1, sizeof *e);
	e->code = code, e->text = text ? strdup(text) : NULL;
	pthread_mutex_lock(&mu);
	*tail = e, tail = &e->next;
	pthread_mutex_unlock(&mu);
	call(env, "callbackVmsThreadConvert", "()V");
}

FN(jint, init)(JNIEnv *env, jobject thiz)
{
	if (!net) net = (*env)->NewGlobalRef(env, thiz);
	return 0;
}

FN(jint, processNetEvent)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&mu);
	ev *e = head;
	head = NULL, tail = &head;
	pthread_mutex_unlock(&mu);
	for (ev *next; e; free(e->text), free(e), e = next) {
		next = e->next;
		if (e->code == 1) call(env, "callbackVmsConntected", "()V");
		else if (e->code == 0) call(env, "callbackVmsDiscontected", "(I)V", 0);
		else {
			jstring s = (*env)->NewStringUTF(env, e->text);
			call(env, "showResult", "(Ljava/lang/String;)V", s);
			(*env)->DeleteLocalRef(env, s);
		}
	}
	return 0;
}

static int interrupted(JNIEnv *env)
{
	jclass t = (*env)->FindClass(env, "java/lang/Thread");
	jobject cur = (*env)->CallStaticObjectMethod(env, t, (*env)->GetStaticMethodID(env, t, "currentThread", "()Ljava/lang/Thread;"));
	int r = (*env)->CallBooleanMethod(env, cur, (*env)->GetMethodID(env, t, "isInterrupted", "()Z"));
	(*env)->DeleteLocalRef(env, cur), (*env)->DeleteLocalRef(env, t);
	return r;
}

static int dial(JNIEnv *env)
{
	jclass c = (*env)->GetObjectClass(env, net);
	jstring h = (*env)->CallObjectMethod(env, net, (*env)->GetMethodID(env, c, "getServerHost", "()Ljava/lang/String;"));
	int port = (*env)->CallIntMethod(env, net, (*env)->GetMethodID(env, c, "getServerPort", "()I")), s = -1;
	struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_STREAM}, *ai;
	char ps[16];
	snprintf(ps, sizeof ps, "%d", port);
	if (h && !(*env)->ExceptionCheck(env)) {
		const char *host = (*env)->GetStringUTFChars(env, h, NULL);
		if (!getaddrinfo(host, ps, &hints, &ai)) {
			s = socket(AF_INET, SOCK_STREAM, 0);
			if (s >= 0 && connect(s, ai->ai_addr, ai->ai_addrlen)) close(s), s = -1;
			freeaddrinfo(ai);
		}
		(*env)->ReleaseStringUTFChars(env, h, host);
	}
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, c), (*env)->DeleteLocalRef(env, h);
	return s;
}

FN(jint, startNet)(JNIEnv *env, jobject thiz)
{
	char buf[65536];
	while (!interrupted(env)) {
		int s = dial(env), len = 0, up = 0, quiet = 0;
		if ((fd = s) >= 0) send(s, "PING\n", 5, MSG_NOSIGNAL);
		while (s >= 0 && quiet < 3 && !interrupted(env)) {
			struct pollfd p = {s, POLLIN, 0};
			if (poll(&p, 1, 2000) <= 0) { quiet++; if (send(s, "PING\n", 5, MSG_NOSIGNAL) != 5) break; continue; }
			int k = recv(s, buf + len, sizeof buf - 1 - len, 0);
			if (k <= 0) break;
			len += k, buf[len] = 0, quiet = 0;
			char *l = buf, *e;
			for (; (e = strchr(l, '\n')); l = e + 1) {
				*e = 0;
				if (strcmp(l, "PONG")) post(env, 2, l);
				else if (!up) up = 1, post(env, 1, NULL);
			}
			len -= l - buf;
			memmove(buf, l, len);
			if (len == sizeof buf - 1) len = 0; /* an endless line: dropped */
		}
		fd = -1;
		if (s >= 0) close(s);
		if (up) post(env, 0, NULL);
		sleep(1);
	}
	return 0;
}

FN(jint, executeNetCmd)(JNIEnv *env, jobject thiz, jstring cmd)
{
	const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
	char *line = malloc(strlen(c) + 2);
	int n = sprintf(line, "%s\n", c), r = fd >= 0 && send(fd, line, n, MSG_NOSIGNAL) == n ? 0 : -1;
	(*env)->ReleaseStringUTFChars(env, cmd, c);
	free(line);
	return r;
}

FN(jint, netCmdSetInit)(JNIEnv *env, jobject thiz, jstring fileName)
{
	jclass c = (*env)->GetObjectClass(env, thiz);
	jstring home = (*env)->CallObjectMethod(env, thiz, (*env)->GetMethodID(env, c, "homeDir", "()Ljava/lang/String;"));
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL), *dir = (*env)->GetStringUTFChars(env, home, NULL);
	char line[4096];
	snprintf(line, sizeof line, "%s/%s", dir, name);
	FILE *f = fopen(*name == '/' ? name : line, "r");
	(*env)->ReleaseStringUTFChars(env, fileName, name), (*env)->ReleaseStringUTFChars(env, home, dir);
	(*env)->DeleteLocalRef(env, c), (*env)->DeleteLocalRef(env, home);
	if (!f) return -1;
	for (; ncmds; free(cmds[--ncmds])) ;
	for (next_cmd = 0; fgets(line, sizeof line, f); cmds[ncmds++] = strdup(line)) {
		line[strcspn(line, "\r\n")] = 0;
		cmds = realloc(cmds, sizeof *cmds * (ncmds + 1));
	}
	fclose(f);
	return ncmds;
}

/* the fields (tab-separated) of the next command line, null after the last */
FN(jobjectArray, netCmdSetNext)(JNIEnv *env, jobject thiz)
{
	if (next_cmd >= ncmds) return NULL;
	char *line = strdup(cmds[next_cmd++]), *p = line, *tok;
	int n = 1;
	for (char *q = line; *q; q++) n += *q == '\t';
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; (tok = strsep(&p, "\t")); i++) {
		jstring s = (*env)->NewStringUTF(env, tok);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	free(line);
	return a;
}

/* Stand-in for libvmsbus2: StartNet's natives. The client loop runs on the Java thread that calls
 * startNet, connects to MiyinPreference.getServer():getServerPort() (read at each attempt) while
 * StartNet.callbackCheckNetwork tells of a network, reports connected (100) and lost (101) through
 * the event queue, reconnects every second, logging in again with the last setLogin's account,
 * and hands each line from the server to the handler of its verb (table below). */
#include "core.h"
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* server message -> handler; modules add their verbs here */
static const struct { const char *verb; msg_fn fn; } handlers[] = {
	{"REGCODE", on_regcode}, {"REGISTER", on_register}, {"LOGIN", on_login},
	{"PROFILE", on_profile}, {"LOGOUT", on_logout}, {"VERSION", on_version},
	{"SEND", on_send}, {"ITEM", on_item}, {"STATE", on_state}, {"ONLINE", on_online},
	{"CONTACT", on_contact}, {"CONTACTS", on_contacts}, {"INFO", on_info}, {"PHOTO", on_photo},
	{"BGLIST", on_bglist}, {"BGFILE", on_bgfile},
	{"GROUP", on_group}, {"GCREATE", on_greply}, {"GADD", on_greply}, {"GDEL", on_greply}, {"GINFO", on_greply},
	{"SCHED", on_sched}, {"UNSCHED", on_unsched},
};

static volatile int gen, net_ok = 1; /* a newer startNet or stopVmsNet ends the running loop */
static int g_fd = -1;
static pthread_mutex_t send_mu = PTHREAD_MUTEX_INITIALIZER;

int net_connected(void) { return g_fd >= 0; }

int net_sendf(const char *fmt, ...)
{
	va_list ap;
	char *s;
	int n, r = -1;
	va_start(ap, fmt);
	n = vasprintf(&s, fmt, ap);
	va_end(ap);
	if (n < 0) return -1;
	s = realloc(s, n + 1), s[n++] = '\n';
	pthread_mutex_lock(&send_mu);
	for (int o = 0; g_fd >= 0 && o < n; o += r)
		if ((r = send(g_fd, s + o, n - o, MSG_NOSIGNAL)) <= 0) { r = -1; break; }
	pthread_mutex_unlock(&send_mu);
	free(s);
	return r < 0 ? -1 : 0;
}

static int dial(const char *host, int port)
{
	struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_STREAM}, *ai;
	char ps[16];
	int fd, err = 1;
	socklen_t len = sizeof err;
	snprintf(ps, sizeof ps, "%d", port);
	if (getaddrinfo(host, ps, &hints, &ai)) return -1;
	fd = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK, 0);
	if (fd >= 0 && (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0 || errno == EINPROGRESS)) {
		struct pollfd p = {fd, POLLOUT, 0};
		if (poll(&p, 1, 2000) == 1) getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
	}
	freeaddrinfo(ai);
	if (err) { if (fd >= 0) close(fd); return -1; }
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
	return fd;
}

static void handle(char *line)
{
	char *f[64];
	int n = 0, i;
	line[strcspn(line, "\r")] = 0;
	for (f[n++] = line; n < 64 && (line = strchr(line, '\t')); f[n++] = ++line) *line = 0;
	for (i = n; i < 64; i++) f[i] = "";
	for (i = 0; i < (int)(sizeof handlers / sizeof *handlers); i++)
		if (!strcmp(f[0], handlers[i].verb)) { handlers[i].fn(f, n); return; }
}

static void read_lines(int fd, int my)
{
	size_t cap = 1 << 16, len = 0;
	char *buf = malloc(cap), *s, *e;
	while (my == gen && net_ok) {
		struct pollfd p = {fd, POLLIN, 0};
		int r = poll(&p, 1, 500);
		if (r < 0 && errno != EINTR) break;
		if (r <= 0) continue;
		if (cap - len < 4096) buf = realloc(buf, cap *= 2);
		ssize_t k = recv(fd, buf + len, cap - len, 0);
		if (k <= 0) break;
		len += k;
		for (s = buf; (e = memchr(s, '\n', buf + len - s)); s = e + 1) *e = 0, handle(s);
		len -= s - buf;
		memmove(buf, s, len);
	}
	free(buf);
}

/* StartNet.callbackCheckNetwork: 1 network, 0 none */
static int check_network(JNIEnv *env, jobject thiz)
{
	jclass c = (*env)->GetObjectClass(env, thiz);
	int r = (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, c, "callbackCheckNetwork", "()I"));
	(*env)->DeleteLocalRef(env, c);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	return r;
}

static int run(JNIEnv *env, jobject thiz, const char *fixed_host, int fixed_port)
{
	int my = __sync_add_and_fetch(&gen, 1), connects = 0;
	core_keep(env, T_STARTNET, thiz);
	core_wake();
	while (my == gen) {
		char *host = fixed_host ? strdup(fixed_host) : jcall_str(g_prefCls, "getServer");
		int port = fixed_host ? fixed_port : jcall_int(g_prefCls, "getServerPort", 0);
		int fd = net_ok && host && check_network(env, thiz) ? dial(host, port) : -1;
		free(host);
		if (fd >= 0) {
			pthread_mutex_lock(&send_mu);
			g_fd = fd;
			pthread_mutex_unlock(&send_mu);
			post_call(T_STARTNET, "callbackVmsConntected", "()V");
			if (connects++) login_again(); /* the first login is the app's */
			read_lines(fd, my);
			pthread_mutex_lock(&send_mu);
			if (g_fd == fd) g_fd = -1;
			pthread_mutex_unlock(&send_mu);
			close(fd);
			if (my == gen) post_call(T_STARTNET, "callbackVmsDiscontected", "(I)V", 0);
		}
		sleep(1);
	}
	return 0;
}

JNI(jint, StartNet, startNet)(JNIEnv *env, jobject thiz) { return run(env, thiz, NULL, 0); }

JNI(jint, StartNet, startNetForParam)(JNIEnv *env, jobject thiz, jstring ip, jint port)
{
	char *host = jstr(env, ip);
	int r = run(env, thiz, host ? host : "", port);
	free(host);
	return r;
}

JNI(void, StartNet, stopVmsNet)(JNIEnv *env, jobject thiz) { __sync_add_and_fetch(&gen, 1); }

/* 1 network up, 0 none: without network the connection is dropped until it comes back */
JNI(jint, StartNet, setNetState)(JNIEnv *env, jclass cls, jint state) { net_ok = state; return 0; }

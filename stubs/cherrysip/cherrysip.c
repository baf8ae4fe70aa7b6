/*
 * cherrysip.c: a STAND-IN for the real native library libcherrysip, which is not in the repo and
 * can't be had. It is not that library. It binds every `external fun` of the SDK
 * (com.evvonia.cherrysip: CherrySipManager, CherryH323Manager, Api) and hands the SIP work on to
 * Debian's libre (libre-dev): registration with digest auth, INVITE/CANCEL/BYE, answer, reject,
 * DTMF as SIP INFO (application/dtmf-relay). Events go back through CherrySipManager's static
 * callbacks (started, stopped, uaEvent) in the strings CherrySipManager.uaEvent parses.
 * No media: the SDP offers/answers PCMU/PCMA (and H264 for video calls) on UDP ports that are
 * bound and drained, nothing is sent. Audio/video devices, codecs, BFCP, H.323, hold, transfer,
 * recording: present and answer plainly (error code, 0, false or "").
 *
 * Build:  stubs/cherrysip/build.sh OUTDIR      (gives OUTDIR/libcherrysip.so and OUTDIR/registrar)
 * Use:    java -Djava.library.path=OUTDIR ...  (System.loadLibrary("cherrysip"))
 * Listen: `sip_listen <ip>:<port>` from <filesPath>/config (the baresip-style config file the SDK
 *         writes); without it 127.0.0.1 on an ephemeral port. 0.0.0.0 means the default source
 *         address and 127.0.0.1. The address is printed on stderr at start.
 * Trace:  CHERRYSIP_TRACE=1 prints every SIP message on stderr; log level >= 4 prints the events.
 * Threads: libre's loop runs on its own thread; JNI calls take the re lock. Callbacks run on one
 *         daemon thread "cherrysip-events", except started() (inside sipStart) and "create"
 *         (inside ua_alloc). Handles (uap, accp, callp, msgp, bevent) are ids: never 0 or reused.
 * Written against Debian bookworm's libre 1.1.0 headers.
 * Far end (Debian baresip) and registrar for manual tests: see the top of registrar.c.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <re.h>

/* ---------------------------------------------------------------- state */

enum { ST_IDLE, ST_INCOMING, ST_OUTGOING, ST_RINGING, ST_EARLY, ST_ESTABLISHED,
       ST_TERMINATED };                     /* the ints of baresip.CallState */

struct hdr { struct le le; char *name, *value; };

struct ua {
	struct le le;
	jlong id, accid;        /* handles given to Kotlin (uap, accp) */
	char *dname, *aor, *user, *host, *params, *auth_pass, *cuser;
	uint32_t regint;
	struct sipreg *reg;
	struct list hdrl;       /* custom SIP headers */
};

struct inmsg {                  /* an incoming INVITE waiting for ua_accept / sip_treply */
	struct le le;
	jlong id, bevent;
	struct ua *ua;
	const struct sip_msg *msg;
	struct tmr tmr;
	bool taken;
};

struct call {
	struct le le;
	jlong id;
	struct ua *ua;
	struct sipsess *sess;
	struct sdp_session *sdp;
	struct sdp_media *am, *vm;
	struct udp_sock *artp, *vrtp;
	struct inmsg *in;
	char *peer_uri, *peer_name, *callid, *rpid, *diverter;
	int state, adir, vdir;
	bool out, muted, got_offer;
	uint64_t t_estab;
	struct tmr tmr;
};

static JavaVM *jvm;
static jclass mgr_cls;
static jmethodID m_started, m_stopped, m_uaevent;
static int log_level = 2;

static struct sip *sip;
static struct sipsess_sock *sess_sock;
static struct sip_lsnr *lsnr;
static struct dnsc *dnsc;
static struct mqueue *mq;
static struct list ual, calll, inl;
static struct sa media_ip;
static jlong last_id = 0x10000;
static bool running, libre_ready;
static pthread_mutex_t start_mx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t start_cv = PTHREAD_COND_INITIALIZER;
static int start_state;                   /* 0 waiting, 1 up, <0 -errno */

/* JNI calls from Java threads do their SIP work holding the re lock; the wake-up makes the loop
   recompute its timers after that. Java code never runs on the re thread. */
static void enter(void) { re_thread_enter(); }
static void leave(void) { re_thread_leave(); if (mq) mqueue_push(mq, 0, NULL); }

static jlong new_id(void) { return ++last_id; }

static int pldup(char **d, const struct pl *pl) { return re_sdprintf(d, "%r", pl); }

/* ---------------------------------------------------------------- events to Kotlin */

enum { EV_UA, EV_STARTED, EV_STOPPED };
struct ev { struct ev *next; int kind; char *s; jlong a, b; };
static struct ev *evq, *evq_tail;
static pthread_mutex_t evq_mx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t evq_cv = PTHREAD_COND_INITIALIZER;
static pthread_mutex_t deliver_mx;         /* recursive: one callback at a time */
static bool ev_thread_up;

static jstring jstr(JNIEnv *env, const char *s)
{
	/* NewStringUTF wants modified UTF-8: 4-byte sequences become '?' */
	const unsigned char *p = (const unsigned char *)(s ? s : "");
	char *buf = malloc(strlen((const char *)p) + 1), *d = buf;
	jstring r;
	if (!buf) return NULL;
	while (*p) {
		if (*p >= 0xf0) { *d++ = '?'; p++; while ((*p & 0xc0) == 0x80) p++; }
		else *d++ = (char)*p++;
	}
	*d = '\0';
	r = (*env)->NewStringUTF(env, buf);
	free(buf);
	return r;
}

static char *jdup(JNIEnv *env, jstring js)       /* mem_alloc'd copy, NULL for null */
{
	char *s = NULL;
	const char *c;
	if (!js) return NULL;
	c = (*env)->GetStringUTFChars(env, js, NULL);
	if (c) { str_dup(&s, c); (*env)->ReleaseStringUTFChars(env, js, c); }
	return s;
}

static void deliver(JNIEnv *env, struct ev *e)
{
	jstring s;
	if (!mgr_cls) return;
	pthread_mutex_lock(&deliver_mx);
	s = jstr(env, e->s);
	if (log_level >= 4 && e->kind == EV_UA)
		fprintf(stderr, "cherrysip: uaEvent(\"%s\", %lld, %lld)\n", e->s,
			(long long)e->a, (long long)e->b);
	if (e->kind == EV_UA && m_uaevent)
		(*env)->CallStaticVoidMethod(env, mgr_cls, m_uaevent, s, e->a, e->b);
	else if (e->kind == EV_STARTED && m_started)
		(*env)->CallStaticVoidMethod(env, mgr_cls, m_started);
	else if (e->kind == EV_STOPPED && m_stopped)
		(*env)->CallStaticVoidMethod(env, mgr_cls, m_stopped, s);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, s);
	pthread_mutex_unlock(&deliver_mx);
}

static void *ev_thread(void *arg)
{
	JNIEnv *env;
	JavaVMAttachArgs aa = { JNI_VERSION_1_6, "cherrysip-events", NULL };
	(void)arg;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, &aa) != JNI_OK)
		return NULL;
	for (;;) {
		struct ev *e;
		pthread_mutex_lock(&evq_mx);
		while (!evq) pthread_cond_wait(&evq_cv, &evq_mx);
		e = evq;
		evq = e->next;
		if (!evq) evq_tail = NULL;
		pthread_mutex_unlock(&evq_mx);
		deliver(env, e);
		free(e->s);
		free(e);
	}
	return NULL;
}

static void push_ev(int kind, jlong a, jlong b, const char *fmt, ...)
{
	struct ev *e = calloc(1, sizeof(*e));
	char *s = NULL;
	va_list ap;
	if (!e) return;
	va_start(ap, fmt);
	re_vsdprintf(&s, fmt, ap);
	va_end(ap);
	e->s = strdup(s ? s : "");
	mem_deref(s);
	e->kind = kind; e->a = a; e->b = b;
	pthread_mutex_lock(&evq_mx);
	if (evq_tail) evq_tail->next = e; else evq = e;
	evq_tail = e;
	pthread_cond_signal(&evq_cv);
	pthread_mutex_unlock(&evq_mx);
}
#define ua_event(ua, callp, ...) push_ev(EV_UA, (ua)->id, (callp), __VA_ARGS__)

/* ---------------------------------------------------------------- lookups */

static struct ua *find_ua(jlong id)
{
	struct le *le;
	LIST_FOREACH(&ual, le) {
		struct ua *ua = le->data;
		if (id && ua->id == id) return ua;
	}
	return NULL;
}

static struct ua *find_acc(jlong id)
{
	struct le *le;
	LIST_FOREACH(&ual, le) {
		struct ua *ua = le->data;
		if (id && ua->accid == id) return ua;
	}
	return NULL;
}

static struct call *find_call(jlong id)
{
	struct le *le;
	LIST_FOREACH(&calll, le) {
		struct call *c = le->data;
		if (id && c->id == id) return c;
	}
	return NULL;
}

static struct inmsg *find_in(jlong id)
{
	struct le *le;
	LIST_FOREACH(&inl, le) {
		struct inmsg *m = le->data;
		if (id && m->id == id) return m;
	}
	return NULL;
}

/* ---------------------------------------------------------------- account line */

/* value of ;name=value in a baresip account parameter string, quotes removed ("" when there
   is no value, NULL when absent); ';' inside double quotes doesn't split */
static char *param_get(const char *params, const char *name)
{
	const char *p = params;
	size_t nl = strlen(name);
	while (p && *p) {
		const char *q, *end;
		bool quoted = false;
		while (*p == ';' || *p == ' ' || *p == '\t') p++;
		for (end = p; *end && (quoted || *end != ';'); end++)
			if (*end == '"') quoted = !quoted;
		if ((size_t)(end - p) >= nl && !strncmp(p, name, nl) &&
		    (p[nl] == '=' || p + nl == end)) {
			char *v = NULL;
			struct pl pl;
			q = p + nl;
			if (*q == '=') q++;
			pl.p = q; pl.l = end - q;
			if (pl.l >= 2 && q[0] == '"' && q[pl.l - 1] == '"') { pl.p++; pl.l -= 2; }
			pldup(&v, &pl);
			return v;
		}
		p = end;
	}
	return NULL;
}

static void ua_destructor(void *arg)
{
	struct ua *ua = arg;
	list_unlink(&ua->le);
	mem_deref(ua->reg);            /* sends REGISTER Expires: 0 when registered */
	list_flush(&ua->hdrl);
	mem_deref(ua->dname); mem_deref(ua->aor); mem_deref(ua->user);
	mem_deref(ua->host); mem_deref(ua->params); mem_deref(ua->auth_pass);
	mem_deref(ua->cuser);
}

static int ua_parse(struct ua *ua, const char *line)
{
	struct sip_addr addr;
	struct pl pl;
	char *v;
	int err;
	while (*line == ' ' || *line == '\t' || *line == '\n' || *line == '\r') line++;
	pl_set_str(&pl, line);
	err = sip_addr_decode(&addr, &pl);
	if (err) return err;
	err  = pldup(&ua->dname, &addr.dname);
	err |= pldup(&ua->aor, &addr.auri);
	err |= pldup(&ua->user, &addr.uri.user);
	err |= re_sdprintf(&ua->host, addr.uri.af == AF_INET6 ? "[%r]" : "%r", &addr.uri.host);
	if (!err && addr.uri.port) {             /* the registrar's URI keeps the port */
		char *hp = NULL;
		err = re_sdprintf(&hp, "%s:%u", ua->host, addr.uri.port);
		mem_deref(ua->host);
		ua->host = hp;
	}
	err |= pldup(&ua->params, &addr.params);
	if (err) return err;
	if (!ua->host[0]) return EINVAL;
	ua->auth_pass = param_get(ua->params, "auth_pass");
	v = param_get(ua->params, "regint");
	ua->regint = v ? (uint32_t)atoi(v) : 3600;
	mem_deref(v);
	return re_sdprintf(&ua->cuser, "%s", ua->user[0] ? ua->user : "cherrysip");
}

static char *acc_param(struct ua *ua, const char *name)   /* mem_alloc'd, never NULL */
{
	char *v = ua ? param_get(ua->params, name) : NULL;
	if (!v) str_dup(&v, "");
	return v;
}

static int hdrs_print(struct re_printf *pf, void *arg)
{
	struct ua *ua = arg;
	struct le *le;
	int err = 0;
	LIST_FOREACH(&ua->hdrl, le) {
		struct hdr *h = le->data;
		err |= re_hprintf(pf, "%s: %s\r\n", h->name, h->value);
	}
	return err;
}

static int auth_h(char **user, char **pass, const char *realm, void *arg)
{
	struct ua *ua = arg;
	char *au = param_get(ua->params, "auth_user");
	int err;
	(void)realm;
	if (!ua->auth_pass || !ua->auth_pass[0]) { mem_deref(au); return EAUTH; }
	err = str_dup(user, au && au[0] ? au : ua->user);
	err |= str_dup(pass, ua->auth_pass);
	mem_deref(au);
	return err;
}

/* outbound proxies become the route set; ob[] are freed by the caller */
static uint32_t ua_routes(struct ua *ua, char *ob[2], const char *routev[2])
{
	uint32_t n = 0;
	int i;
	ob[0] = param_get(ua->params, "outbound");
	ob[1] = param_get(ua->params, "outbound2");
	for (i = 0; i < 2; i++)
		if (ob[i] && ob[i][0]) routev[n++] = ob[i];
	return n;
}

/* ---------------------------------------------------------------- registration */

static void reg_resp_h(int err, const struct sip_msg *msg, void *arg)
{
	struct ua *ua = arg;
	if (err)
		ua_event(ua, 0, "registering failed,%m", err);
	else if (msg->scode >= 200 && msg->scode < 300)
		ua_event(ua, 0, "registered");
	else if (msg->scode >= 300)
		ua_event(ua, 0, "registering failed,%u %r", msg->scode, &msg->reason);
}

static int ua_do_register(struct ua *ua)
{
	char *ob[2] = { NULL, NULL }, *reg_uri = NULL;
	const char *routev[2];
	uint32_t routec;
	int err;
	if (!sip) return ENOTCONN;
	if (!ua->regint) return 0;      /* no-register mode: nothing to send, nothing to emit */
	routec = ua_routes(ua, ob, routev);
	err = re_sdprintf(&reg_uri, "sip:%s", ua->host);
	if (!err) {
		ua->reg = mem_deref(ua->reg);
		ua_event(ua, 0, "registering");
		err = sipreg_register(&ua->reg, sip, reg_uri, ua->aor, ua->dname, ua->aor,
				      ua->regint, ua->cuser, routec ? routev : NULL, routec,
				      0, auth_h, ua, false, reg_resp_h, ua, NULL,
				      "%H", hdrs_print, ua);
		if (err) ua_event(ua, 0, "registering failed,%m", err);
	}
	mem_deref(reg_uri); mem_deref(ob[0]); mem_deref(ob[1]);
	return err;
}

/* ---------------------------------------------------------------- calls: SDP and media */

static void rtp_drain(const struct sa *src, struct mbuf *mb, void *arg)
{
	(void)src; (void)mb; (void)arg;       /* media is not played: received RTP is dropped */
}

static int media_add(struct call *c, struct sdp_media **mp, struct udp_sock **usp,
		     const char *name)
{
	struct sa la = media_ip;
	int err;
	sa_set_port(&la, 0);
	err = udp_listen(usp, &la, rtp_drain, c);
	if (!err) err = udp_local_get(*usp, &la);
	if (!err) err = sdp_media_add(mp, c->sdp, name, sa_port(&la), "RTP/AVP");
	return err;
}

static int call_sdp(struct call *c, bool video)
{
	int err;
	if (c->sdp) return 0;
	err = sdp_session_alloc(&c->sdp, &media_ip);
	if (!err) err = media_add(c, &c->am, &c->artp, "audio");
	if (!err) err = sdp_format_add(NULL, c->am, false, "0", "PCMU", 8000, 1,
				       NULL, NULL, NULL, false, NULL);
	if (!err) err = sdp_format_add(NULL, c->am, false, "8", "PCMA", 8000, 1,
				       NULL, NULL, NULL, false, NULL);
	if (!err) err = sdp_format_add(NULL, c->am, false, "101", "telephone-event", 8000, 1,
				       NULL, NULL, NULL, false, "0-15");
	if (!err && video) {
		err = media_add(c, &c->vm, &c->vrtp, "video");
		if (!err) err = sdp_format_add(NULL, c->vm, false, "96", "H264", 90000, 1,
					       NULL, NULL, NULL, false, "packetization-mode=1");
	}
	return err;
}

static void sdp_dirs(struct call *c)
{
	if (c->am) sdp_media_set_ldir(c->am, (enum sdp_dir)(c->adir & 3));
	if (c->vm) {
		sdp_media_set_disabled(c->vm, c->vdir == 0);
		sdp_media_set_ldir(c->vm, (enum sdp_dir)(c->vdir & 3));
	}
}

static int sdp_decode_msg(struct call *c, const struct sip_msg *msg, bool offer)
{
	size_t pos = msg->mb->pos;
	int err;
	if (!mbuf_get_left(msg->mb)) return 0;
	err = sdp_decode(c->sdp, msg->mb, offer);
	msg->mb->pos = pos;
	return err;
}

static bool has_video(const struct call *c)
{
	if (!c->vm || (c->vdir == 0 && c->state != ST_INCOMING)) return false;
	return sdp_media_rport(c->vm) != 0 || (c->out && c->state < ST_ESTABLISHED);
}

/* ---------------------------------------------------------------- calls: lifetime */

static void call_destructor(void *arg)
{
	struct call *c = arg;
	list_unlink(&c->le);
	tmr_cancel(&c->tmr);
	mem_deref(c->sess);
	mem_deref(c->sdp); mem_deref(c->artp); mem_deref(c->vrtp);
	mem_deref(c->in);
	mem_deref(c->peer_uri); mem_deref(c->peer_name); mem_deref(c->callid);
	mem_deref(c->rpid); mem_deref(c->diverter);
}

static struct call *call_new(struct ua *ua)
{
	struct call *c = mem_zalloc(sizeof(*c), call_destructor);
	if (!c) return NULL;
	c->id = new_id();
	c->ua = ua;
	c->adir = 3;
	tmr_init(&c->tmr);
	list_append(&calll, &c->le, c);
	return c;
}

static void call_linger_h(void *arg) { mem_deref(arg); }

/* the session is gone; the handle stays valid for the Kotlin's late reads, then is freed */
static void call_end(struct call *c)
{
	c->sess = mem_deref(c->sess);
	c->state = ST_TERMINATED;
	tmr_start(&c->tmr, 30000, call_linger_h, c);
}

static void peer_info(struct call *c, const struct sip_msg *msg, const struct sip_taddr *peer)
{
	const struct sip_hdr *h;
	if (!msg) return;
	if (pl_isset(&peer->dname)) { mem_deref(c->peer_name); pldup(&c->peer_name, &peer->dname); }
	h = sip_msg_xhdr(msg, "Remote-Party-ID");
	if (!h) h = sip_msg_hdr(msg, SIP_HDR_P_ASSERTED_IDENTITY);
	if (h) { mem_deref(c->rpid); pldup(&c->rpid, &h->val); }
}

static void close_h(int err, const struct sip_msg *msg, void *arg)
{
	struct call *c = arg;
	jlong uap = c->ua ? c->ua->id : 0;
	/* a SIP response gives "<code> <phrase>",<code>; a BYE/CANCEL or a transport error gives
	   the errno text with its number, e.g. "Connection reset by peer (104)",0 */
	if (msg && !msg->req && msg->scode)
		push_ev(EV_UA, uap, c->id, "call closed,%u %r,%u", msg->scode, &msg->reason,
			msg->scode);
	else
		push_ev(EV_UA, uap, c->id, "call closed,%m (%d),0", err ? err : ECONNRESET,
			err ? err : ECONNRESET);
	call_end(c);
}

static int offer_h(struct mbuf **descp, const struct sip_msg *msg, void *arg)
{
	struct call *c = arg;                 /* re-INVITE: answer with the current directions */
	int err = sdp_decode_msg(c, msg, true);
	if (!err) err = sdp_encode(descp, c->sdp, false);
	return err;
}

static int answer_h(const struct sip_msg *msg, void *arg)
{
	struct call *c = arg;
	int err = sdp_decode_msg(c, msg, false);
	if (!msg->req && msg->scode >= 200 && msg->scode < 300 && c->out)
		ua_event(c->ua, c->id, "remote call answered");
	return err;
}

static void progr_h(const struct sip_msg *msg, void *arg)
{
	struct call *c = arg;
	peer_info(c, msg, &msg->to);
	if (msg->scode == 183) {
		c->state = ST_EARLY;
		ua_event(c->ua, c->id, "call progress");
	}
	else if (msg->scode >= 180) {
		c->state = ST_RINGING;
		ua_event(c->ua, c->id, "call ringing");
	}
}

static void estab_h(const struct sip_msg *msg, void *arg)
{
	struct call *c = arg;
	if (c->out) peer_info(c, msg, &msg->to);
	c->state = ST_ESTABLISHED;
	c->t_estab = tmr_jiffies();
	ua_event(c->ua, c->id, "call established");
}

static void info_h(struct sip *s, const struct sip_msg *msg, void *arg)
{
	(void)arg;                            /* remote DTMF etc.: acknowledged, no event */
	(void)sip_treply(NULL, s, msg, 200, "OK");
}

static void info_resp_h(int err, const struct sip_msg *msg, void *arg)
{
	(void)err; (void)msg; (void)arg;
}

/* ---------------------------------------------------------------- incoming */

static void inmsg_destructor(void *arg)
{
	struct inmsg *m = arg;
	list_unlink(&m->le);
	tmr_cancel(&m->tmr);
	mem_deref((void *)m->msg);
}

static void inmsg_timeout(void *arg)
{
	struct inmsg *m = arg;                /* neither accepted nor answered by the Kotlin */
	if (!m->taken) (void)sip_treply(NULL, sip, m->msg, 480, "Temporarily Unavailable");
	mem_deref(m);
}

static struct ua *ua_for(const struct sip_msg *msg)
{
	struct le *le;
	LIST_FOREACH(&ual, le) {
		struct ua *ua = le->data;
		if (!pl_strcmp(&msg->uri.user, ua->cuser) || !pl_strcmp(&msg->to.uri.user, ua->user))
			return ua;
	}
	return ual.head ? ual.head->data : NULL;
}

static void conn_h(const struct sip_msg *msg, void *arg)
{
	struct ua *ua = ua_for(msg);
	struct inmsg *m;
	struct le *le;
	(void)arg;
	if (!ua) { (void)sip_treply(NULL, sip, msg, 404, "Not Found"); return; }
	LIST_FOREACH(&inl, le) {          /* a retransmission of an INVITE still pending */
		m = le->data;
		if (!pl_cmp(&m->msg->callid, &msg->callid) && !m->taken) return;
	}
	m = mem_zalloc(sizeof(*m), inmsg_destructor);
	if (!m) { (void)sip_treply(NULL, sip, msg, 500, "Server Internal Error"); return; }
	m->id = new_id();
	m->bevent = new_id();
	m->ua = ua;
	m->msg = mem_ref((void *)msg);
	tmr_init(&m->tmr);
	tmr_start(&m->tmr, 32000, inmsg_timeout, m);
	list_append(&inl, &m->le, m);
	push_ev(EV_UA, ua->id, m->id, "incoming call,%r,%lld", &msg->from.auri,
		(long long)m->bevent);
}

static bool req_h(const struct sip_msg *msg, void *arg)
{
	(void)arg;
	if (!pl_strcmp(&msg->met, "OPTIONS")) {
		(void)sip_replyf(sip, msg, 200, "OK",
				 "Allow: INVITE,ACK,BYE,CANCEL,OPTIONS,INFO\r\n"
				 "Content-Length: 0\r\n\r\n");
		return true;
	}
	return false;
}

/* ---------------------------------------------------------------- the re thread */

static void mq_h(int id, void *data, void *arg) { (void)id; (void)data; (void)arg; }
static void exit_h(void *arg) { (void)arg; re_cancel(); }

static void trace_h(bool tx, enum sip_transp tp, const struct sa *src, const struct sa *dst,
		    const uint8_t *pkt, size_t len, void *arg)
{
	(void)tp; (void)arg;
	re_fprintf(stderr, "cherrysip: %s %J -> %J\n%b\n", tx ? "send" : "recv", src, dst,
		   pkt, len);
}

static struct start_args { char *path, *software; } sargs;

static int listen_addr(const char *path, struct sa *sa)
{
	char *fn = NULL, line[512];
	FILE *f;
	int err = sa_set_str(sa, "127.0.0.1", 0);
	if (re_sdprintf(&fn, "%s/config", path ? path : ".")) return err;
	f = fopen(fn, "r");
	mem_deref(fn);
	if (!f) return err;
	while (fgets(line, sizeof(line), f)) {
		char *v = line + strspn(line, " \t");
		if (strncmp(v, "sip_listen", 10) || (v[10] != ' ' && v[10] != '\t')) continue;
		v += 10 + strspn(v + 10, " \t");
		v[strcspn(v, " \t\r\n#")] = '\0';
		if (sa_decode(sa, v, strlen(v)) && sa_set_str(sa, v, 5060)) {
			fprintf(stderr, "cherrysip: bad sip_listen '%s'\n", v);
			sa_set_str(sa, "127.0.0.1", 0);
		}
	}
	fclose(f);
	return 0;
}

static int add_transp(struct sa *la)     /* UDP and TCP; an ephemeral port is filled in */
{
	int err = sip_transp_add(sip, SIP_TRANSP_UDP, la);
	if (err) return err;
	if (!sa_port(la)) { struct sa d = *la; (void)sip_transp_laddr(sip, la, SIP_TRANSP_UDP, &d); }
	if (sip_transp_add(sip, SIP_TRANSP_TCP, la))
		re_fprintf(stderr, "cherrysip: no TCP on %J\n", la);
	re_fprintf(stderr, "cherrysip: SIP listening on %J\n", la);
	return 0;
}

static int stack_up(void)
{
	struct sa la, nsv[4];
	uint32_t nsn = 4;
	char dom[64] = "";
	int err;
	listen_addr(sargs.path, &la);
	if (!dns_srv_get(dom, sizeof(dom), nsv, &nsn) && nsn)
		(void)dnsc_alloc(&dnsc, NULL, nsv, nsn);
	err = sip_alloc(&sip, dnsc, 32, 32, 32, sargs.software ? sargs.software : "cherrysip",
			exit_h, NULL);
	if (err) return err;
	if (getenv("CHERRYSIP_TRACE")) sip_set_trace_handler(sip, trace_h);
	if (sa_is_any(&la)) {            /* the default source address, then loopback */
		struct sa lo, def;
		sa_set_str(&lo, "127.0.0.1", sa_port(&la));
		if (!net_default_source_addr_get(AF_INET, &def) && !sa_is_loopback(&def)) {
			sa_set_port(&def, sa_port(&la));
			if (!add_transp(&def)) sa_set_port(&lo, sa_port(&def));
		}
		err = add_transp(&lo);
	}
	else
		err = add_transp(&la);
	if (err) return err;
	(void)sip_transp_laddr(sip, &media_ip, SIP_TRANSP_UDP, NULL);
	err = sipsess_listen(&sess_sock, sip, 32, conn_h, NULL);
	if (!err) err = sip_listen(&lsnr, sip, true, req_h, NULL);
	if (!err) err = mqueue_alloc(&mq, mq_h, NULL);
	return err;
}

static void stack_down(void)
{
	list_flush(&calll);
	list_flush(&inl);
	list_flush(&ual);
	sess_sock = mem_deref(sess_sock);
	lsnr = mem_deref(lsnr);
	sip = mem_deref(sip);
	dnsc = mem_deref(dnsc);
	mq = mem_deref(mq);
}

static void start_signal(int st)
{
	pthread_mutex_lock(&start_mx);
	start_state = st;
	pthread_cond_broadcast(&start_cv);
	pthread_mutex_unlock(&start_mx);
}

static void ready_h(void *arg) { (void)arg; start_signal(1); }

static void *re_thread(void *arg)
{
	struct tmr ready;
	int err;
	(void)arg;
	err = stack_up();
	if (err) {
		re_fprintf(stderr, "cherrysip: SIP start failed: %m\n", err);
		stack_down();
		start_signal(-err);
		return NULL;
	}
	tmr_init(&ready);
	tmr_start(&ready, 0, ready_h, NULL);   /* runs once the loop holds the lock */
	err = re_main(NULL);
	tmr_cancel(&ready);
	re_thread_enter();               /* Java threads may still be calling in */
	stack_down();
	running = false;
	re_thread_leave();
	push_ev(EV_STOPPED, 0, 0, "%s", err ? "re_main failed" : "");
	return NULL;
}

/* ---------------------------------------------------------------- CherrySipManager */

#define MGR(n) JNICALL Java_com_evvonia_cherrysip_managers_CherrySipManager_##n

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_mutexattr_t a;
	(void)reserved;
	jvm = vm;
	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&deliver_mx, &a);
	return JNI_VERSION_1_6;
}

static jmethodID static_method(JNIEnv *env, const char *name, const char *sig)
{
	jmethodID m = (*env)->GetStaticMethodID(env, mgr_cls, name, sig);
	if (!m) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "cherrysip: no CherrySipManager.%s%s\n", name, sig);
	}
	return m;
}

JNIEXPORT void MGR(sipStart)(JNIEnv *env, jobject thiz, jstring path, jstring address,
			    jint loglevel, jstring software)
{
	pthread_t tid;
	struct ev e = { NULL, EV_STARTED, "", 0, 0 };
	jclass cc = (*env)->FindClass(env, "java/lang/Class");
	int st;
	(void)address;                   /* link addresses: the stack picks its own */
	log_level = loglevel;
	/* classes are resolved here, on a Java thread, through the caller's class loader */
	if (!mgr_cls) {
		jclass k = (cc && (*env)->IsInstanceOf(env, thiz, cc)) ? (jclass)thiz
			: (*env)->GetObjectClass(env, thiz);
		mgr_cls = (*env)->NewGlobalRef(env, k);
		m_started = static_method(env, "started", "()V");
		m_stopped = static_method(env, "stopped", "(Ljava/lang/String;)V");
		m_uaevent = static_method(env, "uaEvent", "(Ljava/lang/String;JJ)V");
	}
	if (!ev_thread_up) {
		ev_thread_up = !pthread_create(&tid, NULL, ev_thread, NULL);
		if (ev_thread_up) pthread_detach(tid);
	}
	pthread_mutex_lock(&start_mx);
	if (running) {
		pthread_mutex_unlock(&start_mx);
		deliver(env, &e);
		return;
	}
	if (!libre_ready) libre_ready = !libre_init();
	mem_deref(sargs.path); mem_deref(sargs.software);
	sargs.path = jdup(env, path);
	sargs.software = jdup(env, software);
	start_state = 0;
	running = true;
	if (pthread_create(&tid, NULL, re_thread, NULL)) {
		running = false;
		start_state = -EAGAIN;
	}
	else {
		pthread_detach(tid);
		while (!start_state) pthread_cond_wait(&start_cv, &start_mx);
	}
	st = start_state;
	if (st < 0) running = false;
	pthread_mutex_unlock(&start_mx);
	if (st < 0) {
		char *s = NULL;
		struct ev f = { NULL, EV_STOPPED, NULL, 0, 0 };
		re_sdprintf(&s, "%m", -st);
		f.s = s;
		deliver(env, &f);
		mem_deref(s);
		return;
	}
	deliver(env, &e);
}

JNIEXPORT void MGR(sipStop)(JNIEnv *env, jobject thiz, jboolean force)
{
	(void)env; (void)thiz;
	if (!running || !sip) return;
	enter();
	list_flush(&calll);              /* CANCEL / BYE */
	list_flush(&inl);
	list_flush(&ual);                /* un-REGISTER */
	sip_close(sip, force);           /* exit_h -> re_cancel when transactions are done */
	if (force) re_cancel();
	leave();
}

/* ---------------------------------------------------------------- Api: stack */

#define API(n) JNICALL Java_com_evvonia_cherrysip_Api_##n

JNIEXPORT jstring API(baresip_1command)(JNIEnv *env, jobject thiz, jstring cmd)
{
	(void)thiz; (void)cmd;           /* bfcp_cmd, bi, bstop, bfcp, aumix_*, vidrate: no such
					    modules here; "" reads as "not connected" */
	return jstr(env, "");
}

JNIEXPORT void API(net_1debug)(JNIEnv *env, jobject thiz)
{
	(void)env; (void)thiz;
	if (log_level >= 4) re_fprintf(stderr, "cherrysip: net: media address %j\n", &media_ip);
}

JNIEXPORT void API(module_1load)(JNIEnv *env, jobject thiz, jstring name)
{
	(void)env; (void)thiz; (void)name;    /* no loadable modules */
}

JNIEXPORT void API(setVideoCodecs)(JNIEnv *env, jobject thiz, jobjectArray codecs)
{
	(void)env; (void)thiz; (void)codecs;  /* the SDP offers H264 with its default fmtp */
}

/* ---------------------------------------------------------------- Api: user agent, account */

JNIEXPORT jlong API(ua_1alloc)(JNIEnv *env, jobject thiz, jstring jline)
{
	char *line = jdup(env, jline);
	struct ua *ua;
	struct ev e = { NULL, EV_UA, "create", 0, 0 };
	(void)thiz;
	if (!line) return 0;
	ua = mem_zalloc(sizeof(*ua), ua_destructor);
	if (!ua || ua_parse(ua, line)) {
		fprintf(stderr, "cherrysip: ua_alloc: bad account line: %s\n", line);
		mem_deref(ua); mem_deref(line);
		return 0;
	}
	mem_deref(line);
	enter();
	ua->id = new_id();
	ua->accid = new_id();
	list_append(&ual, &ua->le, ua);
	e.a = ua->id;
	leave();
	deliver(env, &e);                /* "create" comes before any other event of this UA */
	return e.a;
}

JNIEXPORT void API(ua_1register)(JNIEnv *env, jobject thiz, jlong uap)
{
	struct ua *ua;
	(void)env; (void)thiz;
	enter();
	if ((ua = find_ua(uap))) ua_do_register(ua);
	leave();
}

JNIEXPORT void API(ua_1unregister)(JNIEnv *env, jobject thiz, jlong uap)
{
	struct ua *ua;
	(void)env; (void)thiz;
	enter();
	if ((ua = find_ua(uap)) && ua->reg) {
		ua_event(ua, 0, "unregistering");
		ua->reg = mem_deref(ua->reg);    /* REGISTER with Expires: 0 */
	}
	leave();
}

JNIEXPORT void API(ua_1destroy)(JNIEnv *env, jobject thiz, jlong uap)
{
	struct ua *ua;
	struct le *le;
	(void)env; (void)thiz;
	enter();
	if ((ua = find_ua(uap))) {
		for (le = calll.head; le; ) {
			struct call *c = le->data;
			le = le->next;
			if (c->ua == ua) mem_deref(c);
		}
		for (le = inl.head; le; ) {
			struct inmsg *m = le->data;
			le = le->next;
			if (m->ua == ua) inmsg_timeout(m);
		}
		mem_deref(ua);
	}
	leave();
}

JNIEXPORT void API(ua_1add_1custom_1hdr)(JNIEnv *env, jobject thiz, jlong uap, jstring name,
					 jstring value)
{
	struct ua *ua;
	struct hdr *h = mem_zalloc(sizeof(*h), NULL);
	(void)thiz;
	if (!h) return;
	h->name = jdup(env, name);
	h->value = jdup(env, value);
	enter();
	if ((ua = find_ua(uap)) && h->name && h->value) list_append(&ua->hdrl, &h->le, h), h = NULL;
	leave();
	if (h) { mem_deref(h->name); mem_deref(h->value); mem_deref(h); }
}

JNIEXPORT void API(ua_1rm_1custom_1hdr)(JNIEnv *env, jobject thiz, jlong uap, jstring jname)
{
	struct ua *ua;
	struct le *le;
	char *name = jdup(env, jname);
	(void)thiz;
	if (!name) return;
	enter();
	if ((ua = find_ua(uap))) {
		for (le = ua->hdrl.head; le; ) {
			struct hdr *h = le->data;
			le = le->next;
			if (!str_casecmp(h->name, name)) {
				list_unlink(&h->le);
				mem_deref(h->name); mem_deref(h->value); mem_deref(h);
			}
		}
	}
	leave();
	mem_deref(name);
}

JNIEXPORT jlong API(ua_1account)(JNIEnv *env, jobject thiz, jlong uap)
{
	struct ua *ua;
	jlong r = 0;
	(void)env; (void)thiz;
	enter();
	if ((ua = find_ua(uap))) r = ua->accid;
	leave();
	return r;
}

/* account getters: accp from ua_account(uap); "extra", "video_codecs": that parameter */
static jstring acc_str(JNIEnv *env, jlong accp, const char *what)
{
	struct ua *ua;
	char *v = NULL;
	jstring r;
	enter();
	ua = find_acc(accp);
	if (!ua) str_dup(&v, "");
	else if (!strcmp(what, "aor")) str_dup(&v, ua->aor);
	else if (!strcmp(what, "auth_pass")) str_dup(&v, ua->auth_pass ? ua->auth_pass : "");
	else if (!strcmp(what, "auth_user")) {
		v = param_get(ua->params, "auth_user");
		if (!v || !v[0]) { mem_deref(v); v = NULL; str_dup(&v, ua->user); }
	}
	else v = acc_param(ua, what);
	leave();
	r = jstr(env, v);
	mem_deref(v);
	return r;
}

JNIEXPORT jstring API(account_1aor)(JNIEnv *e, jobject t, jlong a)
{ (void)t; return acc_str(e, a, "aor"); }
JNIEXPORT jstring API(account_1auth_1user)(JNIEnv *e, jobject t, jlong a)
{ (void)t; return acc_str(e, a, "auth_user"); }
JNIEXPORT jstring API(account_1auth_1pass)(JNIEnv *e, jobject t, jlong a)
{ (void)t; return acc_str(e, a, "auth_pass"); }
JNIEXPORT jstring API(account_1extra)(JNIEnv *e, jobject t, jlong a)
{ (void)t; return acc_str(e, a, "extra"); }
JNIEXPORT jstring API(account_1video_1codecs)(JNIEnv *e, jobject t, jlong a)
{ (void)t; return acc_str(e, a, "video_codecs"); }

JNIEXPORT void API(account_1set_1auth_1pass)(JNIEnv *env, jobject thiz, jlong accp, jstring pass)
{
	struct ua *ua;
	char *p = jdup(env, pass);
	(void)thiz;
	enter();
	if ((ua = find_acc(accp))) { mem_deref(ua->auth_pass); ua->auth_pass = p; p = NULL; }
	leave();
	mem_deref(p);
}

/* ---------------------------------------------------------------- Api: SIP message */

JNIEXPORT jstring API(sip_1msg_1xhdr)(JNIEnv *env, jobject thiz, jlong msgp, jstring jname)
{
	struct inmsg *m;
	char *name = jdup(env, jname), *v = NULL;
	jstring r;
	(void)thiz;
	enter();
	if (name && (m = find_in(msgp))) {
		const struct sip_hdr *h = sip_msg_xhdr(m->msg, name);
		if (h) pldup(&v, &h->val);
	}
	leave();
	r = jstr(env, v);
	mem_deref(v); mem_deref(name);
	return r;
}

JNIEXPORT void API(sip_1treply)(JNIEnv *env, jobject thiz, jlong msgp, jint code, jstring reason)
{
	struct inmsg *m;
	char *rs = jdup(env, reason);
	(void)thiz;
	enter();
	if ((m = find_in(msgp)) && !m->taken && sip) {
		(void)sip_treply(NULL, sip, m->msg, (uint16_t)code, rs ? rs : "");
		if (code >= 200) { m->taken = true; tmr_start(&m->tmr, 5000, inmsg_timeout, m); }
	}
	leave();
	mem_deref(rs);
}

JNIEXPORT void API(bevent_1stop)(JNIEnv *env, jobject thiz, jlong bevent)
{
	(void)env; (void)thiz; (void)bevent;  /* no other event handlers to stop */
}

/* ---------------------------------------------------------------- Api: calls */

JNIEXPORT jlong API(ua_1call_1alloc)(JNIEnv *env, jobject thiz, jlong uap, jlong xcallp,
				    jint vidmode)
{
	struct ua *ua;
	struct call *c = NULL;
	(void)env; (void)thiz; (void)xcallp;
	enter();
	if ((ua = find_ua(uap)) && sip) {
		c = call_new(ua);
		if (c) { c->out = true; c->vdir = vidmode ? 3 : 0; }
	}
	leave();
	return c ? c->id : 0;
}

JNIEXPORT jint API(call_1connect)(JNIEnv *env, jobject thiz, jlong callp, jstring juri)
{
	struct call *c;
	struct mbuf *desc = NULL;
	char *uri = jdup(env, juri), *ob[2] = { NULL, NULL };
	const char *routev[2];
	uint32_t routec;
	int err = EINVAL;
	(void)thiz;
	enter();
	c = find_call(callp);
	if (uri && c && c->out && !c->sess && c->state == ST_IDLE && sip) {
		struct ua *ua = c->ua;
		err = call_sdp(c, c->vdir != 0);
		if (!err) { sdp_dirs(c); err = sdp_encode(&desc, c->sdp, true); }
		routec = ua_routes(ua, ob, routev);
		if (!err)
			err = sipsess_connect(&c->sess, sess_sock, uri, ua->dname, ua->aor, ua->cuser,
					      routec ? routev : NULL, routec, "application/sdp",
					      desc, auth_h, ua, false, offer_h, answer_h,
					      progr_h, estab_h, info_h, NULL, close_h, c,
					      "%H", hdrs_print, ua);
		if (!err) {
			str_dup(&c->peer_uri, uri);
			str_dup(&c->callid, sip_dialog_callid(sipsess_dialog(c->sess)));
			c->state = ST_OUTGOING;
			ua_event(ua, c->id, "call outgoing");
		}
	}
	leave();
	mem_deref(desc); mem_deref(uri); mem_deref(ob[0]); mem_deref(ob[1]);
	return err;
}

JNIEXPORT void API(ua_1accept)(JNIEnv *env, jobject thiz, jlong uap, jlong msgp)
{
	struct inmsg *m;
	struct call *c = NULL;
	int err = EINVAL;
	(void)env; (void)thiz;
	enter();
	m = find_in(msgp);
	if (m && !m->taken && m->ua && (!uap || m->ua->id == uap) && sip) {
		const struct sip_msg *msg = m->msg;
		c = call_new(m->ua);
		err = c ? call_sdp(c, true) : ENOMEM;
		if (!err && mbuf_get_left(msg->mb)) {
			err = sdp_decode_msg(c, msg, true);
			c->got_offer = !err;
		}
		if (!err) {
			c->vdir = sdp_media_rport(c->vm) ? 3 : 0;
			err = sipsess_accept(&c->sess, sess_sock, msg, 180, "Ringing", m->ua->cuser,
					     "application/sdp", NULL, auth_h, m->ua, false,
					     offer_h, answer_h, estab_h, info_h, NULL, close_h, c,
					     NULL);
		}
		if (!err) {
			const struct sip_hdr *h = sip_msg_xhdr(msg, "Diversion");
			m->taken = true;
			tmr_cancel(&m->tmr);
			c->in = m;                  /* the call owns the message from now on */
			c->state = ST_INCOMING;
			pldup(&c->peer_uri, &msg->from.auri);
			pldup(&c->callid, &msg->callid);
			if (h) pldup(&c->diverter, &h->val);
			peer_info(c, msg, &msg->from);
			ua_event(m->ua, c->id, "call incoming,%s", c->peer_uri);
		}
		else {
			re_fprintf(stderr, "cherrysip: ua_accept: %m\n", err);
			(void)sip_treply(NULL, sip, msg, 500, "Server Internal Error");
			m->taken = true;
			mem_deref(c);
		}
	}
	leave();
}

JNIEXPORT void API(ua_1answer)(JNIEnv *env, jobject thiz, jlong uap, jlong callp, jint video)
{
	struct call *c;
	struct mbuf *desc = NULL;
	(void)env; (void)thiz; (void)uap;
	enter();
	c = find_call(callp);
	if (c && c->sess && !c->out && c->state == ST_INCOMING) {
		int err;
		if (!video) c->vdir = 0;
		else if (c->vdir == 0 && sdp_media_rport(c->vm)) c->vdir = 3;
		sdp_dirs(c);
		err = sdp_encode(&desc, c->sdp, !c->got_offer);
		if (!err) err = sipsess_answer(c->sess, 200, "OK", desc, "%H", hdrs_print, c->ua);
		if (!err) ua_event(c->ua, c->id, "call answered");
		else re_fprintf(stderr, "cherrysip: ua_answer: %m\n", err);
	}
	leave();
	mem_deref(desc);
}

JNIEXPORT void API(ua_1hangup)(JNIEnv *env, jobject thiz, jlong uap, jlong callp, jint code,
			       jstring jreason)
{
	struct call *c;
	char *reason = jdup(env, jreason);
	(void)thiz;
	enter();
	c = find_call(callp);
	if (!c && !callp) {              /* no call given: the UA's newest live call */
		struct le *le;
		LIST_FOREACH(&calll, le) {
			struct call *x = le->data;
			if (x->ua && x->ua->id == uap && x->sess) c = x;
		}
	}
	if (c && c->sess) {
		if (!c->out && c->state == ST_INCOMING) {
			uint16_t sc = (code >= 300 && code <= 699) ? (uint16_t)code : 486;
			(void)sipsess_reject(c->sess, sc, reason && reason[0] ? reason : "Busy Here",
					     NULL);
		}
		/* freeing the session sends CANCEL (early outgoing) or BYE (established) */
		push_ev(EV_UA, c->ua ? c->ua->id : uap, c->id, "call closed,%s,%d",
			reason && reason[0] ? reason : "Rejected by user", code);
		call_end(c);
	}
	leave();
	mem_deref(reason);
}

JNIEXPORT void API(call_1destroy)(JNIEnv *env, jobject thiz, jlong callp)
{
	struct call *c;
	(void)env; (void)thiz;
	enter();
	if ((c = find_call(callp))) mem_deref(c);
	leave();
}

JNIEXPORT jint API(call_1send_1digit)(JNIEnv *env, jobject thiz, jlong callp, jchar key)
{
	struct call *c;
	struct mbuf *mb;
	int err = EINVAL;
	(void)env; (void)thiz;
	if (key == 0) return 0;          /* key release */
	if (!strchr("0123456789*#ABCDabcd", (int)key) || key > 127) return EINVAL;
	mb = mbuf_alloc(64);
	if (!mb) return ENOMEM;
	mbuf_printf(mb, "Signal=%c\r\nDuration=250\r\n", (char)key);
	mb->pos = 0;
	enter();
	c = find_call(callp);
	if (c && c->sess && c->state == ST_ESTABLISHED)
		err = sipsess_info(c->sess, "application/dtmf-relay", mb, info_resp_h, c);
	leave();
	mem_deref(mb);
	return err;
}

JNIEXPORT void API(call_1set_1media_1direction)(JNIEnv *env, jobject thiz, jlong callp,
						jint adir, jint vdir)
{
	struct call *c;
	(void)env; (void)thiz;
	enter();
	if ((c = find_call(callp))) { c->adir = adir; c->vdir = vdir; }
	leave();
}

JNIEXPORT void API(call_1audio_1mute)(JNIEnv *env, jobject thiz, jlong callp, jboolean mute)
{
	struct call *c;
	(void)env; (void)thiz;
	enter();
	if ((c = find_call(callp))) c->muted = mute;   /* nothing is sent either way */
	leave();
}

JNIEXPORT jboolean API(call_1ismuted)(JNIEnv *env, jobject thiz, jlong callp)
{
	struct call *c;
	bool r = false;
	(void)env; (void)thiz;
	enter();
	if ((c = find_call(callp))) r = c->muted;
	leave();
	return r;
}

static jstring call_str(JNIEnv *env, jlong callp, int what)
{
	struct call *c;
	char *v = NULL;
	jstring r;
	enter();
	if ((c = find_call(callp))) {
		switch (what) {
		case 0: str_dup(&v, c->peer_name ? c->peer_name : ""); break;
		case 1: str_dup(&v, c->rpid ? c->rpid : ""); break;
		case 2: str_dup(&v, c->callid ? c->callid : ""); break;
		case 3: str_dup(&v, c->diverter ? c->diverter : ""); break;
		case 4:
			re_sdprintf(&v, "%d,%d", c->am ? (int)sdp_media_dir(c->am) : 0,
				    has_video(c) ? (int)sdp_media_dir(c->vm) : 0);
			break;
		case 5: case 6: {
			struct sdp_media *sm = what == 5 ? c->am : (has_video(c) ? c->vm : NULL);
			const struct sdp_format *f = sm ? sdp_media_rformat(sm, NULL) : NULL;
			if (f) re_sdprintf(&v, "%s/%u/%u", f->name, f->srate, f->ch);
			break;
		}
		}
	}
	leave();
	r = jstr(env, v);
	mem_deref(v);
	return r;
}

JNIEXPORT jstring API(call_1peername)(JNIEnv *e, jobject t, jlong c)
{ (void)t; return call_str(e, c, 0); }
JNIEXPORT jstring API(call_1remote_1party_1id)(JNIEnv *e, jobject t, jlong c)
{ (void)t; return call_str(e, c, 1); }
JNIEXPORT jstring API(call_1id)(JNIEnv *e, jobject t, jlong c)
{ (void)t; return call_str(e, c, 2); }
JNIEXPORT jstring API(call_1diverter_1uri)(JNIEnv *e, jobject t, jlong c)
{ (void)t; return call_str(e, c, 3); }
JNIEXPORT jstring API(call_1get_1media_1estdir)(JNIEnv *e, jobject t, jlong c)
{ (void)t; return call_str(e, c, 4); }
JNIEXPORT jstring API(call_1audio_1codecs)(JNIEnv *e, jobject t, jlong c)
{ (void)t; return call_str(e, c, 5); }
JNIEXPORT jstring API(call_1video_1codecs)(JNIEnv *e, jobject t, jlong c)
{ (void)t; return call_str(e, c, 6); }

JNIEXPORT jboolean API(call_1has_1video)(JNIEnv *env, jobject thiz, jlong callp)
{
	struct call *c;
	bool r = false;
	(void)env; (void)thiz;
	enter();
	if ((c = find_call(callp))) r = has_video(c);
	leave();
	return r;
}

JNIEXPORT jboolean API(call_1video_1enabled)(JNIEnv *env, jobject thiz, jlong callp)
{
	return API(call_1has_1video)(env, thiz, callp);
}

JNIEXPORT jboolean API(call_1sess_1cmp)(JNIEnv *env, jobject thiz, jlong callp, jlong msgp)
{
	struct call *c;
	struct inmsg *m;
	bool r = false;
	(void)env; (void)thiz;
	enter();
	if ((c = find_call(callp)) && (m = find_in(msgp)) && c->callid)
		r = !pl_strcmp(&m->msg->callid, c->callid);
	leave();
	return r;
}

JNIEXPORT jint API(call_1duration)(JNIEnv *env, jobject thiz, jlong callp)
{
	struct call *c;
	jint r = 0;
	(void)env; (void)thiz;
	enter();
	if ((c = find_call(callp)) && c->t_estab && c->state == ST_ESTABLISHED)
		r = (jint)((tmr_jiffies() - c->t_estab) / 1000);
	leave();
	return r;
}

JNIEXPORT jint API(call_1state)(JNIEnv *env, jobject thiz, jlong callp)
{
	struct call *c;
	jint r = ST_TERMINATED;
	(void)env; (void)thiz;
	enter();
	if ((c = find_call(callp))) r = c->state;
	leave();
	return r;
}

JNIEXPORT void API(call_1set_1video_1direction)(JNIEnv *env, jobject thiz, jlong callp, jint dir)
{
	API(call_1set_1media_1direction)(env, thiz, callp, 3, dir);
}

JNIEXPORT void API(call_1set_1video_1local_1direction)(JNIEnv *env, jobject thiz, jlong callp,
						       jint dir)
{
	API(call_1set_1media_1direction)(env, thiz, callp, 3, dir);
}

/* ---------------------------------------------------------------- Api: plain answers */

JNIEXPORT jstring API(call_1stats)(JNIEnv *env, jobject thiz, jlong callp, jstring stream)
{ (void)thiz; (void)callp; (void)stream; return jstr(env, ""); }   /* no RTP, no stats */
JNIEXPORT jboolean API(call_1replaces)(JNIEnv *e, jobject t, jlong c)
{ (void)e; (void)t; (void)c; return JNI_FALSE; }
JNIEXPORT jint API(call_1hold)(JNIEnv *e, jobject t, jlong c, jboolean hold)
{ (void)e; (void)t; (void)c; (void)hold; return ENOSYS; }
JNIEXPORT jint API(call_1transfer)(JNIEnv *e, jobject t, jlong c, jstring uri)
{ (void)e; (void)t; (void)c; (void)uri; return ENOSYS; }
JNIEXPORT jboolean API(call_1replace_1transfer)(JNIEnv *e, jobject t, jlong held, jlong c)
{ (void)e; (void)t; (void)held; (void)c; return JNI_FALSE; }
JNIEXPORT void API(call_1notify_1sipfrag)(JNIEnv *e, jobject t, jlong c, jint code, jstring r)
{ (void)e; (void)t; (void)c; (void)code; (void)r; }
JNIEXPORT void API(call_1modify)(JNIEnv *e, jobject t, jlong c)
{ (void)e; (void)t; (void)c; }
JNIEXPORT jint API(call_1set_1audio_1source)(JNIEnv *e, jobject t, jlong c, jstring mod,
					     jstring dev)
{ (void)e; (void)t; (void)c; (void)mod; (void)dev; return ENOSYS; }
JNIEXPORT jint API(call_1set_1video_1source)(JNIEnv *e, jobject t, jlong c, jboolean front)
{ (void)e; (void)t; (void)c; (void)front; return ENOSYS; }
JNIEXPORT jint API(call_1start_1video_1display)(JNIEnv *e, jobject t, jlong c)
{ (void)e; (void)t; (void)c; return ENOSYS; }
JNIEXPORT void API(call_1stop_1video_1display)(JNIEnv *e, jobject t, jlong c)
{ (void)e; (void)t; (void)c; }
JNIEXPORT void API(call_1video_1request_1remote_1frame)(JNIEnv *e, jobject t, jlong c)
{ (void)e; (void)t; (void)c; }
JNIEXPORT jlong API(get_1call_1by_1video)(JNIEnv *e, jobject t, jlong vidp, jlongArray callps)
{ (void)e; (void)t; (void)vidp; (void)callps; return 0; }     /* no video streams exist */
JNIEXPORT jlong API(get_1call_1by_1audio)(JNIEnv *e, jobject t, jlong audp, jlongArray callps)
{ (void)e; (void)t; (void)audp; (void)callps; return 0; }     /* no audio streams exist */
JNIEXPORT jboolean API(is_1video2)(JNIEnv *e, jobject t, jlong c, jlong vidp)
{ (void)e; (void)t; (void)c; (void)vidp; return JNI_FALSE; }
JNIEXPORT void API(h264_1frame_1handler)(JNIEnv *e, jobject t, jlong srcp, jobject data, jint len,
					 jlong pts, jboolean key, jboolean x)
{ (void)e; (void)t; (void)srcp; (void)data; (void)len; (void)pts; (void)key; (void)x; }
JNIEXPORT void API(decoder_1set_1surface)(JNIEnv *e, jobject t, jlong decp, jobject surface,
					  jint w, jint h)
{ (void)e; (void)t; (void)decp; (void)surface; (void)w; (void)h; }
JNIEXPORT jstring API(decoder_1operation)(JNIEnv *env, jobject t, jlong decp, jint op)
{ (void)t; (void)decp; (void)op; return jstr(env, "err"); }  /* there is no decoder */
JNIEXPORT void API(ausrc_1data)(JNIEnv *e, jobject t, jlong srcp, jobject data, jint len)
{ (void)e; (void)t; (void)srcp; (void)data; (void)len; }
JNIEXPORT void API(device_1audiodata)(JNIEnv *e, jobject t, jlong mixp, jobject data, jint len)
{ (void)e; (void)t; (void)mixp; (void)data; (void)len; }

/* ---------------------------------------------------------------- CherryH323Manager: no H.323 */

#define H323(n) JNICALL Java_com_evvonia_cherrysip_managers_CherryH323Manager_##n

JNIEXPORT jint H323(h323_1init)(JNIEnv *e, jobject t, jstring conf)
{ (void)e; (void)t; (void)conf; return -ENOSYS; }
JNIEXPORT void H323(h323_1register)(JNIEnv *e, jobject t, jstring e164, jstring id)
{ (void)e; (void)t; (void)e164; (void)id; }
JNIEXPORT void H323(h323_1unregister)(JNIEnv *e, jobject t)
{ (void)e; (void)t; }
JNIEXPORT jboolean H323(h323_1get_1gk_1usable)(JNIEnv *e, jobject t)
{ (void)e; (void)t; return JNI_FALSE; }
JNIEXPORT void H323(h323_1set_1gk_1usable)(JNIEnv *e, jobject t, jboolean en)
{ (void)e; (void)t; (void)en; }
JNIEXPORT void H323(h323_1change_1gatekeeper)(JNIEnv *e, jobject t, jstring ip, jint port)
{ (void)e; (void)t; (void)ip; (void)port; }
JNIEXPORT void H323(h323_1set_1gk_1timeouts)(JNIEnv *e, jobject t, jint a, jint b, jint c)
{ (void)e; (void)t; (void)a; (void)b; (void)c; }
JNIEXPORT void H323(h323_1ua_1created)(JNIEnv *e, jobject t, jlong uap)
{ (void)e; (void)t; (void)uap; }
JNIEXPORT void H323(h323_1set_1user_1id)(JNIEnv *e, jobject t, jstring id)
{ (void)e; (void)t; (void)id; }
JNIEXPORT void H323(h323_1call_1destroy)(JNIEnv *e, jobject t, jstring tok)
{ (void)e; (void)t; (void)tok; }
JNIEXPORT void H323(h323_1call_1hangup)(JNIEnv *e, jobject t, jstring tok, jint reason)
{ (void)e; (void)t; (void)tok; (void)reason; }
JNIEXPORT jstring H323(h323_1call_1dial)(JNIEnv *env, jobject t, jstring uri, jstring type,
					 jlong ua)
{ (void)t; (void)uri; (void)type; (void)ua; return jstr(env, ""); }
JNIEXPORT void H323(h323_1call_1answer)(JNIEnv *e, jobject t, jstring tok)
{ (void)e; (void)t; (void)tok; }

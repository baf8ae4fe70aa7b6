/*
 * registrar.c: a STAND-IN server for tests of the libcherrysip stand-in (not part of the app and
 * not a product's code): a tiny SIP registrar with digest auth plus a stateless proxy, on top of
 * Debian's libre. REGISTER is answered here (401 challenge, 200 with the bindings); every other
 * request is forwarded: to the contact registered for its Request-URI user (any domain), else to
 * the Request-URI's IP:port; responses go back along the Via headers. UDP only, IPv4 literals only.
 *
 *   registrar [-l 127.0.0.1:5070] [-r realm] [-v] [user:password ...]
 *     with users given, only they may register and must authenticate; without, anyone may.
 *
 * Build: stubs/cherrysip/build.sh OUTDIR (gives OUTDIR/registrar and OUTDIR/libcherrysip.so).
 *
 * A far end on 127.0.0.1 for calls: Debian's baresip 1.0 with a config directory of its own
 * (ausine only gives 48 kHz stereo, hence the srate/channels lines):
 *   mkdir -p /tmp/far && cd /tmp/far
 *   printf '%s\n' 'sip_listen 127.0.0.1:5062' 'module_path /usr/lib/baresip/modules' \
 *     'module stdio.so' 'module g711.so' 'module ausine.so' 'module aufile.so' \
 *     'audio_player aufile,/dev/null' 'audio_source ausine,440' 'audio_alert aufile,/dev/null' \
 *     'ausrc_srate 48000' 'auplay_srate 48000' 'ausrc_channels 2' \
 *     'module_app account.so' 'module_app menu.so' 'module_app ctrl_tcp.so' \
 *     'ctrl_tcp_listen 127.0.0.1:4444' > config
 *   echo '<sip:1002@127.0.0.1>;regint=0' > accounts          # or, through this registrar:
 *   echo '<sip:1002@cherry.test>;auth_pass=pw2;outbound="sip:127.0.0.1:5070";regint=60' > accounts
 *   ./registrar -l 127.0.0.1:5070 -v 1001:pw1 1002:pw2 &      # (for the second form)
 *   baresip -f /tmp/far
 * Drive it on stdin: "/dial sip:1001@127.0.0.1:5060", "/accept", "/hangup", "/answermode auto",
 * or over ctrl_tcp with netstrings: 53:{"command":"dial","params":"sip:1001@127.0.0.1:5060"},
 * baresip 1.0 answers 404 to a Request-URI without a user: the app dials "1002@127.0.0.1:5062",
 * or "1002" with an account whose outbound is this registrar (which then routes the INVITE).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <re.h>

struct user { struct le le; char *name, *pass; };
struct binding { struct le le; char *user, *contact; struct sa addr; uint64_t until; };

static struct sip *sip;
static struct sip_lsnr *req_lsnr, *resp_lsnr;
static struct sa laddr;
static const char *realm = "cherrycall";
static struct list users, bindings;
static uint32_t secret;
static bool verbose;

static void binding_destructor(void *arg)
{
	struct binding *b = arg;
	list_unlink(&b->le);
	mem_deref(b->user);
	mem_deref(b->contact);
}

static struct binding *binding_find(const struct pl *user)
{
	struct le *le;
	for (le = bindings.head; le; ) {
		struct binding *b = le->data;
		le = le->next;
		if (b->until <= tmr_jiffies()) { mem_deref(b); continue; }
		if (!pl_strcmp(user, b->user)) return b;
	}
	return NULL;
}

static struct user *user_find(const struct pl *name)
{
	struct le *le;
	LIST_FOREACH(&users, le) {
		struct user *u = le->data;
		if (!pl_strcmp(name, u->name)) return u;
	}
	return NULL;
}

/* nonce: hash of a secret and the 5-minute window; this and the previous window are valid */
static void nonce_make(char *buf, size_t sz, long window)
{
	uint8_t md[16];
	md5_printf(md, "%08x:%ld", secret, window);
	re_snprintf(buf, sz, "%w", md, sizeof(md));
}

static bool nonce_ok(const struct pl *nonce)
{
	char n[40];
	long w = (long)(time(NULL) / 300);
	nonce_make(n, sizeof(n), w);
	if (!pl_strcmp(nonce, n)) return true;
	nonce_make(n, sizeof(n), w - 1);
	return !pl_strcmp(nonce, n);
}

static void challenge(const struct sip_msg *msg, bool stale)
{
	char n[40];
	nonce_make(n, sizeof(n), (long)(time(NULL) / 300));
	(void)sip_replyf(sip, msg, 401, "Unauthorized",
			 "WWW-Authenticate: Digest realm=\"%s\", nonce=\"%s\", qop=\"auth\","
			 " algorithm=MD5%s\r\nContent-Length: 0\r\n\r\n",
			 realm, n, stale ? ", stale=true" : "");
}

/* 0 ok, else the reply has been sent */
static int authenticate(const struct sip_msg *msg, const struct pl *user)
{
	const struct sip_hdr *h = sip_msg_hdr(msg, SIP_HDR_AUTHORIZATION);
	struct httpauth_digest_resp resp;
	struct user *u = user_find(user);
	uint8_t ha1[16];
	if (!users.head) return 0;
	if (!u) { (void)sip_reply(sip, msg, 403, "Forbidden"); return EPERM; }
	if (!h || httpauth_digest_response_decode(&resp, &h->val) ||
	    pl_strcmp(&resp.realm, realm) || pl_strcmp(&resp.username, u->name)) {
		challenge(msg, false);
		return EAUTH;
	}
	if (!nonce_ok(&resp.nonce)) { challenge(msg, true); return EAUTH; }
	md5_printf(ha1, "%s:%s:%s", u->name, realm, u->pass);
	if (httpauth_digest_response_auth(&resp, &msg->met, ha1)) {
		if (verbose) re_printf("registrar: bad password for %r\n", user);
		(void)sip_reply(sip, msg, 403, "Forbidden");
		return EACCES;
	}
	return 0;
}

static int print_bindings(struct re_printf *pf, void *arg)
{
	const struct pl *user = arg;
	struct le *le;
	int err = 0;
	LIST_FOREACH(&bindings, le) {
		struct binding *b = le->data;
		if (!pl_strcmp(user, b->user))
			err |= re_hprintf(pf, "Contact: <%s>;expires=%llu\r\n", b->contact,
					  (unsigned long long)((b->until - tmr_jiffies()) / 1000));
	}
	return err;
}

static bool contact_h(const struct sip_hdr *hdr, const struct sip_msg *msg, void *arg)
{
	const struct pl *user = arg;
	struct sip_addr addr;
	struct pl ex;
	uint32_t expires = pl_isset(&msg->expires) ? pl_u32(&msg->expires) : 3600;
	struct binding *b = NULL;
	struct le *le;
	if (!pl_strcmp(&hdr->val, "*")) {
		for (le = bindings.head; le; ) {
			b = le->data;
			le = le->next;
			if (!pl_strcmp(user, b->user)) mem_deref(b);
		}
		return false;
	}
	if (sip_addr_decode(&addr, &hdr->val)) return false;
	if (!msg_param_decode(&addr.params, "expires", &ex)) expires = pl_u32(&ex);
	LIST_FOREACH(&bindings, le) {
		struct binding *x = le->data;
		if (!pl_strcmp(user, x->user) && !pl_strcmp(&addr.auri, x->contact)) { b = x; break; }
	}
	if (!expires) {
		if (b) mem_deref(b);
		if (verbose) re_printf("registrar: %r unregistered <%r>\n", user, &addr.auri);
		return false;
	}
	if (!b) {
		b = mem_zalloc(sizeof(*b), binding_destructor);
		if (!b) return true;
		pl_strdup(&b->user, user);
		pl_strdup(&b->contact, &addr.auri);
		list_append(&bindings, &b->le, b);
	}
	b->until = tmr_jiffies() + expires * 1000ULL;
	if (verbose) re_printf("registrar: %r registered <%s> for %us\n", user, b->contact, expires);
	return false;
}

static void do_register(const struct sip_msg *msg)
{
	const struct pl *user = &msg->to.uri.user;
	if (authenticate(msg, user)) return;
	(void)sip_msg_hdr_apply(msg, true, SIP_HDR_CONTACT, contact_h, (void *)user);
	(void)sip_replyf(sip, msg, 200, "OK", "%HContent-Length: 0\r\n\r\n",
			 print_bindings, (void *)user);
}

static bool is_us(const struct uri *uri)
{
	struct sa a;
	if (sa_set(&a, &uri->host, uri->port ? uri->port : 5060)) return false;
	return sa_cmp(&a, &laddr, SA_ALL);
}

/* rebuild a message: first line, our Via (requests) or none of the first Via (responses), the
   other headers, the body */
static int forward(const struct sip_msg *msg, const char *ruri, const struct sa *dst,
		   const struct sip_hdr *skip_route)
{
	struct mbuf *mb = mbuf_alloc(1024);
	const struct sip_hdr *first_via = NULL;
	struct le *le;
	bool mf = false;
	int err;
	uint8_t md[16];
	if (!mb) return ENOMEM;
	if (msg->req) {
		md5_printf(md, "%r", &msg->via.branch);   /* a CANCEL maps to its INVITE's branch */
		err = mbuf_printf(mb, "%r %s SIP/2.0\r\nVia: SIP/2.0/UDP %J;branch=z9hG4bK%w;rport\r\n",
				  &msg->met, ruri, &laddr, md, (size_t)8);
	}
	else
		err = mbuf_printf(mb, "SIP/2.0 %u %r\r\n", msg->scode, &msg->reason);
	LIST_FOREACH(&msg->hdrl, le) {
		const struct sip_hdr *h = le->data;
		if (h == skip_route) continue;
		if (h->id == SIP_HDR_VIA && !first_via) {
			first_via = h;
			if (!msg->req) continue;
		}
		if (h->id == SIP_HDR_MAX_FORWARDS && msg->req) {
			mf = true;
			err |= mbuf_printf(mb, "Max-Forwards: %u\r\n", pl_u32(&h->val) - 1);
			continue;
		}
		err |= mbuf_printf(mb, "%r: %r\r\n", &h->name, &h->val);
	}
	if (msg->req && !mf) err |= mbuf_printf(mb, "Max-Forwards: 70\r\n");
	err |= mbuf_printf(mb, "\r\n");
	err |= mbuf_write_mem(mb, mbuf_buf(msg->mb), mbuf_get_left(msg->mb));
	mb->pos = 0;
	if (!err) err = sip_send(sip, NULL, SIP_TRANSP_UDP, dst, mb);
	if (verbose)
		re_printf("proxy: %s %r%s%s -> %J (%m)\n", msg->req ? "request" : "response",
			  msg->req ? &msg->met : &msg->reason, msg->req ? " " : "",
			  msg->req ? ruri : "", dst, err);
	mem_deref(mb);
	return err;
}

static bool req_h(const struct sip_msg *msg, void *arg)
{
	const struct sip_hdr *route = sip_msg_hdr(msg, SIP_HDR_ROUTE), *skip = NULL;
	struct binding *b;
	struct sip_addr ra;
	struct uri target = msg->uri;
	char *ruri = NULL;
	struct sa dst;
	(void)arg;
	if (!pl_strcmp(&msg->met, "REGISTER")) { do_register(msg); return true; }
	if (pl_isset(&msg->maxfwd) && pl_u32(&msg->maxfwd) == 0) {
		(void)sip_reply(sip, msg, 483, "Too Many Hops");
		return true;
	}
	if (route && !sip_addr_decode(&ra, &route->val) && is_us(&ra.uri)) {
		skip = route;                              /* our own Route: pop it */
		route = NULL;                              /* the next Route header, if any */
		for (struct le *le = skip->le.next; le; le = le->next) {
			const struct sip_hdr *h = le->data;
			if (h->id == SIP_HDR_ROUTE) { route = h; break; }
		}
	}
	else route = NULL;                             /* not for us: route on the R-URI */
	if (route && !sip_addr_decode(&ra, &route->val)) {
		target = ra.uri;                           /* loose routing to the next hop */
		pl_strdup(&ruri, &msg->ruri);
	}
	else if ((b = binding_find(&msg->uri.user)) && pl_strcmp(&msg->ruri, b->contact)) {
		struct pl c;
		pl_set_str(&c, b->contact);
		str_dup(&ruri, b->contact);
		if (uri_decode(&target, &c)) target = msg->uri;
	}
	else if (is_us(&msg->uri) || sa_set(&dst, &msg->uri.host, 5060)) {
		if (!pl_strcmp(&msg->met, "OPTIONS") && !pl_isset(&msg->uri.user))
			(void)sip_reply(sip, msg, 200, "OK");
		else if (pl_strcmp(&msg->met, "ACK"))
			(void)sip_reply(sip, msg, user_find(&msg->uri.user) ? 480 : 404,
					user_find(&msg->uri.user) ? "Temporarily Unavailable"
								  : "Not Found");
		return true;
	}
	else
		pl_strdup(&ruri, &msg->ruri);
	if (!ruri || sa_set(&dst, &target.host, target.port ? target.port : 5060) ||
	    sa_cmp(&dst, &laddr, SA_ALL)) {
		if (pl_strcmp(&msg->met, "ACK")) (void)sip_reply(sip, msg, 482, "Loop Detected");
		mem_deref(ruri);
		return true;
	}
	(void)forward(msg, ruri, &dst, skip);
	mem_deref(ruri);
	return true;
}

static bool resp_h(const struct sip_msg *msg, void *arg)
{
	struct le *le;
	int n = 0;
	(void)arg;
	if (!sa_cmp(&msg->via.addr, &laddr, SA_ALL)) return false;   /* not ours */
	LIST_FOREACH(&msg->hdrl, le) {
		const struct sip_hdr *h = le->data;
		struct sip_via via;
		struct pl v;
		struct sa dst;
		if (h->id != SIP_HDR_VIA || n++ == 0) continue;
		if (sip_via_decode(&via, &h->val)) return true;
		dst = via.addr;
		if (!msg_param_decode(&via.params, "received", &v)) sa_set(&dst, &v, sa_port(&dst));
		if (!msg_param_decode(&via.params, "rport", &v) && pl_u32(&v))
			sa_set_port(&dst, pl_u32(&v));
		if (!sa_port(&dst)) sa_set_port(&dst, 5060);
		(void)forward(msg, NULL, &dst, NULL);
		return true;
	}
	return true;
}

static void signal_h(int sig) { (void)sig; re_cancel(); }

int main(int argc, char *argv[])
{
	const char *listen = "127.0.0.1:5070";
	int i, err;
	for (i = 1; i < argc; i++) {
		if (!strcmp(argv[i], "-l") && i + 1 < argc) listen = argv[++i];
		else if (!strcmp(argv[i], "-r") && i + 1 < argc) realm = argv[++i];
		else if (!strcmp(argv[i], "-v")) verbose = true;
		else if (strchr(argv[i], ':')) {
			struct user *u = mem_zalloc(sizeof(*u), NULL);
			char *c = strchr(argv[i], ':');
			struct pl n = { argv[i], (size_t)(c - argv[i]) };
			pl_strdup(&u->name, &n);
			str_dup(&u->pass, c + 1);
			list_append(&users, &u->le, u);
		}
		else {
			fprintf(stderr, "usage: %s [-l ip:port] [-r realm] [-v] [user:password ...]\n",
				argv[0]);
			return 2;
		}
	}
	err = libre_init();
	if (!err) err = sa_decode(&laddr, listen, strlen(listen));
	if (!err) err = sip_alloc(&sip, NULL, 32, 32, 32, "cherrysip-test-registrar", NULL, NULL);
	if (!err) err = sip_transp_add(sip, SIP_TRANSP_UDP, &laddr);
	if (!err) err = sip_listen(&req_lsnr, sip, true, req_h, NULL);
	if (!err) err = sip_listen(&resp_lsnr, sip, false, resp_h, NULL);
	if (err) { re_fprintf(stderr, "registrar: %m\n", err); return 1; }
	secret = rand_u32();
	setvbuf(stdout, NULL, _IOLBF, 0);
	re_printf("registrar: listening on udp %J, realm \"%s\", %u user(s)\n", &laddr, realm,
		  list_count(&users));
	fflush(stdout);
	re_main(signal_h);
	mem_deref(req_lsnr); mem_deref(resp_lsnr);
	sip_close(sip, true);
	mem_deref(sip);
	list_flush(&bindings);
	libre_close();
	return 0;
}

#!/usr/bin/env python3
# STAND-IN for the CherryCall platform server, which is not available: not the product's code, only
# what the app (src/main/java/cn/evvonia/cherrycall/data/CherryCallApi.kt, verto/VertoClient.kt)
# calls, with real logic over in-memory state seeded from a small JSON file. Python 3 stdlib only.
#
#   python3 stubs/server/server.py --port 8443 --users stubs/server/users.json \
#       --sip 127.0.0.1:5070 --dir target/stub-server [--ttl 3600]
#
# At start it writes a fresh self-signed certificate for localhost/127.0.0.1 into --dir (cert.pem,
# key.pem) and a Java truststore holding it (truststore.p12, PKCS12, password "changeit"); a JVM
# trusts it with -Djavax.net.ssl.trustStore=<dir>/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit, curl with --cacert <dir>/cert.pem. It listens on
# 127.0.0.1 only and prints "listening on https://127.0.0.1:<port>" on stdout when ready
# (--port 0 picks a free port).
#
# HTTP: POST /api/sessions (form login, password, jwt) issues an access token that expires after
# --ttl seconds (a signed JWT with "exp" when jwt=true, else an opaque one) and a refresh token;
# POST /api/sessions/oauth/token swaps a refresh token for new ones; every other /api call needs
# "X-XTRA-AUTH-ID: Bearer <token>" (403 when missing, unknown or expired). Errors are
# {"code": <status>, "error_text": ...}; acting on another user's data gives 403 "no permission".
# The seed file is {"users": [{login, password, user_id, name, extn, sip_password, domain, and optionally
# "disabled": true (login then gives 403 "no permission"), "menus": [{"k", "menus"}], "contacts":
# [{name, phone, gender, authority_flag, ...}], "tasks": [{name, calling_time, "numbers": ["1002" or
# {dest_number, call_status, cause, ...}]}]}]}; everything is kept in memory only.
# GET /api/channels/uuids gives each (number, dest_number) pair a uuid, kept for the server's life.
# WebSocket /ws: Verto JSON-RPC (login with loginParams.xui_sessid = a token, verto.clientReady,
# verto.ping, verto.subscribe/unsubscribe). Speech recognition is an outside service, so captions are
# handed in: POST /admin/captions {"uuid","language","text"[,"engine"]} (loopback clients only, no
# token) sends a verto.event on channel "ai.asr.<uuid>" to its subscribers.
import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
import traceback
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

REFRESH_TTL = 30 * 24 * 3600
VERTO_PING_INTERVAL = 30
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
WS_MAX_MESSAGE = 1 << 20
TRUSTSTORE_PASSWORD = "changeit"
NO_PERMISSION = "no permission"


class ApiError(Exception):
    def __init__(self, status, text):
        super().__init__(text)
        self.status, self.text = status, text


def now_text():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def b64url(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


class State:
    """All server state, behind one lock."""

    def __init__(self, seed, sip_ip, sip_port, ttl):
        self.lock = threading.RLock()
        self.sip_ip, self.sip_port, self.ttl = sip_ip, sip_port, ttl
        self.jwt_secret = secrets.token_bytes(32)
        self.users, self.by_login = {}, {}
        self.tokens = {}        # access token -> {"user_id", "exp"}
        self.refresh = {}       # refresh token -> {"user_id", "exp", "jwt"}
        self.devices = {}       # id -> device
        self.contacts = {}      # id -> contact (with its "owner")
        self.tasks = {}         # id (str) -> task (with its "owner")
        self.numbers = {}       # id (str) -> task number
        self.channels = {}      # (number, dest_number) -> uuid
        self.subscribers = {}   # event channel -> set of VertoConnection
        self.last_id = {"device": 0, "contact": 0, "task": 0, "number": 0}
        for u in seed["users"]:
            missing = [k for k in ("login", "password", "user_id", "name", "extn", "sip_password", "domain")
                       if k not in u]
            if missing:
                raise SystemExit(f"users file: user {u.get('login')!r} lacks {', '.join(missing)}")
            user = {k: u[k] for k in ("login", "password", "name", "extn", "sip_password", "domain")}
            user.update(user_id=int(u["user_id"]), disabled=bool(u.get("disabled", False)),
                        authority=u.get("authority", "user"), menus=u.get("menus", []))
            self.users[user["user_id"]] = user
            self.by_login[user["login"]] = user
            for c in u.get("contacts", []):
                self.add_contact(user["user_id"], c)
            for t in u.get("tasks", []):
                self.add_task(user, t)

    def new_id(self, kind):
        self.last_id[kind] += 1
        return self.last_id[kind]

    # --- tokens -------------------------------------------------------------------------------
    def issue(self, user, jwt):
        now = int(time.time())
        exp = now + self.ttl
        if jwt:
            head = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
            body = b64url(json.dumps({"sub": str(user["user_id"]), "login": user["login"], "iat": now,
                                      "exp": exp, "jti": secrets.token_hex(8)}).encode())
            sig = b64url(hmac.new(self.jwt_secret, f"{head}.{body}".encode(), hashlib.sha256).digest())
            token = f"{head}.{body}.{sig}"
        else:
            token = secrets.token_urlsafe(32)
        refresh = secrets.token_urlsafe(32)
        with self.lock:
            self.tokens[token] = {"user_id": user["user_id"], "exp": exp}
            self.refresh[refresh] = {"user_id": user["user_id"], "exp": now + REFRESH_TTL, "jwt": jwt}
        return token, refresh, exp

    def user_for_token(self, token):
        with self.lock:
            entry = self.tokens.get(token)
            if entry and entry["exp"] <= time.time():
                del self.tokens[token]
                entry = None
            return self.users.get(entry["user_id"]) if entry else None

    def use_refresh(self, refresh):
        with self.lock:
            entry = self.refresh.pop(refresh, None)
        if not entry or entry["exp"] <= time.time():
            raise ApiError(401, "invalid or expired refresh token")
        user = self.users[entry["user_id"]]
        if user["disabled"]:
            raise ApiError(403, NO_PERMISSION)
        return self.issue(user, entry["jwt"])

    # --- contacts -----------------------------------------------------------------------------
    CONTACT_FIELDS = ("name", "phone", "gender", "authority_flag", "birth_day", "company", "address",
                      "email", "description", "qq")

    def add_contact(self, owner, body):
        fields = {k: str(body.get(k, "")) for k in self.CONTACT_FIELDS}
        fields["authority_flag"] = fields["authority_flag"] or "0"
        self.check_contact(fields)
        with self.lock:
            c = {"id": self.new_id("contact"), **fields, "owner": owner, "created_at": now_text(),
                 "updated_at": now_text(), "deleted_at": ""}
            self.contacts[c["id"]] = c
        return c

    @staticmethod
    def check_contact(c):
        if not c["name"].strip() or not c["phone"].strip():
            raise ApiError(400, "name and phone are required")
        if c["gender"] not in ("", "male", "female"):
            raise ApiError(400, "gender must be male or female")
        if c["authority_flag"] not in ("0", "1"):
            raise ApiError(400, "authority_flag must be 0 (private) or 1 (public)")

    def own_contact(self, user, cid):
        c = self.contacts.get(int(cid))
        if c is None or (c["owner"] != user["user_id"] and c["authority_flag"] != "1"):
            raise ApiError(404, "no such contact")
        if c["owner"] != user["user_id"]:
            raise ApiError(403, NO_PERMISSION)
        return c

    # --- preview-call tasks -------------------------------------------------------------------
    def add_task(self, user, t):
        tid = str(self.new_id("task"))
        task = {"id": tid, "owner": user["user_id"], "name": t["name"],
                "calling_time": t.get("calling_time", ""), "disable_ring_back": str(t.get("disable_ring_back", "0")),
                "auto_record": str(t.get("auto_record", "0")), "created_at": now_text(),
                "updated_at": now_text(), "deleted_at": ""}
        self.tasks[tid] = task
        for n in t.get("numbers", []):
            n = {"dest_number": n} if isinstance(n, str) else n
            nid = str(self.new_id("number"))
            number = {"id": nid, "uuid": str(uuid.uuid4()), "group_id": tid, "dest_number": n["dest_number"],
                      "outbound_call": user["extn"], "call_status": n.get("call_status", "init")}
            for k in ("external_id", "cause", "dtmf", "call_start_time", "call_answer_time", "call_end_time"):
                number[k] = str(n.get(k, ""))
            number.update(created_at=now_text(), updated_at=now_text(), deleted_at="")
            self.numbers[nid] = number

    def task_view(self, task):
        numbers = [n for n in self.numbers.values() if n["group_id"] == task["id"]]
        finished = sum(1 for n in numbers if n["call_status"] != "init")   # done or stopped
        view = {k: v for k, v in task.items() if k != "owner"}
        view.update(status="done" if numbers and finished == len(numbers) else "init",
                    done_total=f"{finished}/{len(numbers)}")
        return view

    def own_task(self, user, tid):
        task = self.tasks.get(tid)
        if task is None or task["owner"] != user["user_id"]:
            raise ApiError(404, "no such task")
        return task

    def own_number(self, user, nid):
        number = self.numbers.get(nid)
        if number is None:
            raise ApiError(404, "no such number")
        self.own_task(user, number["group_id"])
        return number

    # --- Verto event channels -----------------------------------------------------------------
    def channel_uuid(self, number, dest):
        with self.lock:
            return self.channels.setdefault((number, dest), str(uuid.uuid4()))

    def subscribe(self, channel, conn):
        with self.lock:
            self.subscribers.setdefault(channel, set()).add(conn)

    def unsubscribe(self, channel, conn):
        with self.lock:
            subs = self.subscribers.get(channel, set())
            subs.discard(conn)
            if not subs:
                self.subscribers.pop(channel, None)

    def publish(self, channel, data):
        with self.lock:
            subs = list(self.subscribers.get(channel, ()))
        return sum(1 for conn in subs if conn.event(channel, data))


def page(items, query):
    try:
        number = max(1, int(query.get("page") or 1))
        per = max(1, int(query.get("perPage") or 20))
    except ValueError:
        raise ApiError(400, "page and perPage must be numbers")
    return {"code": 200, "page": number, "pageCount": (len(items) + per - 1) // per, "rowCount": len(items),
            "data": items[(number - 1) * per:number * per]}


# --- HTTP routes: (method, path regex, needs a token, handler(request, user, *groups)) --------------
ROUTES = []


def route(method, pattern, auth=True):
    def add(fn):
        ROUTES.append((method, re.compile(pattern + r"\Z"), auth, fn))
        return fn
    return add


@route("POST", "/api/sessions", auth=False)
def login(req, _):
    form = req.form()
    user = STATE.by_login.get(form.get("login", ""))
    if not user or not hmac.compare_digest(user["password"].encode(), form.get("password", "").encode()):
        raise ApiError(401, "wrong login or password")
    if user["disabled"]:
        raise ApiError(403, NO_PERMISSION)
    token, refresh, exp = STATE.issue(user, form.get("jwt", "").lower() in ("true", "1"))
    return {"code": 200, "user_id": user["user_id"], "token": token, "refresh_token": refresh,
            "currentAuthority": user["authority"], "name": user["name"], "extn": user["extn"], "expires": exp}


@route("POST", "/api/sessions/oauth/token", auth=False)
def refresh_token(req, _):
    token, refresh, exp = STATE.use_refresh(req.form().get("refresh_token", ""))
    return {"code": 200, "token": token, "refresh_token": refresh, "expires": exp}


@route("DELETE", "/api/sessions")
def logout(req, user):
    with STATE.lock:
        STATE.tokens.pop(req.token, None)
    return {"code": 200, "message": "logged out"}


@route("GET", "/api/extensions/sip_info")
def sip_info(req, user):
    return {"code": 200, "sip_ip": STATE.sip_ip, "sip_port": str(STATE.sip_port)}


@route("GET", r"/api/users/(\d+)/extensions")
def extensions(req, user, uid):
    if int(uid) != user["user_id"]:
        raise ApiError(403, NO_PERMISSION)
    return [{"user_id": user["user_id"], "extn": user["extn"], "name": user["name"],
             "password": user["sip_password"], "domain": user["domain"]}]


@route("GET", "/api/menus/settings")
def menus(req, user):
    return {"code": 200, "login": 1, "menus": user["menus"]}


@route("POST", "/api/devices/pns")
def register_device(req, user):
    body = req.json()
    params = body.get("params") if isinstance(body.get("params"), dict) else {}
    if str(body.get("userId", "")) != str(user["user_id"]):
        raise ApiError(403, NO_PERMISSION)
    if not body.get("identifier") or not body.get("type") or not params.get("token"):
        raise ApiError(400, "type, identifier and params.token are required")
    with STATE.lock:
        device = next((d for d in STATE.devices.values()
                       if d["userId"] == str(user["user_id"]) and d["identifier"] == body["identifier"]), None)
        if device is None:
            device = {"id": STATE.new_id("device"), "created_at": now_text()}
            STATE.devices[device["id"]] = device
        device.update(name=str(body.get("name", "")), userId=str(user["user_id"]), type=body["type"],
                      identifier=body["identifier"], params=params, updated_at=now_text())
        return dict(device, code=200)


@route("DELETE", r"/api/devices/([^/]+)/([^/]+)")
def unregister_device(req, user, uid, did):
    if uid != str(user["user_id"]):
        raise ApiError(403, NO_PERMISSION)
    with STATE.lock:
        device = STATE.devices.get(int(did)) if did.isdigit() else None
        if device is None or device["userId"] != uid:
            raise ApiError(404, "no such device")
        del STATE.devices[device["id"]]
    return {"code": 200, "message": "deleted"}


@route("GET", "/api/contacts")
def list_contacts(req, user):
    with STATE.lock:
        visible = [{k: v for k, v in c.items() if k != "owner"} for c in STATE.contacts.values()
                   if c["owner"] == user["user_id"] or c["authority_flag"] == "1"]
    return page(sorted(visible, key=lambda c: c["id"]), req.query)


@route("POST", "/api/contacts")
def add_contact(req, user):
    contact = STATE.add_contact(user["user_id"], req.json())
    return {"code": 200, "message": "success", "data": contact["id"]}


@route("PUT", r"/api/contacts/(\d+)")
def modify_contact(req, user, cid):
    body = req.json()
    if "extn" in body and "phone" not in body:   # the app's ContactBean names the number "extn"
        body["phone"] = body["extn"]
    with STATE.lock:
        contact = STATE.own_contact(user, cid)
        changed = dict(contact, **{k: str(body[k]) for k in State.CONTACT_FIELDS if k in body})
        STATE.check_contact(changed)
        contact.update(changed, updated_at=now_text())
        return {"code": 200, "message": "success", "data": {k: v for k, v in contact.items() if k != "owner"}}


@route("DELETE", r"/api/contacts/(\d+)")
def delete_contact(req, user, cid):
    with STATE.lock:
        del STATE.contacts[STATE.own_contact(user, cid)["id"]]
    return {"code": 200, "message": "deleted"}


@route("GET", "/api/previev_call_tasks")
def list_tasks(req, user):
    with STATE.lock:
        tasks = [STATE.task_view(t) for t in STATE.tasks.values() if t["owner"] == user["user_id"]]
    return page(sorted(tasks, key=lambda t: int(t["id"])), req.query)


@route("GET", r"/api/previev_call_tasks/([^/]+)/numbers")
def list_task_numbers(req, user, tid):
    with STATE.lock:
        STATE.own_task(user, tid)
        numbers = [dict(n) for n in STATE.numbers.values() if n["group_id"] == tid]
    return page(sorted(numbers, key=lambda n: int(n["id"])), req.query)


@route("PUT", r"/api/previev_call_tasks/numbers/([^/]+)")
def modify_task_number(req, user, nid):
    status = req.json().get("call_status")
    if status != "stop":
        raise ApiError(400, "only call_status \"stop\" can be set")
    with STATE.lock:
        number = STATE.own_number(user, nid)
        if number["call_status"] != "init":
            raise ApiError(409, f"number is {number['call_status']}, only init numbers can be stopped")
        number.update(call_status="stop", cause="stopped by user", updated_at=now_text())
    return {"code": 200, "message": "success", "data": nid}


@route("DELETE", r"/api/previev_call_tasks/([^/]+)/([^/]+)")
def delete_task_number(req, user, tid, nid):
    with STATE.lock:
        number = STATE.own_number(user, nid)
        if number["group_id"] != tid:
            raise ApiError(404, "no such number in this task")
        del STATE.numbers[nid]
    return {"code": 200, "message": "deleted", "data": nid}


@route("GET", "/api/channels/uuids")
def channel_uuids(req, user):
    dest = req.query.get("dest_number", "").strip()
    if not dest:
        raise ApiError(400, "dest_number is required")
    numbers = [n.strip() for n in req.query.get("numbers", "").split(",") if n.strip()]
    uuids = [{"number": n, "uuid": STATE.channel_uuid(n, dest)} for n in numbers]
    return {"code": 200, "total": len(uuids), "uuids": uuids}


@route("POST", "/admin/captions", auth=False)
def post_caption(req, _):
    if req.client_address[0] not in ("127.0.0.1", "::1"):
        raise ApiError(403, NO_PERMISSION)
    body = req.json()
    if not all(isinstance(body.get(k), str) and body[k] for k in ("uuid", "language", "text")):
        raise ApiError(400, "uuid, language and text are required")
    channel = "ai.asr." + body["uuid"]
    data = {"language": body["language"], "text": body["text"], "engine": str(body.get("engine", "stand-in"))}
    return {"code": 200, "channel": channel, "delivered": STATE.publish(channel, data)}


# --- Verto over an RFC 6455 WebSocket -------------------------------------------------------------
class WsClosed(Exception):
    def __init__(self, code=1000, reason=""):
        super().__init__(reason)
        self.code, self.reason = code, reason


class VertoConnection:
    def __init__(self, handler):
        self.rfile, self.wfile = handler.rfile, handler.wfile
        self.write_lock = threading.Lock()
        self.open = True
        self.stopped = threading.Event()
        self.sessid = None
        self.user = None
        self.channels = set()

    # frames
    def _read(self, n):
        data = self.rfile.read(n)
        if len(data) < n:
            raise EOFError
        return data

    def read_frame(self):
        b1, b2 = self._read(2)
        if b1 & 0x70:
            raise WsClosed(1002, "no extension negotiated")
        if not b2 & 0x80:
            raise WsClosed(1002, "client frames must be masked")
        fin, opcode, length = bool(b1 & 0x80), b1 & 0x0F, b2 & 0x7F
        if length == 126:
            length = struct.unpack("!H", self._read(2))[0]
        elif length == 127:
            length = struct.unpack("!Q", self._read(8))[0]
        if opcode >= 8 and (length > 125 or not fin):
            raise WsClosed(1002, "bad control frame")
        if length > WS_MAX_MESSAGE:
            raise WsClosed(1009, "message too big")
        key = self._read(4)
        data = self._read(length)
        mask = (key * (length // 4 + 1))[:length]
        return fin, opcode, (int.from_bytes(data, "big") ^ int.from_bytes(mask, "big")).to_bytes(length, "big")

    def send_frame(self, opcode, payload=b""):
        n = len(payload)
        head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else
                                          bytes([126]) + struct.pack("!H", n) if n < 65536 else
                                          bytes([127]) + struct.pack("!Q", n))
        with self.write_lock:
            if not self.open:
                return False
            if opcode == 8:
                self.open = False
            try:
                self.wfile.write(head + payload)
                return True
            except OSError:
                self.open = False
                return False

    def send(self, obj):
        return self.send_frame(1, json.dumps(obj).encode())

    def messages(self):
        """Yields text messages; answers pings; returns after a close."""
        parts, kind = [], None
        while True:
            fin, opcode, payload = self.read_frame()
            if opcode == 8:
                code = struct.unpack("!H", payload[:2])[0] if len(payload) >= 2 else 1000
                raise WsClosed(code, "closed by client")
            if opcode == 9:
                self.send_frame(10, payload)
                continue
            if opcode == 10:
                continue
            if (opcode == 0 and kind is None) or (opcode in (1, 2) and kind is not None) or opcode > 2:
                raise WsClosed(1002, "bad frame sequence")
            kind = kind or opcode
            parts.append(payload)
            if sum(map(len, parts)) > WS_MAX_MESSAGE:
                raise WsClosed(1009, "message too big")
            if fin:
                if kind != 1:
                    raise WsClosed(1003, "text frames only")
                try:
                    text = b"".join(parts).decode("utf-8")
                except UnicodeDecodeError:
                    raise WsClosed(1007, "invalid UTF-8")
                parts, kind = [], None
                yield text

    def run(self):
        try:
            for text in self.messages():
                self.handle(text)
        except WsClosed as closed:
            self.send_frame(8, struct.pack("!H", closed.code) + closed.reason.encode()[:100])
        except (EOFError, OSError):
            pass
        finally:
            self.open = False
            self.stopped.set()
            for channel in list(self.channels):
                STATE.unsubscribe(channel, self)

    # JSON-RPC
    def reply(self, msg_id, result=None, error=None):
        if msg_id is not None:
            self.send({"jsonrpc": "2.0", "id": msg_id, **({"error": error} if error else {"result": result})})

    def handle(self, text):
        try:
            msg = json.loads(text)
        except ValueError:
            return self.send({"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": "Parse error"}})
        if not isinstance(msg, dict) or "method" not in msg:
            return   # a reply to one of ours, or nothing we know
        method, msg_id = msg["method"], msg.get("id")
        params = msg.get("params") if isinstance(msg.get("params"), dict) else {}
        if method == "login":
            return self.login(msg_id, params)
        if method == "verto.ping":
            return self.reply(msg_id, {"message": "pong", "sessid": self.sessid})
        if method in ("verto.subscribe", "verto.unsubscribe"):
            if self.user is None:
                return self.reply(msg_id, error={"code": -32000, "message": "Authentication Required"})
            if params.get("sessid", self.sessid) != self.sessid:
                return self.reply(msg_id, error={"code": -32602, "message": "Invalid sessid"})
            wanted = params.get("eventChannel")
            wanted = [wanted] if isinstance(wanted, str) else [c for c in wanted or [] if isinstance(c, str)]
            if not wanted:
                return self.reply(msg_id, error={"code": -32602, "message": "eventChannel is required"})
            for channel in wanted:
                if method == "verto.subscribe":
                    self.channels.add(channel)
                    STATE.subscribe(channel, self)
                else:
                    self.channels.discard(channel)
                    STATE.unsubscribe(channel, self)
            key = "subscribedChannels" if method == "verto.subscribe" else "unsubscribedChannels"
            return self.reply(msg_id, {key: wanted, "sessid": self.sessid})
        self.reply(msg_id, error={"code": -32601, "message": "Method not found"})

    def login(self, msg_id, params):
        login_params = params.get("loginParams") if isinstance(params.get("loginParams"), dict) else {}
        user = STATE.user_for_token(str(login_params.get("xui_sessid", "")))
        extn = str(params.get("login", "")).split("@")[0]
        if user is None or user["disabled"] or extn != user["extn"]:
            return self.reply(msg_id, error={"code": -32001, "message": "Authentication Failure"})
        first = self.user is None
        self.user, self.sessid = user, str(params.get("sessid") or uuid.uuid4())
        self.reply(msg_id, {"message": "logged in", "sessid": self.sessid})
        self.send({"jsonrpc": "2.0", "method": "verto.clientReady", "params": {"reattached_sessions": []}})
        if first:
            threading.Thread(target=self.ping_loop, daemon=True).start()

    def ping_loop(self):
        serno = 0
        while not self.stopped.wait(VERTO_PING_INTERVAL):
            serno += 1
            if not self.send({"jsonrpc": "2.0", "method": "verto.ping", "params": {"serno": serno}}):
                return

    def event(self, channel, data):
        return self.send({"jsonrpc": "2.0", "method": "verto.event",
                          "params": {"eventChannel": channel, "sessid": self.sessid, "data": data}})


# --- HTTP plumbing ----------------------------------------------------------------------------------
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "CherryCallStandIn/1"

    def do_GET(self):
        if urlsplit(self.path).path == "/ws":
            return self.websocket()
        self.dispatch()

    def dispatch(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length > 0 else b""
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        header = self.headers.get("X-XTRA-AUTH-ID", "")
        self.token = header[7:].strip() if header.startswith("Bearer ") else ""
        try:
            for method, pattern, auth, fn in ROUTES:
                m = pattern.match(url.path)
                if m and method == self.command:
                    user = STATE.user_for_token(self.token) if auth else None
                    if auth and user is None:
                        raise ApiError(403, "invalid or expired token")
                    return self.respond(200, fn(self, user, *m.groups()))
            raise ApiError(404, "not found")
        except ApiError as e:
            self.respond(e.status, {"code": e.status, "error_text": e.text})
        except Exception as e:   # a bug here: say so, keep serving
            traceback.print_exc()
            self.respond(500, {"code": 500, "error_text": f"server error: {e}"})

    do_POST = do_PUT = do_DELETE = dispatch

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace"), keep_blank_values=True).items()}

    def json(self):
        try:
            body = json.loads(self.body or b"{}")
        except ValueError:
            raise ApiError(400, "body is not JSON")
        if not isinstance(body, dict):
            raise ApiError(400, "body must be a JSON object")
        return body

    def respond(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def websocket(self):
        key = self.headers.get("Sec-WebSocket-Key", "")
        if self.headers.get("Upgrade", "").lower() != "websocket" or not key or \
                "upgrade" not in self.headers.get("Connection", "").lower():
            return self.respond(400, {"code": 400, "error_text": "WebSocket upgrade expected"})
        if self.headers.get("Sec-WebSocket-Version") != "13":
            self.send_response(426)
            self.send_header("Sec-WebSocket-Version", "13")
            self.send_header("Content-Length", "0")
            return self.end_headers()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept",
                         base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode())
        self.end_headers()
        self.close_connection = True
        VertoConnection(self).run()


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, addr, context):
        self.context = context
        super().__init__(addr, Handler)

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the connection's own thread.
        request.settimeout(10)
        try:
            conn = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            sys.stderr.write(f"TLS handshake with {client_address[0]} failed: {e}\n")
            return
        conn.settimeout(None)
        try:
            Handler(conn, client_address, self)
        finally:
            try:
                conn.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
            conn.close()


def make_certificate(directory):
    os.makedirs(directory, exist_ok=True)
    cert, key, store = (os.path.join(directory, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-keyout", key, "-out", cert, "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                    "-addext", "basicConstraints=critical,CA:FALSE",
                    "-addext", "keyUsage=critical,digitalSignature,keyEncipherment",
                    "-addext", "extendedKeyUsage=serverAuth"],
                   check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-alias", "cherrycall-stand-in",
                    "-file", cert, "-keystore", store, "-storepass", TRUSTSTORE_PASSWORD],
                   check=True, capture_output=True)
    return cert, key, store


def main():
    global STATE
    ap = argparse.ArgumentParser(description="Stand-in for the CherryCall platform server")
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--users", required=True, help="seed file (users with contacts, tasks, menus)")
    ap.add_argument("--sip", default="127.0.0.1:5070", help="SIP address given by /api/extensions/sip_info")
    ap.add_argument("--dir", default="target/stub-server", help="where cert.pem and truststore.p12 go")
    ap.add_argument("--ttl", type=int, default=3600, help="access-token lifetime in seconds")
    args = ap.parse_args()
    sip_ip, _, sip_port = args.sip.rpartition(":")
    with open(args.users, encoding="utf-8") as f:
        STATE = State(json.load(f), sip_ip, sip_port, args.ttl)
    cert, key, store = make_certificate(args.dir)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = TlsServer(("127.0.0.1", args.port), context)
    sys.stderr.write(f"certificate {cert}; truststore {store} (password {TRUSTSTORE_PASSWORD})\n")
    print(f"listening on https://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


STATE = None

if __name__ == "__main__":
    main()

# Stand-in for the TV server (channel API, OIDC device sign-in, M3U/XMLTV, streams) and the release feed, for development and tests.
import argparse
import base64
import collections
import datetime as dt
import hashlib
import html
import json
import os
import re
import secrets
import shutil
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import stub_media  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
CODE_ALPHABET = "BCDFGHJKLMNPQRSTVWXZ"


class State:
    """Everything the server remembers while it runs; one lock guards it all."""

    def __init__(self, data, args):
        self.data, self.args = data, args
        self.lock = threading.Lock()
        self.groups = {g["name"]: g["id"] for g in data["groups"]}
        self.channels = data["channels"]
        self.by_id = {c["id"]: c for c in self.channels}
        self.by_uuid = {c["uuid"]: c for c in self.channels}
        self.device_codes = {}    # device_code -> dict(user_code, client_id, expires, status, username)
        self.access = {}          # access token -> (username, expires)
        self.refresh = {}         # refresh token -> username
        self.favourites = collections.defaultdict(list)
        self.profiles = {}        # stream uuid -> last output_profile
        self.stream_log = collections.deque(maxlen=20)
        self.release = dict(data["release"])

    def issue_tokens(self, username, client_id, base, refresh_token=None):
        now = int(time.time())
        access = secrets.token_urlsafe(24)
        self.access[access] = (username, now + self.args.token_ttl)
        if refresh_token is None or self.args.rotate_refresh:
            self.refresh.pop(refresh_token, None)
            refresh_token = secrets.token_urlsafe(32)
            self.refresh[refresh_token] = username
        b64 = lambda raw: base64.urlsafe_b64encode(raw).rstrip(b"=").decode()
        claims = {"iss": base + "/oidc", "sub": "user-" + username, "aud": client_id,
                  "preferred_username": username, "iat": now, "exp": now + self.args.token_ttl}
        id_token = ".".join(b64(part) for part in (json.dumps({"alg": "none", "typ": "JWT"}).encode(),
                                                        json.dumps(claims).encode(), b"stub"))
        return {"access_token": access, "token_type": "Bearer", "expires_in": self.args.token_ttl,
                "refresh_token": refresh_token, "id_token": id_token, "scope": "openid profile email offline_access"}


# ------------------------------------------------------------------ programme guide

def programmes(channel, data, now=None):
    """(start, end, title) in UTC for now-3h .. now+24h. A channel's pattern repeats from local
    midnight today; its events are placed relative to now (quarter hour) and replace what they overlap."""
    now = now or dt.datetime.now(dt.timezone.utc)
    lo, hi = now - dt.timedelta(hours=3), now + dt.timedelta(hours=24)
    events = []
    quarter = now.replace(minute=now.minute - now.minute % 15, second=0, microsecond=0)
    for e in channel.get("events", []):
        start = quarter + dt.timedelta(minutes=e["offset_min"])
        events.append((start, start + dt.timedelta(minutes=e["minutes"]), e["title"]))
    pattern = data["patterns"][channel["pattern"]]
    cycle = dt.timedelta(minutes=sum(m for _, m in pattern))
    t = dt.datetime.now().astimezone().replace(hour=0, minute=0, second=0, microsecond=0).astimezone(dt.timezone.utc)
    while t > lo:
        t -= cycle
    out = list(events)
    while t < hi:
        for title, minutes in pattern:
            end = t + dt.timedelta(minutes=minutes)
            if end > lo and t < hi and not any(s < end and t < e for s, e, _ in events):
                out.append((t, end, title))
            t = end
    return sorted(p for p in out if p[1] > lo and p[0] < hi)


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%SZ")


def xmltv_time(t, offset):
    sign = -1 if offset[0] == "-" else 1
    shift = dt.timedelta(hours=int(offset[1:3]), minutes=int(offset[3:5])) * sign
    return (t + shift).strftime("%Y%m%d%H%M%S ") + offset


# ------------------------------------------------------------------ HTTP

ROUTES = []


def route(method, pattern, auth=False):
    def register(fn):
        ROUTES.append((method, re.compile(pattern + "$"), auth, fn))
        return fn
    return register


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "VelrevelStub/1.0"
    state: State = None  # set in main()

    # ---------------- plumbing

    def base(self):
        scheme = "https" if isinstance(self.connection, ssl.SSLSocket) else "http"
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        return f"{scheme}://{host}"

    def send(self, code, body=b"", ctype="application/json", headers=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False, indent=1)
        if isinstance(body, str):
            body = body.encode("utf-8")
        if ctype.startswith(("text/", "application/json", "application/xml")) and "charset" not in ctype:
            ctype += "; charset=utf-8"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if not self.head_only:
            self.wfile.write(body)

    def form(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8") if length else ""
        return {k: v[-1] for k, v in urllib.parse.parse_qs(raw, keep_blank_values=True).items()}

    def user(self):
        """Username of a valid bearer token, or None."""
        header = self.headers.get("Authorization", "")
        if not header.startswith("Bearer "):
            return None
        with self.state.lock:
            entry = self.state.access.get(header[7:].strip())
        return entry[0] if entry and entry[1] > time.time() else None

    def dispatch(self):
        url = urllib.parse.urlsplit(self.path)
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        for method, pattern, auth, fn in ROUTES:
            m = pattern.match(url.path)
            if m and method == self.command:
                if auth:
                    self.username = self.user()
                    if self.username is None:
                        self.form()  # drain any body so the connection stays usable
                        return self.send(401, {"detail": "Authentication credentials were not provided or expired."},
                                         headers={"WWW-Authenticate": 'Bearer realm="stub"'})
                return fn(self, *m.groups())
        if any(p.match(url.path) for _, p, _, _ in ROUTES):
            self.form()
            return self.send(405, {"detail": f"Method {self.command} not allowed."})
        self.send(404, {"detail": "Not found."})

    def do_GET(self):
        self.head_only = False
        self.dispatch()

    do_POST = do_DELETE = do_GET

    def do_HEAD(self):
        self.command, self.head_only = "GET", True
        self.dispatch()

    def log_message(self, fmt, *args):
        if not self.state.args.quiet:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


# ---------------- A. TV server API

@route("GET", r"/api/accounts/oidc/status/")
def oidc_status(h):
    d = h.state.data
    if h.state.args.no_sso:
        return h.send(200, {"enabled": False})
    h.send(200, {"enabled": True, "issuer": h.base() + "/oidc", "device_client_id": d["client_id"], "label": d["label"]})


@route("GET", r"/api/channels/groups/", auth=True)
def groups(h):
    rows = h.state.data["groups"]
    h.send(200, {"count": len(rows), "next": None, "previous": None, "results": rows})


def channel_row(state, c):
    return {"id": c["id"], "uuid": c["uuid"], "name": c["name"], "channel_group_id": state.groups[c["group"]],
            "logo_id": logo_id(c), "tvg_id": c["tvg_id"], "hidden_from_output": bool(c.get("hidden"))}


def logo_id(c):
    return 100 + c["id"] if c.get("logo") else 0


@route("GET", r"/api/channels/channels/", auth=True)
def channels(h):
    st = h.state
    try:
        size = max(1, min(int(h.query.get("page_size", st.data["max_page_size"])), st.data["max_page_size"]))
        page = int(h.query.get("page", 1))
    except ValueError:
        return h.send(400, {"detail": "page and page_size must be numbers."})
    pages = max(1, -(-len(st.channels) // size))
    if not 1 <= page <= pages:
        return h.send(404, {"detail": "Invalid page."})
    link = lambda p: f"{h.base()}/api/channels/channels/?page={p}&page_size={size}"
    rows = [channel_row(st, c) for c in st.channels[(page - 1) * size:page * size]]
    h.send(200, {"count": len(st.channels), "next": link(page + 1) if page < pages else None,
                 "previous": link(page - 1) if page > 1 else None, "results": rows})


@route("GET", r"/api/epg/grid/", auth=True)
def epg_grid(h):
    rows = [{"tvg_id": c["tvg_id"], "start_time": iso(s), "end_time": iso(e), "title": t}
            for c in h.state.channels if c["tvg_id"] for s, e, t in programmes(c, h.state.data)]
    h.send(200, {"data": rows})


@route("GET", r"/api/channels/favorites/", auth=True)
def favourites(h):
    with h.state.lock:
        body = {"channels": list(h.state.favourites[h.username])}
    h.send(200, body)


@route("POST", r"/api/channels/favorites/(\d+)/", auth=True)
@route("DELETE", r"/api/channels/favorites/(\d+)/", auth=True)
def favourite_toggle(h, cid):
    h.form()
    cid = int(cid)
    if cid not in h.state.by_id:
        return h.send(404, {"detail": "No such channel."})
    with h.state.lock:
        favs = h.state.favourites[h.username]
        if h.command == "POST" and cid not in favs:
            favs.append(cid)
        elif h.command == "DELETE" and cid in favs:
            favs.remove(cid)
        body = {"channels": list(favs)}
    h.send(200, body)


@route("GET", r"/api/core/outputprofiles/", auth=True)
def output_profiles(h):
    h.send(200, h.state.data["output_profiles"])


@route("GET", r"/api/channels/logos/(\d+)/cache/")
def logo(h, lid):
    c = next((c for c in h.state.channels if logo_id(c) == int(lid)), None)
    if c is None:
        return h.send(404, {"detail": "No such logo."})
    size = h.state.data["logo_size"]
    h.send(200, stub_media.png(size, size, stub_media.hex_rgb(c["logo"])), "image/png",
           {"Cache-Control": "max-age=3600"})


@route("GET", r"/proxy/ts/stream/([0-9a-fA-F-]+)")
@route("GET", r"/stream/([0-9a-fA-F-]+)\.mkv")
def stream(h, uuid):
    st = h.state
    with st.lock:
        st.stream_log.append({"time": iso(dt.datetime.now(dt.timezone.utc)), "path": h.path})
        if "output_profile" in h.query:
            st.profiles[uuid] = h.query["output_profile"]
    c = st.by_uuid.get(uuid)
    if c is None:
        return h.send(404, {"detail": "No such stream."})
    if c.get("broken"):
        return h.send(503, {"detail": "Upstream unavailable (stub: channel marked broken)."}, headers={"Retry-After": "5"})
    try:
        mkv = stub_media.MkvStream(st.data, int(h.query["duration"]) if h.query.get("duration", "").isdigit() else None)
    except ValueError:
        return h.send(400, {"detail": "bad duration"})
    h.send_response(200)
    h.send_header("Content-Type", "video/x-matroska")
    h.send_header("Content-Length", str(mkv.length()))
    h.send_header("Cache-Control", "no-store")
    h.end_headers()
    if h.head_only:
        return
    try:
        for chunk in mkv.chunks():
            h.wfile.write(chunk)
    except (BrokenPipeError, ConnectionResetError, ssl.SSLError):
        h.close_connection = True


# ---------------- B. OIDC device flow

@route("GET", r"/oidc/\.well-known/openid-configuration")
def discovery(h):
    b = h.base() + "/oidc"
    h.send(200, {"issuer": b, "device_authorization_endpoint": b + "/device/", "token_endpoint": b + "/token/",
                 "authorization_endpoint": b + "/approve", "revocation_endpoint": b + "/revoke",
                 "grant_types_supported": [DEVICE_GRANT, "refresh_token"], "response_types_supported": ["code"],
                 "subject_types_supported": ["public"], "id_token_signing_alg_values_supported": ["none"],
                 "scopes_supported": ["openid", "profile", "email", "offline_access"]})


def oauth_error(h, error, description, code=400):
    h.send(code, {"error": error, "error_description": description}, headers={"Cache-Control": "no-store"})


@route("POST", r"/oidc/device/")
def device_authorization(h):
    f, st = h.form(), h.state
    if f.get("client_id") != st.data["client_id"]:
        return oauth_error(h, "invalid_client", "unknown client_id")
    device_code = secrets.token_urlsafe(32)
    user_code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(8))
    user_code = user_code[:4] + "-" + user_code[4:]
    with st.lock:
        st.device_codes[device_code] = {"user_code": user_code, "client_id": f["client_id"], "status": "pending",
                                        "expires": time.time() + st.args.code_ttl, "username": None}
    approve = h.base() + "/oidc/approve"
    h.send(200, {"device_code": device_code, "user_code": user_code, "verification_uri": approve,
                 "verification_uri_complete": approve + "?user_code=" + user_code,
                 "expires_in": st.args.code_ttl, "interval": 2})


@route("POST", r"/oidc/token/")
def token(h):
    f, st = h.form(), h.state
    if f.get("client_id") != st.data["client_id"]:
        return oauth_error(h, "invalid_client", "unknown client_id", 401)
    grant = f.get("grant_type")
    with st.lock:
        if grant == DEVICE_GRANT:
            entry = st.device_codes.get(f.get("device_code", ""))
            if entry is None or entry["status"] == "spent":
                return oauth_error(h, "invalid_grant", "unknown or already used device_code")
            if time.time() > entry["expires"]:
                return oauth_error(h, "expired_token", "the device code has expired")
            if entry["status"] == "pending":
                return oauth_error(h, "authorization_pending", "waiting for the user")
            if entry["status"] == "denied":
                return oauth_error(h, "access_denied", "the user refused")
            entry["status"] = "spent"
            return h.send(200, st.issue_tokens(entry["username"], f["client_id"], h.base()),
                          headers={"Cache-Control": "no-store"})
        if grant == "refresh_token":
            username = st.refresh.get(f.get("refresh_token", ""))
            if username is None:
                return oauth_error(h, "invalid_grant", "unknown or revoked refresh token")
            return h.send(200, st.issue_tokens(username, f["client_id"], h.base(), f["refresh_token"]),
                          headers={"Cache-Control": "no-store"})
    oauth_error(h, "unsupported_grant_type", f"grant_type {grant!r} is not supported")


PAGE = """<!doctype html><html lang="de"><head><meta charset="utf-8"><title>Stub-Anmeldung</title>
<style>body{{font-family:sans-serif;max-width:34em;margin:2em auto}}input{{font-size:1.2em;margin:.2em 0}}</style></head>
<body><h1>Stub-Anmeldung</h1>{body}</body></html>"""


def page(h, code, body):
    h.send(code, PAGE.format(body=body), "text/html")


@route("GET", r"/oidc/approve")
def approve_form(h):
    st, code = h.state, h.query.get("user_code", "")
    page(h, 200, f"""<p>Gerät anmelden: Code eingeben bzw. prüfen, Benutzer wählen.</p>
<form method="post" action="/oidc/approve">
<label>Code<br><input name="user_code" value="{html.escape(code)}" autofocus></label><br>
<label>Benutzer<br><input name="username" value="{html.escape(st.data['default_user'])}"></label><br>
<button name="action" value="approve">Freigeben</button> <button name="action" value="deny">Ablehnen</button></form>
<hr><form method="post" action="/oidc/revoke"><p>Alle Refresh-Tokens eines Benutzers widerrufen:</p>
<input name="username" value="{html.escape(st.data['default_user'])}"> <button>Widerrufen</button></form>
<p>Bekannte Benutzer: {html.escape(', '.join(st.data['users']))}</p>""")


@route("POST", r"/oidc/approve")
def approve(h):
    f, st = h.form(), h.state
    wanted = re.sub(r"[^A-Z]", "", f.get("user_code", "").upper())
    username = f.get("username", "").strip() or st.data["default_user"]
    with st.lock:
        found = next((e for e in st.device_codes.values()
                      if e["user_code"].replace("-", "") == wanted and e["status"] == "pending"), None)
        if found is None or time.time() > found["expires"]:
            return page(h, 400, "<p>Unbekannter oder abgelaufener Code.</p><p><a href='/oidc/approve'>Zurück</a></p>")
        found["status"] = "approved" if f.get("action") != "deny" else "denied"
        found["username"] = username
    verdict = "freigegeben" if found["status"] == "approved" else "abgelehnt"
    page(h, 200, f"<p>Code {found['user_code']} für <b>{html.escape(username)}</b> {verdict}.</p>"
                 "<p>Das Gerät meldet sich beim nächsten Abfragen.</p>")


@route("POST", r"/oidc/revoke")
def revoke(h):
    f, st = h.form(), h.state
    username = f.get("username", "").strip()
    with st.lock:
        gone = [t for t, u in st.refresh.items() if u == username]
        for t in gone:
            del st.refresh[t]
    page(h, 200, f"<p>{len(gone)} Refresh-Token(s) von <b>{html.escape(username)}</b> widerrufen. "
                 "Zugriffstokens bleiben bis zum Ablauf gültig.</p><p><a href='/oidc/approve'>Zurück</a></p>")


# ---------------- C. Playlist without the API

@route("GET", r"/playlist\.m3u")
def playlist(h):
    b, lines = h.base(), [f'#EXTM3U url-tvg="{h.base()}/epg.xml"']
    for c in h.state.channels:
        if c.get("hidden"):
            continue
        attrs = f'tvg-id="{c["tvg_id"]}" tvg-name="{c["name"]}"'
        if c.get("logo"):
            attrs += f' tvg-logo="{b}/api/channels/logos/{logo_id(c)}/cache/"'
        if not c.get("m3u_extgrp"):
            attrs += f' group-title="{c["group"]}"'
        lines.append(f"#EXTINF:-1 {attrs},{c['name']}")
        if c.get("m3u_extgrp"):
            lines.append(f"#EXTGRP:{c['group']}")
        lines.append(f"{b}/stream/{c['uuid']}.mkv")
    h.send(200, "\n".join(lines) + "\n", "audio/x-mpegurl")


@route("GET", r"/epg\.xml")
def xmltv(h):
    d, out = h.state.data, ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="velrevel stub">']
    chans = [c for c in h.state.channels if c["tvg_id"] and not c.get("hidden")]
    for c in chans:
        icon = f'<icon src="{h.base()}/api/channels/logos/{logo_id(c)}/cache/"/>' if c.get("logo") else ""
        out.append(f'<channel id={quoteattr(c["tvg_id"])}><display-name>{escape(c["name"])}</display-name>{icon}</channel>')
    offsets = d["xmltv_offsets"]
    for c in chans:
        for i, (s, e, t) in enumerate(programmes(c, d)):
            off = offsets[i % len(offsets)]
            out.append(f'<programme start="{xmltv_time(s, off)}" stop="{xmltv_time(e, off)}" channel={quoteattr(c["tvg_id"])}>'
                       f'<title lang="de">{escape(t)}</title></programme>')
    h.send(200, "\n".join(out + ["</tv>"]) + "\n", "application/xml")


@route("GET", r"/not-a-playlist\.txt")
def not_a_playlist(h):
    names = ", ".join(c["name"] for c in h.state.channels[:3])
    h.send(200, f"Dies ist keine Wiedergabeliste.\nSender hier nur als Text: {names}\n", "text/plain")


# ---------------- E. Release feed

@route("GET", r"/api/v1/repos/example/velrevel/releases/latest")
def release_latest(h):
    with h.state.lock:
        r = dict(h.state.release)
    v, host = r["version"], h.headers.get("Host") or "git.example"
    name = f"velrevel-{v}.apk"
    h.send(200, {"tag_name": "v" + v, "name": f"Velrevel {v}", "body": r.get("notes", ""), "draft": False,
                 "prerelease": False, "assets": [{"name": name, "size": r["size"],
                                                  "browser_download_url": r.get("url") or f"https://{host}/download/{name}"}]})


@route("GET", r"/download/velrevel-([0-9A-Za-z.\-]+)\.apk")
def release_download(h, version):
    with h.state.lock:
        r = dict(h.state.release)
    if version != r["version"]:
        return h.send(404, {"detail": "No such release asset."})
    blob, seed = bytearray(b"PK\x03\x04"), hashlib.sha256(version.encode()).digest()
    while len(blob) < r["size"]:
        seed = hashlib.sha256(seed).digest()
        blob += seed
    h.send(200, bytes(blob[:r["size"]]), "application/vnd.android.package-archive",
           {"Content-Disposition": f'attachment; filename="velrevel-{version}.apk"'})


# ---------------- stub control

@route("POST", r"/stub/release")
def set_release(h):
    f = h.form()
    if not re.fullmatch(r"[0-9A-Za-z.\-]+", f.get("version", "")):
        return h.send(400, {"detail": "form field version=... required"})
    with h.state.lock:
        h.state.release["version"] = f["version"]
        if f.get("size", "").isdigit():
            h.state.release["size"] = int(f["size"])
        h.state.release["url"] = f.get("url", "")  # another asset address, e.g. a test's own server
        body = dict(h.state.release)
    h.send(200, body)


@route("GET", r"/stub/status")
def status(h):
    st, now = h.state, time.time()
    with st.lock:
        pending = [{"user_code": e["user_code"], "status": e["status"], "expires_in": max(0, int(e["expires"] - now))}
                   for e in st.device_codes.values() if e["status"] in ("pending", "approved") and e["expires"] > now]
        approved = sorted({e["username"] for e in st.device_codes.values() if e["status"] in ("approved", "spent")})
        body = {"last_output_profile": dict(st.profiles), "last_stream_requests": list(st.stream_log),
                "pending_device_codes": pending, "approved_users": approved,
                "users_with_refresh_tokens": sorted(set(st.refresh.values())),
                "favourites": {u: list(f) for u, f in st.favourites.items()},
                "release_version": st.release["version"],
                "sso": not st.args.no_sso, "token_ttl": st.args.token_ttl, "code_ttl": st.args.code_ttl}
    h.send(200, body)


# ------------------------------------------------------------------ TLS + main

def ensure_tls(tls_dir):
    """Self-signed cert for git.example plus a PKCS12 trust store holding it (password changeit)."""
    os.makedirs(tls_dir, exist_ok=True)
    cert, key, store = (os.path.join(tls_dir, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not (os.path.exists(cert) and os.path.exists(key)):
        if not shutil.which("openssl"):
            sys.exit("openssl is needed to create the TLS certificate")
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=git.example",
                        "-addext", "subjectAltName=DNS:git.example"], check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        if not shutil.which("keytool"):
            sys.exit("keytool (JDK) is needed to create truststore.p12")
        subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-alias", "git.example",
                        "-file", cert, "-keystore", store, "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key, store


class TLSServer(ThreadingHTTPServer):
    """HTTPS: the handshake runs in the request's own thread, so a stalled client cannot block accept()."""

    def __init__(self, addr, handler, ctx):
        super().__init__(addr, handler)
        self.socket = ctx.wrap_socket(self.socket, server_side=True, do_handshake_on_connect=False)

    def finish_request(self, request, client_address):
        request.settimeout(30)
        request.do_handshake()
        request.settimeout(None)
        super().finish_request(request, client_address)


def main():
    p = argparse.ArgumentParser(description="Stand-in TV server, OIDC device sign-in and release feed (loopback only).")
    p.add_argument("--port", type=int, default=8089)
    p.add_argument("--https-port", type=int, default=443, help="0 disables HTTPS")
    p.add_argument("--tls-dir", default=os.path.join(HERE, ".tls"))
    p.add_argument("--data", default=os.path.join(HERE, "data.json"))
    p.add_argument("--no-sso", action="store_true", help="report SSO as disabled")
    p.add_argument("--token-ttl", type=int, default=3600, help="access token lifetime in seconds")
    p.add_argument("--code-ttl", type=int, default=600, help="device code lifetime in seconds")
    p.add_argument("--rotate-refresh", action="store_true", help="issue a new refresh token on every refresh")
    p.add_argument("--quiet", action="store_true", help="no request log on stderr")
    args = p.parse_args()
    with open(args.data, encoding="utf-8") as fh:
        Handler.state = State(json.load(fh), args)

    servers = [ThreadingHTTPServer(("127.0.0.1", args.port), Handler)]
    line = f"stub server on http://127.0.0.1:{servers[0].server_address[1]}"
    if args.https_port:
        cert, key, store = ensure_tls(args.tls_dir)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(cert, key)
        tls = TLSServer(("127.0.0.1", args.https_port), Handler, ctx)
        servers.append(tls)
        line += f" and https://127.0.0.1:{tls.server_address[1]} (git.example; trust store {store})"
    for s in servers:
        s.daemon_threads = True
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print(line, flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in, on this machine only, for the two servers the app talks to:
1. the organisation's cloud (com.braromex.svcapture.api.APIService), plain HTTP, every route but
   POST /api/users/authenticate behind Basic auth of a known user (user name or e-mail);
2. the capture service (app.network.VideoService and the upload URLs it hands out), HTTPS with a
   self-signed certificate for 127.0.0.1/localhost made with openssl at start-up, /namespaces/...
   routes behind "Bearer <current token of the namespace>"; uploads go to /files/{id}/{name}.
Organisations, users, games, events and AV configurations come from data.json (or --data); tokens,
videos, uploads and reports come from what clients send. --dir (default: a temporary directory,
removed at exit) receives cert.pem, key.pem, truststore.p12 (password "changeit"), uploads/ and
reports.jsonl.
    python3 stubs/server.py [--cloud-port 8180] [--service-port 8443] [--dir DIR] [--data FILE]
prints "cloud http://127.0.0.1:PORT/" and "service https://127.0.0.1:PORT" (port 0 picks a free
one) and serves until SIGTERM or SIGINT.
"""
import argparse, base64, datetime as dt, json, os, re, secrets, shutil, signal, ssl, subprocess
import sys, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HELPER_KEYS = {"organization_id", "start_in_hours", "duration_minutes"}


def iso(ms):
    """Epoch milliseconds as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC."""
    return dt.datetime.fromtimestamp(ms / 1000, dt.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (ms % 1000)


class State:
    """Everything the two servers share: the data file, tokens, videos and reports."""

    def __init__(self, data, run_dir):
        self.data, self.dir, self.lock = data, run_dir, threading.Lock()
        self.started_ms = int(time.time() // 3600 * 3600 * 1000)  # start-up time, floored to the hour
        self.tokens = {}   # namespace -> {"token", "expires_at"}
        self.videos = {}   # video id -> dict
        self.service_url = ""

    def org(self, key, value):
        return next((o for o in self.data["organizations"] if o[key] == value), None)

    def user(self, login, password):
        login = (login or "").strip().lower()
        for u in self.data["users"]:
            if login in (u["username"].lower(), u["email"].lower()) and password == u["password"]:
                return u
        return None

    def dated(self, rec, as_text):
        """A game or event without its helper keys, its times made from start_in_hours if given."""
        out = {k: v for k, v in rec.items() if k not in HELPER_KEYS}
        if "start_in_hours" in rec:
            start = self.started_ms + int(rec["start_in_hours"] * 3600000)
            end = start + int(rec.get("duration_minutes", 120) * 60000)
            out["start_time"], out["end_time"] = (iso(start), iso(end)) if as_text else (start, end)
        return out

    def token(self, org, force):
        with self.lock:
            cur = self.tokens.get(org["namespace"])
            if force or cur is None or cur["expires_at"] <= time.time():
                cur = {"token": secrets.token_urlsafe(32),
                       "expires_at": int(time.time()) + int(org.get("token_ttl_seconds", 3600))}
                self.tokens[org["namespace"]] = cur
            return cur

    def token_ok(self, ns, bearer):
        cur = self.tokens.get(ns)
        return bool(cur and bearer and secrets.compare_digest(cur["token"], bearer)
                    and cur["expires_at"] > time.time())

    def file_url(self, v):
        return "%s/files/%s/%s" % (self.service_url, v["id"], quote(v["filename"]))

    def video_doc(self, v):
        attrs = dict(v["attributes"], status=v["status"], createdAt=v["created_at"],
                     filename=v.get("filename"), size=v.get("size"),
                     url=self.file_url(v) if v["status"] == "uploaded" else None)
        return {"type": "videos", "id": v["id"], "attributes": attrs}

    def keep(self, name, record):
        with self.lock, open(os.path.join(self.dir, name), "a") as f:
            f.write(json.dumps(record) + "\n")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "SVCaptureStub/1.0"

    # ---- plumbing
    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (self.server.kind, self.address_string(), fmt % args))

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            parts = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():  # trailers
                        pass
                    return b"".join(parts)
                parts.append(self.rfile.read(size))
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, code, body=None, ctype="application/json", headers=()):
        raw = body if isinstance(body, bytes) else json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def fail(self, code, detail, headers=()):
        if self.server.kind == "cloud":
            return self.send(code, {"message": detail}, headers=headers)
        title = {400: "Bad Request", 401: "Unauthorized", 403: "Forbidden", 404: "Not Found"}.get(code, "Error")
        self.send(code, {"errors": [{"status": str(code), "title": title, "detail": detail}]},
                  "application/vnd.api+json", headers)

    def json_body(self):
        try:
            return json.loads(self.body or b"{}")
        except ValueError:
            return None

    def handle_any(self):
        self.body = self.read_body()
        url = urlsplit(self.path)
        self.query = parse_qs(url.query)
        path = re.sub("/+", "/", url.path)
        st = self.server.state
        for kind, method, pattern, func in ROUTES:
            m = re.fullmatch(pattern, path)
            if kind == self.server.kind and m and method == self.command:
                try:
                    return func(self, st, *map(unquote, m.groups()))
                except Exception as e:  # report, keep serving
                    sys.stderr.write("%s error %r\n" % (self.server.kind, e))
                    return self.fail(500, "Internal error: %s" % e)
        self.fail(404, "No route for %s %s" % (self.command, path))

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    # ---- cloud
    def cloud_auth(func):
        def wrapped(self, st, *args):
            auth, u = self.headers.get("Authorization", ""), None
            if auth.startswith("Basic "):
                try:
                    u = st.user(*base64.b64decode(auth[6:]).decode().partition(":")[::2])
                except ValueError:
                    pass
            if u is None:
                return self.fail(401, "Authentication required.", [("WWW-Authenticate", 'Basic realm="cloud"')])
            return func(self, st, u, st.org("id", u["organization_id"]), *args)
        return wrapped

    def authenticate(self, st):
        form = parse_qs(self.body.decode())
        u = st.user(form.get("login", [""])[0], form.get("password", [""])[0])
        if u is None:
            return self.send(200, {"message": "Invalid e-mail or password."})
        self.send(200, {"user": {k: v for k, v in u.items() if k != "password"}})

    @cloud_auth
    def av_configuration(self, st, u, org):
        self.send(200, org.get("av_configuration", {}))

    @cloud_auth
    def games(self, st, u, org):
        mine = lambda recs: [r for r in recs if r.get("organization_id") == org["id"]]
        self.send(200, {"games": [st.dated(g, True) for g in mine(st.data.get("games", []))],
                        "events": [st.dated(e, False) for e in mine(st.data.get("events", []))]})

    @cloud_auth
    def moments_token(self, st, u, org):
        force = self.query.get("force_new", ["0"])[0].lower() in ("1", "true")
        t = st.token(org, force)
        self.send(200, {"fantag_token": t["token"], "fantag_namespace": org["namespace"],
                        "fantag_expires_at": t["expires_at"], "webhook_secret": org.get("webhook_secret"),
                        "audience": st.service_url, "environment": org.get("environment")})

    @cloud_auth
    def fantag_videos(self, st, u, org):
        with st.lock:
            vids = [v for v in st.videos.values() if v["namespace"] == org["namespace"] and v["status"] == "uploaded"]
        self.send(200, [{"id": v["id"], "namespace": v["namespace"], "filename": v["filename"],
                         "url": st.file_url(v), "size": v["size"], "created_at": v["created_at"],
                         "uploaded_at": v["uploaded_at"], "duration": v["attributes"].get("duration"),
                         "started_at": v["attributes"].get("startedAt"),
                         "metadata": v["attributes"].get("metadata")} for v in vids])

    # ---- capture service
    def service_auth(func):
        def wrapped(self, st, ns, *args):
            if st.org("namespace", ns) is None:
                return self.fail(404, "Unknown namespace %s" % ns)
            auth = self.headers.get("Authorization", "")
            if not st.token_ok(ns, auth[7:] if auth.startswith("Bearer ") else None):
                return self.fail(401, "Missing, expired or replaced token.", [("WWW-Authenticate", "Bearer")])
            return func(self, st, ns, *args)
        return wrapped

    def ns_video(self, st, ns, vid):
        v = st.videos.get(vid)
        return v if v is not None and v["namespace"] == ns else None

    @service_auth
    def create_video(self, st, ns):
        doc = self.json_body()
        data = doc.get("data") if isinstance(doc, dict) else None
        if not isinstance(data, dict):
            return self.fail(400, "Expected a JSON:API document with data.")
        v = {"id": secrets.token_hex(8), "namespace": ns, "attributes": data.get("attributes") or {},
             "status": "created", "filename": None, "size": None, "uploaded_at": None,
             "created_at": iso(int(time.time() * 1000)), "device": self.headers.get("X-Fantag-DeviceId")}
        with st.lock:
            st.videos[v["id"]] = v
        self.send(201, {"data": st.video_doc(v)}, "application/vnd.api+json")

    @service_auth
    def get_video(self, st, ns, vid):
        v = self.ns_video(st, ns, vid)
        if v is None:
            return self.fail(404, "No video %s" % vid)
        self.send(200, {"data": st.video_doc(v)}, "application/vnd.api+json")

    @service_auth
    def delete_video(self, st, ns, vid):
        with st.lock:
            v = self.ns_video(st, ns, vid)
            if v is None:
                return self.fail(404, "No video %s" % vid)
            del st.videos[vid]
        shutil.rmtree(os.path.join(st.dir, "uploads", vid), ignore_errors=True)
        v["status"] = "deleted"
        self.send(200, {"data": st.video_doc(v)}, "application/vnd.api+json")

    @service_auth
    def upload_url(self, st, ns, vid, filename):
        v = self.ns_video(st, ns, vid)
        if v is None:
            return self.fail(404, "No video %s" % vid)
        if os.path.basename(filename) in ("", ".", ".."):
            return self.fail(400, "Bad file name %r" % filename)
        ttl = int(st.org("namespace", ns).get("upload_url_ttl_seconds", 900))
        with st.lock:
            v["filename"], v["signature"] = os.path.basename(filename), secrets.token_urlsafe(16)
            v["url_expires"] = time.time() + ttl
        expires = iso(int(v["url_expires"] * 1000))
        attrs = {"url": "%s?signature=%s" % (st.file_url(v), v["signature"]), "httpMethod": "PUT",
                 "headers": {"Content-Type": "video/mp4"}, "expiresAt": expires}
        self.send(200, {"data": {"type": "upload-urls", "attributes": attrs}}, "application/vnd.api+json")

    def put_file(self, st, vid, filename):
        v = st.videos.get(vid)
        sig = self.query.get("signature", [""])[0]
        if v is None or v.get("filename") != filename:
            return self.fail(404, "No upload for %s/%s" % (vid, filename))
        if not (v.get("signature") and secrets.compare_digest(v["signature"], sig) and v["url_expires"] > time.time()):
            return self.fail(403, "Bad or expired signature.")
        folder = os.path.join(st.dir, "uploads", vid)
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, filename), "wb") as f:
            f.write(self.body)
        with st.lock:
            v.update(status="uploaded", size=len(self.body), uploaded_at=iso(int(time.time() * 1000)))
        self.send(200, {"data": st.video_doc(v)}, "application/vnd.api+json")

    def get_file(self, st, vid, filename):
        v = st.videos.get(vid)
        path = os.path.join(st.dir, "uploads", vid, filename)
        if v is None or v["status"] != "uploaded" or v["filename"] != filename or not os.path.isfile(path):
            return self.fail(404, "No file %s/%s" % (vid, filename))
        with open(path, "rb") as f:
            self.send(200, f.read(), "video/mp4")

    @service_auth
    def report(self, st, ns, kind):
        doc = self.json_body()
        if doc is None:
            return self.fail(400, "Body is not JSON.")
        st.keep("reports.jsonl", {"kind": kind, "namespace": ns, "at": iso(int(time.time() * 1000)),
                                  "device": self.headers.get("X-Fantag-DeviceId"), "body": doc})
        sys.stderr.write("service report %s %s %s\n" % (ns, kind, json.dumps(doc)))
        self.send(201, doc, "application/vnd.api+json")


NS, ID = r"/namespaces/([^/]+)", r"([^/]+)"
ROUTES = [
    ("cloud", "POST", r"/api/users/authenticate", Handler.authenticate),
    ("cloud", "GET", r"/api/av/configuration", Handler.av_configuration),
    ("cloud", "GET", r"/api/games/for_scoring", Handler.games),
    ("cloud", "GET", r"/api/(?:moments|fantag_videos)/token", Handler.moments_token),
    ("cloud", "GET", r"/api/fantag_videos", Handler.fantag_videos),
    ("service", "POST", NS + r"/videos", Handler.create_video),
    ("service", "GET", NS + r"/videos/" + ID, Handler.get_video),
    ("service", "DELETE", NS + r"/videos/" + ID, Handler.delete_video),
    ("service", "GET", NS + r"/videos/" + ID + r"/upload-urls/" + ID, Handler.upload_url),
    ("service", "POST", NS + r"/report/(events|errors)", Handler.report),
    ("service", "PUT", r"/files/" + ID + "/" + ID, Handler.put_file),
    ("service", "GET", r"/files/" + ID + "/" + ID, Handler.get_file),
]


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port, kind, state):
        super().__init__(("127.0.0.1", port), Handler)
        self.kind, self.state = kind, state

    def handle_error(self, request, client_address):
        sys.stderr.write("%s %s connection error %r\n" % (self.kind, client_address[0], sys.exc_info()[1]))


def make_certificate(run_dir):
    """cert.pem/key.pem for 127.0.0.1 and localhost, and truststore.p12 holding the certificate.
    Ones already in run_dir are kept, so a restart stays trusted by a JVM that loaded the store."""
    cert, key, store = (os.path.join(run_dir, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if all(os.path.exists(f) for f in (cert, key, store)):
        return cert, key
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-keyout", key, "-out", cert, "-subj", "/CN=127.0.0.1",
                    "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost"], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    if shutil.which("keytool"):
        cmd = ["keytool", "-importcert", "-noprompt", "-alias", "svcapture-stub", "-file", cert,
               "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"]
    else:  # OpenSSL 3.2 or later
        cmd = ["openssl", "pkcs12", "-export", "-nokeys", "-in", cert, "-out", store,
               "-jdktrust", "anyExtendedKeyUsage", "-passout", "pass:changeit"]
    subprocess.run(cmd, check=True, capture_output=True)
    return cert, key


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="Stand-in for the cloud and the capture service.")
    p.add_argument("--cloud-port", type=int, default=8180)
    p.add_argument("--service-port", type=int, default=8443)
    p.add_argument("--dir", help="run directory (default: a temporary one, removed at exit)")
    p.add_argument("--data", default=os.path.join(here, "data.json"))
    a = p.parse_args()
    run_dir = a.dir or tempfile.mkdtemp(prefix="svcapture-stub-")
    os.makedirs(run_dir, exist_ok=True)
    with open(a.data) as f:
        state = State(json.load(f), run_dir)
    try:
        cert, key = make_certificate(run_dir)
    except (OSError, subprocess.CalledProcessError) as e:
        sys.exit("cannot make the certificate: %s %s" % (e, (getattr(e, "stderr", None) or b"").decode()))

    cloud = Server(a.cloud_port, "cloud", state)
    service = Server(a.service_port, "service", state)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    # The handshake runs in the request thread, so one stuck client cannot block accept().
    service.socket = ctx.wrap_socket(service.socket, server_side=True, do_handshake_on_connect=False)
    state.service_url = "https://127.0.0.1:%d" % service.server_address[1]

    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    for s in (cloud, service):
        threading.Thread(target=s.serve_forever, args=(0.1,), daemon=True).start()
    print("cloud http://127.0.0.1:%d/" % cloud.server_address[1])
    print("service " + state.service_url, flush=True)
    sys.stderr.write("stub run dir %s\n" % run_dir)
    stop.wait()
    for s in (cloud, service):
        s.shutdown()
        s.server_close()
    if not a.dir:
        shutil.rmtree(run_dir, ignore_errors=True)


if __name__ == "__main__":
    main()

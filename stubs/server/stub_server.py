#!/usr/bin/env python3
# Stand-in for the outside servers karaoke.example, downloads.example and www.googleapis.com, for runs and tests here.
import argparse, hashlib, html, json, os, signal, ssl, subprocess, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
NAMES = ["karaoke.example", "downloads.example", "www.googleapis.com", "localhost"]
APP_VERSION, KTV_VERSION = "1.4.17", "1.0.3"
APP_APK, KTV_APK = f"/apk/home-karaoke-{APP_VERSION}.apk", f"/ktv-player-{KTV_VERSION}.apk"
JSON, APK = "application/json; charset=utf-8", "application/vnd.android.package-archive"
sha = lambda data: hashlib.sha256(data).hexdigest()
js = lambda obj: (json.dumps(obj, ensure_ascii=False, indent=1).encode(), JSON)


def run(*cmd):
    done = subprocess.run(cmd, capture_output=True, text=True)
    done.returncode and sys.exit(f"{cmd[0]} failed: {done.stderr}")


def build_apk(state, package, code, name):
    os.makedirs(os.path.join(state, package), exist_ok=True)
    manifest, out = (os.path.join(state, package, n) for n in ("AndroidManifest.xml", package + ".apk"))
    with open(manifest, "w") as f:
        f.write(f'<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="{package}"'
                f' android:versionCode="{code}" android:versionName="{name}"><application/></manifest>\n')
    run("aapt", "package", "-f", "-M", manifest, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out)
    return open(out, "rb").read()


def make_files(state):
    cert, key, store = (os.path.join(state, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):  # kept across restarts for running JVMs
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-keyout", key, "-out", cert,
            "-subj", "/CN=karaoke.example", "-addext", "subjectAltName=IP:127.0.0.1,DNS:" + ",DNS:".join(NAMES))
        run("keytool", "-importcert", "-storetype", "PKCS12", "-noprompt", "-file", cert, "-keystore", store,
            "-storepass", "changeit")
    with open(os.path.join(state, "hosts"), "w") as f:
        f.writelines(f"127.0.0.1 {n}\n" for n in NAMES)
    catalog = open(os.path.join(HERE, "catalog.json"), "rb").read()
    version = json.loads(catalog)["contentVersion"]
    app = build_apk(state, "com.drasabex.homekaraoke", 23, APP_VERSION)
    ktv = build_apk(state, "com.drasabex.ktvplayer", 3, KTV_VERSION)
    manifest = {"schemaVersion": 1, "contentVersion": version, "minAppVersionCode": 22,
                "catalogUrl": "https://karaoke.example/content/catalog.json", "catalogSha256": sha(catalog),
                "latestAppVersionCode": 23, "latestAppVersionName": APP_VERSION,
                "apkUrl": "https://karaoke.example" + APP_APK, "apkSha256": sha(app),
                "releaseNotes": "新增伴奏版切換提示，修正排行榜同步後的歌曲編號顯示。"}
    bad = dict(manifest, contentVersion=version + "-bad-digest", catalogSha256=sha(b"not the catalog"))
    no_app = {k: v for k, v in manifest.items() if not k.startswith(("latestApp", "apk", "releaseNotes"))}
    ktv_release = {"version": KTV_VERSION, "url": "https://downloads.example" + KTV_APK, "sha256": sha(ktv),
                   "size": len(ktv), "packageName": "com.drasabex.ktvplayer"}
    return cert, key, {
        "karaoke.example": {"/release-manifest.json": js(manifest), "/content/catalog.json": (catalog, JSON),
                            "/variants/bad-digest/release-manifest.json": js(bad),
                            "/variants/no-app/release-manifest.json": js(no_app), APP_APK: (app, APK)},
        "downloads.example": {"/ktv-player-release.json": js(ktv_release), KTV_APK: (ktv, APK)}}


def search(query):
    words = " ".join(query.get("q", [])).lower().split()
    if not words:
        err = {"message": "Required parameter: q", "domain": "global", "reason": "required"}
        return 400, js({"error": {"code": 400, "message": err["message"], "errors": [err]}})
    scored = [(sum(w in (title + " " + channel).lower() for w in words), vid, title, channel)
              for vid, title, channel in VIDEOS]
    hits = [s for s in sorted(scored, key=lambda s: -s[0]) if s[0]][:int(query.get("maxResults", ["5"])[0])]
    esc = lambda text: html.escape(text).replace("&#x27;", "&#39;")
    items = [{"kind": "youtube#searchResult", "id": {"kind": "youtube#video", "videoId": vid},
              "snippet": {"title": esc(title), "channelTitle": esc(channel)}} for _, vid, title, channel in hits]
    return 200, js({"kind": "youtube#searchListResponse", "items": items})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        host, url = (self.headers.get("Host") or "").split(":")[0].lower(), urlsplit(self.path)
        if host == "www.googleapis.com" and url.path == "/youtube/v3/search":
            code, (body, ctype) = search(parse_qs(url.query))
        else:
            found = ROUTES.get(host, {}).get(url.path)
            code, (body, ctype) = (200, found) if found else (404, js({"error": "not found"}))
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


class Server(ThreadingHTTPServer):
    def finish_request(self, request, address):  # handshake in the request thread
        super().finish_request(self.tls.wrap_socket(request, server_side=True), address)

    def handle_error(self, request, address):
        sys.stderr.write(f"stub: {address[0]}: {sys.exc_info()[1]!r}\n")


def main():
    global ROUTES, VIDEOS
    parser = argparse.ArgumentParser()
    parser.add_argument("--state-dir", default=os.path.join(HERE, "..", "..", "target", "stub-server"))
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    state = os.path.abspath(args.state_dir)
    ready = os.path.join(state, "ready")
    os.makedirs(state, exist_ok=True)
    os.path.exists(ready) and os.remove(ready)
    cert, key, ROUTES = make_files(state)
    VIDEOS = json.load(open(os.path.join(HERE, "videos.json"), encoding="utf-8"))
    server = Server(("127.0.0.1", args.port), Handler)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    open(ready, "w").write(str(os.getpid()))
    sys.stderr.write(f"listening on {args.port}\n")
    try:
        server.serve_forever()
    finally:
        server.server_close()
        os.path.exists(ready) and os.remove(ready)


if __name__ == "__main__":
    main()

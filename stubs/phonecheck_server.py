#!/usr/bin/env python3
"""Stand-in del server PhoneCheck per le prove in locale (non è il server vero).

Serve l'API che l'app usa (ApiClient): POST /api/v1/acquisitions con il bundle zip, GET
/api/v1/acquisitions/<id> con lo stato e l'esito, GET /reports/<id> con un report in testo.
L'esito è calcolato dal contenuto del bundle. Ascolta solo su 127.0.0.1:

    python3 stubs/phonecheck_server.py --port 8080 --token SEGRETO

Con --port 0 prende una porta libera e la stampa.
"""
import argparse, email, email.policy, io, json, threading, uuid, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

acquisitions = {}  # id -> {"status": …, …}


def verdict(bundle):
    """Ritorna (livello, rilievi) leggendo i file di acquisition/ scritti dai due collector."""
    with zipfile.ZipFile(io.BytesIO(bundle)) as z:
        files = {n[len("acquisition/"):]: z.read(n) for n in z.namelist() if n.startswith("acquisition/")}
    if not files:
        raise ValueError("il bundle non contiene file acquisition/")

    def text(name):
        return files.get(name, b"").decode("utf-8", "replace")

    def settings(name):
        return dict(l.split("=", 1) for l in text(name).splitlines() if "=" in l)

    packages = json.loads(text("packages.json") or "[]")
    third_party = {p["name"] for p in packages if not p.get("system")}
    red, yellow = [], []
    for path in json.loads(text("root_binaries.json") or "[]"):
        red.append(f"binario di root: {path}")
    secure = settings("settings_secure.txt")
    for key in ("enabled_accessibility_services", "enabled_notification_listeners"):
        for comp in filter(None, secure.get(key, "").replace(";", ":").split(":")):
            if comp.split("/")[0].strip() in third_party:
                red.append(f"{key}: {comp.strip()} di terze parti")
    for admin in json.loads(text("phonecheck_extras.json") or "{}").get("device_admins", []):
        red.append(f"amministratore del dispositivo: {admin}")
    glob = settings("settings_global.txt")
    for key in ("adb_enabled", "development_settings_enabled"):
        if glob.get(key, "").strip() == "1":
            yellow.append(f"{key}=1")
    level = "rosso" if red else "giallo" if yellow else "verde"
    return level, red + yellow


def analyze(acq_id, bundle, base):
    try:
        level, findings = verdict(bundle)
        acquisitions[acq_id] = {"status": "done", "level_name": level, "findings": findings,
                                "report_url": f"{base}/reports/{acq_id}"}
    except Exception as e:
        acquisitions[acq_id] = {"status": "error", "error": f"bundle non valido: {e}"}


class Handler(BaseHTTPRequestHandler):
    token = ""

    def reply(self, code, body, ctype="application/json"):
        data = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("Authorization") == f"Bearer {self.token}":
            return True
        self.reply(401, {"error": "token non valido"})
        return False

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != "/api/v1/acquisitions":
            return self.reply(404, {"error": "non trovato"})
        if not self.authorized():
            return
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        form = email.message_from_bytes(head + body, policy=email.policy.HTTP)
        parts = [p for p in form.iter_parts() if p.get_param("name", header="content-disposition") == "bundle"] \
            if form.is_multipart() else []
        if not parts:
            return self.reply(400, {"error": "manca il campo bundle"})
        acq_id = uuid.uuid4().hex[:12]
        acquisitions[acq_id] = {"status": "pending"}
        base = f"http://{self.headers.get('Host')}"
        threading.Thread(target=analyze, args=(acq_id, parts[0].get_payload(decode=True), base)).start()
        self.reply(200, {"id": acq_id})

    def do_GET(self):
        prefix, _, acq_id = self.path.rpartition("/")
        acq = acquisitions.get(acq_id)
        if prefix == "/api/v1/acquisitions":
            if not self.authorized():
                return
            if acq is None:
                return self.reply(404, {"error": "acquisizione sconosciuta"})
            return self.reply(200, {k: v for k, v in acq.items() if k != "findings"})
        if prefix == "/reports" and acq and acq["status"] == "done":
            lines = [f"PhoneCheck, acquisizione {acq_id}", f"Esito: {acq['level_name']}"]
            lines += [f"- {f}" for f in acq["findings"]] or ["- nessun rilievo"]
            return self.reply(200, "\n".join(lines) + "\n", "text/plain; charset=utf-8")
        self.reply(404, {"error": "non trovato"})


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--token", required=True)
    args = ap.parse_args()
    Handler.token = args.token
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


main()

#!/usr/bin/env python3
"""Stand-in for the app's rule and report server, for running and testing here.

Not the real server: it serves a rule pack file and keeps reports in memory, deciding each report's
status from its own text against that pack. Standard library only; binds 127.0.0.1.

    python3 stubs/server.py [--port 8100] [--pack FILE]

  GET  /api/app/v1/rules        the pack file's bytes (default: src/main/assets/starter_pack.json)
  POST /api/app/v1/report       {"text","sender","consent":true} -> {"id": "r1"}; 400 without consent
  GET  /api/app/v1/report/{id}  {"status","message_en","message_ar"}: a blocklisted domain (or a
                                subdomain of one) or number in the text -> confirmed; no link and
                                no number -> no_links; else queued. Unknown id -> 404.

Links and numbers are found with the pack's link_rx (case-insensitive) and phone_rx, which Python's
re reads as Java does; hosts and numbers are normalised as the app's Norm does.
"""
import argparse
import itertools
import json
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

MESSAGES = {
    "confirmed": ("Confirmed scam: the message has a link or number on the scam list.",
                  "احتيال مؤكد: في الرسالة رابط أو رقم على قائمة الاحتيال."),
    "no_links": ("Nothing to check: the message has no link or number.",
                 "لا شيء للفحص: لا يوجد في الرسالة رابط أو رقم."),
    "queued": ("Queued for a check from inside the UAE.", "في طابور الفحص من داخل الإمارات."),
}
DIGITS = str.maketrans("٠١٢٣٤٥٦٧٨٩۰۱۲۳۴۵۶۷۸۹", "0123456789" * 2)
reports = {}
ids = itertools.count(1)


def host(link):
    h = re.sub(r"^[a-z][a-z0-9+.-]*://", "", link.strip().lower())
    h = re.split(r"[/?#]", h)[0].rsplit("@", 1)[-1].split(":")[0]
    return h.rstrip(".")


def phone(p):
    d = "".join(c for c in p.translate(DIGITS) if c in "0123456789")
    return d[2:] if d.startswith("00") else "971" + d[1:] if d.startswith("0") else d


def status(pack, text):
    bl = pack.get("blocklist", {})
    hosts = [h for h in (host(m.group()) for m in re.finditer(pack["link_rx"], text, re.I)) if "." in h]
    phones = [phone(m.group()) for m in re.finditer(pack["phone_rx"], text)]
    if any(h == d or h.endswith("." + d) for h in hosts for d in bl.get("domains", [])) \
            or any(p in bl.get("phones", []) for p in phones):
        return "confirmed"
    return "queued" if hosts or phones else "no_links"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/api/app/v1/rules":
            return self.send(200, self.server.pack.read_bytes(), "application/json")
        m = re.fullmatch(r"/api/app/v1/report/([^/?]+)", self.path)
        if not m or m[1] not in reports:
            return self.send(404, {"error": "not found"})
        s = status(json.loads(self.server.pack.read_text(encoding="utf-8")), reports[m[1]]["text"])
        self.send(200, {"status": s, "message_en": MESSAGES[s][0], "message_ar": MESSAGES[s][1]})

    def do_POST(self):
        if self.path != "/api/app/v1/report":
            return self.send(404, {"error": "not found"})
        try:
            o = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")
        except ValueError:
            o = None
        if not isinstance(o, dict) or o.get("consent") is not True:
            return self.send(400, {"error": "a report needs JSON with \"consent\": true"})
        rid = f"r{next(ids)}"
        reports[rid] = {"text": str(o.get("text") or ""), "sender": str(o.get("sender") or "")}
        self.send(200, {"id": rid})


if __name__ == "__main__":
    a = argparse.ArgumentParser(description="Stand-in for the app's rule and report server.")
    a.add_argument("--port", type=int, default=8100)
    a.add_argument("--pack", type=Path,
                   default=Path(__file__).resolve().parent.parent / "src/main/assets/starter_pack.json")
    args = a.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.pack = args.pack.resolve()
    print(f"Stand-in server on http://127.0.0.1:{args.port} serving {srv.pack}", flush=True)
    srv.serve_forever()

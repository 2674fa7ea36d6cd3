#!/usr/bin/env python3
"""Stand-in for the app's settings server: python3 stubs/settings_server.py PORT answers
GET /getvideomakerinfo.php?version=V with [settings.json's object for V], or []."""
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "settings.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/getvideomakerinfo.php":
            return self.send_error(404)
        with open(DATA, encoding="utf-8") as f:
            settings = json.load(f)
        version = parse_qs(url.query).get("version", [""])[0]
        body = json.dumps([settings[version]] if version in settings else [], ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()

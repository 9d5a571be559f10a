#!/usr/bin/env python3
"""Stand-in for the backend service (not the real one): takes the agent's events on POST /events.

Start: python3 stubs/backend.py [PORT]   (0 or nothing picks a free port)
Listens on 127.0.0.1, prints its address on the first line, then each event it receives as one
JSON line. A jar-loaded event without detailsLevel and without error is answered with one
VmJarInfoRequest for that jar: ALL_HASHES for a central directory hash not seen yet, NONE for one
seen before. Every other event gets [].
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

seen_hashes = set()
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        if self.path != "/events":
            self.send_error(404)
            return
        try:
            event = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            self.send_error(400)
            return
        with lock:
            print(json.dumps(event, separators=(",", ":")), flush=True)
            answer = []
            payload = event.get("eventPayload") or {}
            if (event.get("eventType") == "VM_JAR_LOADED"
                    and "detailsLevel" not in payload and "error" not in payload):
                cd_hash = payload.get("centralDirectoryHash")
                answer.append({
                    "type": "VmJarInfoRequest",
                    "centralDirectoryHash": cd_hash,
                    "jarName": payload.get("jarName"),
                    "detailsLevel": "NONE" if cd_hash in seen_hashes else "ALL_HASHES",
                })
                seen_hashes.add(cd_hash)
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass  # stdout carries the events only


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()

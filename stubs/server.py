#!/usr/bin/env python3
"""Stand-in for the SDK's game server, which can't be had here: a plain sign-in stand-in (any
non-empty account and password), guest tokens, phone binding for tokens it issued, and the
message list paged from messages.json. Standard library only, on loopback.
Usage: python3 stubs/server.py PORT"""
import json, os, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MESSAGES = json.load(open(os.path.join(os.path.dirname(__file__), "messages.json"), encoding="utf-8"))
TOKENS = {}


def session(token, account, quick, bound):
    TOKENS[token] = {"token": token, "account": account, "quick": quick, "bound": bound}
    return 0, "ok", TOKENS[token]


def login(body):
    account, password = body.get("account") or "", body.get("password") or ""
    if not account or not password:
        return 1, "account and password are required", {}
    return session(secrets.token_hex(16), account, False, True)


def quick_login(body):
    token = secrets.token_hex(16)
    return session(token, "guest-" + token[:6], True, False)


def bind_phone(body):
    user = TOKENS.get(body.get("gameToken"))
    if user is None:
        return 2, "unknown token", {}
    if not body.get("phone") or not body.get("password"):
        return 1, "phone and password are required", {}
    user.update(account=body["phone"], quick=False, bound=True)
    return 0, "ok", user


def get_list(body):
    page, offset = int(body.get("page", 0)), int(body.get("offset", 10))
    return 0, "ok", {"items": MESSAGES[page * offset:page * offset + offset]}


ROUTES = {"/api/v2/user/login": login, "/api/v2/user/quick_login": quick_login,
          "/api/v2/user/bind_phone": bind_phone, "/api/v2/msg/get_list": get_list}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path)
        if route is None:
            self.send_error(404)
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        code, msg, data = route(body)
        answer = json.dumps({"code": code, "msg": msg, "data": data}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()

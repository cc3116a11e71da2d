"""Stand-in for the app's content, stats and wallet servers (content.example, stats.example and
wallet.example all map to 127.0.0.1 through stubs/hosts; one server on port 3560 serves them all).
  GET  /content/<path>                 files from ./content (presets_config.json has an ETag, 304 on If-None-Match)
  GET  /api/v1/app/preset              [{"presetId":1,"openings":N}, ...]
  POST /api/v1/app/preset/<id>/open    openings + 1
  GET  /wallet/user?account=A; POST /wallet/unlock (account, presetId); POST /wallet/purchase (account,
       purchaseData, dataSignature, removeAds). State is in memory only.
Start from the repo root: python3 stubs/server/server.py [--port 3560]"""
import argparse, hashlib, json, os, signal, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

CONTENT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content')
TYPES = {'.json': 'application/json', '.txt': 'text/plain; charset=utf-8', '.html': 'text/html; charset=utf-8',
         '.zip': 'application/zip', '.png': 'image/png', '.wav': 'audio/wav'}
COINS = {'drumpadmachine.get200coins': 200, 'drumpadmachine.get600coins': 600,
         'drumpadmachine.get2500coins': 2500, 'drumpadmachine.get6500coins': 6500}
openings = {1: 1200, 2: 340, 3: 95}
users, tokens, lock = {}, set(), threading.Lock()


def user(account):
    return users.setdefault(account, {'account': account, 'current_coins': 0, 'presetIds': [], 'is_ads_removed': '0'})


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=b'', ctype='application/json', headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.strip('/').split('/')
        if parts[0] == 'content' and len(parts) > 1:
            path = os.path.join(CONTENT, *parts[1:])
            if any(p in ('', '..') or p.startswith('.') for p in parts[1:]) or not os.path.isfile(path):
                return self.send(404, {'error': 'not_found'})
            with open(path, 'rb') as f:
                data = f.read()
            ctype = TYPES.get(os.path.splitext(path)[1], 'application/octet-stream')
            if parts[1:] != ['presets_config.json']:
                return self.send(200, data, ctype)
            etag = '"%s"' % hashlib.md5(data).hexdigest()
            if self.headers.get('If-None-Match') == etag:
                self.send_response(304)
                self.send_header('ETag', etag)
                return self.end_headers()
            return self.send(200, data, ctype, [('ETag', etag)])
        if url.path == '/api/v1/app/preset':
            with lock:
                return self.send(200, [{'presetId': k, 'openings': v} for k, v in sorted(openings.items())])
        if url.path == '/wallet/user':
            account = parse_qs(url.query).get('account', [''])[0]
            if not account:
                return self.send(400, {'error': 'no_account'})
            with lock:
                return self.send(200, user(account))
        self.send(404, {'error': 'not_found'})

    do_HEAD = do_GET

    def do_POST(self):
        path = urlsplit(self.path).path.strip('/').split('/')
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
        form = {k: v[0] for k, v in parse_qs(body).items()}
        if path[:4] == ['api', 'v1', 'app', 'preset'] and len(path) == 6 and path[5] == 'open' and path[4].isdigit():
            with lock:
                openings[int(path[4])] = openings.get(int(path[4]), 0) + 1
            return self.send(200, {'presetId': int(path[4]), 'openings': openings[int(path[4])]})
        if path[0] != 'wallet' or len(path) != 2 or path[1] not in ('unlock', 'purchase'):
            return self.send(404, {'error': 'not_found'})
        if not form.get('account'):
            return self.send(400, {'error': 'no_account'})
        with lock:
            u = user(form['account'])
            if path[1] == 'unlock':
                pid = form.get('presetId', '')
                with open(os.path.join(CONTENT, 'presets_config.json')) as f:
                    preset = json.load(f)['presets'].get(pid)
                if preset is None:
                    return self.send(404, {'error': 'unknown_preset'})
                if pid not in u['presetIds']:
                    price = int(preset.get('price') or 0)
                    if u['current_coins'] < price:
                        return self.send(402, {'error': 'not_enough_coins'})
                    u['current_coins'] -= price
                    u['presetIds'].append(pid)
                return self.send(200, u)
            try:
                purchase = json.loads(form.get('purchaseData', ''))
                purchase.get('productId')
            except (ValueError, AttributeError):
                return self.send(400, {'error': 'bad_purchase_data'})
            token = purchase.get('purchaseToken')
            if not token or token not in tokens:  # a token already taken adds nothing
                tokens.add(token)
                u['current_coins'] += COINS.get(purchase.get('productId'), 0)
            if form.get('removeAds') == '1':
                u['is_ads_removed'] = '1'
            return self.send(200, u)


if __name__ == '__main__':
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('--port', type=int, default=3560)
    ap.add_argument('--host', default='127.0.0.1')
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    for sig in (signal.SIGTERM, signal.SIGINT):  # both stop cleanly, also when started in the background
        signal.signal(sig, lambda *a: threading.Thread(target=server.shutdown).start())
    print('stub server ready on http://%s:%d (content, stats, wallet)' % (args.host, args.port), flush=True)
    server.serve_forever()
    server.server_close()
    print('stub server stopped', flush=True)

# Serves this folder's provider pages on 127.0.0.1 for examples/streamparser.json (README).
# Usage: python3 examples/streamparser/serve.py PORT. Paths under /slow/ answer after 5 s, so a
# running scrape can be cancelled.
import functools, http.server, os, sys, time

class Handler(http.server.SimpleHTTPRequestHandler):
    def do_GET(self):
        if self.path.startswith("/slow/"):
            time.sleep(5)
            self.path = self.path[len("/slow"):]
        super().do_GET()

root = os.path.dirname(os.path.abspath(__file__))
http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), functools.partial(Handler, directory=root)).serve_forever()

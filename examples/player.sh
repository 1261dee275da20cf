#!/bin/sh
# Runs examples/player.json from the README start command: writes a 30-second WAV tone, serves it
# from 127.0.0.1:8765 (the port the steps file names) and plays the steps.
set -e
cd "$(dirname "$0")/.."
DIR=$(mktemp -d)
python3 - "$DIR/tone.wav" <<'PY'
import math, struct, sys, wave
with wave.open(sys.argv[1], "wb") as w:
    w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
    w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(i * 2 * math.pi * 440 / 8000))) for i in range(8000 * 30)))
PY
head -c 20000 /dev/urandom > "$DIR/noise.bin"
python3 -m http.server --bind 127.0.0.1 --directory "$DIR" 8765 >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER; rm -rf "$DIR"' EXIT
sleep 1
mvn -q test-compile exec:exec -Dsteps=${1:-examples/player.json}

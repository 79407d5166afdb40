#!/usr/bin/env bash
# Starts the app here: the server stand-in on this machine, then ui.MainActivity launched in its
# Robolectric host as the launcher would, pointed at the stand-in, writing a PNG of each tab to
# target/screens (AppStartTest).
set -euo pipefail
cd "$(dirname "$0")/.."
port="${PORT:-8787}"
if ! curl -sf "http://127.0.0.1:$port/api/health" >/dev/null 2>&1; then
  python3 stubs/server/server.py --port "$port" > "${TMPDIR:-/tmp}/noiseremover-server.log" 2>&1 &
  server=$!
  trap 'kill $server 2>/dev/null || true' EXIT
  for _ in $(seq 1 50); do
    curl -sf "http://127.0.0.1:$port/api/health" >/dev/null 2>&1 && break
    sleep 0.2
  done
fi
mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false \
    -Dnoiseremover.server="http://127.0.0.1:$port" -Dnoiseremover.screens="$PWD/target/screens"
echo "The app's tabs: target/screens/studio.png packs.png schedule.png credits.png settings.png"

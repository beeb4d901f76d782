#!/usr/bin/env bash
# Stand-in for the app's Parse Server backend: stops the parse-server started by start.sh
# (pid file run/parse-server.pid) and the PostgreSQL cluster.
set -uo pipefail
cd "$(dirname "$0")"
PID_FILE=run/parse-server.pid

if [ -f "$PID_FILE" ]; then
  pid="$(cat "$PID_FILE")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "stop.sh: parse-server (pid $pid) stopped"
  fi
  rm -f "$PID_FILE"
else
  echo "stop.sh: no pid file; parse-server not started by start.sh"
fi

for ver in $(pg_lsclusters -h 2>/dev/null | awk '$2=="main" && $4 ~ /online/ {print $1}'); do
  pg_ctlcluster "$ver" main stop && echo "stop.sh: PostgreSQL $ver main stopped"
done

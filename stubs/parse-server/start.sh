#!/usr/bin/env bash
# Stand-in for the app's Parse Server backend: installs what is missing, starts PostgreSQL and
# parse-server (http://127.0.0.1:1337/parse), and loads seed.json into an empty database.
# Idempotent: a server that already answers is left as it is. Run as root (Debian). Stop: stop.sh
set -euo pipefail
cd "$(dirname "$0")"
HERE="$PWD"

PORT="${PARSE_STUB_PORT:-1337}"
DB_USER="${PARSE_STUB_DB_USER:-enquiry}"
DB_PASSWORD="${PARSE_STUB_DB_PASSWORD:-enquiry}"
DB_NAME="${PARSE_STUB_DB_NAME:-enquiry}"
DB_PORT="${PARSE_STUB_DB_PORT:-5432}"
RUN="$HERE/run"
HEALTH="http://127.0.0.1:$PORT/parse/health"
mkdir -p "$RUN"

as_postgres() { runuser -u postgres -- "$@"; }

# 1. PostgreSQL from Debian, and Node.js, when missing.
pg_bin() { ls -d /usr/lib/postgresql/*/bin/postgres 2>/dev/null | sort -V | tail -n1; }
need=()
if ! command -v pg_ctlcluster >/dev/null || [ -z "$(pg_bin)" ]; then need+=(postgresql); fi
if ! command -v node >/dev/null || ! command -v npm >/dev/null; then need+=(nodejs npm); fi
if ! command -v curl >/dev/null; then need+=(curl); fi
if [ ${#need[@]} -gt 0 ]; then
  echo "start.sh: installing ${need[*]}"
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${need[@]}"
fi

# 2. Node packages (package-lock.json).
if [ ! -d node_modules/parse-server ]; then
  npm ci --no-audit --no-fund
fi

# 3. The PostgreSQL cluster (pg_ctlcluster runs it as the postgres user).
PG_VER="$(basename "$(dirname "$(dirname "$(pg_bin)")")")"
if ! pg_lsclusters -h | awk -v v="$PG_VER" '$1==v && $2=="main"' | grep -q .; then
  pg_createcluster -p "$DB_PORT" "$PG_VER" main
fi
if ! pg_lsclusters -h | awk -v v="$PG_VER" '$1==v && $2=="main" && $4 ~ /online/' | grep -q .; then
  pg_ctlcluster "$PG_VER" main start
fi
for _ in $(seq 1 30); do
  pg_isready -q -h 127.0.0.1 -p "$DB_PORT" && break
  sleep 1
done
pg_isready -h 127.0.0.1 -p "$DB_PORT"

# 4. Role and database.
psql_pg() { as_postgres psql -p "$DB_PORT" -v ON_ERROR_STOP=1 -tAc "$1"; }
if [ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" != 1 ]; then
  psql_pg "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASSWORD'"
fi
if [ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='$DB_NAME'")" != 1 ]; then
  psql_pg "CREATE DATABASE \"$DB_NAME\" OWNER \"$DB_USER\""
fi

# 5. parse-server, in the background, unless it already answers.
healthy() { curl -sf -o /dev/null "$HEALTH"; }
if healthy; then
  echo "start.sh: parse-server already answers at $HEALTH"
else
  if [ -f "$RUN/parse-server.pid" ] && kill -0 "$(cat "$RUN/parse-server.pid")" 2>/dev/null; then
    echo "start.sh: parse-server (pid $(cat "$RUN/parse-server.pid")) is starting"
  else
    nohup node index.js >>"$RUN/parse-server.log" 2>&1 </dev/null &
    echo $! >"$RUN/parse-server.pid"
    echo "start.sh: parse-server started, pid $!, log $RUN/parse-server.log"
  fi
  for _ in $(seq 1 60); do
    healthy && break
    if ! kill -0 "$(cat "$RUN/parse-server.pid")" 2>/dev/null; then
      echo "start.sh: parse-server exited; see $RUN/parse-server.log" >&2
      tail -n 30 "$RUN/parse-server.log" >&2
      exit 1
    fi
    sleep 1
  done
  healthy || { echo "start.sh: no answer from $HEALTH" >&2; exit 1; }
fi

# 6. Seed data when the database is empty.
node seed.js
echo "start.sh: ready at http://127.0.0.1:$PORT/parse"

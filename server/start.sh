#!/usr/bin/env bash
# Starts the local Parse backend of the Hajj app: PostgreSQL with PostGIS, then parse-server on
# 127.0.0.1:1337/parse (config.json, the keys of the app's manifest) in the background, on a
# fresh database loaded with seed.js. A server that already answers is left as it is.
set -euo pipefail
cd "$(dirname "$0")"
health=http://127.0.0.1:1337/parse/health
if curl -sf "$health" >/dev/null; then exit 0; fi

[ -d node_modules ] || npm ci --no-audit --no-fund
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null
sql() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
sql -c "SELECT 1 FROM pg_roles WHERE rolname = 'hajj'" | grep -q 1 \
    || sql -c "CREATE ROLE hajj LOGIN PASSWORD 'hajj'"
sql -c "DROP DATABASE IF EXISTS hajj"
sql -c "CREATE DATABASE hajj OWNER hajj"
sql -d hajj -c "CREATE EXTENSION IF NOT EXISTS postgis"

mkdir -p logs
nohup node_modules/.bin/parse-server config.json > logs/parse-server.log 2>&1 &
for _ in $(seq 60); do
    curl -sf "$health" >/dev/null && break
    sleep 1
done
curl -sf "$health" >/dev/null || { cat logs/parse-server.log; exit 1; }
node seed.js

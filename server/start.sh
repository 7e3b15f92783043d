#!/usr/bin/env bash
# Starts the local Parse Server for the app's tests: PostgreSQL, parse-server on
# 127.0.0.1:1337/parse, the seed (seed.js), a media server on 127.0.0.1:8089 and the sample
# videos' server on 127.0.0.1:80, where the hosts file beside this script (the tests' setting)
# sends the app's sample host, cdn.example.
# Safe to run twice. "start.sh stop" stops parse-server and both file servers (PostgreSQL stays).
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
cd "$DIR"

export APP_ID=v360-app
export CLIENT_KEY=v360-client-key
export MASTER_KEY=v360-master-key
export SERVER_URL=http://127.0.0.1:1337/parse
export MEDIA_URL=http://127.0.0.1:8089
DB_USER=parse
DB_PASS=parse-local-pw
DB_NAME=parse
DB_URI="postgres://$DB_USER:$DB_PASS@localhost:5432/$DB_NAME"

PARSE_PID="$DIR/parse.pid"
MEDIA_PID="$DIR/media.pid"
SAMPLE_PID="$DIR/sample.pid"
SAMPLE_URL=http://127.0.0.1:80

log() { echo "[start.sh] $*"; }

# Kills the process in a pid file if it is still running, then removes the file.
stop_pid() {
  local file="$1" pid
  [ -f "$file" ] || return 0
  pid="$(cat "$file")"
  if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid" || true
    log "stopped pid $pid ($(basename "$file"))"
  fi
  rm -f "$file"
}

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

if [ "${1:-}" = "stop" ]; then
  stop_pid "$PARSE_PID"
  stop_pid "$MEDIA_PID"
  stop_pid "$SAMPLE_PID"
  exit 0
fi

# --- Debian packages -------------------------------------------------------
missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
command -v ffmpeg >/dev/null || missing+=(ffmpeg)
command -v curl >/dev/null || missing+=(curl)
command -v python3 >/dev/null || missing+=(python3)
if [ ${#missing[@]} -gt 0 ]; then
  log "installing ${missing[*]}"
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi

# --- PostgreSQL --------------------------------------------------------------
read -r PG_VER PG_NAME < <(pg_lsclusters -h | awk 'NR==1 {print $1, $2}') || true
if [ -z "${PG_VER:-}" ]; then
  PG_VER="$(ls /usr/lib/postgresql | sort -n | tail -1)"
  PG_NAME=main
  log "creating PostgreSQL cluster $PG_VER/$PG_NAME"
  pg_createcluster "$PG_VER" "$PG_NAME"
fi
if ! pg_lsclusters -h | awk -v v="$PG_VER" -v n="$PG_NAME" '$1==v && $2==n {print $4}' | grep -q online; then
  log "starting PostgreSQL $PG_VER/$PG_NAME"
  pg_ctlcluster "$PG_VER" "$PG_NAME" start
fi
for _ in $(seq 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done
pg_isready -h localhost -p 5432 >/dev/null

psql_pg() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAX "$@"; }
if [ "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname='$DB_USER'")" != 1 ]; then
  log "creating role $DB_USER"
  psql_pg -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASS'"
else
  psql_pg -c "ALTER ROLE $DB_USER LOGIN PASSWORD '$DB_PASS'"
fi
if [ "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname='$DB_NAME'")" != 1 ]; then
  log "creating database $DB_NAME"
  psql_pg -c "CREATE DATABASE $DB_NAME OWNER $DB_USER"
fi

# --- npm packages ------------------------------------------------------------
if [ ! -x node_modules/.bin/parse-server ]; then
  log "installing npm packages"
  if [ -f package-lock.json ]; then npm ci --no-audit --no-fund; else npm install --no-audit --no-fund; fi
fi

# --- media files (generated, git-ignored) ------------------------------------
mkdir -p media
i=0
for spec in "440 0xE74C3C" "660 0x2ECC71" "880 0x3498DB"; do
  i=$((i + 1))
  read -r freq color <<<"$spec"
  [ -s "media/track$i.mp3" ] || ffmpeg -nostdin -loglevel error -y -f lavfi \
    -i "sine=frequency=$freq:duration=3" -ac 1 -ar 44100 -b:a 64k "media/track$i.mp3"
  [ -s "media/track$i.png" ] || ffmpeg -nostdin -loglevel error -y -f lavfi \
    -i "color=c=$color:s=64x64" -frames:v 1 "media/track$i.png"
done

# The picker's four sample videos (MediaFiles.sampleUrls) and their thumbnails: short 2:1
# H.264/AAC clips, one colour and tone each.
mkdir -p media/v360_samples
for spec in "v360_kitesurfing 0x1ABC9C 330" "v360_kitesurfing2 0xF39C12 440" \
            "v360_on_the_dock 0x8E44AD 550" "v360_swimming_offshore 0x2980B9 660"; do
  read -r name color freq <<<"$spec"
  [ -s "media/v360_samples/$name.mp4" ] || ffmpeg -nostdin -loglevel error -y \
    -f lavfi -i "color=c=$color:s=640x320:r=30:d=3" -f lavfi -i "sine=frequency=$freq:duration=3" \
    -c:v libx264 -pix_fmt yuv420p -c:a aac -shortest "media/v360_samples/$name.mp4"
  [ -s "media/v360_samples/$name.jpg" ] || ffmpeg -nostdin -loglevel error -y -f lavfi \
    -i "color=c=$color:s=320x160" -frames:v 1 "media/v360_samples/$name.jpg"
done

# --- parse-server --------------------------------------------------------------
if running "$PARSE_PID"; then
  log "parse-server already running (pid $(cat "$PARSE_PID"))"
else
  log "starting parse-server (log: $DIR/parse.log)"
  nohup node_modules/.bin/parse-server \
    --appId "$APP_ID" \
    --clientKey "$CLIENT_KEY" \
    --masterKey "$MASTER_KEY" \
    --databaseURI "$DB_URI" \
    --serverURL "$SERVER_URL" \
    --host 127.0.0.1 \
    --port 1337 \
    --mountPath /parse \
    --logsFolder "$DIR/logs" \
    >"$DIR/parse.log" 2>&1 </dev/null &
  echo $! >"$PARSE_PID"
fi
for _ in $(seq 120); do
  curl -fsS "$SERVER_URL/health" >/dev/null 2>&1 && break
  running "$PARSE_PID" || { log "parse-server exited; see parse.log"; tail -20 parse.log; exit 1; }
  sleep 0.5
done
curl -fsS "$SERVER_URL/health" >/dev/null || { log "parse-server not healthy; see parse.log"; exit 1; }
log "parse-server healthy at $SERVER_URL"

# --- file servers ---------------------------------------------------------------
# serve_files NAME PORT PID_FILE CHECK_URL: serves media/ on 127.0.0.1:PORT unless it runs, then
# waits until CHECK_URL answers.
serve_files() {
  local name="$1" port="$2" pid_file="$3" check="$4"
  if running "$pid_file"; then
    log "$name server already running (pid $(cat "$pid_file"))"
  else
    log "starting $name server at http://127.0.0.1:$port (log: $DIR/$name.log)"
    nohup python3 -m http.server "$port" --bind 127.0.0.1 --directory "$DIR/media" \
      >"$DIR/$name.log" 2>&1 </dev/null &
    echo $! >"$pid_file"
  fi
  for _ in $(seq 50); do curl -fsS -o /dev/null "$check" 2>/dev/null && break; sleep 0.2; done
  curl -fsS -o /dev/null "$check" || { log "$name server not answering; see $name.log"; exit 1; }
}
serve_files media 8089 "$MEDIA_PID" "$MEDIA_URL/track1.mp3"
# The sample videos' server: the app's http://cdn.example/, mapped to 127.0.0.1 by ./hosts.
serve_files sample 80 "$SAMPLE_PID" "$SAMPLE_URL/v360_samples/v360_kitesurfing.mp4"

# --- seed -------------------------------------------------------------------------
node seed.js
log "ready: $SERVER_URL (appId $APP_ID, clientKey $CLIENT_KEY), media at $MEDIA_URL, samples at $SAMPLE_URL"

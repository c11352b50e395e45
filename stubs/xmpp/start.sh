#!/bin/bash
# Starts the XMPP chat server (Debian's prosody, config prosody.cfg.lua beside this script) in the
# background on 127.0.0.1:5222, with its data, pid file and log under the folder given as first
# argument (default /tmp/xmpp). Further arguments "user@host=password" are accounts to create
# (prosodyctl register), e.g. for the driver a test plays.
# Stop it with: kill $(cat <folder>/prosody.pid)
set -e
here=$(cd "$(dirname "$0")" && pwd)
XMPP_DIR=${1:-/tmp/xmpp}
export XMPP_DIR
mkdir -p "$XMPP_DIR/data" "$XMPP_DIR/certs"
[ $# -gt 0 ] && shift
for account in "$@"; do
    user=${account%%@*}; rest=${account#*@}
    prosodyctl --config "$here/prosody.cfg.lua" register "$user" "${rest%%=*}" "${rest#*=}"
done
if [ -f "$XMPP_DIR/prosody.pid" ] && kill -0 "$(cat "$XMPP_DIR/prosody.pid")" 2>/dev/null; then
    echo "prosody already running (pid $(cat "$XMPP_DIR/prosody.pid"))"; exit 0
fi
: > "$XMPP_DIR/prosody.log"
prosody --config "$here/prosody.cfg.lua" -D
# Waits until the port answers, at most 10 s.
i=0
until [ -s "$XMPP_DIR/prosody.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; do
    i=$((i + 1)); [ $i -gt 50 ] && { echo "prosody did not start, see $XMPP_DIR/prosody.log" >&2; exit 1; }
    sleep 0.2
done
if grep -q "Failed to open server port" "$XMPP_DIR/prosody.log"; then
    echo "port 5222 is taken by another server, see $XMPP_DIR/prosody.log" >&2
    kill "$(cat "$XMPP_DIR/prosody.pid")"; exit 1
fi
echo "prosody listening on 127.0.0.1:5222 (pid $(cat "$XMPP_DIR/prosody.pid"))"

#!/bin/sh
# Stops the stub server started by start.sh (same STUB_STATE_DIR).
state=${STUB_STATE_DIR:-$(cd "$(dirname "$0")" && pwd)/../../target/stub-server}
[ -f "$state/pid" ] || { echo "no $state/pid" >&2; exit 1; }
pid=$(cat "$state/pid"); kill "$pid" 2>/dev/null; i=0
while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do i=$((i+1)); sleep 0.1; done
rm -f "$state/pid"

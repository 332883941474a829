#!/bin/sh
# Starts stub_server.py in the background (arguments passed on, state dir from STUB_STATE_DIR)
# and waits up to 30 s for its ready file; prints the pid.
dir=$(cd "$(dirname "$0")" && pwd); state=${STUB_STATE_DIR:-$dir/../../target/stub-server}
mkdir -p "$state" && rm -f "$state/ready"
nohup python3 "$dir/stub_server.py" --state-dir "$state" "$@" >>"$state/server.log" 2>&1 &
pid=$!; echo $pid >"$state/pid"; i=0
until [ -f "$state/ready" ]; do
  if ! kill -0 $pid 2>/dev/null || [ $i -ge 300 ]; then
    echo "stub server did not start, see $state/server.log" >&2; kill $pid 2>/dev/null; exit 1
  fi
  i=$((i+1)); sleep 0.1
done
echo $pid

#!/bin/sh
# The README's start (the host's part): starts the outside-server stand-in unless it runs already, then the app
# under Robolectric (KaraokeHostRun) until -Dhost.seconds pass or Ctrl-C; stops the stand-in it started.
cd "$(dirname "$0")/../.." || exit 1
if [ ! -f target/stub-server/ready ]; then
  stubs/server/start.sh >/dev/null || exit 1
  trap 'stubs/server/stop.sh' EXIT
  trap 'exit 130' INT TERM
fi
mvn -q -B test -Dtest=KaraokeHostRun "$@"

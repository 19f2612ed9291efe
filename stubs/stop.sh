#!/bin/bash
# Stops the comic API stand-in that start.sh started.
PID=$(dirname "$0")/run/pid
[ -f "$PID" ] && kill "$(cat "$PID")" 2>/dev/null
rm -f "$PID"
exit 0

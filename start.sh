#!/usr/bin/env bash
# Builds the server, starts the MongoDB stand-in (stubs/) on 127.0.0.1:27017, then the Launcher with
# quavilor.json and any extra options given here; the stand-in stops when the server ends, and both
# stop when this script is interrupted or terminated.
set -euo pipefail
cd "$(dirname "$0")"
if (exec 3<>/dev/tcp/127.0.0.1/27017) 2>/dev/null; then
    echo "127.0.0.1:27017 is already in use; stop the process that holds it (e.g. an earlier stand-in) first." >&2
    exit 1
fi
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p data
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stubs.MongoStandIn 127.0.0.1 27017 &
MONGO=$!
SERVER=
trap 'kill $SERVER $MONGO 2>/dev/null' EXIT
trap 'exit 143' INT TERM
until (exec 3<>/dev/tcp/127.0.0.1/27017) 2>/dev/null; do
    kill -0 $MONGO 2>/dev/null || { echo "The MongoDB stand-in did not start." >&2; exit 1; }
    sleep 0.2
done
java -cp "$CP" info.quavilor.launcher.Launcher --config quavilor.json "$@" &
SERVER=$!
wait $SERVER

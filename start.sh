#!/usr/bin/env bash
# Builds the server, starts the MongoDB stand-in (stubs/) on 127.0.0.1:27017, then the Launcher with
# quavilor.json and any extra options given here; the stand-in stops when the server ends.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p data
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stubs.MongoStandIn 127.0.0.1 27017 &
MONGO=$!
trap 'kill $MONGO 2>/dev/null' EXIT
java -cp "$CP" info.quavilor.launcher.Launcher --config quavilor.json "$@"

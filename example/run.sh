#!/usr/bin/env bash
# Runs the example: builds the library, lays out a copy of sample/ with the stand-ins of stubs/bin
# as its bin/, starts the server stand-in, runs SeedExample and ends the server.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
home=$(mktemp -d)
cp -r example/sample/. "$home"
cp -r stubs/bin "$home/bin"
pid=$(stubs/bin/tems.sh "$home" TEMS)
trap 'kill "$pid"; rm -rf "$home"' EXIT
echo "Server stand-in TEMS started as process $pid; traces go to target/example-trace.log"
java -cp "target/classes:$(cat target/classpath.txt)" example/SeedExample.java "$home" 2> target/example-trace.log

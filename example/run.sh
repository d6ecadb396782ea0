#!/usr/bin/env bash
# Builds the project and starts the host example: bash example/run.sh [game folder] [script file]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q install -DskipTests
mvn -B -ntp -q -pl mod dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
exec java -cp "mod/target/classes:$(cat mod/target/test-cp.txt)" org.braretec.questory.example.HostExample "${1:-run}" ${2:+"$2"}

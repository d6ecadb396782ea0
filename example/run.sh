#!/usr/bin/env bash
# Builds the project and starts the host example: bash example/run.sh [game folder] [script file]
# Paths given are taken from where the command is typed; Java runs in the game folder, as the game does.
set -euo pipefail
here="$PWD"
cd "$(dirname "$0")/.."
root="$PWD"
mvn -B -ntp -q install -DskipTests
mvn -B -ntp -q -pl mod dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
game="${1:-$root/run}"; [[ "$game" = /* ]] || game="$here/$game"
script="${2:-}"; [[ -z "$script" || "$script" = /* ]] || script="$here/$script"
mkdir -p "$game" && cd "$game"
exec java -cp "$root/mod/target/classes:$(cat "$root/mod/target/test-cp.txt")" org.braretec.questory.example.HostExample "$PWD" ${script:+"$script"}

#!/usr/bin/env bash
# Builds the app and runs all tests: dependencies are fetched first (running no test), then the
# tests run offline in a network namespace of their own (build/netns.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q verify -Dtest=NoTest -Dsurefire.failIfNoSpecifiedTests=false
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
bash build/netns.sh mvn -B -o verify

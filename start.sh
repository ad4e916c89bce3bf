#!/usr/bin/env bash
# Starts the app: the replacement API server on 127.0.0.1 (a free port), the API host setting
# pointed at it, MainActivity launched under Robolectric (the app's host here); prints the texts on
# screen and writes a PNG of the screen (START_PNG, default app/target/screen.png).
set -euo pipefail
cd "$(dirname "$0")"
png=${START_PNG:-$PWD/app/target/screen.png}
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.png="$png"

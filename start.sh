#!/bin/sh
# Starts the app as the phone would: the backend replacement, then the app under Robolectric
# (stubs/host/phone/Launcher.java), which prints the screen it shows. Usage: ./start.sh [email password]
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile
java stubs/backend/Backend.java > target/backend/server.log 2>&1 &
backend=$!
trap 'kill $backend; echo "Backend log:"; cat target/backend/server.log' EXIT
mvn -q -B surefire:test -Dtest=phone.Launcher -Dsurefire.failIfNoSpecifiedTests=false -Demail="${1:-}" -Dpassword="${2:-}"

#!/usr/bin/env bash
# Starts the app the way a phone would, under Robolectric (see README), with the Supabase
# stand-in (stubs/SupabaseStub.java) running on this machine at the URL the manifest names.
#   bash start.sh [SEED.sql]        DRASARIA_OTP=NUMBER=CODE gives the stand-in a one-time code.
set -euo pipefail
cd "$(dirname "$0")"

java stubs/SupabaseStub.java ${DRASARIA_OTP:+--otp "$DRASARIA_OTP"} &
stub=$!
trap 'kill "$stub" 2>/dev/null' EXIT
for _ in $(seq 1 60); do
    (exec 3<>/dev/tcp/localhost/54321) 2>/dev/null && break
    sleep 0.5
done

seed="${1:-}"
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dseed="${seed:+$(realpath "$seed")}"

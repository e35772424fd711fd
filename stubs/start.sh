#!/bin/sh
# Start command (not a stand-in): runs the player under Robolectric (PlayerLauncher) against the
# stand-in server on the sample data, with the device stand-in first on PATH and its record shown,
# and stops the server afterwards. Type calls on the "Android" object one a line; quit ends it.
cd "$(dirname "$0")/.." || exit 1
java stubs/server/SignageServer.java stubs/server/data 8080 &
server=$!
mkdir -p target && touch target/device.log
tail -n 0 -f target/device.log &
device=$!
trap 'kill $server $device' EXIT
trap 'exit 130' INT TERM
PATH="$PWD/stubs/device:$PATH" mvn -B -q test-compile exec:java -Dexec.classpathScope=test \
    -Dexec.mainClass=br.com.tellenex.player.PlayerLauncher -Drobolectric.usePreinstrumentedJars=false

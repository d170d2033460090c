#!/usr/bin/env bash
# Starts the tray against the stand-in install in target/install, laid out on the first run by
# stubs/install.sh, with the web stand-in on the home page's port and stubs/ on PATH for cmd.
# The tray needs a display with a system tray (see README).
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
[ -d target/classes ] && [ -d target/lib ] || mvn -B -q package -DskipTests
[ -d target/install/mysql/data ] || bash stubs/install.sh target/install
export PATH="$top/stubs:$PATH"
cd target/install/tray
port=$(sed -n 's/^com\.torleto\.projectupdate\.homePage=.*:\([0-9]*\).*/\1/p' config/config.properties)
java "$top/stubs/TrayMessageServer.java" "$port" ../messages.log &
web=$!
trap 'kill $web' EXIT
java -cp "$top/target/classes:$top/target/lib/*" com.torleto.projectupdate.JTrayIcon

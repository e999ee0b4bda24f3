#!/bin/sh
# Starts the stand-in ICQ server on 127.0.0.1:5190, the stand-in forecast server on 127.0.0.1:8088
# and the MIDlet mip.MIP in MicroEmulator's window (on Xvfb :99 when there is no display).
cd "$(dirname "$0")" && mvn -q compile || exit 1
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java stubs/IcqServer.java 5190 stubs/users.txt &
java stubs/WeatherServer.java 8088 stubs/weather.txt &
if [ -z "$DISPLAY" ]; then
	Xvfb :99 -screen 0 1024x768x24 & export DISPLAY=:99
	sleep 1
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8088 \
	-cp "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar:target/classes" \
	org.microemu.app.Main --usesystemclassloader mip.MIP

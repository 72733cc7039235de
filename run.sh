#!/bin/sh
# Starts the game in MicroEmulator (a Swing window) on the 130x130 phone of stubs/ (device130/device.xml).
# The game is loaded from target/game.jar, with the application properties of its manifest (MicroEmulator
# starts a MIDlet given by class name at once, where a jar alone would wait in its launcher); the stand-ins
# (javax.wireless.messaging, the phone's SMS service, the device profile) go on the emulator's classpath
# as target/run/stubs.jar, never into the game jar. Builds first when the jar is missing or older than the sources.
# Without a DISPLAY it runs under xvfb-run. JAVA_OPTS go to the JVM, e.g. JAVA_OPTS=-Dsms.file=sms.txt
# makes the SMS stand-in append each message sent to sms.txt. Arguments go to MicroEmulator.
set -e
cd "$(dirname "$0")"
ME="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
if [ ! -f target/game.jar ] || [ ! -f "$ME" ] || [ -n "$(find pom.xml src stubs -newer target/game.jar | head -1)" ]; then
  mvn -q -B package -Dmaven.test.skip=true
fi
rm -rf target/run && mkdir target/run
jar cf target/run/stubs.jar -C target/classes javax -C target/classes org -C target/classes device130
(cd target/run && jar xf ../game.jar META-INF/MANIFEST.MF)
set -- java $JAVA_OPTS -cp "$ME:target/run/stubs.jar" org.microemu.app.Main --device device130/device.xml --quit \
  "$@" --appclasspath target/game.jar gameMIDlet.GameMIDlet --propertiesjad target/run/META-INF/MANIFEST.MF
if [ -z "$DISPLAY" ]; then
  set -- xvfb-run -a -s "-screen 0 320x320x24" "$@"
fi
exec "$@"

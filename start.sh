#!/bin/bash
# Starts one phone in MicroEmulator's window, with its record stores in the folder named by the
# argument (phone1 when none is given): ./start.sh, then ./start.sh phone2 for a second phone.
# Builds when needed, and starts the radio (EmuServer, port 8090) and the web service stand-in
# (port 8088) in the background unless they already answer on their ports.
set -e
cd "$(dirname "$0")"

if [ ! -f target/cp.txt ] || [ -n "$(find pom.xml res src stubs -newer target/cp.txt -print -quit)" ]; then
	mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
	touch target/cp.txt
fi
CP=target/classes:$(cat target/cp.txt)

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
answers 8090 || nohup java -cp "$CP" com.intel.bluetooth.emu.EmuServer --port 8090 >target/radio.log 2>&1 &
answers 8088 || nohup java -cp target/classes servicestub.WebService stubs/service 8088 >target/service.log 2>&1 &
for i in $(seq 100); do
	answers 8090 && answers 8088 && break
	sleep 0.2
done

exec java -Duser.home="${1:-phone1}" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8088 \
	-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8090 \
	-cp "$CP" org.microemu.app.Main --resizableDevice 240 320 com.norlenor.Norlenor

#!/bin/bash
# Starts the comic API stand-in (ApiServer.java) on ports 80 and 443 unless it already answers. Run as root.
# Makes stubs/run/: server keystore, truststore.jks (password changeit) and the JVM hosts file `hosts`.
set -e
cd "$(dirname "$0")/.."
[ "$(id -u)" = 0 ] || { echo "start.sh must run as root (ports 80/443)" >&2; exit 1; }
HOSTS="v3api.idmzj.com v4api.idmzj.com interface.idmzj.com imgzip.idmzj.com m.dmzj.com www.dmzj.com avatar.dmzj.com"
RUN=stubs/run
mkdir -p $RUN
if [ ! -f $RUN/server.p12 ]; then
  SAN=$(printf 'dns:%s,' $HOSTS)
  keytool -genkeypair -keystore $RUN/server.p12 -storetype PKCS12 -storepass changeit -alias server -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=v3api.idmzj.com -ext "SAN=${SAN%,}"
  rm -f $RUN/truststore.jks
fi
if [ ! -f $RUN/truststore.jks ]; then
  keytool -exportcert -rfc -keystore $RUN/server.p12 -storepass changeit -alias server -file $RUN/server.crt
  keytool -importcert -noprompt -keystore $RUN/truststore.jks -storetype JKS -storepass changeit -alias idmzj -file $RUN/server.crt
fi
for h in $HOSTS; do echo "127.0.0.1 $h"; done > $RUN/hosts
answers() {
  timeout 3 bash -c 'exec 3<>/dev/tcp/127.0.0.1/80 && printf "GET / HTTP/1.0\r\n\r\n" >&3 && head -c 4 <&3' 2>/dev/null | grep -q HTTP
}
answers && exit 0
nohup java stubs/ApiServer.java stubs/data $RUN/server.p12 changeit > $RUN/log 2>&1 &
echo $! > $RUN/pid
for i in $(seq 40); do
  answers && exit 0
  kill -0 "$(cat $RUN/pid)" 2>/dev/null || break
  sleep 0.5
done
echo "ApiServer did not start, see $RUN/log:" >&2
cat $RUN/log >&2
exit 1

#!/usr/bin/env bash
# Starts the program against the stand-ins in stubs/: makes the server's key where needed, starts
# stubs/FileServer.java on https://localhost:8443/ serving stubs/site, runs the program from
# target/run with that key trusted and stubs/reg on the PATH, then stops the server.
# With no arguments it runs PremiumFilesManager's main; else java is given the arguments, a class
# or a .java file with its own arguments. Build first with `mvn -B package`.
set -eu
top=$(cd "$(dirname "$0")" && pwd)
key=$top/target/stub-key.p12
mkdir -p "$top/target/run"
if [ ! -f "$key" ]; then
    keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost -validity 365 \
        -storetype PKCS12 -keystore "$key" -storepass changeit -keypass changeit
fi
java "$top/stubs/FileServer.java" "$top/stubs/site" 8443 "$key" changeit &
server=$!
trap 'kill $server; wait $server || true' EXIT
until (exec 3<>/dev/tcp/localhost/8443) 2>/dev/null; do
    kill -0 $server
    sleep 0.2
done
cd "$top/target/run"
PATH=$top/stubs:$PATH java -Djavax.net.ssl.trustStore="$key" -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$top/target/classes" "${@:-com.lorrelia.synchronizer.managers.PremiumFilesManager}"

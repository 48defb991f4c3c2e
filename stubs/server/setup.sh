#!/bin/sh
# Prepares the stand-in for the app's web API and game server (local runs and tests only);
# Maven runs it before the tests (generate-test-resources).
# 1. target/standin/server.p12 (from the repo root): a self-signed certificate naming every host
#    in stubs/server/hosts (the stand-in serves it; the test JVM also uses it as its trust store).
# 2. stubs/server/node_modules: the node packages from stubs/server/package-lock.json.
set -eu
cd "$(dirname "$0")"
out=../../target/standin
if [ ! -f $out/server.p12 ] || [ hosts -nt $out/server.p12 ]; then
  mkdir -p $out && rm -f $out/server.p12
  san=$(awk '$1 ~ /^127\./ { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' hosts)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$san" -keystore $out/server.p12 -storetype PKCS12 -storepass changeit
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

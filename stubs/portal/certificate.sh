#!/usr/bin/env bash
# Stand-in (README): makes the portal stand-in's self-signed certificate for the host names in
# stubs/portal/hosts (portal.p12, key and certificate) and the trust store that the app's JVM
# reads (trust.p12). Kept once made, so that a running stand-in and the trust store agree.
#   $1 = output folder
set -euo pipefail
OUT=$1
HOSTS=$(dirname "$0")/hosts
[ -f "$OUT/trust.p12" ] && exit 0
mkdir -p "$OUT"
SAN=$(awk '!/^#/ && NF { printf "%sdns:%s", (n++ ? "," : ""), $2 }' "$HOSTS")
keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=portal stand-in" \
  -ext "SAN=$SAN" -keystore "$OUT/portal.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias portal -keystore "$OUT/portal.p12" -storepass standin -file "$OUT/portal.cer"
keytool -importcert -noprompt -alias portal -file "$OUT/portal.cer" -keystore "$OUT/trust.p12" \
  -storetype PKCS12 -storepass standin

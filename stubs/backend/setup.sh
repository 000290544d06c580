#!/bin/sh
# Creates the TLS key store and trust store for the stand-in backend (stubs/backend/Backend.java).
# Run from the repo root. Idempotent: does nothing if both files exist.
set -e
DIR=target/backend
KEYSTORE=$DIR/server.p12
TRUSTSTORE=$DIR/truststore.p12
PASS=changeit

if [ -f "$KEYSTORE" ] && [ -f "$TRUSTSTORE" ]; then
    echo "$KEYSTORE and $TRUSTSTORE exist, nothing to do"
    exit 0
fi

mkdir -p "$DIR"
rm -f "$KEYSTORE" "$TRUSTSTORE" "$DIR/server.crt"

keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" \
    -ext "SAN=DNS:app.vendor.example,DNS:stg.vendor.example,DNS:api.example,DNS:staging.example,DNS:localhost,IP:127.0.0.1" \
    -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$PASS" -keypass "$PASS"

keytool -exportcert -rfc -alias backend -keystore "$KEYSTORE" -storetype PKCS12 \
    -storepass "$PASS" -file "$DIR/server.crt"

keytool -importcert -noprompt -alias backend -file "$DIR/server.crt" \
    -storetype PKCS12 -keystore "$TRUSTSTORE" -storepass "$PASS"

echo "created $KEYSTORE, $TRUSTSTORE and $DIR/server.crt"

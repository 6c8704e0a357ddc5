#!/usr/bin/env bash
# Stand-in for the DNIe card: a SoftHSM2 token (Debian package softhsm2) holding an RSA 2048 key
# and its self-signed certificate under the card's signing alias, PIN 1234. It is made anew in
# stubs/softhsm/, which git ignores, with the softhsm2.conf that points at it:
#   SOFTHSM2_CONF=stubs/softhsm/softhsm2.conf java -Ddnie.pkcs11=/usr/lib/softhsm/libsofthsm2.so ...
set -eu
dir=$(cd "$(dirname "$0")" && pwd)/softhsm
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
printf 'name = DNIe\nlibrary = /usr/lib/softhsm/libsofthsm2.so\n' > "$dir/pkcs11.cfg"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label DNIe --pin 1234 --so-pin 12345678 > /dev/null
keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" \
   -storepass 1234 -alias CertFirmaDigital -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
   -dname "CN=CIUDADANO PRUEBA, SERIALNUMBER=99999999R, C=ES"

#!/usr/bin/env bash
# Made once with these commands; the outputs are committed beside this script.
#   testCert.der  root certificate CN=test.acme (the test trust anchor, KosUtil.enableTestTrustAnchor)
#   testKey.der   its private key, PKCS#8 DER
#   mfgChain.der  leaf CN=test.acme.mfg signed by the root, then the root, DER certificates back to back
#   mfgKey.der    the leaf's private key, PKCS#8 DER
#   otherCert.der a self-signed CN=test.other that the root did not sign
set -e
cd "$(dirname "$0")"
t=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$t/root.key" -subj "/CN=test.acme" -days 36500 \
    -addext basicConstraints=critical,CA:TRUE -out "$t/root.pem"
openssl req -newkey rsa:2048 -nodes -keyout "$t/mfg.key" -subj "/CN=test.acme.mfg" -out "$t/mfg.csr"
openssl x509 -req -in "$t/mfg.csr" -CA "$t/root.pem" -CAkey "$t/root.key" -CAcreateserial -days 36500 -out "$t/mfg.pem"
openssl x509 -in "$t/root.pem" -outform DER -out testCert.der
openssl pkcs8 -topk8 -nocrypt -in "$t/root.key" -outform DER -out testKey.der
openssl pkcs8 -topk8 -nocrypt -in "$t/mfg.key" -outform DER -out mfgKey.der
{ openssl x509 -in "$t/mfg.pem" -outform DER; cat testCert.der; } > mfgChain.der
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$t/other.key" -subj "/CN=test.other" -days 36500 -outform DER -out otherCert.der
rm -r "$t"

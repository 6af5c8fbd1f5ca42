#!/bin/bash
# Stand-in native libraries (called by native.sh): builds into OUTDIR libopensslwrapper.so, the vendor's
# wrapper written here in C over the system's OpenSSL 3, and the empty libgnustl_shared.so,
# libcrypto.so.1.0.0 and libssl.so.1.0.0 that the device build loads.
set -e
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
JAVA_HOME=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$OUT/libopensslwrapper.so" "$SRC/opensslwrapper.c" -lssl -lcrypto
for f in libgnustl_shared.so libcrypto.so.1.0.0 libssl.so.1.0.0; do
  gcc -shared -fPIC -o "$OUT/$f" "$SRC/empty.c"
done

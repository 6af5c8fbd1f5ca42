#!/bin/bash
# Builds the native libraries with gcc into target/native (java.library.path of the tests) and puts the ones
# LibraryProvider hands out into target/assets (and target/assets/arm64), which aapt.sh packs as assets. SSLProvider.init
# takes libcrypto and libssl from target/assets/ARCH, which opensslwrapper's Util.loadLib picks by os.arch: arm64-v8a
# for aarch64, x86 for a name with "86", else arm (a JVM on x86_64 says amd64).
set -e
T=target
JAVA_HOME=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}; export JAVA_HOME
case $(uname -m) in aarch64) ARCH=arm64-v8a;; i?86) ARCH=x86;; *) ARCH=arm;; esac
mkdir -p $T/native $T/assets/arm64 $T/assets/$ARCH
bash stubs/native/build.sh $T/native
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $T/native/libutil.so src/main/cpp/util.c
for f in libgnustl_shared.so libcrypto.so.1.0.0 libssl.so.1.0.0 libopensslwrapper.so; do
  cp $T/native/$f $T/assets/$f; cp $T/native/$f $T/assets/arm64/$f
done
cp $T/native/libcrypto.so.1.0.0 $T/native/libssl.so.1.0.0 $T/assets/$ARCH/

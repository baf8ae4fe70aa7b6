#!/bin/sh
# build.sh OUTDIR: builds the stand-in libcherrysip.so and the test registrar with gcc against
# Debian's libre-dev (see the comments at the top of cherrysip.c and registrar.c).
set -e
OUT=${1:?usage: build.sh OUTDIR}
HERE=$(cd "$(dirname "$0")" && pwd)
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -f "$JH/include/jni.h" ] || JH=$JAVA_HOME
RE="-DHAVE_INTTYPES_H -DHAVE_STDBOOL_H -DHAVE_INET6 -DHAVE_PTHREAD $(pkg-config --cflags --libs libre)"
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" \
    -o "$OUT/libcherrysip.so" "$HERE/cherrysip.c" $RE -lpthread
gcc -O2 -Wall -o "$OUT/registrar" "$HERE/registrar.c" $RE

#!/usr/bin/env bash
# Builds the JNI stand-ins for the native libraries that com.jieli.lib.stream loads (av_stream,
# avplayer_tcp, avimuxer) into the given folder, which the JVM is given as java.library.path.
# Plain C with the JDK's JNI headers, so it builds alike on x86 and Arm.
set -euo pipefail
JAVA_HOME_DIR=${1:?java home}
OUT=${2:-target/native}
SRC=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$OUT"
for lib in av_stream avplayer_tcp avimuxer; do
  gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" -I"$SRC" \
    -o "$OUT/lib$lib.so" "$SRC/$lib.c" -lpthread
done

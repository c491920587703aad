#!/usr/bin/env bash
# Builds each JNI stand-in stubs/<name>.c into $OUT/lib<name>.so with the host's gcc (called by pom.xml).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JDK_HOME:-$JAVA_HOME}
mkdir -p "$OUT"
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  so=$OUT/lib$(basename "${c%.c}").so
  if [ ! -f "$so" ] || [ "$c" -nt "$so" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c"
  fi
done

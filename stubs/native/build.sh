#!/usr/bin/env bash
# Builds each native stand-in (stubs/native/<name>.c) into <out>/lib<name>.so with gcc.
# These are stand-ins for the mod's native libraries; each .c file says what it replaces.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: build.sh OUTDIR}
mkdir -p "$out"
for src in "$here"/*.c; do
    [ -e "$src" ] || continue
    name=$(basename "$src" .c)
    gcc -O2 -fPIC -shared -Wall -o "$out/lib$name.so" "$src" -lm -lpthread
done

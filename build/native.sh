#!/bin/bash
# Build step run by the pom: compiles the stand-in JNI library of stubs/native for this machine.
set -euo pipefail
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
  -o target/native/libabkestrel_hdlc_jni.so stubs/native/abkestrel_hdlc_jni.c

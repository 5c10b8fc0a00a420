#!/bin/sh
# The example (README): builds with mvn, then runs DartSide on java itself, so that it reads this
# script's standard input to its end (mvn's exec would hold it back).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/example.classpath </dev/null >&2
LD_LIBRARY_PATH="$PWD/target/native" LINDTUNNEL_CAMERA="$PWD/stubs/lindtunnel/camera.txt" exec java \
    -Drobolectric.usePreinstrumentedJars=false -Dkotlinx.coroutines.scheduler.core.pool.size=8 \
    -classpath "target/test-classes:target/classes:$(cat target/example.classpath)" \
    com.drarono.android.lindkan.example.DartSideKt

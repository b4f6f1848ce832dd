#!/usr/bin/env bash
# Starts the app under Robolectric: builds it, then opens the launcher screen and prints it.
# Taps come from standard input, one a line (see stubs/host/com/evbezo/trek/host/Start.java).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.evbezo.trek.host.Start

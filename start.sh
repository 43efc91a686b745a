#!/usr/bin/env bash
# Starts the app under Robolectric (see README): builds it, then runs AppStart, which reads
# commands from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false "$@" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" it.infofactory.arblu.ecodry.AppStart

#!/usr/bin/env bash
# Starts SuperSound under Robolectric (see README): builds, then runs the launcher in one JVM that
# reads its commands from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/launch-classpath.txt -Dmdep.includeScope=test
tls=target/stand-in-tls
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE --add-opens=java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=${STANDIN_HOSTS:-stubs/hosts} -Djavax.net.ssl.trustStore=$tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 -Dstandin.keystore=$tls/server.p12 -Dstandin.update=target/stand-in-update \
  -cp "target/test-classes:target/classes:$(cat target/launch-classpath.txt)" \
  org.junit.runner.JUnitCore com.pellato.supersound.launcher.Launch

#!/usr/bin/env bash
# Runs one job of the built jar against the local services and stand-ins (started here when needed):
# Elasticsearch on localhost:9200, the Baidu Map stand-in on 127.0.0.1:8091 and H2 in place of SQL
# Server. ClickHouse's own settings already point at localhost.
# Usage: stubs/run.sh JOB [ARGS]   (build first: mvn -B package -DskipTests)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
"$ROOT/stubs/services.sh" start >/dev/null
H2_URL="jdbc:h2:mem:tags;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE;INIT=RUNSCRIPT FROM '$ROOT/stubs/sqlserver/tags.sql' CHARSET 'UTF-8'"
exec java -Delasticsearch.hosts=http://localhost:9200 -Ddruid.validationQuery='SELECT 1' \
    -DbaiduMap.url=http://127.0.0.1:8091/geocoding/v3/ -DbaiduMap.ak=local-key-1,local-key-2 \
    -DsqlServer.driver=org.h2.Driver -DsqlServer.url="$H2_URL" -DsqlServer.urlMaster="$H2_URL" \
    -DsqlServer.username=sa -DsqlServer.usernameMaster=sa \
    -jar "$ROOT/target/repurchase-0.0.1-SNAPSHOT.jar" "$@"

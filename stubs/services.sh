#!/usr/bin/env bash
# Starts or stops the local services that the jobs talk to: the real ClickHouse (Debian's package)
# and Elasticsearch 7.12.1 (from Maven Central), and the Baidu Map geocoder stand-in. The SQL Server
# stand-in is H2, opened by its JDBC URL (see run.sh), with no process of its own.
# Usage: stubs/services.sh start|stop   (PIDs and logs in $SERVICES_DIR, default /tmp/repurchase-services)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=${SERVICES_DIR:-/tmp/repurchase-services}
ES_VERSION=7.12.1
ES_HOME=$DIR/elasticsearch-$ES_VERSION
mkdir -p "$DIR"

running() { [ -f "$DIR/$1.pid" ] && kill -0 "$(cat "$DIR/$1.pid")" 2>/dev/null; }

wait_for() { # name command...
    local name=$1; shift
    for _ in $(seq 1 120); do
        if "$@" >/dev/null 2>&1; then return 0; fi
        sleep 1
    done
    echo "$name did not answer; log: $DIR/$name.log" >&2
    tail -20 "$DIR/$name.log" >&2 || true
    return 1
}

start_clickhouse() {
    if ! command -v clickhouse-server >/dev/null; then
        apt-get update >"$DIR/apt.log" 2>&1
        DEBIAN_FRONTEND=noninteractive apt-get install -y clickhouse-server clickhouse-client >>"$DIR/apt.log" 2>&1
    fi
    if ! curl -sf http://127.0.0.1:8123/ping >/dev/null; then
        setpriv --reuid=clickhouse --regid=clickhouse --init-groups /usr/sbin/clickhouse-server \
            --config-file=/etc/clickhouse-server/config.xml </dev/null >"$DIR/clickhouse.log" 2>&1 &
        echo $! >"$DIR/clickhouse.pid"
        wait_for clickhouse curl -sf http://127.0.0.1:8123/ping
    fi
    clickhouse-client --multiquery <"$ROOT/src/main/resources/schema/orders.sql"
}

start_elasticsearch() {
    if [ ! -x "$ES_HOME/bin/elasticsearch" ]; then
        (cd "$DIR" && mvn -B -q dependency:unpack -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$ES_VERSION:zip \
            -DoutputDirectory="$DIR" >"$DIR/es-fetch.log" 2>&1)
        rm -rf "$DIR/\${project.basedir}" # the unpack marker, written outside a project
        chown -R 65534:65534 "$ES_HOME"
    fi
    if ! curl -sf http://127.0.0.1:9200 >/dev/null; then
        ES_JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")") ES_JAVA_OPTS="-Xms256m -Xmx512m" \
            setpriv --reuid=65534 --regid=65534 --clear-groups "$ES_HOME/bin/elasticsearch" -Ediscovery.type=single-node \
            -Enetwork.host=127.0.0.1 -Ehttp.port=9200 </dev/null >"$DIR/elasticsearch.log" 2>&1 &
        echo $! >"$DIR/elasticsearch.pid"
        wait_for elasticsearch curl -sf 'http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow&timeout=1s'
    fi
    for mapping in "$ROOT"/src/main/resources/schema/*.json; do
        index=$(basename "$mapping" .json)
        if ! curl -sf -o /dev/null "http://127.0.0.1:9200/$index"; then
            curl -sf -o /dev/null -XPUT "http://127.0.0.1:9200/$index" -H 'Content-Type: application/json' --data-binary @"$mapping"
        fi
    done
}

start_baidumap() {
    if ! curl -s -o /dev/null http://127.0.0.1:8091/geocoding/v3/; then
        (cd "$ROOT" && exec java stubs/baidumap/BaiduMapStub.java 8091) </dev/null >"$DIR/baidumap.log" 2>&1 &
        echo $! >"$DIR/baidumap.pid"
        wait_for baidumap curl -s -o /dev/null http://127.0.0.1:8091/geocoding/v3/
    fi
}

stop() { # name, seconds to wait after SIGTERM before SIGKILL
    running "$1" || { rm -f "$DIR/$1.pid"; return 0; }
    local pid; pid=$(cat "$DIR/$1.pid")
    kill -TERM "$pid" 2>/dev/null || true
    for _ in $(seq 1 "$2"); do
        kill -0 "$pid" 2>/dev/null || break
        # ClickHouse hangs in its exit handlers once its ports are closed
        if [ "$1" = clickhouse ] && ! curl -sf http://127.0.0.1:8123/ping >/dev/null; then sleep 1; break; fi
        sleep 1
    done
    kill -KILL "$pid" 2>/dev/null || true
    rm -f "$DIR/$1.pid"
}

case "${1:-}" in
    start)
        start_clickhouse
        start_elasticsearch
        start_baidumap
        echo "services up: ClickHouse 127.0.0.1:8123, Elasticsearch 127.0.0.1:9200, Baidu Map stand-in 127.0.0.1:8091"
        ;;
    stop)
        stop baidumap 10
        stop elasticsearch 30
        stop clickhouse 10
        echo "services stopped"
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac

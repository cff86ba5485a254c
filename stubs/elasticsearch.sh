#!/bin/bash
# Stand-in for the production Elasticsearch 5 cluster: a real one-node Elasticsearch 5.4.3 (cluster
# "elog", transport 127.0.0.1:9300, HTTP 127.0.0.1:9200) run by the launcher of stubs/elasticsearch
# in its own JVM. Runs in the background; does nothing if 9300 already answers. Home, data, build
# and log under $ELOG_ES_DIR (/tmp/elog-es).
set -euo pipefail
cd "$(dirname "$0")"
DIR=${ELOG_ES_DIR:-/tmp/elog-es}

listening() { (exec 3<>/dev/tcp/127.0.0.1/9300) 2>/dev/null; }
if listening; then echo "elasticsearch already listening on 127.0.0.1:9300"; exit 0; fi

mkdir -p "$DIR"
if [ ! -s "$DIR/build/classpath.txt" ] || [ ! -f "$DIR/build/classes/stubs/EsNode.class" ]; then
    mvn -B -q -f elasticsearch/pom.xml compile dependency:build-classpath \
        -Dbuild.dir="$DIR/build" -Dmdep.outputFile="$DIR/build/classpath.txt"
fi
CP="$DIR/build/classes:$(cat "$DIR/build/classpath.txt")"

nohup java -Xms256m -Xmx512m -cp "$CP" stubs.EsNode "$DIR" > "$DIR/stdout.log" 2>&1 &
echo $! > "$DIR/es.pid"

for _ in $(seq 1 90); do
    if listening && curl -sf http://127.0.0.1:9200/_cluster/health >/dev/null; then
        echo "elasticsearch listening on 127.0.0.1:9300 (pid $(cat "$DIR/es.pid"))"; exit 0
    fi
    sleep 1
done
echo "elasticsearch did not start, see $DIR/stdout.log" >&2
exit 1

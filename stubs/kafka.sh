#!/bin/bash
# Stand-in for the production Kafka cluster: a real one-node Kafka 3.9.1 broker (KRaft, broker and
# controller in one JVM) on 127.0.0.1:9092, topics created on first use. Runs in the background;
# does nothing if the port already answers. Data and log under $ELOG_KAFKA_DIR (/tmp/elog-kafka).
set -euo pipefail
cd "$(dirname "$0")"
DIR=${ELOG_KAFKA_DIR:-/tmp/elog-kafka}

listening() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }
if listening; then echo "kafka already listening on 127.0.0.1:9092"; exit 0; fi

mkdir -p "$DIR"
if [ ! -s "$DIR/classpath.txt" ] || [ kafka/pom.xml -nt "$DIR/classpath.txt" ]; then
    mvn -B -q -f kafka/pom.xml dependency:build-classpath -Dmdep.outputFile="$DIR/classpath.txt"
fi
CP=$(cat "$DIR/classpath.txt")

cat > "$DIR/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$DIR/data
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
cat > "$DIR/log4j.properties" <<PROPS
log4j.rootLogger=WARN, file
log4j.appender.file=org.apache.log4j.FileAppender
log4j.appender.file.File=$DIR/kafka.log
log4j.appender.file.layout=org.apache.log4j.PatternLayout
log4j.appender.file.layout.ConversionPattern=[%d] %p %m (%c)%n
log4j.logger.kafka.server.KafkaServer=INFO
PROPS

JAVA="java -Xms256m -Xmx512m -Dlog4j.configuration=file:$DIR/log4j.properties -cp $CP"
if [ ! -f "$DIR/data/meta.properties" ]; then
    $JAVA kafka.tools.StorageTool format -t "$($JAVA kafka.tools.StorageTool random-uuid)" \
        -c "$DIR/server.properties" >/dev/null
fi
nohup $JAVA kafka.Kafka "$DIR/server.properties" > "$DIR/stdout.log" 2>&1 &
echo $! > "$DIR/kafka.pid"

for _ in $(seq 1 60); do
    if listening; then echo "kafka listening on 127.0.0.1:9092 (pid $(cat "$DIR/kafka.pid"))"; exit 0; fi
    sleep 1
done
echo "kafka did not start, see $DIR/stdout.log and $DIR/kafka.log" >&2
exit 1

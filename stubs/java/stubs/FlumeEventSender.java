/*
 * Encodes each command-line line as an Avro binary AvroFlumeEvent with generated headers, then
 * sends it to a Kafka topic, opening and closing a new producer for every event and blocking until
 * each send completes; sortedId values come from one counter shared across the run and seeded from
 * the clock.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.flume.source.avro.AvroFlumeEvent;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Stands in for the Flume agents: writes each log line as an AvroFlumeEvent (plain Avro binary, as
 * the Flume Kafka sink does) to a Kafka topic, with the headers appName, domain, collectTime
 * (seconds), sortedId, ip and hostName.
 *
 * <pre>mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.FlumeEventSender \
 *     -Dexec.args="demo demo 'ERROR something broke'"</pre>
 * Arguments: topic, appName ("-" for an event without an appName header), then one line per event.
 */
public class FlumeEventSender {

    // sortedId is the document id in Elasticsearch, so it must not start over with each run
    private static final AtomicLong SORTED_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static void main(String[] args) throws Exception {
        String appName = "-".equals(args[1]) ? null : args[1];
        for (int i = 2; i < args.length; i++) {
            send("127.0.0.1:9092", args[0], appName, args[i]);
        }
        System.out.println("sent " + (args.length - 2) + " event(s) to " + args[0]);
    }

    public static void send(String bootstrap, String topic, String appName, String line) throws IOException {
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrap);
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(props)) {
            producer.send(new ProducerRecord<>(topic, encode(appName, line))).get();
        } catch (Exception e) {
            throw new IOException("send to " + topic + " failed", e);
        }
    }

    /** One event of appName (no appName header when null) carrying line, in Avro binary. */
    public static byte[] encode(String appName, String line) throws IOException {
        Map<CharSequence, CharSequence> headers = new HashMap<>();
        if (appName != null) {
            headers.put("appName", appName);
        }
        headers.put("domain", "default");
        headers.put("collectTime", String.valueOf(System.currentTimeMillis() / 1000));
        headers.put("sortedId", String.valueOf(SORTED_ID.incrementAndGet()));
        headers.put("ip", "127.0.0.1");
        headers.put("hostName", InetAddress.getLoopbackAddress().getHostName());
        AvroFlumeEvent event = new AvroFlumeEvent(headers, ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new SpecificDatumWriter<>(AvroFlumeEvent.class).write(event, encoder);
        encoder.flush();
        return out.toByteArray();
    }
}

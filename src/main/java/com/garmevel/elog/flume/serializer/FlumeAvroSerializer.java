/*
 * Turns raw record bytes into an AvroFlumeEvent through one shared SpecificDatumReader, and
 * converts Avro read failures into the unchecked ElogCommonException.
 */
package com.garmevel.elog.flume.serializer;

import com.garmevel.elog.common.exception.ElogCommonException;

import java.io.IOException;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.flume.source.avro.AvroFlumeEvent;

/**
 * Decodes a Kafka record written by the Flume Kafka sink (an AvroFlumeEvent in plain Avro binary).
 */
public class FlumeAvroSerializer {

    private static final SpecificDatumReader<AvroFlumeEvent> READER = new SpecificDatumReader<>(AvroFlumeEvent.class);

    public static AvroFlumeEvent deserialize(byte[] bytes) {
        // A null reuse argument makes a new decoder for each call, so no state carries over
        // between calls.
        BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(bytes, null);
        try {
            // A null reuse record makes the reader allocate a new event; truncated or corrupt
            // bytes surface here as IOException.
            return READER.read(null, decoder);
        } catch (IOException e) {
            throw new ElogCommonException("cannot decode AvroFlumeEvent", e);
        }
    }
}

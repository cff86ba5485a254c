/*
 * Checks that message ids are equal exactly when topic partition and offset match. The fail count
 * is left out of equality, so a failed copy collapses into the original in a hash set.
 */
package domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.common.collect.Sets;

import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

public class KafkaSpoutMessageIdTest {

    @Test
    public void idsOfOtherPartitionsOrOffsetsDiffer() {
        KafkaSpoutMessageId id = new KafkaSpoutMessageId(new TopicPartition("demo", 0), 7);
        assertNotEquals(id, new KafkaSpoutMessageId(new TopicPartition("demo", 1), 7));
        assertNotEquals(id, new KafkaSpoutMessageId(new TopicPartition("demo", 0), 8));
        KafkaSpoutMessageId failed = new KafkaSpoutMessageId(new TopicPartition("demo", 0), 7);
        failed.incrementNumFails();
        assertEquals(id, failed);
        // Three ids but only two distinct keys (partition 0 offset 7, and partition 1 offset 7),
        // so the set holds 2.
        assertEquals(2, Sets.newHashSet(id, failed, new KafkaSpoutMessageId(new TopicPartition("demo", 1), 7)).size());
    }
}

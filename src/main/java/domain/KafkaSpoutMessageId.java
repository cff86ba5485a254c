/*
 * Identifies one Kafka record by topic partition and offset so a spout can track it, and counts
 * how many times it has failed.
 */
package domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;

/**
 * Equality and hashing use only partition and offset, so the same record stays a single key as
 * numFails grows.
 */
@Data
@EqualsAndHashCode(of = {"topicPart", "commitOffset"})
public class KafkaSpoutMessageId {

  private transient TopicPartition topicPart;
  private transient long commitOffset;    // 对应kafka的一个消息
  private transient int numFails = 0;

  public KafkaSpoutMessageId(TopicPartition topicPart, long offset) {
    this.topicPart = topicPart;
    this.commitOffset = offset;
  }

  public void incrementNumFails() {
    ++numFails;
  }

  // Builds a log-friendly string that also names the calling thread.
  public String getMetadata(Thread currThread) {
    return "{"
        + "topic-partition=" + topicPart
        + ", offset=" + commitOffset
        + ", numFails=" + numFails
        + ", thread='" + currThread.getName() + "'"
        + '}';
  }

  public KafkaSpoutMessageId(ConsumerRecord consumerRecord) {
    this(new TopicPartition(consumerRecord.topic(),
        consumerRecord.partition()), consumerRecord.offset());
  }

}

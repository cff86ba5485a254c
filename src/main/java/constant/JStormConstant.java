/*
 * Groups the string names used to wire a JStorm topology: the topology itself, its spout, its
 * bolts, their output streams and the metric counters and meters. Each nested class is only a
 * namespace of constants, so code that declares a component and code that subscribes to it must
 * use the same constant.
 */
package constant;

/**
 * @function JStorm拓扑、bolt、stream、spout及metric名称常量
 */
public class JStormConstant {

	public static class Topology {
		/* log_store topology */
		public static final String elog_logStore_topology = "ElogLogStoreTopology";
	}

	public static class Bolt {
		/* log_analyze_bolt */
		public static final String logAnalyze_Bolt = "logAnalyze_Bolt";
		/* log_elastic_search_bolt */
		public static final String elasticSearch_Store_Bolt = "elasticSearch_Store_Bolt";
		/* log_batch_index_bolt */
		public static final String log_batch_index_bolt = "log_batch_index_bolt";
		/* log_structured_bolt */
		public static final String log_structured_bolt = "log_structured_bolt";
	}

	/**
	 * Stream ids used when a bolt emits; the emitting bolt and its subscriber must both name the
	 * same constant for tuples to be routed.
	 */
	public static class Stream {
		public static final String logAnalyze_Bolt_Stream = "logAnalyze_Bolt_Stream";

		public static final String elasticSearch_Store_Bolt_Stream = "elasticSearch_Store_Bolt_Stream";

		public static final String log_batch_index_bolt_stream = "log_batch_index_bolt_stream";
		public static final String log_structured_bolt_stream = "log_structured_bolt_stream";

	}

	public static class Spout {
		/* log_kafka_Spout */
		public static final String kafka_Spout = "kafka_Spout";
	}

	
	/* [metric统计] */
	public static final class Metric {
		/**
		 * Metric names come in count and meter pairs for the Kafka spout and the Elasticsearch
		 * store, plus a failure count for analysis and a meter for index time.
		 */
		public static final String LOG_STORE_KAFKA_SPOUT_COUNT = "logStoreKafkaSpoutCount";
		public static final String LOG_STORE_KAFKA_SPOUT_METER = "logStoreKafkaSpoutMeter";
		public static final String LOG_ANALYZE_FAIL_COUNT = "logAnalyzeFailCount";
		public static final String LOG_STORE_ELASTIC_SEARCH_COUNT = "logStoreElasticSearchCount";
		public static final String LOG_STORE_ELASTIC_SEARCH_METER = "logStoreElasticSearchMeter";
		public static final String ES_INDEX_TOOKTIME_METER = "esIndexTookTimeMeter";

	}

}

/*
 * Holds mutable static alarm settings: a title, a message body, and an hour-long interval with its
 * scaling factors.
 */
package constant;

public class AlarmConstant {
	public static String title = "system-title";
	public static String content = "已经一小时未接收消息，flume有可能宕机";
	public static int waitTime = 1000 * 60 * 60; // 告警间隔
	public static int millisConvertModulu = 1000 * 60 * 60; // 单位换算
	public static int compareModulus = 1; // 对比系数
}

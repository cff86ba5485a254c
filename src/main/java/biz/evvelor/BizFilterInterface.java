/*
 * Contract for a routing filter: given one raw log line, return the Kafka topic it should go to,
 * or null when the filter does not claim it.
 */
package biz.evvelor;

public interface BizFilterInterface {

    /**
     * 确认是否匹配,如果能匹配,则返回路由的kafka topic,否则返回null
     * @param srcLog
     * @return
     */
    public String match(String srcLog);


}

/*
 * Keeps the latest time-window monitoring snapshot for each alarm rule and serves them as JSON
 * over HTTP. execute stores incoming TimeWindowMonitorMsgBean lists in the static map, keyed by
 * alarm rule id. prepare starts a JDK HttpServer on port 8999 whose /timeWindowStatus handler
 * reads the same map. Because the map is static, every instance in one worker JVM shares it. It is
 * concurrent because handler threads read it while the bolt writes.
 */
package bolt;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Tuple;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import domain.dto.TimeWindowMonitorMsgBean;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeWindowMonitorBolt extends BaseRichBolt {
    private static final Logger log = LoggerFactory.getLogger(TimeWindowMonitorBolt.class);

    /**
     * Entries are only added or replaced, never removed, so a rule's last snapshot stays visible.
     */
    private static transient ConcurrentHashMap<String, TimeWindowMonitorMsgBean> map = new ConcurrentHashMap<String, TimeWindowMonitorMsgBean>();


    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        try {
            // Binds a fixed port. A second instance in the same JVM or on the same host fails
            // here; the error is only logged and the bolt keeps running.
            HttpServer server = HttpServer.create(new InetSocketAddress(8999), 0);
            server.createContext("/timeWindowStatus", new MyHandler());
            // A null executor makes the server run handlers on its own dispatcher thread.
            server.setExecutor(null);
            server.start();
        } catch (Exception e) {
            log.error("create simple httpserver error", e);
        }

    }

    static class MyHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange t) throws IOException {
            try {
                Map<String, String> parameters = parseParameters(t.getRequestURI().getQuery());
                String response = "";
                String alarmId = parameters.get("alarmId");
                String appName = parameters.get("appName");
                // Precedence is alarmId, then appName, then everything. For
                // ?alarmId=a1&appName=demo only the a1 bean is returned.
                if (!Strings.isNullOrEmpty(alarmId)) {
                    response = getSpecifiedAlarmIdBean(alarmId);
                } else if (!Strings.isNullOrEmpty(appName)) {
                    response = getSpecifiedAppBean(appName);
                }else{
                    response = JSON.toJSONString(map.values());
                }
                write2OutputStream(t, response);
            } catch (Exception e) {
                log.error("send timeWindow monitor Error", e);
            }

        }

        private String getSpecifiedAppBean(String appName) {
            Collection<TimeWindowMonitorMsgBean> beans = map.values();
            List<TimeWindowMonitorMsgBean> list = new ArrayList<TimeWindowMonitorMsgBean>();
            for (TimeWindowMonitorMsgBean bean : beans) {
                // getAlarmRule is never null here because execute skips beans without a rule.
                if (appName.equals(bean.getAlarmRule().getAppName())) {
                    list.add(bean);
                }
            }
            return JSON.toJSONString(list);

        }

        private void write2OutputStream(HttpExchange t, String response) throws IOException {
            // The announced length is the byte count, not the character count, so multi-byte text
            // is sized correctly; both calls encode with the same default charset.
            t.sendResponseHeaders(200, response.getBytes().length);
            OutputStream os = t.getResponseBody();
            os.write(response.getBytes());
            // Closing the body stream completes the exchange.
            os.close();
        }

        private String getSpecifiedAlarmIdBean(String alarmId) {
            TimeWindowMonitorMsgBean bean = map.get(alarmId);
            // An id not in the map serializes as null.
            return JSON.toJSONString(bean);
        }

        /**
         * 对get url的查询串进行解析，例如url=localhost:8999/timeWindowStatus?alarmId=dasdas 这样的
         *
         * @param parameters 查询串，例如 alarmId=dasdas&appName=demo
         */
        private Map<String, String> parseParameters(String parameters) {
            Map<String, String> result = new HashMap<String, String>();


            try {
                if (Strings.isNullOrEmpty(parameters)) {
                    return result;
                }
                String[] pairs = parameters.split("&");
                for (String pair : pairs) {
                    String[] split = pair.split("=");
                    // Pairs without exactly one '=' are skipped, so "alarmId=" and "a=b=c" are
                    // ignored; a repeated key keeps its last value.
                    if (split.length == 2) {
                        result.put(split[0], split[1]);
                    }
                }

            } catch (Exception e) {
                log.warn("parseParameters error", e);
            }


            return result;

        }

    }


    @Override
    public void execute(Tuple input) {
        try {
            List<TimeWindowMonitorMsgBean> beanList = (List<TimeWindowMonitorMsgBean>) input.getValueByField("monitorMsg");
            if (beanList == null || beanList.size() == 0) {
                return;
            }
            for (TimeWindowMonitorMsgBean bean : beanList) {
                // Beans without a rule have no id to key on and are skipped.
                if (bean.getAlarmRule() == null) {
                    continue;
                }
                // A later bean for the same rule id replaces the earlier one.
                map.put(bean.getAlarmRule().getId(), bean);
            }
        } catch (Throwable t) {
            log.error("TimeWindowMonitorBolt execute error!!", t);
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
    }
}

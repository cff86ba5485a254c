/*
 * Turns an alarm title and body, plus a map from channel to recipients, into a URL-encoded form
 * body for an HTTP alarm API. Account, password and API key are read from ConfigReader each time
 * the body is built. Each channel becomes one entry in a data list that carries the shared title
 * and content.
 */
package domain;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garmevel.elog.common.config.ConfigReader;
import com.garmevel.elog.common.util.PHPURLBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class AlarmMsgRequest {

  private String title;
  private String content;
  private Map<String, List<String>> channel2Recipient;

  public String buildHttpFormBody() {
    // Throws IllegalStateException when the map is null or empty, since a request with no channel
    // has nowhere to go.
    Preconditions.checkState(channel2Recipient != null && channel2Recipient.size() > 0,
        "channel2Recipient must has some Recipient!");
    Map<String, Object> map = Maps.newHashMap();
    map.put("account", ConfigReader.instance.getStringValue("alarm.account"));
    map.put("password", ConfigReader.instance.getStringValue("alarm.password"));
    map.put("api_key", ConfigReader.instance.getStringValue("alarm.api_key"));
    List<Map> dataList = Lists.newArrayList();
    Set<String> keySet = channel2Recipient.keySet();
    for (String channel : keySet) {
      Map<String, String> chanelMap = Maps.newHashMap();
      chanelMap.put("channel", channel);
      chanelMap.put("title", title);
      chanelMap.put("content", content);
      // Recipients are joined with commas and nulls are dropped, so [a, null, b] gives a,b.
      chanelMap.put("to", Joiner.on(",").skipNulls().join(channel2Recipient.get(channel)));
      dataList.add(chanelMap);
    }
    map.put("data", dataList);

    return PHPURLBuilder.httpBuildQuery(map, "UTF-8");
  }


}

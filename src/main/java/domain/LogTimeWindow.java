/*
 * Collects log messages for one alarm rule in a queue ordered by creation time and decides when
 * the rule fires. For a rule that is not REAL_TIME, the window runs from now minus the rule's
 * threshold time up to now. acceptNewLog drops messages older than the window's start, onTick
 * slides the window forward and evicts stale heads, and isTriggerAlarm compares the queue size
 * with the rule's threshold. A REAL_TIME rule skips the window and fires on any queued message.
 * clear then hands back the oldest few messages and empties the queue.
 */
package domain;

import com.garmevel.elog.common.entity.AlarmRule;
import com.garmevel.elog.common.entity.ElogMsgDecorator;
import com.garmevel.elog.common.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class LogTimeWindow implements Serializable {

  @Setter
  @Getter
  private AlarmRule alarmRule;

  @Setter
  @Getter
  private long startTime;

  @Setter
  @Getter
  private long endTime;

  @Setter
  @Getter
  private PriorityQueue<ElogMsgDecorator> priorityQueue =
      new PriorityQueue<>(50, (Comparator<ElogMsgDecorator> & Serializable) (o1, o2) -> {
          if (o1.getCreateTime() > o2.getCreateTime()) {
            return 1;
          }
          return -1;
      });

  public LogTimeWindow() {
  }

  public LogTimeWindow(AlarmRule alarmRule) {
    this.alarmRule = alarmRule;
    this.refreshTimeWindow();
  }

  private void refreshTimeWindow() {
    this.endTime = DateUtil.getGMTTime();
    // Only the first time rule, at index 0, sets the window length; a threshold of 60000 at time T
    // gives a start of T-60000.
    this.startTime = endTime - alarmRule.getCurrentAlarmTimeRule(0).getAlarmTriggerThresholdTime(); //获取阈值时间
  }

  public void acceptNewLog(ElogMsgDecorator elogMessage) {

    if (isRealTimeTrigger()) { // 实时告警
      this.priorityQueue.add(elogMessage);
      return;
    }

    // 非实时告警,对于已过期的数据不处理
    if (elogMessage.getCreateTime() < startTime) {
      return;
    }

    priorityQueue.add(elogMessage);
  }

  /**
   * 目标 : 对于过期数据丢弃不处理
   */
  public void onTick() {

    if (isRealTimeTrigger()) { // 实时告警不刷新时间窗口
      return;
    }

    refreshTimeWindow();

    // 移除过期数据,保证计数的正确性
    while (true) {
      ElogMsgDecorator msgDecorator = priorityQueue.peek();
      if (msgDecorator == null) {
        break;
      }

      if (msgDecorator.getCreateTime() < startTime) {
        priorityQueue.poll();
      } else {
        break;
      }
    }

  }

  //是否触发告警
  public boolean isTriggerAlarm() {
    if (isRealTimeTrigger()) {
      return priorityQueue.size() > 0; //时间窗口中至少要存在一条告警
    }
    return priorityQueue.size() >= getAlarmRule()
        .getCurrentAlarmTimeRule(0).getAlarmTriggerThreshold();
  }

  public List<ElogMsgDecorator> clear(int returnSize) {

    // Clamps the count to the range 1 to 10: 0 becomes 1 and 15 becomes 10.
    if (returnSize <= 0) {
      returnSize = 1;
    } else if (returnSize >= 10) {
      returnSize = 10;
    }

    List<ElogMsgDecorator> list = new ArrayList<>();
    for (int i = 0; i < returnSize; i++) { //最多返回returnSize条(1~10)
      ElogMsgDecorator poll = this.priorityQueue.poll();
      if (poll == null) {
        break;
      }
      list.add(poll);
    }
    this.priorityQueue.clear();   //告警之后，重新清空数据,准备下一次统计

    return list;
  }


  // 实时触发告警类型
  private boolean isRealTimeTrigger() {
    return "REAL_TIME".equals(alarmRule.getAlarmType());
  }


  public int countWindowLog() {
    return this.priorityQueue.size();
  }

  public long[] getCurrentWindowDuration() {
    return new long[]{startTime, endTime};
  }

}

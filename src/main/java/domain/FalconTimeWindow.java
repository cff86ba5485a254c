/*
 * Buffers metric samples for one alarm strategy and decides whether the strategy fires. Samples
 * enter through addMetrics into a list ordered by ascending timestamp. isTriggerAlarm takes the
 * last N entries, where N is the strategy's trigger count, and judge applies the strategy's
 * function (all, max, min, sum or avg). compare then checks the result against the strategy's
 * right value with its operator. An unknown function type or operator logs an error and yields no
 * alarm.
 */
package domain;

import com.garmevel.elog.common.entity.FalconAlarmStrategy;
import com.garmevel.elog.common.entity.FalconMetricValue;
import com.garmevel.elog.common.util.SortedList;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EqualsAndHashCode
@ToString
public class FalconTimeWindow implements Serializable {

  private static final Logger log = LoggerFactory.getLogger(FalconTimeWindow.class);

  @Getter
  @Setter
  private FalconAlarmStrategy falconAlarmStrategy;
  @Getter
  @Setter
  private long startTime;
  @Getter
  @Setter
  private long endTime;
  /**
   * Timestamps are parsed from strings on every comparison, so a non-numeric timestamp throws
   * NumberFormatException. The comparator never returns 0, so equal timestamps are ordered rather
   * than treated as equal.
   */
  @Getter
  @Setter
  private SortedList<FalconMetricValue> list = new SortedList<>((o1, o2) -> {
    // 按timestamp升序
    if (Long.parseLong(o1.getTimestamp()) >
        Long.parseLong(o2.getTimestamp())) {
      return 1;
    }
    return -1;
  });


  public FalconTimeWindow() {
  }

  public FalconTimeWindow(FalconAlarmStrategy falconAlarmStrategy) {
    this.falconAlarmStrategy = falconAlarmStrategy;
  }

  public void addMetrics(FalconMetricValue value) {
    list.add(value);
  }

  public boolean isTriggerAlarm() {

    int triggerCountVal = falconAlarmStrategy.getTriggerFuncCountVal();
    // With fewer samples than the trigger count nothing fires; with a count of 3 and a size of 5
    // it takes subList(2, 5), the three tail entries.
    if (list.size() < triggerCountVal) {
      return false;
    }
    List<FalconMetricValue> falconMetricValues =
        list.subList(list.size() - triggerCountVal, list.size());


    return judge(falconMetricValues);


  }

  private boolean judge(List<FalconMetricValue> recentVal) {

    //all(#3) 最近3个周期内所有值都满足条件
    //max(#3) 最近3个周期内的最大值满足条件
    //min(#3) 最近3个周期内的最小值满足条件
    //sum(#3) 最近3个周期内的和满足条件
    //avg(#3) 最近3个周期内的平均值满足条件
    switch (falconAlarmStrategy.getTriggerFunType()) {
      case "all":
        return judgeAll(recentVal);
      case "max":
        return judgeMax(recentVal);
      case "min":
        return judgeMin(recentVal);
      case "sum":
        return judgeSum(recentVal);
      case "avg":
        return judgeAvg(recentVal);
      default:
        log.error("TriggerFunType is wrong");
        return false;
    }

  }

  /**
   * An empty list gives 0/0 = NaN, and every comparison with NaN is false; values 2, 4 and 6
   * average to 4, which passes > 3.
   */
  private boolean judgeAvg(List<FalconMetricValue> recentVal) {
    double avg = 0;
    for (FalconMetricValue value : recentVal) {
      avg += Double.parseDouble(value.getValue());
    }
    avg = avg / recentVal.size();
    return compare(avg, Double.parseDouble(falconAlarmStrategy.getRightValue()),
        falconAlarmStrategy.getOp());
  }

  private boolean judgeSum(List<FalconMetricValue> recentVal) {
    double sum = 0;
    for (FalconMetricValue value : recentVal) {
      sum += Double.parseDouble(value.getValue());
    }
    return compare(sum, Double.parseDouble(falconAlarmStrategy.getRightValue()),
        falconAlarmStrategy.getOp());
  }

  /**
   * The minimum starts from the first element, so the list must be non-empty, which holds whenever
   * the trigger count is at least 1.
   */
  private boolean judgeMin(List<FalconMetricValue> recentVal) {
    double min = Double.parseDouble(recentVal.get(0).getValue());
    for (FalconMetricValue value : recentVal) {
      min = min > Double.parseDouble(value.getValue()) ? Double.parseDouble(value.getValue())
          : min;
    }

    return compare(min, Double.parseDouble(falconAlarmStrategy.getRightValue()),
        falconAlarmStrategy.getOp());
  }

  private boolean judgeMax(List<FalconMetricValue> recentVal) {
    double max = Double.parseDouble(recentVal.get(0).getValue());
    for (FalconMetricValue value : recentVal) {
      max = max < Double.parseDouble(value.getValue()) ? Double.parseDouble(value.getValue())
          : max;
    }

    return compare(max, Double.parseDouble(falconAlarmStrategy.getRightValue()),
        falconAlarmStrategy.getOp());
  }

  /**
   * Returns false at the first sample that fails the comparison; an empty list yields true.
   */
  private boolean judgeAll(List<FalconMetricValue> recentVal) {
    for (FalconMetricValue value : recentVal) {

      if (!compare(Double.parseDouble(value.getValue()),
          Double.parseDouble(falconAlarmStrategy.getRightValue()), falconAlarmStrategy.getOp())) {
        return false;
      }
    }

    return true;
  }

  /**
   * The = case uses exact double equality, so 0.1 + 0.2 will not equal 0.3.
   */
  private boolean compare(double v1, double v2, String op) {
    switch (op) {
      case ">":
        return v1 > v2;
      case ">=":
        return v1 >= v2;
      case "<":
        return v1 < v2;
      case "<=":
        return v1 <= v2;
      case "=":
        return v1 == v2;
      default:
        log.error("illegal op,[{}]", op);
        return false;

    }
  }
}

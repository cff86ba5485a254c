/*
 * Serializable holder that pairs a Falcon metric value with a Falcon alarm strategy and derives a
 * string key from the two.
 */
package domain.dto;

import com.garmevel.elog.common.entity.FalconAlarmStrategy;
import com.garmevel.elog.common.entity.FalconMetricValue;
import lombok.Data;

import java.io.Serializable;

@Data
public class FalconAlarmMessageBean implements Serializable {
    private FalconMetricValue metricValue;
    private FalconAlarmStrategy falconAlarmStrategy;

    public FalconAlarmMessageBean(FalconMetricValue metricValue, FalconAlarmStrategy falconAlarmStrategy){
        this.metricValue = metricValue;
        this.falconAlarmStrategy = falconAlarmStrategy;
    }
    public FalconAlarmMessageBean(){}
    /**
     * Joins the endpoint and the strategy id with a hyphen, e.g. endpoint host1 and id 7 give
     * host1-7; throws NullPointerException if either field is unset, as after the no-arg
     * constructor.
     */
    public String getShuffleKey(){
        return metricValue.getEndpoint() + "-" + falconAlarmStrategy.getId();
    }
}

/*
 * Serializable Lombok data holder that carries an alarm rule together with an integer log count.
 */
package domain.dto;

import com.garmevel.elog.common.entity.AlarmRule;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString
@EqualsAndHashCode
public class TimeWindowMonitorMsgBean implements Serializable {
    private int logSize;
    private AlarmRule alarmRule;
}

/*
 * Serializable Lombok data holder pairing an alarm rule with a map of string log fields.
 */
package domain.dto;

import com.garmevel.elog.common.entity.AlarmRule;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.HashMap;

@Data
@ToString
@EqualsAndHashCode
public class AlarmMessageBean implements Serializable {
    private AlarmRule alarmRule;
    private HashMap<String, String> logMessage;
}

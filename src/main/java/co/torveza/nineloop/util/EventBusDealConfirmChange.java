/*
 * Event naming one deal by its id. Lombok adds a setter, equals, hashCode and toString, and skips
 * the getter because it is written out.
 */
package co.torveza.nineloop.util;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class EventBusDealConfirmChange {
    Integer dealUid;

    public EventBusDealConfirmChange(Integer dealUid) {
        this.dealUid = dealUid;
    }

    public Integer getDealUid() {
        return dealUid;
    }
}

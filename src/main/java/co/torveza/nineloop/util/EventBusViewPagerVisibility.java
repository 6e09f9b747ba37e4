/*
 * Event carrying one int visibility value. Lombok adds a setter, equals, hashCode and toString,
 * and skips the getter because it is written out.
 */
package co.torveza.nineloop.util;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class EventBusViewPagerVisibility {
    int visibility;

    public EventBusViewPagerVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getVisibility() {
        return visibility;
    }
}

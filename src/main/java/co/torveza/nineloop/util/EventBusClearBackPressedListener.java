/*
 * Event carrying a view pager index and a count. Lombok generates the accessors, both
 * constructors, equals, hashCode and toString.
 */
package co.torveza.nineloop.util;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class EventBusClearBackPressedListener {
    int viewPagerNum;
    /**
     * clearCount is an Integer, so unlike the int index it may be null.
     */
    Integer clearCount;
}

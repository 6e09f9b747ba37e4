/*
 * An empty event class whose type alone is the message; it carries no data.
 */
package co.torveza.nineloop.util;

public class EventBusAddNewGroup {
}

package org.greenrobot.eventbus;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The app's event bus: an EventBus that can also tell how many subscriptions an event type has.
 */
public class CustomEventBus extends EventBus {
    private static volatile CustomEventBus defaultInstance;

    public static CustomEventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (CustomEventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new CustomEventBus();
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Subscriptions registered for exactly this event type; null when they can't be read.
     */
    public synchronized Integer countSubscriberForEvent(Class<?> eventType) {
        try {
            Field field = EventBus.class.getDeclaredField("subscriptionsByEventType");
            field.setAccessible(true);
            List<?> subscriptions = ((Map<Class<?>, List<?>>) field.get(this)).get(eventType);
            return subscriptions == null ? 0 : subscriptions.size();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

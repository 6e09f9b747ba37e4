/*
 * Event that carries a callback object. The receiver either calls success or sets the fail flag on
 * the Listener, and whoever holds that Listener can read isFail afterwards.
 */
package co.torveza.nineloop.util;

public class EventBusSwitchGroupCheck {
    private final Listener listener;

    public Listener getListener() {
        return listener;
    }

    public abstract static class Listener {
        /**
         * The flag stays false until setFail is called.
         */
        private boolean fail;

        public abstract void success();

        public void setFail(boolean fail) {
            this.fail = fail;
        }

        public boolean isFail() {
            return fail;
        }
    }

    public EventBusSwitchGroupCheck(final Listener listener) {
        this.listener = listener;
    }
}

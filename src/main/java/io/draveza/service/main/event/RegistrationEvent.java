package io.draveza.service.main.event;

/**
 * A scroll view to track, under the name of the screen it belongs to.
 */
public class RegistrationEvent {
    private final Object view;
    private final String name;

    public RegistrationEvent(Object view, String name) {
        this.view = view;
        this.name = name;
    }

    public Object getView() {
        return view;
    }

    public String getName() {
        return name;
    }
}

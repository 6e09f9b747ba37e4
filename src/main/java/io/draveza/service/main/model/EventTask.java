/*
 * Bundles one queued item: a type code plus whichever of payload, event with optional object, or
 * message its constructor set. write serializes it as one object, always with the field t, then
 * each non-null part under its own key. The event constructors take the type from the Event, so a
 * tap task has type 8192.
 */
package io.draveza.service.main.model;

import io.draveza.serializer.core.stream.OutputWriter;
import io.draveza.service.main.data.Event;
import io.draveza.service.main.model.payload.Payload;
import io.draveza.service.main.model.payload.PayloadWriter;

import java.io.IOException;

/**
 * One item for the collector: a typed payload, a touch event (with the object it touched), or an
 * SDK message.
 */
public class EventTask {
    private final int type;
    private Payload payload;
    private Event event;
    private ObjectInfo objectInfo;
    private ErrorMessage message;

    public EventTask(int type, Payload payload) {
        this.type = type;
        this.payload = payload;
    }

    public EventTask(Event event) {
        this.type = event.getType();
        this.event = event;
    }

    public EventTask(ObjectInfo objectInfo, Event event) {
        // Delegates first, so the type and event come from the Event before the object is
        // attached.
        this(event);
        this.objectInfo = objectInfo;
    }

    public EventTask(int type, ErrorMessage message) {
        this.type = type;
        this.message = message;
    }

    public void write(OutputWriter out) throws IOException {
        out.beginObject();
        out.writeIntField("t", type);
        if (payload != null) {
            out.writeFieldName("payload");
            // The payload is written through PayloadWriter after its field name, while the other
            // parts go through writeObjectField.
            new PayloadWriter().write(payload, out, true);
        }
        if (event != null) {
            out.writeObjectField("event", event);
        }
        if (objectInfo != null) {
            out.writeObjectField("object", objectInfo);
        }
        if (message != null) {
            out.writeObjectField("message", message);
        }
        out.endObject();
    }
}

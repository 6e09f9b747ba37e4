package io.draveza.serializer;

import io.draveza.serializer.core.stream.OutputWriter;

import java.io.IOException;

/**
 * Writes one kind of object as JSON. With inLine the serializer opens and closes the object
 * itself; otherwise it writes fields into an object the caller has opened.
 */
public abstract class ObjectSerializer<T> {
    public abstract void write(T value, OutputWriter out, boolean inLine) throws IOException;
}

/*
 * Each call goes to one Gson JsonWriter over the given Writer. Callers must keep JsonWriter's
 * order: a name before each value inside an object, and balanced begin and end calls. flush pushes
 * buffered output through to the Writer.
 */
package io.draveza.serializer.core.stream;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * A streaming JSON writer over Gson's JsonWriter.
 */
public class OutputWriter {
    /**
     * One Gson instance is shared by every writer for writeObjectField. Gson instances can be used
     * from several threads.
     */
    private static final Gson GSON = new Gson();
    private final JsonWriter writer;

    public OutputWriter(Writer out) {
        writer = new JsonWriter(out);
    }

    public void beginObject() throws IOException {
        writer.beginObject();
    }

    public void endObject() throws IOException {
        writer.endObject();
    }

    public void beginArray() throws IOException {
        writer.beginArray();
    }

    public void endArray() throws IOException {
        writer.endArray();
    }

    public void writeFieldName(String name) throws IOException {
        writer.name(name);
    }

    public void writeInt(int value) throws IOException {
        writer.value(value);
    }

    public void writeIntField(String name, int value) throws IOException {
        // Writes name and value in one call. For example, writeIntField("n", 3) adds "n":3 to the
        // open object.
        writer.name(name).value(value);
    }

    public void writeStringField(String name, String value) throws IOException {
        writer.name(name).value(value);
    }

    /** Writes any object as Gson maps it. */
    public void writeObjectField(String name, Object value) throws IOException {
        writer.name(name);
        // The value must be non-null, because its runtime class is read. Passing that class makes
        // Gson write a subclass's own fields as well.
        GSON.toJson(value, value.getClass(), writer);
    }

    public void flush() throws IOException {
        writer.flush();
    }
}

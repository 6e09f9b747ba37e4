/*
 * Writes a Payload under short keys, m for type, c for tag and p for the points array, leaving out
 * null fields. With inLine true the fields get their own object; otherwise no object is opened or
 * closed here.
 */
package io.draveza.service.main.model.payload;

import io.draveza.serializer.ObjectSerializer;
import io.draveza.serializer.core.stream.OutputWriter;

import java.io.IOException;

public final class PayloadWriter extends ObjectSerializer<Payload> {

    public void reset() {

    }

    @Override
    public void write(Payload value, OutputWriter out, boolean inLine) throws IOException{
        if(inLine) out.beginObject();
        if(value.type != null) out.writeIntField("m", value.type);
        if(value.getTag() != null)out.writeStringField("c", value.getTag());
        if(value.getPoints() != null) {
            out.writeFieldName("p");
            out.beginArray();
            for (int point : value.getPoints())
                out.writeInt(point);
            out.endArray();
        }
        if(inLine) out.endObject();
    }
}

/* Stand-in for the host's XContentBuilder: writes JSON through a Jackson generator into memory. */
package org.easysearch.common.xcontent;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;

public final class XContentBuilder implements Closeable {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final JsonGenerator generator;

    XContentBuilder() throws IOException {
        // The mapper's factory gives the generator a codec, so plain values and beans can be written.
        this.generator = XContentHelper.JSON.getFactory().createGenerator(out);
    }

    public XContentBuilder startObject() throws IOException {
        generator.writeStartObject();
        return this;
    }

    public XContentBuilder startObject(final String name) throws IOException {
        generator.writeFieldName(name);
        return startObject();
    }

    public XContentBuilder endObject() throws IOException {
        generator.writeEndObject();
        return this;
    }

    public XContentBuilder startArray() throws IOException {
        generator.writeStartArray();
        return this;
    }

    public XContentBuilder startArray(final String name) throws IOException {
        generator.writeFieldName(name);
        return startArray();
    }

    public XContentBuilder endArray() throws IOException {
        generator.writeEndArray();
        return this;
    }

    /** One method for every value type: value(Object) tells them apart. */
    public XContentBuilder field(final String name, final Object value) throws IOException {
        generator.writeFieldName(name);
        return value(value);
    }

    public XContentBuilder timeField(final String name, final Object time) throws IOException {
        return field(name, time instanceof Long ? Instant.ofEpochMilli((Long) time) : time);
    }

    public XContentBuilder value(final Object value) throws IOException {
        if (value instanceof ToXContent) {
            ((ToXContent) value).toXContent(this, ToXContent.EMPTY_PARAMS);
        } else if (value instanceof Map) {
            map((Map<?, ?>) value);
        } else if (value instanceof Iterable) {
            generator.writeStartArray();
            for (Object item : (Iterable<?>) value) {
                value(item);
            }
            generator.writeEndArray();
        } else if (value instanceof Object[]) {
            value(Arrays.asList((Object[]) value));
        } else if (value instanceof ZonedDateTime) {
            generator.writeString(DateTimeFormatter.ISO_INSTANT.format((ZonedDateTime) value));
        } else if (value instanceof Instant) {
            generator.writeString(DateTimeFormatter.ISO_INSTANT.format((Instant) value));
        } else if (value instanceof Date) {
            generator.writeString(DateTimeFormatter.ISO_INSTANT.format(((Date) value).toInstant()));
        } else {
            // Any type not matched above goes to Jackson, which writes beans and other objects;
            // the host's builder accepts only the types it knows and throws
            // IllegalArgumentException for the rest.
            generator.writeObject(value);
        }
        return this;
    }

    public XContentBuilder map(final Map<?, ?> map) throws IOException {
        generator.writeStartObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            field(String.valueOf(entry.getKey()), entry.getValue());
        }
        generator.writeEndObject();
        return this;
    }

    /** Where the JSON goes; complete once the builder is closed. */
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void close() {
        try {
            // Jackson closes any object or array still open here without complaint; the host's
            // builder fails with "Unclosed object or array found" instead.
            generator.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

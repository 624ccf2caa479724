/*
 * Gson serializer and deserializer pair for LocalDateTime, turning the value into a JSON string
 * and back.
 */
package su.veltatec.mis.plugins.common.service.dto;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * ISO form, written as yyyy-MM-dd'T'HH:mm:ss; Gson passes nulls through without calling it.
 */
public class LocalDateTimeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {
    @Override
    public JsonElement serialize(LocalDateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // Fractions of a second are written only when nonzero, as in 10:00:00.5.
        return new JsonPrimitive(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(src));
    }

    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Parsing also accepts a time part without seconds, such as T10:00; any other form throws
        // DateTimeParseException.
        return LocalDateTime.parse(json.getAsString());
    }
}

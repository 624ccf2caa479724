/*
 * Gson serializer and deserializer pair for LocalTime, turning the value into a JSON string and
 * back.
 */
package su.veltatec.mis.plugins.common.service.dto;

import java.lang.reflect.Type;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * ISO form, written as HH:mm:ss; Gson passes nulls through without calling it.
 */
public class LocalTimeAdapter implements JsonSerializer<LocalTime>, JsonDeserializer<LocalTime> {
    @Override
    public JsonElement serialize(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {
        // Seconds are always written, so 10:00 becomes 10:00:00; a fraction of a second appears
        // only when nonzero.
        return new JsonPrimitive(DateTimeFormatter.ISO_LOCAL_TIME.format(src));
    }

    @Override
    public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Parsing accepts 10:00 without seconds; a malformed string throws DateTimeParseException.
        return LocalTime.parse(json.getAsString());
    }
}

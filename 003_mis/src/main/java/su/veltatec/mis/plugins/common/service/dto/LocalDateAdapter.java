/*
 * Gson serializer and deserializer pair for LocalDate. serialize writes the date as a JSON string,
 * and deserialize parses that string back.
 */
package su.veltatec.mis.plugins.common.service.dto;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * ISO form, written as yyyy-MM-dd; Gson passes nulls through without calling it.
 */
public class LocalDateAdapter implements JsonSerializer<LocalDate>, JsonDeserializer<LocalDate> {
    @Override
    public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(DateTimeFormatter.ISO_LOCAL_DATE.format(src));
    }

    @Override
    public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A string that is not an ISO date makes LocalDate.parse throw DateTimeParseException,
        // which aborts reading the JSON.
        return LocalDate.parse(json.getAsString());
    }
}

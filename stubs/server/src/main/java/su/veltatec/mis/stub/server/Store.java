// Stand-in for the MIS server (not part of the program): the in-memory store every area shares.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Collections of JsonObjects by name (the keys of seed.json), whose fields are the client's DTO
 * field names plus link fields such as orgId or staffId. Requests run one at a time on the
 * server's single dispatcher thread, so there is no locking.
 */
public class Store {
    private final Map<String, List<JsonObject>> data = new LinkedHashMap<>();

    Store(JsonObject seed) {
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            for (JsonElement o : e.getValue().getAsJsonArray()) {
                all(e.getKey()).add(o.getAsJsonObject());
            }
        }
    }

    /** The live list of a collection (created empty when unknown). */
    public List<JsonObject> all(String coll) {
        return data.computeIfAbsent(coll, k -> new ArrayList<>());
    }

    public List<JsonObject> find(String coll, Predicate<JsonObject> p) {
        return all(coll).stream().filter(p).collect(Collectors.toList());
    }

    /** The object with that id, or null. */
    public JsonObject get(String coll, Long id) {
        return id == null ? null : all(coll).stream().filter(o -> id.equals(lng(o, "id"))).findFirst().orElse(null);
    }

    /** Stores the object under a new id (highest id of the collection + 1), sets its "id" and returns it. */
    public long add(String coll, JsonObject o) {
        long id = all(coll).stream().map(x -> lng(x, "id")).filter(x -> x != null).max(Long::compare).orElse(0L) + 1;
        o.addProperty("id", id);
        all(coll).add(o);
        return id;
    }

    public boolean remove(String coll, long id) {
        return all(coll).removeIf(o -> Long.valueOf(id).equals(lng(o, "id")));
    }

    /** A string field, or null when absent or JSON null. */
    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A numeric field, or null when absent or JSON null. */
    public static Long lng(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }

    /** The numbers of an array field (e.g. permissionIds); empty when absent. */
    public static List<Long> ids(JsonObject o, String key) {
        List<Long> r = new ArrayList<>();
        if (o != null && o.has(key)) {
            o.getAsJsonArray(key).forEach(e -> r.add(e.getAsLong()));
        }
        return r;
    }

    /** A copy holding only the given fields (the shape of one client DTO); null for null. */
    public static JsonObject pick(JsonObject o, String... keys) {
        if (o == null) {
            return null;
        }
        JsonObject r = new JsonObject();
        for (String k : keys) {
            if (o.has(k)) {
                r.add(k, o.get(k).deepCopy());
            }
        }
        return r;
    }
}

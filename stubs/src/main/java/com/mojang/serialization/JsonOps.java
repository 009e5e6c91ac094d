// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps (library class; not the real source).
package com.mojang.serialization;

import com.google.gson.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** DynamicOps over gson's JSON tree. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override public DataResult<Number> getNumberValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        if (e instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + e);
    }
    /**
     * This stub refuses a JSON number, while DataFixerUpper's JsonOps also reads a number as its
     * string form.
     */
    @Override public DataResult<String> getStringValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + e);
    }
    @Override public DataResult<Boolean> getBooleanValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        if (e instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + e);
    }
    @Override public DataResult<List<JsonElement>> getList(JsonElement e) {
        if (!(e instanceof JsonArray a)) return DataResult.error(() -> "Not a json array: " + e);
        List<JsonElement> out = new ArrayList<>();
        a.forEach(out::add);
        return DataResult.success(out);
    }
    @Override public DataResult<Map<String, JsonElement>> getMap(JsonElement e) {
        if (!(e instanceof JsonObject o)) return DataResult.error(() -> "Not a JSON object: " + e);
        Map<String, JsonElement> out = new LinkedHashMap<>();
        o.entrySet().forEach(en -> out.put(en.getKey(), en.getValue()));
        return DataResult.success(out);
    }
    @Override public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }
    @Override public JsonElement createString(String s) { return new JsonPrimitive(s); }
    @Override public JsonElement createBoolean(boolean b) { return new JsonPrimitive(b); }
    @Override public JsonElement createList(List<JsonElement> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }
    @Override public JsonElement createMap(Map<String, JsonElement> map) {
        JsonObject o = new JsonObject();
        map.forEach(o::add);
        return o;
    }
}

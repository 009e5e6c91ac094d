// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps (library interface; not the real source).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** Reads and builds values of one data format (JSON here). */
public interface DynamicOps<T> {
    T empty();
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<List<T>> getList(T input);
    /** The entries of an object, in order. */
    DataResult<Map<String, T>> getMap(T input);
    T createNumeric(Number n);
    T createString(String s);
    T createBoolean(boolean b);
    T createList(List<T> list);
    T createMap(Map<String, T> map);
}

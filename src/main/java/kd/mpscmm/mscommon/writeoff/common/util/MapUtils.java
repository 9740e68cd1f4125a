/*
 * Static helpers for maps whose values are collections or maps. Get-or-create lookups store and
 * return a new empty collection under a missing key. Merge methods append lists or join sets from
 * a source into a target. Targets are changed in place. The add and addSet overloads that take
 * whole source maps pass each entry to their single-key overloads, and mapMerge builds on
 * mapGetListValue.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapUtils {
    /**
     * Creates the inner map for the route key when it is absent, then appends each parameter list
     * under its key, keeping duplicates.
     */
    public static <D, S, P> void add(Map<D, Map<S, List<P>>> tgtSqlMap, D dbRouteKey, Map<S, List<P>> param) {
        Map<S, List<P>> dbSql = tgtSqlMap.get(dbRouteKey);
        if (dbSql == null) {
            dbSql = new HashMap<>(4);
            tgtSqlMap.put(dbRouteKey, dbSql);
        }
        for (Map.Entry<S, List<P>> backWriteBill : param.entrySet()) {
            List<P> list = dbSql.get(backWriteBill.getKey());
            if (list == null) {
                list = new ArrayList<>();
                dbSql.put(backWriteBill.getKey(), list);
            }
            list.addAll(backWriteBill.getValue());
        }
    }

    /**
     * A null or empty source does nothing; otherwise each outer entry is merged by the single-key
     * add.
     */
    public static <D, S, P> void add(Map<D, Map<S, List<P>>> tgtSqlMap,   Map<D, Map<S, List<P>>> src) {
        if (isEmpty(src)) {
            return;
        }

        for (Map.Entry<D, Map<S, List<P>>> mapEntry : src.entrySet()) {
            add(tgtSqlMap, mapEntry.getKey(), mapEntry.getValue());
        }
    }

    /**
     * A null or empty source does nothing; otherwise each source set is joined into the target set
     * under the same key.
     */
    public static <D, S> void addSet(Map<D, Set<S>> tagSqlMap,   Map<D, Set<S>> srcSqlMap) {
        if (isEmpty(srcSqlMap)) {
            return;
        }

        for (Map.Entry<D, Set<S>> mapEntry : srcSqlMap.entrySet()) {
            addSet(tagSqlMap, mapEntry.getKey(), mapEntry.getValue());
        }
    }

    /**
     * Creates the target set on first use; an element that is already there is kept once.
     */
    public static <D, S> void addSet(Map<D, Set<S>> tgtSqlMap, D dbRouteKey, Set<S> param) {
        Set<S> dbSql = tgtSqlMap.get(dbRouteKey);
        if (dbSql == null) {
            dbSql = new HashSet<>(4);
            tgtSqlMap.put(dbRouteKey, dbSql);
        }
        dbSql.addAll(param);
    }

    /**
     * For a missing key a new HashSet is stored and returned, so adding to the result also changes
     * the map.
     */
    public static <T, A> Set<T> mapGetSetValue(Map<A, Set<T>> map, A key) {
        Set<T> value = map.get(key);
        if (value == null) {
            value = new HashSet<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Like mapGetSetValue but with a LinkedHashSet, so insertion order is kept.
     */
    public static <T, A> Set<T> mapGetLinkedSetValue(Map<A, Set<T>> map, A key) {
        Set<T> value = map.get(key);
        if (value == null) {
            value = new LinkedHashSet<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * For a missing key a new ArrayList is stored and returned.
     */
    public static <T, A> List<T> mapGetListValue(Map<A, List<T>> map, A key) {
        List<T> value = map.get(key);
        if (value == null) {
            value = new ArrayList<>(16);
            map.put(key, value);
        }
        return value;
    }

    public static <A, K, V> Map<K, V> mapGetMapValue(Map<A, Map<K, V>> map, A key) {
        Map<K, V> value = map.get(key);
        if (value == null) {
            value = new HashMap<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Like mapGetMapValue but with a LinkedHashMap, so insertion order is kept.
     */
    public static <A, K, V> Map<K, V> mapGetLinkedMapValue(Map<A, Map<K, V>> map, A key) {
        Map<K, V> value = map.get(key);
        if (value == null) {
            value = new LinkedHashMap<>(16);
            map.put(key, value);
        }
        return value;
    }

    /**
     * Appends every mergeMap list to srcMap's list under the same key and returns srcMap itself.
     */
    public static <A, V> Map<A, List<V>> mapMerge(Map<A, List<V>> srcMap, Map<A, List<V>> mergeMap) {
        for (Map.Entry<A, List<V>> mergeMapEntry : mergeMap.entrySet()) {
            mapGetListValue(srcMap, mergeMapEntry.getKey()).addAll(mergeMapEntry.getValue());
        }
        return srcMap;
    }

    /**
     * Null counts as empty.
     */
    public static <K, V> boolean isEmpty(Map<K, V> Mmap) {
        return org.apache.commons.collections.MapUtils.isEmpty(Mmap);
    }
}

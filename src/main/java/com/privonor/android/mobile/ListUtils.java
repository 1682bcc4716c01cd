/*
 * Copies into a fresh ArrayList before adding, so the inputs may be unmodifiable lists, such as
 * the Collections.emptyList that PagedFetcher passes.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Both calls return new lists and leave their arguments as they are.
 */
final class ListUtils {
    public static <T> List<T> append(List<T> list, T value) {
        final List<T> out = new ArrayList<>(list);
        out.add(value);
        return out;
    }

    public static <T> List<T> concat(List<T> lhs, List<T> rhs) {
        final List<T> out = new ArrayList<>(lhs);
        out.addAll(rhs);
        return out;
    }
}

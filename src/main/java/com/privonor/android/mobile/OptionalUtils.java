/*
 * Small Optional helpers: building one on a condition, testing a present value, and folding to
 * either branch. Each supplier or function runs only on the side it serves, and of also gives
 * empty when ctor returns null.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

final class OptionalUtils {
    public static <T> Optional<T> of(boolean cond, Supplier<? extends T> ctor) {
        return cond ? Optional.ofNullable(ctor.get()) : Optional.empty();
    }

    public static <T> boolean contains(Optional<T> value, Function<? super T, Boolean> fn) {
        return value.isPresent() && fn.apply(value.get());
    }

    public static <T, U> U fold(Optional<T> value, Function<? super T, ? extends U> fnSome, Supplier<? extends U> fnNone) {
        return value.isPresent() ? fnSome.apply(value.get()) : fnNone.get();
    }
}

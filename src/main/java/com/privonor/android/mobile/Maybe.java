/*
 * Represents an optional value: a present Maybe wraps any object, including null when built with
 * of, while every absent Maybe is one shared sentinel instance. Presence is decided by identity
 * with that sentinel, so the transforming, folding and conversion methods all branch on isSome and
 * run their callbacks only for a present value. ofNullable, map, zip and when turn a null into
 * none, whereas of keeps null as a present value.
 */
package com.privonor.android.mobile;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * An alternative {@link java.util.Optional} implementation.
 */
final class Maybe<T> {
    /**
     * For a present Maybe this is the wrapped value, possibly null; for the sentinel it is a
     * private Object that no other instance holds.
     */
    private final Object value;

    private Maybe(Object value) {
        this.value = value;
    }

    public static <T> Maybe<T> flatten(Maybe<Maybe<T>> m) {
        return m.flatMap( x -> x );
    }

    public static <T> Maybe<T> fromOptional(Optional<T> opt) {
        return (opt.isPresent()) ? Maybe.of(opt.get()) : Maybe.none();
    }

    public static <T> Maybe<T> none() {
        // Every call returns the same holder instance, which is what lets isNone compare by
        // identity.
        return (Maybe<T>) NoneInstanceHolder.INSTANCE;
    }

    public static <T> Maybe<T> of(T value) {
        // Null is not rejected: of(null) is present and get returns null, unlike ofNullable(null),
        // which is none.
        return new Maybe<T>(value);
    }

    public static <T> Maybe<T> ofNullable(T value) {
        return (value == null) ? Maybe.none() : Maybe.of(value);
    }

    public static <T> Maybe<T> when(boolean cond, Supplier<? extends T> ctor) {
        return cond ? ofNullable(ctor.get()) : none();
    }

    @SuppressWarnings("unchecked")
    public static <T> Maybe<T> whenFlat(boolean cond, Supplier<? extends Maybe<? extends T>> ctor) {
        // A supplier that returns null throws NullPointerException instead of counting as none.
        return cond ? (Maybe<T>) Objects.requireNonNull(ctor.get()) : none();
    }

    public boolean contains(Function<T, Boolean> fn) {
        return isSome() && fn.apply(get());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Maybe)) return false;
        // Two nones are the same instance and return above; a none never equals a present Maybe
        // because its private Object equals only itself, while present values compare with
        // Objects.equals, so of(null) equals of(null).
        return Objects.equals( this.value , ((Maybe<?>)obj).value );
    }

    public Maybe<T> filter(Function<T, Boolean> fn) {
        return ( isSome() && fn.apply(get()) ) ? this : none();
    }

    @SuppressWarnings("unchecked")
    public <U> Maybe<U> flatMap(Function<? super T, ? extends Maybe<? extends U>> fn) {
        // The function must return a Maybe, never null; returning none() is the way to signal
        // absence.
        return isSome() ? (Maybe<U>) Objects.requireNonNull(fn.apply(get())) : none();
    }

    public <U> U fold(Function<T, ? extends U> fnL, Supplier<? extends U> fnR) {
        return isSome() ? fnL.apply(get()) : fnR.get();
    }

    @SuppressWarnings("unchecked")
    public T get() {
        // No presence check is made here; callers test isSome first or use getOrThrow, which fails
        // with IllegalStateException.
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public T getOrThrow() throws IllegalStateException {
        if (isNone()) {
            throw new IllegalStateException("Maybe is none");
        }
        return (T) value;
    }

    @Override
    public int hashCode() {
        // none hashes to 0, as does of(null); that is consistent with equals, since those two are
        // not equal but may share a hash.
        return isSome() ? Objects.hashCode(value) : 0;
    }

    public void ifNone(Runnable fn) {
        if (isNone()) {
            fn.run();
        }
    }

    public void ifSome(Consumer<? super T> fn) {
        if (isSome()) {
            fn.accept(get());
        }
    }

    public boolean isNone() {
        return this == NoneInstanceHolder.INSTANCE;
    }

    public boolean isSome() {
        return !isNone();
    }

    public <U> Maybe<U> map(Function<? super T, ? extends U> fn) {
        // A null result becomes none, e.g. of("a").map(s -> null).isNone() is true.
        return isSome() ? ofNullable(fn.apply(get())) : none();
    }

    public Maybe<T> or(Supplier<? extends Maybe<? extends T>> fn) {
        if (isSome()) {
            return this;
        }
        //noinspection unchecked
        return ((Maybe<T>) Objects.requireNonNull(fn.get()));
    }

    public T orElse(T other) {
        return isSome() ? get() : other;
    }

    public T orElseGet(Supplier<? extends T> fn) {
        return isSome() ? get() : fn.get();
    }

    public Stream<T> stream() {
        return isSome() ? Stream.of(get()) : Stream.empty();
    }

    public <A> Either<A, T> toEither(Supplier<A> fn) {
        return isSome() ? Either.right(get()) : Either.left(fn.get());
    }

    public Optional<T> toOptional() {
        // ofNullable makes a present null value an empty Optional, so of(null).toOptional() is
        // empty.
        return isSome() ? Optional.ofNullable(get()) : Optional.empty();
    }

    @Override
    public String toString() {
        return isSome() ? "Maybe.some("+value+")" : "Maybe.none()";
    }

    public void voidFold(Consumer<? super T> fnL, Runnable fnR) {
        if (isSome()) {
            fnL.accept(get());
        } else {
            fnR.run();
        }
    }

    /// the specified function is applied on get() of this and arg
    public <U, K> Maybe<K> zip(Maybe<U> arg, BiFunction<T, U, K> fn) {
        return ( isSome() && arg.isSome() ) ? ofNullable(fn.apply(get(), arg.get())) : none();
    }

    private static final class NoneInstanceHolder {
        /**
         * The holder class is initialised on the first none() call; the fresh Object makes the
         * sentinel's value unequal to any other value.
         */
        public static final Maybe<Object> INSTANCE = Maybe.of(new Object());
    }
}

/*
 * A two-sided result type used across the package for a success or an Error. A flag records which
 * side holds the value, and the factories build either side or lift an Optional or nullable value.
 * The map functions transform one side and pass the other through unchanged. getRightOr collapses
 * an Either to a plain value by turning a left into a right-typed fallback.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Holds either a left value (by convention an error) or a right value. The map calls touch only
 * their own side.
 */
final class Either<L, R> {
    private final L left;
    private final R right;
    /**
     * The flag, not the value, picks the side, so right(null) is still a right, and mapRight will
     * call its function with null.
     */
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    /**
     * leftCtor runs only for an empty Optional, so the error value is built only when it is
     * needed.
     */
    public static <L, R> Either<L, R> ofOptional(Optional<R> value, Supplier<L> leftCtor) {
        return value.isPresent() ? right(value.get()) : left(leftCtor.get());
    }

    public static <L, R> Either<L, R> ofNullable(R value, Supplier<L> leftCtor) {
        return ofOptional(Optional.ofNullable(value), leftCtor);
    }

    @SuppressWarnings("unchecked")
    public <R2> Either<L, R2> flatMapRight(Function<? super R, ? extends Either<L, ? extends R2>> fn) {
        // An Either is immutable, so a right of a subtype of R2 may be read as a right of R2.
        return isRight ? (Either<L, R2>) fn.apply(right) : left(left);
    }

    public <R2> Either<L, R2> mapRight(Function<? super R, ? extends R2> fn) {
        return isRight ? right(fn.apply(right)) : left(left);
    }

    public <L2> Either<L2, R> mapLeft(Function<? super L, ? extends L2> fn) {
        return isRight ? right(right) : left(fn.apply(left));
    }

    public <L2, R2> Either<L2, R2> mapBoth(Function<? super L, ? extends L2> fnL, Function<? super R, ? extends R2> fnR) {
        return isRight ? right(fnR.apply(right)) : left(fnL.apply(left));
    }

    public R getRightOr(Function<? super L, ? extends R> fn) {
        return isRight ? right : fn.apply(left);
    }

    @Override
    public String toString() {
        return isRight ? "Either.right(" + right + ")" : "Either.left(" + left + ")";
    }
}

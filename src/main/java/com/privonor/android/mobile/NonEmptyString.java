/*
 * Wraps a String that the factories taking a String guarantee is neither null nor empty, returning
 * an empty Optional or an Either left otherwise. The other factory and concat and join build new
 * instances from ones that already hold at least one character, so their results are non-empty
 * too.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.util.Optional;
import java.util.function.Supplier;

public final class NonEmptyString {
    private final String string;

    private NonEmptyString(String string) {
        this.string = string;
    }

    /**
     * Null and "" both yield the left side built by errCtor; errCtor is supplied for that case.
     */
    public static Either<Error, NonEmptyString> of(String value, Supplier<Error> errCtor) {
        return Either.ofOptional(Optional.ofNullable(value)
                .filter(x -> !TextUtils.isEmpty(x))
                .map(NonEmptyString::new)
            , errCtor);
    }

    public static NonEmptyString of(char chr, String str) {
        // No check is needed, since the result always starts with chr.
        return new NonEmptyString(chr + str);
    }

    public static Optional<NonEmptyString> of(String str) {
        return Optional.ofNullable(str)
                .filter(x -> !TextUtils.isEmpty(x))
                .map(NonEmptyString::new);
    }

    public NonEmptyString concat(NonEmptyString rhs) {
        return new NonEmptyString(string.concat(rhs.string));
    }

    public String getString() {
        return string;
    }

    public NonEmptyString join(NonEmptyString rhs, String delimiter) {
        // The result is non-empty because this string already is, whatever the delimiter.
        return new NonEmptyString( string.concat(delimiter).concat(rhs.string) );
    }

    @Override
    public String toString() {
        return getString();
    }
}

package utils;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An Object-typed counterpart of java.util.Optional. Empty means value is null, so a present value
 * is never null.
 */
public final class OptionalValue {
    public static final OptionalValue EMPTY = new OptionalValue();
    public final Object value;

    /**
     * Each call makes a new empty instance, separate from EMPTY. equals compares values, so any
     * two empties are equal.
     */
    public OptionalValue() {
        this.value = null;
    }

    public OptionalValue(Object value) {
        // Throws NullPointerException on null. Use ofNullable for a value that may be missing.
        Objects.requireNonNull(value);
        this.value = value;
    }

    public static OptionalValue empty() {
        return EMPTY;
    }

    public static OptionalValue of(Object value) {
        return new OptionalValue(value);
    }

    public static OptionalValue ofNullable(Object value) {
        return value == null ? empty() : of(value);
    }

    public OptionalValue filter(Predicate predicate) {
        Objects.requireNonNull(predicate);
        if (!this.isPresent()) {
            return this;
        } else {
            // A failing predicate yields the shared EMPTY, not this.
            return predicate.test(this.value) ? this : empty();
        }
    }

    public Object get() {
        if (this.value == null) {
            throw new NoSuchElementException("No value present");
        } else {
            return this.value;
        }
    }

    public void ifPresent(Consumer consumer) {
        if (this.value != null) {
            consumer.accept(this.value);
        }

    }

    public void ifPresentOrElse(Consumer consumer, Runnable emptyAction) {
        if (this.value != null) {
            consumer.accept(this.value);
        } else {
            emptyAction.run();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof OptionalValue)) {
            return false;
        } else {
            OptionalValue other = (OptionalValue)o;
            return Objects.equals(this.value, other.value);
        }
    }

    public boolean isPresent() {
        return this.value != null;
    }

    public OptionalValue map(Function mapper) {
        Objects.requireNonNull(mapper);
        // A mapper that returns null gives empty instead of throwing.
        return !this.isPresent() ? empty() : ofNullable(mapper.apply(this.value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.value);
    }

    /**
     * Returns other unchanged, including null.
     */
    public Object orElse(Object other) {
        return this.value != null ? this.value : other;
    }

    @Override
    public String toString() {
        return this.value != null ? String.format("Optional[%s]", this.value) : "Optional.empty";
    }
}

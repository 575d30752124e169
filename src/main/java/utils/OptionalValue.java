/*
 * An immutable optional holder in which a null value means empty. empty, ofNullable, filter and
 * map return the shared EMPTY instance for every empty result. runWithInstance, withInstance,
 * mapToValue and find are aliases for ifPresent, map and filter. equals and hashCode compare only
 * the wrapped value, so any two empty holders are equal, including one built with the public
 * no-argument constructor.
 */
package utils;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public final class OptionalValue<T> {
    /**
     * Raw type; empty() returns it for any T, which works because it holds no value.
     */
    public static final OptionalValue EMPTY = new OptionalValue();
    public final T value;

    public OptionalValue() {
        this.value = null;
    }

    public OptionalValue(T value) {
        // Null is rejected here, so of(null) throws NullPointerException; use ofNullable for input
        // that may be null.
        Objects.requireNonNull(value);
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> OptionalValue<T> empty() {
        return EMPTY;
    }

    public static <T> OptionalValue<T> of(T value) {
        return new OptionalValue<>(value);
    }

    public static <T> OptionalValue<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }

    public OptionalValue<T> filter(Predicate<? super T> predicate) {
        Objects.requireNonNull(predicate);
        if (!this.isPresent()) {
            return this;
        } else {
            // A failing predicate yields EMPTY, not a new instance.
            return predicate.test(this.value) ? this : empty();
        }
    }

    /**
     * Throws instead of returning null, so check isPresent or use orElse first.
     */
    public T get() {
        if (this.value == null) {
            throw new NoSuchElementException("No value present");
        } else {
            return this.value;
        }
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (this.value != null) {
            consumer.accept(this.value);
        }

    }

    public void runWithInstance(Consumer<? super T> consumer) {
        ifPresent(consumer);
    }

    public void withInstance(Consumer<? super T> consumer) {
        ifPresent(consumer);
    }

    public <U> OptionalValue<U> mapToValue(Function<? super T, ? extends U> mapper) {
        return map(mapper);
    }

    public OptionalValue<T> find(Predicate<? super T> predicate) {
        return filter(predicate);
    }

    public void ifPresentOrElse(Consumer<? super T> consumer, Runnable emptyAction) {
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

    public <U> OptionalValue<U> map(Function<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        // A mapper that returns null gives an empty result instead of throwing; mapping a present
        // "a" with s -> null yields EMPTY.
        return !this.isPresent() ? empty() : ofNullable(mapper.apply(this.value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.value);
    }

    public T orElse(T other) {
        return this.value != null ? this.value : other;
    }

    @Override
    public String toString() {
        // Uses the same text as java.util.Optional, so log output cannot tell the two apart.
        return this.value != null ? String.format("Optional[%s]", this.value) : "Optional.empty";
    }
}

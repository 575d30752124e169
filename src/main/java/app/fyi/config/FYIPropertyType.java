package app.fyi.config;

import java.util.Objects;

/**
 * A property of an FYI configuration that has bounds (a threshold, a level...): its code, which
 * the configuration messages carry, and its name as the server gives it.
 */
public class FYIPropertyType {

    private final String code;
    private final String name;

    public FYIPropertyType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Two property types are the same property when their codes match.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FYIPropertyType && Objects.equals(code, ((FYIPropertyType) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return "FYIPropertyType[code=" + code + ", name=" + name + "]";
    }
}

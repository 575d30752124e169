package feature.fyi.lib.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A kind of FYI notification that the user can turn on or off, as the server describes it: the
 * code the configuration messages carry ("TP" for trade push...), its name and its description.
 */
public final class FyiConfigType implements Serializable {

    private final String code;
    private final String name;
    private final String description;

    public FyiConfigType(String code, String name, String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String name() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The text that offers the notifications: their description.
     */
    public String text() {
        return description;
    }

    public String getText() {
        return text();
    }

    /**
     * Two types are the same kind of notification when their codes match.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FyiConfigType && Objects.equals(code, ((FyiConfigType) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return "FyiConfigType[code=" + code + ", name=" + name + "]";
    }
}

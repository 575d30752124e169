package market;

/**
 * The region of the logged-in account, as the login data name it (e.g. "US", "EU").
 */
public class Region {

    public final String code;

    public Region(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && (code == null ? ((Region) o).code == null : code.equals(((Region) o).code));
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}

package urls;

/**
 * A kind of base URL that the configuration keeps its own value for; key() names its setting
 * (stored as "BASE_URL_" + key()).
 */
public interface BaseUrlType {
    String key();
}

package resources;

/**
 * The app's resources under the name its callers use; see StringResources.
 */
public final class ResourceUtils extends StringResources {

    private ResourceUtils() {
    }
}

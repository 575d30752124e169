/*
 * Represents a location by its id, and Location adds a name and child locations parsed recursively
 * from JSON. Equality and hashing use only the id. Because equals compares exact classes, a
 * LocationKey never equals a Location with the same id.
 */
package selvetro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationKey {
    public final String locationId;

    public LocationKey(String locationId) {
        this.locationId = locationId;
    }

    public String locationId() {
        return locationId;
    }

    public String getLocationId() {
        return locationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationKey that = (LocationKey) o;
        return locationId.equals(that.locationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId);
    }

    public static class Location extends LocationKey {
        public final String name;
        public final List<Location> children;

        public Location(String id, String name, List<Location> children) {
            super(id);
            this.name = name;
            this.children = Collections.unmodifiableList(children);
        }

        /**
         * The name also serves as the id, and the location has no children.
         */
        public Location(String name) {
            super(name);
            this.name = name;
            children = Collections.emptyList();
        }

        public String code() {
            return getLocationId();
        }

        public String name() {
            return name;
        }

        public String getName() {
            return name;
        }

        public List<Location> getChildren() {
            return children;
        }

        public interface LocationCallback {
            void onLocation(Location location);
        }

        // Parses a location with its nested locations; the callback is invoked for every parsed location
        public static Location parseLocation(JSONObject location,
                                             LocationCallback callback) throws JSONException {
            List<Location> children = null;
            JSONArray childrenJson = location.optJSONArray("locations");
            // "id" and "name" are required; "locations" is optional.
            String id = location.getString("id");
            String name = location.getString("name");
            // A missing and an empty "locations" array both give an empty child list.
            if (childrenJson != null) {
                int length = childrenJson.length();
                if (length > 0) {
                    children = new ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        children.add(parseLocation(childrenJson.getJSONObject(i), callback));
                    }
                }
            }
            Location result = new Location(id, name, children == null ? Collections.emptyList() : children);
            // The callback runs after all children are parsed, so it sees locations in post-order;
            // a null callback skips notification.
            if (callback != null) {
                callback.onLocation(result);
            }
            return result;
        }
    }
}

package app.webdata;

/**
 * The id of an asset class of the screener web data: its selector text.
 */
public class AssetClassId {

    public final String id;

    public AssetClassId(String id) {
        this.id = id;
    }

    /**
     * The selector name of the asset class, which is its id.
     */
    public String name() {
        return id;
    }

    public String id() {
        return id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AssetClassId && (id == null ? ((AssetClassId) o).id == null : id.equals(((AssetClassId) o).id));
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}

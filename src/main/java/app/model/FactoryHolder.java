/*
 * Holds an ItemList created once in the constructor by a static, replaceable factory.
 * setFactory(null) restores the default factory, which makes an empty ItemList. Replacing the
 * factory affects only holders constructed afterwards; existing holders keep their list.
 */
package app.model;

public class FactoryHolder extends ListContainer {

    public final ItemList list;

    public static final Factory DEFAULT_FACTORY = new Factory() {
        @Override
        public ItemList create() {
            return new ItemList();
        }
    };

    public static Factory factory = DEFAULT_FACTORY;

    public static void setFactory(Factory factory) {
        FactoryHolder.factory = factory == null ? DEFAULT_FACTORY : factory;
    }

    public FactoryHolder() {
        list = factory.create();
    }

    @Override
    public ItemList getList() {
        return list;
    }

    public interface Factory {
        ItemList create();
    }
}

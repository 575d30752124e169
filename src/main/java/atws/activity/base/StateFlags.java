/*
 * A fixed set of display and back modes. Each is a singleton anonymous subclass answering four
 * flag queries: visible, hidden, primary and expandable. DefaultFlags hands out FULL, COMPACT and
 * HIDDEN as the defaults for view mode, action bar type and account filter.
 */
package atws.activity.base;

abstract public class StateFlags {

    /**
     * FULL is the only constant that reports hidden: it is not visible and isHidden returns true.
     */
    public static final StateFlags FULL = new StateFlags() {
        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public boolean isHidden() {
            return true;
        }
    };

    /**
     * COMPACT, NATIVE_BACK, HISTORY_BACK and SEND_ACTION_TO_WEB_APP answer all four queries alike:
     * visible, not hidden, not primary, not expandable. Code can tell them apart only by
     * reference.
     */
    public static final StateFlags COMPACT = new StateFlags() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    };

    /**
     * Same as COMPACT except that isExpandable returns true.
     */
    public static final StateFlags COMPACT_EXPANDABLE = new StateFlags() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
        @Override
        public boolean isExpandable() {
            return true;
        }
    };

    /**
     * Neither visible nor hidden, unlike FULL, which reports hidden.
     */
    public static final StateFlags HIDDEN = new StateFlags() {
        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    };

    /**
     * The only primary constant; it is also visible and expandable.
     */
    public static final StateFlags FULL_EXPANDABLE = new StateFlags() {

        @Override
        public boolean isPrimary() {
            return true;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
        @Override
        public boolean isExpandable() {
            return true;
        }
    };

    /**
     * Back modes of web app screens: back leaves the screen.
     */
    public static final StateFlags NATIVE_BACK = new StateFlags() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    };

    /**
     * Back first steps back in the page's history.
     */
    public static final StateFlags HISTORY_BACK = new StateFlags() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    };

    /**
     * Back is told to the page, which decides.
     */
    public static final StateFlags SEND_ACTION_TO_WEB_APP = new StateFlags() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    };

    /**
     * Primary and expandable default to false. Only FULL_EXPANDABLE overrides isPrimary, and only
     * it and COMPACT_EXPANDABLE override isExpandable.
     */
    public boolean isPrimary() {
        return false;
    }

    public abstract boolean isVisible();

    public abstract boolean isHidden();

    public boolean isExpandable(){
        return false;
    }
}

package atws.shared.sydalio;

import column.WebAppColumnsDescriptorWrapper.ColumnDescriptor;
import column.WebAppColumnsDescriptorWrapper.DisplayRules;

/**
 * How a descriptor column is drawn in the tables: which column holds the instrument, and which
 * columns are narrow because they only show an image.
 */
public final class ColorScheme {

    public static final String INSTRUMENT_COLUMN_ID = "INSTRUMENT";

    private ColorScheme() {
    }

    public static boolean isInstrumentColumn(ColumnDescriptor descriptor) {
        return descriptor != null && INSTRUMENT_COLUMN_ID.equals(descriptor.id());
    }

    /** Columns that show an image instead of text get a reduced width. */
    public static boolean hasReducedWidth(ColumnDescriptor descriptor) {
        return descriptor != null && descriptor.displayRules().contains(DisplayRules.IMAGE);
    }
}

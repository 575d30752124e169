/*
 * Renders values as ClassName[label=value, ...], taking the labels from a ";"-separated string.
 */
package app.webdata;

public abstract class ToStringHelper {

  public static String formatToString(final Object[] values, final Class<?> cls, final String fields) {
    String[] fArray = new String[0];
    // An empty label string gives no pairs, as in ColumnsRequest[]; only as many values as there
    // are labels are printed.
    if (fields.length() != 0) {
      fArray = fields.split(";");
    }
    final StringBuilder sb = new StringBuilder();
    sb.append(cls.getSimpleName()).append("[");
    for (int i = 0; i < fArray.length; i++) {
      sb.append(fArray[i]).append("=").append(values[i]);
      if (i != fArray.length - 1) {
        sb.append(", ");
      }
    }
    return sb.append("]").toString();
  }

}

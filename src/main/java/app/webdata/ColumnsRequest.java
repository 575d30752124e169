/*
 * A GET request with no body whose four boolean flags become string query parameters. fieldValues
 * packs the flags in one fixed order that equals, hashCode and toString all share, so a new field
 * has to be added there and to the label string in toString.
 */
package app.webdata;

import app.requests.BaseRequest;

import java.util.Arrays;
import java.util.Map;

public final class ColumnsRequest extends BaseRequest implements Request {

  public final boolean includeBonds;
  public final boolean includeOptions;
  public final boolean includeReflexivity;
  public final boolean mobileColumns;

  public ColumnsRequest(final boolean includeBonds,
                        final boolean includeOptions,
                        final boolean includeReflexivity,
                        final boolean mobileColumns) {
    this.includeBonds = includeBonds;
    this.includeOptions = includeOptions;
    this.includeReflexivity = includeReflexivity;
    this.mobileColumns = mobileColumns;
  }

  @Override
  public Map<String, String> getParams() {
    // Boolean.toString sends each flag as "true" or "false".
    return MapBuilder.mapOf(
        "includeBonds", Boolean.toString(includeBonds),
        "includeOptions", Boolean.toString(includeOptions),
        "includeReflexivity", Boolean.toString(includeReflexivity),
        "mobileColumns", Boolean.toString(mobileColumns)
    );
  }

  @Override public String getBody() {
    return null;
  }

  @Override
  public String getMethod() {
    return "GET";
  }

  /**
   * Only an object of exactly this class can match; Arrays.equals then compares the four boxed
   * flags pair by pair.
   */
  public final boolean sameFields(final Object o) {
    if (o == null) {
      return false;
    }
    final Class<?> cls = o.getClass();
    if (ColumnsRequest.class != cls) {
      return false;
    }
    return Arrays.equals(fieldValues(), ((ColumnsRequest) o).fieldValues());
  }

  public final Object[] fieldValues() {
    return new Object[]{includeBonds, includeOptions, includeReflexivity, mobileColumns};
  }

  @Override
  public final boolean equals(final Object o) {
    return sameFields(o);
  }

  @Override
  public final int hashCode() {
    // Equal requests give equal flag arrays and the same class, so their hashes match, as equals
    // requires.
    return HashHelper.combineHash(ColumnsRequest.class, fieldValues());
  }

  @Override
  public final String toString() {
    // The labels come from the ";"-separated string in fieldValues order, giving for example
    // ColumnsRequest[a=true, b=false, c=false, d=true].
    return ToStringHelper.formatToString(fieldValues(), ColumnsRequest.class, "a;b;c;d");
  }
}

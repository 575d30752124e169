/*
 * Backs scanner filter settings with the shared ConfigStorage and moves an edited filter between
 * screens through intents. The enabled flag and name read and write ConfigStorage directly, so
 * every instance sees the same values, and getInstance lazily creates one shared instance under a
 * class lock. isValidScanner parses a scanner from JSON and asks that instance's scanner lookup
 * for a match. A filter travels as an EditFilterParcel extra: getFilterFromIntent and
 * getFilterParams read its name, type and extras back and combine them with instrument and
 * scanner-type strings from the same intent into a ScannerContent.
 */
package editfilter;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.logging.StringUtils;
import app.nav.AppFacade;

import atws.contract.info.NamedValue;
import atws.contract.info.ScannerContent;
import atws.contract.info.ScannerFilter;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import utils.CommonUtils2;

public class ScannerFiltersLogic extends ScannerFilter {

  public static ScannerFilter getInstance() {
    // The check is repeated inside the lock so that two threads arriving together create only one
    // instance.
    if (instance == null) {
      synchronized (ScannerFiltersLogic.class) {
        if (instance == null) instance = new ScannerFiltersLogic();
      }
    }
    return instance;
  }

  public static boolean isValidScanner(String scannerJson) {
    // Returns false when the JSON is null, when no scanner is loaded, when parsing yields null or
    // throws, or when no match is found; any exception is logged rather than rethrown.
    if (scannerJson != null && getInstance().getScanner() != null) {
      try {
        ScannerContent s = ScannerContent.parseJSON("NameForTest", new JSONObject(scannerJson));

        if (s != null) return getInstance().findScanner(s) != null;
      } catch (Exception e) {
        CommonUtils2.logErrorWithCause("EditFiltersActLogic.canEditScanner", e);
      }
    }
    return false;
  }

  @Override
  public void setEnabled(boolean filterEnabledScannerEnabled) {
    getPersistent().setFilterEnabled(filterEnabledScannerEnabled);
  }

  @Override
  public boolean isEnabled() {
    return getPersistent().isFilterEnabled();
  }

  @Override
  public void reset() {
  }

  @Override
  public String getName() {
    return getPersistent().getScanners();
  }

  @Override
  public void setName(String name) {
    getPersistent().setScanners(name);
  }

  public static ConfigStorage getPersistent() {
    return ConfigStorage.INSTANCE;
  }

  public static Intent createIntent(Context c, String scannerName, String cloud_ccp_scanner) {
    // The target activity class comes from the app's class provider rather than being fixed here.
    Intent res = new Intent(c, AppFacade.getInstance().getClassProvider().getUserClass());
    res.putExtra("CCP_CLOUD_JSON_SCANNER", cloud_ccp_scanner);
    res.putExtra("SCANNER_NAME", scannerName);
    return res;
  }

  public static ScannerContent getFilterFromIntent(Intent intent) {
    String instrumentCode = intent.getStringExtra("INSTRUMENT_CODE");
    EditFilterParcel filter = intent.getParcelableExtra(EditFilterParcel.EXTRA_FILTER);
    List<NamedValue> params = getFilterParams(intent);
    String scannerType = intent.getStringExtra("SCANNER_TYPE_CODE");
    return new ScannerContent(filter.getName(), instrumentCode, scannerType, filter.getType(), params);
  }

  public static List<NamedValue> getFilterParams(Intent intent) {
    BaseBundle filterParams = ((EditFilterParcel) intent.getParcelableExtra(EditFilterParcel.EXTRA_FILTER)).getExtras();
    List<NamedValue> res = new CopyOnWriteArrayList<>();
    // Each key of the parcel's bundle becomes one NamedValue; Bundle.getString yields null for
    // values that are not strings, and the order follows the bundle's key set.
    for (String p : filterParams.keySet()) {
      res.add(new NamedValue(p, filterParams.getString(p)));
    }
    return res;
  }

  /**
   * Carries a filter's name, type and bundle of fields across an intent; equality compares all
   * three field by field.
   */
  public static class EditFilterParcel implements Parcelable {
    public final String type;
    public final Bundle extras;
    public final String name;
    public static String EXTRA_FILTER = "EDIT_FILTER_PARCELABLE";

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null) return false;
      if (getClass() != o.getClass()) return false;

      EditFilterParcel that = (EditFilterParcel) o;

      return StringUtils.equalsSafe(type, that.type)
          && StringUtils.equalsSafe(name, that.name)
          && BaseUIUtil.bundlesEqual(extras, that.extras);
    }

    public EditFilterParcel(String name, String type, Bundle extras) {
      this.name = name;
      this.type = type;
      this.extras = extras;
    }

    public EditFilterParcel(Parcel in) {
      name = in.readString();
      type = in.readString();
      extras = in.readBundle();
    }

    public String getType() {
      return type;
    }

    public Bundle getExtras() {
      return extras;
    }

    /** The exchange code of the filter, kept as its type. */
    public String getExchangeCode() {
      return type;
    }

    /** The filter fields, kept as its extras. */
    public Bundle getFields() {
      return extras;
    }

    public String getName() {
      return name;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Written in the same order, name, type then extras, that the Parcel constructor reads them;
      // changing one order without the other mixes up the fields.
      dest.writeString(name);
      dest.writeString(type);
      dest.writeBundle(extras);
    }

    public static final Creator<EditFilterParcel> CREATOR = new Creator<EditFilterParcel>() {
      @Override
      public EditFilterParcel createFromParcel(Parcel in) {
        return new EditFilterParcel(in);
      }

      @Override
      public EditFilterParcel[] newArray(int size) {
        return new EditFilterParcel[size];
      }
    };
  }
}

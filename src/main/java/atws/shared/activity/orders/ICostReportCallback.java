/*
 * Callback pair for cost reports: on success a JSON report with its type and key, on failure a
 * message.
 */
package atws.shared.activity.orders;

import org.json.JSONObject;

public interface ICostReportCallback
{
  /**
   * Calls back with the JSON report.
   */
  public void onReportReceived(JSONObject jObj, String reportType, String key);

  public void onFailure(String errorMessage);

  public enum CostReportType
  {
    GET, SAVE
  }
}

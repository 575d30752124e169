/*
 * Holds one clarification answer: a key and optional details parsed from JSON into a ColorScheme.
 */
package contract.clarification;

import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import com.google.gson.GsonBuilder;

/**
 * Contract clarification result (single result)
 */
public class ClarificationResult
{
  public final String key;
  public final ColorScheme details;

  public ClarificationResult( final AlertMessage message )
  {
    key = AlertFieldIds.CLARIFICATION_KEY.extractValue( message.getFields() );
    final String jString = AlertFieldIds.CLARIFICATION_DETAILS.extractValue( message.getFields() );
    // Gson maps the details JSON onto ColorScheme. An empty or missing field leaves details null.
    details = StringUtils.isNotEmpty( jString ) ? new GsonBuilder().create().fromJson( jString, ColorScheme.class ) : null;
  }

  /**
   * Used for marker values such as REQUESTED, which carry no details.
   */
  public ClarificationResult( final String k )
  {
    this.key = k;
    this.details = null;
  }

  public String getKey()
  {
    return key;
  }

  public ColorScheme getDetails()
  {
    return details;
  }
}

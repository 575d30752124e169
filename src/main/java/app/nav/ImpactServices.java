package app.nav;

/**
 * The services of the impact app that other screens reach through {@link AppFacade#impactServices()}.
 */
public class ImpactServices {

  private final ImpactAlertCenter alertCenter = new ImpactAlertCenter();

  public ImpactAlertCenter alertCenter() {
    return alertCenter;
  }
}

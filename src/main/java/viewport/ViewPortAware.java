/*
 * Lets a component report and receive the range of positions it shows.
 */
package viewport;

public interface ViewPortAware {
  ViewPortData getViewPort();

  void setViewPort(ViewPortData viewPortData);
}

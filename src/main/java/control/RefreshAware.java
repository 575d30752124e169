/*
 * A ContractProvider that is also told when a refresh happens.
 */
package control;

public interface RefreshAware extends ContractProvider {
    void onRefresh();
}

/*
 * Contract for a view that can display a message text and report its title.
 */
package app.contractdetails.view;

public interface ContractDetailsView {
    void showMessage(String msg);

    String getTitle();
}

package contractsearch;

/**
 * A contract search screen: it shows the messages that come with the search results.
 */
public interface ContractSearchHost {
    void showMessageDialog(String message);
}

package rows;

/**
 * A table row that shows one instrument; its symbol is the row's contract value.
 */
public interface ContractRow {
    String symbol();
}

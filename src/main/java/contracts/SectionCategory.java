package contracts;

/**
 * Categories that a search result section may be filtered by besides its own: ANY stands for every
 * category but NONE, the category of sections that have none. Their texts are their names.
 */
public enum SectionCategory {
    ANY,
    NONE
}

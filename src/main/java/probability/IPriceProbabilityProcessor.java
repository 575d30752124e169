package probability;

import java.util.List;

/**
 * Receives the answer to a price probability request: one PriceProbability per requested price,
 * in request order (an entry may be null), or the reason of the failure.
 */
public interface IPriceProbabilityProcessor {

    void onProbabilities(List probabilities);

    void fail(String reason);
}

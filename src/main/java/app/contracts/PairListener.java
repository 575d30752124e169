package app.contracts;

import utils.PipeVector;

/**
 * onVectors receives both vectors at once, forwards first and data second.
 */
public interface PairListener {
    void onText(String str);

    void onVectors(PipeVector forwards, PipeVector datas);
}

package app.contracts;

import utils.PipeVector;

/**
 * onPair receives both vectors at once, forwards first and data second.
 */
public interface PairListener {
    void onText(String str);

    void onPair(PipeVector forwards, PipeVector datas);
}

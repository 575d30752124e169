/*
 * States of a request, from not yet queued through ongoing to finished or failed.
 */
package utils;

public enum RequestState {
    NotQueued,
    Queued,
    Ongoing,
    Finished,
    Failed
}

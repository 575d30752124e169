/*
 * Wraps a RequestState so a change in it can travel as an event object.
 */
package app.reserved

import utils.RequestState

class RequestStateEvent(val requestState: RequestState)

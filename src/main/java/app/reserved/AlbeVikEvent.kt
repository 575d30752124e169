/*
 * Wraps an AlbeVikParams value so it can travel as an event object.
 */
package app.reserved

import albevik.AlbeVikParams

class AlbeVikEvent(val params: AlbeVikParams)

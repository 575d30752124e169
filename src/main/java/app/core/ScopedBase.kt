/*
 * Joins ScopeBase and CoroutineScopeMarker into one abstract base type.
 */
package app.core

import coroutines.CoroutineScopeMarker
import coroutines.ScopeBase

abstract class ScopedBase : ScopeBase(), CoroutineScopeMarker

package coroutines;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;

/**
 * Base of the dispatchers backed by an executor: the coroutine library's
 * ExecutorCoroutineDispatcher.
 */
public abstract class ContractSummary extends ExecutorCoroutineDispatcher {
}

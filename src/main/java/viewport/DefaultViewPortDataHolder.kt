/*
 * Keeps a single mutable, nullable ViewPortData as a minimal ViewPortAware implementation.
 */
package viewport

data class DefaultViewPortDataHolder(private var viewPortData: ViewPortData? = null): ViewPortAware {
	override fun getViewPort(): ViewPortData? = viewPortData
	override fun setViewPort(viewPort: ViewPortData?) { viewPortData = viewPort }
}

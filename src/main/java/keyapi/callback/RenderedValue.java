/*
 * Something that can produce its display text through render.
 */
package keyapi.callback;

public interface RenderedValue {

	String render();
	
}

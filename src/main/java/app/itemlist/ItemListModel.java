/*
 * Holds the rows, colours and title of an item list and keeps them in step with server replies.
 * requestItems sends a request with a ConfigMessageHandler whose listener is this model, and it
 * remembers the request key. Replies come back through onParsedResponse, which applies the first
 * reply only when its key matches and applies any reply once loaded. applyResponse updates the
 * colours, the title and one StyleResolver per row, then tells the ItemListView which indexes
 * changed. The view must be set before replies arrive, since onMessage and applyResponse both call
 * it.
 */
package app.itemlist;

import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ItemListModel implements 
                                 ItemListListener {

    /*
     * ---[ Member variables ]---
     */
    
    public final List items = new ArrayList(21);

    /**
     * Parsed colours keyed by the raw colour string, shared with every StyleResolver so each
     * string is parsed once; the model's own entries store -1 as the first value and the colour as
     * the second.
     */
    public final Map colorCache = new HashMap();

    public ItemListView view = null;
    public boolean loaded = false;
    public String currentKey = null;

    public int foregroundColor;
    public int backgroundColor;
    
    public String title;
    
    /*
     * ---[ Static methods ]---
     */
     
    public static Control getAppContext() {
        return Control.getInstance();
    }

    public static void clearItem(StyleResolver resolver) {
        resolver.setRecord( null );
    }
    
    /*
     * ---[ Public methods ]---
     */

    @Override
    public void onMessage(String message) {
        view.showMessage( message );
    }

    @Override
    public void onParsedResponse(ParsedResponse response) {
        // Once loaded, any reply is applied, including pushed updates with no key; before that,
        // only a reply whose key equals currentKey is applied, and others are dropped.
        if (loaded) {
            applyResponse( response );
            loaded = true;
            return;
        }

        // Not loaded yet
        if (StringUtils.isEqual( currentKey, response.getResponseKey() )) {
            applyResponse( response );
            loaded = true;
        }
    }
    
    public void reset() {
        this.view = null;
        this.loaded = false;
        this.currentKey = null;
        
        // Null slots are skipped; each resolver is kept but emptied through setRecord(null), which
        // restores its default style.
        items
            .stream()
            .filter( Objects::nonNull )
            .forEach( item -> clearItem( (StyleResolver) item ) );  
    }
    
    public int getForegroundColor() {
        return foregroundColor;
    }
    
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    /**
     * An index past the end yields null rather than an exception.
     */
    public StyleResolver getItem(int idx) {
        return (items.size() > idx)? (StyleResolver) items.get( idx ) : null;
    }
    
    public int getItemCount() {
        return items.size();
    }
    
    public String getTitle() {
        return title;
    }
    
    /*
     * ---[ Instance methods ]---
     */
    

    public void setView(ItemListView view) {
        this.view = view;
    }
    
    public final void applyResponse(ParsedResponse response) {

        // A keyed reply always asks the view to update, even without a structural change.
        boolean isResponseKey = (response.getResponseKey() != null );
        boolean needsUpdate = isResponseKey;
        boolean wasReset = false;
        
        Integer orderIndex = response.getOrderIndex();
        // An order index marks a reset: 10 items with index 4 keep items 0 to 3 and drop the rest;
        // an index at or past the size still counts as a reset but removes nothing.
        if (orderIndex != null) {
            wasReset = true;
            if (orderIndex < items.size()) {
                items.subList( orderIndex, items.size() ).clear();
                needsUpdate = true;
            }
        }
        
        // A colour string seen before reuses its cached value; otherwise parseColor reads it as
        // hex, so "#FF0000" gives 0xFF0000, with the alpha byte set when ColorSettings.forceOpaque
        // is on.
        String clr = response.getPrimaryValue();
        if (clr != null) {
            StyleResolver.IntPair cache = (StyleResolver.IntPair)colorCache.get( clr );
            if (cache == null) {
                foregroundColor = StyleResolver.parseColor( clr );
                colorCache.put( clr, new StyleResolver.IntPair( -1, foregroundColor ));

            } else {
                foregroundColor = cache.getSecond();
            }
        }
        
        clr = response.getSecondaryValue();
        if (clr != null) {
            StyleResolver.IntPair cache = (StyleResolver.IntPair)colorCache.get( clr );
            if (cache == null) {
                backgroundColor = StyleResolver.parseColor( clr );
                colorCache.put( clr, new StyleResolver.IntPair( -1, backgroundColor ));
            } else {
                backgroundColor = cache.getSecond();
            }
        }
        
        clr = response.getTitleValue();
        // An empty or missing title keeps the previous one.
        if (StringUtils.isNotEmpty( clr )) {
            title = clr;
        }
        
        // Each row is a sub-message found by its ROW_INDEX tag; updateIndex records, in reply
        // order, the item slot each row touched.
        List rows = AlertUtils.getFieldsByTag( AlertFieldIds.ROW_INDEX.getTag(), response );
        int highlightIdx = -1;
        int[] updateIndex = new int[ rows.size() ];
        
        for (int i = 0; i < rows.size(); i++) {
            FixMessage row = (FixMessage)rows.get( i );
            int idx = AlertFieldIds.ROW_INDEX.getValue( row );
            Object highlight = AlertFieldIds.HIGHLIGHT.getValue(row);
            // When several rows are highlighted the last one wins; -1 means none.
            if (highlight != null && Boolean.TRUE.equals(highlight)) {
                highlightIdx = idx;
            }
            updateIndex[i] = idx;

            if (wasReset) {
                StyleResolver resolver = null;
                // In a reset, an existing slot is refilled in place and a missing one gets a new
                // resolver inserted at idx; add throws if idx exceeds the current size, so new
                // rows must follow the kept ones without gaps.
                if (items.size() > idx) {
                    resolver = (StyleResolver)items.get( idx );
                }
                
                if (resolver != null) {
                    resolver.setRecord( row );
                } else {
                    items.add( idx, new StyleResolver( row, colorCache ) );
                    needsUpdate = true;
                }
            } else {
                // Without a reset, every row must name an existing slot, since get throws on an
                // index past the end.
                StyleResolver resolver = (StyleResolver)items.get( idx );
                resolver.setRecord( row );
            }
        } // for

        // needsUpdate is true when the reply carried a key, rows were cut, or a new resolver was
        // inserted.
        view.updateItems( updateIndex, wasReset, isResponseKey, highlightIdx, needsUpdate );
    }
    
    /**
     * Cancels the request under the old key before a new one is sent.
     */
    public void requestItems(String name, Integer pageIdx, String filter) {

        // New items requested - cancel older ones
        getAppContext().cancelRequest( currentKey );
        
        FixMessage msg = RequestBuilder.createRequest( name, pageIdx, filter );
        ConfigMessageHandler cmdHandler = new ConfigMessageHandler( this );

        // The key is read from the built message so that onParsedResponse can match the reply to
        // this request.
        currentKey = AlertFieldIds.CURRENT_KEY.getValue( msg );
        getAppContext().sendMessage( msg, cmdHandler );
        
        // With no page index, the request is cancelled right after sending, currentKey is cleared,
        // and replaceHandler receives a handler whose listener is null.
        if (pageIdx == null) {
            // We are done
            getAppContext().cancelRequest( currentKey );
            currentKey = null;
            
            // Replace handler
            getAppContext().replaceHandler( new ConfigMessageHandler( null ) );
        }
    }
}

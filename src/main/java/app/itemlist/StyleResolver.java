/*
 * Turns one row message into style values ready for the item list: padding, margin, shadow, font,
 * image, text, label, suffix and an enabled flag. rebuild parses the current message into the
 * staging StyleData and then swaps it with active, so getters only ever read a fully built set and
 * both holders are reused rather than reallocated. Paired values are written as "first/second" hex
 * strings and go through resolvePair, which shares a Map of parsed IntPairs with ItemListModel.
 * setRecord replaces the message and rebuilds, and a null message restores the default style.
 */
package app.itemlist;

import android.graphics.Color;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import java.util.Map;

import utils.ColorSettings;
import utils.StringUtils;
import utils.StringVector;

public class StyleResolver {

    /*
     * ---[ StyleData class ]---
     */
    
    public static class StyleData {
        
        /**
         * -1 marks an unset size; reset and resetStyleData both restore it.
         */
        public int        paddingX = -1;
        public int        paddingY = -1;
        public int        marginX = -1;
        public int        marginY = -1;

        public int        shadowSize = -1;
        /**
         * Color.BLACK (0xFF000000) is the default shadow colour.
         */
        public int        shadowColor = Color.BLACK;

        /**
         * font and image hold the ';'-separated parts of their field, and fontName and imageName
         * hold a part that carried the "/P" marker, with the marker removed.
         */
        public StringVector font;
        public String     fontName;
        public String     label;
        public StringVector image;
        public String     imageName;
        public String     text;
        public String     suffix;     

        /**
         * Set from the row's HIGHLIGHT value and read through isEnabled.
         */
        public boolean    flag;
        
        /**
         * @param styleData - to reset
         */
        public static void resetStyleData(StyleData styleData) {
            // Applies the same values as reset() through the setters; suffix returns to an empty
            // string rather than null.
            styleData.setMarginX(-1);
            styleData.setMarginY(-1);
            styleData.setPaddingX(-1);
            styleData.setPaddingY(-1);
            styleData.setShadowSize(-1);
            styleData.setShadowColor(Color.BLACK);
            styleData.setFont( null);
            styleData.setFontName( null);
            styleData.setImage(null);
            styleData.setImageName(null);
            styleData.setText( null);
            styleData.setLabel( null);
            styleData.setSuffix( "");
            styleData.setFlag(false);

        }
        public int getPaddingX() {
            return paddingX;
        }
        public void setPaddingX(int paddingX) {
            this.paddingX = paddingX;
        }
        public int getPaddingY() {
            return paddingY;
        }
        public void setPaddingY(int paddingY) {
            this.paddingY = paddingY;
        }
        public int getMarginX() {
            return marginX;
        }
        public void setMarginX(int marginX) {
            this.marginX = marginX;
        }
        public int getMarginY() {
            return marginY;
        }
        public void setMarginY(int marginY) {
            this.marginY = marginY;
        }
        public int getShadowSize() {
            return shadowSize;
        }
        public void setShadowSize(int shadowSize) {
            this.shadowSize = shadowSize;
        }
        public int getShadowColor() {
            return shadowColor;
        }
        public void setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
        }
        public StringVector getFont() {
            return font;
        }
        public void setFont(StringVector font) {
            this.font = font;
        }
        public String getFontName() {
            return fontName;
        }
        public void setFontName(String fontName) {
            this.fontName = fontName;
        }
        public String getLabel() {
            return label;
        }
        public void setLabel(String label) {
            this.label = label;
        }
        public StringVector getImage() {
            return image;
        }
        public void setImage(StringVector image2) {
            this.image = image2;
        }
        public String getImageName() {
            return imageName;
        }
        public void setImageName(String imageName) {
            this.imageName = imageName;
        }
        public String getText() {
            return text;
        }
        public void setText(String text) {
            this.text = text;
        }
        public final void reset() {
            marginX = -1;
            marginY = -1;
            paddingX = -1;
            paddingY = -1;
            shadowSize = -1;
            shadowColor = Color.BLACK;
            font = null;
            fontName = null;
            image = null;
            imageName = null;
            text = null;
            label = null;
            suffix = "";
            flag = false;
        }
        public void setFlag(boolean b) {
            flag = b;
        }
        public boolean isFlag() {
            return flag;
        }
        public String getSuffix() {
            return suffix;
        }
        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }
    }
    
    /*
     * ---[ IntPair class ]---
     */

    public static class IntPair {
        /**
         * Parsed halves of a "first/second" string; the model's plain colour entries use -1 as
         * first.
         */
        public int first;
        public int second;
        
        public IntPair(int first, int second) {
            super();
            this.first = first;
            this.second = second;
        }
        
        /*-[ Instance methods ]------------------------------------------------*/
        
        public int getSecond() {
            return second;
        }

        /*-[ Public static methods ]-------------------------------------------*/
        
        public static int firstOf(IntPair inst) {
            return inst.first;
        }
        
        public static int secondOf(IntPair inst) {
            return inst.second;
        }
    }

    /*
     * ---[ Member variables ]---
     */
    
    public final Map cache;

    /**
     * The row currently applied; null means the resolver is cleared.
     */
    public FixMessage message;
    
    /* 
     * Use two data holders. 
     * - two data holders will be reused interchangeably 
     * - each new 'message' will be parsed and applied to second holder 
     * - then holders will be toggled
     * - the replaced holder will be used for next 'message' 
     */    
    public StyleData active;
    public StyleData staging;  

    /*
     * ---[ Static methods ]---
     */
    
    public static boolean endsWithPopupMarker(String string) {
        // Exact, case-sensitive check for the two-character "/P" suffix that rebuild strips from
        // font and image parts.
        return string.endsWith( "/P" );
    }
    
    public static int parseColor(String s) {
        // Hex with an optional leading '#': "FF0000" gives 0xFF0000, or 0xFFFF0000 when
        // forceOpaque is on. Non-hex text, and eight-digit values beginning 8 or above, exceed
        // what parseInt accepts and throw NumberFormatException.
        int value = Integer.parseInt( (s.startsWith( "#" ))? s.substring( 1 ) : s, 16 );
        return ColorSettings.forceOpaque ? value | 0xff000000 : value;
    }

    
    /**
     * Split string at first '/'. 
     * If '/' is missed, then <code>first</code> will be <code>null</code>.
     * 
     * @param value
     * @return string[2] - first and second colour strings
     */
    public static String[] splitPath(String value) {
        String[] paths = new String[2];
        if (value != null) {
            // Examples: "4/8" gives {"4", "8"}, "8" gives {null, "8"}, "4/" gives {"4", null},
            // "4/8/2" gives {"4", "8/2"}, and null gives {null, null}.
            int pos = value.indexOf( '/' );
            if ( pos != -1 ) {
                paths[0] = value.substring( 0, pos );
                paths[1] = ((pos + 1) < value.length()) ? value.substring( pos + 1 ) : null; // subsequent '/' will be treated as second 
            } else {
                paths[0] = null;
                paths[1] = value;
            }
        }
        return paths;
    }
    
    /*
     * ---[ Constructors ]---
     */
    
    public StyleResolver(FixMessage message, Map cache) {
        this.message = message;
        this.cache = cache;
        // Both holders must exist before rebuild runs, since rebuild writes into staging and then
        // swaps.
        this.active = new StyleData();  
        this.staging = new StyleData();
        // applies message 
        rebuild();
    }

    /*
     * ---[ Instance methods ]---
     */

    public int getPaddingX() {
        return active.getPaddingX();
    }

    public int getPaddingY() {
        return active.getPaddingY();
    }

    public StringVector getFont() {
        return active.getFont();
    }

    public String getFontName() {
        return active.getFontName();
    }

    public int getMarginX() {
        return active.getMarginX();
    }

    public int getMarginY() {
        return active.getMarginY();
    }
    
    public StringVector getImage() {
        return active.getImage();
    }
    
    public String getImageName() {
        return active.getImageName();
    }
    
    public boolean isEnabled() {
        return active.isFlag();
    }
    
    public void setRecord(FixMessage message) {
        // Getters read the new row's values once this returns.
        this.message = message;
        this.rebuild();
    }
    
    public int getShadowSize() {
        return active.getShadowSize();
    }
    
    public int getShadowColor() {
        return active.getShadowColor();
    }
    
    /**
     * getTextValue reads the LABEL field, while getExtraValue reads TEXT.
     */
    public String getTextValue() {
        return active.getLabel();
    }
    
    public String getExtraValue() {
        return active.getText() ;
    }
    public String getSuffix() {
        return active.getSuffix();
    }
    
    /**
     * Parse the value of <code>fid</code> in the current message into a pair,
     * using the cache for values already parsed.
     * 
     * @param fid
     * @param defV0 
     * @param defV1 
     * @return <code>int[2] = {firstStyle, secondStyle}</code>
     */
    public final int[] resolvePair(AlertFieldIds.IntKeyDescriptor fid, int defV0, int defV1) {
    
        // A missing field keeps both defaults. On a first sighting, an empty or absent first half
        // takes defV0 and an absent second half takes defV1, and the result is cached under the
        // raw string; with forceOpaque off and defaults -1 and -1, "4/8" gives {4, 8} and "8"
        // gives {-1, 8}.
        int[] values = new int[] { defV0, defV1 };
        String value = fid.getValue( message );
        
        if (value != null) {
            IntPair pair = (IntPair)cache.get( value );
            if (pair == null) { 
                String[] paths = splitPath( value );
                values[0] = (paths[0] != null && paths[0].length() > 0)? parseColor( paths[0] ) : defV0;
                values[1] = (paths[1] != null)? parseColor( paths[1] ) : defV1;
                cache.put( value, new IntPair( values[0], values[1]) );
            } else {
                // On a cache hit, a string without '/' returns this call's defV0 rather than the
                // stored first, because the model stores -1 there and other calls pass other
                // defaults; the second value always comes from the cache.
                values[0] = (value.indexOf( '/' ) != -1)? IntPair.firstOf( pair ) : defV0;
                values[1] = IntPair.secondOf( pair );
            }
        }
        return values;
    }
    
    /**
     * Call every time {@link #message} is changed
     */
    public final void rebuild() {
        
        // A null row restores every default, including a null text, label, font and image.
        if(message == null){
            StyleData.resetStyleData(staging);
        } else {
            staging.setText(AlertFieldIds.TEXT.getValue( message ));
            staging.setLabel(AlertFieldIds.LABEL.getValue( message ));
            staging.setSuffix(AlertFieldIds.SUFFIX.getValue( message ));
            // An absent HIGHLIGHT value counts as false.
            staging.setFlag(AlertFieldIds.HIGHLIGHT.getValue( message ) != null ? AlertFieldIds.HIGHLIGHT.getValue( message ).booleanValue() : false);
            
            // Padding and margin default to -1 on both halves, while shadow reads colour first and
            // size second, defaulting to black and -1.
            int[] values = resolvePair( AlertFieldIds.PADDING, -1, -1 );
            staging.setPaddingX(values[0]);
            staging.setPaddingY(values[1]);
            
            values = resolvePair( AlertFieldIds.MARGIN, -1, -1 );
            staging.setMarginX(values[0]);
            staging.setMarginY(values[1]);
    
            values = resolvePair( AlertFieldIds.SHADOW, Color.BLACK, -1 );
            staging.setShadowColor(values[0]);
            staging.setShadowSize(values[1]);
    
            // Image parts are split on ';' and a part ending in "/P" is swapped for its bare name,
            // which moves to the end of the list, and i-- rechecks the slot the removal shifted.
            // For example "a;b/P;c" gives [a, c, b] with imageName "b".
            String value = AlertFieldIds.IMAGE.getValue( message );
            if (value != null) {
                staging.setImage( StringUtils.splitToList( value, ";" ) );
                for (int i = 0; i < staging.getImage().size(); i++) {
                    String s = staging.getImage().getString( i );
                    if (endsWithPopupMarker( s )) {
                        staging.setImageName(s.substring( 0, s.length() - 2 ));
                        // replace field value including /P
                        staging.getImage().remove( s );
                        staging.getImage().add( staging.getImageName() );
                        i--;
                    }
                }
            }else{
                staging.setImage(null);
                staging.setImageName(null);
            }
    
            // Font parts get the same marker handling as image parts, setting fontName.
            value = AlertFieldIds.FONT.getValue( message );
            if (value != null) {
                staging.setFont( StringUtils.splitToList( value, ";" ) );
                for (int i = 0; i < staging.getFont().size(); i++) {
                    String s = staging.getFont().getString( i );
                    if (endsWithPopupMarker( s )) {
                        staging.setFontName( s.substring( 0, s.length() - 2 ));
                        // replace field value including /P
                        staging.getFont().remove( s );
                        staging.getFont().add( staging.getFontName() );
                        i--;
                    }
                }
            }else{
                staging.setFont(null);
                staging.setFontName(null);
            }
        }
        
        // The swap publishes the new values at once; the previous active holder becomes staging
        // for the next rebuild.
        StyleData tmp = active;
        active = staging;
        staging = tmp;
    }

}

/*
 * Measures text drawn from bitmap font sheets at four sizes, and init must run before any
 * measuring. init fills the charset and reads each size row of table 9 for that sheet's cell size
 * and its array of glyph widths. charWidth maps a character to its charset index and reads the
 * width for the font's size. stringWidth and substringWidth add those widths up.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class GlyphTable
{
    static char[]    charset;

    static byte[]  cellWidths;
    static byte[]  cellHeights;
    
    
    static byte[][] glyphWidths;

    public static void init()
    {
        if( charset == null )
            charset = ( " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad" ).toCharArray();
        
        cellWidths = new byte[4];
        cellHeights = new byte[4];
        glyphWidths = new byte[4][];
        
        int i;
        int sheetId;
        for( i = 0 ; i < 4 ; i++ )
        {
            sheetId=GameData.getPixel( 9, i, 0 );
            
            // Each sheet is cut into a 16 by 9 grid of 144 cells, so a 128 by 90 sheet gives 8 by
            // 10 cells.
            cellWidths[i]=( byte )( GameData.getWidth( sheetId ) / 16 );
            cellHeights[i] = ( byte )( GameData.getHeight( sheetId ) / 9 );
            glyphWidths[i] = GameData.getBytes( GameData.getPixel(9,i,1) );
        }
        
    }

    /**
     * This is a linear search that returns the first match, so a character listed twice always
     * resolves to its earlier index; it returns -1 when the character is absent.
     */
    static final int indexOf( char c )
    {
        final char[] chars = charset;
        
        for( int a = 0; a < chars.length ; a++ )
        {
            if( c == chars[a] )
                return a;
        }

        return -1;
    }
    
    
    public static final int charWidth( Font font, char c )
    {
        int glyphIndex;
        switch( c )
        {
            // This character is measured with the width of glyph 0, the first charset entry.
            case '\u0093': 
                glyphIndex=0;
            break;
            
            default:
                glyphIndex=indexOf(c);
                // These four indices report zero width, as do characters that are not in charset.
                if( glyphIndex==144 ||
                    glyphIndex==145 ||
                    glyphIndex==146 ||
                    glyphIndex==148 )
                {
                    glyphIndex=-1;
                }
            break;
        }
                
        if( glyphIndex != -1 )
        {
            final int sizeIndex = fontSizeIndex( font );
            
            return glyphWidths[sizeIndex][glyphIndex];            
        }
        
        return 0;
    }


    public static final int height( Font font )
    {
        int index = fontSizeIndex( font );
        
        return cellHeights[index];
    }
    
    public static final int stringWidth( Font font, String str )
    {
        return substringWidth(font, str, 0, str.length() );
    }
    
    
    public static final int substringWidth( Font font, String str, int offset, int len )
    {
        int width = 0;
        
        int strLen = str.length();
        
        int max = offset+len;
        // Only the end is clamped to the string length; for example, offset 3 and len 10 on a
        // 5-character string measures characters 3 and 4.
        if( max > strLen ) max = strLen;
        
        int glyphWidth;
        int ch;
        for( ch = offset ; ch < max ; ch++ )
        {
            // Only positive widths are summed, so a zero or negative stored width adds nothing.
            if( (glyphWidth = charWidth( font, str.charAt(ch) ) ) > 0 )
                width+=glyphWidth;
        }
        
        return width;
    }


    static final int fontSizeIndex( Font font )
    {
        int size = font.getSize();
        // In MIDP Font.SIZE_MEDIUM is 0, which no bitmask can match, so it is turned into 1.
        // SIZE_SMALL (8) and SIZE_LARGE (16) pass through unchanged.
        if( size == 0 ) size++;
        
        for( int i = 0; i < 4; i++ )
        {
            // Column 2 of each table 9 row is a size bitmask. The first row whose mask shares a
            // bit with the size wins, and row 0 is the fallback.
            if( ( size & GameData.getPixel(9, i, 2) ) != 0 )
                return i;
        }
        
        return 0;
    }
}

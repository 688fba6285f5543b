/*
 * Loads a bitmap font from a resource that holds a table of 6-byte glyph entries followed by one
 * PNG image. It then draws strings by clipping that image to each glyph's rectangle. drawString
 * checks the anchor, shifts the start point using measureWidth, and hands off to drawGlyphs.
 * drawGlyphs moves a pen position glyph by glyph and restores the caller's clip at the end.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image fontImage;
    /**
     * Indexed by character code 0 to 255. A filled slot holds the glyph's source x and y in the
     * image, its width, its height, and how far below the text's top it is drawn. A null slot is a
     * character the font lacks.
     */
    private int[][] glyphs;
    private int spacing = 1;
    private int size;
    
    private BitmapFont(String path, int size) throws IOException {
		this.size = size;
		
		InputStream stream; 
		byte[] data;
		int length = 0;
		stream = getClass().getResourceAsStream(path);
		
		if (stream == null)
			throw new IOException();
		
		// read to the end: available() may report less than the whole file
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		data = new byte[512];
		int count;
		while ((count = stream.read(data)) != -1)
			bytes.write(data, 0, count);
		data = bytes.toByteArray();
		length = data.length;
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ioe) {
			    ioe.printStackTrace();
			}
		}
		
		// 6-byte glyph entries come first, followed by the PNG image
		glyphs = new int[256][];
		int offset;
		// Each pass reads one 6-byte entry until the next four bytes are the PNG signature, which
		// leaves offset at the image start. A repeated character code overwrites its earlier
		// entry.
		for (offset = 0; (data[offset] & 0xff) != 137 || (data[offset + 1] & 0xff) != 80 || 
																(data[offset + 2] & 0xff) != 78 || (data[offset + 3] & 0xff) != 71; offset+=6) {
			int c = data[offset] &0xff;
			glyphs[c] = new int[5];
			glyphs[c][0] = data [offset + 1] & 0xff;
			glyphs[c][1] = data [offset + 2] & 0xff;
			glyphs[c][2] = data [offset + 3] & 0xff;
			glyphs[c][3] = data [offset + 4] & 0xff;
			glyphs[c][4] = data [offset + 5] & 0xff;
		}
		// For example, a 1000-byte file with 20 entries leaves offset at 120 and an 880-byte
		// image.
		byte []buffer = new byte[length-offset];
		System.arraycopy(data,offset,buffer,0,length-offset);
		
		fontImage = Image.createImage(buffer,0,buffer.length);
	}
	
	public static BitmapFont load(String path, int size) throws IOException {
		return new BitmapFont(path, size);
	}
	

    /**
     * An invalid anchor or a null str ends in a caught exception, so the call silently draws
     * nothing.
     */
    public final void drawString(Graphics graphics, String str, int x, int y, int anchor) {
        try {
			// exactly one horizontal anchor is accepted
			int paramAnchor = anchor & Graphics.RIGHT | anchor & Graphics.LEFT | anchor & Graphics.HCENTER;
			// No horizontal bit, or a mix such as LEFT|RIGHT, matches no case and throws. BASELINE
			// is likewise rejected below.
			switch(paramAnchor){
				case Graphics.HCENTER:
				case Graphics.LEFT:
				case Graphics.RIGHT:
				break;
				default:
					throw new IllegalArgumentException();
			}
			
			// exactly one vertical anchor is accepted
			paramAnchor = anchor & Graphics.TOP | anchor & Graphics.BOTTOM | anchor & Graphics.VCENTER;
			switch(paramAnchor){
				case Graphics.VCENTER:
				case Graphics.TOP:
				case Graphics.BOTTOM:
				break;
				default:
					throw new IllegalArgumentException();
			}
			
			// calculate the horizontal anchor offset
			int width = measureWidth(str);
			int xOffset = 0;
			// RIGHT shifts by the full width and HCENTER by half. For example, width 41 gives -20.
			if ((anchor & Graphics.RIGHT) != 0)
				xOffset = -width;
			else if ((anchor & Graphics.HCENTER) != 0)
				xOffset = -(width>>1);
			
			// calculate the vertical anchor offset
			int yOffset = 0;
			// This uses the font size, not glyph heights: with size 12, BOTTOM moves up 12 and
			// VCENTER moves up 6.
			if ((anchor & Graphics.BOTTOM) != 0)
				yOffset = -size;
			else if ((anchor & Graphics.VCENTER) != 0)
				yOffset = -(size>>1);
			
			drawGlyphs(graphics, str, x + xOffset, y + yOffset, spacing);
		}
		catch(IllegalArgumentException e){
		}
		catch(NullPointerException npe){
		}
    }

    /**
     * Each glyph is drawn by clipping to its rectangle and placing the whole font image so that
     * the glyph's source corner lands there. The clip is narrowed per glyph and reset at the end.
     */
    private void drawGlyphs(Graphics g, String text, int x, int y, int spacing) {
        //save the clip settings
        int clip[] = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();

		int xOffset = 0;
		for (int i = 0; i < text.length(); i++) {
			int c = text.charAt(i);
            try
            {
                // Codes above 255 would index past the table. Four specific codes are mapped into
                // range, and any other is skipped without moving the pen.
                if (c > 255)
                {
                    if (c == 8217){ c = 39;
                    }
                    else if (c == 8211){ c = 45;
                    }
                    else if (c == 8220){ c = 34;
                    }
                    else if (c == 8221){ c = 34;
                    }
                    else
                        continue;
                }

                //crop to the visible area
                int fontY = y + glyphs[c][4];
                int fontWidth = glyphs[c][2];
                int fontHeight = glyphs[c][3];

                int regionX = x + xOffset,
                    regionY = fontY,
                    regionWidth = fontWidth,
                    regionHeight = fontHeight;

                int viewportX = clip[0],
                    viewportY = clip[1],
                    viewportWidth = clip[2],
                    viewportHeight = clip[3];

                int dstClip[] = new int[4];
                dstClip[0] = (viewportX > regionX) ? viewportX : regionX;
                dstClip[1] = (viewportY > regionY) ? viewportY : regionY;
                // The clip is the intersection with the clip saved on entry. For example, a
                // viewport of 0 to 128 and a glyph at x 120 of width 10 leave 8 visible columns.
                int val1 = (viewportX + viewportWidth);
                int val2 = (regionX + regionWidth);
                dstClip[2] = ((val1 < val2) ? val1 : val2) - dstClip[0];
                val1 = (viewportY + viewportHeight);
                val2 = (regionY + regionHeight);
                dstClip[3] = ((val1 < val2) ? val1 : val2) - dstClip[1];

                //draw the character
                g.setClip(dstClip[0], dstClip[1], dstClip[2], dstClip[3]);
                // This places source point (glyphs[c][0], glyphs[c][1]) on the clip's top-left
                // corner.
                g.drawImage(fontImage, (x + xOffset) - glyphs[c][0], (y - glyphs[c][1]) + glyphs[c][4],
                             Graphics.LEFT | Graphics.TOP);

                xOffset += (glyphs[c][2] + spacing);

                // A space advances 3 pixels beyond its glyph width plus spacing.
                if (c == 32)
                    xOffset += 3;
            }
            catch (NullPointerException ex) {
                // Reached when glyphs[c] is null; the pen does not move.
                System.out.println("'" + text.charAt(i) + "'" + "(" + i + ")" + " cannot be found in the font.");
            }
		}

        //restore the clip rectangle
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
	
	
	// measure the width of a string
	private int measureWidth(String text){
		int width = 0;
		
		for (int i = 0; i < text.length(); i++) {
            try
            {
                // Codes above 255 and characters with no glyph add nothing. A space counts as 3
                // plus spacing, whatever its glyph width.
                if (text.charAt(i) > 255) continue;
			    if (text.charAt(i) == 32) width += 3 + spacing;
			    else width += glyphs[text.charAt(i)][2] + spacing;
            }
            catch (NullPointerException ex) {
            }
		}
		// The spacing after the last character is removed. For example, widths 5 and 6 with
		// spacing 1 give 12. An empty string gives -spacing.
		return width-spacing;
	}

}

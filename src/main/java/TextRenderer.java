/*
 * Draws and measures text in two bitmap fonts, numbered 0 and 1, and holds the game's language
 * strings. loadFontFiles or setFontImages fill per-font arrays; selectFont copies one font's
 * sheets and metrics into the shared current fields, which every measuring and drawing method
 * reads, so each public drawing call selects its font first and leaves it selected afterwards. A
 * character's cell in the sheet is its code minus 32, and a backslash starts an escape that picks
 * an extra cell drawn over or beside the next character. drawGlyphs and measureWidth share
 * escapeState, and each resets it at the start of a string.
 */
import java.io.DataInputStream;
import java.io.IOException;

import D3.ModelLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer {
  /**
   * Set by selectFont; mode 1 draws from currentSheet, any other mode from currentAltSheet.
   */
  private static Image currentSheet = null;
  private static Image currentAltSheet = null;
  
  /**
   * Indexed by font number, so only fonts 0 and 1 exist.
   */
  private static Image[] sheetImages = new Image[2];
  private static Image[] altSheetImages = new Image[2];
  
  /**
   * This and glyphWidth, glyphHeight and charWidths hold the selected font's values, overwritten
   * by each selectFont.
   */
  public static int lineSpacing = 0;
  public static int[] lineSpacings = new int[2];
  /**
   * Built once in setFontImages by tiling dark and light pieces across the screen width.
   */
  public static Image stripeSmall = null;
  public static Image stripe = null;
  
  public static byte[] charWidths;
  /**
   * One row per font, indexed by glyph cell: a glyph advances the pen by glyphWidth minus its
   * entry, so an entry of 4 with glyphWidth 11 moves the pen 7 pixels.
   */
  public static byte[][] charWidthTables = { { 
      4, 5, 7, 1, 8, 2, 2, 7, 5, 5, 
      5, 3, 6, 4, 7, 8, 3, 6, 3, 3, 
      2, 3, 3, 3, 2, 3, 6, 5, -1, 5, 
      4, 3, -1, 2, 2, 3, 1, 2, 2, 3, 
      1, 5, 4, 2, 3, 0, 1, 3, 2, 3, 
      2, 3, 3, 2, 3, 0, 2, 3, 2, 3, 
      6, 3, 2, 2, 3, 3, 4, 3, 4, 4, 
      2, 3, 5, 3, 2, 5, -1, 2, 3, 2, 
      2, 3, 4, 5, 2, 4, 0, 3, 2, 3, 
      3, 3, 3, 8, 8, 8, 4, 3, 6, 6, 
      2, 5, 3, 7, 2, 7, 8, -1, 3, 3, 
      -1, 0 }, { 
      
      2, 1, 1, -1, 0, -1, -1, 1, 0, 0, 
      1, 1, 1, 1, 3, -1, 0, 0, 0, 0, 
      0, 0, 0, 0, 0, 0, 3, -1, 2, 2, 
      0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 
      0, 1, 0, 0, 0, -1, 0, 0, 0, 0, 
      0, 0, 1, 0, 0, -1, 0, 0, 1, 0, 
      -1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 
      0, 0, 2, 3, 0, 3, -1, 0, 0, 0, 
      0, 1, 0, 1, 0, 0, -1, 1, 0, 0, 
      1, 1, 0, 2, 2, 2, 1, 1, 1, 0, 
      -1, 1, 0, 1, 0, 1, 2, 2, 2, 2, 
      2, 2 } };
  
  /**
   * Values used until the first selectFont.
   */
  public static int glyphWidth = 11;
  public static int glyphHeight = 12;
  
  public static int[] glyphWidths = new int[2];
  public static int[] glyphHeights = new int[2];
  
  /**
   * drawGlyphs sets the clip to 0, 0, clipWidth, clipHeight after each string, so these need to
   * hold the drawing area's size before text is drawn.
   */
  public static int clipHeight = 0;
  public static int clipWidth = 0;
  
  /**
   * Filled by loadLanguage; translate returns "" while sourceStrings is null.
   */
  private static String[] languageStrings = null;
  private static String[] sourceStrings = null;
  
  /**
   * 0 outside an escape, 1 right after a backslash.
   */
  private static byte escapeState = 0;
  
  /**
   * Reads baseName + ".hed", baseName + paletteName + ".pal" and baseName + ".dat"; for baseName
   * "/f" and paletteName "_a" the palette is "/f_a.pal". An alternate palette makes the second
   * sheet from the same pixels.
   */
  public static final void loadFontFiles(byte font, int width, int height, int spacing, String baseName, String paletteName, String altPaletteName) throws IOException { ModelLoader modelLoader = new ModelLoader();
    
    modelLoader.loadHeader(new StringBuffer().append(baseName).append(".hed").toString());
    modelLoader.loadPalette(new StringBuffer().append(baseName).append(paletteName).append(".pal").toString());
    modelLoader.loadPixels(new StringBuffer().append(baseName).append(".dat").toString());
    
    sheetImages[font] = modelLoader.toImage();
    
    if (altPaletteName != null) {
      modelLoader.loadPalette(new StringBuffer().append(baseName).append(altPaletteName).append(".pal").toString());
      altSheetImages[font] = modelLoader.toImage();
    } else {
      
      // Without an alternate palette both draw modes use the same sheet.
      altSheetImages[font] = sheetImages[font];
    } 
    
    setFontImages(font, width, height, spacing, sheetImages[font], altSheetImages[font]); }
  
  /**
   * Records the font's sheets and metrics, selects it, and on the first call builds the stripe
   * images, which needs GameCanvas.screenWidth to be set already.
   */
  public static final void setFontImages(byte font, int width, int height, int spacing, Image sheet, Image altSheet) throws IOException {
    sheetImages[font] = sheet;
    if (altSheet == null) {
      
      altSheetImages[font] = sheetImages[font];
    } else {
      
      altSheetImages[font] = altSheet;
    } 
    
    glyphWidths[font] = width;
    glyphHeights[font] = height;
    
    lineSpacings[font] = spacing;
    
    // The new font stays selected for whatever draws next.
    selectFont(font);
    
    // If loading throws before stripeSmall is assigned, the next call tries again; drawTextWithBar
    // skips the bar while stripe is null.
    if (stripeSmall == null) {
      
      try {
        
        Image smallDark = Image.createImage("/D2/ingame_bg_streep_small_d.png");
        Image smallLight = Image.createImage("/D2/ingame_bg_streep_small_l.png");
        
        // As wide as the screen and as tall as one piece, so the bar always spans the screen.
        stripeSmall = Image.createImage(GameCanvas.screenWidth, smallDark.getHeight());
        // Pieces alternate dark, light, dark, each placed one dark piece's width after the last.
        int useDark = 1;
        
        // Tile the stripe with alternating dark and light pieces.
        for (int x = 0; x < stripeSmall.getWidth(); x += smallDark.getWidth()) {
          
          if (useDark != 0) {
            
            stripeSmall.getGraphics().drawImage(smallDark, x, 0, Graphics.TOP | Graphics.LEFT);
          } else {
            
            stripeSmall.getGraphics().drawImage(smallLight, x, 0, Graphics.TOP | Graphics.LEFT);
          } 
          useDark = (useDark == 0) ? 1 : 0;
        } 
        
        Image dark = Image.createImage("/D2/ingame_bg_streep_d.png");
        Image light = Image.createImage("/D2/ingame_bg_streep_l.png");
        
        stripe = Image.createImage(GameCanvas.screenWidth, dark.getHeight());
        int useDarkLarge = 1;
        
        for (int x = 0; x < stripe.getWidth(); x += dark.getWidth()) {
          
          if (useDarkLarge != 0) {
            
            stripe.getGraphics().drawImage(dark, x, 0, Graphics.TOP | Graphics.LEFT);
          } else {
            
            stripe.getGraphics().drawImage(light, x, 0, Graphics.TOP | Graphics.LEFT);
          } 
          useDarkLarge = (useDarkLarge == 0) ? 1 : 0;
        }  return;
      } catch (Exception exception) {
        
        exception.printStackTrace();
        
        return;
      } 
    }
  }


  
  /**
   * Walks with indexOf from start and copies the text between matches: "x-y-z" with "-" replaced
   * by "+" gives "x+y+z".
   */
  public static final String replaceAll(String source, String target, String replacement) { int start = 0;
    
    int index = source.indexOf(target, start);
    String result = "";
    
    // Runs while a match is found at or after start.
    for (; index < source.length() && index > -1; index = source.indexOf(target, start)) {
      
      result = new StringBuffer().append(result).append(source.substring(start, index)).append(replacement).toString();
      start = index + target.length();
    } 
    
    // Adds whatever follows the last match; with no match the result is the source unchanged.
    result = new StringBuffer().append(result).append(source.substring(start)).toString();
    
    return result; }
  /**
   * font must be 0 or 1.
   */
  public static final void selectFont(byte font) { currentSheet = sheetImages[font];
    
    currentAltSheet = altSheetImages[font];
    
    glyphWidth = glyphWidths[font];
    glyphHeight = glyphHeights[font];
    
    charWidths = charWidthTables[font];
    
    lineSpacing = lineSpacings[font]; }

  /**
   * Selecting font 1 first makes the break points use font 1's widths; font 1 stays selected.
   */
  public static final String[] wrapTextSecondary(String text, int maxWidth) {
    selectFont((byte)1);
    return wrapText(text, maxWidth);
  }
  
  public static final int measureWrappedHeight(String text, int maxWidth) {
    return measureWrappedHeightFor((byte)0, text, maxWidth);
  }

  
  /**
   * Each line takes glyphHeight plus lineSpacing: 3 lines with height 12 and spacing 2 give 42.
   */
  public static final int measureWrappedHeightFor(byte font, String text, int maxWidth) {
    selectFont(font);
    
    String[] lines = wrapText(text, maxWidth);
    
    return lines.length * glyphHeight + lines.length * lineSpacing;
  }
  
  public static final void drawWrappedText(String text, int centerX, int y, int maxWidth, int mode, Graphics graphics) {
    drawWrappedTextWithFont((byte)0, text, centerX, y, maxWidth, mode, graphics);
  }

  
  /**
   * Each wrapped line is centred on centerX, and rows are glyphHeight + lineSpacing apart.
   */
  public static final void drawWrappedTextWithFont(byte font, String text, int centerX, int y, int maxWidth, int mode, Graphics graphics) {
    selectFont(font);
    
    String[] lines = wrapText(text, maxWidth);
    
    for (int i = 0; i < lines.length; i++) {
      
      drawTextWithFont(font, lines[i], centerX - measureWidth(lines[i]) / 2, y + i * (glyphHeight + lineSpacing), mode, graphics);
    } 
  }
  
  /**
   * Greedy wrap: characters collect in word while width sums their single-character widths; a
   * space moves word onto line and starts a new word with the space. Once the running width
   * exceeds maxWidth, line is emitted and scanning goes back to just after the last space. A line
   * with no space yet is never broken, so one word wider than maxWidth stays on one line.
   */
  private static String[] wrapText(String text, int maxWidth) {
    int width = 0;
    int pos = 0;
    int lineCount = 0;
    int breakPos = 0;
    String line = new String();
    String word = new String();
    
    // The two characters backslash and n in the text become a real line break.
    text = replaceAll(text, "\\n", "\n");

    
    // Generous size; the used lines are copied into an exact array at the end.
    String[] lines = new String[text.length() + 1];
    
    lines[0] = new String("");
    
    // Keeps looping after the text ends if the last line is still too wide, so that overflow is
    // broken too.
    while (pos < text.length() || width > maxWidth && !line.equals("")) {

      // The line is too wide: break it after the last complete word.
      if (width > maxWidth && !line.equals("")) {
        
        // Example with 6-pixel characters and maxWidth 20 on "ab cd": at 'c' the width reaches 24,
        // "ab" is emitted, pos goes back to 3 and "cd" is scanned again as the next line.
        pos = breakPos + 1;
        lines[lineCount] = line;
        lineCount++;
        
        lines[lineCount] = new String("");
        
        width = 0;
        line = "";
        word = "";
        continue;
      } 
      
      char c = text.charAt(pos);
      if (c == ' ') {
        
        line = new StringBuffer().append(line).append(word).toString();
        
        breakPos = pos;
        word = "";
      } 
      
      // A carriage return or a line feed ends the line where it stands; a line feed also moves
      // breakPos past itself.
      if (c == '\n' || c == '\r') {
        
        if (c == '\r') {
          
          lines[lineCount] = new StringBuffer().append(line).append(word).toString();
          lineCount++;
          
          lines[lineCount] = new String("");
          
          width = 0;
          line = "";
          word = "";
        } else if (c == '\n') {
          
          lines[lineCount] = new StringBuffer().append(line).append(word).toString();
          breakPos = pos + 1;
          lineCount++;
          
          lines[lineCount] = new String("");
          
          width = 0;
          line = "";
          word = "";
        } 
      } else {
        
        word = new StringBuffer().append(word).append(c).toString();
        width += measureWidth(new StringBuffer().append("").append(c).toString());
      } 
      pos++;
    } 
    
    // The last line is always added, so empty text gives one empty line.
    lines[lineCount] = new StringBuffer().append(line).append(word).toString();
    lineCount++;
    
    String[] result = new String[lineCount];
    
    for (int i = 0; i < result.length; i++) {
      result[i] = lines[i];
    }
    return result;
  }
  
  public static final void drawText(String text, int x, int y, int mode, Graphics graphics) {
    drawTextWithFont((byte)0, text, x, y, mode, graphics);
  }

  
  public static final void drawTextSecondary(String text, int x, int y, int mode, Graphics graphics) {
    drawTextWithFont((byte)1, text, x, y, mode, graphics);
  }

  
  /**
   * Mode 1 uses the main sheet; any other mode uses the alternate one, which is the main sheet
   * again when the font has no second palette.
   */
  private static void drawTextWithFont(byte font, String text, int x, int y, int mode, Graphics graphics) {
    selectFont(font);

    
    if (mode == 1) {
      
      drawGlyphs(currentSheet, x, y, text, graphics, true);
    } else {
      
      drawGlyphs(currentAltSheet, x, y, text, graphics, true);
    } 
  }

  /**
   * The table always has 121 entries, and entry i is line i + 2 of the file. At the end of the
   * file readLine catches the read error and returns what it has, so missing entries become "".
   */
  public static final void loadLanguage(String path) throws Exception {
    DataInputStream dataInputStream = new DataInputStream(Class.forName("TextRenderer").getResourceAsStream(path));
    try {

      // The first line holds a number that is parsed but not used for the table size.
      Integer.parseInt(readLine(dataInputStream));
      
      languageStrings = new String[121];

      
      for (int i = 0; i < languageStrings.length; i++) {
        
        try {
          
          languageStrings[i] = readLine(dataInputStream);
        } catch (Exception exception) {
          
          System.out.println(new StringBuffer().append("Read Language Data Exception: ").append(exception.toString()).toString());
        } 
      } 
    } finally {
      dataInputStream.close();
    }
  }
  
  /**
   * Each byte becomes one char, so only single-byte text reads correctly; a carriage return before
   * the line feed is removed by trim, and a failed read ends the line.
   */
  public static final String readLine(DataInputStream stream) {
    char c = '\n';
    String str = "";
    
    while (true) {
      
      try {
        
        c = (char)stream.readByte();
      } catch (Exception exception) {
        
        System.out.println(new StringBuffer().append("err: ").append(exception.toString()).toString());
        c = '\n';
      } 
      
      if (c == '\n') {
        return str.trim();
      }
      str = new StringBuffer().append(str).append(c).toString();
    } 
  }
  
  /**
   * The sheet is laid out in columns of rowsPerColumn cells: with a sheet 120 high and glyphHeight
   * 12 there are 10 rows, so 'A' (cell 33) is column 3, row 3. Each glyph is drawn by clipping to
   * its cell at the pen and drawing the whole sheet shifted so that cell lands there.
   */
  public static final void drawGlyphs(Image image, int x, int y, String text, Graphics graphics, boolean flag) { try {
      int rowsPerColumn = image.getHeight() / glyphHeight;
      int penX = x;
      int penY = y;
      int length = text.length();
      
      // Reset so a string ending in a backslash does not affect the next call.
      escapeState = 0;
      for (int i = 0; i < length; i++) {
        
        int offsetX = 0;
        int offsetY = 0;
        char c = text.charAt(i);
        
        int glyph = 0;
        
        // A backslash starts an escape sequence that selects a special glyph.
        if (c == '\\' && escapeState == 1) {
          
          // Two backslashes draw the backslash glyph itself, cell 92 - 32 = 60.
          glyph = c - 32;
          escapeState = 0;
        } else if (escapeState == 1) {
          
          // A character not listed here leaves glyph 0.
          switch (c) {
            
            case '#':
              glyph = 97;
              offsetX = -glyphWidth / 3;
              break;
            
            case '$':
              glyph = 98;
              break;
            
            case '%':
              glyph = 99;
              offsetX = glyphWidth / 3;
              break;
            
            case '*':
              glyph = 104;
              offsetX = -1;
              break;
            
            case ';':
              glyph = 100;
              break;
            
            case '<':
              glyph = 101;
              offsetX = glyphWidth / 4;
              offsetY = glyphHeight;
              break;
            
            case '=':
              glyph = 102;
              offsetX = 0;
              break;
            
            case '>':
              glyph = 103;
              break;
            
            case '}':
              glyph = 105;
              break;
            
            case '~':
              glyph = 106;
              offsetX = 0;
              break;
            
            default:
              break;
          } 
          
          if (glyph == 97 || glyph == 98 || glyph == 99 || glyph == 27 || glyph == 28 || glyph == 100 || glyph == 105 || glyph == 104 || glyph == 106) {

            
            if (c == ';') {
              
              offsetY = -(glyphHeight / 2 - 1);
              offsetX = glyphWidth / 4;
            }
            else if (c == '<') {
              
              offsetY = glyphHeight - 1;
            }
            else if (i < text.length() - 1) {

              
              // '@' < c < '[' means A to Z, and 'a' < c < '{' means b to z, so the mark sits
              // differently over capitals and lower case.
              if (text.charAt(i + 1) > '@' && text.charAt(i + 1) < '[') {
                
                offsetY = glyphHeight - 0;
              }
              else if (text.charAt(i + 1) > 'a' && text.charAt(i + 1) < '{') {
                
                offsetY = glyphHeight - 2;
              }
            
            } else {
              
              // An escape at the end of the string has no next character to measure against.
              offsetY = glyphHeight - 1;
            } 
            
            if ((glyph == 97 || glyph == 98 || glyph == 99) && i < text.length() - 1) {
              
              if (text.charAt(i + 1) > '@' && text.charAt(i + 1) < '[') {
                
                offsetY = glyphHeight + 1;
              }
              else if (text.charAt(i + 1) > 'a' && text.charAt(i + 1) < '{') {
                
                offsetY = glyphHeight - 1;
              } 
            }
          } else if (c == '=' || c == '>') {
            
            // These two end the escape here, so the pen advances after them.
            offsetY = glyphHeight / 2 - 5;
            escapeState = 0;
          } 
        } else if (escapeState == 0) {
          
          if (c == '\\') {
            
            // The backslash draws nothing and does not move the pen.
            escapeState = 1;
            continue;
          }
          
          glyph = text.charAt(i) - 32;
          // Cells 71, 74, 80, 81 and 89 are 'g', 'j', 'p', 'q' and 'y'.
          if (glyph == 71 || glyph == 74 || glyph == 80 || glyph == 81 || glyph == 89) {
            
            // Characters with descenders are shifted down per font.
            offsetY = -glyphHeight / 3;
            
            // The font is recognised by which font's alternate sheet is current; if both fonts
            // share one image, the font 0 branch wins.
            if (currentAltSheet == altSheetImages[0]) {
              
              offsetY += 3;
              
              if (glyph == 80) {
                
                offsetY += 0;
              }
              else if (glyph == 89) {
                
                offsetY--;
              } 
            
            }
            else if (currentAltSheet == altSheetImages[1]) {
              
              if (glyph == 71 || glyph == 80) {
                offsetY++;
              } else if (glyph == 89) {
                
                offsetY++;
              } 
            } 
          } 
        } 


        
        // From cell 65 up, each index moves one cell back: 'a' (65) and '`' (64) both draw cell
        // 64, and escape cells 97 to 106 draw 96 to 105. measureWidth makes the same shift.
        if (glyph >= 65) glyph--; 

        
        // These single-character nudges replace any offsetY set above.
        if (currentAltSheet == altSheetImages[0]) {
          
          if (c == '&') {
            
            offsetY = -1;
          } else if (c == '!') {
            
            offsetY = -1;
          } else if (c == 'h') {
            
            offsetY = 1;
          } 
        } else if (currentAltSheet == altSheetImages[1]) {
          
          if (c == 't') {
            
            offsetY = 1;
          } else if (c == 'y') {
            
            offsetY = -1;
          } 
        } 
        
        int drawX = penX;
        int drawY = penY;
        
        // With 10 rows per column, cell 33 gives columnOffset 3 * glyphWidth and a source shift of
        // 3 * glyphHeight.
        int columnOffset = glyph / rowsPerColumn * glyphWidth;
        int sourceY = drawY - glyph % rowsPerColumn * glyphHeight;
        int sourceX = drawX - columnOffset;
        
        // offsetX and offsetY move the clip and the sheet together, so the whole cell is shifted,
        // not cut.
        graphics.setClip(drawX - offsetX, drawY - offsetY, glyphWidth, glyphHeight);
        
        graphics.drawImage(image, sourceX - offsetX, sourceY - offsetY, Graphics.TOP | Graphics.LEFT);
        
        // An escape glyph other than '=', '>' or a second backslash ends with escapeState 1, so
        // the pen does not move and the next character is drawn at the same place under it.
        switch (escapeState) {
          
          case 0:
            penX += glyphWidth - charWidths[glyph];
            break;
          
          case 1:
            escapeState = 0;
            break;
          
          default:
            break;
        } 
      } 
      
      graphics.setClip(0, 0, clipWidth, clipHeight);
      return;
    } catch (Exception exception) {
      
      exception.printStackTrace();
      return;
    } } 
  /**
   * Sums the same per-glyph advances drawGlyphs uses; a backslash followed by one of the listed
   * escape characters adds no width.
   */
  public static final int measureWidth(String text) {
    int length = text.length();
    int width = 0;
    
    escapeState = 0;
    
    for (int i = 0; i < length; i++) {
      
      if (text.charAt(i) == '\\' && escapeState == 1) {
        
        escapeState = 0;
      } else {
        
        if ((text.charAt(i) == '#' || text.charAt(i) == '*' || text.charAt(i) == '%' || text.charAt(i) == '}' || text.charAt(i) == '~' || text.charAt(i) == '$' || text.charAt(i) == ';' || text.charAt(i) == '<' || text.charAt(i) == '=' || text.charAt(i) == '>') && escapeState == 1) {
          
          escapeState = 0;
          continue;
        }
        if (text.charAt(i) == '\\') {
          
          escapeState = 1;
          continue;
        } 
        escapeState = 0;
      }
      
      // Characters from 'a' up use one cell lower, as drawGlyphs does: 'b' (98) reads entry 65.
      if (text.charAt(i) >= 'a') {
        width += glyphWidth - charWidths[text.charAt(i) - 32 - 1];
      } else {
        width += glyphWidth - charWidths[text.charAt(i) - 32];
      } 
    } 

    
    return width; }
  
  /**
   * loadLanguage must have run; indexes past the table give "".
   */
  public static final String getString(int index) {
    if (index >= languageStrings.length)
      return ""; 
    return languageStrings[index];
  }
  
  /**
   * Returns the language string at the index where key matches sourceStrings, or key itself when
   * nothing matches.
   */
  public static final String translate(String key) {
    if (sourceStrings == null)
      return ""; 
    for (int i = 0; i < sourceStrings.length; i++) {
      
      if (key.equals(sourceStrings[i]))
        return languageStrings[i]; 
    } 
    return key;
  }
  
  /**
   * Draws the left soft-key label at barSpacing on labelY, as an icon cell from font 0 when
   * lookupIconCode knows the text, else as text on the stripe.
   */
  public static final void drawLabel(String text, Graphics graphics) {
    byte iconCode;
    if ((iconCode = lookupIconCode(text)) != -1) {
      
      drawIcon((byte)0, iconCode, GameCanvas.barSpacing, GameCanvas.labelY, 2, graphics);
    } else {
      
      drawTextWithBar(text, GameCanvas.barSpacing, GameCanvas.labelY, graphics);
    } 
  }

  
  public static final void drawLabelRight(String text, Graphics graphics) {
    byte iconCode;
    if ((iconCode = lookupIconCode(text)) != -1) {
      
      drawIcon((byte)0, iconCode, GameCanvas.screenWidth - GameCanvas.barSpacing - glyphWidth, GameCanvas.labelY, 2, graphics);
    } else {
      
      drawTextWithBar(text, GameCanvas.screenWidth - GameCanvas.barSpacing - measureWidth(text), GameCanvas.labelY, graphics);
    } 
  }
  
  // Compares by reference against the loaded language strings.
  public static final byte lookupIconCode(String text) {
    // Only the exact objects getString returns match, so an equal string built elsewhere is drawn
    // as text.
    byte code = -1;
    
    if (text == getString(19)) {
      code = 97;
    } else if (text == getString(21)) {
      code = 97;
    } else if (text == getString(20)) {
      code = 111;
    } else if (text == getString(17)) {
      code = 97;
    } else if (text == getString(76)) {
      code = 97;
    } else if (text == getString(77)) {
      code = 111;
    } else if (text == getString(82)) {
      code = 83;
    } else if (text == getString(81)) {
      code = 69;
    } else if (text == getString(83)) {
      code = 55;
    } else if (text == getString(84)) {
      code = 97;
    }
    
    return code; }
  /**
   * Icon cells are counted row by row, 14 to a row, not by column as in drawGlyphs: code 97 is row
   * 6, column 13. The clip is set back to the full screen afterwards.
   */
  public static final void drawIcon(byte font, byte code, int x, int y, int mode, Graphics graphics) {
    selectFont(font);
    
    Image image = (mode == 2) ? currentAltSheet : currentSheet;
    
    int row = code / 14;
    int column = code % 14;
    
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    graphics.setClip(x, y, glyphWidth, glyphHeight);
    graphics.drawImage(image, x - column * glyphWidth, y - row * glyphHeight, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); }

  
  /**
   * The stripe is clipped to the text's width plus 3 pixels each side; it is skipped while stripe
   * is null, and the text is drawn 2 pixels lower in font 0 from the alternate sheet.
   */
  public static final void drawTextWithBar(String text, int x, int y, Graphics graphics) {
    if (stripe != null) {
      
      graphics.setClip(x - 3, y, measureWidth(text) + 6, stripe.getHeight());
      graphics.drawImage(stripe, graphics.getClipX(), graphics.getClipY(), Graphics.TOP | Graphics.LEFT);
    } 
    drawText(text, x, y + 2, 2, graphics);
  }
}

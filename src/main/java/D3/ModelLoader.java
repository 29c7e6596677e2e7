/*
 * Turns three resources into one ARGB Image: loadHeader sets the size, loadPalette the colour
 * table, loadPixels one palette index byte per pixel, and toImage combines them. All three loads
 * must come before toImage. Because the pixels are kept, loadPalette can be called again and
 * toImage again to get a second image of the same shapes in other colours, as
 * TextRenderer.loadFontFiles does.
 */
package D3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds a bitmap font sheet from three plain files:
 * .hed = width and height as two big-endian shorts,
 * .pal = colours as 3 bytes R, G, B each (colour 0 is transparent),
 * .dat = one palette index per pixel, row by row.
 */
public final class ModelLoader {
  private int width = 0;
  private int height = 0;
  private int[] colors = null;
  private byte[] pixels = null;

  public ModelLoader() {
  }

  public final void loadHeader(String headerPath) throws IOException {
    byte[] data = readResource(headerPath);
    if (data.length < 4) {
      throw new IOException(headerPath);
    }
    // Big-endian: bytes 0x01, 0x40 give width 320; masking with 0xFF stops bytes above 127 from
    // sign-extending.
    width = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    height = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
  }

  public final void loadPalette(String palettePath) throws IOException {
    byte[] data = readResource(palettePath);
    // Trailing bytes that do not make a full triple are dropped: 10 bytes give 3 colours.
    colors = new int[data.length / 3];
    for (int i = 0; i < colors.length; i++) {
      // Every palette colour is made fully opaque; transparency comes only from index 0 in
      // toImage.
      colors[i] = 0xFF000000 | ((data[i * 3] & 0xFF) << 16) | ((data[i * 3 + 1] & 0xFF) << 8) | (data[i * 3 + 2] & 0xFF);
    }
  }

  public final void loadPixels(String dataPath) throws IOException {
    pixels = readResource(dataPath);
  }

  public final Image toImage() throws IOException {
    // Pixel bytes beyond width * height are ignored; fewer throw.
    if (colors == null || pixels == null || pixels.length < width * height) {
      throw new IOException("font data");
    }
    int[] argb = new int[width * height];
    for (int i = 0; i < argb.length; i++) {
      int index = pixels[i] & 0xFF;
      // Index 0 and any index past the palette's end leave the pixel 0, which is fully transparent
      // because createRGBImage is told to use alpha.
      if (index != 0 && index < colors.length) {
        argb[i] = colors[index];
      }
    }
    return Image.createRGBImage(argb, width, height, true);
  }

  private static byte[] readResource(String path) throws IOException {
    InputStream in = ModelLoader.class.getResourceAsStream(path);
    if (in == null) {
      throw new IOException(path);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[256];
    try {
      int count;
      // Reads until read returns 0 or -1.
      while ((count = in.read(buffer, 0, buffer.length)) > 0) {
        out.write(buffer, 0, count);
      }
    } finally {
      // The stream is closed even when a read throws.
      in.close();
    }
    return out.toByteArray();
  }
}

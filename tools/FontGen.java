import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the glyph resources that GMIDlet reads: /font (readGlyphs), /minisoyo_index.pak
 * (loadCharIndex), /minisoyo_en_10.pak (loadEnFont) and /minisoyo_cn_12.pak (loadCnFont).
 * The bitmaps are rasterised from a TrueType font on this machine, antialiasing off, with a
 * threshold. Usage: java FontGen src/main/resources   (see tools/FONTS.md)
 */
public class FontGen
{
  static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf";
  static final float FONT_SIZE = 10f;

  static final int EN_ROWS = 10;    // enVariant: rows of an ASCII glyph
  static final int EN_WIDTH = 6;    // the width byte of every ASCII glyph (at most 8)
  static final int EN_BASELINE = 8; // first row below the baseline
  static final int CN_SIZE = 12;    // cnVariant = glyphSize: an index glyph is CN_SIZE x CN_SIZE
  static final int CN_SHIFT = 2;    // drawString draws ASCII 2 rows lower than index glyphs

  static final int SETS = 5;        // glyph sets 0-4, one strip each
  static final int STRIP_HEIGHT = 10; // line height 13: the unit sheet fits 208 px
  // the non-letter characters of a strip (its glyphKeys); a strip holds A-Z, a-z, then these, so
  // it is EN_WIDTH*(52+keys) wide
  static final String KEYS = "0123456789!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

  // characters from /minisoyo_cn_12.pak: '~' (not in the ASCII range of lookupChar) and Latin-1
  static final String EXTRA = "~"
      + "\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF"
      + "\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D8\u00D9\u00DA\u00DB\u00DC\u00DD\u00DF"
      + "\u00E0\u00E1\u00E2\u00E3\u00E4\u00E5\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF"
      + "\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F8\u00F9\u00FA\u00FB\u00FC\u00FD\u00FF"
      + "\u0152\u0153\u0178\u00AB\u00BB\u00A1\u00BF\u00B0\u20AC\u2019";

  public static void main(String[] args) throws Exception
  {
    File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
    dir.mkdirs();
    Font font = loadFont();

    Generator.write(dir, "font", fontFile());
    Generator.write(dir, "minisoyo_index.pak", indexFile());
    Generator.write(dir, "minisoyo_en_" + EN_ROWS + ".pak", enFile(font));
    Generator.write(dir, "minisoyo_cn_" + CN_SIZE + ".pak", cnFile(font));
    System.out.println("font: " + font.getFontName() + ", wrote glyph files to " + dir);
  }

  static Font loadFont() throws Exception
  {
    File f = new File(FONT_FILE);
    if (f.exists())
      return Font.createFont(Font.TRUETYPE_FONT, f).deriveFont(FONT_SIZE);
    System.out.println("no " + FONT_FILE + ": using the JDK's Monospaced font");
    return new Font("Monospaced", Font.PLAIN, Math.round(FONT_SIZE));
  }

  /** readGlyphs: the strips, the (empty) character map, then one settings block a strip. */
  static byte[] fontFile() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    byte[] png = Generator.png(Generator.flat(EN_WIDTH * (52 + KEYS.length()), STRIP_HEIGHT, 0xFFFFFF));
    for (int i = 0; i < SETS; i++)
    {
      out.writeByte(0);            // flags: one uncompressed frame
      out.writeShort(png.length);
      out.write(png);
    }
    out.writeUTF("");              // charMapFrom
    out.writeUTF("");              // charMapTo
    out.writeShort(0);             // charStyles
    out.writeShort(0);
    out.writeShort(0);
    for (int i = 0; i < SETS; i++)
    {
      out.writeUTF(KEYS);          // glyphKeys: fixed width = strip width / (52 + keys)
      out.writeShort(0);           // no tags
    }
    out.close();
    return bytes.toByteArray();
  }

  /** loadCharIndex: cnVariant, enVariant, a short count, then one UTF key a glyph of the cn file. */
  static byte[] indexFile() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(CN_SIZE);
    out.writeByte(EN_ROWS);
    out.writeShort(EXTRA.length());
    for (int i = 0; i < EXTRA.length(); i++)
      out.writeUTF(EXTRA.substring(i, i + 1));
    out.close();
    return bytes.toByteArray();
  }

  /** drawString: glyph c = ch - ' ' at c*(EN_ROWS+1): a width byte, then a byte a row, MSB left. */
  static byte[] enFile(Font font)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (char ch = ' '; ch <= '~'; ch++)
    {
      boolean[][] px = raster(font, ch, EN_WIDTH, EN_ROWS, EN_BASELINE);
      out.write(EN_WIDTH);
      for (int y = 0; y < EN_ROWS; y++)
      {
        int row = 0;
        for (int x = 0; x < EN_WIDTH; x++)
          if (px[y][x])
            row |= 0x80 >> x;
        out.write(row);
      }
    }
    return out.toByteArray();
  }

  /** drawString: index glyph i at i*2*CN_SIZE: two bytes a row (columns 0-7, then 8-15). */
  static byte[] cnFile(Font font)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int left = (CN_SIZE - EN_WIDTH) / 2;
    for (int i = 0; i < EXTRA.length(); i++)
    {
      boolean[][] px = raster(font, EXTRA.charAt(i), EN_WIDTH, CN_SIZE, EN_BASELINE + CN_SHIFT);
      for (int y = 0; y < CN_SIZE; y++)
      {
        int row = 0;
        for (int x = 0; x < EN_WIDTH; x++)
          if (px[y][x])
            row |= 0x8000 >> (left + x);
        out.write(row >> 8);
        out.write(row & 0xFF);
      }
    }
    return out.toByteArray();
  }

  /**
   * Draws ch with its baseline at row baseline, then centres its ink in the first width-1 columns
   * (the last column is the gap to the next glyph; a wider glyph may use it, a still wider one is
   * clipped at both sides).
   */
  static boolean[][] raster(Font font, char ch, int width, int rows, int baseline)
  {
    int pad = 8, w = width + 2 * pad;
    BufferedImage img = new BufferedImage(w, rows, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setColor(Color.BLACK);
    g.fillRect(0, 0, w, rows);
    g.setColor(Color.WHITE);
    g.setFont(font);
    g.drawString(String.valueOf(ch), pad, baseline);
    g.dispose();

    int minX = w, maxX = -1;
    boolean[][] ink = new boolean[rows][w];
    for (int y = 0; y < rows; y++)
      for (int x = 0; x < w; x++)
        if ((img.getRGB(x, y) & 0xFF) >= 128)
        {
          ink[y][x] = true;
          minX = Math.min(minX, x);
          maxX = Math.max(maxX, x);
        }

    boolean[][] px = new boolean[rows][width];
    if (maxX < 0)
      return px;
    int inkWidth = maxX - minX + 1;
    int room = inkWidth <= width - 1 ? width - 1 : width;
    int from = minX - (room - inkWidth) / 2;
    if (inkWidth > room)
      from = minX + (inkWidth - room) / 2;
    for (int y = 0; y < rows; y++)
      for (int x = 0; x < width; x++)
      {
        int sx = from + x;
        px[y][x] = sx >= 0 && sx < w && ink[y][sx];
      }
    return px;
  }
}

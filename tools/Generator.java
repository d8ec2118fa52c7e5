import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the MIDlet's resources, each in the byte layout its reader reads: /lm, /br (splash),
 * /l (keys, images, sprite frames, loading bar, template indexes, levels, sounds, unit tables,
 * regions), /spr and the sheets /s5../s22 (sprite templates), /lang and /text__<code>.txt.
 * Then it runs FontGen (glyph files) and WorldData (/pl, /s, /0../2). See tools/SPRITES.md.
 * Usage: java Generator src/main/resources
 */
public class Generator
{
  static final int FONT_STRIPS = FontGen.SETS;   // strips in /font: slots imageCount..+4
  static final int IMAGE_COUNT = 18;             // /l images, slots 0-17

  // sprite sheet types: slot imageLimit + type, file /s(FONT_STRIPS + type); one flat colour each
  static final int BAR_BG = 0, BAR_FILL = 1, BLUE = 2, BLACK = 3, WHITE = 4, RED = 5, GREEN = 6,
      PURPLE = 7, YELLOW = 8, BROWN = 9, MAGENTA = 10, CYAN = 11, BODY = 12;
  static final int[] SHEET_COLORS = { 0x303030, 0xFF9020, 0x2050E0, 0x000000, 0xFFFFFF, 0xD02020,
      0x20A040, 0x9030C0, 0xF0D020, 0x805020, 0xE020C0, 0x20C0D0,
      // battle bodies of unit types 0-5 (the colours Game flashes for them)
      0x0227D9, 0xD90202, 0xC7D1FE, 0x49D902, 0xB102D9, 0x828282 };

  // template indexes in /spr (tools/SPRITES.md)
  static final int T_HERO = 0, T_OPENING = 1, T_HAND = 2, T_SHOP = 3, T_SPARK = 4, T_PLAYER = 5,
      T_BODY = 12;

  public static void main(String[] args) throws Exception
  {
    File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
    dir.mkdirs();
    write(dir, "lm", splashA());
    write(dir, "br", splashB());
    write(dir, "l", lFile());
    write(dir, "spr", templates());
    for (int t = 0; t < SHEET_COLORS.length; t++)
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      int w = t <= BAR_FILL ? 128 : 64, h = t <= BAR_FILL ? 8 : 64;
      imageRecord(out, png(flat(w, h, SHEET_COLORS[t])));
      write(dir, "s" + (FONT_STRIPS + t), b.toByteArray());
    }
    Texts.write(dir);
    FontGen.main(new String[] { dir.getPath() });
    WorldData.main(new String[] { dir.getPath() });
    System.out.println("Generator: wrote resources to " + dir);
  }

  // ---------------------------------------------------------------- images

  static BufferedImage flat(int w, int h, int rgb)
  {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    fill(img, 0, 0, w, h, rgb);
    return img;
  }

  static void fill(BufferedImage img, int x, int y, int w, int h, int rgb)
  {
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(x, y, w, h);
    g.dispose();
  }

  /** Equal cells in a row, one colour each. */
  static BufferedImage strip(int cellW, int cellH, int[] colors)
  {
    BufferedImage img = flat(cellW * colors.length, cellH, colors[0]);
    for (int i = 1; i < colors.length; i++)
      fill(img, i * cellW, 0, cellW, cellH, colors[i]);
    return img;
  }

  static byte[] png(BufferedImage img) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    return b.toByteArray();
  }

  /** GMIDlet.readImage / loadImageFrames: flag byte 0 (one frame), short length, PNG bytes. */
  static void imageRecord(DataOutputStream out, byte[] png) throws IOException
  {
    out.writeByte(0);
    out.writeShort(png.length);
    out.write(png);
  }

  static byte[] splashA() throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    imageRecord(out, png(flat(120, 60, 0x2050E0)));   // centred picture
    imageRecord(out, png(flat(16, 8, 0xFF9020)));     // tile along the top and bottom edges
    return b.toByteArray();
  }

  static byte[] splashB() throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    imageRecord(new DataOutputStream(b), png(flat(120, 60, 0x20A040)));
    return b.toByteArray();
  }

  /**
   * GMIDlet.drawNumber's strip: the ten digits of the text font, black on white, in cells of 11.
   * A 1 is drawn 4 columns further right, as the next digit moves 8 px closer after a 1.
   */
  static BufferedImage digits() throws Exception
  {
    Font font = FontGen.loadFont();
    BufferedImage img = flat(110, FontGen.EN_ROWS, 0xFFFFFF);
    for (int d = 0; d < 10; d++)
    {
      boolean[][] px = FontGen.raster(font, (char) ('0' + d), FontGen.EN_WIDTH, FontGen.EN_ROWS, FontGen.EN_BASELINE);
      for (int y = 0; y < FontGen.EN_ROWS; y++)
        for (int x = 0; x < FontGen.EN_WIDTH; x++)
          if (px[y][x])
            img.setRGB(d * 11 + (d == 1 ? 4 : 0) + x, y, 0x000000);
    }
    return img;
  }

  static BufferedImage[] images() throws Exception
  {
    BufferedImage[] im = new BufferedImage[IMAGE_COUNT];
    im[0] = flat(176, 24, 0x1A2A6A);            // header
    im[1] = flat(16, 16, 0x123A6A);             // background tile
    im[2] = flat(8, 8, 0x808080);               // not drawn
    // arrows: 1x2 (up/down) and 2x1 (left/right); 8 high so that the unit sheet fits the screen
    im[3] = flat(16, 8, 0xFFD040);
    im[4] = digits();                           // digits 0-9
    im[5] = flat(8, 18, 0x404040);              // text-box arrows, 1x3
    im[6] = flat(16, 10, 0xFFD040);             // game-menu key icon
    im[7] = flat(40, 10, 0x2050E0);             // name plate of nameId 0 (region 7)
    im[8] = flat(40, 10, 0xD02020);             // nameId 1 (region 8)
    im[9] = flat(40, 10, 0x20A040);             // nameId 2 (region 9)
    int[] types = new int[6];
    System.arraycopy(SHEET_COLORS, BODY, types, 0, 6);
    im[10] = strip(16, 16, types);              // unit type icons
    im[11] = strip(8, 8, new int[] { 0xFFFFFF, 0x808080, 0xD02020, 0x20A040, 0x9030C0, 0x20C0D0 });
    im[12] = flat(8, 8, 0x202020);              // box corners, 2x2
    im[13] = flat(24, 24, 0xFFFFFF);            // arena centre
    // tilesets of levels 0-2: 0 wall, 1 wall, 2 water (blocking), 3 floor, 4 path, 5 flower,
    // 6 carpet, 7 grass
    im[14] = strip(8, 8, new int[] { 0x5A4A3A, 0x3A2A1A, 0x2060C0, 0x9AC060, 0xC0A070, 0xF04080, 0xA03030, 0x60A040 });
    im[15] = strip(8, 8, new int[] { 0x404050, 0x202030, 0x1040A0, 0x808090, 0xA0A0B0, 0xE0E040, 0x603080, 0x507050 });
    im[16] = strip(8, 8, new int[] { 0x704020, 0x502010, 0x3070D0, 0xD0B080, 0xE0C090, 0xF06060, 0x2040A0, 0x80B060 });
    // power-bar stage sheet (regions 0-6)
    BufferedImage bar = flat(124, 120, 0xE04040);
    fill(bar, 0, 40, 100, 40, 0xE0A040);
    fill(bar, 0, 80, 100, 40, 0x40C040);
    fill(bar, 100, 0, 24, 120, 0x000000);
    fill(bar, 106, 0, 4, 12, 0x808080);
    fill(bar, 116, 0, 8, 16, 0xFFFFFF);
    im[17] = bar;
    return im;
  }

  // regions: {sheet slot, x, y, w, h}, in region order
  static final int[][] REGIONS = {
    { 17, 100, 0, 6, 12 },   // 0 bar left end
    { 17, 106, 0, 4, 12 },   // 1 bar step
    { 17, 110, 0, 6, 12 },   // 2 bar right end
    { 17, 116, 0, 8, 16 },   // 3 knob
    { 17, 0, 0, 100, 40 },   // 4-6 the three sliding pictures
    { 17, 0, 40, 100, 40 },
    { 17, 0, 80, 100, 40 },
    { 7, 0, 0, 40, 10 },     // 7-9 name plates of nameId 0-2
    { 8, 0, 0, 40, 10 },
    { 9, 0, 0, 40, 10 },
  };

  // ---------------------------------------------------------------- /l

  static byte[] lFile() throws Exception
  {
    Sheets frames = new Sheets();
    Spr bar = loadingBar(frames);
    List<Spr> spr = buildTemplates(frames);   // registers the frames the templates use

    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeShort(1);
    // keyCodes: [0]/[1] left/right soft, [3] fire, [7]-[10] up/down/left/right,
    // [11] the game-menu key (left soft, F1), [12] the other soft key (right, F2: back);
    // [1] != [11] puts the menu key icon and default commands on the left, clear of the
    // opponent's plate at the bottom right. The rest clear/fire.
    out.write(new byte[] { -6, -7, -8, -5, -5, -8, -8, -1, -2, -3, -4, -6, -7, -8, -8 });
    out.writeByte(IMAGE_COUNT);
    out.writeByte(FONT_STRIPS);
    out.writeByte(SHEET_COLORS.length);
    frames.write(out);
    bar.write(out);
    BufferedImage[] im = images();
    for (int i = 0; i < im.length; i++)
      imageRecord(out, png(im[i]));
    out.writeByte(1);          // frameStep
    out.writeByte(T_HERO);     // heroIndex
    out.writeByte(T_OPENING);  // menu sprite
    out.writeByte(T_HAND);     // tutorial hand
    out.writeByte(T_SHOP);     // shop sprite
    out.writeByte(T_SPARK);    // hit spark
    out.writeShort(3);         // levelTilesets: tileset of each level
    out.write(new byte[] { 0, 1, 2 });
    out.writeShort(1);         // lockedAtStart: levels locked at a new game
    out.write(new byte[] { 1 });
    out.writeByte(3);          // levelCount
    sounds(out);
    unitTables(out);
    out.writeByte(REGIONS.length);
    out.writeShort(REGIONS.length);   // one group a region
    for (int i = 0; i < REGIONS.length; i++)
    {
      int[] r = REGIONS[i];
      out.writeShort(1);
      out.writeByte(r[0] - 7);
      out.write(new byte[] { (byte) r[1], (byte) r[2], (byte) r[3], (byte) r[4] });
    }
    out.close();
    templatesCache = spr;
    return b.toByteArray();
  }

  static List<Spr> templatesCache;

  static byte[] templates() throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeShort(templatesCache.size());
    for (int i = 0; i < templatesCache.size(); i++)
      templatesCache.get(i).write(out);
    return b.toByteArray();
  }

  // ---------------------------------------------------------------- sounds

  static void sounds(DataOutputStream out) throws IOException
  {
    out.writeShort(6);
    media(out, midi(new int[] { 60, 64, 67, 72, 67, 64 }, 0, 48), 0, 0);    // menu
    media(out, midi(new int[] { 55, 57, 60, 62, 60, 57 }, 24, 48), 0, 1);   // map
    media(out, midi(new int[] { 48, 48, 51, 48, 53, 51 }, 30, 24), 0, 2);   // battle
    media(out, wav(), 1, 7);                                               // effect
    tone(out, 72, 80, 80, 8);
    tone(out, 84, 60, 80, 9);
  }

  /** Type 4: short length, the media bytes, the mime index byte; then the slots. */
  static void media(DataOutputStream out, byte[] data, int mime, int slot) throws IOException
  {
    out.writeByte(4);
    out.writeShort(data.length);
    out.write(data);
    out.writeByte(mime);
    out.writeShort(1);
    out.writeByte(slot);
    out.writeShort(0);
  }

  /** Type 5: note, duration in ms (kept as a signed byte, so below 128), volume. */
  static void tone(DataOutputStream out, int note, int ms, int volume, int slot) throws IOException
  {
    out.writeByte(5);
    out.writeByte(note);
    out.writeShort(ms);
    out.writeByte(volume);
    out.writeShort(1);
    out.writeByte(slot);
    out.writeShort(0);
  }

  /** A format-0 standard MIDI file playing the notes once, ticks each (96 a quarter). */
  static byte[] midi(int[] notes, int program, int ticks) throws IOException
  {
    ByteArrayOutputStream t = new ByteArrayOutputStream();
    t.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 });  // 120 bpm
    t.write(new byte[] { 0, (byte) 0xC0, (byte) program });
    for (int i = 0; i < notes.length; i++)
    {
      t.write(new byte[] { 0, (byte) 0x90, (byte) notes[i], 96 });
      t.write(varLen(ticks));
      t.write(new byte[] { (byte) 0x80, (byte) notes[i], 64 });
    }
    t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeBytes("MThd");
    out.writeInt(6);
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(96);
    out.writeBytes("MTrk");
    out.writeInt(t.size());
    out.write(t.toByteArray());
    return b.toByteArray();
  }

  static byte[] varLen(int v)
  {
    if (v < 128)
      return new byte[] { (byte) v };
    return new byte[] { (byte) (0x80 | (v >> 7)), (byte) (v & 0x7F) };
  }

  /** 0.1 s of an 880 Hz square wave, 8-bit mono PCM at 8000 Hz. */
  static byte[] wav() throws IOException
  {
    int n = 800;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeBytes("RIFF");
    out.writeInt(Integer.reverseBytes(36 + n));
    out.writeBytes("WAVEfmt ");
    out.writeInt(Integer.reverseBytes(16));
    out.writeShort(Short.reverseBytes((short) 1));       // PCM
    out.writeShort(Short.reverseBytes((short) 1));       // mono
    out.writeInt(Integer.reverseBytes(8000));
    out.writeInt(Integer.reverseBytes(8000));            // bytes a second
    out.writeShort(Short.reverseBytes((short) 1));       // block align
    out.writeShort(Short.reverseBytes((short) 8));       // bits
    out.writeBytes("data");
    out.writeInt(Integer.reverseBytes(n));
    for (int i = 0; i < n; i++)
      out.writeByte((i / 5) % 2 == 0 ? 0xB0 : 0x50);
    return b.toByteArray();
  }

  // ---------------------------------------------------------------- unit tables

  static final String[] UNITS = { "Brook", "Ember", "Frost", "Thorn", "Shade", "Stone" };
  // spell kind 0 sets a unit's type, so one entry a unit type
  static final String[] KIND0 = { "Water Form", "Fire Form", "Ice Form", "Leaf Form", "Dusk Form", "Rock Form" };
  static final byte[][] KIND0_STATS = { { 2, 2, 1 }, { 3, 1, 1 }, { 1, 2, 2 }, { 2, 1, 2 }, { 3, 2, 0 }, { 1, 3, 2 } };
  static final String[] KIND1 = { "Calm", "Swift", "Strong", "Mighty" };
  static final byte[][] KIND1_STATS = { { 0, 1, 0 }, { 1, 0, 1 }, { 2, 1, 0 }, { 3, 1, 1 } };
  static final String[] KIND2 = { "Light Guard", "Shield", "Fortress", "Aegis" };
  static final byte[][] KIND2_STATS = { { 0, 1, 1 }, { 1, 2, 1 }, { 0, 3, 2 }, { 1, 3, 3 } };
  // card values: the damage rate in percent, and the price (one a card name in the texts)
  static final byte[] CARD_VALUES = { 60, 75, 90, 100, 120 };

  static void unitTables(DataOutputStream out) throws IOException
  {
    out.writeShort(UNITS.length);
    for (int t = 0; t < UNITS.length; t++)
    {
      out.writeUTF(UNITS[t]);
      out.writeShort(3);
      // valueA is the type itself, so Unit.matchPreset finds the preset
      out.write(new byte[] { (byte) t, (byte) (t % KIND1.length), (byte) ((t + 1) % KIND2.length) });
      out.writeByte(T_BODY + t);      // bodySprites: the body template
      out.writeByte(2 + t % 3);       // masses
    }
    table(out, KIND0, KIND0_STATS);
    table(out, KIND1, KIND1_STATS);
    table(out, KIND2, KIND2_STATS);
    out.writeShort(CARD_VALUES.length);
    out.write(CARD_VALUES);
  }

  static void table(DataOutputStream out, String[] names, byte[][] stats) throws IOException
  {
    out.writeShort(names.length);
    for (int i = 0; i < names.length; i++)
    {
      out.writeUTF(names[i]);
      out.writeShort(stats[i].length);
      out.write(stats[i]);
    }
  }

  // ---------------------------------------------------------------- sprites

  /** The frame records of /l (readSpriteData): one group a frame, each {type, x, y, w, h}. */
  static final class Sheets
  {
    final List<int[]> frames = new ArrayList<int[]>();

    /** A w x h frame of sheet type t (flat, so always at 0,0); the index is shared. */
    int frame(int t, int w, int h)
    {
      for (int i = 0; i < frames.size(); i++)
      {
        int[] f = frames.get(i);
        if (f[0] == t && f[3] == w && f[4] == h)
          return i;
      }
      frames.add(new int[] { t, 0, 0, w, h });
      return frames.size() - 1;
    }

    void write(DataOutputStream out) throws IOException
    {
      out.writeShort(frames.size());
      out.writeShort(frames.size());
      for (int i = 0; i < frames.size(); i++)
      {
        int[] f = frames.get(i);
        out.writeShort(1);
        out.writeByte(f[0]);
        out.write(new byte[] { (byte) f[1], (byte) f[2], (byte) f[3], (byte) f[4] });
      }
    }
  }

  /** One template in Sprite.readFrames layout. */
  static final class Spr
  {
    final Sheets sheets;
    final List<byte[]> variants = new ArrayList<byte[]>();
    final List<short[]> anims = new ArrayList<short[]>();

    Spr(Sheets sheets)
    {
      this.sheets = sheets;
    }

    /** bounds {kind, left, top, right, bottom}, parts {type, x, y, w, h}...; returns its index */
    int variant(int[] bounds, int[]... parts)
    {
      byte[] v = new byte[5 + 4 * parts.length];
      for (int i = 0; i < 5; i++)
        v[i] = (byte) bounds[i];
      for (int p = 0; p < parts.length; p++)
      {
        int f = sheets.frame(parts[p][0], parts[p][3], parts[p][4]);
        v[5 + 4 * p] = (byte) parts[p][1];
        v[6 + 4 * p] = (byte) parts[p][2];
        v[7 + 4 * p] = (byte) (f >> 8);
        v[8 + 4 * p] = (byte) f;
      }
      variants.add(v);
      return variants.size() - 1;
    }

    /** {pathType, repeat limit, end flags, then the steps' shorts} */
    void anim(int pathType, int repeat, int endFlags, int... steps)
    {
      short[] a = new short[3 + steps.length];
      a[0] = (short) pathType;
      a[1] = (short) repeat;
      a[2] = (short) endFlags;
      for (int i = 0; i < steps.length; i++)
        a[3 + i] = (short) steps[i];
      anims.add(a);
    }

    void write(DataOutputStream out) throws IOException
    {
      out.writeShort(variants.size());
      for (int i = 0; i < variants.size(); i++)
      {
        byte[] v = variants.get(i);
        out.writeShort((v.length - 5) / 4);
        out.write(v);
      }
      out.writeShort(anims.size());
      for (int i = 0; i < anims.size(); i++)
      {
        short[] a = anims.get(i);
        int per = a[0] == 4 ? 2 : 4;
        out.writeShort((a.length - 3) / per);
        out.writeByte(a[0]);
        out.writeByte(a[1]);
        out.writeByte(a[2]);
        for (int k = 3; k < a.length; k++)
          out.writeShort(a[k]);
      }
    }
  }

  static int[] box(int kind, int l, int t, int r, int b)
  {
    return new int[] { kind, l, t, r, b };
  }

  static int[] part(int type, int x, int y, int w, int h)
  {
    return new int[] { type, x, y, w, h };
  }

  /** Loading bar: variant i is the bar filled to (i+1)/20; animation 0 steps through all 20. */
  static Spr loadingBar(Sheets sheets)
  {
    Spr s = new Spr(sheets);
    int[] steps = new int[40];
    for (int i = 0; i < 20; i++)
    {
      s.variant(box(0, -60, 0, 60, 8), part(BAR_BG, -60, 0, 120, 8), part(BAR_FILL, -60, 0, 6 * (i + 1), 8));
      steps[2 * i] = 2;
      steps[2 * i + 1] = i;
    }
    s.anim(4, 0, 0, steps);
    return s;
  }

  static List<Spr> buildTemplates(Sheets sh)
  {
    List<Spr> list = new ArrayList<Spr>();

    // 0 hero of the main menu
    Spr s = new Spr(sh);
    s.variant(box(0, -8, -24, 8, 1), part(BLUE, -8, -24, 16, 24), part(BLACK, -5, -20, 2, 2), part(BLACK, 3, -20, 2, 2));
    s.variant(box(0, -8, -24, 8, 1), part(BLUE, -8, -26, 16, 24), part(BLACK, -5, -22, 2, 2), part(BLACK, 3, -22, 2, 2));
    s.anim(4, 0, 0, 8, 0, 8, 1);
    list.add(s);

    // 1 opening sprite: grows, then end flag 8 hands over to the power bar
    s = new Spr(sh);
    int[] steps = new int[12];
    for (int i = 0; i < 6; i++)
    {
      int d = 8 * (i + 1);
      s.variant(box(0, -d / 2, -d / 2, d / 2, d / 2), part(MAGENTA, -d / 2, -d / 2, d, d));
      steps[2 * i] = 3;
      steps[2 * i + 1] = i;
    }
    s.anim(4, 1, 8, steps);
    list.add(s);

    // 2 tutorial hand, drawn at the player's battle body
    s = new Spr(sh);
    s.variant(box(0, 10, 10, 16, 18), part(WHITE, 10, 10, 6, 8));
    s.variant(box(0, 12, 12, 18, 20), part(WHITE, 12, 12, 6, 8));
    s.variant(box(0, 10, -20, 16, -12), part(WHITE, 10, -20, 6, 8));
    s.variant(box(0, 12, -22, 18, -14), part(WHITE, 12, -22, 6, 8));
    for (int a = 0; a <= 8; a++)
    {
      int v = (a == 6 || a == 7) ? 2 : 0;
      s.anim(4, 0, 0, 5, v, 5, v + 1);
    }
    list.add(s);

    // 3 shop sprite
    s = new Spr(sh);
    s.variant(box(0, -12, -12, 12, 12), part(CYAN, -12, -12, 24, 24));
    s.variant(box(0, -12, -12, 12, 12), part(CYAN, -12, -8, 24, 20));
    s.anim(4, 0, 0, 6, 0, 6, 1);
    list.add(s);

    // 4 hit spark: variant 0 is empty, so it shows only while its animation runs
    s = new Spr(sh);
    s.variant(box(0, 0, 0, 0, 0));
    s.variant(box(0, -6, -6, 6, 6), part(WHITE, -6, -6, 12, 12));
    s.variant(box(0, -4, -4, 4, 4), part(WHITE, -4, -4, 8, 8));
    s.variant(box(0, -2, -2, 2, 2), part(WHITE, -2, -2, 4, 4));
    s.anim(4, 1, 2, 2, 1, 2, 2, 2, 3);
    list.add(s);

    // 5 player, 6-8 actors
    list.add(walker(sh, BLUE, true));
    list.add(walker(sh, RED, false));
    list.add(walker(sh, GREEN, false));
    list.add(walker(sh, PURPLE, false));

    // 9 pick-up: animation = door effect type picks the colour
    s = new Spr(sh);
    int[] pick = { WHITE, YELLOW, RED, GREEN, PURPLE, CYAN };
    for (int i = 0; i < pick.length; i++)
      s.variant(box(0, -4, -8, 4, 1), part(pick[i], -4, -8, 8, 8));
    for (int i = 0; i < pick.length; i++)
      s.anim(16, 0, 0, 10, 0, 0, i);
    list.add(s);

    // 10 door / gate
    s = new Spr(sh);
    s.variant(box(0, -4, -16, 4, 1), part(BROWN, -4, -16, 8, 16));
    for (int i = 0; i < 6; i++)
      s.anim(16, 0, 0, 10, 0, 0, 0);
    list.add(s);

    // 11 background sprite: a tree (green top) or lamp (yellow top)
    s = new Spr(sh);
    s.variant(box(0, -8, -20, 8, 1), part(BROWN, -3, -8, 6, 8), part(GREEN, -8, -20, 16, 12));
    s.variant(box(0, -8, -20, 8, 1), part(BROWN, -3, -8, 6, 8), part(YELLOW, -8, -20, 16, 12));
    s.anim(16, 0, 0, 10, 0, 0, 0);
    s.anim(16, 0, 0, 5, 0, 0, 0, 5, 0, 0, 1);
    s.anim(16, 0, 0, 10, 0, 0, 1);
    list.add(s);

    // 12-17 battle bodies of unit types 0-5; radius 10 (the right bound)
    for (int t = 0; t < 6; t++)
    {
      int c = BODY + t;
      s = new Spr(sh);
      int[] b = box(0, -10, -10, 10, 11);
      s.variant(b, part(c, -10, -10, 20, 20));
      s.variant(b, part(c, -9, -9, 18, 18));
      s.variant(b, part(c, -10, -10, 20, 20), part(BLACK, -3, -3, 6, 6));
      s.variant(b, part(c, -9, -9, 18, 18), part(WHITE, -2, -2, 4, 4));
      s.variant(b, part(c, -12, -12, 24, 24));
      s.variant(b, part(c, -11, -11, 22, 22));
      s.anim(4, 0, 0, 4, 0, 4, 1);   // 0 normal
      s.anim(4, 0, 0, 4, 2, 4, 3);   // 1 knocked back / charging
      s.anim(4, 0, 0, 4, 4, 4, 5);   // 2 normal, over 320 damage
      s.anim(4, 0, 0, 4, 2, 4, 3);   // 3 knocked, over 320 damage
      list.add(s);
    }
    return list;
  }

  /**
   * A map character (kind 2: faces east, mirrored west). Variants: 0/1 side, 2/3 front,
   * 4/5 back (the second of each pair a step lower). Animations: 0 idle, 1 facing, 2 down,
   * 3 up, 4 sideways. The player's walks add nothing to the speed the keys set; an actor's walk
   * turns it round after 40 ticks (tools/SPRITES.md).
   */
  static Spr walker(Sheets sh, int color, boolean player)
  {
    Spr s = new Spr(sh);
    int[] b = box(2, -5, -8, 5, 1);
    s.variant(b, part(color, -6, -16, 12, 16), part(BLACK, 2, -13, 2, 2));
    s.variant(b, part(color, -6, -15, 12, 15), part(BLACK, 2, -12, 2, 2));
    s.variant(b, part(color, -6, -16, 12, 16), part(BLACK, -4, -13, 2, 2), part(BLACK, 2, -13, 2, 2));
    s.variant(b, part(color, -6, -15, 12, 15), part(BLACK, -4, -12, 2, 2), part(BLACK, 2, -12, 2, 2));
    s.variant(b, part(color, -6, -16, 12, 16));
    s.variant(b, part(color, -6, -15, 12, 15));
    int still = player ? 16 : 17;
    s.anim(still, 0, 0, 20, 0, 0, 2, 3, 0, 0, 4);   // 0 idle, blinking
    s.anim(still, 0, 0, 10, 0, 0, 2);               // 1 facing
    if (player)
    {
      s.anim(17, 0, 0, 4, 0, 0, 2, 4, 0, 0, 3);     // 2 down
      s.anim(17, 0, 0, 4, 0, 0, 4, 4, 0, 0, 5);     // 3 up
      s.anim(17, 0, 0, 4, 0, 0, 0, 4, 0, 0, 1);     // 4 sideways
    }
    else
    {
      s.anim(17, 0, 0, turning(0, -2, 2));
      s.anim(17, 0, 0, turning(0, 2, 4));
      s.anim(17, 0, 0, turning(-2, 0, 0));
    }
    return s;
  }

  /** 20 steps of 4 ticks alternating variants v and v+1; step 10 adds (dx, dy). */
  static int[] turning(int dx, int dy, int v)
  {
    int[] steps = new int[80];
    for (int i = 0; i < 20; i++)
    {
      steps[4 * i] = 4;
      steps[4 * i + 1] = i == 10 ? dx : 0;
      steps[4 * i + 2] = i == 10 ? dy : 0;
      steps[4 * i + 3] = v + (i & 1);
    }
    return steps;
  }

  // ---------------------------------------------------------------- texts

  /**
   * /lang and /text__<code>.txt. A text file is blocks of (short count, count UTF strings):
   * 0 texts, 1 menuStrings, 2 infoStrings, 3 hintStrings, 4 card names (Unit.names3),
   * 5 and 6 the help pages, 7 the about page (GameCanvas appends texts[25] and the version).
   * The second language is Indonesian: printable ASCII only, so every letter has a glyph.
   */
  static final class Texts
  {
    static final String[] LANGS = { "en", "id" };

    static final String[][] TEXTS = {
      { "OK", "Exit", "Main menu", "Settings", "Play", "Quit to the main menu?", "Start", "Help",
        "About", "Practice", "experience", "Language", "English", "Quit", "Back", "Continue",
        "Options", "Resume", "Sound", "Vibration", "Empty", "On", "Off", "Yes", "No", "Version",
        "Load", "Save", "Rank", "Autosave", "wins the battle!", "Loading...", "Saving...", "Buy",
        "Sell", "Menu: leave" },
      { "OK", "Keluar", "Menu utama", "Pengaturan", "Main", "Kembali ke menu utama?", "Mulai",
        "Bantuan", "Tentang", "Latihan", "pengalaman", "Bahasa", "Bahasa Indonesia", "Berhenti",
        "Kembali", "Lanjut", "Opsi", "Lanjutkan", "Suara", "Getar", "Kosong", "Nyala", "Mati",
        "Ya", "Tidak", "Versi", "Muat", "Simpan", "Peringkat", "Simpan otomatis",
        "memenangkan duel!", "Memuat...", "Menyimpan...", "Beli", "Jual", "Menu: keluar" } };

    static final String[][] MENU = {
      { "Attack", "Defence", "Stamina", "Element spell", "Force spell", "Guard spell",
        "Max health", "Power", "loses a unit!", "You have no units!", "You have no cards!",
        "Fire: start the power bar", "Buy?", "Sell?", "You got: ", "a card", "a unit",
        "experience", "No room left: ", "Damage", "Uses: ", "Welcome! Buy or sell?",
        "Fire again to stop!", "Press fire" },
      { "Serang", "Tahan", "Stamina", "Mantra elemen", "Mantra kekuatan", "Mantra pelindung",
        "Nyawa maks", "Daya", "kehilangan satu unit!", "Kamu tidak punya unit!",
        "Kamu tidak punya kartu!", "OK: mulai bar daya", "Beli?", "Jual?", "Kamu dapat: ",
        "sebuah kartu", "sebuah unit", "pengalaman", "Tidak ada tempat: ", "Kerusakan", "Sisa: ",
        "Selamat datang! Beli atau jual?", "Tekan OK lagi untuk berhenti!",
        "Tekan OK" } };

    // 0-2 first words, 3-5 later words of one who does not battle, 6-8 of a challenger
    static final String[][] INFO = {
      { "Hello there!", "Nice day, isn't it?", "Hi! Watch your step.", "...", "Leave me be.",
        "I have nothing more to say.", "Let's battle!", "Show me your units!",
        "Ready for a card battle?" },
      { "Halo!", "Cuaca bagus, ya?", "Hai! Hati-hati melangkah.", "...", "Biarkan aku sendiri.",
        "Tidak ada lagi yang ingin kukatakan.", "Ayo berduel!", "Tunjukkan unitmu!",
        "Siap duel kartu?" } };

    // [n] level n's loading hint (also its name after the unlock prefix 39), 19+i the refusal of
    // the level in lockedAtStart[i], 28-37 the tutorial steps, 38 the bonus text
    static final String[][] LEVEL_HINTS = {
      { "Greenfield Village", "Stone Cave", "Practice Arena" },
      { "Desa Padang Hijau", "Gua Batu", "Arena Latihan" } };
    static final String[][] REFUSALS = {
      { "The cave is closed. Ask the Elder in the village." },
      { "Gua masih ditutup. Tanyalah Tetua di desa." } };
    static final String[][] TUTORIAL = {
      { "Left/right: unit. Up/down: card. Fire: go!", "Get ready...",
        "Fire starts the power bar.",
        "Fire again as the knob comes back. Near the middle is strongest.",
        "Steer with the arrows or 1, 3, 7, 9.",
        "Your damage points fall over time. Keep away from the edge!",
        "Press 5 to dash into your rival. Hit it 3 times.",
        "Press 0 to attack. Hit your rival 3 times.", "Left, right, fire: retreat when hurt.",
        "Well fought! The practice is over.", "Well done!", "Unlocked: " },
      { "Kiri/kanan: unit. Atas/bawah: kartu. OK: mulai!", "Bersiaplah...",
        "OK memulai bar daya.",
        "Tekan OK lagi saat kenop kembali. Dekat tengah paling kuat.",
        "Kemudikan dengan panah atau 1, 3, 7, 9.",
        "Poin kerusakanmu turun terus. Jauhi tepi arena!",
        "Tekan 5 untuk menerjang lawan. Kenai 3 kali.",
        "Tekan 0 untuk menyerang. Kenai lawan 3 kali.", "Kiri, kanan, OK: mundur saat terluka.",
        "Bagus! Latihan selesai.", "Bagus sekali!", "Terbuka: " } };

    static final String[][] CARDS = {
      { "Spark", "Blaze", "Torrent", "Quake", "Tempest" },
      { "Percik", "Kobaran", "Arus", "Gempa", "Badai" } };

    static final String[][] HELP1 = {
      { "How to play", "Walk with the arrows. Press fire next to someone to talk.",
        "Pick-ups give you cards, spells, units or experience.",
        "Press 0 to see your units. Use spells on them with fire.",
        "The left soft key opens the game menu: save, settings, quit." },
      { "Cara bermain", "Berjalan dengan panah. Tekan OK di dekat orang untuk bicara.",
        "Barang di jalan memberi kartu, mantra, unit atau pengalaman.",
        "Tekan 0 untuk melihat unitmu. Pakai mantra dengan OK.",
        "Tombol kiri atas membuka menu: simpan, pengaturan, berhenti." } };

    static final String[][] HELP2 = {
      { "Card battles", "Choose a unit (left/right) and a card (up/down), then fire.",
        "Stop the power bar near its middle with fire.",
        "Arena: arrows and 1, 3, 7, 9 steer, 5 dashes, 0 attacks.",
        "Left, right, fire: retreat.", "The side whose damage points reach 0 loses." },
      { "Duel kartu", "Pilih unit (kiri/kanan) dan kartu (atas/bawah), lalu OK.",
        "Hentikan bar daya di dekat tengah dengan OK.",
        "Arena: panah dan 1, 3, 7, 9 mengemudi, 5 menerjang, 0 menyerang.",
        "Kiri, kanan, OK: mundur.", "Yang poin kerusakannya habis, kalah." } };

    static final String[][] ABOUT = {
      { "A card battle adventure.", "Made for Java ME phones (MIDP 2.0).",
        "All art is placeholder." },
      { "Petualangan duel kartu.", "Dibuat untuk ponsel Java ME (MIDP 2.0).",
        "Semua gambar sementara." } };

    static void write(File dir) throws IOException
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      block(new DataOutputStream(b), LANGS);
      Generator.write(dir, "lang", b.toByteArray());
      for (int l = 0; l < LANGS.length; l++)
        Generator.write(dir, "text__" + LANGS[l] + ".txt", file(l));
    }

    static byte[] file(int l) throws IOException
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      block(out, TEXTS[l]);
      block(out, MENU[l]);
      block(out, concat(INFO[l], WorldData.infoStrings(l)));
      String[] hints = new String[40];
      for (int i = 0; i < hints.length; i++)
        hints[i] = "";
      System.arraycopy(LEVEL_HINTS[l], 0, hints, 0, LEVEL_HINTS[l].length);
      System.arraycopy(REFUSALS[l], 0, hints, 19, REFUSALS[l].length);
      System.arraycopy(TUTORIAL[l], 0, hints, 28, TUTORIAL[l].length);
      block(out, hints);
      block(out, CARDS[l]);
      block(out, HELP1[l]);
      block(out, HELP2[l]);
      block(out, ABOUT[l]);
      return b.toByteArray();
    }

    static String[] concat(String[] a, String[] b)
    {
      String[] r = new String[a.length + b.length];
      System.arraycopy(a, 0, r, 0, a.length);
      System.arraycopy(b, 0, r, a.length, b.length);
      return r;
    }

    static void block(DataOutputStream out, String[] s) throws IOException
    {
      out.writeShort(s.length);
      for (int i = 0; i < s.length; i++)
        out.writeUTF(s[i]);
    }
  }

  static void write(File dir, String name, byte[] data) throws IOException
  {
    FileOutputStream f = new FileOutputStream(new File(dir, name));
    f.write(data);
    f.close();
  }
}

/*
 * Runs the game's MIDlet lifecycle and holds the static asset tables and drawing helpers the game
 * uses. The first startApp hands control to AppConstants.launch; each later start goes to
 * initDisplay, which creates the Display and GameCanvas once and afterwards re-shows the canvas.
 * Loaders read images, sound records, glyph fonts, sprite and region tables from DataInputStreams
 * into static arrays, and the draw helpers later read those arrays and paint through the shared
 * static graphics field. Text goes through drawText to drawString, which draws each character from
 * bitmap fonts loaded lazily from packed resources and indexed by charIndex. Every method first
 * compares one of phaseA to phaseD with an entry of AppConstants.keys and returns early, with
 * null, 0 or false where a value is due, when they differ.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements PlayerListener so that the instance stored by initDisplay can be registered by
 * playSound on each Player it creates.
 */
final public class GMIDlet extends MIDlet implements PlayerListener
{
  public static final byte[] keyCodes = new byte[15];

  /**
   * Every draw helper paints through this without a null check, so it must hold a Graphics before
   * any of them runs.
   */
  public static Graphics graphics;

  private static Display display;
  private static GameCanvas canvas;

  /**
   * imageBase is the first glyph-font slot and imageLimit is one past the last; both stay
   * Integer.MAX_VALUE until allocateImages runs, so readGlyphs then sees a count of zero.
   */
  public static int imageLimit = Integer.MAX_VALUE, imageBase = Integer.MAX_VALUE;

  private static GMIDlet instance;

  public static Image[] images;
  /**
   * Per slot: the low 7 bits hold the frame count that loadImageFrames read, and bit 0x80 is set
   * when that image's flags byte had bit 4.
   */
  public static byte[] imageFlags;

  /**
   * Indexed by music level minus one, so levels 1 to 3 give volumes 33, 66 and 100.
   */
  public static final byte[] volumeLevels = { 33, 66, 100 };
  /**
   * Bitmask of sound settings: the low two bits are the music level from 0 to 3 and bit 4 enables
   * vibration; the start value 15 means level 3 with every other flag bit set.
   */
  public static byte soundFlags = 15;

  /**
   * Picked by the last byte of a media sound record and prefixed with "audio/" to form the content
   * type for Manager.createPlayer.
   */
  private static final String[] mimeTypes =
  {
    "midi",
    "x-wav",
    "mpeg",
    "basic",
    "x-tone-seq",
    "x-mid",
    "x-smaf",
    "amr",
    "amr-wb" 
  };

  /**
   * Each slot holds either a byte[] (media data followed by one mimeTypes index byte) or a
   * short[3] tone of note, duration and volume; one object may fill several slots.
   */
  public static Object[] sounds;
  private static Player player;
  /**
   * Id of the sound now held in player, or -1 when none is playing.
   */
  public static int currentSound = -1;

  /**
   * Parallel strings: the character at position v of charMapFrom is drawn as the character at v of
   * charMapTo, with accent style charStyles[v].
   */
  private static String charMapFrom, charMapTo;
  private static byte[] charStyles;

  private static boolean[] capsFlags;
  private static boolean[] extraFlags;
  private static String[] glyphKeys;
  private static byte[] letterSpacing;
  /**
   * Per glyph set, a table of glyph widths when the set is proportional, or null for a fixed-width
   * set.
   */
  private static byte[] kerningTables[];
  private static byte[] glyphHeights;
  /**
   * Per glyph set, -1 marks a proportional set that uses kerningTables; any other value is the
   * fixed glyph width in pixels.
   */
  private static byte[] glyphWidthModes;
  private static byte[] offsetX;
  private static byte[] offsetY;
  private static byte[] spaceWidths;
  public static byte[] glyphMap;
  public static byte lineGap = 3;

  public static byte[] spriteData;
  public static byte[] regionData;

  public static byte[] cnFontData = null;
  public static byte[] enFontData = null;
  public static Hashtable charIndex = null;

  /**
   * Bit i of a font row byte, counting from the most significant bit, lights pixel column i.
   */
  static int[] bitMasks =
  {
    0x0080,
    0x0040,
    0x0020,
    0x0010,
    0x0008,
    0x0004,
    0x0002,
    0x0001
  };

  // one ARGB colour per glyph row
  static int[] colorTable =
  {
    -80640,
    -80640,

    -214784,
    -214784,

    -415744,
    -415744,

    -817152,
    -817152,

    -1018368,
    -1018368,

    -1486336,
    -1486336
  };

  /**
   * Rows per glyph of the CJK and ASCII bitmap fonts; loadCharIndex overwrites both from the index
   * resource, and they also choose which font resources load.
   */
  static int cnVariant=10;
  static int enVariant=10;

  /**
   * glyphSize is the CJK glyph width, fallbackWidth is the advance returned when an ASCII glyph
   * fails to draw, and enHeaderSize is the one width byte that precedes each ASCII glyph's rows.
   */
  static int glyphSize=10;
  static int fallbackWidth=6;
  static int enHeaderSize=1;

  /**
   * lookupChar treats characters from minChar up to, but not including, maxChar as ASCII font
   * glyphs.
   */
  static int minChar=' ';
  static int maxChar='~';

  public static int startState=0;
  /**
   * Each method compares one of these four values with AppConstants.keys entry 14, 15, 16 or 17
   * and does nothing unless they are equal.
   */
  public static int phaseA=0x0000BD71;
  public static int phaseB=0x0000B077;
  public static int phaseC=0x0000016B;
  public static int phaseD=0x0000F759;

  public final void startApp() throws MIDletStateChangeException
  {
    // startState makes only the first start build and launch AppConstants; every later start goes
    // to initDisplay.
    if(startState==0)
    {
      new AppConstants(this).launch();
      startState++;
    }
    else initDisplay();
  }
  
  public final void pauseApp()
  {
    if(phaseB!=AppConstants.keys[15]) return;
    if(canvas!=null) canvas.hideNotify();
  }
  
  public final void destroyApp(boolean unconditional)
  {
    if(phaseA!=AppConstants.keys[14]) return;
    release();
  }
  
  /**
   * Sets GameCanvas.phase to -1 before releasing the current player.
   */
  public final void release()
  {
    if(phaseD!=AppConstants.keys[17]) return;
    GameCanvas.phase=-1;
    stopSound();
  }

  /**
   * Reads a signed short count and then that many UTF strings; a negative count throws
   * NegativeArraySizeException.
   */
  public static final String[] readStrings(DataInputStream in) throws IOException
  {
    if(phaseA!=AppConstants.keys[14]) return null;
    String[] temp=new String[in.readShort()];

    for(int i=0;i<temp.length;i++)
      temp[i]=in.readUTF();

    return temp;
  }

  /**
   * Slots below base hold other images, base to base+count-1 hold glyph fonts, and extra slots
   * follow; for example base 40, count 5, extra 10 gives imageBase 40, imageLimit 45 and 55 slots.
   */
  public static final void allocateImages(int base, int count, int extra)
  {
    if(phaseD!=AppConstants.keys[17]) return;
    imageLimit=(imageBase=base)+count;
    images=new Image[count+base+extra];
    imageFlags=new byte[images.length];
  }

  public static final int imageWidth(int index)
  {
    if(phaseB!=AppConstants.keys[15]) return 0;
    return images[index].getWidth();
  }

  public static final int imageHeight(int index)
  {
    if(phaseD!=AppConstants.keys[17]) return 0;
    return images[index].getHeight();
  }

  /**
   * Record layout: flags byte, short length, the PNG-style image bytes, then, when flags bit 2 is
   * set, a short frame count and one patch per frame after frame 0. A patch is a count followed by
   * that many 3-byte (short offset, byte value) pairs applied to a copy of the base bytes. A
   * negative frameIndex decodes every frame into consecutive slots from index; otherwise only the
   * chosen frame goes into slot index and the other patches are skipped so the stream ends after
   * the record.
   */
  public static final void loadImageFrames(DataInputStream in, int index, int frameIndex) throws IOException
  {
    if(phaseD!=AppConstants.keys[17]) return;
    Image temp=null;
    boolean uncompressed;
    int flags=in.readByte();
    byte[] imageData=new byte[in.readShort()];

    // Without bit 2 there are no patches, so the single base image is frame 0.
    if((flags & 2) == 0)
    {
      uncompressed=true;
      frameIndex=0;
    }
    else
    uncompressed=false;

    // An empty record returns before any patch data is read and leaves the slot and its imageFlags
    // untouched.
    if(imageData.length == 0)
      return;

    in.readFully(imageData);

    short count=1;

    if(!uncompressed)
      count=in.readShort();

    if(frameIndex < 0)
    {
      int i=index;
      byte[] temp2=new byte[imageData.length];

      for(int j=0;j<count;j++)
      {
        // Each frame starts again from the unpatched base bytes, so patches apply to frame 0 and
        // never build on one another.
        System.arraycopy(imageData, 0, temp2, 0, imageData.length);

        if(j > 0)
        {
          int max=Sprite.unsignedByte(in.readByte());

          for(int k=0;k<max;k++)
            temp2[in.readShort()]=in.readByte();
        }

        // Slots that already hold an image keep it; the patches are still read so the stream stays
        // aligned.
        if(images[i]==null)
        {
          temp=Image.createImage(temp2, 0, temp2.length);
          images[i]=temp;

          try
          {
            Thread.sleep(50);
          }
          catch(InterruptedException ie){}
        }

        i++;
      }
    }
    else
    {
      int i=0;

      // For frameIndex 3 the loop skips the patches of frames 1 and 2, then applies frame 3's; a
      // count byte of 0 means the real count follows as a short.
      if(frameIndex > 0)
      {
        while(++i < frameIndex)
        {
          int max;

          if((max=Sprite.unsignedByte(in.readByte()))==0)
            max=in.readShort();

          in.skipBytes(max*3);
        }

        int max;

        if((max=Sprite.unsignedByte(in.readByte()))==0)
          max=in.readShort();

        for(int j=0;j<max;j++)
          imageData[in.readShort()]=in.readByte();
      }

      if (images[index]==null)
      {
        temp=Image.createImage(imageData, 0, imageData.length);

        try
        {
          Thread.sleep(50);
        }
        catch(InterruptedException ie){}

        images[index]=temp;
      }

      // Skips the patches of the frames after the chosen one; for frameIndex 0 that is frames 1 to
      // count-1.
      while(++i < count)
        in.skipBytes(Sprite.unsignedByte(in.readByte())*3); 
    }

    // readGlyphs steps through the font slots by this count, so a multi-frame font occupies count
    // consecutive slots.
    imageFlags[index]=(byte)count;
    if((flags & 4) != 0)
      imageFlags[index] |= 0x0080;
  }

  /**
   * Reads a flags byte it ignores, a short length and the image bytes. The slot is cleared first,
   * so a zero length leaves it null and returns null; a negative index only returns the image
   * without storing it.
   */
  public static final Image readImage(DataInputStream in, int index) throws IOException
  {
    if(phaseA!=AppConstants.keys[14]) return null;
    Image temp=null;
    byte[] imageData;
    int len;

    if(index >= 0)
      images[index]=null;

    in.readByte();

    if((len=in.readShort()) > 0)
    {
      imageData=new byte[len];
      in.readFully(imageData, 0, len);

      temp=Image.createImage(imageData, 0, len);

      try
      {
        Thread.sleep(50);
      }
      catch(InterruptedException ie){}

      if(index >= 0)
        images[index]=temp;
    }

    return temp;
  }

  public static final void drawImage(Image image, int x, int y, int flags)
  {
    if(phaseA!=AppConstants.keys[14]) return;
    graphics.drawImage(image, x, y, flags);
  }

  public static final void drawImageById(int id, int x, int y, int flags)
  {
    if(phaseA !=AppConstants.keys[14]) return;
    graphics.drawImage(images[id], x, y, flags);
  }

  /**
   * Treats the image as a cols by rows grid of equal cells; for a 100×20 sheet with cols 10 and
   * rows 1, frame 3 is the 10×20 cell at x 30.
   */
  final public static void drawFrame(int id, int x, int y, int cols, int rows, int frameCol, int frameRow)
  {
    if(phaseB!=AppConstants.keys[15]) return;
    Image image=images[id];
    
    int frameWidth=image.getWidth()/cols;
    int frameHeight=image.getHeight()/rows;
    int sourceX=frameCol * frameWidth;
    int sourceY=frameRow*frameHeight;

    graphics.drawRegion(image, sourceX, sourceY, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws digits right to left from rightX using a 10-cell digit strip, shifting each further cell
   * left by onesPadding when the digit just drawn is 1. For value 205 with digitCount 4 and no
   * zero padding it draws 5, 0 and 2 and leaves the fourth cell blank. The return value is the
   * left edge of the leftmost cell, blanks included. A negative value draws nothing, since every
   * index stays 10.
   */
  public static final int drawNumber(int spriteResource, int value, int digitCount, int rightX, int y, int onesPadding, boolean padWithZeros)
  {
    if(phaseC!=AppConstants.keys[16]) return 0;
    int width=imageWidth(spriteResource)/10;
    int cursor=rightX-width;
    int separator=width;

    for(int digit=0;digit<digitCount;digit++)
    {
      int index=10;

      if(value > 0)
        index=value%10;
      else
      if(value == 0 && (padWithZeros || digit == 0))
        index = 0;

      // Index 10 stands for a blank cell: the sheet has only frames 0 to 9.
      if(index < 10)
        drawFrame(spriteResource, cursor, y, 10, 1, index, 0);
      // The cursor moves even for blank cells, so the drawn digits stay right-aligned within
      // digitCount cells.
      cursor-=separator + ((index==1) ? onesPadding : 0);
      value/=10;
    }

    return cursor+width;
  }

  public static final void setVolume(int channel, int level)
  {
    if(phaseA!=AppConstants.keys[14]) return;

    // channel 3 carries the music volume level, other channels are on/off flags
    if(channel != 3 && level !=0)
      level=-1;

    // For channel 4 with level 1, level becomes -1 and the masked update sets bit 4; level 0
    // clears it. For channel 3 the low two bits become the level itself.
    soundFlags=(byte)((soundFlags & ~channel) | (level & channel));

    if(channel==3)
    {
      if(level==0)
      {
        stopSound();
        return;
      }

      // While music plays only its volume changes; when nothing is playing and no game is running,
      // track 0 starts instead.
      if(player!=null && player.getState()==Player.STARTED)
      {
        VolumeControl vc;

        if((vc=(VolumeControl)player.getControl("VolumeControl")) != null)
        {
          vc.setLevel(volumeLevels[level-1]);
          return;
        }
      }
      else
      if(GameCanvas.currentGame==null)
        playSound(0);
    }
  }

  /**
   * Returns the music level 0 to 3 for what equal to 3, or 1 or 0 for whether any bit of what is
   * set.
   */
  public static final int getVolume(int what)
  {
    if(phaseB!=AppConstants.keys[15]) return 0;
    if(what==3)
      return (what & soundFlags);

    return ((what & soundFlags) > 0) ? 1 : 0;
  }

  public static final void vibrate(int ms)
  {
    if(phaseD!=AppConstants.keys[17]) return;  
    if((soundFlags & 4) != 0)
      display.vibrate(ms);
  }

  public static final void stopSound()
  {
    if(phaseA!=AppConstants.keys[14]) return;
    // Each release step has its own try so that a failing stop or deallocate still lets close run;
    // currentSound is reset even when no player was held.
    if (currentSound >= 0 && player != null)
    {
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
      }

      try
      {
        player.deallocate();
      }
      catch (Exception e)
      {
      }

      try
      {
        player.close();
      }
      catch (Exception e)
      {
      }

      player=null;
    }

    currentSound = -1;
  }

  /**
   * Starts sound id unless the music level bits are 0, which mutes every sound. Tones go through
   * Manager.playTone and never touch player or currentSound. Media records are played by a new
   * Player whose content type comes from the record's last byte; ids 0, 1 and 2 loop until stopped
   * and all others play once.
   */
  public static final void playSound(int id)
  {
    if(phaseD!=AppConstants.keys[17]) return;  

    byte[] midiSequence;

    if((soundFlags & 3) == 0)
      return;

    try
    {
      if(sounds == null || id < 0 || id >= sounds.length || sounds[id] == null)
      {
        // A missing track 1 or 2 still stops whatever is playing, so switching to silence works.
        if((id == 1 || id == 2) && currentSound >= 0)
          stopSound();

        return;
      }
    }
    catch(Exception e)
    {
      return;
    }

    if(currentSound >= 0 && player != null && player.getState() == Player.STARTED)
    {
      // looping tracks 0..2 keep playing when requested again
      if((currentSound == id && (id == 0 || id == 1 || id == 2)) || id == 16)
        return;

      stopSound();
    }

    // A short[] slot is a tone: note, duration in milliseconds and volume.
    if(!(sounds[id] instanceof byte[]))
    {
      short[] midiTone=(short[])sounds[id];

      try
      {
        Manager.playTone(midiTone[0], midiTone[1], midiTone[2]);
      }
      catch(Exception e)
      {
      }

      return;
    }

    midiSequence=(byte[])sounds[id];

    Player p=null;

    try
    {
      // The stream excludes the last byte, which is the mimeTypes index rather than media data.
      ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(midiSequence, 0, midiSequence.length - 1);
      p=Manager.createPlayer(byteArrayInputStream, "audio/" + mimeTypes[midiSequence[midiSequence.length -1]]);
      p.realize();
      p.prefetch();
      p.addPlayerListener(instance);
      p.setLoopCount((id==1 || id==0 || id==2) ? -1 : 1);
      VolumeControl vc=(VolumeControl)p.getControl("VolumeControl");
        
      if(vc != null)
        vc.setLevel(volumeLevels[(soundFlags & 3)-1]);

      p.start();
      // currentSound and player are set only after start succeeds, so a failed start leaves the
      // previous "nothing playing" state intact.
      currentSound=id;
      player=p;

      try
      {
        byteArrayInputStream.close();
      }
      catch (IOException ioe)
      {
      }
    }
    catch(Exception e)
    {
      // A player that could not start is not kept in player, so it is closed here.
      if(p != null)
        p.close();
    }
  }

  /**
   * Fills a fresh table of 19 slots. Each record is a type byte, then either a media payload (type
   * 4: short length then length+1 bytes, the extra byte being the mimeTypes index) or a tone (type
   * 5: byte, short, byte). Next come a short slot count, that many slot id bytes and a trailing
   * short that is skipped. Any other type byte ends the whole read.
   */
  public static final void readSounds(DataInputStream dataInputStream) throws IOException
  {
    if(phaseC!=AppConstants.keys[16]) return;
    sounds=new Object[19];
    int records, slots;
    Object sound=null;

    for(records=dataInputStream.readShort();records > 0;records--)
    {
      switch(dataInputStream.readByte())
      {
        case 4:
          sound=new byte[(dataInputStream.readShort() + 1)];
          dataInputStream.readFully((byte[])sound);
          break;
        case 5:
          {
            short[] midiTone=new short[3];
            midiTone[0]=dataInputStream.readByte();
            midiTone[1]=dataInputStream.readShort();
            midiTone[2]=dataInputStream.readByte();
            sound=midiTone;
            break;
          }                        
        default:
      return;
      }

      try
      {
        // The same object goes into every listed slot; an exception here abandons the rest of that
        // record's slots.
        for(slots=dataInputStream.readShort();slots > 0;slots--)
          sounds[dataInputStream.readByte()]=sound;

        dataInputStream.readShort();
      }
      catch(Exception e){}
    }
  }

  /**
   * On END_OF_MEDIA of a non-looping sound, releases and clears the static player rather than the
   * argument, so playSound later starts from a clean state.
   */
  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if(phaseB!=AppConstants.keys[15]) return;
    if(event==END_OF_MEDIA && (currentSound != 0 && currentSound != 1 && currentSound != 2))
    {
      try
      {
        this.player.deallocate();
      }
      catch(Exception e)
      {
      }

      try
      {
        this.player.close();
      }
      catch (Exception e)
      {
      }

      this.player=null;
      currentSound=-1;
    }
  }

  public void pauseGame()
  {
    if(phaseB!=AppConstants.keys[15]) return;
  }

  public void initDisplay() throws MIDletStateChangeException
  {
    if(phaseB!=AppConstants.keys[15]) return;
    // playSound registers this instance as the listener of every Player it creates.
    instance=this;
    
    if(display==null)
    {
      display=Display.getDisplay(this);
      canvas=new GameCanvas(this);
      canvas.setFullScreenMode(true);
      // Run's phase 1 shows the canvas: the host hides a displayable that is set current twice.
      canvas.startGame();
    }
    // A later start follows a pauseApp: the host does not show the canvas again by itself.
    else canvas.showNotify();
  }

  public void resumeGame()
  {
    if(phaseA!=AppConstants.keys[14]) return;
    pauseGame();
  }

  public void reinitDisplay() throws MIDletStateChangeException
  {
    if(phaseD!=AppConstants.keys[17]) return;
    initDisplay();
  }

  /**
   * Decodes every glyph-font slot from imageBase up to imageLimit, then the accent mapping and the
   * per-set properties. Fixed-width sets get a width of strip width divided by the glyph count: 26
   * capitals, or 52 letters when lowercase exists, plus the set's extra symbol characters. For a
   * 288-pixel caps strip with ten symbols that gives 288/36 = 8. Property tags 3 and 4 set
   * glyphMap and lineGap, which all sets share, so the last set that sends them wins.
   */
  public static final void readGlyphs(DataInputStream dataInputStream) throws IOException
  {
    if(phaseA!=AppConstants.keys[14]) return;
    int count=imageLimit - imageBase;

    // The step uses the frame count that loadImageFrames just stored, so it jumps over the extra
    // frames of a multi-frame font.
    for(int i=0;i<count;i+=imageFlags[imageBase + i] & 0x7f)
      loadImageFrames(dataInputStream, imageBase + i, -1);

    charMapFrom=dataInputStream.readUTF();
    charMapTo=dataInputStream.readUTF();
    charStyles=new byte[dataInputStream.readShort()];
    dataInputStream.readFully(charStyles, 0, charStyles.length);
    dataInputStream.readShort();
    glyphKeys=new String[count];
    glyphHeights=new byte[count];
    glyphWidthModes=new byte[count];
    offsetX=new byte[count];
    offsetY=new byte[count];
    capsFlags=new boolean[count];
    extraFlags=new boolean[count];
    kerningTables=new byte[count][];
    letterSpacing=new byte[count];
    spaceWidths=new byte[count];
    dataInputStream.readShort();
    
    for(int i=0,j;i<count;i++)
    {
      int index=i+imageBase, sprites=imageFlags[index] & 0x7f;
      glyphKeys[i]=dataInputStream.readUTF();
      j=glyphKeys[i].length();
      glyphHeights[i]=(byte)images[index].getHeight();
      capsFlags[i]=false;
      kerningTables[i]=null;
      letterSpacing[i]=0;

      // Reads a short count of tagged properties; unknown tags consume no payload.
      for(int v=dataInputStream.readShort();--v>=0;)
      {
        switch(dataInputStream.readByte())
        {
          case 0:
            capsFlags[i]=dataInputStream.readBoolean();
            break;
          case 1:
            kerningTables[i]=new byte[dataInputStream.readShort()];
            dataInputStream.readFully(kerningTables[i]);
            break;
          case 2:
            letterSpacing[i]=dataInputStream.readByte();
            break;
          case 3:
            glyphMap=new byte[dataInputStream.readShort()];
            dataInputStream.readFully(glyphMap);
            break;
          case 4:
            lineGap=dataInputStream.readByte();
            break;
          case 5:
            offsetX[i]=dataInputStream.readByte();
            break;
          case 6:
            offsetY[i]=dataInputStream.readByte();
            break;
          case 7:
            extraFlags[i]=dataInputStream.readByte() != 0;
            break;
          case 8:
            spaceWidths[i]=dataInputStream.readByte();
            break;
        }
      }
    
      if(kerningTables[i]!=null)
      {
        glyphWidthModes[i]=-1;
      
        // With no explicit space width, a proportional set uses its first table entry, the width
        // of 'A'.
        if(spaceWidths[i] <=0)
          spaceWidths[i]=kerningTables[i][0];
      }
      else
      // fixed-width font: divide the strip width by the glyph count
      if(capsFlags[i])
        glyphWidthModes[i]=(byte)(images[index].getWidth()/(26 + j));
      else
        glyphWidthModes[i]=(byte)(images[index].getWidth()/(52 + j));
    
      // Each extra frame of a font inherits every parameter of the first frame, and i advances
      // past those slots.
      while(sprites > 1)
      {
        // following frames share the same font parameters
        --sprites;
        ++i;
        glyphKeys[i]=glyphKeys[i - 1];
        j=glyphKeys[i].length();
        glyphHeights[i]=glyphHeights[i - 1];
        glyphWidthModes[i]=glyphWidthModes[i - 1];
        capsFlags[i]=capsFlags[i - 1];
        kerningTables[i]=kerningTables[i - 1];
        letterSpacing[i]=letterSpacing[i - 1];
        spaceWidths[i]=spaceWidths[i - 1];
        offsetX[i]=offsetX[i - 1];
        offsetY[i]=offsetY[i - 1];
        extraFlags[i]=extraFlags[i - 1];
      }
    }
  }

  /**
   * Shifts x left by the measured width for RIGHT or by half for HCENTER, and y by a fixed 12 or 6
   * pixels for BOTTOM or VCENTER. Each character is then drawn by drawString, and x advances by
   * the width it returns. A space draws nothing and advances spaceWidth plus letter spacing. A
   * character with an accent style from the char map is drawn a second time, shifted by half the
   * glyph width plus offsetX.
   */
  public static final void drawText(int glyphSet, String s, int x, int y, int anchor)
  {
    if(phaseA!=AppConstants.keys[14]) return;
    if(imageBase + glyphSet >= images.length)
      return;

    Image image=images[imageBase + glyphSet];
    boolean uppercase=capsFlags[glyphSet];

    if((anchor & Graphics.RIGHT)!=0)
      x-=measureText(glyphSet, s);
    else
    if((anchor & Graphics.HCENTER)!=0)
      x-=measureText(glyphSet, s) >> 1;

    if((anchor & Graphics.BOTTOM) !=0)
      y-=12;
    else
    if((anchor & Graphics.VCENTER)!=0)
      y-=6;

    int posIndex=0, glyphIndex=0, width=0, y2=0; 
    int spaceWidth=glyphWidthModes[glyphSet] == -1 ? spaceWidths[glyphSet] : glyphWidthModes[glyphSet];
    int glyphWidth=spaceWidth;
    int lineHeight=glyphHeights[glyphSet];
    int spacing=letterSpacing[glyphSet];
    int strLen=s.length();
    int glyphCount=glyphWidthModes[glyphSet] == -1 ? kerningTables[glyphSet].length : 0;
    int keyOffset=uppercase ? 26 : 52;

    for(int i=0;i<strLen;i++)
    {
      char ch=s.charAt(i);
      char mapped=ch;

      // In caps-only sets lowercase letters are drawn from the capital glyph positions.
      if(uppercase && ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')))
        mapped=Character.toUpperCase(mapped);
      
      boolean reduce=false;
      byte accentStyle=0;

      // characters beyond ASCII letters map to a base letter plus an accent style
      if(mapped > 'z')
      {
        for(int v=0;v<charMapFrom.length();v++)
        if(charMapFrom.charAt(v)==mapped)
        {
          mapped=charMapTo.charAt(v);
          accentStyle=charStyles[v];

          if(uppercase)
            mapped=Character.toUpperCase(mapped);

          break;
        }
      }

      if(mapped >= 'A' && mapped <= 'Z')
      {
        posIndex=mapped - 'A';
        reduce=uppercase;
      }
      else
      if(mapped >= 'a' && mapped <= 'z')
      {
        posIndex=mapped - 'a' + 26;
        reduce=true;
      }
      else
      if(mapped==' ')
      {
        x+=(spaceWidth + spacing);
        continue;
      }
      else
      {
        for(int v=0, strLen2=glyphKeys[glyphSet].length();v < strLen2;v++)
        if(glyphKeys[glyphSet].charAt(v)==mapped)
        {
          posIndex=v+keyOffset;
          break;
        }
      }

      if(glyphWidthModes[glyphSet] == -1)
      {
        int v=0;

        // Sums the widths of the glyphs before posIndex, stopping early when posIndex lies outside
        // the table.
        for(;posIndex > v && posIndex < glyphCount;v++)
          y2+=kerningTables[glyphSet][v];

        glyphWidth=kerningTables[glyphSet][v];
      }
      else
      {
        width=posIndex*glyphWidth;
      }

      int mx=0;
      int advance=drawString(graphics,s.charAt(i) + "",x,y,Graphics.TOP | Graphics.LEFT);

      if(accentStyle>0)
      {
        mx=((glyphWidth)>>1);

        int accentSlot=4;

        // Style 4 or 5 selects accent slot 3, style 6 or 7 slot 2, any style above 7 slot 1, and
        // lower styles slot 4.
        if(accentStyle ==4||accentStyle==5)
          accentSlot=3;
        else
        if(accentStyle ==6||accentStyle == 7)
          accentSlot=2;
        else
        if(accentStyle>7)
          accentSlot=1;

        int accentWidth=glyphWidth, my, accentX;

        if(glyphWidthModes[glyphSet] == -1)
        {
          accentWidth=kerningTables[glyphSet][glyphCount-accentSlot];
          accentX=image.getWidth();
 
          for(int v=accentSlot;v>0;v--)
            accentX-=kerningTables[glyphSet][glyphCount-v];
        }
        else
          accentX=image.getWidth()-accentWidth*accentSlot;

        if(accentStyle==3||accentStyle==5||accentStyle==7||accentStyle==9)
          my=lineHeight>>1;

        if(accentStyle==2)
          mx+=(accentWidth>>1);

        mx+=offsetX[glyphSet];
        // The second copy's vertical shift is offsetY for lowercase letters, or for any character
        // in a caps-only set, and 0 otherwise.
        my=0;

        if(reduce||uppercase)
          my+=offsetY[glyphSet];

        advance=drawString(graphics,s.charAt(i) + "",x+mx,y+my,Graphics.TOP | Graphics.LEFT);
      }

      x+=advance;
    }
  }

  /**
   * Reads the index resource once: a CJK row count (also used as the glyph width), an ASCII row
   * count, a short count and that many UTF keys, where key i maps to i. A failure returns null and
   * leaves the cache empty, so the next call tries again.
   */
  public static Hashtable loadCharIndex()
  {
    if(phaseC!=AppConstants.keys[16]) return null;
    if(charIndex != null) return charIndex;
    try {
        DataInputStream dis = new DataInputStream(openResource(GMIDlet.class, "/minisoyo_index.pak"));
        cnVariant=dis.readByte();
        glyphSize=cnVariant;
        enVariant=dis.readByte();
        short length=dis.readShort();
        charIndex=new Hashtable(length);
        for(short i = 0; i < length; i++)
             {
                  String tempChar=dis.readUTF();
                  charIndex.put(tempChar,new Integer(i));
             }
        dis.close();
        return charIndex;
    } catch (Exception err) {
    err.printStackTrace();
    return null;
    }
  }

  /**
   * Reads the whole CJK font resource into memory once; its name depends on cnVariant, so
   * loadCharIndex must run first or the default of 10 picks the file.
   */
  public static byte[] loadCnFont()
  {
    if(phaseD!=AppConstants.keys[17]) return null;
    if(cnFontData != null) return cnFontData;
    try {
        DataInputStream dis = new DataInputStream(openResource(GMIDlet.class, "/minisoyo_cn_"+cnVariant+".pak"));
            
        byte[] b1=new byte[1024];
        int len;
            
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        while((len=dis.read(b1))!=-1)
            bos.write(b1,0,len);
        cnFontData=bos.toByteArray();
        dis.close();
        bos.close();
        return cnFontData;
    } catch (Exception err) {
    err.printStackTrace();
    return null;
    }
  }

  /**
   * Same caching as loadCnFont, for the ASCII font chosen by enVariant.
   */
  public static byte[] loadEnFont()
  {
    if(phaseA!=AppConstants.keys[14]) return null;
    if(enFontData != null) return enFontData;
    try {
        DataInputStream dis = new DataInputStream(openResource(GMIDlet.class, "/minisoyo_en_"+enVariant+".pak"));
            
        byte[] b1=new byte[1024];
        int len;
            
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        while((len=dis.read(b1))!=-1)
            bos.write(b1,0,len);
        enFontData=bos.toByteArray();
        dis.close();
        bos.close();
        return enFontData;
    } catch (Exception err) {
    err.printStackTrace();
    return null;
    }
  }

  /**
   * Returns -255 for an unknown character or one below the space, 0 down to -93 for ASCII glyphs
   * (for example 'A' gives -(65-32) = -33), and index+1 for a key found in the CJK index. Only the
   * first character is range-checked, and '~' itself goes through the index.
   */
  public static int lookupChar(String key)
  {
    if(phaseA!=AppConstants.keys[14]) return 0;
    Hashtable lookup=loadCharIndex();
    if (key.charAt(0)<minChar) return -255;
    if (key.charAt(0)<maxChar) return -(key.charAt(0)-minChar);
    Integer id=(Integer)lookup.get(key);
    if (id==null) return -255;
    return id.intValue()+1;
  }

  public static boolean isCjk(char value)
  {
    if(phaseD!=AppConstants.keys[17]) return false;
    // These ranges cover the CJK Unified Ideographs block and Extension A.
    if((value >= 0x4E00 && value<=0x9FB0) || (value >=0x3400 && value<=0x4DB6))
      return true;
    return false;
  }

  /**
   * Draws one character and returns its advance width. ASCII glyphs come from the English font,
   * where each record is a width byte followed by enVariant row bytes; indexed characters come
   * from the CJK font at two bytes per row; anything else is drawn with the system font, outlined.
   */
  public static int drawString(Graphics g, String s, int x, int y, int anchor)
  {
    if(phaseC!=AppConstants.keys[16]) return 0;
    int r =lookupChar(s);
    if ((r<=0) && (r>-255))
    {
      // ASCII glyph from the English bitmap font
      try 
      {
        int mask;
        int y2;
        int c=-r;
        // Record offset is the glyph number times row count plus header; 'A' with enVariant 10
        // starts at 33×11 = 363.
        int i2=c*(enVariant+enHeaderSize);
        byte[] tempPic=loadEnFont();
        // The first byte is the glyph's pixel width; a row byte holds at most 8 pixels, and a
        // wider glyph throws, so fallbackWidth is returned.
        mask=tempPic[i2++];
        int[] rgb=new int[mask*enVariant];
        for (int j = 0; j<enVariant; j++)
        {
          y2=tempPic[i2++];
          if (y2!=0)
            for (int i = 0; i<mask; i++)
              if ((y2 & bitMasks[i])==bitMasks[i])
              {
                rgb[j*mask+i]=colorTable[j];
              }
        }
        // The clip is the whole 176×208 area while the glyph is drawn, then the caller's again.
        int clipX=g.getClipX();
        int clipY=g.getClipY();
        int clipWidth=g.getClipWidth();
        int clipHeight=g.getClipHeight();
        g.setClip(0,0,176,208);

        // Drawn as an image: the host's drawRGB ignores the alpha, leaving a box round each glyph.
        g.drawImage(Image.createRGBImage(rgb,mask,enVariant,true),x,y+2,Graphics.TOP|Graphics.LEFT);
        g.setClip(clipX,clipY,clipWidth,clipHeight);
        return mask;
      } catch (Exception ex) {
      ex.printStackTrace();
      return fallbackWidth;
      }
    }
    if (r==-255) 
    {
      // not in any font: outlined system font text
      g.setColor(0x205000);
      // Four copies shifted by one pixel in dark green form an outline under the white text.
      g.drawString(s,x-1,y,anchor);
      g.drawString(s,x+1,y,anchor);
      g.drawString(s,x,y-1,anchor);
      g.drawString(s,x,y+1,anchor);
      g.setColor(0xFFFFFF);
      g.drawString(s,x,y,anchor);
      return g.getFont().stringWidth(s);
    }
    int c=r-1;
    try 
    {
      // After loadCharIndex, glyphSize equals cnVariant, so the row stride below matches the
      // image's width.
      int[] rgb=new int[glyphSize*cnVariant];
      // Each CJK record is 2×cnVariant bytes: a left byte for pixels 0 to 7 and a right byte for
      // the remaining cnVariant-8 pixels of each row. Glyph 5 with cnVariant 12 starts at byte
      // 120.
      int i2=c*2*cnVariant;
      int mask;
      byte[] tempPic=loadCnFont();
      for (int j = 0; j<cnVariant; j++) 
      {
        mask=tempPic[i2++];
        if (mask!=0)
          for (int i = 0; i<8; i++)
            if ((mask & bitMasks[i])==bitMasks[i])
            {
              rgb[j*cnVariant+i]=colorTable[j];
            }

        mask=tempPic[i2++];
        if (mask!=0)
          for (int i = 0; i<cnVariant-8; i++)
            if ((mask & bitMasks[i])==bitMasks[i])
            {
              rgb[j*cnVariant+i+8]=colorTable[j];
            }
      }

      int clipX=g.getClipX();
      int clipY=g.getClipY();
      int clipWidth=g.getClipWidth();
      int clipHeight=g.getClipHeight();
      g.setClip(0,0,176,208);
      g.drawImage(Image.createRGBImage(rgb,glyphSize,cnVariant,true),x,y,Graphics.TOP|Graphics.LEFT);
      g.setClip(clipX,clipY,clipWidth,clipHeight);
    } catch (Exception ex) {
    ex.printStackTrace();
    }
    return glyphSize;
  }
  
  /**
   * Sums charWidth for each character; a -1 from charWidth, returned when no glyph tables are
   * loaded, reduces the total.
   */
  public static final int measureText(int glyphSet, String s)
  {
    if(phaseB!=AppConstants.keys[15]) return 0;
    int length=s.length(), width=0;

    for(int i=0;i<length;i++)
    {
      width+=charWidth(glyphSet, s.charAt(i));
    }

    return width;
  }

  /**
   * Fixed-width sets return the stored fixed width for every character, spaces included.
   * Proportional sets return spaceWidths for a space, 12 for a CJK character and 7 for anything
   * else. Characters not found among the letters or symbol keys use table index 0.
   */
  public static final int charWidth(int glyphSet, char ch)
  {
    if(phaseA!=AppConstants.keys[14]) return 0;
    if(kerningTables==null || glyphSet >= kerningTables.length)
      return -1;

    boolean uppercase=capsFlags[glyphSet];
    int index=0;
    int glyphWidth=glyphWidthModes[glyphSet];

    if(glyphWidthModes[glyphSet] == -1)
    {
      char mapped=ch;

      if(mapped > 'z')
      {
        for(int v=0;v<charMapFrom.length();v++)
        if(charMapFrom.charAt(v)==ch)
        {
          mapped=charMapTo.charAt(v);
          break;
        }
      }

      if(capsFlags[glyphSet] && ((mapped >= 'A' && mapped <= 'Z') || (mapped >= 'a' && mapped <= 'z')))
        mapped=Character.toUpperCase(mapped);

      if(mapped >= 'A' && mapped <= 'Z')
        index=mapped - 'A'; // uppercase
      else
      if(mapped >= 'a' && mapped <= 'z')
      {
        index=mapped - 'a' + 26; // lowercase

        if(uppercase)
          index-=26;
      }
      else
      if(mapped==' ')
        return spaceWidths[glyphSet];
      else
      {
        // numbers or symbols
        for(int v=0,max=glyphKeys[glyphSet].length();v<max;v++)
        if(glyphKeys[glyphSet].charAt(v)==mapped)
        {
          if(!uppercase)
            index=v+52;
          else
            index=v+26;

          break;
        }
      }

      int kerningWidth=kerningTables[glyphSet][index];
      kerningWidth+=letterSpacing[glyphSet];

      if(isCjk(mapped))
        glyphWidth=12;
      else
        glyphWidth=7;
    }

    return glyphWidth;
  }

  public static final int getLineHeight(int glyphSet)
  {
    if(phaseA!=AppConstants.keys[14]) return 0;
    if(glyphHeights==null || glyphSet >= glyphHeights.length)
      return -1;

    // Adds a quarter of the glyph height as line spacing; a 12-pixel font gives 15.
    return glyphHeights[glyphSet]+(glyphHeights[glyphSet]>>2);
  }

  /**
   * Builds 5-byte entries: four bytes straight from the stream, then an image slot equal to the
   * group's type byte plus imageLimit, so sprite sheets are looked up in the slots after the glyph
   * fonts. The leading short sizes the table, and the next one is the number of groups.
   */
  public static final void readSpriteData(DataInputStream dataInputStream) throws IOException
  {
      if(phaseD!=AppConstants.keys[17]) return;
      spriteData=new byte[dataInputStream.readShort()*5];
      int idx=0;
      short spriteLayout=dataInputStream.readShort();
      
      for(int i=spriteLayout;i>0;i--)
      {
          short frameSampleCount=dataInputStream.readShort();
          byte spriteType=dataInputStream.readByte();
          byte imageId=(byte)(spriteType+imageLimit);
          
          for(int j=frameSampleCount;j>0;j--)
          {
              dataInputStream.readFully(spriteData,idx,4);
              idx+=4;
              spriteData[idx++]=imageId;
          }
      }
  }
  
  /**
   * The leading signed byte gives the total entry count, so at most 127 regions fit. Each group is
   * a short count and a sheet byte to which 7 is added to get an image slot. Entries are x, y,
   * width, height and slot, with the first four read from the stream.
   */
  public static final void readRegions(DataInputStream dataInputStream) throws IOException
  {
    if(phaseB!=AppConstants.keys[15]) return;
    short idx=0, regionCount;
    byte flags=dataInputStream.readByte();
    int max=dataInputStream.readShort();
    regionData=new byte[5*flags];

    for(int i=0;i<max;i++)
    {
      regionCount=dataInputStream.readShort();
      short id=(short)(dataInputStream.readByte()+7);

      for(int j2=0;j2<regionCount;j2++)
      {
        dataInputStream.readFully(regionData, idx*5, 4);
        regionData[idx*5+4]=(byte)id;
        idx++;
      }
    }
  }

  public static final void drawRegion(int number, int x, int y)
  {
    if(phaseC!=AppConstants.keys[16]) return;
    int index=number*5;

    // A number past the end of the table draws nothing.
    if(index<regionData.length)
    {
      // x and y are read unsigned (0 to 255), while width and height are signed bytes.
      number=Sprite.unsignedByte(regionData[index++]);
      int j=Sprite.unsignedByte(regionData[index++]);
      byte width=regionData[index++];
      byte height=regionData[index++];
      int sheetId=regionData[index++];
        graphics.drawRegion(images[sheetId], number, j, width, height, 0, x, y,Graphics.TOP | Graphics.LEFT);
    }
  }

  public static final int getRegionWidth(int index)
  {
    if(phaseB!=AppConstants.keys[15]) return 0;
    // No bounds check: the index must lie within the table readRegions built.
    return regionData[index*5+2];
  }
  
  public static final int getRegionHeight(int index)
  {
    if(phaseB!=AppConstants.keys[15]) return 0;
    return regionData[index*5+3];
  }

  public static InputStream openResource(Class clazz, String fileName)
  {
    // Only the part after the last '/' is compared, so the directory does not affect the match.
    String name=fileName.substring(fileName.lastIndexOf('/')+1);

    // This one file is read fully through AppConstants.readBytes and served from memory; every
    // other name is opened directly and may be null when the resource is missing.
    if(name.equals("text__en.txt"))
    {
      byte[] data;
      data=new AppConstants().readBytes(clazz.getResourceAsStream(fileName));
      return new ByteArrayInputStream(data);
    }

    return clazz.getResourceAsStream(fileName);
  }
}

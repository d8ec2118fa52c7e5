import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The values that GMIDlet, GameCanvas, Game and Hero compare their own fields with at the start of
 * each method, and the first start of the MIDlet.
 */
final public class AppConstants
{
  /**
   * 0-7 Game.gateRun, gateParse, gatePlaying, gateScript, gatePersist, gateDialog, gateExit,
   * gateInput; 8-13 Hero.stateKeyA to stateKeyF; 14-17 GMIDlet.phaseA to phaseD;
   * 18-19 GameCanvas.integrityCodeA and integrityCodeB.
   */
  public static final int[] keys =
  {
    0x83EE, 0x9F82, 0xC8E7, 0xCA7F, 0x2EBF, 0x0C22, 0x9EB1, 0x7C8C,
    29341, 29602, 61411, 33774, 51431, 36217,
    0x0000BD71, 0x0000B077, 0x0000016B, 0x0000F759,
    46091, 57096
  };

  private final GMIDlet midlet;

  public AppConstants()
  {
    this(null);
  }

  public AppConstants(GMIDlet midlet)
  {
    this.midlet=midlet;
  }

  /**
   * Hands the first start on to the MIDlet's display set-up.
   */
  public final void launch() throws MIDletStateChangeException
  {
    midlet.initDisplay();
  }

  /**
   * Every byte of the stream as it is.
   */
  public final byte[] readBytes(InputStream in)
  {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    byte[] buffer=new byte[1024];
    try
    {
      int n;
      while((n=in.read(buffer))>0)
        out.write(buffer,0,n);
      in.close();
    }
    catch(IOException e)
    {
    }
    return out.toByteArray();
  }
}

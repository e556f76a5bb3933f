/*
 * MIDlet entry point: startApp shows the MainCanvas built with the MIDlet and starts its game
 * thread, while the static instance set in the constructor lets exitApp end the MIDlet and then
 * clear that reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDAct extends MIDlet
{
  public MainCanvas gameScreen = new MainCanvas();
  public static MIDAct instance;

  public MIDAct()
  {
    super();
    instance = this;
  }

  protected void startApp() throws MIDletStateChangeException
  {
    Display.getDisplay(this).setCurrent(this.gameScreen);
    this.gameScreen.startGameThread();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean destroy)
  {
  }

  protected static void exitApp()
  {
    MIDAct.instance.destroyApp(true);
    MIDAct.instance.notifyDestroyed();
    MIDAct.instance = null;
  }
}

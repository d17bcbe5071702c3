/*
 * Entry point: the constructor fetches the Display, and on first construction only builds the
 * canvas and its engine, shows the canvas and starts the loop; destroyApp stops a loaded sound
 * clip before signalling exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
  extends MIDlet
{
  static Main instance;
  private static Display display;
  private static GameCanvas canvas;
  private static GameEngine loop;

  
  public Main()
  {
    if (display == null)
    {
      display = Display.getDisplay(this);
    }
    if (instance == null)
    {
      instance = this;
      canvas = new GameCanvas();
      loop = new GameEngine(canvas);
      display.setCurrent(canvas);
      loop.start2();
    }
  }
  
  public void startApp() 
  {
  }
  public void pauseApp()
  {
  }
  public void destroyApp(boolean unconditional)
  {
    if (SoundPlayer.loaded) {
      SoundPlayer.stopClip();
    }
    notifyDestroyed();
  }
}

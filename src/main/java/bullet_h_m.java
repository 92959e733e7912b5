import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class bullet_h_m extends MIDlet {
  public boolean started = false;
  static public MyGame GAME;
 
  public void startApp() {    
    // startApp also runs after a pause, so started ensures the game and its thread are created only
    // once.
    if (!started){
      started = true;
      GAME = new MyGame (this);
      Display.getDisplay (this).setCurrent (GAME);
      new Thread (GAME).start ();
    } 
    else GAME.restart ();    
  }

  public void end () {    
    notifyDestroyed (); 
  }

  public void pauseApp () {}    

  public void destroyApp (boolean unconditional) {}

  public void resume () {    
    GAME.restart ();  
  }
}

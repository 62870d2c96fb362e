/*
 * Full-screen canvas that hands painting and key input to the game MIDlet and overlays up to two
 * soft-key commands along the bottom edge. paint() lets the MIDlet draw first and then adds the
 * soft keys; keyPressed() turns codes -6 and -7 into the left and right commands registered
 * through addSoftkey(). hideNotify() and showNotify() pause and resume the MIDlet, while
 * setActive() sets flags that stop its own display changes from causing an extra pause or resume.
 * Each callback swallows any Throwable.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends FullCanvas {
  public GameMIDlet midlet = null;
  
  // Set while the canvas is inactive; hideNotify() then does not pause the MIDlet
  private boolean suspended = false;
  
  private Command leftCommand = null;
  private Command rightCommand = null;
  private Image leftCommandImage = null;
  private Image rightCommandImage = null;
  private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  
  public final void paint(Graphics g) {
    try {
      // The game is painted first so the soft-key labels drawn next sit on top; drawSoftKeys()
      // leaves its bottom-strip clip set afterwards.
      midlet.paintGame(g);
      drawSoftKeys(g);
    } catch (Throwable t) {}
  }
  
  protected final void keyPressed(int keyCode) {
    try {
      // -6 fires the left command and -7 the right; when that side is empty the key does nothing
      // and is not passed to the MIDlet.
      if (keyCode == -6) {
        if (leftCommand != null) midlet.handleCommand(leftCommand);
      } else if (keyCode == -7) {
        if (rightCommand != null) midlet.handleCommand(rightCommand);
      } else if (keyCode == -11 || keyCode == -12) {
      } else midlet.handleKeyPressed(keyCode);
    } catch (Throwable t) {}
  }
  
  protected final void keyRepeated(int keyCode) {
    try {
      // Soft keys and keys -11 and -12 are filtered from repeats and releases as well, so the
      // MIDlet only sees keys it also saw pressed.
      if (keyCode != -6 && keyCode != -7 && keyCode != -11 && keyCode != -12) midlet.handleKeyRepeated(keyCode);
    } catch (Throwable t) {}
  }
  
  protected final void keyReleased(int keyCode) {
    try {
      if (keyCode != -6 && keyCode != -7 && keyCode != -11 && keyCode != -12) midlet.handleKeyReleased(keyCode);
    } catch (Throwable t) {}
  }
  
  /**
   * Set by setActive(true) and cleared by the next showNotify(), so that one show skips
   * resumeApp().
   */
  private boolean suppressShow = false;
  
  protected final void hideNotify() {
    try {
      if (!suspended) midlet.pauseApp();
    } catch (Throwable t) {}
  }
  
  protected final void showNotify() {
    try {
      if (suppressShow) suppressShow = false; else midlet.resumeApp();
    } catch (Throwable t) {}
  }
  
  /**
   * Deactivating only sets the flag and leaves the canvas on the display; suspended stays set
   * until setActive(true), so every hideNotify() until then skips pauseApp().
   */
  public final void setActive(boolean active) {
    if (active) {
      suspended = false;
      suppressShow = true; // keep track of setCurrent() causing a showNotify()
      Display.getDisplay(midlet).setCurrent(this);
    } else {
      suspended = true;
    }
  }
  
  public final void addSoftkey(Command c, Image i) {
    // SCREEN, OK, HELP and ITEM commands go to the left soft key and BACK, CANCEL, STOP and EXIT to
    // the right; a new command replaces the old one on that side, and any other type is ignored.
    switch (c.getCommandType()) {
      case Command.SCREEN:
      case Command.OK:
      case Command.HELP:
      case Command.ITEM:
        leftCommand = c;
        leftCommandImage = i;
        break;
      case Command.BACK:
      case Command.CANCEL:
      case Command.STOP:
      case Command.EXIT:
        rightCommand = c;
        rightCommandImage = i;
        break;
    }
  }
  
  public final void removeSoftkey(Command c) {
    // The side is cleared by command type alone, even if c is not the command currently stored
    // there.
    switch (c.getCommandType()) {
      case Command.SCREEN:
      case Command.OK:
      case Command.HELP:
      case Command.ITEM:
        leftCommand = null;
        leftCommandImage = null;
        break;
      case Command.BACK:
      case Command.CANCEL:
      case Command.STOP:
      case Command.EXIT:
        rightCommand = null;
        rightCommandImage = null;
        break;
    }
  }
  
  private void drawSoftKeys(Graphics g) {
    // Soft keys are bottom-anchored two pixels above the screen's lower edge.
    int yy = GameMIDlet.screenHeight - 2;
    
    // The clip covers a bottom strip of font height plus 6 pixels, full screen width.
    g.setClip(0, GameMIDlet.screenHeight - (labelFont.getHeight() + 2 + 4), GameMIDlet.screenWidth, labelFont.getHeight() + 2 + 4);
    g.setFont(labelFont);
    
    if (leftCommand != null) {
      if (leftCommandImage != null) g.drawImage(leftCommandImage, 2, yy, Graphics.BOTTOM | Graphics.LEFT);
      else {
        // Without an image the label gets an outline: black copies at the four neighbouring
        // positions around (3, y), then white on top.
        int y = yy - 1;
        
        g.setColor(0x000000);
        g.drawString(leftCommand.getLabel(), 2, y, Graphics.BOTTOM | Graphics.LEFT);
        
        g.drawString(leftCommand.getLabel(), 3, y-1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(leftCommand.getLabel(), 4, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(leftCommand.getLabel(), 3, y+1, Graphics.BOTTOM | Graphics.LEFT);
        
        g.setColor(0xffffff);
        g.drawString(leftCommand.getLabel(), 3, y, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    
    if (rightCommand != null) {
      if (rightCommandImage != null) g.drawImage(rightCommandImage, GameMIDlet.screenWidth - 2, yy, Graphics.BOTTOM | Graphics.RIGHT);
      else {
        // Same outline on the right, anchored at its right edge three pixels in from the screen
        // edge.
        int x = GameMIDlet.screenWidth - 3;
        int y = yy - 1;
        
        g.setColor(0x000000);
        g.drawString(rightCommand.getLabel(), x-1, y, Graphics.BOTTOM | Graphics.RIGHT);
        
        g.drawString(rightCommand.getLabel(), x, y-1, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(rightCommand.getLabel(), x+1, y, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString(rightCommand.getLabel(), x, y+1, Graphics.BOTTOM | Graphics.RIGHT);
        
        g.setColor(0xffffff);
        g.drawString(rightCommand.getLabel(), x, y, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }
}

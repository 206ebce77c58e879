/*
 * A full-screen game canvas that passes painting, key input and visibility changes to the midlet
 * and draws the current soft-key labels or icons along the bottom edge. Key codes -6 and -7 are
 * treated as the left and right soft keys and fire whichever commands setSoftCommand stored. All
 * other keys go to the midlet. setActive and two flags decide whether hide and show events pause
 * or resume the game. Each callback swallows any Throwable, so a failure in the midlet silently
 * ends that call.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements CommandListener {
	public GameMIDlet midlet = null;
	
	/**
	 * setActive sets this around its own setCurrent call, so a showNotify arriving then only
	 * clears the flag instead of resuming the game.
	 */
	private boolean switching = false;
	/**
	 * While this is true, hideNotify skips pausing. setActive(false) sets it and setActive(true)
	 * clears it.
	 */
	private boolean displayLocked = false;
	
	private Command leftCommand = null;
	private Command rightCommand = null;
	private Image leftIcon = null;
	private Image rightIcon = null;
	private Font font;
	
	public MainCanvas() {
		super (false);
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	
	public final void paint(Graphics g) {
		try {
			midlet.renderFrame(g);
			// Soft keys are drawn after the frame so they stay on top.
			drawSoftKeys(g);
		} catch (Throwable e) {
		}
	}
	
	protected final void keyPressed(int key) {
		try {
			if (key == -6) {
				if (leftCommand != null) {
					midlet.handleCommand(leftCommand);
				}
			} else if (key == -7) {
				if (rightCommand != null) {
					midlet.handleCommand(rightCommand);
				}
			} else {
				midlet.keyPressed(key);
			}
		} catch (Throwable e) {
		}
	}
	
	protected final void keyRepeated(int key) {
		try {
			if (key != -6 && key != -7) {
				midlet.keyRepeated(key);
			}
		} catch (Throwable e) {
		}
	}
	
	protected final void keyReleased(int key) {
		try {
			if (key != -6 && key != -7) {
				midlet.keyReleased(key);
			}
		} catch (Throwable e) {
		}
	}
	
	protected final void hideNotify() {
		try {
			if (displayLocked == false) {
				midlet.pauseApp();
			}
		} catch (Throwable e) {
		}
	}
	
	protected final void showNotify() {
		try {
			if (switching) {
				switching = false;
			} else {
				midlet.resumeGame();
			}
		} catch (Throwable e) {
		}
	}
	
	public final void setActive(boolean on) {
		if (on) {
			displayLocked = false;
			
			switching = true;
			Display.getDisplay(midlet).setCurrent(this);
			switching = false;
		} else {
			displayLocked = true;
		}
	}
	
	public final void setSoftCommand(Command command, Image icon) {
		// Command types not listed leave both slots unchanged. A later command for the same side
		// replaces the earlier one.
		switch (command.getCommandType()) {
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			leftCommand = command;
			leftIcon = icon;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			rightCommand = command;
			rightIcon = icon;
			break;
		}
	}
	
	/**
	 * This empties the whole slot for the command's side, even if a different command of that side
	 * is stored there.
	 */
	public final void clearSoftCommand(Command command) {
		switch (command.getCommandType()) {
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			leftCommand = null;
			leftIcon = null;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			rightCommand = null;
			rightIcon = null;
			break;
		}
	}
	
	private void drawSoftKeys(Graphics g) {
		int y = GameMIDlet.screenHeight - 2;
		
		// The clip is a strip at the bottom, the font height plus six pixels tall, and it stays
		// set after this method returns.
		g.setClip(0, GameMIDlet.screenHeight - (font.getHeight() + 2 + 4), GameMIDlet.screenWidth, font.getHeight() + 2 + 4);
		
		g.setFont(font);
		
		// Draw the left command.
		if (leftCommand != null) {
			if (leftIcon != null) {
				g.drawImage(leftIcon, 2, y, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				int x = 0;
				
				int textY = y - 1;
				g.setColor(0x000000);
				// The label is drawn in black at four one-pixel offsets and then in white on top,
				// which gives an outlined label. With x = 0, the white copy lands at x 3.
				g.drawString(leftCommand.getLabel(), x + 2, textY, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(leftCommand.getLabel(), x + 3, textY - 1, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(leftCommand.getLabel(), x + 4, textY, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(leftCommand.getLabel(), x + 3, textY + 1, Graphics.LEFT | Graphics.BOTTOM);
				g.setColor(0xFFFFFF);
				g.drawString(leftCommand.getLabel(), x + 3, textY, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		
		// Draw the right command.
		if (rightCommand != null) {
			if (rightIcon != null) {
				g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, y, Graphics.RIGHT | Graphics.BOTTOM);
			} else {
				// Right labels are anchored by their right edge two pixels in from the screen
				// edge, so the outline spans x - 1 to x + 1.
				int x = GameMIDlet.screenWidth - 2;
				
				int textY = y - 1;
				g.setColor(0x000000);
				g.drawString(rightCommand.getLabel(), x - 1, textY, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(rightCommand.getLabel(), x, textY - 1, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(rightCommand.getLabel(), x + 1, textY, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(rightCommand.getLabel(), x, textY + 1, Graphics.RIGHT | Graphics.BOTTOM);
				g.setColor(0xFFFFFF);
				g.drawString(rightCommand.getLabel(), x, textY, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		midlet.handleCommand(command);
	}
}

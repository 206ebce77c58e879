/*
 * Drives menu, message and text-panel pages scripted in the binary resource "m", plus an
 * eight-letter name editor. Scenes are found through an offset table at the start of that
 * resource. loadScene jumps to a scene's record and reads its header; for page scenes it leaves
 * the stream open and sets needsLoad, so the next tick calls loadPageData to read the rest and
 * fill PopupView. Key presses and commands only set flags that tick consumes once per frame, and
 * screen changes go through pendingState and dirty for handOver to apply. Nearly all state is
 * static and shared between instances.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptScene implements GameView {
    /**
     * Nine colours read as ints from the resource header by the constructor.
     */
    private static int[] colors;
    private StringBuffer buffer;
    private int cursor;
    private static int backScene;
    /**
     * One row of eight ints per shown list entry: [0] register, [1] target scene, [2] action bits,
     * [3] option count, [4] first label index, [5] link count, [6] first link index, [7] state.
     */
    private static int[][] items;
    /**
     * One "text [option]" label per option; items point into this array through their [4] entry.
     */
    private static String[] labels;
    /**
     * Bytes read from each item's link list; handleAction treats them as register/value pairs.
     */
    private static int[] links;
    private static int itemCount;
    /**
     * Page kind: 0 list, 1 message with text, 2 text panel, 3 name entry (set through setup), 4-6
     * hand over to other screens, 7 branch; any other value is shown as a message without text.
     */
    private static int mode;
    /**
     * Screen number that handOver switches to once dirty is set.
     */
    private static int pendingState;
    private static DataInputStream reader;
    /**
     * Canvas that holds the soft commands; each new instance replaces it.
     */
    private static MainCanvas host;
    private static Command[] commands;
    /**
     * Set by loadScene for page modes; tick then reads the page body from the still-open reader.
     */
    private static boolean needsLoad;
    private static boolean dirty;
    private static boolean okPressed;
    /**
     * Pending cursor steps of -1, 0 or 1 from keys, cleared once tick has used them.
     */
    private static int moveX;
    private static int moveY;
    private static boolean backPending;
    /**
     * Forward and back targets from the current scene header; navigate, OK and Back follow them,
     * and setScene can override them.
     */
    private static int firstScene;
    private static final String NAME_LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    /**
     * Reads the resource header: a scene-count byte, a two-byte entry per scene (skipped here),
     * then nine colour ints. It sizes RecordStorage.sceneRows to one remembered row per scene and
     * opens scene 2. Any exception is swallowed, and the steps after it are left undone.
     */
    public ScriptScene(MainCanvas screen) { try {
        host = screen;
        reader = new DataInputStream(this.getClass().getResourceAsStream("m"));
        colors = new int[9];
        // the scene count is followed by a two-byte offset per scene
        int sceneCount;
        readValue(-(sceneCount = readValue(2)) * 2);

        for(int i = 0; i < 9; ++i) {
           colors[i] = readValue(4);
        }

        reader.close();
        reader = null;
        RecordStorage.sceneRows = new int[sceneCount];
        this.loadScene(2);
     } catch (Exception e) {
     } }
 
    /**
     * Returns the shared static array itself, so a caller's changes affect every instance.
     */
    public final int[] getColors() { return colors; }
    
    /**
     * Switches to a caller-supplied page without reading the resource. Mode 3 starts name entry
     * from string slot 0 of RecordStorage with the cursor on the first letter. Commands are
     * registered only when some are given.
     */
    public final void setup(int newMode, int count, Command[] newCommands) {
        mode = newMode;
        itemCount = count;
        RecordStorage.selectedRow = 0;
        commands = newCommands;
        if (mode == 3) {
           buffer = new StringBuffer(RecordStorage.getString(0));
           cursor = 0;
           this.showName();
        }
        if (commands != null) {
           this.refreshCommands();
        }
     }
    
    /**
     * Opens a fresh reader and moves it to the scene's record in two hops. Skipping scene*2-1
     * bytes lands on the scene's two-byte table entry, past the count byte and the entries before
     * it. That short is then skipped counting from just after the entry, so for scene 2 it skips 3
     * bytes, reads bytes 3-4 and skips the value read. Scene 27 is not looked up; it runs action
     * bit 1 instead.
     */
    public final void loadScene(int scene) {
        if (scene == 27) {
           this.handleAction(2);
        } else {
           reader = new DataInputStream(this.getClass().getResourceAsStream("m"));
           // read the scene's entry in the offset table and skip ahead by it
           readValue(-(scene * 2 - 1));
           readValue(-readValue(3));
           mode = readValue(2);
           // Mode 7 is a branch. After an ignored byte it reads a register number, skips one byte
           // per unit of that register's value and loads the scene id found there, so register
           // value 2 picks the third id in the list.
           if (mode == 7) {
              readValue(2);
              int register = readValue(2);
              readValue(-RecordStorage.getRegister(register));
              this.loadScene(readValue(2));
           } else {
              firstScene = readValue(2);
              backScene = readValue(2);
              // Modes 4-6 map to screens 1-3 and read no page body. Every other mode gets its body
              // read later through needsLoad, with the reader left open at it.
              switch (mode) {
                 case 4:
                    pendingState = 1;
                    break;
                 case 5:
                    pendingState = 2;
                    break;
                 case 6:
                    pendingState = 3;
                    break;
                 default:
                    pendingState = 0;
                    needsLoad = true;
              }

              // dirty is set only when the screen must actually change; handOver then applies
              // pendingState.
              if (RecordStorage.getScreen() != pendingState) {
                 dirty = true;
              }

              // Branch scenes skip this, so a mode 7 scene never becomes the current scene itself.
              RecordStorage.setScene(scene);
           }

           // The previous page's soft commands come off the host before the new page registers its
           // own.
           if (commands != null) {
              for(int i = 0; i < commands.length; ++i) {
                 if (commands[i] != null) {
                    host.clearSoftCommand(commands[i]);
                 }
              }
           }

           commands = null;
        }
     }
    
    /**
     * Reads the page body that follows the header loadScene stopped at and fills PopupView for the
     * current mode. The body starts with a style byte and a title string id. Outside mode 2 come
     * an icon id, a hide-title flag, the commands (label id and type byte each) and then the
     * mode-specific part. Afterwards the reader is closed, the list row is restored and the
     * commands are registered.
     */
    private void loadPageData() {
        int style = readValue(2);
        int titleId = readValue(3);
        items = new int[1][8];
        if (mode == 2) {
           // Mode 2 fills a panel inset 14 pixels from each screen edge with the title text and
           // reads nothing further.
           PopupView.showPanel(14, 14, GameMIDlet.screenWidth - 28, GameMIDlet.screenHeight - 28, 255, style, new int[]{-1, -1, -1});
           PopupView.setText(Resources.getString(titleId));
           return;
        } else {
           Image icon = Resources.loadImage(readValue(4));
           String title = Resources.getString(titleId);
           if (readValue(1) != 0) {
              title = null;
           }

           commands = new Command[readValue(2)];

           int i;
           for(i = 0; i < commands.length; ++i) {
              // Each command gets priority 1; its type byte decides how onCommand treats it.
              commands[i] = new Command(Resources.getString(readValue(3)), readValue(2), 1);
           }

           if (mode == 0) {
              itemCount = 0;
              // Scene 14 lists the languages from Resources instead of scripted items; OK there
              // stores the chosen row in register 2.
              if (RecordStorage.getScene() == 14) {
                 String[] languages;
                 PopupView.showList((languages = Resources.getLanguages()).length, icon, Resources.getString(titleId), style, 0, 0, -1, -1, null);
                 for(i = 0; i < languages.length; ++i) {
                    PopupView.setItem(i, null, languages[i], 0);
                    ++itemCount;
                 }
                 RecordStorage.selectedRow = RecordStorage.getRegister(2);
                 PopupView.scroll(0);
              } else {
                 int count = readValue(2);
                 PopupView.showList(count, icon, title, style, 0, 0, -1, -1, null);
                 items = new int[count][8];
                 labels = new String[readValue(2)];
                 links = new int[readValue(2)];
                 int labelIndex = 0;
                 int linkIndex = 0;
                 // itemCount advances only for shown items, so hidden ones take no row and the
                 // list rows stay contiguous.
                 for(i = 0; i < count; ++i) {
                    int register = readValue(2);
                    int state;
                    // A zero flag makes the item shown and enabled. A nonzero flag takes the state
                    // from the slot of the item's register, and state 1 hides the item.
                    if ((state = readValue(2)) != 0) {
                       state = RecordStorage.getSlot(register);
                    }
                    items[itemCount][7] = state;
                    if (state != 1) {
                       items[itemCount][0] = register;
                       String text = Resources.getString(readValue(3));
                       Image itemIcon = Resources.loadImage(readValue(4));
                       items[itemCount][1] = readValue(2);
                       items[itemCount][2] = readValue(2);
                       int optionCount = readValue(2);
                       items[itemCount][3] = optionCount;
                       items[itemCount][4] = labelIndex;
                       // An item with options reads the register that holds its choice, builds one
                       // label per option and shows the one that register selects. With labels
                       // starting at index 4 and register value 1, label 5 is shown.
                       if (optionCount > 0) {
                          items[itemCount][0] = readValue(2);
                          int selected = labelIndex + RecordStorage.getRegister(items[itemCount][0]);

                          for(int k = 0; k < optionCount; ++k) {
                             labels[labelIndex] = text + " [" + Resources.getString(readValue(3)) + "]";
                             ++labelIndex;
                          }

                          text = labels[selected];
                       }

                       int linkCount = readValue(2);
                       items[itemCount][5] = linkCount;
                       items[itemCount][6] = linkIndex;
                       if (linkCount > 0) {
                          for(int k = 0; k < linkCount; ++k) {
                             links[linkIndex] = readValue(2);
                             ++linkIndex;
                          }
                       }

                       PopupView.setItem(itemCount, itemIcon, text, state);
                       ++itemCount;
                    } else {
                       // skip the hidden item's record
                       readValue(-8);
                       // The hidden record's size follows the same layout: 8 bytes of text id,
                       // icon id, target and action, then two bytes per option plus the option
                       // register byte if there are any options, then the link bytes.
                       int optionCount;
                       readValue(-((optionCount = readValue(2)) * 2 + Math.min(1, optionCount)));
                       readValue(-readValue(2));
                    }
                 }
              }
           } else {
              // Message pages keep a single item row whose target is the scene's first scene and
              // whose action byte comes from the body; only mode 1 reads message text.
              String message = null;
              if (mode == 1) {
                 message = Resources.getString(readValue(3));
              }
              items[0][7] = 0;
              items[0][1] = firstScene;
              items[0][2] = readValue(2);
              int linkCount = readValue(2);
              items[0][5] = linkCount;
              int size = linkCount * 2;
             links = new int[size];

              for(i = 0; i < linkCount; ++i) {
                 links[i] = readValue(2);
              }
              PopupView.showMessage(icon, title, style, 0, 0, -1, -1, null);
              PopupView.setText(message);
           }
        }
        try {
           reader.close();
        } catch (Exception e) {
        }
        reader = null;
        // Restores the row last chosen on this scene, which tick keeps per scene in sceneRows.
        RecordStorage.selectedRow = RecordStorage.sceneRows[RecordStorage.getScene() - 1];
        this.refreshCommands();
        PopupView.scroll(0);
     }
    
    /**
     * Re-registers each current command with the host, clearing it first so it is never added
     * twice. In mode 3 a Back command stays off while the name is non-empty. commands must be
     * non-null here.
     */
    private void refreshCommands() {
        for(int i = 0; i < commands.length; ++i) {
           host.clearSoftCommand(commands[i]);
           if (mode != 3 || buffer.length() == 0 || commands[i].getCommandType() != Command.BACK) {
              host.setSoftCommand(commands[i], null);
           }
        }
     }
    
    /**
     * Takes actions apart as a bit set from bit 7 down, subtracting each mask that fits, so 5 runs
     * bit 2 and then bit 0. Bit 0 opens the selected item's target with its remembered row reset,
     * bit 1 requests screen 4, bit 2 steps the item's option by moveX, and bit 5 applies the
     * item's link pairs. Bits without a case are consumed with no effect. The selected row is read
     * before any case runs, so items must hold a row for selectedRow.
     */
    private void handleAction(int actions) {
        // run the action of every bit set in actions, highest bit first
        for(int bit = 7; bit >= 0; --bit) {
           int mask = 1;
           for(int k = 0; k < bit; ++k) {
              mask <<= 1;
           }
           if (actions >= mask) {
              int target = items[RecordStorage.selectedRow][1];
              switch (bit) {
                 case 0:
                    RecordStorage.sceneRows[target - 1] = 0;
                    this.loadScene(target);
                    break;
                 case 1:
                    pendingState = 4;
                    dirty = true;
                    break;
                 case 2:
                    // The option wraps at both ends: with 3 options and register 0, moveX -1 gives
                    // -1 % 3 = -1, which becomes 2, and moveX 1 from 2 gives 0.
                    int option = (RecordStorage.getRegister(items[RecordStorage.selectedRow][0]) + moveX) % items[RecordStorage.selectedRow][3];
                    if (option < 0) {
                       option = items[RecordStorage.selectedRow][3] - 1;
                    }
                    RecordStorage.setRegister(items[RecordStorage.selectedRow][0], option);
                    PopupView.setItem(RecordStorage.selectedRow, null, labels[items[RecordStorage.selectedRow][4] + option], 0);
                    PopupView.scroll(0);
                    break;
                 case 5:
                    int count = items[RecordStorage.selectedRow][5];
                    int start = items[RecordStorage.selectedRow][6];

                    // k steps by 2 because the link bytes are stored as register, value pairs.
                    for(int k = 0; k < count; k += 2) {
                       RecordStorage.setRegister(links[start + k], links[start + k + 1]);
                    }
              }

              actions -= mask;
           }
        }
     }
    
    /**
     * Returns to screen 0 and opens the first scene for target 1 or the back scene for target 2;
     * any other target only resets the screen.
     */
    public final void navigate(int target) {
        RecordStorage.setScreen(0);
        switch (target) {
           case 1:
              this.loadScene(firstScene);
              return;
           case 2:
              this.loadScene(backScene);
        }
     }
    
    /**
     * Applies a pending screen change once: the popup is cleared and RecordStorage switches to
     * pendingState.
     */
    public final void handOver() {
        if (dirty) {
           PopupView.reset();
           RecordStorage.setScreen(pendingState);
           dirty = false;
        }
  
     }
    
    public final void onEntered() {
      // empty
    }
    
    /**
     * Consumes the input flags once per frame in a fixed order: pending page body, name entry,
     * vertical move, horizontal move, OK, then Back. Loading a page clears input first, so keys
     * pressed before it is shown do nothing.
     */
    public final void tick(int frameTime, int elapsed) {
        if (needsLoad) {
           this.loadPageData();
           needsLoad = false;
           moveY = 0;
           moveX = 0;
           okPressed = false;
        }

        if (mode == 3) {
           this.editName();
           return;
        }

        if (moveY != 0) {
           if (mode == 0) {
              // The move is ignored at either end of the list. Otherwise the new row is also saved
              // for this scene, so returning to the scene restores it.
              if (RecordStorage.selectedRow + moveY >= 0 && RecordStorage.selectedRow + moveY < itemCount) {
                 RecordStorage.selectedRow += moveY;
                 PopupView.scroll(moveY);
                 RecordStorage.sceneRows[RecordStorage.getScene() - 1] = RecordStorage.selectedRow;
              }
           } else if (mode == 2 && moveY == 1 && PopupView.isAtEnd()) {
              PopupView.reset();
              this.loadScene(backScene);
           } else {
              PopupView.scroll(moveY);
           }

           moveY = 0;
        }

        if (moveX != 0) {
           // Left/right only cycles options on an enabled list item whose action byte is exactly
           // 4.
           if (mode == 0 && RecordStorage.selectedRow < items.length && items[RecordStorage.selectedRow][2] == 4 && items[RecordStorage.selectedRow][7] == 0) {
              this.handleAction(4);
           }

           moveX = 0;
        }

        if (okPressed) {
           okPressed = false;
           if (mode == 2) {
              PopupView.reset();
              this.loadScene(backScene);
           } else if (RecordStorage.getScene() == 14) {
              RecordStorage.setRegister(2, RecordStorage.selectedRow);
              PopupView.reset();
              this.loadScene(firstScene);
           } else if (items[RecordStorage.selectedRow][7] == 0) {
              // OK on an option item sets moveX to 1 for handleAction, so it steps forward one
              // option.
              if (items[RecordStorage.selectedRow][2] == 4) {
                 moveX = 1;
                 this.handleAction(items[RecordStorage.selectedRow][2]);
                 moveX = 0;
              } else {
                 this.handleAction(items[RecordStorage.selectedRow][2]);
              }
           }
        }

        // Back runs last, so in the same tick it uses the back scene of whatever scene OK has just
        // opened.
        if (backPending) {
           this.loadScene(backScene);
           backPending = false;
        }

     }
    
    // the name entry: up/down change the letter under the cursor, left/right move it; at most eight letters.
    // It ends only through OK (HighScoreScreen offers no Back there and ranks the score on OK), so a back flag is dropped.
    private void editName() {
        // Letters cycle through NAME_LETTERS, with up (moveY -1) moving forward: 'A' becomes 'B',
        // 'Z' becomes a space, and moving a space down gives 'Z'. Adding the length before % keeps
        // the index non-negative.
        if (moveY != 0 && buffer.length() > 0) {
           int letter = (NAME_LETTERS.indexOf(buffer.charAt(cursor)) - moveY + NAME_LETTERS.length()) % NAME_LETTERS.length();
           buffer.setCharAt(cursor, NAME_LETTERS.charAt(letter));
        } else if (moveX != 0) {
           // Stepping right past the last letter appends an 'A' and puts the cursor on it.
           cursor = Math.max(0, Math.min(7, cursor + moveX));
           if (cursor >= buffer.length()) {
              buffer.append('A');
              cursor = buffer.length() - 1;
           }
        }
        if (moveX != 0 || moveY != 0) {
           this.showName();
        }
        moveX = 0;
        moveY = 0;
        okPressed = false;
        backPending = false;
     }

    /**
     * Stores the trimmed name in string slot 0 and shows it with the cursor letter bracketed, so
     * "AB" with cursor 1 appears as "A[B]". The cursor must be inside the buffer whenever the
     * buffer is non-empty.
     */
    private void showName() {
        RecordStorage.setString(0, buffer.toString().trim());
        String name = buffer.toString();
        if (name.length() > 0) {
           name = name.substring(0, cursor) + "[" + name.charAt(cursor) + "]" + name.substring(cursor + 1);
        }
        PopupView.setText(name);
     }

    public final void paint(Graphics g, boolean force) {
        PopupView.paint(g);
     }
    
    /**
     * Turns a key into flags for the next tick. Number keys 2, 8, 4, 6 and 5 act as up, down,
     * left, right and OK. The other number keys, # and * are ignored, and any other key falls back
     * to its game action.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2) {
           moveY = -1;
        } else if (keyCode == Canvas.KEY_NUM8) {
           moveY = 1;
        } else if (keyCode == Canvas.KEY_NUM5) {
           okPressed = true;
        } else if (keyCode == Canvas.KEY_NUM4) {
           moveX = -1;
        } else if (keyCode == Canvas.KEY_NUM6) {
           moveX = 1;
        } else if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
           if (keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR) {
              if (gameAction == Canvas.UP) {
                 moveY = -1;
              } else if (gameAction == Canvas.DOWN) {
                 moveY = 1;
              } else if (gameAction == Canvas.FIRE) {
                 okPressed = true;
              } else if (gameAction == Canvas.LEFT) {
                 moveX = -1;
              } else if (gameAction == Canvas.RIGHT) {
                 moveX = 1;
              }

           }
        }
     }
    
    public final void onKeyRepeated(int keyCode, int gameAction) { }
    
    /**
     * Back counts only on list, message and name pages, and even then it is only flagged for tick;
     * Cancel is ignored and OK is flagged. Exit runs action bit 1 at once, which requests screen
     * 4.
     */
    public final void onCommand(Command command) {
        switch (command.getCommandType()) {
           case Command.BACK:
              if (mode != 0 && mode != 1 && mode != 3) {
                 return;
              }

              backPending = true;
           case Command.CANCEL:
              return;
           case Command.OK:
              okPressed = true;
              return;
           case Command.EXIT:
              this.handleAction(2);
           default:
        }
     }
    
    /**
     * Reads one value by type code: 1 a signed byte, 2 an unsigned byte, 3 a signed short, 4 an
     * int; a negative code skips that many bytes. A skip or any read error returns 0, so a
     * truncated resource yields zeros rather than an exception.
     */
    private static int readValue(int type) {
        int value = 0;
        try {
           switch (type) {
              case 1:
                 value = reader.readByte();
                 break;
              case 2:
                 value = reader.readUnsignedByte();
                 break;
              case 3:
                 value = reader.readShort();
                 break;
              case 4:
                 value = reader.readInt();
                 break;
              default:
                 reader.skipBytes(-type);
           }
        } catch (Exception ignored) {
        }
        return value;
     }

    /**
     * Sets the first scene when which is 1 and the back scene for any other value.
     */
    public final void setScene(int which, int scene) {
        switch (which) {
           case 1:
              firstScene = scene;
              break;
           default:
              backScene = scene;
        }

     }
}

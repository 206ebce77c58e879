/*
 * Runs a MIDP game's lifecycle and its single loop thread, which calls the active screen or a
 * startup sequence. The constructor builds the canvas, sound, vibrator and menu screen and
 * restores registers 0 and 2 from the "settings" record. On the first startApp, initGame and
 * onStart run and a thread enters run(). While running is true, run() steps a startup machine:
 * language list, then sound prompt, then intro, then screen 0. After that it picks the screen from
 * RecordStorage.getScreen() and drives its handOver, onEntered, tick and paint. Pausing ends the
 * loop, and resumeGame starts a new thread; a quit request saves the settings and unloads assets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet
  implements Runnable, GameView
{
  /**
   * Milliseconds since the last resetTiming, summed from unclamped frame gaps and passed to tick
   * as the second argument.
   */
  private int elapsedTotal = -1;
  private long lastTickTime = -1L;
  /**
   * frameTimes is a ring of the last eight clamped frame times, smoothedTime is their running sum,
   * and sampleIndex is the slot to overwrite next.
   */
  private int sampleIndex = -1, frameTimes[], smoothedTime = -1;
  private GameView currentScreen;
  protected MainCanvas canvas;
  protected MidiPlayer soundPlayer;
  protected Vibrator vibrator;
  protected ScriptScene menuScreen;
  protected HighScoreScreen highScoreScreen;
  /**
   * quitRequested ends the loop and makes it save; paused ends it without saving; destroyRequested
   * stops run from calling notifyDestroyed; forceRedrawFlag is passed to paint.
   */
  private boolean quitRequested, started, destroyRequested,
    paused, assetsUnloaded, forceRedrawFlag;
  /**
   * True only for the duration of repaintNow, so renderFrame ignores paints the system starts on
   * its own.
   */
  public boolean painting;
  private boolean settingsLoaded;
  /**
   * Set in the first startApp and cleared when the intro ends; while it is true, getCurrentScreen
   * yields null and updateStartup drives each frame.
   */
  private boolean running;
  /**
   * Startup step: -1 not yet entered (and again after the intro), 1 language list, 2 sound prompt,
   * 3 intro.
   */
  public int state;
  /**
   * Command received on the event side during startup; updateStartup reads and clears it on the
   * loop thread.
   */
  private Command pendingCommand;
  private boolean promptShown;
  private Command selectCommand, backCommand;
  private int languageCount;
  String selectLabels[];
  private boolean listBuilt;
  private Thread gameThread;
  public static int screenWidth, screenHeight;
  private static GameMIDlet instance;

  public GameMIDlet()
  {
    state = -1;
    // Cleared only when no settings record exists, and only then is the language list offered.
    settingsLoaded = true;
    // Any failure is swallowed, leaving the fields after the failing step at their defaults.
    try
    {
      instance = this;
      frameTimes = new int [8];
      resetTiming();
      canvas = ObjectFactory.newCanvas();
      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
      soundPlayer = ObjectFactory.newMidiPlayer();
      soundPlayer.setEnabled(false);
      vibrator = ObjectFactory.newVibrator();
      menuScreen = new ScriptScene(canvas);
      DataInputStream dis;
      // A null stream means no saved settings; registers 0 and 2 are read in the same order run()
      // writes them.
      if((dis = RecordStorage.openInput("settings")) != null)
      {
        RecordStorage.setRegister(0, dis.readInt());
        RecordStorage.setRegister(2, dis.readInt());
        dis.close();
      }
      else
        settingsLoaded = false;
      RecordStorage.close();
      Resources.init();
      languageCount = Resources.getLanguages().length;
      // With a single language, updateStartup also skips the list by checking languageCount
      // directly.
      if(languageCount == 1)
        RecordStorage.setSlot(2, 1);
      PopupView.init(menuScreen.getColors());
      RecordStorage.setSlot(4, 1);
      highScoreScreen = ObjectFactory.newHighScoreScreen();
      highScoreScreen.init(this, menuScreen, canvas);
      RecordStorage.setSlot(6, 1);
    }
    catch(Throwable t)
    {
    }
  }

  public static final GameMIDlet getInstance()
  {
    return instance;
  }

  /** Closes the streams held by Resources. Runs only once.
    */
  private void unloadAssets()
  {
    if(!assetsUnloaded)
    {
      Resources.closeStreams();
      assetsUnloaded = true;
    }
  }

  /** Called by the system to start the application.
    * On the first call initializes the game and starts a new thread
    * containing the game loop; later calls resume the game.
    */
  protected final void startApp()
  {
    try
    {
      // started tells the first call, which builds the game, from later calls after a pause.
      if(started)
        resumeGame();
      else
      {
        RecordStorage.setSlot(7, 1);
        running = true;
        initGame();
        onStart();
        // Set before the thread starts, so the canvas refers to this object from the first frame.
        canvas.midlet = this;
        gameThread = new Thread(this);
        canvas.setActive(true);
        gameThread.start();
        started = true;
      }
    }
    catch(Throwable t)
    {
    }
  }

  /** Called by the system to pause the application.
    * Stops the sound and the game loop, then calls pauseGame().
    */
  protected final void pauseApp()
  {
    try
    {
      soundPlayer.stopAndRelease();
      paused = true;
      // Nulling the thread lets resumeGame start a new one; the old loop leaves its while because
      // paused is true and skips the save block.
      gameThread = null;
      pauseGame();
    }
    catch(Throwable t)
    {
    }
  }

  /** Restarts the game loop in a new gameThread if none is running.
    * Calls continueGame() first when no state is active.
    */
  protected final void resumeGame()
  {
    try
    {
      // Only when no startup step is active does the subclass get continueGame.
      if(state == -1)
        continueGame();
      // Makes renderFrame redraw the menu background beneath screens other than this one.
      RecordStorage.dirty = true;
      // Restarting the clock keeps the time spent paused out of elapsedTotal and out of the frame
      // average.
      lastTickTime = System.currentTimeMillis();
      paused = false;
      if(gameThread == null)
      {
        gameThread = new Thread(this);
        gameThread.start();
      }
      if(state != -1)
        PopupView.scroll(0);
    }
    catch(Throwable t)
    {
    }
  }

  /** Requests the game loop to quit and waits for its thread to end.
    * The loop saves the settings before it terminates.
    */
  protected final void destroyApp(boolean unconditional)
  {
    try
    {
      // Marks the stop as system-initiated, so run() saves and unloads but does not call
      // notifyDestroyed.
      destroyRequested = true;
      quitRequested = true;
      if(gameThread != null)
      {
        // Waits until the loop has written the settings and called saveGame.
        gameThread.join();
        gameThread = null;
      }
    }
    catch(Throwable t)
    {
    }
  }

  
  public final void run()
  {
    try
    {
      while(!quitRequested && !paused)
      {
        int dt = updateTiming();
        // May set quitRequested, because screen value 4 returns null.
        currentScreen = getCurrentScreen();
        if(currentScreen != null)
        {
          // handOver may change the selected screen; the second lookup detects this, so onEntered
          // runs on the new screen before its first tick.
          currentScreen.handOver();
          GameView screen;
          if(currentScreen != (screen = getCurrentScreen()))
          {
            if(screen != null)
            {
              screen.onEntered();
              // Restarts timing so that time spent entering the screen is not counted as a frame.
              resetTiming();
            }
            currentScreen = screen;
          }
          else if(currentScreen == menuScreen)
            updateMenu();
          // Checked again because handOver or updateMenu may request a quit; case 4 also sets
          // quitRequested, so tick is never called on the null screen it returns.
          if(!quitRequested && !paused)
          {
            currentScreen.tick(dt, elapsedTotal);
            repaintNow();
          }
        }
        else if(running)
        {
          // Returns false only on the frame the intro ends, which skips the repaint.
          final boolean updated = updateStartup(dt, elapsedTotal);
          if(!quitRequested && !paused && updated)
            repaintNow();
        }
        try
        {
          // Gives the event thread a chance to deliver keys and commands between frames.
          Thread.yield();
        }
        catch(Exception e)
        {
        }
      }
      // A loop ended by pause skips all of this, so settings are written only on quit.
      if(quitRequested)
      {
        soundPlayer.stopAndRelease();
        // Writes registers 0 and 2 in the order the constructor reads them back.
        DataOutputStream dos = RecordStorage.openOutput("settings");
        dos.writeInt(RecordStorage.getRegister(0));
        dos.writeInt(RecordStorage.getRegister(2));
        dos.close();
        RecordStorage.close();
        onQuit();
        saveGame();
        unloadAssets();
        // Only a quit requested by the game itself reports destruction; a quit from destroyApp is
        // already being handled by the system.
        if(!destroyRequested)
          notifyDestroyed();
      }
    }
    catch(Throwable t)
    {
    }
  }

  /** Repaints the canvas immediately. renderFrame() draws only
    * while this method is running.
    */
  public final void repaintNow()
  {
    painting = true;
    canvas.repaint();
    // serviceRepaints blocks until paint returns, so painting stays true for exactly that paint.
    canvas.serviceRepaints();
    painting = false;
  }

  /** Repaints the canvas with the redraw flag passed to the current screen.
    */
  public final void forceRepaint()
  {
    // The flag is true only for this single paint and is cleared straight after.
    forceRedrawFlag = true;
    repaintNow();
    forceRedrawFlag = false;
  }

  /** Renders the current screen or, while no screen is active,
    * the startup state.
    * @param g The graphics which will be used for rendering.
    */
  public final void renderFrame(Graphics g)
  {
    if(!painting)
      return;
    PopupView.scroll(0);
    if(currentScreen != null)
    {
      // Nothing here clears dirty, so the background is drawn on each paint until other code
      // resets it.
      if(currentScreen != this && RecordStorage.dirty)
        drawMenuBackground(g);
      currentScreen.paint(g, forceRedrawFlag);
    }
    else if(running)
      drawStartup(g);
  }

  public final void keyPressed(int kc)
  {
    // ga stays 0 when the key code has no game action and getGameAction throws.
    int ga = 0;
    try
    {
      ga = canvas.getGameAction(kc);
    }
    catch(Exception e)
    {
    }
    if(currentScreen != null)
      currentScreen.onKeyPressed(kc, ga);
    else if(running)
      handleStartupKey(kc, ga);
  }

  public final void keyReleased(int kc)
  {
    if(currentScreen != null)
      canvas.getGameAction(kc);
  }

  public final void keyRepeated(int kc)
  {
    if(currentScreen != null)
      currentScreen.onKeyRepeated(kc, canvas.getGameAction(kc));
  }

  public final void handleCommand(Command c)
  {
    if(currentScreen != null)
      currentScreen.onCommand(c);
    else
      if(running)
      {
        pendingCommand = c;
        // In states 1 and 2 the command simply waits in pendingCommand. In state 3 it goes to
        // onCommand and then to a simulated fire key, which handleStartupKey passes to
        // onKeyPressed.
        switch(state)
        {
          case 3:
            onCommand(c);
            handleStartupKey(Canvas.KEY_NUM5, Canvas.FIRE);
            break;
        }
      }
  }

  protected abstract void initGame();

  protected abstract void continueGame();

  protected abstract void pauseGame();

  protected abstract void saveGame();

  protected abstract void onStart();

  protected abstract void onQuit();

  protected abstract void enterIntro();

  protected abstract void exitIntro();

  protected abstract boolean tickIntro(int frameTime, int elapsed);

  protected abstract void drawIntro(Graphics g);

  protected abstract void drawMenuBackground(Graphics g);

  protected abstract void updateMenu();

  public abstract int [][] getLevelMap();

  public abstract String lookupText(int level, int column, int value);

  public abstract void onKeyPressed(int keyCode, int gameAction);

  public abstract void onCommand(Command c);

  private void enterState()
  {
    enterIntro();
  }

  private void exitState()
  {
    exitIntro();
  }

  /**
   * In state 1, up and down move the highlighted language within 0 to languageCount-1, and fire
   * queues the select command; state 3 forwards keys to the intro.
   */
  private void handleStartupKey(int kc, int ga)
  {
    switch(state)
    {
      default:
        return;

      case 1:
        if(kc == Canvas.KEY_NUM8 || ga == Canvas.DOWN)
        {
          if(RecordStorage.selectedRow < languageCount - 1)
          {
            RecordStorage.selectedRow++;
            PopupView.scroll(1);
            canvas.clearSoftCommand(selectCommand);
            // A Command's label cannot change, so a new command labelled in the highlighted
            // language replaces the old one.
            selectCommand = new Command(selectLabels[RecordStorage.selectedRow], Command.OK, 1);
            canvas.setSoftCommand(selectCommand, null);
            break;
          }
          break;
        }
        if(kc == Canvas.KEY_NUM2 || ga == Canvas.UP)
        {
          if(RecordStorage.selectedRow > 0)
          {
            RecordStorage.selectedRow--;
            PopupView.scroll(-1);
            canvas.clearSoftCommand(selectCommand);
            selectCommand = new Command(selectLabels[RecordStorage.selectedRow], Command.OK, 1);
            canvas.setSoftCommand(selectCommand, null);
            break;
          }
          break;
        }
        if(kc == Canvas.KEY_NUM5 || ga == Canvas.FIRE)
          pendingCommand = selectCommand;
        break;

      case 0:
      case 2:
        break;

      case 3:
        onKeyPressed(kc, ga);
        break;
    }
  }

  /**
   * Advances the startup state by one step per frame and returns whether the frame needs a
   * repaint.
   */
  private boolean updateStartup(int frameTime, int elapsed)
  {
    boolean sceneDirty = true;
    PopupView.scroll(0);
    switch(state)
    {
      case -1:
        enterState();
        state = 1;
        // Recurses once as state 1, so the first step after entering also runs in this frame.
        sceneDirty = updateStartup(frameTime, elapsed);
        break;

      case 1:
        // language choice, shown only without saved settings
        if(settingsLoaded || languageCount == 1)
        {
          state = 2;
          break;
        }
        // The first pass builds the list and returns; later passes only wait for a command.
        if(!listBuilt)
        {
          String languages[] = Resources.getLanguages();
          selectLabels = new String[languageCount];
          for(int i = 0; i < languageCount; i++)
          {
            // Each locale is loaded in turn to read string 11 as that language's label for the
            // select key; the chosen locale is loaded again on confirmation.
            Resources.loadLocale(i);
            selectLabels[i] = Resources.getString(11);
          }

          PopupView.showList(languages.length, null, "", 1, 0, 0, screenWidth, screenHeight, null);
          for(int i = 0; i < languages.length; i++)
            PopupView.setItem(i, null, languages[i], 0);

          RecordStorage.selectedRow = Resources.findLocale();
          // If findLocale gives -1, the first language is highlighted.
          if(RecordStorage.selectedRow == -1)
            RecordStorage.selectedRow = 0;
          selectCommand = new Command(selectLabels[RecordStorage.selectedRow], Command.OK, 1);
          canvas.setSoftCommand(selectCommand, null);
          PopupView.scroll(0);
          listBuilt = true;
          break;
        }
        if(pendingCommand != null)
        {
          // Any other command is dropped, and the list stays up.
          if(pendingCommand == selectCommand)
          {
            PopupView.reset();
            canvas.clearSoftCommand(selectCommand);
            selectCommand = null;
            Resources.loadLocale(RecordStorage.selectedRow);
            // Register 2 is among the values saved at quit and restored by the constructor.
            RecordStorage.setRegister(2, RecordStorage.selectedRow);
            state = 2;
          }
          pendingCommand = null;
        }
        break;

      case 2:
        // sound on/off prompt
        if(!promptShown)
        {
          selectCommand = new Command(Resources.getString(15), Command.OK, 1);
          backCommand = new Command(Resources.getString(16), Command.CANCEL, 1);
          canvas.setSoftCommand(selectCommand, null);
          canvas.setSoftCommand(backCommand, null);
          PopupView.showMessage(Resources.loadImage(0x8000000F), "", 1, 0, 0, screenWidth, screenHeight, null);
          PopupView.setText(Resources.getString(10));
          promptShown = true;
          break;
        }
        if(pendingCommand != null)
        {
          if(pendingCommand == selectCommand)
          {
            // Register 3 records the answer (0 on, 1 off) but is not among the registers written
            // to settings.
            RecordStorage.setRegister(3, 0);
            if(soundPlayer != null)
              soundPlayer.setEnabled(true);
          }
          else if(pendingCommand == backCommand)
          {
            RecordStorage.setRegister(3, 1);
            if(soundPlayer != null)
              soundPlayer.setEnabled(false);
          }
          // Reached for either command, or for any other one, after which the intro starts.
          PopupView.reset();
          canvas.clearSoftCommand(selectCommand);
          canvas.clearSoftCommand(backCommand);
          selectCommand = null;
          backCommand = null;
          state = 3;
        }
        break;

      case 3:
        // tickIntro returning true keeps the intro running for another frame.
        if(tickIntro(frameTime, elapsed))
          break;
        exitState();
        // With running false and screen 0 selected, the next getCurrentScreen returns menuScreen;
        // the false return skips this frame's repaint.
        state = -1;
        sceneDirty = false;
        running = false;
        RecordStorage.setScreen(0);
        break;

      case 0:
        break;
    }
    return sceneDirty;
  }

  private void drawStartup(Graphics g)
  {
    switch(state)
    {
      case 1:
        PopupView.paint(g);
        break;

      case 2:
        PopupView.paint(g);
        break;

      case 3:
        drawIntro(g);
        break;

      case 0:
        break;
    }
  }

  /** Resets game loop time counters. */
  protected final void resetTiming()
  {
    elapsedTotal = 0;
    lastTickTime = System.currentTimeMillis();
    sampleIndex = 0;
    for(int i = 0; i < 8; i++)
      frameTimes[i] = 40;
    smoothedTime = 320;
  }

  /** Updates the time counters.
    * @return average frame time in milliseconds over the past eight
    * frames, each frame counted as at most 500.
    */
  private int updateTiming()
  {
    int dt;
    long t = System.currentTimeMillis();
    dt = (int)(t - lastTickTime);
    elapsedTotal += dt;
    lastTickTime = t;
    // Clamping happens after elapsedTotal is updated, so a 1200 ms stall adds 1200 to elapsedTotal
    // but only 500 to the average.
    if(dt > 500)
      dt = 500;
    // Running sum: subtracts the oldest sample and adds the newest, so with all samples at 40 a
    // new 80 gives a sum of 360 and an average of 45.
    smoothedTime -= frameTimes[sampleIndex];
    smoothedTime += dt;
    frameTimes[sampleIndex] = dt;
    // Addition binds tighter than &, so this is (sampleIndex + 1) & 7, which wraps 7 back to 0.
    sampleIndex = sampleIndex + 1 & 7;
    // Shifting right by three divides the eight-sample sum by 8.
    return smoothedTime >> 3;
  }

  private GameView getCurrentScreen()
  {
    // During startup there is no screen; run() drives updateStartup instead.
    if(running)
      return null;
    switch(RecordStorage.getScreen())
    {
      case 0:
        return menuScreen;

      case 1:
        return this;

      case 2:
        return highScoreScreen;

      case 3:
        // Values 3, 5, 6 and any unknown value keep the current screen unchanged.
        return currentScreen;

      case 4:
        quitRequested = true;
        return null;

      case 5:
      default:
        return currentScreen;

      case 6:
        return currentScreen;
    }
  }

}

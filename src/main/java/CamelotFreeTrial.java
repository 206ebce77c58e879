/*
 * Runs a crazy golf game on a phone: the intro and menu background hooks of GameMIDlet, then the
 * game screen, whose tick drives a phase machine (overview, aim, power, swing, roll and what the
 * roll comes to) and hands the ball's place to SceneRenderer each tick. newGame reads a course
 * record from Resources into per-hole tables, and loadHole copies one hole into static fields that
 * the ball's rules and the 3D classes' callbacks (getGroundHeight, getTileType and the special
 * getters) read. The ball moves in steps of at most 10 ms with friction, slope pull, arrow pushes,
 * rail and wall bounces and the cup test, after which rollEvents picks the next phase. Menus and
 * game share state through RecordStorage registers, and a finished course hands its points and
 * strokes to the high score screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet: the startup and intro, the background behind the menus, and the game screen,
 * where a course of crazy golf is played on SceneRenderer.
 * Map units: 1024 a tile, y grows down the map.
 */
public final class CamelotFreeTrial extends GameMIDlet {
    // menu scenes and registers the menu script shares with the game
    static final int PLAYER_SCENE = 8;
    static final int PAUSE_SCENE = 10;
    static final int REG_PLAYER = 4;
    static final int REG_COURSE = 5;
    static final int REG_NEW_GAME = 6;
    // records in r0: the music, then the courses
    static final int MENU_MUSIC = 0;
    static final int GAME_MUSIC = 1;
    static final int FIRST_COURSE = 2;
    // the courses: name string, then the score columns' strings (points, strokes)
    static final int[][] COURSES = {{29, 36, 37}, {30, 36, 37}};

    // phases of play
    static final int LOADING = 0;
    static final int OVERVIEW = 1;
    static final int AIM = 2;
    static final int POWER = 3;
    static final int SWING = 4;
    static final int ROLL = 5;
    static final int SINK = 6;
    static final int FIRING = 7;
    static final int HOLED = 8;
    static final int REPLAY = 9;

    // the ball's rules, in map units and seconds
    static final int TILE = 1024;
    /**
     * A ball centre closer than this to a border segment touches that rail (see hitRail).
     */
    static final int RAIL = 171 + 48;
    /**
     * The most the ground may rise in one step before the ball counts as blocked, in the map units
     * height() returns.
     */
    static final int STEP_UP = 40;
    static final int CUP = 160;
    /**
     * The ball drops into the cup only when slower than this, so a fast ball runs over it.
     */
    static final int CUP_SPEED = 2500;
    static final int MAX_SPEED = 6000;
    static final int CANNON_SPEED = 4000;
    /**
     * Deceleration in map units per second squared; SAND replaces it on tile type 6.
     */
    static final int FRICTION = 1200;
    static final int SAND = 5000;
    /**
     * Scales the height difference that slope() measures across 128 map units into an
     * acceleration.
     */
    static final int GRAVITY = 16000;
    /**
     * The acceleration an arrow tile (types 13 to 16) adds in its direction.
     */
    static final int PUSH = 3000;

    public static Font font;
    private static CamelotFreeTrial game;

    // the hole being played: tile rows (type x1 y1 x2 y2 h1 h2, heights 8 a tile), borders and objects
    static byte[][] tiles;
    static byte[][] borders;
    static byte[][] objects;
    static int columns;
    static int rows;
    // the ball
    static float ballX;
    static float ballY;
    static float speedX;
    static float speedY;
    static boolean holed;
    static int cupX;
    static int cupY;
    static boolean bounced;
    // the course specials
    static boolean switchOn;
    /**
     * Cycles 0 to 1024 and back every 4 seconds of game time; blocked treats values above 512 as
     * the barrier being up.
     */
    static int barrier;
    /**
     * Negative during the cannon's recoil in FIRING, else 0.
     */
    static int cannonOffset;

    private SceneRenderer renderer;
    private int language;
    private int music = -1;
    /**
     * -1 while no 3D load runs; 0 to 100 while one does, which makes the draw methods show the
     * loading bar.
     */
    private int loadPercent = -1;
    private boolean paused;
    /**
     * True once SceneRenderer.load has run, so the player choice screen must re-prepare the
     * figures before it is drawn.
     */
    private boolean figuresDropped;
    /**
     * -1 until the first intro tick after enterIntro, then the elapsed time at which the intro
     * ends.
     */
    private int introEnd = -1;
    private boolean introSkipped;

    /**
     * Per hole four tables: tile rows 7 bytes wide, borders and objects 5 wide, and a 7-wide table
     * that only renderer.load uses. Empty when the course record could not be read and null after
     * the course ends; tick does nothing in both cases.
     */
    private byte[][][][] holes;
    private int[] pars;
    private int[][] sizes;
    private int style;
    private int player;
    private int course;
    private int hole;
    private int strokes;
    private int totalStrokes;
    private int points;
    private int phase = LOADING;
    /**
     * Milliseconds since the last setPhase; most phases time out on it.
     */
    private int phaseTime;
    private int gameTime;
    private int lastElapsed;
    private int aim;
    /**
     * Camera distance, kept between 0 and 60 by the up and down keys.
     */
    private int distance = 20;
    private int power;
    /**
     * Where the current stroke was struck from; penalty puts the ball back here.
     */
    private float strikeX;
    private float strikeY;
    /**
     * Index into objects of the cannon the ball entered.
     */
    private int cannon;
    /**
     * Passed to renderer.update for one tick only, then reset to -1.
     */
    private int partIndex = -1;
    private String messageText;
    private int messageTime;
    /**
     * The latest key from the key handlers, consumed once by tick.
     */
    private int key;
    private boolean menuRequested;
    private Command menuCommand;
    /**
     * Three floats a sample (x, y, height), so room for 1000 samples, 40 seconds of rolling at one
     * sample every 40 ms.
     */
    private float[] replay = new float[3000];
    private int replayLength;
    private int rollTime;

    protected void initGame() {
        game = this;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Kept to notice a later change of register 2 in updateMenu.
        language = RecordStorage.getRegister(2);
    }

    protected void onStart() {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        renderer = new SceneRenderer(screenWidth, screenHeight);
    }

    protected void enterIntro() {
        introEnd = -1;
        introSkipped = false;
    }

    /** The intro's tick: prepares the 3D figures once, then shows the title for a few seconds. */
    protected boolean tickIntro(int frameTime, int elapsed) {
        // The first tick after enterIntro prepares the figures, and the three seconds count from
        // then.
        if (introEnd == -1) {
            renderer.init();
            loadPercent = -1;
            introEnd = elapsed + 3000;
        }
        // Returning false ends the intro; while state is 3, any key or command sets introSkipped.
        return !introSkipped && elapsed < introEnd;
    }

    protected void drawIntro(Graphics g) {
        drawBackground(g);
        // A load reporting through updateLoadProgress replaces the title with the bar.
        if (loadPercent >= 0) {
            drawLoading(g);
            return;
        }
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString(Resources.getString(0), screenWidth >> 1, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
        g.drawString(Resources.getString(54), screenWidth >> 1, screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
    }

    protected void exitIntro() {
        // the intro holds nothing to let go
    }

    /** The background behind the menus and the high scores; the player choice shows the player turning. */
    protected void drawMenuBackground(Graphics g) {
        drawBackground(g);
        if (loadPercent >= 0) {
            drawLoading(g);
        } else if (RecordStorage.getScene() == PLAYER_SCENE && RecordStorage.getScreen() == 0 && !figuresDropped) {
            renderer.paint(g);
        }
    }

    /** Applies the option registers while the menu is current: sound, vibration and language. */
    protected void updateMenu() {
        applyOptions(MENU_MUSIC);
        // The locale is reloaded only when register 2 has changed since the last tick.
        if (RecordStorage.getRegister(2) != language) {
            language = RecordStorage.getRegister(2);
            Resources.loadLocale(language);
        }
        if (RecordStorage.getScene() == PLAYER_SCENE && figuresDropped) {
            // SceneRenderer.load drops the players' figures: the player choice needs them again
            renderer.init();
            loadPercent = -1;
            figuresDropped = false;
        }
    }

    private void applyOptions(int record) {
        // Register 0 being 0 enables vibration; register 3 being nonzero silences the music. music
        // holds the record now playing so that play is not restarted on every tick, and a
        // different record switches the track.
        vibrator.enabled = RecordStorage.getRegister(0) == 0;
        if (RecordStorage.getRegister(3) != 0) {
            if (music != -1) {
                soundPlayer.setEnabled(false);
                music = -1;
            }
        } else if (music != record) {
            soundPlayer.setEnabled(true);
            soundPlayer.play(record, -1);
            music = record;
        }
    }

    public int[][] getLevelMap() {
        return COURSES;
    }

    /**
     * Every score column is shown as the plain number.
     */
    public String lookupText(int level, int column, int value) {
        return "" + value;
    }

    protected void pauseGame() {
        paused = true;
        // Clearing music makes the next applyOptions start the track again after the game
        // continues.
        music = -1;
    }

    protected void continueGame() {
        paused = false;
    }

    protected void onQuit() {
        renderer.release();
    }

    protected void saveGame() {
        // the settings and the high scores are written where they change
    }

    // ---- the game screen ----

    /** Entered: a new game when the menu asked for one, else the game goes on where it was. */
    public void onEntered() {
        // Register 6 is a one-shot request from the menu: clearing it makes a return from the
        // pause menu resume the game instead of restarting it.
        if (RecordStorage.getRegister(REG_NEW_GAME) == 1) {
            RecordStorage.setRegister(REG_NEW_GAME, 0);
            newGame(RecordStorage.getRegister(REG_PLAYER), RecordStorage.getRegister(REG_COURSE));
        }
        menuCommand = new Command(Resources.getString(34), Command.BACK, 1);
        canvas.setSoftCommand(menuCommand, null);
        menuRequested = false;
    }

    public void handOver() {
        // The switch to the pause scene happens here rather than in onCommand; onCommand only sets
        // the flag.
        if (menuRequested) {
            menuRequested = false;
            canvas.clearSoftCommand(menuCommand);
            menuScreen.setScene(2, PAUSE_SCENE);
            menuScreen.navigate(2);
        }
    }

    public void onCommand(Command c) {
        if (state == 3) {
            introSkipped = true;
        } else if (c == menuCommand) {
            menuRequested = true;
        }
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        if (state == 3) {
            introSkipped = true;
        } else {
            key = keyOf(keyCode, gameAction);
        }
    }

    /** Key repeats turn the aim on while left or right is held. */
    public void onKeyRepeated(int keyCode, int gameAction) {
        int k = keyOf(keyCode, gameAction);
        // Only left and right repeat, and only while aiming, so holding either turns the aim 8
        // steps per repeat.
        if (phase == AIM && (k == Canvas.LEFT || k == Canvas.RIGHT)) {
            key = k;
        }
    }

    /**
     * The number keys 2, 4, 5, 6 and 8 act as up, left, fire, right and down; other keys use their
     * game action, or -1 when they have none. -1 is not 0, so it still counts as a key where tick
     * checks for any key, as in REPLAY.
     */
    private static int keyOf(int keyCode, int gameAction) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: return Canvas.UP;
            case Canvas.KEY_NUM4: return Canvas.LEFT;
            case Canvas.KEY_NUM5: return Canvas.FIRE;
            case Canvas.KEY_NUM6: return Canvas.RIGHT;
            case Canvas.KEY_NUM8: return Canvas.DOWN;
        }
        return gameAction != 0 ? gameAction : -1;
    }

    /**
     * Record layout: the style byte, the hole count, then per hole its par, column and row counts
     * and four counted tables. Any read failure leaves an empty course, and tick then stops before
     * playing.
     */
    void newGame(int newPlayer, int newCourse) {
        player = newPlayer;
        course = newCourse;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.readBytes(FIRST_COURSE + course)));
            style = in.readUnsignedByte();
            holes = new byte[in.readUnsignedByte()][][][];
            pars = new int[holes.length];
            sizes = new int[holes.length][2];
            for (int h = 0; h < holes.length; h++) {
                pars[h] = in.readUnsignedByte();
                sizes[h][0] = in.readUnsignedByte();
                sizes[h][1] = in.readUnsignedByte();
                holes[h] = new byte[][][] {readRows(in, 7), readRows(in, 5), readRows(in, 5), readRows(in, 7)};
            }
        } catch (Exception e) {
            holes = new byte[0][][][];
        }
        hole = 0;
        totalStrokes = 0;
        points = 0;
        phase = LOADING;
    }

    /**
     * A count byte, then that many rows of width bytes each.
     */
    private static byte[][] readRows(DataInputStream in, int width) throws java.io.IOException {
        byte[][] rowData = new byte[in.readUnsignedByte()][width];
        for (int i = 0; i < rowData.length; i++) {
            in.readFully(rowData[i]);
        }
        return rowData;
    }

    /** Loads the current hole into the renderer and puts the ball on the tee. */
    private void loadHole() {
        tiles = holes[hole][0];
        borders = holes[hole][1];
        objects = holes[hole][2];
        columns = sizes[hole][0];
        rows = sizes[hole][1];
        // TrackGenerator writes into the tile rows it is given: it gets copies
        byte[][] copy = new byte[tiles.length][];
        for (int i = 0; i < tiles.length; i++) {
            copy[i] = new byte[5];
            System.arraycopy(tiles[i], 0, copy[i], 0, 5);
        }
        for (int i = 0; i < objects.length; i++) {
            // Object type 48 sets the cup at its tile's centre; with several, the last one wins.
            if (objects[i][0] == 48) {
                cupX = objects[i][1] * TILE + TILE / 2;
                cupY = objects[i][2] * TILE + TILE / 2;
            }
        }
        for (int i = 0; i < tiles.length; i++) {
            // The ball starts at the centre of a type 23 row's rectangle, e.g. corners (2,3) and
            // (3,4) give ballX (2+3)*1024/2 = 2560 and ballY 3584.
            if (tiles[i][0] == 23) {
                ballX = (tiles[i][1] + tiles[i][3]) * TILE / 2;
                ballY = (tiles[i][2] + tiles[i][4]) * TILE / 2;
            }
        }
        holed = false;
        switchOn = false;
        cannonOffset = 0;
        speedX = 0;
        speedY = 0;
        // renderer.load reports progress through updateLoadProgress, which needs loadPercent at 0
        // or above to draw the bar.
        loadPercent = 0;
        figuresDropped = true;
        renderer.load(objects, borders, copy, holes[hole][3], style, player);
        loadPercent = -1;
        // phase is still LOADING here, which is why the next tick repeats the load.
        if (paused) {
            // the load was abandoned: it starts again on the next tick
            return;
        }
        strokes = 0;
        strikeX = ballX;
        strikeY = ballY;
        // Each hole starts aimed straight at the cup.
        aim = angleTo(cupX - ballX, cupY - ballY);
        SceneRenderer.resetCamera();
        setPhase(OVERVIEW);
        show(50, null);
    }

    /** The angle of a map direction, 1024 a turn, as fixedCos and fixedSin take it. */
    static int angleTo(float dx, float dy) {
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            return 0;
        }
        return (256 - (int) (SceneRenderer.atan2(dx / length, dy / length) * 1024)) & 1023;
    }

    private void setPhase(int newPhase) {
        phase = newPhase;
        phaseTime = 0;
    }

    private void show(int text, String arguments) {
        messageText = arguments == null ? Resources.getString(text) : Resources.getFormattedString(text, new String[] {arguments});
        // Restarting messageTime gives the new message its 3 seconds on screen (see paint).
        messageTime = 0;
    }

    /** The game's tick; the time since the last one comes from the elapsed time, at most half a second. */
    public void tick(int frameTime, int elapsed) {
        // Clamped so a long gap, e.g. 5000 ms after a pause, moves the game only 500 ms, and a
        // backwards jump moves it not at all.
        int dt = Math.max(0, Math.min(500, elapsed - lastElapsed));
        lastElapsed = elapsed;
        applyOptions(GAME_MUSIC);
        if (holes == null || holes.length == 0) {
            return;
        }
        if (phase == LOADING) {
            // The load takes the whole tick; play starts on the next one.
            loadHole();
            return;
        }
        int k = key;
        // Cleared at once so each press acts in one tick only.
        key = 0;
        gameTime += dt;
        phaseTime += dt;
        messageTime += dt;
        // (1024 - cos)/2 makes the barrier rise and fall smoothly: gameTime 0 gives 0, gameTime
        // 2000 gives angle 512, cos -1024, so 1024.
        barrier = (1024 - fixedCos(gameTime * 1024 / 4000 & 1023)) >> 1;
        int camera = 0;
        int mode = 0;
        boolean suppressed = false;
        switch (phase) {
            case OVERVIEW:
                camera = 2;
                suppressed = true;
                if (k == Canvas.FIRE || phaseTime > 4000) {
                    setPhase(AIM);
                    show(51, null);
                }
                break;
            case AIM:
                if (k == Canvas.LEFT || k == Canvas.RIGHT) {
                    // 8 steps a press, 128 presses a full turn.
                    aim = (aim + (k == Canvas.LEFT ? -8 : 8)) & 1023;
                } else if (k == Canvas.UP || k == Canvas.DOWN) {
                    // Up brings the camera 5 closer, down moves it 5 away.
                    distance = Math.max(0, Math.min(60, distance + (k == Canvas.UP ? -5 : 5)));
                } else if (k == Canvas.FIRE) {
                    setPhase(POWER);
                    show(52, null);
                }
                break;
            case POWER:
                // The meter keeps moving until fire freezes power at its current value.
                power = powerAt(phaseTime);
                if (k == Canvas.FIRE) {
                    setPhase(SWING);
                }
                break;
            case SWING:
                renderer.setMotion(phaseTime);
                // The swing animation runs 400 ms before the ball is struck.
                if (phaseTime >= 400) {
                    strike(power);
                    messageText = null;
                    // The replay holds only the latest stroke's roll.
                    replayLength = 0;
                    rollTime = 0;
                    setPhase(ROLL);
                }
                break;
            case ROLL:
                camera = 1;
                mode = 1;
                roll(dt);
                rollTime += dt;
                // Sampled after the roll so each sample is where the ball is after this tick.
                record();
                rollEvents();
                break;
            case SINK:
                camera = 3;
                mode = 1;
                // A sinking ball costs a stroke after 1.2 s.
                if (phaseTime > 1200) {
                    penalty();
                }
                break;
            case FIRING:
                camera = phaseTime < 700 ? 7 : 8;
                mode = 1;
                // The barrel recoils and returns over 800 ms: at phaseTime 400 the sine is 1024,
                // so the offset is -240.
                cannonOffset = phaseTime < 800 ? -(fixedSin(phaseTime * 512 / 800) * 240 >> 10) : 0;
                // The ball leaves the cannon 1.4 s after entering it.
                if (phaseTime > 1400) {
                    fire();
                }
                break;
            case HOLED:
                camera = 5;
                if (k == Canvas.FIRE || phaseTime > 3000) {
                    setPhase(REPLAY);
                    SceneRenderer.setShowMessage(true);
                }
                break;
            case REPLAY:
                camera = 1;
                mode = 1;
                // Any key, even an unmapped one (-1), ends the replay and moves on.
                if (k != 0) {
                    SceneRenderer.setShowMessage(false);
                    nextHole();
                    return;
                }
                break;
        }
        float x = ballX;
        float y = ballY;
        int height = getGroundHeight((int) x, (int) y) >> 3;
        if (phase == SINK) {
            // The sinking ball drops one map unit every 10 ms.
            height = -phaseTime / 10;
        } else if (phase == REPLAY && replayLength > 0) {
            // Loops the replay at one sample every 40 ms: with 30 floats (10 samples), phaseTime
            // 500 gives sample 12 % 10 = 2, i.e. floats 6 to 8. The replayLength check keeps the
            // modulo from dividing by zero.
            int i = phaseTime / 40 % (replayLength / 3) * 3;
            x = replay[i];
            y = replay[i + 1];
            height = (int) replay[i + 2];
        }
        renderer.setCameraState(camera);
        renderer.setCameraDistance(distance);
        // The renderer takes the map's y negated.
        renderer.update((int) x, height, (int) -y, mode, suppressed, partIndex, aim);
        partIndex = -1;
    }

    /** The power meter: 0 to 100 and back every two seconds. */
    static int powerAt(int time) {
        // E.g. time 1500 gives 50, time 2300 gives t 300 and so 30.
        int t = time % 2000;
        return t < 1000 ? t / 10 : (2000 - t) / 10;
    }

    void strike(int strength) {
        strokes++;
        strikeX = ballX;
        strikeY = ballY;
        // At least 5% power: strength 0 gives 6000*5/100 = 300, strength 100 gives 6000.
        float speed = MAX_SPEED * Math.max(5, strength) / 100f;
        speedX = speed * fixedCos(aim) / 1024f;
        speedY = speed * fixedSin(aim) / 1024f;
    }

    /** Keeps the ball's way for the replay, a place every 40 ms of rolling. */
    private void record() {
        // Catches up to one sample per 40 ms of rollTime, e.g. rollTime 130 fills samples for 0,
        // 40, 80 and 120, and stops once the array is full.
        while (replayLength / 3 <= rollTime / 40 && replayLength + 3 <= replay.length) {
            replay[replayLength++] = ballX;
            replay[replayLength++] = ballY;
            replay[replayLength++] = getGroundHeight((int) ballX, (int) ballY) >> 3;
        }
    }

    /** What the roll came to: holed, in the water, off the course, into a cannon, or at rest. */
    private void rollEvents() {
        // step sets bounced on any rail or wall hit; one vibration per tick however many steps
        // bounced.
        if (bounced) {
            bounced = false;
            vibrator.vibrate(60);
        }
        int type = getTileType((int) ballX, (int) ballY);
        int inCannon = cannonAt(ballX, ballY);
        if (holed) {
            totalStrokes += strokes;
            // (5 + par - strokes) * 10, never below 0: par 3 in 2 strokes gives 60, and par + 5
            // strokes or more gives 0.
            points += Math.max(0, 5 + pars[hole] - strokes) * 10;
            int over = strokes - pars[hole];
            // One stroke picks 44 whatever the par; otherwise the message goes by strokes over
            // par, with the over count as its argument.
            show(strokes == 1 ? 44 : over <= -2 ? 45 : over == -1 ? 46 : over == 0 ? 47 : over == 1 ? 48 : 49, "" + over);
            setPhase(HOLED);
        } else if (type == 7) {
            show(43, null);
            setPhase(SINK);
        } else if (getGroundHeight((int) ballX, (int) ballY) == 0) {
            show(42, null);
            penalty();
        } else if (inCannon != -1) {
            // The ball stops in the cannon and partIndex tells the renderer which cannon this
            // tick.
            cannon = inCannon;
            partIndex = cannon;
            speedX = 0;
            speedY = 0;
            setPhase(FIRING);
        } else if (speedX == 0 && speedY == 0 && pull() <= friction(type)) {
            setPhase(AIM);
            show(51, null);
            SceneRenderer.resetCamera();
        }
    }

    /** One stroke more, and the ball back where it was struck. */
    private void penalty() {
        // Also ends SINK, so water costs the stroke that went in plus this one.
        strokes++;
        ballX = strikeX;
        ballY = strikeY;
        speedX = 0;
        speedY = 0;
        SceneRenderer.resetCamera();
        setPhase(AIM);
    }

    /** The ball comes out of the cannon's mouth, the way it faces. */
    private void fire() {
        byte[] o = objects[cannon];
        // Byte 4 times 8 gives the facing on the 1024 scale; the ball starts one tile (fixedCos
        // and fixedSin reach 1024) from the square's centre that way.
        int angle = o[4] * 8;
        ballX = o[1] * TILE + TILE / 2 + fixedCos(angle);
        ballY = o[2] * TILE + TILE / 2 + fixedSin(angle);
        speedX = CANNON_SPEED * fixedCos(angle) / 1024f;
        speedY = CANNON_SPEED * fixedSin(angle) / 1024f;
        cannonOffset = 0;
        setPhase(ROLL);
    }

    private void nextHole() {
        hole++;
        // More holes: LOADING makes the next tick load the next one.
        if (hole < holes.length) {
            setPhase(LOADING);
            return;
        }
        // the course is over: its score goes to the high scores' name entry
        holes = null;
        canvas.clearSoftCommand(menuCommand);
        RecordStorage.setRegister(10, 0);
        highScoreScreen.submitScore(course, new int[] {points, totalStrokes});
        RecordStorage.setScreen(2);
    }

    // ---- the ball's rules ----

    /** Rolls the ball dt milliseconds, in steps of at most 10. */
    static void roll(int dt) {
        // E.g. dt 25 runs steps of 10, 10 and 5 ms.
        for (int t = 0; t < dt; t += 10) {
            step(Math.min(10, dt - t) / 1000f);
        }
    }

    static void step(float s) {
        // A holed ball stays put until the next hole is loaded.
        if (holed) {
            speedX = 0;
            speedY = 0;
            return;
        }
        int x = (int) ballX;
        int y = (int) ballY;
        int here = height(x, y);
        int type = getTileType(x, y);
        boolean arrow = type >= 13 && type <= 16;
        // friction slows the ball, and holds it at rest unless the slope pulls harder or an arrow pushes
        float speed = (float) Math.sqrt(speedX * speedX + speedY * speedY);
        // E.g. friction 1200 over a 10 ms step takes 12 off the speed.
        float slow = friction(type) * s;
        if (speed > slow) {
            speedX -= speedX / speed * slow;
            speedY -= speedY / speed * slow;
        } else {
            speedX = 0;
            speedY = 0;
            // A stopped ball stays at rest unless it is on an arrow or the slope's pull beats
            // friction, e.g. a pull of 1000 stays below 1200.
            if (!arrow && pull() <= friction(type)) {
                return;
            }
        }
        // slopes pull the ball downhill, arrows push it their way
        speedX += slope(x, y, true) * s;
        speedY += slope(x, y, false) * s;
        if (arrow) {
            // 16 pushes toward +x, 15 toward +y (down the map), 13 toward -x and 14 toward -y.
            int angle = (type == 16 ? 0 : type == 15 ? 256 : type == 13 ? 512 : 768);
            speedX += PUSH * fixedCos(angle) / 1024f * s;
            speedY += PUSH * fixedSin(angle) / 1024f * s;
        }
        float nextX = ballX + speedX * s;
        float nextY = ballY + speedY * s;
        // Rails are tested at the next position; on a hit hitRail has already reflected the speed
        // and the ball does not move this step.
        if (hitRail(nextX, nextY)) {
            bounced = true;
            return;
        }
        if (blocked(nextX, nextY, here)) {
            // Each axis is tried alone to choose which component to flip: only x blocked flips x,
            // only y flips y, and both or neither (a corner) flips both, keeping 60%.
            boolean alongX = blocked(nextX, ballY, here);
            boolean alongY = blocked(ballX, nextY, here);
            if (alongX || !alongY) {
                speedX = -speedX * 0.6f;
            }
            if (alongY || !alongX) {
                speedY = -speedY * 0.6f;
            }
            bounced = true;
            return;
        }
        ballX = nextX;
        ballY = nextY;
        // Off the course the ball stops where it is; rollEvents then applies the penalty.
        if (height((int) ballX, (int) ballY) == 0) {
            speedX = 0;
            speedY = 0;
        } else if (hitsCup(ballX, ballY, speed)) {
            holed = true;
            speedX = 0;
            speedY = 0;
        } else if (tileAt(12, ballX, ballY)) {
            // Rolling over a type 12 row opens the gate for the rest of the hole; only loadHole
            // resets it.
            switchOn = true;
        }
    }

    static int friction(int type) {
        return type == 6 ? SAND : FRICTION;
    }

    /** The slope's downhill pull at a map point, along x or along y. */
    static float slope(int x, int y, boolean alongX) {
        // The height difference across 128 map units, positive when the ground falls toward +x or
        // +y, so the pull points downhill: a fall of 8 gives 16000*8/128 = 1000.
        int d = alongX ? height(x - 64, y) - height(x + 64, y) : height(x, y - 64) - height(x, y + 64);
        return GRAVITY * d / 128f;
    }

    /** How hard the slope under the ball pulls it. */
    static float pull() {
        float gx = slope((int) ballX, (int) ballY, true);
        float gy = slope((int) ballX, (int) ballY, false);
        return (float) Math.sqrt(gx * gx + gy * gy);
    }

    static boolean hitsCup(float x, float y, float speed) {
        float dx = x - cupX;
        float dy = y - cupY;
        // Inside 160 map units of the cup's centre and slower than 2500.
        return dx * dx + dy * dy < CUP * CUP && speed < CUP_SPEED;
    }

    /** Bounces the ball off a rail it would run into; true when it did. */
    static boolean hitRail(float x, float y) {
        for (int i = 0; i < borders.length; i++) {
            float x1 = borders[i][1] * TILE;
            float y1 = borders[i][2] * TILE;
            float dx = borders[i][3] * TILE - x1;
            float dy = borders[i][4] * TILE - y1;
            // t is the ball's position along the border segment, clamped to its ends, so the
            // nearest point of the segment is tested.
            float t = ((x - x1) * dx + (y - y1) * dy) / (dx * dx + dy * dy);
            t = Math.max(0, Math.min(1, t));
            float nx = x - (x1 + t * dx);
            float ny = y - (y1 + t * dy);
            float d = (float) Math.sqrt(nx * nx + ny * ny);
            // d > 0 keeps the normal defined; only a ball moving toward the rail bounces, its
            // speed reflected about the rail's normal with 80% kept.
            if (d < RAIL && d > 0) {
                nx /= d;
                ny /= d;
                float towards = speedX * nx + speedY * ny;
                if (towards < 0) {
                    speedX = (speedX - 2 * towards * nx) * 0.8f;
                    speedY = (speedY - 2 * towards * ny) * 0.8f;
                    return true;
                }
            }
        }
        return false;
    }

    /** A step up the ball cannot climb, a closed gate or a raised barrier. */
    static boolean blocked(float x, float y, int from) {
        // Measured from the height the ball stands at now, so a gentle ramp is climbed step by
        // step.
        if (height((int) x, (int) y) > from + STEP_UP) {
            return true;
        }
        for (int i = 0; i < objects.length; i++) {
            int type = objects[i][0];
            // A gate (44) blocks its whole tile until the switch is on; a barrier (47) blocks
            // while more than half up.
            if ((type == 44 && !switchOn || type == 47 && barrier > 512) && inSquare(objects[i], x, y)) {
                return true;
            }
        }
        return false;
    }

    static int cannonAt(float x, float y) {
        // The first cannon whose tile square holds the point.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][0] == 49 && inSquare(objects[i], x, y)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean inSquare(byte[] o, float x, float y) {
        return x >= o[1] * TILE && x < (o[1] + 1) * TILE && y >= o[2] * TILE && y < (o[2] + 1) * TILE;
    }

    private static boolean tileAt(int type, float x, float y) {
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][0] == type && inside(tiles[i], (int) x, (int) y)) {
                return true;
            }
        }
        return false;
    }

    private static int height(int x, int y) {
        // Tile heights of 8 a tile come out here in map units, e.g. height byte 8 gives 1024.
        return getGroundHeight(x, y) >> 3;
    }

    /** Whether a map point lies on a tile row: its rectangle, or the half of it a triangle (8-11) covers. */
    static boolean inside(byte[] tile, int x, int y) {
        int x1 = tile[1] * TILE;
        int y1 = tile[2] * TILE;
        int w = (tile[3] - tile[1]) * TILE;
        int h = (tile[4] - tile[2]) * TILE;
        // The rectangle is half-open: its right and bottom edges belong to the next tile.
        if (x < x1 || y < y1 || x >= x1 + w || y >= y1 + h) {
            return false;
        }
        // u and v compare the fractions of width and height, e.g. a 2 by 2 tile type 8 at the
        // origin: point (1500, 500) gives u 1500*2048 above v 500*2048, so outside. long because
        // the products reach map sizes squared.
        long u = (long) (x - x1) * h;
        long v = (long) (y - y1) * w;
        switch (tile[0]) {
            case 8: return u <= v;
            case 9: return u >= v;
            case 10: return u + v >= (long) w * h;
            case 11: return u + v <= (long) w * h;
        }
        return true;
    }

    // ---- what the 3D classes ask ----

    /** Reports the loading of the 3D scene: draws the loading bar; true abandons the load. */
    public static boolean updateLoadProgress(int percent) {
        // Repaints at once since the load runs inside a tick; returning paused lets a pause
        // abandon the load.
        game.loadPercent = percent;
        game.repaintNow();
        return game.paused;
    }

    /** The type of the topmost tile row at a map point, 0 off the course. */
    public static int getTileType(int x, int y) {
        int type = 0;
        // Later rows override earlier ones, so "topmost" means last in the list.
        for (int i = 0; tiles != null && i < tiles.length; i++) {
            if (inside(tiles[i], x, y)) {
                type = tiles[i][0];
            }
        }
        return type;
    }

    /** The ground height at a map point, 8 times map units: fairway blocks (1-5) and triangles (8-11); water and off the course are 0. */
    public static int getGroundHeight(int x, int y) {
        int h = 0;
        for (int i = 0; tiles != null && i < tiles.length; i++) {
            byte[] tile = tiles[i];
            if (inside(tile, x, y)) {
                // A water row at the point makes the height 0 wherever it sits in the list.
                if (tile[0] == 7) {
                    return 0;
                }
                if (tile[0] >= 1 && tile[0] <= 5 || tile[0] >= 8 && tile[0] <= 11) {
                    // Types 2 and 5 rise along x, 3 and 4 along y, the rest are flat. E.g. type 2
                    // two tiles wide with heights 8 and 16, at one tile in: 1024 + 1024*1024/2048
                    // = 1536 map units. The highest covering row wins.
                    int low = tile[5] * 128;
                    int rise = (tile[6] - tile[5]) * 128;
                    if (tile[0] == 2 || tile[0] == 5) {
                        low += rise * (x - tile[1] * TILE) / ((tile[3] - tile[1]) * TILE);
                    } else if (tile[0] == 3 || tile[0] == 4) {
                        low += rise * (y - tile[2] * TILE) / ((tile[4] - tile[2]) * TILE);
                    }
                    h = Math.max(h, low);
                }
            }
        }
        return h * 8;
    }

    public static int getRows() {
        return rows;
    }

    public static int getColumns() {
        return columns;
    }

    /** Sine of a (1024 a turn), times 1024. */
    public static int fixedSin(int a) {
        // Truncated toward zero, e.g. a 256 gives 1024 and a 512 gives 0.
        return (int) (Math.sin(a * Math.PI / 512) * 1024);
    }

    public static int fixedCos(int a) {
        return (int) (Math.cos(a * Math.PI / 512) * 1024);
    }

    /** The barrier's height (object 47), 1024 fully up. */
    public static int getBarrierHeight() {
        return barrier;
    }

    /** The cannon barrel's offset (object 49), map units. */
    public static int getCannonOffset() {
        return cannonOffset;
    }

    /** The switch pad was rolled over: the gate (object 44) is open. */
    public static boolean isGateOpen() {
        return switchOn;
    }

    /** The ball is in the cup. */
    public static boolean isHoled() {
        return holed;
    }

    // ---- drawing ----

    public void paint(Graphics g, boolean force) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Loading shows the background and the bar; an ended course (holes null) shows the
        // background only.
        if (phase == LOADING || loadPercent >= 0 || holes == null) {
            drawBackground(g);
            if (holes != null) {
                drawLoading(g);
            }
            return;
        }
        renderer.draw(g, phase == REPLAY || !holed && phase != FIRING);
        if (phase == REPLAY) {
            // the replay's bars and message are the renderer's own
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        int line = font.getHeight();
        drawText(g, Resources.getString(COURSES[course][0]), 2, 2, Graphics.LEFT);
        drawText(g, Resources.getFormattedString(38, new String[] {"" + (hole + 1), "" + holes.length}), screenWidth - 2, 2, Graphics.RIGHT);
        drawText(g, Resources.getFormattedString(39, new String[] {"" + pars[hole]}), 2, 2 + line, Graphics.LEFT);
        drawText(g, Resources.getFormattedString(40, new String[] {"" + strokes}), screenWidth - 2, 2 + line, Graphics.RIGHT);
        // A 60 pixel bar for power 0 to 100.
        if (phase == POWER || phase == SWING) {
            int y = screenHeight - 3 * line;
            drawText(g, Resources.getString(41), 2, y - line, Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawRect(2, y, 61, 8);
            g.setColor(0xff4000);
            g.fillRect(3, y + 1, power * 60 / 100, 7);
        }
        // Messages show for 3 seconds, but stay up while aiming, in the overview and once holed.
        if (messageText != null && (messageTime < 3000 || phase == AIM || phase == OVERVIEW || phase == HOLED)) {
            drawText(g, messageText, screenWidth >> 1, screenHeight / 2 + line, Graphics.HCENTER);
            if (phase == HOLED) {
                drawText(g, Resources.getFormattedString(55, new String[] {"" + strokes, "" + pars[hole]}), screenWidth >> 1, screenHeight / 2 + 2 * line, Graphics.HCENTER);
            }
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchor) {
        // A black copy one pixel down and right keeps the white text readable on any background.
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | anchor);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | anchor);
    }

    private void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x2e7d32);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawLoading(Graphics g) {
        // The bar fills (w - 3) * percent / 100 pixels inside a frame two thirds of the screen
        // wide.
        int percent = Math.max(0, loadPercent);
        int w = screenWidth * 2 / 3;
        int x = (screenWidth - w) >> 1;
        int y = screenHeight / 2;
        g.setColor(0xffffff);
        g.drawRect(x, y, w, 10);
        g.fillRect(x + 2, y + 2, (w - 3) * percent / 100, 7);
        g.setFont(font);
        g.drawString(Resources.getFormattedString(35, new String[] {"" + percent}), screenWidth >> 1, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }
}

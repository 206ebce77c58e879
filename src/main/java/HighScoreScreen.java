/*
 * Keeps a top-ten table for each course, stores the tables in the "HoF" record and drives the
 * popups that list courses, ask for a name and show a table. A request is made by setting state;
 * the next tick passes it once to updateScreen, which builds the popup and its soft commands,
 * stores it in previousState and clears state to 0. OK and select keys set selectPressed, which
 * handleSelect acts on according to previousState, while Back copies nextState into state. Leaving
 * the screen is queued in pendingAction and done by handOver.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen implements GameScreen {

    /**
     * Rows 0 to 9 form the table; row 10 takes a score that falls out of it, so insertScore can
     * shift down without bounds checks.
     */
    private String[][] scoreNames;
    private int[][][] scores;
    private String defaultName;
    private int[] newScore;
    private int levelIndex;
    private int rank;
    private GameMIDlet midlet;
    private ScriptScene menuScreen;
    private int backScene = 2;
    /**
     * A one-shot request: 2, 4, 5 and 6 pick a popup, while -1 and -2 queue an exit; tick resets
     * it to 0 right after updateScreen.
     */
    private int state;
    private int previousState;
    private int nextState;
    private boolean selectPressed;
    private Command[] commands;
    private int pendingAction = 0;
    private static MainCanvas canvas;
    private static boolean showStats;
    private static int[][] levelData;
    private static Command okCommand;
    private static Command backCommand;

    public final void init(GameMIDlet midlet, ScriptScene menuScreen, MainCanvas canvas) {
        HighScoreScreen.canvas = canvas;
        this.midlet = midlet;
        this.menuScreen = menuScreen;

        // Entry 0 of each course is the string id of its name, and the remaining entries are
        // string ids of its column headings.
        levelData = this.midlet.getLevelMap();

        scoreNames = new String[levelData.length][11];

        int size;
        // The column count comes from course 0 for all courses; a course of only a name, length 1,
        // would give 0 columns and is raised to 1.
        if ((size = levelData[0].length - 1) == 0) {
            size = 1;
        }

        newScore = new int[size];

        scores = new int[levelData.length][11][size];

        try {
            DataInputStream dataInputStream;
            if ((dataInputStream = RecordStorage.openInput("HoF")) != null) {
                dataInputStream.close();
                RecordStorage.close();
                loadScores();

            } else {
                RecordStorage.close();

                // With no saved record, every row of every course, row 10 included, gets the
                // default name and zero scores, written out at once so later runs take the load
                // path.
                defaultName = "ALPHA";

                for (int i = 0; i < scores.length; i++) {
                    for (int j = 0; j < scores[i].length; j++) {
                        scoreNames[i][j] = "ALPHA";

                        for (int k = 0; k < scores[i][j].length; k++) {
                            scores[i][j][k] = 0;
                        }
                    }
                }
                saveScores();
            }
        } catch (Exception exception) {
        }
    }

    /** Hands in a course's score columns: the name entry first, then the course's table. */
    public final void submitScore(int level, int[] score) {
        levelIndex = level;
        newScore = score;
        rank = 11;
        showStats = true;
        state = 6;
    }

    /**
     * Layout: the last used name, then for each course ten rows, each a name followed by one int
     * per column; loadScores must read this exact order. Row 10 is not written, and failures are
     * ignored.
     */
    private void saveScores() {
        try {
            DataOutputStream dataOutputStream;

            dataOutputStream = RecordStorage.openOutput("HoF");

            dataOutputStream.writeUTF(defaultName);

            for (int i = 0; i < levelData.length; i++) {
                for (int j = 0; j < 10; j++) {

                    dataOutputStream.writeUTF(scoreNames[i][j]);

                    for (int k = 0; k < scores[i][j].length; k++) {
                        dataOutputStream.writeInt(scores[i][j][k]);
                    }
                }
            }

            dataOutputStream.close();

            RecordStorage.close();
        } catch (Exception exception) {
        }
    }

    private void updateScreen() {
        // The previous popup's soft commands are removed first, so only the current popup's
        // commands stay on the canvas.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                canvas.clearSoftCommand(commands[i]);
            }
            commands = null;
        }

        if (state == 5) {
            // With one course the list is skipped: course 0's table is shown by a recursive call,
            // and the code after this block then sees state 2.
            if (levelData.length != 1) {
                int visibleItems;
                PopupView.showList(visibleItems = levelData.length, null, Resources.getString(117),
                        0, 0, 0, -1, -1, null);

                for (int i = 0; i < visibleItems; i++) {
                    PopupView.setItem(i, null, Resources.getString(levelData[i][0]), 0);
                }
                nextState = -2;

                okCommand = new Command(Resources.getString(11), Command.OK, 1);
                backCommand = new Command(Resources.getString(13), Command.BACK, 1);

                commands = new Command[]{okCommand, backCommand
                };

                menuScreen.setup(0, visibleItems, commands);
            } else {
                levelIndex = 0;
                state = 2;
                updateScreen();
            }

        } else if (state == 6) {
            PopupView.showMessage(null, Resources.getString(119), 0, 0, 0, -1, -1, null);

            // Seeds text slot 0 with the last used name; handleSelect reads the entered name back
            // from the same slot.
            RecordStorage.setString(0, defaultName);
            okCommand = new Command(Resources.getString(12), Command.OK, 1);
            commands = new Command[]{
                okCommand
            };

            menuScreen.setup(3, 0, commands);

        } else if (state == 2) {
            // Replaced below when there is more than one course, so that Back returns to the
            // course list.
            nextState = -2;

            PopupView.showMessage(null, Resources.getString(levelData[levelIndex][0]), 0, 0, 0, -1, -1, "");
            PopupView.setText(buildScoreText());

            new Command(Resources.getString(116), Command.OK, 1);
            backCommand = new Command(Resources.getString(13), Command.BACK, 1);
            commands = new Command[]{
                backCommand
            };

            menuScreen.setup(1, 1, commands);

        } else if (state == 4) {

            nextState = -2;

            PopupView.showMessage(null, Resources.getString(levelData[levelIndex][0]), 0, 0, 0, -1, -1, "");
            PopupView.setText(buildScoreText());

            new Command(Resources.getString(116), Command.BACK, 1);

            okCommand = new Command(Resources.getString(13), Command.BACK, 1);
            commands = new Command[]{
                okCommand
            };

            menuScreen.setup(1, 1, commands);
        }

        if (state == 2) {
            if (levelData.length != 1) {
                nextState = 5;
            } else {
                nextState = -2;
            }

        }

        if (state == -2) {
            pendingAction = 2;
        }

        if (state == -1) {
            pendingAction = 1;
        }

        // tick clears state right after this call, so previousState is the only record of which
        // popup is up.
        this.previousState = state;
    }

    private void handleSelect() {
        int levelIndex = RecordStorage.selectedRow;
        switch (previousState) {
            default:
                break;

            case 5:
                this.levelIndex = levelIndex;
                state = 2;
                break;

            case 6:
                state = 4;
                // Confirming the name shows the course table with the new score placed, and the
                // name becomes the default for the next entry.
                defaultName = RecordStorage.getString(0);
                insertScore(newScore, defaultName);
        }
    }

    private void loadScores() {
        try {
            DataInputStream dataInputStream = RecordStorage.openInput("HoF");

            defaultName = dataInputStream.readUTF();

            for (int i = 0; i < levelData.length; i++) {
                for (int j = 0; j < 10; j++) {
                    scoreNames[i][j] = dataInputStream.readUTF();

                    for (int k = 0; k < scores[i][j].length; k++) {
                        scores[i][j][k] = dataInputStream.readInt();
                    }
                }
            }

            dataInputStream.close();

            RecordStorage.close();

        } catch (Exception exception) {
        }
    }

    private String buildScoreText() {
        StringBuffer buffer = new StringBuffer();

        // rank stays 11 until insertScore lowers it, so 11 means the score missed the top ten and
        // message 113 is shown. showStats holds only for the first table built after submitScore.
        if (rank <= 10 && showStats) {
            buffer.append(Resources.getFormattedString(112,
                    new String[]{"" + rank}) + "\\n");
        } else if (showStats) {
            buffer.append(Resources.getFormattedString(113, new String[]{"10"}) + "\\n");

        }

        if (levelData[levelIndex].length > 2) {
            buffer.append("  ");

            for (int i = 1; i < levelData[levelIndex].length; i++) {
                buffer.append(Resources.getString(levelData[levelIndex][i]) + "  ");
            }
            // Line breaks are written as the two characters backslash and n, not as a newline
            // character.
            buffer.append("\\n");
        }

        for (int i = 0; i < 10; i++) {
            buffer.append((i + 1) + ".");

            for (int j = 0; j < scores[levelIndex][i].length; j++) {
                buffer.append("  " + midlet.lookupText(levelIndex, j, scores[levelIndex][i][j]));
            }

            if (i < 9) {
                buffer.append("\\n");
            }
        }
        showStats = false;

        return buffer.toString();
    }

    private void insertScore(int[] newScore, String name) {
        int[] scoreCopy = new int[newScore.length];

        for (int i = 0; i < newScore.length; i++) {
            scoreCopy[i] = newScore[i];
        }
        boolean inserted = false;
        // Walks up from row 9, comparing only column 0. Each row the new score beats moves down
        // one slot and lowers rank; the first row it does not beat gets the copy just below it, so
        // ties rank below older entries. Example: 100, 90, ... 10 and a new 75 move rows 9 to 4,
        // rank drops from 11 to 5, and 75 lands in row 4.
        for (int i = 9; i >= 0; i--) {

            if (newScore[0] > scores[levelIndex][i][0] && inserted == false) {

                scores[levelIndex][i + 1] = scores[levelIndex][i];
                scoreNames[levelIndex][i + 1] = scoreNames[levelIndex][i];
                rank--;

                if (i == 0) {
                    scores[levelIndex][i] = scoreCopy;
                    scoreNames[levelIndex][i] = name;
                    inserted = true;
                }
            }

            if (newScore[0] <= scores[levelIndex][i][0] && inserted == false) {
                scores[levelIndex][i + 1] = scoreCopy;
                scoreNames[levelIndex][i + 1] = name;
                inserted = true;
            }
        }
        saveScores();
    }

    @Override
    public final void handOver() {
        if (pendingAction != 0) {

            menuScreen.setScene(2, backScene);
            menuScreen.navigate(pendingAction);

            pendingAction = 0;
        }
    }

    @Override
    public final void onEntered() {
        // Register 10 equal to 1 asks for the course list without a rank line; it is cleared so
        // the request is acted on once.
        if (RecordStorage.getRegister(10) == 1) {

            showStats = false;
            state = 5;
            RecordStorage.setRegister(10, 0);
        }
    }

    @Override
    public final void paint(Graphics graphics, boolean force) {
        PopupView.paint(graphics);
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        // During name entry every key, 5 and Fire included, goes to menuScreen; elsewhere a select
        // key counts only on the course list and is dropped on a table.
        if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE || previousState == 6) {
            menuScreen.onKeyPressed(keyCode, gameAction);

        } else if (previousState == 5) {
            selectPressed = true;
        }

    }

    public final void onKeyRepeated(int keyCode, int gameAction) {
    }

    public final void onCommand(Command command) {
        switch (command.getCommandType()) {
            default:
                break;

            case Command.OK:
                selectPressed = true;
                return;

            case Command.BACK:
            case Command.CANCEL:
                // During name entry Back and Cancel go to menuScreen; elsewhere they take
                // nextState, which the next tick turns into the list or a queued exit.
                if (previousState == 6) {
                    menuScreen.onCommand(command);
                    return;
                } else {
                    state = nextState;
                }
        }

    }

    public final void tick(int frameTime, int elapsed) {
        // A requested screen is built on the next tick, and handleSelect runs after updateScreen
        // so it sees the previousState just set.
        if (state != 0) {
            updateScreen();

            state = 0;
        }

        if (selectPressed) {
            handleSelect();

            selectPressed = false;
        } else {
            menuScreen.tick(frameTime, elapsed);
        }
    }
}

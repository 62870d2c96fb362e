import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HallOfFame
implements GameScreen
{


  private String[][] playerNames = null;
  private int[][][] scores = null;
  private String playerName;
  private int[] newScore;
  private int levelIndex;
  private int rank;
  private GameMIDlet midlet;
  private GameCanvas canvas;

  // automaton declarations and menu handling
  // states: 5 levels menu, 6 name entry, 2 and 4 score table, 0 nothing to update
  private int screenId = 5;
  private int nextState;
  private int previousState;
  private int returnState;
  private boolean actionPressed;
  private Command[] commands;
  private int pendingAction = 0;

  private static GameScreen2 commandHandler;
  private static boolean showRank;
  private static int[][] levels;

   // current used menu items' identification
  private static Command primaryCommand;
  private static Command secondaryCommand;


  public final void start(GameMIDlet midlet, GameCanvas canvas, GameScreen2 commandHandler) {
    this.commandHandler = commandHandler;
    this.midlet = midlet;
    this.canvas = canvas;

    Display.getDisplay(midlet);

    levels = this.midlet.getLevels();

    // level names and player names of each level
    playerNames = new String[levels.length][10+1];
    // Entry 0 of a level row is its name string id, so the score columns number one fewer; at
    // least one column is always kept.
    int size = levels[0].length - 1;
    newScore = new int[(size != 0) ? size : 1];
    // levels scores for levels and their points
    scores = new int[levels.length][10 + 1][newScore.length];

    try {
      // look in high scores list
      DataInputStream dis;
      if ((dis = RecordStorage.openInput("HoF")) != null ) {
        dis.close();
        RecordStorage.closeStore();
        loadScores();
      } else {
        RecordStorage.closeStore();

        // default player name
        playerName = "PLAYER";
        // default high scores
        for (int r = 0; r < scores.length; ++r) {
          for (int i = 0; i < scores[r].length; ++i) {
            playerNames[r][i] = "PLAYER";
            for (int j = 0; j < scores[r][i].length; ++j)
              scores[r][i][j] = 0;
          }
        }
        // store scores and name rewriting file
        saveScores();
      }
    } catch (Exception e) { }
  }


  private void saveScores() {
    try {
      // Only the top 10 rows are written; loadScores must read the same layout of one name
      // followed by the column ints per row.
      DataOutputStream dos = RecordStorage.openOutput("HoF");

      dos.writeUTF(playerName);
      for (int r = 0; r < levels.length; ++r) {
        for (int i = 0; i < 10; ++i) {
          dos.writeUTF(playerNames[r][i]);
          for (int c = 0; c < scores[r][i].length; ++c)
            dos.writeInt(scores[r][i][c]);
        }
      }

      dos.close();
      RecordStorage.closeStore();
    } catch (Exception e) { }
  }


  public final int submit(int levelIndex, int[] score, String name) {
    // multi column score
    showRank = true;
    // 11 means unranked; insertScore lowers it by one for each place the new score passes.
    rank = 11;
    for (int i = 0; i < score.length; ++i) newScore[i] = score[i];
    this.levelIndex = levelIndex;

    // better than the 10th place of the level -> insert under the default name
    if (newScore[0] > scores[levelIndex][9][0]) {
      insertScore(newScore, "PLAYER");
      nextState = 4;
    } else nextState = 4;

    return rank;
  }


  private void updateCommands() {
    // delete previous commands
    if (commands != null) {
      for (int i = 0; i < commands.length; ++i)
        commandHandler.removeSoftkey(commands[i]);
      commands = null;
    }

    if (nextState == 5) {
      // A single level has no menu to show, so the screen goes straight to that level's score
      // table.
      if(levels.length != 1) {
        int menu_length = levels.length;
        // levels menu
        ScreenRenderer.setPage(menu_length, null, Resources.getString(105), 0, 0, 0, -1, -1, null);
        for (int i = 0; i < menu_length; i++) {
          ScreenRenderer.addItem(i, null, Resources.getString(levels[i][0]), 0);
        }
        returnState = -2;
        primaryCommand = new Command(Resources.getString(72), Command.OK, 1);
        secondaryCommand = new Command(Resources.getString(75), Command.BACK, 1);
        commands = new Command[] { primaryCommand, secondaryCommand };
        canvas.showCommands(0, menu_length, commands);
      } else {
        levelIndex = 0;
        nextState = 2;
        updateCommands();
      }
    }
    else if (nextState == 6) {
      // rename menu
      ScreenRenderer.showBanner(null, Resources.getString(107), 0, 0, 0, -1, -1, null);
      // create field for input
      RecordStorage.setText(0, playerName);

      // set commands for menu, OK command
      primaryCommand = new Command(Resources.getString(73), Command.OK, 1);
      commands = new Command[] { primaryCommand };
      canvas.showCommands(3, 0, commands);
    }
    else if (nextState == 2) {
      returnState = -2;
      ScreenRenderer.showBanner(null, Resources.getString(levels[levelIndex][0]), 0, 0, 0, -1, -1, "");
      ScreenRenderer.setTitle(buildScoreText());
      new Command(Resources.getString(104), Command.OK, 1);
      secondaryCommand = new Command(Resources.getString(75), Command.BACK, 1);
      commands = new Command[] { secondaryCommand };
      canvas.showCommands(1, 1, commands);
    }
    else if (nextState == 4) {
      returnState = -2;
      ScreenRenderer.showBanner(null, Resources.getString(levels[levelIndex][0]), 0, 0, 0, -1, -1, "");
      ScreenRenderer.setTitle(buildScoreText());
      new Command(Resources.getString(104), Command.BACK, 1);
      primaryCommand = new Command(Resources.getString(75), Command.BACK, 1);
      commands = new Command[] { primaryCommand };
      canvas.showCommands(1, 1, commands);
    }

    // The score table goes back to the level menu only when there is more than one level.
    if (nextState == 2) {
      if(levels.length != 1)
        returnState = 5;
      else returnState = -2;
    }
    // kontrola pausnutia
    if (nextState == -2) pendingAction = 2;
    if (nextState == -1) pendingAction = 1;
    // update previous state
    previousState = nextState;
  }




  private void resumeAfterInput() {
    int selectedIndex = RecordStorage.entryIndex;

    switch (previousState) {
      case 5: {
        // set state
        levelIndex = selectedIndex;
        nextState = 2;
        return;
      }
      case 6: {
        // set state
        nextState = 4;
        // store name
        playerName = RecordStorage.loadText(0);
        insertScore(newScore, playerName);
        break;
      }
    }
  }


  private void loadScores() {
    try {
      DataInputStream dis = RecordStorage.openInput("HoF");

      playerName = dis.readUTF();
      for (int r = 0; r < levels.length; ++r) {
        for (int i = 0; i < 10; ++i) {
          playerNames[r][i] = dis.readUTF();
          for (int c = 0; c < scores[r][i].length; ++c)
            scores[r][i][c] = dis.readInt();
        }
      }

      dis.close();
      RecordStorage.closeStore();
    } catch (Exception e) { }
  }


  private String buildScoreText() {
    // player places, names and score column(s)
    StringBuffer buffer = new StringBuffer();

    // have player his high score?
    if (rank <= 10 && showRank)
      buffer.append(Resources.getFormattedString(100, new String[]{""+rank}) + "\\n");
    else if(showRank) buffer.append(Resources.getFormattedString(101, new String[]{"10"}) + "\\n"); // player is below 10th place

    // insert score
    if (levels[levelIndex].length > 2) { // show score column/s from level description depending on level
      buffer.append("  ");
      for (int index = 1; index < levels[levelIndex].length; ++index) // 1 offset because of level names
        buffer.append(Resources.getString(levels[levelIndex][index]) + "  ");
      buffer.append("\\n");
    }
    for (int i = 0; i < 10; ++i) {
      buffer.append((i + 1) + "."); // 1., 2., ...
      // insert score columns
      for (int index = 0; index < scores[levelIndex][i].length; index++) {
        buffer.append("  " + midlet.formatValue(levelIndex, index, scores[levelIndex][i][index]));
      }
      // The last row gets no line break, so the text does not end with an empty line.
      if (i < 9)
        buffer.append("\\n");
    }

    // The rank line is shown only once; later rebuilds of the table leave it out.
    showRank = false;

    return buffer.toString();
  }


  private void insertScore(int[] newScore, String playerName) {
    // copy of the multi column score
    int[] clonned = new int[newScore.length];
    for (int i = 0; i < newScore.length; ++i) clonned[i] = newScore[i];
    boolean inserted = false;

    // Walking up from the 10th place, each lower score moves down one row until a row is found
    // that is greater or equal.
    for (int i = 10 - 1; i >= 0; --i){
      if(newScore[0] > scores[levelIndex][i][0] && !inserted){ // only the first column is compared
        // seek back and transfer all one-up
        scores[levelIndex][i+1] = scores[levelIndex][i];
        playerNames[levelIndex][i+1] = playerNames[levelIndex][i];
        rank--;

        // Passing every row puts the new score at first place.
        if(i == 0){
          scores[levelIndex][i] = clonned;
          playerNames[levelIndex][i] = playerName;
          inserted = true;
        }
      }
      // A score equal to an existing one is placed below it, so earlier entries keep the higher
      // place.
      if(newScore[0] <= scores[levelIndex][i][0] && !inserted){
        scores[levelIndex][i+1] = clonned;
        playerNames[levelIndex][i+1] = playerName;
        inserted = true;
      }
    }

    saveScores();
  }



  public final void onPause() {
    // pending actions between platform
    if (pendingAction != 0) {
      canvas.setTarget(2, screenId);
      canvas.showMenu(pendingAction);
      pendingAction = 0;
    }
  }


  public final void onResume() {
    // Stored value 10 at 1 asks for a return to the level menu; it is cleared so this happens
    // once.
    if (RecordStorage.getSetting(10) == 1) {
      showRank = false;
      nextState = 5;
      RecordStorage.setSetting(10, 0);
    }
  }


  public final void handleKey(int elapsed, int time) {
    // update commands according to state
      if (nextState != 0) {
        updateCommands();
        nextState = 0;
      }

    // return running text screen to levels, names and menu
    if (actionPressed) {
      resumeAfterInput();
      actionPressed = false;
      return;
    }

    // if not handled
    canvas.update(elapsed, time);
  }


  public final void paint(Graphics g, boolean tick) {
    ScreenRenderer.paint(g);
  }


  public final void handleKeyRelease(int keyCode, int gameAction) {
    // keys other than 5 / fire go to the canvas, during name entry all keys do
    if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE || previousState == 6)
      canvas.handleKeyPressed(keyCode, gameAction);
    // selection in the levels menu
    else if (previousState == 5) {
      actionPressed = true;
      return;
    }
  }


  public final void onCommand(Command cmd) {
    // perform command
    switch (cmd.getCommandType()) {
      case Command.BACK:
      case Command.CANCEL: {
        // text input running
        if (previousState == 6) {
          canvas.handleCommand(cmd);
          return;
        }

        // go to return state
        nextState = returnState;
        break;
      }
      case Command.OK:
        actionPressed = true;
        return;
    }
  }
}

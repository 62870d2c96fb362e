/*
 * Runs a menu system driven by a byte script read from the resource "m": the constructor copies it
 * into memory, reads the header (scene count, nine state ints, ten key-letter strings for
 * multi-tap) and opens scene 5. loadScene seeks to a scene record, reads its mode and its success
 * and fail scenes, and for modes other than 4 to 7 flags a reload; the next update then runs
 * loadScript, which keeps reading from the same stream to build the page and its soft keys through
 * ScreenRenderer. Key and command handlers only set static flags, which update consumes after any
 * reload. Mode 0 is a scrollable list whose rows run action bit masks through runActions, and mode
 * 3 is multi-tap name entry saved to a RecordStorage text slot on every change.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas implements Screen {

    /**
     * Input flags set by the key and command handlers and cleared by update once acted on.
     */
    private static boolean    backPressed,
                              actionPressed,
                              needsReload;
    /**
     * mode is the current page type, transition the code handed to RecordStorage by
     * flushTransition, and successScene and failScene the scenes reached through showMenu sides 1
     * and 2, confirm and back.
     */
    private static int        horizontalDelta,
                              verticalDelta,
                              transition,
                              mode,
                              itemCount,
                              successScene,
                              failScene;
    private static int[]      stateTable,
                              itemRefs;
    /**
     * One row per list item: [0] slot or option setting id, [1] target scene, [2] action bit mask,
     * [3] option label count, [4] first index in labels, [5] count of itemRefs values, [6] first
     * index in itemRefs, [7] flag state, where only 0 lets actions run.
     */
    private static int[][]    entries;
    private static Command    commands[];
    private static DataInputStream reader;
    private static GameScreen2 canvas;

    /**
     * Appended to the more-games URL; reset when scene 5 jumps to scene 12.
     */
    private int               clickCount;
    /**
     * lastKey is the digit whose letters are being cycled, -1 when the next press starts a new
     * character; letterIndex is the position in that digit's letters; idleTicks is the time left
     * before the letter is committed.
     */
    private int               lastKey = -1,
                              letterIndex,
                              idleTicks;
    /**
     * False while a multi-tap letter is pending; update sets it true once it has committed and
     * redrawn the name.
     */
    private boolean           nameUntouched           = true;
    private static boolean    sceneChanged;
    /**
     * nameSlot is the RecordStorage text slot the name is saved to; nameMode 1 types digits
     * directly, 0 uses multi-tap letters with an underscore cursor.
     */
    private int               nameSlot,
                              nameMode;
    private StringBuffer      nameBuffer;
    /**
     * Letters cycled by each digit key 0-9, read from the script header.
     */
    private static String     keyLetters[]            = new String[10];
    private static String[]   labels;
    private Command           clearCommand;
    /**
     * The whole script; each scene load opens a fresh stream over it.
     */
    private static byte[]     scriptData;

    public GameCanvas(GameScreen2 canvas) {
        try {
            GameCanvas.canvas = canvas;
            reader = new DataInputStream(this.getClass().getResourceAsStream("m"));
            // The whole script is copied into a fixed 1140-byte buffer, read until the stream ends.
            // Any unfilled bytes read back as zero.
            scriptData = new byte[1140];
            int filled = 0, got;
            while (filled < scriptData.length && (got = reader.read(scriptData, filled, scriptData.length - filled)) > 0) {
                filled += got;
            }
            reader.close();
            reader = new DataInputStream(new ByteArrayInputStream(scriptData));
            stateTable = new int[9];

            int sceneCount;
            // Byte 0 is the scene count, followed by one short offset per scene; loadScene uses
            // that table, so here it is only skipped.
            readValue(-((sceneCount = readValue(2)) * 2));
            for (int i = 0; i < 9; i++) {
                stateTable[i] = readValue(4);
            }
            // Skips a block whose byte length is given by the short just read.
            readValue(-readValue(3));
            for (int i = 0; i < 10; i++) {
                StringBuffer buf = new StringBuffer();
                // Each key string is a length byte followed by that many one-byte characters.
                for (int j = readValue(2); j > 0; j--) {
                    buf.append((char) readValue(2));
                }
                keyLetters[i] = buf.toString();
            }
            reader.close();
            reader = null;
            // One saved cursor position per scene, indexed by scene number minus one.
            RecordStorage.savedEntries = new int[sceneCount];
            loadScene(5);
        } catch (Exception exception) {}
    }

    /**
     * Returns the array itself, so a caller's writes change the table read from the script.
     */
    public final int[] getStateTable() {
        return stateTable;
    }

    /**
     * Count is taken as the item count; in mode 3 it also becomes nameMode and the text comes from
     * slot 0.
     */
    public final void showCommands(int newMode, int count, Command[] newCommands) {
        mode = newMode;
        RecordStorage.setMenuMode(newMode);
        itemCount = count;
        RecordStorage.entryIndex = 0;

        if (mode == 3) {
            clearCommand = new Command(Resources.getString(111), Command.CANCEL, 1);
            nameMode = count;
            nameSlot = 0;
            String stored = RecordStorage.loadText(0);
            nameBuffer = new StringBuffer();
            if (stored != null) {
                nameBuffer.append(stored);
            }
            ScreenRenderer.setTitle(nameBuffer.toString() + "_");
        }
        commands = newCommands;
        if (newCommands != null) {
            refreshCommands();
        }
    }

    //--------------------------------------------------------------------------------//

    public final void loadScene(int targetScene) {
        reader = new DataInputStream(new ByteArrayInputStream(scriptData));
        // Scene n's offset short sits at bytes 2n-1 and 2n, right after the count byte; e.g. scene
        // 5 skips 9 bytes, reads bytes 9-10, then skips that offset counted from byte 11, leaving
        // the reader at the scene record.
        readValue(-(2 * targetScene - 1));
        readValue(-readValue(3));

        mode = readValue(2);
        // Mode 7 is a redirect: after one ignored byte it reads a setting id, skips as many bytes
        // as that setting's value and takes the next byte as the real scene, e.g. value 2 picks
        // the third byte.
        if (mode == 7) {
            readValue(2);
            readValue(-RecordStorage.getSetting(readValue(2)));
            loadScene(readValue(2));
        } else {
            successScene = readValue(2);
            failScene = readValue(2);
            switch (mode) {
                case 4:
                    transition = 1;
                    break;                        
                case 5:                        
                    transition = 2;
                    break;                        
                case 6:
                    transition = 3;
                    break;
                default:  
                    // Modes 4-6 only pass a transition code on; every other mode sets needsReload
                    // so the next update builds the page from where the reader now stands.
                    transition = 0;
                    needsReload = true;
            }
        
            // A differing transition is applied later by flushTransition, which also resets
            // ScreenRenderer.
            if (RecordStorage.getTransition() != transition) {
                sceneChanged = true;                
            }                        
            RecordStorage.setState(targetScene);
        }
        // The previous page's soft keys come off here; loadScript adds the new ones.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    canvas.removeSoftkey(commands[i]);
                }
            }
        }
        commands = null;
        if (clearCommand != null) {
            canvas.removeSoftkey(clearCommand);
        }
        clearCommand = null;
    }

    /**
     * Builds the page for the current scene, relying on loadScene having left the reader just past
     * the scene's mode and target bytes.
     */
    private void loadScript() {
        int colorScheme = readValue(2);
        int titleId = readValue(3);

        // Non-list pages use this single row; list pages replace it with one row per item.
        entries = new int[1][8];
        // Mode 2 pages only get bounds and title and return here, so none of the steps after this
        // if run for them.
        if (mode == 2) {
            ScreenRenderer.setBounds(20, 20,GameMIDlet.screenWidth-40,GameMIDlet.screenHeight-40, 255, colorScheme, new int[] {-1, -1, -1});
            ScreenRenderer.setTitle(Resources.getString(titleId));
            return;
        } else {
            int imageId = readValue(4);
            int labelCursor = 0;
            int refCursor = 0;

            Image image = Resources.getImage(imageId);
            String pageTitle = Resources.getString(titleId);
            // A nonzero signed byte hides the page title.
            boolean hiddenTitle = (readValue(1) != 0);

            if (hiddenTitle) {
                pageTitle = null;
            }
            commands = new Command[readValue(2)];
            for (int i = 0; i < commands.length; i++) {
                // Each command is a label string id (short) and a Command type (byte).
                commands[i] = new Command(Resources.getString(readValue(3)), readValue(2), 1);
            }

            if(mode == 0){ // Scroll
                itemCount = 0;
                String[] itemNames;
                // Scene 54 lists the available locales instead of script items, with the cursor on
                // the locale held in setting 2.
                if (RecordStorage.getState() == 54) {
                    itemNames = Resources.getLocaleNames();
                    ScreenRenderer.setPage(itemNames.length, image, Resources.getString(titleId), colorScheme, 0, 0, -1, -1, null);
                    for (int i = 0; i < itemNames.length; i++) {
                        ScreenRenderer.addItem(i, null, itemNames[i], 0);
                        itemCount++;
                    }
                    // Index 53 is scene 54's saved cursor slot.
                    RecordStorage.entryIndex = RecordStorage.savedEntries[53] = RecordStorage.getSetting(2);
                    ScreenRenderer.scroll(0);
                } else {
                    int pageSize = readValue(2);
                    ScreenRenderer.setPage(pageSize, image, pageTitle, colorScheme, 0, 0, -1, -1, null);
                    entries = new int[pageSize][8];

                    labels = new String[readValue(2)];
                    itemRefs = new int[readValue(2)];

                    int itemDefTotal;
                    for (int step = 0; step < pageSize; step++) {
                        int slot = readValue(2),
                            flagState = readValue(2);

                        // A nonzero flag byte means the real state comes from RecordStorage for
                        // this slot; state 1 drops the item from the page.
                        if (flagState != 0) {
                            flagState = RecordStorage.getFlag(slot);
                        }
                        // Written before the check, so a dropped item's row is overwritten by the
                        // next item since itemCount does not advance.
                        entries[itemCount][7] = flagState;

                        // entries flagged 1 are skipped
                        if (flagState != 1) {
                            entries[itemCount][0] = slot;
                            pageTitle = Resources.getString(readValue(3));
                            imageId = readValue(4);
                            image = Resources.getImage(imageId);

                            entries[itemCount][1] = readValue(2);
                            entries[itemCount][2] = readValue(2);
                            int nOptionLabels = readValue(2);
                            entries[itemCount][3] = nOptionLabels;
                            entries[itemCount][4] = labelCursor;
                            if (nOptionLabels > 0) {
                                // With options, column 0 becomes the setting id that chooses which
                                // option label is shown.
                                entries[itemCount][0] = readValue(2);
                                // The shown label is this item's first label plus the setting's
                                // value, e.g. cursor 4 and value 1 give labels[5].
                                int labelIndex = labelCursor + RecordStorage.getSetting(entries[itemCount][0]);
                                for (int i = 0; i < nOptionLabels; i++) {
                                    // Each option label is the item title with the option name in
                                    // brackets.
                                    labels[labelCursor] = pageTitle + " [" + Resources.getString(readValue(3)) + "]";
                                    labelCursor++;
                                }
                                pageTitle = labels[labelIndex];
                            }

                            nOptionLabels = readValue(2);
                            entries[itemCount][5] = nOptionLabels;
                            entries[itemCount][6] = refCursor;
                            // itemRefs holds (setting id, value) pairs that action bit 5 writes.
                            for (int i = 0; i < nOptionLabels; i++) {
                                itemRefs[refCursor] = readValue(2);
                                refCursor++;
                            }

                            ScreenRenderer.addItem(itemCount, image, pageTitle, flagState);
                            itemCount++;
                        } else {
                            // A dropped item's bytes are skipped to keep the reader aligned: 8
                            // bytes of title, image, target and mask, then for n options 2n label
                            // bytes plus one setting byte when n > 0 (n = 3 skips 7), then the ref
                            // count and its bytes.
                            readValue(-8);
                            readValue(-(2 * (itemDefTotal = readValue(2)) + Math.min(1, itemDefTotal)));
                            readValue(-readValue(2));
                        }
                    }
                }
            }
            else{
                String first = null;
                if (mode == 3) {
                    clearCommand = new Command(Resources.getString(111), Command.CANCEL, 1);
                    // Name pages read their text slot and nameMode from the script; the stored
                    // name becomes the first title.
                    nameSlot = readValue(2);
                    nameMode = readValue(2);
                    String stored = RecordStorage.loadText(nameSlot);
                    nameBuffer = new StringBuffer();
                    if (stored != null) {
                        nameBuffer.append(stored);
                    }
                    first = nameBuffer.toString();
                    // Cleared so the first update redraws the name with its cursor.
                    nameUntouched = false;
                } else if (mode == 1) {
                    first = Resources.getString(readValue(3));
                }
                entries[0][7] = 0;
                // Single-row pages use successScene as the go-to target of their action mask.
                entries[0][1] = successScene;
                entries[0][2] = readValue(2);
                int l = readValue(2);
                entries[0][5] = l;
                // Only the first l places are filled; entries[0][6] stays 0, so the refs start at
                // index 0.
                itemRefs = new int[l*2];
                int i = 0;
                for (int j = 0; j < l; j++) {
                    itemRefs[i] = readValue(2);
                    i++;
                }
                ScreenRenderer.showBanner(image, pageTitle, colorScheme, 0, 0, -1, -1, null);
                ScreenRenderer.setTitle(first);
            }
        }
        try {
            reader.close();
        } catch (Exception exception) {}        
        reader = null;

        // Restores the cursor this scene had when last left, from slot scene number minus one.
        RecordStorage.entryIndex = RecordStorage.savedEntries[RecordStorage.getState()-1];
        refreshCommands();
        ScreenRenderer.scroll(0);
    }
            
    /**
     * Can be called repeatedly: each command is taken off before the check decides whether to add
     * it back.
     */
    private void refreshCommands() {
        if (clearCommand != null) {
            canvas.removeSoftkey(clearCommand);
        }
        for (int i = 0; i < commands.length; i++) {
            canvas.removeSoftkey(commands[i]);
            // While the name has text, commands of type BACK are left off and the clear command
            // takes their place.
            if (mode != 3 || nameBuffer.length() == 0 || commands[i].getCommandType() != Command.BACK) {
                canvas.addSoftkey(commands[i], null);
            }
        }
        // The clear key appears only once the name has at least one character.
        if (mode == 3 && nameBuffer.length() != 0) {
            canvas.addSoftkey(clearCommand, null);
        }
    }

    //--------------------------------------------------------------------------------//

    private void runActions(int actionMask){
        // Walks bits 7 down to 0 and subtracts each one present, so a mask below 256 is split into
        // its set bits, highest first; e.g. mask 5 runs bit 2 (select inner) then bit 0 (go to
        // scene), and bit 5 settings are written before any scene change. Bits 3, 4, 6 and 7 are
        // consumed with no effect.
        for(int i = 7; i >= 0; i--){
            int bit = 1;
            for(int j = 0; j < i; j++){
                bit <<= 1;
            }
            if(actionMask >= bit){
                int value;
                int target = entries[RecordStorage.entryIndex][1];
                switch(i){
                    case 0: // go to scene
                        if (RecordStorage.getState() == 5 && target == 12) {
                            clickCount = 0;    
                        }
                        // Clearing the target's saved cursor opens it on its first item.
                        RecordStorage.savedEntries[target-1] = 0;
                        loadScene(target);
                        break;

                    case 1: // Close (more games,..)
                        if (RecordStorage.getState() == 12) {
                            // Only scene 12 opens the more-games page; the URL from the app
                            // property gets the click count, the carrier property when set, and
                            // the language code of the locale in setting 2.
                            GameMIDlet midlet = GameMIDlet.getInstance();
                            String moreGames = midlet.getAppProperty("DChoc-MoreGames-URL");
                            if (moreGames != null) {
                                moreGames += ("&clk=" + clickCount);
                                String carrier = midlet.getAppProperty("DChoc-Carrier-ID");
                                if (carrier != null) {
                                    moreGames += ("&car=" + carrier);
                                }
                                String[] lngs = Resources.getLocaleCodes();
                                moreGames += ("&lng=" + (lngs[RecordStorage.getSetting(2)]));
                                midlet.canvas.setActive(false);
                                try {
                                    midlet.platformRequest(moreGames); 
                                }catch (Exception exception) {}
                            }
                        }
                        // Every close, in any scene, queues transition 4 for flushTransition.
                        transition = 4;
                        sceneChanged = true;
                        break;
                    case 2: // select inner
                        // Cycles the option by horizontalDelta modulo the option count; Java's %
                        // keeps the sign, so left from 0 gives -1 and wraps to the last option,
                        // e.g. with 3 options 0 goes to 2 and 2 plus 1 goes to 0.
                        if ((value = (RecordStorage.getSetting(entries[RecordStorage.entryIndex][0]) + horizontalDelta) % entries[RecordStorage.entryIndex][3]) < 0){
                            value = entries[RecordStorage.entryIndex][3] - 1;
                        }
                        RecordStorage.setSetting(entries[RecordStorage.entryIndex][0], value);
                        // The row is re-added with the newly chosen label and the page redrawn.
                        ScreenRenderer.addItem(RecordStorage.entryIndex, null, labels[entries[RecordStorage.entryIndex][4] + value], 0);
                        ScreenRenderer.scroll(0);
                        break;

                    case 5: // set ints
                        // Refs are walked two at a time as (setting id, value) pairs, e.g.
                        // [3,1,4,0] sets setting 3 to 1 and setting 4 to 0.
                        int litStart = 0, litEnd = entries[RecordStorage.entryIndex][5];
                        int offset = entries[RecordStorage.entryIndex][6];
                        while (litStart < litEnd) {
                            RecordStorage.setSetting(itemRefs[offset + litStart], itemRefs[offset + litStart + 1]);
                            litStart += 2;
                        }
                        break;          
                }
                actionMask -= bit;
            }
        }
    }

    //--------------------------------------------------------------------------------//

    public final void showMenu(int side) {
        // The transition is reset before jumping; side 1 follows the success scene, 2 the fail
        // scene, and other values only reset.
        RecordStorage.setTransition(0);
        switch (side) {
            case 1: loadScene(successScene); break;
            case 2: loadScene(failScene); break;
        }
    }

    //--------------------------------------------------------------------------------//

    public final void flushTransition() {
        // Applies a transition queued by loadScene or runActions at most once, resetting the
        // renderer first.
        if (sceneChanged) {
            ScreenRenderer.reset();
            RecordStorage.setTransition(transition);
            sceneChanged = false;
        }
    }

    //--------------------------------------------------------------------------------//

    public final void onHide() {}

    //--------------------------------------------------------------------------------//

    public final void update(int elapsed, int time) {
        // Automatisk ut deselektering av namn input
        idleTicks -= elapsed;
        idleTicks = Math.max(0, idleTicks); 
        // After 1200 units without a digit key the pending multi-tap letter is committed: lastKey
        // -1 makes the next press start a new character, and in letter mode the underscore cursor
        // returns while the name is under 20 characters.
        if (idleTicks == 0 && !nameUntouched && mode == 3 && nameBuffer.length() < 20) {
            lastKey = -1;
            if (nameMode == 0) {
                ScreenRenderer.setTitle(nameBuffer.toString() + "_");
            } else {
                ScreenRenderer.setTitle(nameBuffer.toString());
            }               
            ScreenRenderer.scroll(0);
            nameUntouched = true;
        }
        // If neccessary we reload the screen
        if (needsReload) {
            // The reload comes before input handling so movement applies to the new page; input
            // queued while it was pending is dropped.
            loadScript();
            needsReload = false;
            verticalDelta = horizontalDelta = 0;
            actionPressed = false;
        }

        // Scroll
        if (verticalDelta != 0) {
            if (mode == 0) {
                // The cursor stays within 0..itemCount-1 and is saved per scene so loadScript can
                // restore it.
                if(RecordStorage.entryIndex + verticalDelta >= 0 && RecordStorage.entryIndex + verticalDelta < itemCount) {
                    RecordStorage.entryIndex += verticalDelta;
                    ScreenRenderer.scroll(verticalDelta);
                    RecordStorage.savedEntries[RecordStorage.getState()-1] = RecordStorage.entryIndex;
                }
            } else if (mode == 2 && verticalDelta == 1 && ScreenRenderer.isLastPage()) {
                ScreenRenderer.reset();
                loadScene(failScene);
            } else {
                ScreenRenderer.scroll(verticalDelta);
            }
            verticalDelta = 0;
        }

        // Inner scroll (left, rigt)
        if (horizontalDelta != 0) {
            // Only list rows whose mask is exactly 4 (option select) and whose flag is 0 react to
            // left and right.
            if (mode == 0 && RecordStorage.entryIndex < entries.length) {
                if (entries[RecordStorage.entryIndex][2] == 4 && entries[RecordStorage.entryIndex][7] == 0) {
                    runActions(4);
                }
            }
            horizontalDelta = 0;
        }

        // Action
        if (actionPressed) {
            actionPressed = false;
            if (mode == 2) {
                ScreenRenderer.reset();
                loadScene(failScene);
            } else if (RecordStorage.getState() == 54) {
                RecordStorage.setSetting(2, RecordStorage.entryIndex);
                ScreenRenderer.reset();
                loadScene(successScene);
            } else if (entries[RecordStorage.entryIndex][7] == 0) {
                // Fire on an option row steps it right, as pressing right would.
                if (entries[RecordStorage.entryIndex][2] == 4) {
                    horizontalDelta = 1;
                    runActions(entries[RecordStorage.entryIndex][2]);
                    horizontalDelta = 0;
                } else {
                    runActions(entries[RecordStorage.entryIndex][2]);
                }
            }
        }
        // Back leaves to the fail scene.
        if (backPressed) {
            loadScene(failScene);
            backPressed = false;
        }
    }

    public final void render(Graphics graphics, boolean full) {
        ScreenRenderer.paint(graphics);
    }

    public final void handleKeyPressed(int keyCode, int gameAction) {
        // In name entry every key is handled here and never reaches the navigation mapping below.
        if (mode == 3) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                keyCode -= Canvas.KEY_NUM0;
                // In digit mode the key's own digit character is appended.
                if (nameMode == 1) {
                    appendChar((char) (keyCode + Canvas.KEY_NUM0));
                } else if (keyCode == lastKey) {
                    // Pressing the same digit again cycles its letters and replaces the last
                    // character, e.g. a three-letter key goes 0, 1, 2 and back to 0 on the fourth
                    // press.
                    letterIndex = (letterIndex + 1) % keyLetters[keyCode].length();
                    nameBuffer.setCharAt(nameBuffer.length()-1, keyLetters[keyCode].charAt(letterIndex));
                    RecordStorage.setText(nameSlot, nameBuffer.toString());
                } else {
                    letterIndex = 0;
                    appendChar(keyLetters[keyCode].charAt(letterIndex));
                }
                // The first character swaps Back for the clear key.
                if (nameBuffer.length() == 1) {
                    refreshCommands();
                }
                lastKey = keyCode;
                // Starts the 1200-unit window in which the same key still cycles this letter.
                idleTicks = 1200;                
                ScreenRenderer.setTitle(nameBuffer.toString());
                ScreenRenderer.scroll(0);                
            } else if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                idleTicks = 0;
                lastKey = -1;
            }
            nameUntouched = false;
            if (keyCode == -8 && mode == 3 && nameBuffer.length() != 0) {// Delete
                appendChar('\0');//del char
            }
            return;
        }
        // Digit keys are matched before game actions so 2, 8, 5, 4 and 6 always navigate, and
        // other digits, # and * are swallowed rather than falling through to the game-action
        // checks.
        if (keyCode == Canvas.KEY_NUM2) {// UP
            verticalDelta = -1;
        } else if (keyCode == Canvas.KEY_NUM8) {// DOWN
            verticalDelta = 1;
        } else if (keyCode == Canvas.KEY_NUM5){// FIRE
            actionPressed = true;
        } else if (keyCode == Canvas.KEY_NUM4) {//LEFT
            horizontalDelta = -1;
        } else if (keyCode == Canvas.KEY_NUM6) {// RIGHT
            horizontalDelta = 1;
        } else if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9) || (keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR)) {
            // other digit, '#' and '*' keys are ignored
        } else if (gameAction == Canvas.UP) {
            verticalDelta = -1;
        } else if (gameAction == Canvas.DOWN) {
            verticalDelta = 1;
        } else if (gameAction == Canvas.FIRE) {
            actionPressed = true;
        } else if (gameAction == Canvas.LEFT) {
            horizontalDelta = -1;
        } else if (gameAction == Canvas.RIGHT) {
            horizontalDelta = 1;
        }
    }

    public final void handleCommand(Command cmd) {
        switch (cmd.getCommandType()) {
            case Command.BACK:
                // Back only works on list, text and name pages; mode 2 pages leave through action
                // or scrolling.
                if ( mode == 0 || mode == 1 || mode == 3) {
                    backPressed = true;
                }    
                break;
            case Command.CANCEL:
                if (mode == 3 && nameBuffer.length() != 0) {// back
                    appendChar('\0');
                }
                break;
            case Command.OK:
                actionPressed = true;
                break;
            // Exit runs action bit 1, the close path.
            case Command.EXIT:
                runActions(2);
                break;                
        }
    }

    //--------------------------------------------------------------------------------//

    private void appendChar(char chr) {
        // The character '\0' means delete the last character, and the next key starts a new one;
        // emptying the name swaps the soft keys back.
        if (chr == 0) {
            nameBuffer.deleteCharAt(nameBuffer.length()-1);
            lastKey = -1;
            nameUntouched = false;
            if (nameBuffer.length() == 0) {
                refreshCommands();
            }
        } else {
            // At 20 characters a new character overwrites the last one, so the name never grows
            // past 20.
            if (nameBuffer.length() < 20) {
                nameBuffer.append(chr);
            } else {
                nameBuffer.setCharAt(nameBuffer.length()-1, chr);
            }
        }
        // Every change is saved to the name's text slot at once.
        RecordStorage.setText(nameSlot, nameBuffer.toString());
    }

    // Reads a value of the given type from the script; a negative type skips that many bytes.
    private static int readValue(int type) {
        // Read failures are swallowed and give 0, so reading past the data returns zeros.
        int value = 0;
        try {
            switch (type) {
                case 1: value = reader.readByte(); break;
                // Type 1 is a signed byte, 2 an unsigned byte, 3 a signed short and 4 an int. Any
                // other type skips -type bytes.
                case 2: value = reader.readUnsignedByte(); break;
                case 3: value = reader.readShort(); break;
                case 4: value = reader.readInt(); break;
                default: reader.skipBytes(-type); break;
            }
        } catch (Exception exception) {}
        return value;
    }

    public final void setTarget(int side, int target) {
        // Side 1 sets the success scene; any other side sets the fail scene.
        switch (side) {
            case 1: successScene = target; break;
            default: failScene = target; break;
        }
    }                  
}

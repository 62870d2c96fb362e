/*
 * Draws a single list or text box, kept in static fields that the setters change and paint reads
 * on each frame. setPage and addItem build a list, while showBanner and setBounds open a text box;
 * all three go through show, which resets the shared fields first. setTitle stores the box text
 * and layout splits it into lines that fit the box width. scroll keeps RecordStorage.entryIndex in
 * view or turns text pages, and paint draws from firstItem or from page * linesPerPage. Every row
 * and page count follows from the height of one small system font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one list or text box on screen. A list shows a title and its items, the one at
 * RecordStorage.entryIndex highlighted; a text box shows its body wrapped to its width, a page at
 * a time.
 */
public final class ScreenRenderer {
    /**
     * Padding in pixels; the row and page counts below subtract multiples of it.
     */
    private static final int  MARGIN = 4;

    // The last box set by setBounds and its text, which the game restores on resuming
    public static boolean     hasSaved;
    public static int         savedX,
                              savedY,
                              savedWidth,
                              savedHeight,
                              savedColor,
                              savedStyle;
    public static int[]       savedExtra;
    /**
     * Null after setBounds until setTitle gives the bounded box its text.
     */
    public static String      savedText;

    /**
     * visible gates paint, isList picks list drawing over text drawing, and bounded marks a
     * setBounds box, which gets its own frame and no header.
     */
    private static boolean    visible,
                              isList,
                              bounded;
    /**
     * firstItem is the top visible list row and itemTotal is one past the highest added item; page
     * and linesPerPage index the wrapped lines.
     */
    private static int        boxX,
                              boxY,
                              boxWidth,
                              boxHeight,
                              color,
                              style,
                              firstItem,
                              itemTotal,
                              page,
                              linesPerPage;
    private static String     title,
                              body;
    private static Image      titleImage;
    private static String[]   labels;
    private static Image[]    images;
    private static int[]      states;
    /**
     * The wrapped body lines, rebuilt by layout and cleared by show and reset.
     */
    private static Vector     lines   = new Vector();
    private static Font       font    = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private ScreenRenderer() {
    }

    /**
     * A full screen list of count items under a title.
     */
    public static final void setPage(int count, Image image, String pageTitle, int colour, int x, int y, int w, int h, String text) {
        // The arrays are sized to count, so addItem must use indexes below it.
        show(true, image, pageTitle, colour);
        labels = new String[count];
        images = new Image[count];
        states = new int[count];
        firstItem = 0;
        itemTotal = 0;
    }

    public static final void addItem(int index, Image image, String label, int state) {
        labels[index] = label;
        images[index] = image;
        states[index] = state;
        // Items may arrive in any order, so adding 0 and then 4 gives an itemTotal of 5.
        itemTotal = Math.max(itemTotal, index + 1);
    }

    /**
     * A full screen text box under a title.
     */
    public static final void showBanner(Image image, String bannerTitle, int colour, int x, int y, int w, int h, String text) {
        show(false, image, bannerTitle, colour);
        // show has already sized the box, so setTitle can lay the text out at once.
        setTitle(text);
    }

    /**
     * An untitled text box at the given bounds; style 1 marks a warning.
     */
    public static final void setBounds(int x, int y, int w, int h, int colour, int boxStyle, int[] extra) {
        show(false, null, null, colour);
        // Set after show, which clears bounded, so these bounds replace the full screen defaults.
        bounded = true;
        // Each bound is also copied to the saved fields, so the game can rebuild the same box
        // later.
        boxX = savedX = x;
        boxY = savedY = y;
        boxWidth = savedWidth = w;
        boxHeight = savedHeight = h;
        savedColor = colour;
        style = savedStyle = boxStyle;
        savedExtra = extra;
        savedText = null;
        hasSaved = true;
    }

    /**
     * Sets the body text of the box; the two characters backslash and n break a line.
     */
    public static final void setTitle(String text) {
        body = text;
        // A banner never replaces the saved box text, because show has cleared bounded.
        if (bounded) {
            savedText = text;
        }
        page = 0;
        layout();
    }

    /**
     * A list keeps the selected item in view; a text box moves d pages, and 0 lays it out again.
     */
    public static final void scroll(int d) {
        if (isList) {
            // Example: with 16 rows, firstItem 0 and entryIndex 20, firstItem becomes 5 and items
            // 5 to 20 show; moving back to entry 3 sets firstItem to 3.
            int rows = listRows();
            if (RecordStorage.entryIndex < firstItem) {
                firstItem = RecordStorage.entryIndex;
            } else if (RecordStorage.entryIndex >= firstItem + rows) {
                firstItem = RecordStorage.entryIndex - rows + 1;
            }
        } else if (d == 0) {
            // A d of 0 rebuilds the lines from the current body and box and leaves page as it is.
            layout();
        } else {
            // The page is clamped to the pages that exist: with 3 pages, page 2 plus 1 stays 2 and
            // page 0 minus 1 stays 0.
            page = Math.max(0, Math.min(pageCount() - 1, page + d));
        }
    }

    public static final boolean isLastPage() {
        return page >= pageCount() - 1;
    }

    public static final void hide() {
        // Only painting stops and the content stays. Only setPage, showBanner or setBounds make
        // the renderer visible again.
        visible = false;
    }

    public static final void reset() {
        // Clears the content as well as hiding it; the saved box fields are kept.
        visible = false;
        isList = false;
        bounded = false;
        body = null;
        title = null;
        labels = null;
        lines.removeAllElements();
        page = 0;
        firstItem = 0;
    }

    public static final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int lineHeight = font.getHeight() + 2;
        // Opens the clip to the whole screen, so a clip set by the caller does not cut the box.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setFont(font);
        int y = boxY + MARGIN;
        if (bounded) {
            g.setColor(color);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            // Style 1 draws a red border and any other style a white one. The size is one less
            // because drawRect covers width + 1 pixels.
            g.setColor(style == 1 ? 0xff0000 : 0xffffff);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        } else {
            g.setColor(color);
            g.fillRect(0, 0, GameMIDlet.screenWidth, lineHeight + MARGIN * 2);
            g.setColor(0xffffff);
            if (titleImage != null) {
                g.drawImage(titleImage, GameMIDlet.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += titleImage.getHeight();
            }
            if (title != null) {
                g.drawString(title, GameMIDlet.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            // The body starts one row and two margins further down, after the title image height
            // if there is one.
            y += lineHeight + MARGIN * 2;
        }
        if (isList) {
            int rows = listRows();
            for (int i = firstItem; i < itemTotal && i < firstItem + rows; i++) {
                if (i == RecordStorage.entryIndex) {
                    g.setColor(0xffffff);
                    // The selected row gets a white bar, so its text is drawn black.
                    g.fillRect(MARGIN, y - 1, GameMIDlet.screenWidth - MARGIN * 2, lineHeight);
                }
                // An item with a non-zero state is grey whether it is selected or not.
                g.setColor(states[i] != 0 ? 0x808080 : (i == RecordStorage.entryIndex ? 0x000000 : 0xffffff));
                int x = MARGIN * 2;
                if (images[i] != null) {
                    g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
                    x += images[i].getWidth() + MARGIN;
                }
                g.drawString(labels[i], x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
            g.setColor(0xffffff);
            if (firstItem > 0) {
                drawUpArrow(g, GameMIDlet.screenWidth - MARGIN * 3, lineHeight * 2, true);
            }
            if (firstItem + rows < itemTotal) {
                // y now lies just below the last drawn row, where the arrow marks items hidden
                // below.
                drawDownArrow(g, GameMIDlet.screenWidth - MARGIN * 3, y, true);
            }
            return;
        }
        g.setColor(0xffffff);
        for (int i = page * linesPerPage; i < lines.size() && i < (page + 1) * linesPerPage; i++) {
            g.drawString((String) lines.elementAt(i), boxX + MARGIN, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        if (!isLastPage()) {
            drawDownArrow(g, boxX + boxWidth - MARGIN * 3, boxY + boxHeight - MARGIN * 3, true);
        }
    }

    /**
     * A small triangle pointing up with its tip at (x, y), filled or outlined.
     */
    public static final void drawUpArrow(Graphics g, int x, int y, boolean filled) {
        if (filled) {
            // The tip is at (x, y) and the 10 pixel base lies 6 pixels below it.
            g.fillTriangle(x, y, x - 5, y + 6, x + 5, y + 6);
        } else {
            g.drawLine(x, y, x - 5, y + 6);
            g.drawLine(x, y, x + 5, y + 6);
            g.drawLine(x - 5, y + 6, x + 5, y + 6);
        }
    }

    /**
     * A small triangle pointing down with its tip at (x, y + 6), filled or outlined.
     */
    public static final void drawDownArrow(Graphics g, int x, int y, boolean filled) {
        if (filled) {
            g.fillTriangle(x - 5, y, x + 5, y, x, y + 6);
        } else {
            g.drawLine(x - 5, y, x + 5, y);
            g.drawLine(x - 5, y, x, y + 6);
            g.drawLine(x + 5, y, x, y + 6);
        }
    }

    /**
     * The reset shared by every new list or box: full screen width, the bottom strip kept free,
     * empty text and style 0.
     */
    private static void show(boolean list, Image image, String newTitle, int colour) {
        visible = true;
        isList = list;
        bounded = false;
        titleImage = image;
        title = newTitle;
        color = colour;
        style = 0;
        boxX = 0;
        boxY = 0;
        boxWidth = GameMIDlet.screenWidth;
        // The bottom strip is left to the soft key labels.
        boxHeight = GameMIDlet.screenHeight - font.getHeight() - 6;
        body = null;
        lines.removeAllElements();
        page = 0;
    }

    private static int listRows() {
        // The rows left after a title row and three margins, less one. Example: a 320 pixel screen
        // and a 14 pixel font give a boxHeight of 300, and (300 - 14 - 12) / 16 = 17, so 16 rows;
        // the result is never below 1.
        return Math.max(1, (boxHeight - font.getHeight() - MARGIN * 3) / (font.getHeight() + 2) - 1);
    }

    private static int pageCount() {
        // The ceiling of lines over lines per page, at least 1: 17 lines at 16 per page make 2
        // pages, and 0 lines make 1 page.
        return Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
    }

    /**
     * Breaks the body at backslash-n and wraps each piece by words to the box width.
     */
    private static void layout() {
        lines.removeAllElements();
        int top = bounded ? MARGIN : font.getHeight() + 2 + MARGIN * 3;
        // Example: a bounded box 100 pixels high with a 14 pixel font gives (100 - 4 - 16) / 16 =
        // 5 lines per page.
        linesPerPage = Math.max(1, (boxHeight - top - MARGIN * 4) / (font.getHeight() + 2));
        // linesPerPage is set even with no body, so pageCount can still divide by it.
        if (body == null) {
            return;
        }
        int width = boxWidth - MARGIN * 2;
        int start = 0;
        // The <= lets an empty body or a trailing break give a last empty line. Example: a,
        // backslash, n, b breaks at 1 into a and b, then start reaches 6, past the length of 4,
        // and the loop stops.
        while (start <= body.length()) {
            int end = body.indexOf("\\n", start);
            if (end == -1) {
                end = body.length();
            }
            wrap(body.substring(start, end), width);
            start = end + 2;
        }
    }

    /**
     * Greedy word wrap: each word keeps its trailing space, but only the trimmed word is measured
     * against the width.
     */
    private static void wrap(String text, int width) {
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int space = text.indexOf(' ', start);
            String word = space == -1 ? text.substring(start) : text.substring(start, space + 1);
            // An empty line always takes the next word, so a word wider than the box still gets a
            // line of its own.
            if (line.length() > 0 && font.stringWidth(line.toString() + word.trim()) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(word);
            start += word.length();
        }
        // The last line is always added, so an empty piece becomes an empty line.
        lines.addElement(line.toString());
    }
}

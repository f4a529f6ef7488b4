import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas keeping all game and menu state in static fields; coordinates assume a 128 by
 * 128 screen.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public static int[] keysAltUp = new int[] {19, 70};
    public static int[] altKeys = new int[] {18, 76};
    public static int[] selectKeys = new int[] {14, 10, 15, 73};
    public static int[] backKeys = new int[] {14, 13};
    public static int[] cancelKeys = new int[] {73, 14, 10, 13, 15};
    public static int[] rightKeys = new int[] {74, 16};
    public static int[] upKeys = new int[] {70, 19};
    public static int[] okKeys = new int[] {14, 73, 15};
    public static int[] fireKeys = new int[] {14, 73, 15};
    public static int[] helpKeys = new int[] {73, 72, 74};
    public static int[] altKeys2 = new int[] {14, 15};
    private static int[] itemChecked = new int[4];
    public static DataInputStream dataStream;
    public static boolean running = true;
    public static byte[] glyphData;
    public static int colorBits = 9;
    private static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(64, 1, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(64, 1, Font.SIZE_MEDIUM);
    private static int lastFontSeq = -1;
    private static Graphics lastGraphics = null;
    public static short[][] paletteData;
    private static boolean busy = false;
    public static int frameCounter;
    public static boolean blinkOn;
    public static int blinkTime;
    public static boolean exitRequested;
    private static int[] hitCache = new int[4];
    public static int currentLevel = -1;
    public static byte[][] byteRecords = new byte[1][];
    public static int[][] animTable = new int[3][];
    private static boolean[] levelFlags;
    private static boolean paused = false;
    public static String[] labels = new String[74];
    public static Graphics graphics;
    private static boolean initialized = false;
    private static boolean gameStarting;
    private static boolean gameActive;
    private static boolean exitRequested2;
    public static boolean dirty2;
    public static boolean dirty;
    public static GameMidlet messageBox;
    public static Thread gameThread;
    public static Random random;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int[] angleTable;
    public static int[] childIndexes;
    private static boolean backRequested;
    private static boolean hasVibra;
    private static boolean hasLights;
    private static boolean errorFlag;
    private static boolean debugMode;
    public static int activeItemIndex;
    public static String pendingText;
    public static int[] itemTable;
    public static int[][] levelData;
    public static int[] counters;
    public static int[] itemTotals;
    public static int stackDepth;
    public static int selectedRow;
    public static int visibleCount;
    public static int menuMode;
    public static int titleIndex;
    public static int scrollOffset2;
    public static String helpText;
    public static int[] statusSlots;
    public static int pendingChild;
    public static int queuedChild;
    public static int selectedItem;
    public static int pageSize;
    public static int arrowY;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxItems;
    public static int[] lineFlags;
    public static String[] lineTexts;
    public static String[] altTexts;
    private static int lastAction;
    public static final byte[] ballFrames;
    public static final int[] valueTable;
    public static int playerCount;
    public static int ammo;
    public static byte flag;
    public static int animFrame3;
    public static int lives;
    public static int aux;
    public static int[] damageTable;
    public static int screenShake;
    public static int accuracy;

    public static void stopGameThread() {
        saveOptions();
        gameThread = null;
    }

    public static void exitApp() {
        messageBox.quit();
    }

    public static void openMenu() {
        gameActive = false;
        dirty = true;
        rebuildMenu();
    }

    public static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    public static int randomPositive() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    // Builds 16.16 fixed-point cosine and sine tables in one-degree steps by recurrence.
    public static void initTrigTables() {
        // Runs once; later calls keep the existing tables.
        if (sinTable != null) return;
        sinTable = new int[360];
        cosTable = new int[360];
        // c0 and c1 hold cos(0°) and cos(1°) with 30 fraction bits; shifting right by 14 leaves
        // 16.16, so 1073741824 >> 14 = 65536 = 1.0.
        long c0 = 1073741824L;
        long c1 = 1073578287L;
        cosTable[0] = (int)(c0 >> 14);
        cosTable[1] = (int)(c1 >> 14);
        int i;
        long c2 = 0L;
        for (i = 2; i < 90; i++) {
            // Recurrence cos(n°) = 2·cos(1°)·cos((n−1)°) − cos((n−2)°); the multiplier is exactly
            // 2·c1 in the same 30-bit format, and >> 30 rescales the product.
            long product = (c1 * 2147156574L) >> 30;
            c2 = product - c0;
            cosTable[i] = (int)(c2 >> 14);
            c0 = c1;
            c1 = c2;
        }
        // Only 0–89° come from the recurrence; 90° is set exactly so accumulated error cannot
        // leave a nonzero value there.
        cosTable[90] = 0;
        // cos(90°+i) = −cos(90°−i) fills 91–179°.
        for (i = 89; i > 0; i--) {
            cosTable[90 + i] = -cosTable[90 - i];
        }
        cosTable[180] = -65536;
        // cos(180°+i) = cos(180°−i) fills 181–359°.
        for (i = 179; i > 0; i--) {
            cosTable[180 + i] = cosTable[180 - i];
        }
        for (i = 359; i >= 0; i--) {
            // sin(i) = cos(i − 90°), written as (i + 270) % 360 to keep the index non-negative.
            sinTable[i] = cosTable[(270 + i) % 360];
        }
    }

    // Newton iteration for the square root of (value << 8).
    public static int isqrt(int value) {
        int guess = value;
        int error = 256;
        while (true) {
            // A zero guess would divide by zero, so it becomes 1.
            if (guess == 0) {
                guess = 1;
            }
            // Converges on sqrt(value << 8), that is 16·sqrt(value); value << 8 overflows for
            // value above 8388607.
            int next = (guess + (value << 8) / guess) >> 1;
            // Stops once successive guesses differ by less than 256, so small inputs come back
            // coarse: isqrt(64) returns 160 after one step, while the root of 16384 is 128.
            if (guess - next < error && next - guess < error) return next;
            guess = next;
        }
    }

    /**
     * Arrows sit centred at x 64 in the soft key row; the red pair is drawn one pixel right and up
     * over the black pair as a shadow.
     */
    public static void drawScrollArrows(boolean showUp, boolean showDown) {
        graphics.setColor(0);
        int centerY = 128 - getFontHeight(0) - 1 + (getFontHeight(256) >> 1);
        int h = getFontHeight(256) >> 1;
        int cx = 64;
        int y = centerY;
        int halfW = h;
        if (showUp) {
            // DirectGraphics takes ARGB, so alpha is forced to 0xFF to keep the triangle opaque.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(cx - halfW, y - 1, cx, y - h - 1, cx + halfW, y - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(cx - halfW, y + 1, cx, y + h + 1, cx + halfW, y + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        graphics.setColor(0xFF0000);
        cx++;
        y--;
        if (showUp) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(cx - halfW, y - 1, cx, y - h - 1, cx + halfW, y - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(cx - halfW, y + 1, cx, y + h + 1, cx + halfW, y + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
    }

    /**
     * A key of -1 leaves that side empty; anchors 20 and 24 are left-top and right-top.
     */
    public static void drawSoftKeys(int leftKey, int rightKey) {
        if (leftKey != -1) {
            drawOutlinedText(graphics, 0, labels[leftKey], 0, 0xFFFFFF, 1, 128 - getFontHeight(0) - 1, 20);
        }
        if (rightKey != -1) {
            drawOutlinedText(graphics, 0, labels[rightKey], 0, 0xFFFFFF, 126, 128 - getFontHeight(0) - 1, 24);
        }
    }

    /**
     * Four copies in bgColor offset by one pixel each way form a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, int font, String text, int bgColor, int textColor, int x, int y, int anchor) {
        g.setColor(bgColor);
        drawTextWithFont(g, font, text, x + 1, y, anchor);
        drawTextWithFont(g, font, text, x - 1, y, anchor);
        drawTextWithFont(g, font, text, x, y + 1, anchor);
        drawTextWithFont(g, font, text, x, y - 1, anchor);
        g.setColor(textColor);
        drawTextWithFont(g, font, text, x, y, anchor);
    }

    public static void paintMenu() {
        setClipRect(graphics, 0, 0, 128, 128);
        if (menuMode == 0) {
            arrowY = 23 + getFontHeight(256) + (selectedRow - scrollOffset2) * (getFontHeight(256) + 1);
        } else {
            arrowY = -1;
        }
        // hasLights marks the open confirmation, drawn instead of the menu with pendingText and
        // soft keys 24 and 25.
        if (hasLights) {
            arrowY = -1;
            drawBackground();
            graphics.setColor(0xAAAAAA);
            drawTextWithFont(graphics, 256, pendingText, 64, 64, 33);
            drawSoftKeys(24, 25);
            return;
        }
        if (hasVibra) {
            updateAnimation();
            drawSoftKeys(72, -1);
            return;
        }
        drawBackground();
        int y = 23 + getFontHeight(256);
        graphics.setColor(0xFF0000);
        drawTextWithFont(graphics, 256, labels[titleIndex], 64, 14, 17);
        int softKeyLeft = -1;
        int softKeyRight = -1;
        // Right soft key: 28 in a submenu, 31 while a game is starting, 30 otherwise.
        int softKeyIndex = 30;
        if (stackDepth > 0) {
            softKeyIndex = 28;
        } else if (gameStarting) {
            softKeyIndex = 31;
        }
        boolean hasArrowUp = false;
        boolean hasArrowDown = false;
        switch (menuMode) {
            case 0:
                for (int i = scrollOffset2; i < visibleCount && i - scrollOffset2 < pageSize; i++) {
                    int col = y;
                    int idx = statusSlots[i];
                    int itemIdx = idx * 3;
                    int val = itemTable[itemIdx];
                    int targetState = val >> 16;
                    int typeFlag = val & 0xFFFF;
                    int state = itemTable[itemIdx + 1];
                    int textIdx = itemTable[itemIdx + 2];
                    String text = labels[textIdx];
                    int color = 0xAAAAAA;
                    if (typeFlag == 4) {
                        String toggleText = text + " : ";
                        if (itemChecked[targetState] == 1) {
                            text = toggleText + labels[32];
                        } else {
                            text = toggleText + labels[33];
                        }
                    }
                    if (state == 1) {
                        color = 0x555555;
                    } else if (i == selectedRow) {
                        color = 0xFFFFFF;
                        if (typeFlag == 4) {
                            softKeyLeft = 29;
                        } else {
                            softKeyLeft = 27;
                        }
                    }
                    graphics.setColor(color);
                    drawTextWithFont(graphics, 256, text, 64, col, 17);
                    y += getFontHeight(256) + 1;
                }
                if (scrollOffset2 > 0) {
                    hasArrowUp = true;
                }
                if (scrollOffset2 < visibleCount - pageSize) {
                    hasArrowDown = true;
                }
                drawScrollArrows(hasArrowUp, hasArrowDown);
                drawSoftKeys(softKeyLeft, softKeyIndex);
                break;
            case 1: {
                String temp = helpText;
                graphics.setColor(0xAAAAAA);
                drawTextList(graphics, 256, 10, 23 + getFontHeight(256), selectedItem);
                if (selectedItem > 0) {
                    hasArrowUp = true;
                }
                if (selectedItem < maxItems) {
                    hasArrowDown = true;
                }
                drawScrollArrows(hasArrowUp, hasArrowDown);
                drawSoftKeys(softKeyLeft, softKeyIndex);
                break;
            }
            case 2:
                enterState(counters[stackDepth]);
                break;
        }
    }

    public static void initMenu() {
        loadGlyphTable(256);
        releaseMenuData();
        hasVibra = true;
        pendingChild = -1;
        queuedChild = -1;
        arrowY = -1;
        hasLights = false;
    }

    public static void rebuildMenu() {
        if (hasVibra) {
            loadSprites(5);
            loadStrings(4);
            itemChecked[0] = 0;
            checkItemAction(8);
            return;
        }
        // Rows between the title block and the soft keys: with font height 12, (108 − 12 − 35) /
        // 12 = 5.
        pageSize = (108 - getFontHeight(256) - (23 + getFontHeight(256))) / getFontHeight(256);
        backRequested = false;
        resetMenuDepth();
        if (gameStarting) {
            if (queuedChild != -1) {
                pushMenu(queuedChild);
                queuedChild = -1;
            } else {
                pushMenu(2);
            }
        } else {
            loadStrings(0);
            // initGameData runs only on the first build of the root menu.
            if (!debugMode) {
                initGameData();
                debugMode = true;
            }
            pushMenu(0);
            if (pendingChild != -1) {
                pushMenu(pendingChild);
                pendingChild = -1;
            }
        }
    }

    public static void releaseMenuText() {
        clearStrings(0);
        helpText = null;
        pendingText = null;
    }

    public static boolean updateMenuScroll() {
        if (hasVibra) {
            // beginRound runs only once, guarded by errorFlag, and not while a confirmation is
            // open.
            if (!errorFlag && !hasLights) {
                beginRound();
                errorFlag = true;
            }
            dirty2 = true;
            return true;
        }
        if (backRequested) return false;
        // Keeps selectedRow inside the window [scrollOffset2, scrollOffset2 + pageSize).
        while (scrollOffset2 > selectedRow) {
            scrollOffset2--;
        }
        while (scrollOffset2 + pageSize <= selectedRow) {
            scrollOffset2++;
        }
        dirty2 = true;
        return true;
    }

    /**
     * Items whose upper half is 1 need confirmation: the first activation opens it with the item's
     * label put into labels[26] and returns false; the item then runs through command 14.
     */
    public static boolean checkItemAction(int index) {
        int val = itemTable[index * 3];
        int itemType = val >> 16;
        if (!hasLights && itemType == 1) {
            hasLights = true;
            activeItemIndex = index;
            pendingText = replaceMarker(labels[26], labels[itemTable[index * 3 + 2]], 1);
            return false;
        }
        return true;
    }

    /**
     * itemTable holds three ints per item: (target << 16) | type, state, label index. Type 1 opens
     * menu target, 4 toggles itemChecked[target], 2 runs a command, 3 starts a mode.
     */
    public static void activateItem(int index, int action) {
        int val = itemTable[index * 3];
        int targetState = val >> 16;
        int typeFlag = val & 0xFFFF;
        if (typeFlag == 1 && action == 1) {
            pushMenu(targetState);
        }
        if (typeFlag == 4 && action == 1) {
            // Flips between 0 and 1, saves at once, and options 0, 1 and 2 apply their effect
            // immediately.
            itemChecked[targetState] = 1 - itemChecked[targetState];
            saveOptions();
            if (targetState == 0) {
                stopAllSounds();
            }
            if (targetState == 1 && itemChecked[1] != 0) {
                vibrate(300);
            }
            if (targetState == 2) {
                updateLights();
            }
        }
        if (typeFlag == 2 && action == 1 && checkItemAction(index)) {
            runItemCommand(index);
        }
        if (typeFlag == 3 && action == 1 && checkItemAction(index)) {
            startMode(index);
        }
    }

    /**
     * Item indexes double as command codes; activateItem passes its item index here.
     */
    public static void runItemCommand(int cmd) {
        if (cmd == 11) {
            backRequested = true;
        }
        if (cmd == 16) {
            exitApp();
        }
        if (cmd == 13) {
            popMenu();
        }
        // Replays the deferred item while hasLights is still true, so checkItemAction lets it
        // through, then closes the confirmation.
        if (cmd == 14) {
            activateItem(activeItemIndex, 1);
            hasLights = false;
        }
        if (cmd == 15) {
            hasLights = false;
        }
        if (cmd == 4) {
            resetAllScores();
        }
        if (cmd == 8) {
            itemChecked[0] = 1;
        }
    }

    public static void menuKeyPressed(int key) {
        // While the confirmation is open only select keys (item 14) and key 13 (item 15) are
        // handled.
        if (hasLights) {
            if (containsKey(key, selectKeys)) {
                activateItem(14, 1);
            }
            if (isEqual(key, 13)) {
                activateItem(15, 1);
            }
            return;
        }
        if (hasVibra) {
            boolean isCancel = containsKey(key, cancelKeys);
            if (isCancel) {
                hasVibra = false;
                unloadSprites(5);
                clearStrings(4);
                rebuildMenu();
            }
            return;
        }
        switch (menuMode) {
            case 0:
                int nextRow = 0;
                if (containsKey(key, keysAltUp)) {
                    nextRow = -1;
                }
                if (containsKey(key, altKeys)) {
                    nextRow = 1;
                }
                // Skip over disabled rows, wrapping around the list.
                while (nextRow != 0) {
                    blinkOn = true;
                    blinkTime = frameCounter;
                    selectedRow += nextRow;
                    if (selectedRow < 0) {
                        selectedRow = visibleCount - 1;
                    }
                    if (selectedRow >= visibleCount) {
                        selectedRow = 0;
                    }
                    // A row with nonzero state is disabled and skipped; at least one enabled row
                    // must exist or this loop never ends.
                    int val = itemTable[statusSlots[selectedRow] * 3 + 1];
                    if (val != 0) continue;
                    nextRow = 0;
                }
                int itemIdx = statusSlots[selectedRow];
                // Select keys give action 1, keys 16 and 17 give actions 2 and 3; activateItem
                // acts only on action 1.
                if (containsKey(key, selectKeys) || isEqual(key, 16) || isEqual(key, 17)) {
                    int type = 1;
                    if (!containsKey(key, selectKeys)) {
                        if (isEqual(key, 16)) {
                            type = 2;
                        } else if (isEqual(key, 17)) {
                            type = 3;
                        }
                    }
                    activateItem(itemIdx, type);
                    break;
                }
                break;
            case 1:
                if (containsKey(key, altKeys)) {
                    selectedItem++;
                }
                if (containsKey(key, keysAltUp)) {
                    selectedItem--;
                }
                if (selectedItem < 0) {
                    selectedItem = 0;
                }
                if (selectedItem > maxItems) {
                    selectedItem = maxItems;
                    break;
                }
                break;
            case 2:
                // Mode 2 passes every key, including 13, to handleKey and returns before the
                // shared back handling below.
                handleKey(key, counters[stackDepth]);
                if (containsKey(key, keysAltUp) || containsKey(key, altKeys)) {
                    blinkOn = true;
                    blinkTime = frameCounter;
                }
                return;
        }
        // Back: at the root it activates item 11 while a game is starting, otherwise item 16;
        // deeper levels activate item 13, which pops.
        if (isEqual(key, 13)) {
            if (stackDepth == 0) {
                if (gameStarting) {
                    activateItem(11, 1);
                } else {
                    activateItem(16, 1);
                }
            } else {
                activateItem(13, 1);
            }
        }
    }

    /**
     * Only mode 2 takes repeats; key 13 is excluded so a held back key does not repeat.
     */
    public static void menuKeyRepeated(int key) {
        if (menuMode == 2 && !isEqual(key, 13)) {
            onKeyHold(key, counters[stackDepth]);
        }
    }

    /**
     * Parses once and drops the source arrays; a second call would read null arrays.
     */
    public static void releaseMenuData() {
        loadItemTable(angleTable);
        angleTable = null;
        parseMenuData(childIndexes);
        childIndexes = null;
    }

    public static void resetMenuDepth() {
        stackDepth = -1;
    }

    /**
     * levelData[idx] is [mode, title label, ...]: mode 0 lists child item ids padded with -1, mode
     * 1 packs (text index << 16) | source into slot 2, mode 2 goes to leaveState.
     */
    public static void loadMenuLevel() {
        int idx = counters[stackDepth];
        int mode = levelData[idx][0];
        menuMode = mode;
        int title = levelData[idx][1];
        titleIndex = title;
        visibleCount = 0;
        scrollOffset2 = 0;
        if (mode == 0) {
            int count = 0;
            for (int k = 2; k < levelData[idx].length; k++) {
                int id = levelData[idx][k];
                // Padding and items with state 2 are left out, so statusSlots indexes visible rows
                // only.
                if (id != -1 && itemTable[id * 3 + 1] != 2) {
                    statusSlots[count] = id;
                    count++;
                }
            }
            visibleCount = count;
        } else if (mode == 1) {
            int val = levelData[idx][2];
            int targetState = val >> 16;
            int typeFlag = val & 0xFFFF;
            if (typeFlag == 1) {
                helpText = labels[targetState];
                if (idx == 3) {
                    String tmp = helpText;
                    helpText = helpText + "\n\n" + labels[2];
                }
            } else if (typeFlag == 2) {
                if (targetState < 256) {
                    helpText = getScoreText(targetState);
                }
            }
            // 10-pixel margins each side of the 128-pixel screen, matching the x of 10 in
            // paintMenu.
            int textWidth = 128 - 20;
            int h = 108 - getFontHeight(256) - (23 + getFontHeight(256));
            wrapText(256, helpText, textWidth, h);
            selectedItem = 0;
            visibleCount = 1;
        } else if (mode == 2) {
            leaveState(idx);
        }
    }

    /**
     * Saves each level's row in itemTotals for popMenu; stackDepth -1 means empty, and counters
     * must cover the deepest nesting.
     */
    public static void pushMenu(int index) {
        if (stackDepth >= 0) {
            itemTotals[stackDepth] = selectedRow;
        }
        stackDepth++;
        counters[stackDepth] = index;
        selectedRow = 0;
        loadMenuLevel();
    }

    /**
     * Requires stackDepth of at least 1.
     */
    public static void popMenu() {
        stackDepth--;
        selectedRow = itemTotals[stackDepth];
        loadMenuLevel();
    }

    public static int indexOfChild(int parent, int child) {
        int[] arr = levelData[parent];
        for (int i = 2; i < arr.length; i++) {
            if (arr[i] != child) continue;
            return i - 2;
        }
        return -1;
    }

    /**
     * Shifts children from ref's slot right by one and puts child before it; the last slot is
     * overwritten, so it must be -1 padding, and ref must be present.
     */
    public static void insertChild(int parent, int child, int ref) {
        int pos = indexOfChild(parent, ref);
        int[] arr = levelData[parent];
        int k = arr.length - 2;
        while (k >= pos + 2) {
            arr[k + 1] = arr[k];
            k--;
        }
        arr[pos + 2] = child;
    }

    /**
     * Net effect replaces ref with child: after the insert ref sits one slot later and is removed
     * there.
     */
    public static void addChild(int parent, int child, int ref) {
        insertChild(parent, child, ref);
        removeChild(parent, ref);
    }

    public static void removeChild(int parent, int child) {
        int pos = indexOfChild(parent, child);
        int[] arr = levelData[parent];
        for (int i = 2 + pos; i < arr.length - 1; i++) {
            arr[i] = arr[i + 1];
        }
        arr[arr.length - 1] = -1;
    }

    public static void setItem(int index, int val, int state, int textIdx) {
        itemTable[index * 3] = val;
        itemTable[index * 3 + 1] = state;
        itemTable[index * 3 + 2] = textIdx;
    }

    public static void setMenuItems(int index, int[] items) {
        levelData[index] = items;
    }

    /**
     * Record [id, type, title, ...]; type 0 adds [count, spare, count child ids] and gets spare -1
     * slots for insertChild, type 1 adds one value. Returns ints consumed: 5 + count, 4, or 3.
     */
    public static int parseMenuEntry(int[] data, int offset) {
        int id = data[offset];
        int type = data[offset + 1];
        int len = 2;
        int inner = 0;
        if (type == 0) {
            inner = data[offset + 3];
            len += inner + data[offset + 4];
        } else if (type == 1) {
            len++;
        }
        int[] entry = new int[len];
        entry[0] = type;
        entry[1] = data[offset + 2];
        if (type == 0) {
            for (int k = 2; k < len; k++) {
                if (k - 2 < inner) {
                    // Children start at offset + 5, since k starts at 2.
                    entry[k] = data[offset + 3 + k];
                } else {
                    entry[k] = -1;
                }
            }
        } else if (type == 1) {
            entry[2] = data[offset + 3];
        }
        setMenuItems(id, entry);
        if (type == 0) return inner + 5;
        return len + 1;
    }

    public static void parseMenuData(int[] data) {
        int offset = 0;
        int len;
        for (; offset < data.length; offset += len) {
            len = parseMenuEntry(data, offset);
        }
    }

    /**
     * Records of four ints: item index, packed value, state, label index.
     */
    public static void loadItemTable(int[] data) {
        for (int i = 0; i < data.length; i += 4) {
            setItem(data[i], data[i + 1], data[i + 2], data[i + 3]);
        }
    }

    /**
     * Same text paintMenu draws for the selected row, including a toggle's on/off suffix.
     */
    public static int measureCurrentLabel(int maxWidth) {
        int idx = statusSlots[selectedRow];
        int packed = idx * 3;
        StringBuffer sb = new StringBuffer(labels[itemTable[packed + 2]]);
        int val = itemTable[packed];
        int type = val & 0xFFFF;
        if (type == 4) {
            sb.append(" : ");
            int targetState = val >> 16;
            if (itemChecked[targetState] != 0) {
                sb.append(labels[32]);
            } else {
                sb.append(labels[33]);
            }
            return textWidth(maxWidth, sb.toString());
        }
        return textWidth(maxWidth, sb.toString());
    }

    // Splits text into lines; '\u0014', '\u0016' and '\u0015' switch the anchor to left, centre
    // and right, and '\u0015' inside a left-anchored line splits it into two columns.
    public static void wrapText(int font, String text, int lineWidth, int height) {
        int i = 0;
        int lineStart = -1;
        int wordStart = -1;
        int flag = 17;
        // Clears 100 slots, so lineTexts and altTexts need at least 100 entries; lineCount is not
        // bounded by that size.
        for (int k = 0; k < 100; k++) {
            lineTexts[k] = null;
            altTexts[k] = null;
        }
        System.gc();
        // lastAction keeps the wrap width for the centre and right alignment in drawTextList.
        lastAction = lineWidth;
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        int pendingFlag = 0;
        String pairLeft = null;
        int pairSplit = -1;
        int charInLine = 0;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean flush = false;
            boolean reverse = false;
            int lineEnd = i;
            int nextFlag = -1;
            if (c == '\n') {
                flush = true;
            } else if (c == '\u0014') {
                flush = true;
                nextFlag = 20;
            } else if (c == '\u0016') {
                flush = true;
                nextFlag = 17;
            } else if (c == '\u0015') {
                // Inside a left-anchored line this marks the column split: the left part is saved
                // and the marker counts as a space.
                if (flag == 20) {
                    pendingFlag = 1;
                    pairLeft = text.substring(lineStart + 1, i);
                    pairSplit = i;
                    c = ' ';
                } else {
                    flush = true;
                    nextFlag = 24;
                }
            } else {
                charInLine = 1;
            }
            // An anchor code before any visible character only switches the anchor and skips the
            // code; no empty line is emitted.
            if (charInLine == 0 && nextFlag != -1) {
                flag = nextFlag;
                flush = false;
                nextFlag = -1;
                lineStart++;
            } else if (!flush && textWidth(font, text.substring(lineStart + 1, i)) >= lineWidth) {
                flush = true;
                // A pending two-column line that overflows breaks at its split, and the rest
                // continues right-anchored.
                if (pendingFlag != 0) {
                    pendingFlag = 0;
                    lineEnd = pairSplit;
                    nextFlag = 24;
                } else if (wordStart != -1) {
                    lineEnd = wordStart;
                } else {
                    lineEnd = i - 1;
                    reverse = true;
                }
            }
            if (c == ' ') {
                wordStart = i;
            }
            if (!flush && i == text.length() - 1) {
                flush = true;
                lineEnd = text.length();
            }
            if (flush) {
                if (pendingFlag != 0) {
                    lineTexts[lineCount] = pairLeft;
                    altTexts[lineCount] = text.substring(pairSplit + 1, lineEnd);
                    lineFlags[lineCount] = -65535;
                    pendingFlag = 0;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineFlags[lineCount] = flag;
                }
                lineStart = lineEnd;
                // The loop's i++ steps past lineEnd, so scanning resumes at the first character of
                // the next line.
                i = lineEnd;
                if (reverse) {
                    lineStart--;
                }
                lineCount++;
                wordStart = -1;
                charInLine = 0;
                if (nextFlag != -1) {
                    flag = nextFlag;
                }
            }
        }
        pageCount = 0;
        int pc = 0;
        // lineCount / linesPerPage rounded up: 11 lines at 5 per page give 3.
        while (pc * linesPerPage < lineCount) {
            pc++;
        }
        pageCount = pc;
        // Last valid first line for scrolling; negative when all lines fit on one page.
        maxItems = lineCount - linesPerPage;
        System.gc();
    }

    public static void drawTextList(Graphics g, int font, int x, int y, int firstLine) {
        int anchor = 20;
        for (int line = firstLine; line < firstLine + linesPerPage && line < lineCount; line++) {
            // firstLine is negative when the text is shorter than a page, since maxItems is then
            // below zero and menuKeyPressed clamps selectedItem to it; such lines are skipped
            // without advancing y.
            if (line < 0 || line >= lineTexts.length) continue;
            boolean specialSwap = false;
            int flag = lineFlags[line];
            int drawX = x;
            // Two-column line: the left text is anchored at x, the right text right-anchored at x
            // + lastAction.
            if (flag == -65535) {
                flag = 20;
                specialSwap = true;
            }
            // The HCENTER (1) and RIGHT (8) anchor bits move x to the middle or right edge of the
            // wrapped width.
            if ((flag & 1) != 0) {
                drawX = x + (lastAction >> 1);
            }
            if ((flag & 8) != 0) {
                drawX = x + lastAction;
            }
            drawTextWithFont(g, font, lineTexts[line], drawX, y, flag);
            if (specialSwap) {
                drawTextWithFont(g, font, altTexts[line], drawX + lastAction, y, 24);
            }
            y += getFontHeight(font);
        }
    }

}

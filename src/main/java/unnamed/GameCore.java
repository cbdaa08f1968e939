/*
 * Runs a match-3 mode on an 8 by 8 grid of 24-pixel cells centred on the screen. update turns keys
 * and touches into cursor moves, selections and adjacent swaps, and counts down the level clock.
 * render draws the scene and, through drawBoard, also advances the clearing sequence, so that
 * sequence moves only as frames are painted. A swap stays only if it forms a line of three or
 * more; the marked gems then flash, fall away and are refilled step by step, and the board is
 * rescanned for chained lines scored with a growing multiplier. The clock running out leads to
 * state 2, a settled board with no hinted cells left leads to state 3, and nextLevel deals the
 * next row of the levels table. All state is static and shared with other screens; saveGame and
 * loadGame keep it in record 1 of a record store, in the order listed below the fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class GameCore
{
    /**
     * Raised from score when a level is entered and when time runs out, and stored with the rest
     * of the save record.
     */
    public static int highScore = 0;
    private static int score = 0;
    /**
     * Counts calls to startNewGame, including those loadGame makes when no save is flagged or the
     * store cannot be opened.
     */
    public static int gamesStarted = 0;
    /**
     * Both must hold the unit sheet's data before loadAssets builds gemSprites from them;
     * drawBackground also reads spriteData[0][2] as the step between bottom border pieces.
     */
    public static short[][] spriteData = null;
    public static short[][][] spriteSequences = null;
    /**
     * Indexed by levelIndex. hints is how many cells generateBoard marks as hinted, time is in
     * seconds and becomes milliseconds in nextLevel, and values is the number of gem types, used
     * as the random modulus. Row {12, 480, 6}, for example, gives 12 hinted cells, 480000 ms and
     * gem types 0 to 5. Every row has at least 5 values, which randomGemExcluding needs so that
     * some type outside its two exclusions always exists.
     */
    public static final int[][] levels =
    {
        {5, 300, 5},
        {8, 480, 5},
        {5, 300, 6},
        {8, 420, 6},
        {12, 480, 6},
        {12, 480, 7},
        {16, 600, 7},
        {16, 600, 8},
        {20, 720, 8},
        {30, 900, 7},
        {30, 660, 8},
        {30, 600, 8},
        {30, 420, 8},
        {30, 300, 8},
        {20, 180, 7}
    }; // { hints, time, values }, ...
    public static int levelIndex = 0;
    /**
     * Milliseconds left in the current level; update lowers it in steps and clamps it to 0 when
     * time runs out.
     */
    public static long timeLeft = 0;
    private static MediaItem timeLabel = null;
    /**
     * Set once, from the width of the first label built, and kept afterwards so the clock text
     * does not shift sideways.
     */
    private static short timeLabelX = 0;
    /**
     * Frame time of the last clock step; resetting it on resume and on level start keeps time
     * spent elsewhere off the clock.
     */
    private static long lastTickTime = 0;
    public static Sprite gemSprites;
    /**
     * Addressed as board[row][column]. -1 is an empty cell, the low four bits hold the gem type,
     * and bit 0x10 marks a gem that belongs to a completed line and is waiting to be removed.
     */
    public static byte[][] board = null;
    /**
     * True for cells the player still has to clear; each one removed lowers hintsLeft, and the
     * level is won once that count is 0 and the board has settled.
     */
    public static boolean[][] hinted = null;
    public static int hintsLeft = 0;
    public static Random random;
    /**
     * 1 is play, 2 is the time-up panel and 3 is the level-cleared panel; update and render both
     * switch on it.
     */
    public static byte state = 1;
    /**
     * These three hold the frame time at which a clearing phase began, or -1 while it is idle.
     * drawBoard goes from the flash phase (matchTime) after 500 ms to the fall phase
     * (cascadeTime), after another 500 ms to the refill phase (refillTime), and refill repeats
     * every 150 ms until nothing moves.
     */
    public static long matchTime = -1;
    public static long cascadeTime = -1;
    public static long refillTime = -1;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * -1 in both means no gem is selected.
     */
    public static int selectedX = -1;
    public static int selectedY = -1;
    /**
     * Multiplies the points of every gem in a line; a successful swap resets it to 1 and each
     * successful clearMatches adds 1 afterwards, so chained lines score more.
     */
    public static int comboMultiplier = 0;
    /**
     * Frame time of the last blink toggle of the selected gem; blinkOn flips only after more than
     * 200 ms.
     */
    public static long blinkTime = -1;
    public static boolean blinkOn = false;
    /**
     * Up to ten rising score popups live in these parallel arrays; popupCount of them are active,
     * and they are kept packed at the front.
     */
    private static int popupCount = 0;
    private static int[] popupScores = null;
    private static int[] popupX = null;
    private static int[] popupY = null;
    private static int[] popupAge = null;
    /**
     * Frame time of the last popup movement step, taken only after more than 50 ms.
     */
    private static long popupTime = 0;
    private static MediaItem scoreLabel = null;
    /**
     * Red part of the cursor colour; it moves by pulseStep on each cursor draw and bounces between
     * 0 and 255.
     */
    private static short pulseValue = 0;
    private static short pulseStep = 15;
    /**
     * Only the length of this table is read, to wrap shineIndex in drawBoard.
     */
    public static final byte[] shineFrames = { 16, 17, 18, 17 };
    /**
     * Pool of rising background particles. drawBackground adds one per frame while particleCount +
     * 1 is below 75, so at most 74 slots are used, and finished particles are recycled rather than
     * removed.
     */
    private static short[] particleX = new short[75];
    private static short[] particleY = new short[75];
    private static byte[] particleSpeed = new byte[75];
    private static short particleCount = 0;
    /**
     * flickerOn flips on most board draws and gates the flash overlay on marked gems; shakeOffset
     * is how far marked gems have dropped during the fall phase.
     */
    public static boolean flickerOn = false;
    public static int shakeOffset = 0;
    public static byte shineIndex = 0;
    /**
     * Starting age for the next popup, cycling 0 to 3 so neighbouring popups rise at staggered
     * speeds.
     */
    private static int popupCycle = 0;

    // rms-fields:
    //  byte   = levelIndex
    //  int    = score
    //  int    = highScore
    //  long   = timeLeft
    //  int    = cursorX
    //  int    = cursorY
    //  int    = hintsLeft
    //  per cell: byte = board, bool = hinted

    public GameCore()
    {
        // The static state is allocated per instance, so a GameCore must be built before
        // loadAssets, startNewGame or resumeGame write the popup arrays and the board.
        random = new Random();
        popupScores = new int[10];
        popupX = new int[10];
        popupY = new int[10];
        popupAge = new int[10];
        board = new byte[8][8];
        hinted = new boolean[8][8];
    }

    /**
     * Needs spriteData and spriteSequences filled beforehand. gemSprites is shared by the board,
     * HUD, particles and border, and each of them sets frame and position before painting. All
     * popup slots are cleared, as nextLevel also does, so nothing from an earlier session is
     * drawn.
     */
    public static void loadAssets()
    {
        gemSprites = new Sprite(ImageCache.getCachedImage("bejeweled_units"), spriteData, spriteSequences);

        for (int i = popupScores.length; --i >= 0;)
        {
            popupScores[i] = 0;
            popupX[i] = 0;
            popupY[i] = 0;
            popupAge[i] = 0;
        }

        popupCount = 0;
    }

    /**
     * scoreLabel is rebuilt here because drawHud draws it without a null check.
     */
    public static void startNewGame()
    {
        gamesStarted++;
        score = 0;
        scoreLabel = new MediaItem(score + "");
        // Starting one below the first row lets nextLevel advance to level 0 and run its full
        // setup of board, clock and save.
        levelIndex = -1;
        nextLevel();
    }

    /**
     * loadGame either restores the saved fields or falls through to startNewGame. The tick base is
     * restarted so the time away is not deducted, and a time label left from earlier is reused
     * until the next clock step rebuilds it.
     */
    public static void resumeGame()
    {
        loadGame();
        scoreLabel = new MediaItem(score + "");
        lastTickTime = Midlet.frameStart;

        if (timeLabel == null)
            updateTimeLabel();

        state = 1;
        GameEngine.needsRepaint = true;
    }

    /**
     * The high score is banked on entering each level, so points from the level just finished
     * count before the save below. When levels has another row, the next level is set up;
     * otherwise the last level is cleared and control leaves for the end screens.
     */
    private static void nextLevel()
    {
        if (score > highScore)
            highScore = score;

        if (levelIndex + 1 < levels.length)
        {
            levelIndex++;
            // generateBoard reads levels[levelIndex], so levelIndex must be advanced first.
            generateBoard();
            cursorY = 0;
            cursorX = 0;
            selectedY = -1;
            selectedX = -1;

            for (int i = popupScores.length; --i >= 0;)
            {
                popupScores[i] = 0;
                popupX[i] = 0;
                popupY[i] = 0;
                popupAge[i] = 0;
            }

            popupCount = 0;
            // Seconds to milliseconds: row {5, 300, 5} gives 300000 ms, shown as 05:00.
            timeLeft = levels[levelIndex][1] * 1000;
            lastTickTime = Midlet.frameStart;
            updateTimeLabel();
            // Saving after setup means a later resume starts this level with its fresh board and
            // full clock.
            saveGame();

            // Switches screen before state is set back to 1 and before needsRepaint is set.
            if (levelIndex == 1 && GameEngine.isEnabled)
            {
                ImageCache.cacheIndex = 0;
                Game.changeState((byte)14);
                return;
            }

            GameEngine.needsRepaint = true;
            state = 1;
        }
        else
        {
            Game.addEvent((short)18);
            // Flag 6 makes event 174 fire only the first time the last level is cleared.
            if (!GameController.getFlag(6))
            {
                GameController.setFlag(6, true);
                Game.addEvent((short)174);
            }
            // saveGame sets match3Saved to true on success, so clearing the flag has to come after
            // it; with the flag false, the next resume starts a new game instead of loading this
            // finished one.
            saveGame();
            GameEngine.match3Saved = false;
            // The screen found as object 6 gets its first menu row disabled and focus on row 1
            // before the switch to state 6.
            PlaceableObject hiscoreMenu = Game.findObject((byte)6);
            hiscoreMenu.menu.setEnabled(0, false);
            hiscoreMenu.menu.focusRow(1);
            ImageCache.cacheIndex = 0;
            Game.changeState((byte)6);
        }
    }

    /**
     * Only state 1 reads movement and fire; states 2 and 3 wait for back.
     */
    public final void update()
    {
        switch (state)
        {
            case 1:
                if (Config.touchEnabled)
                {
                    // A touch counts when pointerMode is 2, and pointerMode is reset to 0
                    // afterwards so the same touch is handled once.
                    if (KeyState.pointerMode == 2)
                    {
                        // The 24 by 24 corner at the bottom right, where drawHud paints frame 15,
                        // acts as back.
                        if (KeyState.pointerX > Config.screenWidth - 24 && KeyState.pointerX < Config.screenWidth && KeyState.pointerY > Config.screenHeight - 24 && KeyState.pointerY < Config.screenHeight)
                        {
                            KeyState.back = true;
                        }
                        else
                        {
                            int selectedScale = 0;
                            // Subtraction binds tighter than the shift, so this centres the
                            // 192-pixel grid: on a 240-pixel-wide screen, (240 - 192) >> 1 gives
                            // boardX 24.
                            int boardX = (Config.screenWidth - 24 * 8 >> 1);
                            int boardY = (Config.screenHeight - 24 * 8 >> 1);
                            // Integer division truncates toward zero, so a touch up to 23 pixels
                            // left of or above the board would still give 0; the explicit >=
                            // checks below reject those touches.
                            int x = (KeyState.pointerX - boardX) / 24;
                            int y = (KeyState.pointerY - boardY) / 24;

                            if (KeyState.pointerX >= boardX && x < 8 && KeyState.pointerY >= boardY && y < 8)
                            {
                                cursorX = x;
                                cursorY = y;
                                // A touch on a cell moves the cursor there and then acts as the
                                // fire key in this same update.
                                KeyState.fire = true;
                            }
                        }

                        KeyState.pointerMode = 0;
                    }
                }

                // The else-if chain handles one key per update, and each flag is cleared so one
                // press moves the cursor once.
                if (KeyState.left)
                {
                    KeyState.left = false;

                    if (cursorX - 1 >= 0)
                        cursorX--;
                }
                else if (KeyState.right)
                {
                    KeyState.right = false;

                    if (cursorX + 1 < 8)
                        cursorX++;
                }
                else if (KeyState.up)
                {
                    KeyState.up = false;

                    if (cursorY - 1 >= 0)
                        cursorY--;
                }
                else if (KeyState.down)
                {
                    KeyState.down = false;

                    if (cursorY + 1 < 8)
                        cursorY++;
                }
                else if (KeyState.fire)
                {
                    KeyState.fire = false;

                    if (selectedX == cursorX && selectedY == cursorY)
                    {
                        selectedY = -1;
                        selectedX = -1;
                    }
                    else if (Math.abs(selectedX - cursorX) + Math.abs(selectedY - cursorY) > 1 || (selectedX == -1 && selectedY == -1))
                    {
                        // Reached when nothing is selected or the cursor is not a direct neighbour
                        // (Manhattan distance above 1), so a diagonal pick just moves the
                        // selection.
                        selectedX = cursorX;
                        selectedY = cursorY;
                    }
                    else
                    {
                        // The swap is made first so the scan sees the new layout; the same call
                        // undoes it when no line forms.
                        swapGems(cursorX, cursorY, selectedX, selectedY);

                        // hasMatches treats marked gems as gaps, so lines still waiting to clear
                        // do not make an unrelated swap count.
                        if (hasMatches())
                        {
                            Midlet.vibrate(200);
                            // clearMatches scores this first line at multiplier 1 and then raises
                            // it to 2 for any chain that follows the refill.
                            comboMultiplier = 1;
                            selectedY = -1;
                            selectedX = -1;
                            clearMatches();
                        }
                        else
                            swapGems(cursorX, cursorY, selectedX, selectedY);
                    }
                }
                else if (KeyState.back)
                {
                    // Back saves and goes to screen 6 with match3Saved as saveGame left it, so
                    // this game can be resumed.
                    KeyState.reset();
                    saveGame();
                    ImageCache.cacheIndex = 0;
                    Game.changeState((byte)6);
                }

                updatePopups();

                // The clock steps only after more than a second and then subtracts the real
                // elapsed time, for example 1040 ms, so nothing is lost between steps.
                long tickDelta = Midlet.frameStart - lastTickTime;

                if (tickDelta > 1000)
                {
                    timeLeft -= tickDelta;

                    // The test is strictly below zero, so exactly 0 ms left keeps play going until
                    // the next step; lastTickTime is not advanced once time is up.
                    if (timeLeft < 0)
                    {
                        timeLeft = 0;
                        GameEngine.soundPlayer.play(17, 1);
                        state = 2;
                    }
                    else
                    {
                        lastTickTime = Midlet.frameStart;
                        updateTimeLabel();
                    }

                    GameEngine.needsRepaint = true;
                }

                break;

            case 2:
                if (KeyState.back)
                {
                    KeyState.reset();

                    // Time-up banks the high score, saves, then clears match3Saved so this lost
                    // game is not resumed.
                    if (score > highScore)
                        highScore = score;

                    saveGame();
                    ImageCache.cacheIndex = 0;
                    GameEngine.match3Saved = false;
                    Game.changeState((byte)6);
                }
                break;

            case 3:
                if (KeyState.back)
                {
                    KeyState.reset();
                    // nextLevel either deals the next board and returns to state 1, or after the
                    // last level leaves for the end screens.
                    nextLevel();
                }
                break;
        }
    }

    /**
     * The background and its particles are drawn in every state, and the board and HUD are drawn
     * under the state 2 and 3 panels so the final board stays visible.
     */
    public final void render(Graphics g)
    {
        drawBackground(g);

        switch (state)
        {
            case 1:
                // drawBoard also advances the clearing phases, so in each state the board keeps
                // settling while it is painted.
                drawBoard(g);
                drawPopups(g);
                drawHud(g);
                break;

            case 2:
            {
                drawBoard(g);
                drawPopups(g);
                drawHud(g);
                // Centres a panel three text lines high in the space between GameEngine.menuY and
                // the footer; the message sits one line step into it.
                short y = (short)(Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineStep * 3 >> 1);
                GameEngine.drawPanel(g, y, -1);
                GameEngine.texts[245].drawCentered(g, -199, GameEngine.menuY + y + MediaItem.lineStep);
                GameEngine.drawSoftKeys(g, -1, 13);
                break;
            }

            case 3:
            {
                drawBoard(g);
                drawPopups(g);
                drawHud(g);
                short y = (short)(Config.screenHeight - GameEngine.menuY - GameEngine.footerHeight - MediaItem.lineStep * 3 >> 1);
                GameEngine.drawPanel(g, y, -1);
                GameEngine.texts[243].drawCentered(g, -199, GameEngine.menuY + y + MediaItem.lineStep);
                GameEngine.drawSoftKeys(g, -1, 13);
                break;
            }
        }
    }

    /**
     * Frame 8's size is used as the tile size for all three top rows, so frames 9 and 10 are
     * stepped by frame 8's width.
     */
    private static void drawBackground(Graphics g)
    {
        GameEngine.spriteSheet.setFrame(8);
        GameEngine.spriteSheet.transform = 0;
        GameEngine.spriteSheet.frameWidth = GameEngine.spriteSheet.getFrameWidth(8);
        GameEngine.spriteSheet.frameHeight = GameEngine.spriteSheet.getFrameHeight(8);

        // Ceiling division: a 240-pixel screen with 64-pixel tiles gives 3, plus 1 for the
        // remainder, so 4 tiles.
        byte num = (byte)(Config.screenWidth / GameEngine.spriteSheet.frameWidth);

        if (Config.screenWidth % GameEngine.spriteSheet.frameWidth != 0)
            num++;

        for (byte i = 0; i < num; i++)
        {
            GameEngine.spriteSheet.setFrame(8);
            GameEngine.spriteSheet.setPosition((short)(GameEngine.spriteSheet.frameWidth*i), GameEngine.spriteSheet.frameHeight);
            GameEngine.spriteSheet.paint(g);

            GameEngine.spriteSheet.setFrame(9);
            GameEngine.spriteSheet.setPosition((short)(GameEngine.spriteSheet.frameWidth*i), (short)(GameEngine.spriteSheet.frameHeight*2));
            GameEngine.spriteSheet.paint(g);

            GameEngine.spriteSheet.setFrame(10);
            GameEngine.spriteSheet.setPosition((short)(GameEngine.spriteSheet.frameWidth*i), (short)(GameEngine.spriteSheet.frameHeight*3));
            GameEngine.spriteSheet.paint(g);
        }

        // Everything below the third tile row is filled with flat colour.
        g.setColor(0x2167AF);
        g.fillRect(0, GameEngine.spriteSheet.frameHeight*3, Config.screenWidth, Config.screenHeight - GameEngine.spriteSheet.frameHeight*3);

        byte frameNum = 14;
        // Thirds of the screen height choose the particle frame: 14 in the lowest third, 13 in the
        // middle and 12 in the top.
        int y1 = Config.screenHeight / 3;
        int y2 = (Config.screenHeight / 3) * 2;

        // One particle is spawned at the bottom per frame until the pool fills; its speed is 1 to
        // 3 pixels per frame.
        if (particleCount + 1 < particleX.length)
        {
            particleX[particleCount] = (short)(random.nextInt() % Config.screenWidth);
            particleY[particleCount] = Config.screenHeight;
            particleSpeed[particleCount] = (byte)(Math.abs(random.nextInt() % 3) + 1);
            particleCount++;
        }

        for (int i = particleCount; --i >= 0;)
        {
            // random.nextInt() % 2 is -1, 0 or 1, so a particle drifts sideways by at most one
            // pixel per frame.
            particleX[i] += (short)(random.nextInt() % 2);
            particleY[i] -= particleSpeed[i];
            frameNum = 14;

            if (particleY[i] < y1)
            {
                frameNum = 12;

                // In the top third, slow particles are sped up to 2 pixels per frame.
                if (particleSpeed[i] < 2)
                    particleSpeed[i] = 2;
            }
            else if (particleY[i] < y2)
                frameNum = 13;

            gemSprites.setPosition(particleX[i], particleY[i]);
            gemSprites.setFrame(frameNum);
            gemSprites.paint(g);

            // A particle that reaches the top is recycled at the bottom with a new speed, so
            // particleCount never falls.
            if (particleY[i] <= 0)
            {
                particleX[i] = (short)(Midlet.frameStart % Config.screenWidth);
                particleY[i] = Config.screenHeight;
                particleSpeed[i] = (byte)(Math.abs(random.nextInt() % 3) + 1);
            }
        }

        // Border along the bottom edge, built from a repeating run of frame 0, frame 1, a mirrored
        // frame 1 and frame 0 again, each placed relative to step f; every placement checks the
        // screen width so the loop stops once a piece starts past the right edge.
        short f = spriteData[0][2];
        short x = 0;
        short xf = 0;

        do
        {
            gemSprites.transform = 0;
            gemSprites.setPosition(x, Config.screenHeight);
            gemSprites.setFrame(0);
            gemSprites.paint(g);

            if (x >= Config.screenWidth)
                break;

            gemSprites.setPosition((short)(x + f), Config.screenHeight);
            gemSprites.setFrame(1);
            gemSprites.paint(g);

            xf = (short)(x + f);

            if (xf >= Config.screenWidth)
                break;

            // mirrored copy of the edge piece
            gemSprites.transform = 2;
            // The mirrored piece is placed 2f past the previous piece rather than f.
            gemSprites.setPosition((short)(xf + (f << 1)), Config.screenHeight);
            gemSprites.setFrame(1);
            gemSprites.paint(g);

            x = (short)(xf + (f << 1));

            if (x >= Config.screenWidth)
                break;

            gemSprites.setPosition((short)(x + f), Config.screenHeight);
            gemSprites.setFrame(0);
            gemSprites.paint(g);
            x += f;
        }
        while (x < Config.screenWidth);

        // gemSprites is shared, so its transform goes back to normal before the board draws with
        // it.
        gemSprites.transform = 0;
    }

    /**
     * Uses the same origin formula as the touch mapping in update; the two must stay in step or
     * touches land on the wrong cells.
     */
    private static void drawBoard(Graphics g)
    {
        int boardX = (Config.screenWidth - 24 * 8 >> 1);
        int boardY = (Config.screenHeight - 24 * 8 >> 1);

        for (byte y = 8; --y >= 0;)
        {
            short y2 = (short)(boardY + y*24);

            for (byte x = 8; --x >= 0;)
            {
                byte gemValue = board[y][x];

                // Cells emptied by removeMarked draw nothing until dropGems fills them.
                if (gemValue == -1)
                    continue;

                short x2 = (short)(boardX + x*24);

                // During the fall phase marked gems are drawn shakeOffset pixels lower, so they
                // slide off the board while the rest stays put.
                if (cascadeTime != -1 && (gemValue & 0x10) != 0)
                    gemSprites.setPosition(x2, (short)(y2 + shakeOffset));
                else
                    gemSprites.setPosition(x2, y2);

                // The cell background is frame 3 on hinted cells and frame 2 otherwise; the gem is
                // drawn on top as frame 4 plus its type, so types 0 to 7 use frames 4 to 11.
                if (hinted[y][x])
                    gemSprites.setFrame(3);
                else
                    gemSprites.setFrame(2);

                gemSprites.paint(g);
                int gemType = (gemValue & 0x0F);
                gemSprites.setFrame(4 + gemType);

                // The selected gem shows only while blinkOn is true, and its blink timer advances
                // only while a gem is selected.
                if (selectedX == x && selectedY == y)
                {
                    if (blinkOn)
                        gemSprites.paint(g);

                    if (Midlet.frameStart - blinkTime > 200)
                    {
                        blinkTime = Midlet.frameStart;
                        blinkOn = !blinkOn;
                    }
                }
                else
                    gemSprites.paint(g);

                // In the flash phase marked gems get the frame 16 overlay on alternate draws, as
                // flickerOn flips.
                if (matchTime != -1 && (gemValue & 0x10) != 0 && flickerOn)
                {
                    gemSprites.setFrame(16);
                    gemSprites.paint(g);
                    shineIndex++;

                    if (shineIndex >= shineFrames.length)
                        shineIndex = 0;
                }

                if (cursorX == x && cursorY == y)
                {
                    // The cursor fades from cyan to red and back: red rises by 15 per draw from 0
                    // to 255, then 270 exceeds 255, the step turns to -15 and the value returns to
                    // 255 before it falls.
                    g.setColor(pulseValue, 255 - pulseValue, 255 - pulseValue);
                    pulseValue += pulseStep;

                    if (pulseValue > 255 || pulseValue < 0)
                    {
                        pulseStep *= -1;
                        pulseValue += pulseStep;
                    }

                    // Two nested outlines, 24 and 22 pixels across, give a two-pixel cursor border
                    // inside the cell.
                    g.drawRect(x2, y2, 23, 23);
                    g.drawRect(x2 + 1, y2 + 1, 21, 21);
                }
            }
        }

        // Runs once per board draw: after more than 500 ms of flashing the fall starts with a
        // sound; otherwise flickerOn flips on each draw.
        if (matchTime != -1 && Midlet.frameStart - matchTime > 500)
        {
            matchTime = -1;
            cascadeTime = Midlet.frameStart;
            GameEngine.soundPlayer.play(12, 1);
        }
        else
            flickerOn = !flickerOn;

        // After more than 500 ms of falling the marked gems are removed and the first drop step is
        // taken. Before that, shakeOffset grows with elapsed time up to the screen height, for
        // example 160 pixels after 250 ms on a 320-pixel-high screen; it is used only while
        // cascadeTime is set.
        if (cascadeTime != -1 && Midlet.frameStart - cascadeTime > 500)
        {
            cascadeTime = -1;
            removeMarked();

            if (dropGems())
                refillTime = Midlet.frameStart;
        }
        else
            shakeOffset = (int)(Config.screenHeight * (Midlet.frameStart - cascadeTime) / 500);

        // Each refill step, more than 150 ms after the last, moves gems down by one gap per
        // column; once a step moves nothing the board has settled and is rescanned for chained
        // lines.
        if (refillTime != -1 && Midlet.frameStart - refillTime > 150)
        {
            if (dropGems())
                refillTime = Midlet.frameStart;
            else
            {
                refillTime = -1;

                // With no new line and no hinted cells left the level is won, and the return skips
                // the reshuffle. If clearMatches did find a line, a new flash phase has begun and
                // the chain continues.
                if (!clearMatches() && hintsLeft == 0)
                {
                    KeyState.reset();
                    GameEngine.soundPlayer.play(16, 1);
                    state = 3;
                    return;
                }

                // A settled board with no move is dealt again from scratch until one exists;
                // hinted flags stay on their cells.
                while (!hasPossibleMove())
                    fillRandomBoard();
            }
        }
    }

    /**
     * Popup positions are pixel offsets from the board origin, so they are added to it here; a
     * label is built for each popup on every draw.
     */
    private static void drawPopups(Graphics g)
    {
        if (popupCount > 0)
        {
            int boardX = (Config.screenWidth - 24 * 8 >> 1);
            int boardY = (Config.screenHeight - 24 * 8 >> 1);

            for (int i = popupCount; --i >= 0;)
            {
                MediaItem scoreItem = new MediaItem("+" + popupScores[i]);
                scoreItem.drawCentered(g, boardX + popupX[i], boardY + popupY[i]);
            }
        }
    }

    /**
     * Each step ages every popup by one and lifts it by its age in pixels, so a popup starting at
     * age 0 rises 1, 2 and 3 pixels, 6 in three steps.
     */
    private static void updatePopups()
    {
        if (popupCount > 0 && Midlet.frameStart - popupTime > 50)
        {
            popupTime = Midlet.frameStart;

            for (int i = 0; i < popupCount; i++)
            {
                popupAge[i]++;

                // A popup is dropped once it would pass two line heights above the board's top;
                // the last active popup is copied into its slot to keep the active ones packed.
                if (popupY[i] - popupAge[i] > -(MediaItem.lineHeight << 1))
                    popupY[i] -= popupAge[i];
                else
                {
                    popupScores[i] = popupScores[--popupCount];
                    popupX[i] = popupX[popupCount];
                    popupY[i] = popupY[popupCount];
                    popupAge[i] = popupAge[popupCount];
                }
            }

            GameEngine.needsRepaint = true;
        }
    }

    /**
     * Draws the clock text, a time bar that shrinks with timeLeft, the level badge and number, the
     * score, and frame 15 in the bottom-right corner that update treats as a back touch.
     */
    private static void drawHud(Graphics g)
    {
        if (timeLabel != null)
            timeLabel.drawCentered(g, timeLabelX, 0);

        // Bar length is the remaining fraction of a track from x 64 to screen width minus 64: a
        // 240-pixel screen gives a 112-pixel track, and 150000 of 300000 ms leaves 56 pixels.
        int bar = (int)(timeLeft * (Config.screenWidth - 128) / (levels[levelIndex][1] * 1000));
        gemSprites.setFrame(17);
        gemSprites.frameWidth = gemSprites.getFrameWidth(17);
        gemSprites.frameHeight = gemSprites.getFrameHeight(17);
        byte num = (byte)(bar / gemSprites.frameWidth);
        // The clip keeps tiles inside the track outline drawn below.
        g.setClip(63, MediaItem.lineStep + (MediaItem.lineStep >> 2) - 1, Config.screenWidth - 128 + 1, gemSprites.frameHeight + 1);

        for (byte i = 0; i < num; i++)
        {
            gemSprites.setPosition((short)(64 + i*gemSprites.frameWidth), (short)(MediaItem.lineStep + (MediaItem.lineStep >> 2)));
            gemSprites.paint(g);
        }

        // The partial tile is placed at the last full tile's spot shifted right by the remainder,
        // so it ends where the bar ends: with 10-pixel tiles and bar 56, five tiles start at 64 to
        // 104 and the extra one at 64 + 40 + 6 = 110; with a bar shorter than one tile the clip
        // hides what lies left of the track.
        if (bar % gemSprites.frameWidth != 0)
        {
            gemSprites.setPosition((short)(64 + (num - 1)*gemSprites.frameWidth + (bar - num*gemSprites.frameWidth)), (short)(MediaItem.lineStep + (MediaItem.lineStep >> 2)));
            gemSprites.paint(g);
        }

        // The clip is restored before the outlines and labels, which lie outside the track.
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(0x00175A);
        g.drawRect(63, MediaItem.lineStep + (MediaItem.lineStep >> 2) - 1, Config.screenWidth - 128 + 1, gemSprites.frameHeight + 1);
        g.setColor(0x3A6697);
        g.drawRect(62, MediaItem.lineStep + (MediaItem.lineStep >> 2) - 2, Config.screenWidth - 128 + 3, gemSprites.frameHeight + 3);

        gemSprites.setPosition((short)(Config.screenWidth - 64 + (gemSprites.getFrameWidth(18) >> 1) + 2), (short)(MediaItem.lineStep + (MediaItem.lineStep >> 2) + (gemSprites.getFrameHeight(17) >> 1)));
        gemSprites.setFrame(18);
        gemSprites.paint(g);
        // The level number is shown one-based.
        MediaItem levelLabel = new MediaItem((levelIndex + 1) + "");
        levelLabel.drawCentered(g, Config.screenWidth - 64 + (gemSprites.getFrameWidth(18) >> 1) - (levelLabel.width >> 1), MediaItem.lineStep - (MediaItem.lineStep >> 2) + (gemSprites.getFrameHeight(17) >> 1));
        scoreLabel.drawCentered(g, -199, MediaItem.lineStep + (MediaItem.lineStep >> 1) + (gemSprites.getFrameHeight(17) >> 1));
        gemSprites.setPosition(Config.screenWidth,Config.screenHeight);
        gemSprites.setFrame(15);
        gemSprites.paint(g);
    }

    /**
     * Moves every stored frame time by timeDiff so that a pause does not count as elapsed time.
     * timeLeft is a duration, not a frame time, so moving lastTickTime keeps the pause off the
     * clock; the clearing phases keep their idle -1.
     */
    public static void shiftTimers(long timeDiff)
    {
        lastTickTime += timeDiff;
        if (cascadeTime != -1) cascadeTime += timeDiff;
        if (matchTime != -1) matchTime += timeDiff;
        if (refillTime != -1) refillTime += timeDiff;
        // blinkTime and popupTime are shifted without a -1 check because they only feed "more than
        // N ms elapsed" tests.
        blinkTime += timeDiff;
        popupTime += timeDiff;
    }

    /**
     * Every cell is emptied and unhinted first, then boards are dealt until at least one
     * pair-based move exists. The same number of distinct random cells as hintsLeft are hinted;
     * draws that land on an already hinted cell are repeated, and since every row asks for at most
     * 30 of the 64 cells the loop ends.
     */
    private static void generateBoard()
    {
        for (byte y = 8; --y >= 0;)
            for (byte x = 8; --x >= 0;)
            {
                board[y][x] = -1;
                hinted[y][x] = false;
            }

        do
        {
            fillRandomBoard();
        }
        while (!hasPossibleMove());

        hintsLeft = levels[levelIndex][0];
        int hints = levels[levelIndex][0];

        while (hints > 0)
        {
            int y = Math.abs(random.nextInt() % 8);
            int x = Math.abs(random.nextInt() % 8);

            if (!hinted[y][x])
            {
                hinted[y][x] = true;
                hints--;
            }
        }
    }

    /**
     * Fills row by row, so the cells two above and two to the left are already set. Re-rolling
     * whenever a gem equals one of them rules out any line of three, since such a line needs a gem
     * equal to the one two back.
     */
    private static void fillRandomBoard()
    {
        byte c1 = -1;
        byte c2 = -1;
        byte maxGems = (byte)levels[levelIndex][2];

        for (byte y = 0; y < 8; y++)
            for (byte x = 0; x < 8; x++)
            {
                board[y][x] = (byte)Math.abs(random.nextInt() % maxGems);
                // c1 is reset for each cell so a stale value is not excluded in rows 0 and 1.
                c1 = -1;

                if (y > 1)
                {
                    c1 = board[y - 2][x];

                    if (board[y][x] == board[y - 2][x])
                        board[y][x] = randomGemExcluding(maxGems, c1, (byte)-1);
                }

                if (x > 1)
                {
                    c2 = board[y][x - 2];

                    // Excluding c1 again keeps the vertical rule while fixing the horizontal one.
                    if (board[y][x] == board[y][x - 2])
                        board[y][x] = randomGemExcluding(maxGems, c1, c2);
                }
            }
    }

    /**
     * Draws 0 to max - 1 until the value matches neither exclusion, and -1 as an exclusion rules
     * out nothing. With max 5 and exclusions 2 and 4, each draw succeeds three times in five.
     */
    private static byte randomGemExcluding(byte max, byte x, byte y)
    {
        byte newGem;

        while ((newGem = (byte)Math.abs(random.nextInt() % max)) == x || newGem == y)
        {
        }

        return newGem;
    }

    private static void swapGems(int x1, int y1, int x2, int y2)
    {
        byte tempGem = board[y1][x1];
        board[y1][x1] = board[y2][x2];
        board[y2][x2] = tempGem;
    }

    /**
     * One refill step. In each column, scanning up from the bottom, every empty cell met below row
     * y has rows 0 to y shifted down into it and a new random gem put in row 0; an empty top cell
     * is simply filled. A column with rows 5 and 6 empty takes two steps that return true and a
     * third that returns false, which tells drawBoard the board has settled.
     */
    private static boolean dropGems()
    {
        boolean tileMoved = false;
        byte maxGems = (byte)levels[levelIndex][2];

        for (byte x = 8; --x >= 0;)
            for (byte y = 7; --y >= 0;)
            {
                if (board[y + 1][x] == -1)
                {
                    for (byte i = (byte)(y + 1); --i >= 0;)
                        board[i + 1][x] = board[i][x];

                    board[0][x] = (byte)Math.abs(random.nextInt() % maxGems);
                    tileMoved = true;
                }
                else if (board[0][x] == -1)
                {
                    board[0][x] = (byte)Math.abs(random.nextInt() % maxGems);
                    tileMoved = true;
                }
            }

        return tileMoved;
    }

    /**
     * Marks and scores every line at the current multiplier, then starts the flash phase and
     * raises the multiplier for the next chain.
     */
    private static boolean clearMatches()
    {
        boolean matched = markMatches(true);

        if (matched)
        {
            comboMultiplier++;
            matchTime = Midlet.frameStart;
            shakeOffset = 0;
            return true;
        }

        return false;
    }

    /**
     * Test-only scan: it marks nothing and stops at the first line found.
     */
    private static boolean hasMatches()
    {
        return markMatches(false);
    }

    private static boolean markMatches(boolean clear)
    {
        boolean hasMatches = false;

        // Two separate tests instead of || so the vertical pass still runs and marks its lines
        // after the horizontal pass has found one.
        if (scanLines(false, clear))
            hasMatches = true;

        if (scanLines(true, clear))
            hasMatches = true;

        return hasMatches;
    }

    /**
     * Run-length scan of each row, or each column when vertical: c is the current gem type, pos
     * where its run began and length its size. A run is closed when the type changes and again
     * after the last cell; a closed run of 3 or more is marked and scored, or in test mode ends
     * the scan with true.
     */
    private static boolean scanLines(boolean vertical, boolean clear)
    {
        boolean hasMatches = false;
        byte c = -1;
        byte length = 1;
        byte pos = -1;

        for (byte outer = 0; outer < 8; outer++)
        {
            length = 1;
            c = -1;
            pos = -1;

            for (byte inner = 0; inner < 8; inner++)
            {
                byte gemType = -1;

                if (vertical)
                    gemType = board[inner][outer];
                else
                    gemType = board[outer][inner];

                // In test mode marked gems count as gaps; in clear mode their type still counts,
                // so they join lines. Empty cells are -1, whose 0x10 bit is set, so they stay -1
                // either way.
                if (!clear && (gemType & 0x10) != 0)
                    gemType =  -1;

                if (gemType != -1)
                    gemType = (byte)(gemType & 0x0F);

                // length only grows for non-empty cells, so a stretch of empty cells never forms a
                // line.
                if (c != gemType)
                {
                    if (length >= 3 && pos != -1)
                    {
                        if (clear)
                        {
                            hasMatches = true;

                            // Each gem of a closed run gets bit 0x10 and length times the
                            // multiplier in points: a run of four at multiplier 1 gives four
                            // popups of +4, 16 points. A gem in both a row line and a column line
                            // is scored in both passes.
                            for (int i = pos; i < inner; i++)
                            {
                                if (vertical)
                                {
                                    board[i][outer] |= 0x10;
                                    // addScore takes the row first, so the vertical pass passes i
                                    // before outer.
                                    addScore(length*comboMultiplier, i, outer);
                                }
                                else
                                {
                                    board[outer][i] |= 0x10;
                                    addScore(length*comboMultiplier, outer, i);
                                }
                            }
                        }
                        else
                            return true;
                    }

                    length = 1;
                    pos = inner;
                    c = gemType;
                }
                else if (gemType != -1)
                    length++;
            }

            // Runs that reach the end of the line are closed here, from pos to the last cell.
            if (length >= 3 && pos != -1)
            {
                if (clear)
                {
                    hasMatches = true;

                    for (int i = pos; i < 8; i++)
                    {
                        if (vertical)
                        {
                            board[i][outer] |= 0x10;
                            addScore(length*comboMultiplier, i, outer);
                        }
                        else
                        {
                            board[outer][i] |= 0x10;
                            addScore(length*comboMultiplier, outer, i);
                        }
                    }
                }
                else
                    return true;
            }
        }

        return hasMatches;
    }

    /**
     * Turns every marked gem into an empty cell. -1 also has bit 0x10 set, so cells that are
     * already empty pass the test and stay -1.
     */
    private static void removeMarked()
    {
        for (byte y = 8; --y >= 0;)
            for (byte x = 8; --x >= 0;)
                if ((board[y][x] & 0x10) != 0)
                {
                    board[y][x] = -1;

                    if (hinted[y][x])
                    {
                        // Clearing a hinted cell uses up one hint and unmarks the cell, so the
                        // level-won check in drawBoard sees the count fall toward 0.
                        hintsLeft--;
                        hinted[y][x] = false;
                    }
                }
    }

    /**
     * Points are added for every gem even when all ten popup slots are full; only the popup is
     * skipped then.
     */
    private static void addScore(int amount, int y, int x)
    {
        score += amount;
        scoreLabel = new MediaItem(score + "");

        if (popupCount < popupScores.length)
        {
            popupScores[popupCount] = amount;
            // Stored as pixel offsets from the board origin: the cell at row 2, column 3 gives y
            // 48 and x 72.
            popupY[popupCount] = y * 24;
            popupX[popupCount] = x * 24;
            popupAge[popupCount] = popupCycle;
            popupCount++;
            popupCycle++;

            if (popupCycle > 3)
                popupCycle = 0;
        }
    }

    /**
     * Formats mm:ss with leading zeros: 125000 ms is 125 s, which gives 02:05.
     */
    private static void updateTimeLabel()
    {
        long secs = (timeLeft / 1000) % 60;
        long mins = (timeLeft / 1000) / 60;
        timeLabel = new MediaItem((mins < 10 ? ("0" + mins) : ("" + mins)) + (secs < 10 ? (":0" + secs) : (":" + secs)));

        if (timeLabelX == 0)
            timeLabelX = (short)(Config.screenWidth - timeLabel.width >> 1);
    }

    /**
     * match3Saved decides whether a record is read at all; without it a new game starts.
     */
    private static void loadGame()
    {
        RecordStore rs = null;
        ByteArrayInputStream byteInput = null;
        DataInputStream dataInput = null;

        try
        {
            if (GameEngine.match3Saved)
            {
                try
                {
                    rs = RecordStore.openRecordStore("bejeweled", false);
                }
                catch (Exception ex)
                {
                    // If the store cannot be opened, a new game starts and rs stays null, so the
                    // read below is skipped.
                    startNewGame();
                }

                if (rs != null)
                {
                    // Fields are read in exactly the order saveGame writes them; a change to one
                    // must be mirrored in the other and in the field list above the constructor.
                    byte[] versionData = rs.getRecord(1);
                    byteInput = new ByteArrayInputStream(versionData);
                    dataInput = new DataInputStream(byteInput);
                    state = 1;
                    levelIndex = dataInput.readByte();
                    score = dataInput.readInt();
                    highScore = dataInput.readInt();
                    timeLeft = dataInput.readLong();
                    cursorX = dataInput.readInt();
                    cursorY = dataInput.readInt();
                    hintsLeft = dataInput.readInt();

                    // Cells run backwards from the bottom-right corner, matching saveGame: 64
                    // pairs of a byte and a boolean.
                    for (byte y = 8; --y >= 0;)
                        for (byte x = 8; --x >= 0;)
                        {
                            board[y][x] = dataInput.readByte();
                            hinted[y][x] = dataInput.readBoolean();
                        }
                }
            }
            else
                startNewGame();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // A failed read is ignored, and fields read before the failure keep their new values.
            // The store and each stream are closed in their own try, so one failure does not skip
            // the rest.
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception ex)
            {
            }

            try
            {
                if (dataInput != null)
                    dataInput.close();
            }
            catch (Exception ex)
            {
            }

            try
            {
                if (byteInput != null)
                    byteInput.close();
            }
            catch (Exception ex)
            {
            }

            System.gc();
        }
    }

    /**
     * The whole record is built in memory before the store is opened, so an error while writing
     * fields leaves the stored record as it was.
     */
    public static void saveGame()
    {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        RecordStore rs = null;
        byte[] data = null;

        try
        {
            // writeByte keeps only the low eight bits, which is enough for levelIndex 0 to 14.
            dataOutput.writeByte(levelIndex);
            dataOutput.writeInt(score);
            dataOutput.writeInt(highScore);
            dataOutput.writeLong(timeLeft);
            dataOutput.writeInt(cursorX);
            dataOutput.writeInt(cursorY);
            dataOutput.writeInt(hintsLeft);

            for (byte y = 8; --y >= 0;)
                for (byte x = 8; --x >= 0;)
                {
                    dataOutput.writeByte(board[y][x]);
                    dataOutput.writeBoolean(hinted[y][x]);
                }

            data = byteOutput.toByteArray();
            // Opening with true creates the store when it does not exist yet.
            rs = RecordStore.openRecordStore("bejeweled", true);

            try
            {
                // Record 1 is overwritten when it exists; when setRecord fails, as on a fresh
                // store, the record is added instead, and the first record added to an empty store
                // gets ID 1, which loadGame reads. match3Saved is set only after one of the two
                // succeeds.
                rs.setRecord(1, data, 0, data.length);
                GameEngine.match3Saved = true;
            }
            catch (Exception e)
            {
                try
                {
                    rs.addRecord(data, 0, data.length);
                    GameEngine.match3Saved = true;
                }
                catch (Exception ex)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception ex)
            {
            }

            try
            {
                dataOutput.close();
            }
            catch (Exception ex)
            {
            }

            try
            {
                byteOutput.close();
            }
            catch (Exception ex)
            {
            }

            System.gc();
        }
    }

    /**
     * Rows first, then columns; the first move found ends the search.
     */
    private static boolean hasPossibleMove()
    {
        if (hasPossibleMoveInLines(false))
            return true;

        return hasPossibleMoveInLines(true);
    }

    /**
     * The same run scan as scanLines, but it looks for runs of exactly two and checks the six
     * cells from which one swap would extend them to three: two past each end along the line and
     * the two side neighbours of the cell just past each end. For a pair in row r at columns 3 and
     * 4 those are (r, 1), (r-1, 2), (r+1, 2), (r, 6), (r-1, 5) and (r+1, 5). A gem that would fill
     * a gap between two equal gems is not among them.
     */
    private static boolean hasPossibleMoveInLines(boolean vertical)
    {
        for (byte outer = 0; outer < 8; outer++)
        {
            byte c = -1;
            byte length = 1;
            byte pos = -1;

            for (byte inner = 0; inner < 8; inner++)
            {
                byte gemType = -1;

                if (vertical)
                    gemType = board[inner][outer];
                else
                    gemType = board[outer][inner];

                if (gemType != -1)
                    gemType = (byte)(gemType & 0x0F);

                if (c != gemType)
                {
                    if (length == 2 && pos != -1)
                    {
                        if (vertical)
                        {
                            if (isGemAt(pos - 2, outer, c) || isGemAt(pos - 1, outer - 1, c) || isGemAt(pos - 1, outer + 1, c) || isGemAt(pos + length + 1, outer, c) || isGemAt(pos + length, outer - 1, c) || isGemAt(pos + length, outer + 1, c))
                                return true;
                        }
                        else
                        {
                            if (isGemAt(outer, pos - 2, c) || isGemAt(outer - 1, pos - 1, c) || isGemAt(outer + 1, pos - 1, c) || isGemAt(outer, pos + length + 1, c) || isGemAt(outer - 1, pos + length, c) || isGemAt(outer + 1, pos + length, c))
                                return true;
                        }
                    }

                    length = 1;
                    pos = inner;
                    c = gemType;
                }
                else if (gemType != -1)
                    length++;
            }

            // A pair that ends at the last cell is checked here, after the loop.
            if (length == 2 && pos != -1)
            {
                if (vertical)
                {
                    if (isGemAt(pos - 2, outer, c) || isGemAt(pos - 1, outer - 1, c) || isGemAt(pos - 1, outer + 1, c) || isGemAt(pos + length + 1, outer, c) || isGemAt(pos + length, outer - 1, c) || isGemAt(pos + length, outer + 1, c))
                        return true;
                }
                else
                {
                    if (isGemAt(outer, pos - 2, c) || isGemAt(outer - 1, pos - 1, c) || isGemAt(outer + 1, pos - 1, c) || isGemAt(outer, pos + length + 1, c) || isGemAt(outer - 1, pos + length, c) || isGemAt(outer + 1, pos + length, c))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * The first argument indexes the row and the second the column, as board[x][y]. Off-board
     * positions return false, so pairs at an edge need no separate checks.
     */
    private static boolean isGemAt(int x, int y, byte gem)
    {
        if (y < 0 || x < 0 || y >= 8 || x >= 8)
            return false;
        else if (board[x][y] == gem)
            return true;

        return false;
    }
}

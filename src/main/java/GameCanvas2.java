/*
 * Runs a two-fighter match screen: it builds the opponent, steps both fighters each tick, runs the
 * round clock, counts round wins and score, and draws the HUD, intro, dialogue, pause menu and end
 * screens. Both update and paint branch on phase (1 fight, 2 final result, 3 continue countdown).
 * Within phase 1 they branch further on introFrame, menuState and endTimer, which the key handlers
 * also change. In mode 1 the opponent is AI-driven and stages follow a shuffled order. In mode 2
 * the screen broadcasts a full state snapshot each tick and applies remote key codes to
 * activePlayer; in mode 3 it forwards its own keys and applies incoming snapshots through
 * onMessage, which activate registers as listener.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class GameCanvas2
        implements ScreenState, MessageListener {
    /**
     * Image ids passed to the drawer, indexed in parallel with PLAYER_NAMES through indexOfName,
     * so both arrays must stay the same length.
     */
    public static final byte[] PORTRAIT_IMAGES = {16, 12, 10, 20, 18};
    /**
     * Indexes into this array are what stageOrder, config.opponentIndex and the fighters' rival
     * fields hold, and Fighter.create receives these names.
     */
    public static final String[] PLAYER_NAMES =
            {"\u5c0f\u4e11\u5462\u59c6", "\u5c0f\u5170", "\u6770\u7c73", "\u84dd\u5149", "\u738b\u82b3"};
    private GameConfig config;
    private GameCore controller;
    /**
     * Horizontal offset added to dialogue text; set to 40 while firstPlayer speaks so the text
     * clears the portrait drawn on the left.
     */
    private byte menuOffset;
    /**
     * Index of the first of at most three dialogue lines shown at once; it moves in steps of 3.
     */
    private byte menuScroll;
    /**
     * Dialogue state: 2 while secondPlayer's lines show, 1 while firstPlayer's show, -1 once
     * dialogue is over and the round sequence can run.
     */
    private byte menuState;
    private String[] messageLines;
    /**
     * Counts 0 to 75 during the portrait intro, then is bumped to 76 so the dialogue start runs
     * only once.
     */
    private byte introFrame;
    private byte phase;
    /**
     * Continue-screen digit, counted down from 9 in phase 3.
     */
    private byte countdown;
    /**
     * Shared tick divider for both clock and countdown: it resets at 25, so each decrement takes
     * 26 update calls.
     */
    private byte tickCounter;
    /**
     * Sum of stamina left at each won round, shown on the tally box.
     */
    private short bonusLife;
    /**
     * Sum of clock values left at each won round, shown on the tally box.
     */
    private short timeLeft;
    private byte clock;
    /**
     * Round-start sequence counter; 45 means fighting (see isFighting). Networked modes stop at 44
     * and only reach 45 when onMessage gets the second code-13 notice.
     */
    private byte endTimer;
    private byte readyNotices;
    /**
     * Picks the round-number frame drawn in the round banner.
     */
    private byte roundCount;
    /**
     * Banked score; score below is the value shown, which counts up toward it on the tally screen.
     */
    private int scoreBase;
    private int score;
    /**
     * Stage scroll offset, kept in -54..0 because the stage is 182 px wide and the view 128 px.
     */
    private int scrollX;
    /**
     * Delay counter after a knockdown; result handling waits until it reaches 75.
     */
    private byte roundFrames;
    /**
     * While nonzero, update only counts it down and paint shows the flash frames.
     */
    private byte freezeFrames;
    /**
     * Position in stageOrder of the current mode 1 opponent.
     */
    private byte stageIndex;
    private byte[] stageOrder;
    private String[] menuItems = {"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u83dc\u5355"};
    private int rightOffset;
    private int leftOffset;
    /**
     * The opposing fighter: AI in mode 1, driven by remote keys in mode 2, by remote snapshots in
     * mode 3.
     */
    private Fighter activePlayer;
    /**
     * True while a won match's tally may still show; a confirm press after score has caught up
     * clears it and lets update go on.
     */
    private boolean scoringActive;
    private Fighter localPlayer;
    /**
     * Whichever fighter faced +1 when picked; its bars and name are drawn on the right.
     */
    private Fighter secondPlayer;
    /**
     * Whichever fighter faced -1 at construction; its bars and name are drawn on the left.
     */
    private Fighter firstPlayer;
    private boolean showShadows;
    private boolean paused;
    private boolean disconnected;
    private byte menuIndex;
    /**
     * Makes the code-13 ready notice go out once per round.
     */
    private boolean sendEndNotice;
    /**
     * Toggled on every flash paint so the overlay image appears on alternate frames.
     */
    private boolean flashToggle;
    /**
     * During a freeze, alternates paints between a flash-only frame that returns early and a
     * normal frame.
     */
    private boolean skipDraw;

    /**
     * Takes the local fighter from config.selectedFighter, builds the opponent according to mode,
     * links the two as opponents, and works out the left and right HUD fighters.
     */
    public GameCanvas2(GameCore gameengine, GameConfig playerdata) {
        flashToggle = false;
        messageLines = new String[0];
        controller = gameengine;
        config = playerdata;
        playerdata.active = true;
        localPlayer = config.selectedFighter;
        localPlayer.stage = this;

        // Mode 3 puts the local fighter on side 1 and creates the opponent on side -1; the other
        // modes use the reverse.
        if (config.mode != 3)
            localPlayer.resetPosition((byte) -1);
        else
            localPlayer.resetPosition((byte) 1);

        if (config.mode == 1) {
            // One entry per name except the player's own, so 5 names give 4 stages.
            stageOrder = new byte[PLAYER_NAMES.length - 1];

            // pick a random order of opponents, skipping the player's own fighter and repeats
            int j = indexOfName(localPlayer.name);
            // Rejection sampling: draws until it gets an index that is neither j nor already used.
            // For example, with j = 2 the array ends as some order of 0, 1, 3 and 4. If the name
            // is unknown, indexOfName gives 0, so fighter 0 is the one left out.
            for (byte i = 0; i < stageOrder.length; i++) {
                do {
                    stageOrder[i] = (byte) GameCore.randomInt(PLAYER_NAMES.length);
                    boolean duplicate = false;
                    if (stageOrder[i] != j) {
                        for (byte k = 0; k < i; k++) {
                            if (stageOrder[i] != stageOrder[k])
                                continue;
                            duplicate = true;
                            break;
                        }

                    } else {
                        duplicate = true;
                    }
                    if (!duplicate)
                        break;
                } while (true);
            }

            // stageIndex is still 0 here, so this is the first opponent in the shuffled order.
            activePlayer = Fighter.create(PLAYER_NAMES[stageOrder[stageIndex]], (byte) 1);
            activePlayer.setAiControlled(true, 0);
        } else if (config.mode == 2) {
            activePlayer = Fighter.create(PLAYER_NAMES[config.opponentIndex], (byte) 1);
        } else if (config.mode == 3) {
            activePlayer = Fighter.create(PLAYER_NAMES[config.opponentIndex], (byte) -1);
        }
        activePlayer.stage = this;
        showShadows = true;
        localPlayer.opponent = activePlayer;
        activePlayer.opponent = localPlayer;
        // Two-digit round clock; paint draws its tens and units separately.
        clock = 99;

        scoringActive = true;
        // Decided by the local fighter's facing, so the local fighter lands on whichever side it
        // faces from.
        firstPlayer = pickPlayer((byte) -1);
        secondPlayer = pickPlayer((byte) 1);
        leftOffset = indexOfName(firstPlayer.name) * -15;
        rightOffset = indexOfName(secondPlayer.name) * -15;
        // Centres the stage: (128 - 182) / 2 = -27.
        scrollX = -27;
    }

    /**
     * Sends code 4 with side byte 2 for the local fighter and 3 for the other; the mode 3 peer
     * swaps sides, so side 2 raises its activePlayer.hitCount.
     */
    public final void sendPlayerEvent(Fighter player) {
        if (config.mode == 2) {
            ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{4, (byte) (player != localPlayer ? 3 : 2)});
        }
    }

    /**
     * Builds an 11-byte payload: code 8, side byte, sprite type, then x and y as four bytes each.
     * This matches the length check in onMessage.
     */
    public final void sendHitEvent(Fighter player, Sprite sprite) {
        if (config.mode == 2) {
            byte xBytes[] = StorageUtil.intToBytes(sprite.getPosX());
            byte yBytes[] = StorageUtil.intToBytes(sprite.getPosY());
            ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{8, (byte) (player != localPlayer ? 3 : 2), sprite.getType(), xBytes[0], xBytes[1], xBytes[2], xBytes[3], yBytes[0], yBytes[1], yBytes[2], yBytes[3]});
        }
    }

    /**
     * i is the message type; type 4 carries a game payload whose first byte is the code.
     */
    public final void onMessage(int i, byte data[]) {
        // Message type 2 counts as the link dropping only while connecting is set. Clearing the
        // flag makes it run once.
        if (config.mode != 1 && i == 2 && config.connecting) {
            config.waitingForFighter = false;
            config.connecting = false;
            ConnectionManager.getInstance().close((byte) 2);
            disconnected = true;
            config.active = false;
            config.items = GameConfig.textLayout.wrapText("opponent disconnected. press any key to go back to main menu.".toCharArray(), 124);
            return;
        }
        // Guards every data[0] read below against an empty type-4 payload.
        if (i == 4 && (data == null || data.length == 0))
            return;
        // Code 13 is the ready notice, handled in both networked modes; only the second one starts
        // the fight.
        if (config.mode != 1 && i == 4 && data[0] == 13) {
            readyNotices++;
            if (readyNotices == 2)
                endTimer = 45;
        } else if (config.mode == 2) {
            switch (i) {
                case 4:
                    switch (data[0]) {
                        case 11:
                            if (data.length < 2)
                                break;
                            activePlayer.handleKey(data[1]);
                            break;

                        case 12:
                            if (data.length < 2)
                                break;
                            activePlayer.releaseKey(data[1]);
                            break;
                    }
                    break;
            }
        } else if (config.mode == 3) {
            switch (i) {
                case 4:
                    switch (data[0]) {
                        case 8:
                            if (data.length < 11)
                                break;
                            // Side 2 is the sender's own fighter, which on this side is
                            // activePlayer.
                            if (data[1] == 2)
                                activePlayer.projectiles.addElement(new Sprite(data[2], StorageUtil.bytesToInt(data[3], data[4], data[5], data[6]), StorageUtil.bytesToInt(data[7], data[8], data[9], data[10])));
                            else
                                localPlayer.projectiles.addElement(new Sprite(data[2], StorageUtil.bytesToInt(data[3], data[4], data[5], data[6]), StorageUtil.bytesToInt(data[7], data[8], data[9], data[10])));
                            break;

                        case 7:
                            // Starts the local freeze; no rebroadcast follows because onGameOver
                            // sends only in mode 2.
                            onGameOver();
                            break;

                        case 6:
                            // 34-byte snapshot from sendFullState. Bytes 1 to 14 hold the sender's
                            // local fighter and go to activePlayer, bytes 15 to 28 go to
                            // localPlayer, then come four scroll bytes and the clock.
                            if (data.length < 34)
                                break;
                            activePlayer.setPosition(StorageUtil.bytesToInt(data[1], data[2], data[3], data[4]), StorageUtil.bytesToInt(data[5], data[6], data[7], data[8]));
                            // The received direction byte is used only for state 6; for any other
                            // state facing is recomputed toward the opponent.
                            activePlayer.setState(data[9], data[11], data[9] != 6 ? activePlayer.facingTowardOpponent() : data[12]);
                            activePlayer.attackKind = data[10];
                            activePlayer.stamina = data[13];
                            activePlayer.meter = data[14];
                            localPlayer.setPosition(StorageUtil.bytesToInt(data[15], data[16], data[17], data[18]), StorageUtil.bytesToInt(data[19], data[20], data[21], data[22]));
                            localPlayer.setState(data[23], data[25], data[23] != 6 ? localPlayer.facingTowardOpponent() : data[26]);
                            localPlayer.attackKind = data[24];
                            localPlayer.stamina = data[27];
                            localPlayer.meter = data[28];
                            scrollX = StorageUtil.bytesToInt(data[29], data[30], data[31], data[32]);
                            clock = data[33];
                            break;

                        case 5:
                            // Code 5 follows the sender's tryRestart. The restart run here sends
                            // nothing on, because tryRestart broadcasts only in mode 2.
                            tryRestart();
                            break;

                        case 3:
                            if (data.length < 2)
                                break;
                            config.active = false;
                            // Byte 2 is credited to losses here, while the sender in
                            // advanceStage added the same byte's result to its wins.
                            if (data[1] == 2)
                                config.losses++;
                            else
                                config.wins++;
                            // Screen 6 is also where the sender's advanceStage goes after a
                            // networked match.
                            controller.switchScreen((byte) 6);
                            break;

                        case 4:
                            if (data.length < 2)
                                break;
                            // Code 4 comes from sendPlayerEvent; side 2 names the sender's own
                            // fighter, which here is activePlayer.
                            if (data[1] == 2)
                                activePlayer.hitCount++;
                            else
                                localPlayer.hitCount++;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Scrolls the stage by i when a fighter pushes against an edge, and moves the other fighter by
     * the same i so it keeps its place on the stage. A positive i is allowed only if the stage is
     * not already at its left limit and the other fighter's right edge is on screen; a negative i
     * only if the stage still extends past 128 and the other fighter's left edge is at least 0.
     */
    public final void shiftScroll(int i, Fighter fighter) {
        Fighter other;
        if (fighter == localPlayer)
            other = activePlayer;
        else
            other = localPlayer;
        if (i > 0 && scrollX < 0 && other.getDrawX() + other.getFrameWidth() < 128 || i < 0 && scrollX + 182 > 128 && other.getDrawX() >= 0) {
            // Clamps to -54..0, but the other fighter still moves by the full i. For example,
            // scrollX = -5 and i = 8 leaves scrollX at 0 while the fighter moves 8 px.
            if (scrollX + i > 0)
                scrollX = 0;
            else if (scrollX + 182 + i < 128)
                scrollX = -54;
            else
                scrollX += i;
            other.move(i, 0);
        }
    }

    /**
     * Returns the local fighter if it faces the given way, otherwise the opponent.
     */
    private Fighter pickPlayer(byte facing) {
        if (localPlayer.facingTowardOpponent() == facing)
            return localPlayer;
        else
            return activePlayer;
    }

    public final void onGameOver() {
        // Freezes the match for 16 update ticks; mode 2 also sends code 7 so the peer freezes too.
        freezeFrames = 16;
        if (config.mode == 2)
            ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{7});
    }

    /**
     * Linear search over PLAYER_NAMES; an unknown name maps to index 0.
     */
    private int indexOfName(String s) {
        for (byte index = 0; index < PLAYER_NAMES.length; index++)
            if (s.equals(PLAYER_NAMES[index]))
                return index;

        return 0;
    }

    public final void sendSyncValue(byte value) {
        // Code 9 with one value byte, sent only in mode 2.
        if (config.mode == 2)
            ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{9, value});
    }

    /**
     * The quote set is chosen by matching the opponent's index against firstRival, then
     * secondRival; otherwise the intro quotes are used.
     */
    private String[] getMessageLines(Fighter fighter) {
        if (fighter.firstRival == indexOfName(fighter.opponent.name))
            return fighter.firstRivalQuotes;
        if (fighter.secondRival == indexOfName(fighter.opponent.name))
            return fighter.secondRivalQuotes;
        else
            return fighter.introQuotes;
    }

    public final void activate() {
        // Networked modes route connection messages to onMessage; mode 3 also sets both fighters'
        // paused flag.
        if (config.mode != 1) {
            ConnectionManager.getInstance().setListener(this);
            if (config.mode == 3) {
                localPlayer.paused = true;
                activePlayer.paused = true;
            }
        }
        paused = false;
        // Enters the fight phase and clears the banked score; resetRound banks the shown score
        // again later.
        phase = 1;
        scoreBase = 0;
    }

    /**
     * Fills the whole 176x208 area red; subtracting the drawer's offsets makes the fill start at
     * the screen's corner. Image 26 is drawn on alternate calls.
     */
    private void drawSuperFlash(ImageDrawer g) {
        g.setColorRGB(255, 0, 0);
        g.fillRect(-g.offsetX, -g.offsetY, 176, 208);
        if (!flashToggle) {
            flashToggle = true;
            g.drawImageAt(26, -g.offsetX, -g.offsetY);
        } else {
            flashToggle = false;
        }
    }

    /**
     * Sets up stage i: restarts the local fighter with its full-restart flag, builds and links a
     * new opponent, and zeroes the round counters. Only secondPlayer is re-picked; firstPlayer
     * keeps its value from construction.
     */
    private void startStage(int i) {
        showShadows = true;
        localPlayer.restart((byte) -1, true);
        activePlayer = Fighter.create(PLAYER_NAMES[stageOrder[i]], (byte) 1);
        activePlayer.stage = this;
        if (config.mode == 1)
            activePlayer.setAiControlled(true, 0);
        localPlayer.opponent = activePlayer;
        activePlayer.opponent = localPlayer;

        introFrame = 0;
        endTimer = 0;
        roundFrames = 0;
        clock = 99;
        tickCounter = 0;
        roundCount = 0;
        scoringActive = true;
        timeLeft = 0;
        bonusLife = 0;
        menuOffset = 0;
        secondPlayer = pickPlayer((byte) 1);
        rightOffset = indexOfName(secondPlayer.name) * -9;
        scrollX = -27;
    }

    /**
     * One game tick. Phase 1 advances the fight state machine unless paused; phase 3 runs the
     * continue countdown.
     */
    public final void update() {
        if (!paused && phase == 1) {
            if (freezeFrames != 0) {
                // No fighter update happens during a freeze.
                freezeFrames--;
                return;
            }
            localPlayer.update();
            activePlayer.update();
            if (introFrame < 75) {
                introFrame++;
            } else if (introFrame == 75) {
                menuState = 2;
                messageLines = getMessageLines(secondPlayer);
                menuScroll = 0;
                controller.getGraphics().clearImages();
                introFrame++;
            } else {
                // While dialogue is open nothing below runs and, in mode 2, no snapshot is sent.
                if (menuState != -1)
                    return;
                if (endTimer < 45) {
                    // Mode 1 counts straight to 45; networked modes stop at 44 and wait for
                    // onMessage to set 45, so the clear at 45 only runs in mode 1.
                    if (config.mode == 1 || endTimer < 44)
                        endTimer++;
                    if (endTimer == 1 || endTimer == 45)
                        controller.getGraphics().clearImages();
                    // Sends the ready notice once when the banner reaches 44.
                    if (endTimer == 44 && config.mode != 1 && !sendEndNotice) {
                        ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{13});
                        sendEndNotice = true;
                    }
                } else if (localPlayer.state != 8 && activePlayer.state != 8) {
                    // Mode 3 skips its own clock because clock arrives in the snapshot.
                    if (config.mode != 3) {
                        // when the round clock runs out, the fighter with more stamina wins
                        if (clock <= 0) {
                            // A tie in stamina goes to the local fighter because the test is >=.
                            if (localPlayer.stamina >= activePlayer.stamina) {
                                localPlayer.onHit();
                                activePlayer.setStateAt((byte) 8, 0);
                            } else {
                                activePlayer.onHit();
                                localPlayer.setStateAt((byte) 8, 0);
                            }
                        }
                        // One clock step every 26 ticks.
                        if (tickCounter >= 25) {
                            tickCounter = 0;
                            clock--;
                        } else {
                            tickCounter++;
                        }
                    }
                } else if (roundFrames < 75) {
                    roundFrames++;
                    // Banks the round win once, at the last delay frame, if the local fighter is
                    // in state 9. For example, stamina 40 and clock 57 add 97 to scoreBase.
                    if (roundFrames == 75 && localPlayer.state == 9) {
                        scoreBase += localPlayer.stamina + clock;
                        timeLeft += clock;
                        bonusLife += localPlayer.stamina;
                    }
                } else if (localPlayer.hitCount == 2 && score < scoreBase && scoringActive && config.mode == 1) {
                    score++;
                } else if (activePlayer.hitCount == 2 && config.mode == 1) {
                    controller.getGraphics().clearImages();
                    showShadows = false;
                    localPlayer.updatePosition(64 - (localPlayer.getFrameWidth() >> 1), 82 - localPlayer.getFrameHeight());
                    countdown = 9;
                    tickCounter = 0;
                    phase = 3;
                } else if (config.mode != 3 && !tryRestart() && (!scoringActive || config.mode == 2) && !advanceStage() && config.mode == 1) {
                    controller.getGraphics().clearImages();
                    // Stores scoreBase as four bytes in record 1 of the store named by the string.
                    StorageUtil.writeRecord("\u6700\u9ad8\u5f97\u5206", 1, StorageUtil.intToBytes(scoreBase));
                    showShadows = false;
                    localPlayer.updatePosition(64 - (localPlayer.getFrameWidth() >> 1), 112 - localPlayer.getFrameHeight() - 25);
                    phase = 2;
                }
            }
            // Runs after the branches, so a freeze or open dialogue (both return early) sends no
            // snapshot.
            if (config.mode == 2)
                sendFullState();
        } else if (phase == 3) {
            // Counts 9 down to 0 at 26 ticks per digit; at 0 the score is saved and the screen
            // changes to 2.
            if (countdown != 0) {
                if (tickCounter >= 25 && countdown != 0) {
                    tickCounter = 0;
                    countdown--;
                } else {
                    tickCounter++;
                }
            } else {
                StorageUtil.writeRecord("\u6700\u9ad8\u5f97\u5206",
                        1, StorageUtil.intToBytes(scoreBase));
                config.active = false;
                controller.switchScreen((byte) 2);
            }
        }
    }

    /**
     * Draws image 7 twice, the second copy mirrored, plus floor image 8, all shifted by scrollX so
     * the whole stage scrolls together.
     */
    private void drawStage(ImageDrawer g) {
        g.setColorRGB(91, 24, 2);
        g.fillRect(-g.offsetX, -g.offsetY, 176, 208);
        g.drawImageAt(7, scrollX - 24, -40);
        g.drawImageDirect(7, scrollX + 91, -40, DirectGraphics.FLIP_HORIZONTAL);
        g.drawImageAt(8, scrollX + 59, 96);
    }

    public final void syncState() {
        if (config.mode == 2)
            sendFullState();
    }

    public final void release() {
        controller.getGraphics().clearImages();
    }

    /**
     * Clears cached images whether or not a round starts. It returns true and sets up a fresh
     * round only while neither fighter has 2 wins; for example, wins of 1 and 1 start a third
     * round with roundCount 2. Mode 2 tells the peer with code 5.
     */
    private boolean tryRestart() {
        controller.getGraphics().clearImages();
        if (localPlayer.hitCount < 2 && activePlayer.hitCount < 2) {
            scrollX = -27;
            localPlayer.restart((byte) -1, false);
            activePlayer.restart((byte) 1, false);
            roundCount++;
            endTimer = roundFrames = tickCounter = 0;
            clock = 99;

            sendEndNotice = false;
            readyNotices = 0;
            if (config.mode == 2)
                ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{5});
            return true;
        } else {
            return false;
        }
    }

    public final int getScrollX() {
        return scrollX;
    }

    /**
     * Builds the 34-byte code-6 snapshot that the mode 3 branch of onMessage reads back. Positions
     * and scroll are four bytes each; state, attack kind, frame, direction, stamina and meter are
     * one byte each per fighter; the clock comes last.
     */
    private void sendFullState() {
        byte localX[] = StorageUtil.intToBytes(localPlayer.getPositionX());
        byte localY[] = StorageUtil.intToBytes(localPlayer.getPositionY());
        byte activeX[] = StorageUtil.intToBytes(activePlayer.getPositionX());
        byte activeY[] = StorageUtil.intToBytes(activePlayer.getPositionY());
        byte scroll[] = StorageUtil.intToBytes(scrollX);
        ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{6, localX[0], localX[1], localX[2], localX[3], localY[0], localY[1], localY[2], localY[3], localPlayer.state, localPlayer.getAttackKind(), (byte) localPlayer.framePosition, localPlayer.moveDirection, localPlayer.stamina, localPlayer.meter, activeX[0], activeX[1], activeX[2], activeX[3], activeY[0], activeY[1], activeY[2], activeY[3], activePlayer.state, activePlayer.getAttackKind(), (byte) activePlayer.framePosition, activePlayer.moveDirection, activePlayer.stamina, activePlayer.meter, scroll[0], scroll[1], scroll[2], scroll[3], clock});
    }

    /**
     * Continue after a loss: scoreBase becomes the shown score and the same stage starts again.
     */
    private void resetRound() {
        controller.getGraphics().clearImages();
        scoreBase = score;
        startStage(stageIndex);
        phase = 1;
        menuOffset = 0;
    }

    public final void onKeyPressed(int i) {
        // After a disconnect, any key clears the win and loss counts and leaves to screen 2.
        if (disconnected) {
            disconnected = false;
            config.wins = 0;
            config.losses = 0;
            controller.switchScreen((byte) 2);
            return;
        }
        if (phase == 1) {
            if (freezeFrames != 0) {
                return;
            }
            // -7 pauses, but only in mode 1.
            if (i == -7) {
                if (config.mode == 1)
                    paused = true;

            } else if (paused) {
                // -1 or the '2' key moves the selection up; -2 or the '8' key moves it down; -6,
                // -5 or the '5' key confirms.
                if (i == -1 || i == 50) {
                    if (menuIndex != 0)
                        menuIndex--;

                } else if (i == -2 || i == 56) {
                    if (menuIndex != menuItems.length - 1)
                        menuIndex++;

                } else if ((i == -6 || i == -5 || i == 53) && (menuItems[menuIndex] == "\u8FD4\u56DE\u6E38\u620F")) {
                    paused = false;
                } else if ((i == -6 || i == -5 || i == 53) && (menuItems[menuIndex] == "\u8BBE\u7F6E")) {
                    menuItems = (new String[]{"\u58F0\u97F3 \u5F00", "\u58F0\u97F3 \u5173"});
                } else if ((i == -6 || i == -5 || i == 53) && (menuItems[menuIndex] == "\u8FD4\u56DE\u83DC\u5355")) {
                    controller.switchScreen((byte) 2);
                } else if ((i == -6 || i == -5 || i == 53) && ((menuItems[menuIndex] == "\u58F0\u97F3 \u5F00") || (menuItems[menuIndex] == "\u58F0\u97F3 \u5173"))) {
                    menuIndex = 1;
                    menuItems = (new String[]{"\u8FD4\u56DE\u6E38\u620F", "\u8FD4\u56DE\u83DC\u5355"});
                }
            } else if ((i == -5 || i == 53) && introFrame < 75) {
                introFrame = 75;
            } else if ((i == -5 || i == 53 || i == -2) && menuState != -1 && introFrame >= 75) {
                // Pages through the lines three at a time, then swaps speakers, then closes. For
                // example, with 7 lines menuScroll goes 0, 3, 6 and the next press switches from
                // secondPlayer's lines (state 2) to firstPlayer's (state 1); the press after that
                // page sets -1.
                if (menuScroll + 3 - 1 < messageLines.length - 1) {
                    menuScroll += 3;
                } else if (menuState == 1) {
                    controller.getGraphics().clearImages();
                    menuState = -1;
                } else {
                    menuState = 1;
                    messageLines = getMessageLines(firstPlayer);
                    menuScroll = 0;
                    menuOffset = 40;
                }
            } else if (endTimer == 45 && localPlayer.state != 9 && localPlayer.state != 8) {
                if (config.mode != 3) {
                    localPlayer.handleKey(i);
                } else {
                    ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{11, (byte) i});
                }
            } else if (localPlayer.hitCount == 2 && scoringActive && (i == -5 || i == 53)) {
                if (score < scoreBase) {
                    score = scoreBase;
                } else {
                    scoringActive = false;
                }
            }
        } else if (phase == 2) {
            if (i == -5 || i == 53) {
                config.active = false;
                controller.switchScreen((byte) 2);
            }
        } else if (phase == 3 && (i == -5 || i == -6 || i == 53)) {
            resetRound();
        }
    }

    public final void onKeyReleased(int i) {
        // Key releases are passed on only once fighting has started, by the same local-or-send
        // rule as presses.
        if (endTimer >= 45)
            if (config.mode != 3)
                localPlayer.releaseKey(i);
            else
                ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{12, (byte) i});
    }

    public final boolean isFighting() {
        return endTimer >= 45;
    }

    public final void show() {
    }

    /**
     * Mode 1 moves to the next opponent and returns true, or returns false after the last one.
     * Networked modes record the result, tell the peer with code 3 and side 2 or 3, switch to
     * screen 6, and return false.
     */
    private boolean advanceStage() {
        if (config.mode == 1) {
            controller.getGraphics().clearImages();
            if (stageIndex != stageOrder.length - 1) {
                startStage(++stageIndex);
                return true;
            } else {
                return false;
            }
        }
        config.active = false;
        controller.switchScreen((byte) 6);
        // A firstPlayer in state 9 counts as a win for this side.
        if (firstPlayer.state == 9) {
            config.wins++;
            ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{3, 2});
        } else {
            config.losses++;
            ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{3, 3});
        }
        return false;
    }

    public final void paint(ImageDrawer g) {
        if (phase == 1) {
            // During a freeze, paints alternate between a white flash frame that returns early and
            // a normal frame.
            if (freezeFrames != 0) {
                if (!skipDraw) {
                    g.setColorRGB(255, 255, 255);
                    g.fillRect(-g.offsetX, -g.offsetY, 176, 208);
                    if (!flashToggle) {
                        flashToggle = true;
                        g.drawImageAt(26, -g.offsetX, -g.offsetY);
                    } else {
                        flashToggle = false;
                    }
                    skipDraw = true;
                    return;
                }
                skipDraw = false;
            }
            // An attack kind of 4 on either fighter swaps the stage for the red flash.
            if (localPlayer.getAttackKind() != 4 && activePlayer.getAttackKind() != 4) {
                drawStage(g);
            } else {
                drawSuperFlash(g);
            }
            // Stamina bars: a yellow 68 px bar with white drawn over its empty part on the inner
            // side. For example, stamina 50 gives an empty width of 34, which covers x 14 to 48 on
            // the left bar.
            g.setColorRGB(0, 0, 0);
            g.drawRect(-21, -18, 70, 10);
            g.drawRect(78, -18, 70, 10);
            g.setColorRGB(255, 204, 0);
            g.fillRect(-20, -17, 68, 8);
            g.fillRect(79, -17, 68, 8);
            g.setColorRGB(255, 255, 255);
            int emptyWidth = 68 - 68 * firstPlayer.stamina / 100;
            g.fillRect(58 - emptyWidth - 10, -17, emptyWidth, 8);
            g.fillRect(79, -17, 68 - 68 * secondPlayer.stamina / 100, 8);
            GameConfig.textLayout.drawTextColored(g, 1, -31, firstPlayer.name, (byte) 1, 0x00ffffff);
            GameConfig.textLayout.drawTextColored(g, 130, -31, secondPlayer.name, (byte) 2, 0x00ffffff);
            g.setColorRGB(0, 0, 0);
            g.drawRect(-24, 153, 80, 12);
            g.drawRect(71, 153, 80, 12);
            g.setColorRGB(107, 194, 255);
            g.fillRect(-23, 154, 78, 10);
            g.fillRect(72, 154, 78, 10);
            g.setColorRGB(255, 255, 255);
            // The meter runs to 90 over a 78 px bar, and white covers the unfilled part so the
            // blue grows from the outer edge; meter 45 gives a width of 39. At exactly 90 the
            // cover is drawn only during 100 ms of every 200 ms, so the bar blinks.
            byte firstMeterWidth;
            if (firstPlayer.meter < 90) {
                firstMeterWidth = (byte) ((78 * firstPlayer.meter) / 90);
            } else {
                firstMeterWidth = 0;
            }
            if (firstPlayer.meter < 90 || firstPlayer.meter == 90 && System.currentTimeMillis() % 200L < 100L) {
                g.fillRect(2 + firstMeterWidth - 25, 154, 54 - firstMeterWidth + 24, 10);
            }
            byte secondMeterWidth;
            if (secondPlayer.meter < 90) {
                secondMeterWidth = (byte) ((78 * secondPlayer.meter) / 90);
            } else {
                secondMeterWidth = 0;
            }
            if (secondPlayer.meter < 90 || secondPlayer.meter == 90 && System.currentTimeMillis() % 200L < 100L) {
                g.fillRect(72, 154, 54 - secondMeterWidth + 24, 10);
            }
            // One icon of image 37 per round win, placed 16 px apart.
            for (byte k = 0; k < firstPlayer.hitCount; k++) {
                g.drawImageAt(38, -22 + k * 16, -7);
            }
            for (byte k = 0; k < secondPlayer.hitCount; k++) {
                g.drawImageAt(38, 126 - (k + 1) * 16 + 24, -7);
            }
            if (showShadows && localPlayer.getAttackKind() != 4 && activePlayer.getAttackKind() != 4) {
                g.setColorRGB(164, 164, 164);
                g.fillArc(localPlayer.getDrawX(), 99, localPlayer.getFrameWidth(), 6, 0, 360);
                g.fillArc(activePlayer.getDrawX(), 99, activePlayer.getFrameWidth(), 6, 0, 360);
            }
            localPlayer.draw(g);
            activePlayer.draw(g);
            // The meter level icon's frame steps by 10 px at meter thresholds 30, 60 and 90.
            g.drawImage(25, -20, 144, 20, 8, 0, 0);
            if (firstPlayer.meter < 30) {
                g.drawImage(25, 0, 144, 10, 8, -20, 0);
            } else if (firstPlayer.meter < 60) {
                g.drawImage(25, 0, 144, 10, 8, -30, 0);
            } else if (firstPlayer.meter < 90) {
                g.drawImage(25, 0, 144, 10, 8, -40, 0);
            } else {
                g.drawImage(25, 0, 144, 10, 8, -50, 0);
            }
            g.drawImage(25, 117, 144, 20, 8, 0, 0);
            if (secondPlayer.meter < 30) {
                g.drawImage(25, 137, 144, 10, 8, -20, 0);
            } else if (secondPlayer.meter < 60) {
                g.drawImage(25, 137, 144, 10, 8, -30, 0);
            } else if (secondPlayer.meter < 90) {
                g.drawImage(25, 137, 144, 10, 8, -40, 0);
            } else {
                g.drawImage(25, 137, 144, 10, 8, -50, 0);
            }
            // Draws the two clock digits from a strip of 10 px digit frames; clock 57 uses offsets
            // -50 and -70.
            g.drawImage(37, 54, -20, 10, 8, clock / 10 * -10, 0);
            g.drawImage(37, 64, -20, 10, 8, clock % 10 * -10, 0);
            // Resets the clip that the cropped drawImage calls may leave narrowed.
            g.setClip(-g.offsetX, -g.offsetY, 176, 208);
            if (introFrame < 75) {
                g.drawImageDirect(21, -24, 30, DirectGraphics.FLIP_HORIZONTAL);
                g.drawImageDirect(PORTRAIT_IMAGES[indexOfName(firstPlayer.name)], 0, 60 - g.getImageHeight(PORTRAIT_IMAGES[indexOfName(firstPlayer.name)]), DirectGraphics.FLIP_HORIZONTAL);
                g.drawImageAt(21, 45, 70);
                g.drawImageAt(PORTRAIT_IMAGES[indexOfName(secondPlayer.name)], 128 - g.getImageWidth(PORTRAIT_IMAGES[indexOfName(secondPlayer.name)]), 100 - g.getImageHeight(PORTRAIT_IMAGES[indexOfName(secondPlayer.name)]));
                g.drawImageAt(32, 49, 56);
            } else {
                if (menuState != -1) {
                    if (menuState == 2) {
                        g.drawImageAt(PORTRAIT_IMAGES[indexOfName(secondPlayer.name)], (137 - g.getImageWidth(PORTRAIT_IMAGES[indexOfName(secondPlayer.name)])) - 1, 35);
                    } else if (menuState == 1) {
                        g.drawImageDirect(PORTRAIT_IMAGES[indexOfName(firstPlayer.name)], -14, 35, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    if (menuScroll + 3 - 1 < messageLines.length - 1) {
                        g.drawImageDirect(41, 61, 82, DirectGraphics.FLIP_VERTICAL);
                    }
                    byte line = menuScroll;
                    byte shown = 0;
                    for (; line < messageLines.length && shown < 3; line++) {
                        GameConfig.textLayout.drawTextColored(g, 45 + menuOffset, 35 + 16 * (line - menuScroll), messageLines[line], (byte) 17, 0x00ffffff);
                        shown++;
                    }
                } else {
                    // Round-start banners change every 15 frames; the first one adds the round
                    // number taken from a 19 px frame strip by roundCount.
                    if (endTimer < 45) {
                        if (endTimer < 15) {
                            g.drawImageAt(34, 27, 52);
                            g.drawImage(33, 83, 52, 19, 24, roundCount * -19, 0);
                            g.setClip(-g.offsetX, -g.offsetY, 176, 208);
                        } else if (endTimer < 30) {
                            g.drawImageAt(31, 32, 51);
                        } else if (endTimer < 45) {
                            g.drawImageAt(30, 32, 48);
                        }
                    } else if (localPlayer.state != 8 && activePlayer.state != 8 || roundFrames >= 75) {
                        // The tally box shows only after a won match in mode 1, once the knockdown
                        // delay has passed.
                        if (localPlayer.hitCount == 2 && scoringActive && config.mode == 1) {
                            g.setColorRGB(155, 155, 155);
                            g.drawRect(0, 36, 128, 86);
                            g.setColorRGB(255, 255, 255);
                            g.fillRect(1, 37, 127, 85);

                            GameConfig.textLayout.drawTextColored(g, 36, 48, "\u751F\u547D\u5269\u4F59", (byte) 17, 0);
                            GameConfig.textLayout.drawTextColored(g, 95, 48, "" + bonusLife, (byte) 17, 0);
                            GameConfig.textLayout.drawTextColored(g, 36, 68, "\u65F6\u95F4\u5269\u4F59", (byte) 17, 0);
                            GameConfig.textLayout.drawTextColored(g, 95, 68, "" + timeLeft, (byte) 17, 0);

                            g.setColorRGB(0, 0, 0);
                            g.drawLine(0, 86, 128, 86);
                            GameConfig.textLayout.drawTextColored(g, 36, 98, "\u5F97\u5206", (byte) 17, 0);
                            GameConfig.textLayout.drawTextColored(g, 95, 98, "" + score, (byte) 17, 0);

                            g.fillRect(30, 120, 80, 30);
                            g.setColorRGB(255, 255, 255);
                            GameConfig.textLayout.drawTextColored(g, 56, 128, "\u63095\u952E\u7EE7\u7EED", (byte) 17, 0x00ffffff);
                        }
                    } else if (localPlayer.state == 9) {
                        g.drawImageAt(36, 27, 48);
                    } else if (localPlayer.state == 8) {
                        g.drawImageAt(35, 24, 49);
                    }
                }
            }
            // Pause overlay: the selected item with up and down arrows that show only when the
            // selection can move that way.
            if (paused) {
                g.setColorRGB(0, 0, 0);
                g.fillRect(-24, 131, 176, 36);
                g.fillRect(50, 113, 28, 22);
                GameConfig.textLayout.drawTextColored(g, 64, 115, "\u6682\u505C", (byte) 17, 0x00ffffff);
                GameConfig.textLayout.drawTextColored(g, 64, 139, menuItems[menuIndex], (byte) 17, 0x00ffffff);
                GameConfig.textLayout.drawTextWhite(g, -9, 148, "\u9009\u62E9");
                if (menuIndex != 0) {
                    g.drawImageAt(41, 60, 130);
                }

                if (menuIndex != menuItems.length - 1) {
                    g.drawImageFlip(41, 60, 154, 7, 4, 0, 0, DirectGraphics.FLIP_VERTICAL);
                    g.setClip(-g.offsetX, -g.offsetY, 176, 208);
                }
            }
            // The disconnect message uses the lines that onMessage wrapped into config.items.
            if (disconnected) {
                g.setColorRGB(155, 155, 155);
                g.drawRect(0, 30, 127, 55);
                g.setColorRGB(255, 255, 255);
                g.fillRect(1, 31, 126, 54);
                g.setColorRGB(0, 0, 0);
                for (byte line = 0; line < config.items.length; line++) {
                    GameConfig.textLayout.drawTextColored(g, 5, 35 + line * 9, config.items[line], (byte) 1, 0);
                }

            }
        } else if (phase == 2) {
            g.setColorRGB(254, 187, 32);
            g.fillRect(-24, -40, 176, 208);
            g.drawImageAt(42, -1, -22);
            g.setClip(-24, -40, 176, 208);
            g.drawImageDirect(42, 64, -22, DirectGraphics.FLIP_HORIZONTAL);
            g.setColorRGB(155, 155, 155);
            g.fillRect(-24, 35, 176, 80);
            g.drawImageAt(8, 32, 81);
            localPlayer.draw(g);
            GameConfig.textLayout.drawTextWhite(g, 22, 100, "\u51A0\u519B");
            GameConfig.textLayout.drawTextWhite(g, 45, 118, "\u63095\u952E\u7EE7\u7EED");
            GameConfig.textLayout.drawTextWhite(g, 94, 138, "" + scoreBase);
            for (byte column = -2; column < 9; column++) {
                g.drawImage(44, 11 + column * 15, -38, 15, 15, GameCore.randomInt(100) % 6 * -15, 0);
                g.drawImage(44, 11 + column * 15, 20, 15, 15, GameCore.randomInt(100) % 6 * -15, 0);
            }
        } else if (phase == 3) {
            // Continue screen, with the countdown digit drawn from the same digit strip as the
            // clock.
            g.setColorRGB(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
            g.drawImageAt(43, 26, 10);
            g.setColorRGB(155, 155, 155);
            g.fillArc(34, 66, 60, 22, 0, 360);
            GameConfig.textLayout.drawTextWhite(g, 13, 102, "\u7EE7\u7EED");
            g.drawImage(37, 85, 102, 10, 8, countdown * -10, 0);
            GameConfig.textLayout.drawTextWhite(g, 32, 118, "\u5F97\u5206");
            GameConfig.textLayout.drawTextWhite(g, 74, 118, "" + scoreBase);
            localPlayer.draw(g);
        }
    }

    /**
     * Hiding the screen pauses the match only in mode 1, the same rule as the -7 key.
     */
    public final void hide() {
        if (config.mode == 1)
            paused = true;
    }

}

/**
 * Runs every menu-side screen of the fighting game through one object: the splash screens, the
 * title, the main menu, the high-score, help, about and story pages, the sound settings, the
 * versus host/join choice and fighter selection. The shared GameConfig's screenId chooses the
 * branch in each callback. activate fills state.items and the soft-key labels for the current
 * screen, and the key handlers, update and paint then read them. On the fighter-select screen (6)
 * in versus modes, onMessage and activateItem carry out a Bluetooth handshake through
 * ConnectionManager. The host picks first, the client answers, and both then switch to screen 7.
 */
public final class GameScreen implements ScreenState, MessageListener {
    /**
     * Vertical shift of the scrolling text in pixels. scrollBy keeps it at or below 0 and at or
     * above scrollLimit, so 0 shows the first line at the top.
     */
    private int scrollOffset = 0;
    /**
     * Tick counter for the two timed splash screens. update advances it once per call and switches
     * screens after 75.
     */
    private int idleTicks;
    /**
     * Remembers the main-menu cursor position between visits. It moves with selectedIndex only
     * while screenId is 2, and activate copies it back into selectedIndex when the main menu is
     * shown again.
     */
    private byte menuIndex;
    /**
     * Lowest allowed scrollOffset. Only drawScrollText computes it, so scrollBy clamps against the
     * value left by the last paint.
     */
    private int scrollLimit = 0;
    /**
     * True only for the pages whose text scrolls (help and story). When it is false, scrollBy does
     * nothing and no scroll bar is drawn.
     */
    private boolean scrollable = false;
    /**
     * Set on press and cleared on release of the up or down keys. update scrolls once per tick for
     * as long as either flag stays set.
     */
    private boolean scrollUpHeld;
    private boolean scrollDownHeld;
    /**
     * Index into state.items of the highlighted entry on list screens 2, 8 and 9. Paint and
     * activateItem compare the entry's text, not its position.
     */
    private byte selectedIndex;
    /**
     * Soft-key captions drawn by drawSoftKeys. An empty string means nothing is drawn for that
     * key.
     */
    private String leftLabel;
    private String rightLabel;
    private GameCore controller;
    private GameConfig state;
    /**
     * Top-left corner of the blinking selection cursor on the fighter grid. It only ever takes one
     * of five positions: (13,4), (51,4) and (89,4) on the top row, and (32,15) and (70,15) on the
     * lower row.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Set when a connection message has ended the session. The next key press on screen 6 then
     * closes the connection, clears the versus state and returns to the main menu.
     */
    private boolean pendingReset;
    /**
     * When true, paint overlays a dialog box with the lines of state.items on the fighter-select
     * screen.
     */
    private boolean messagePending;
    /**
     * Host only: true once the host has sent its own fighter pick. From then on only the back key
     * is accepted while the host waits.
     */
    private boolean opponentReady;
    /**
     * Client only: true once the host's pick has arrived. Until then the client ignores every key
     * except back.
     */
    private boolean fighterReady;
    private int fighterIndex;
    private MusicPlayer music;

    public GameScreen(GameCore controller, GameConfig state) {
        this.controller = controller;
        this.state = state;
        this.music = new MusicPlayer((short) 0);
    }

    // Bluetooth events received while choosing fighters in a versus game
    public final void onMessage(int i, byte[] bs) {
        // Handles connection events only on fighter select and only in versus mode. The handshake
        // runs like this: the host broadcasts {1, index}, the client stores it and may then pick,
        // and the client broadcasts {10, index}. The host then stores that, replies {2} and enters
        // screen 7, and the client enters screen 7 when the {2} arrives.
        if (this.state.screenId == 6 && this.state.mode != 1) {
            // Event 5 ends the session at once. The message replaces items and pendingReset makes
            // the next key press tear everything down.
            if (i == 5) {
                this.messagePending = true;
                this.state.items = GameConfig.textLayout.wrapText("your bluetooth service is disabled. press any key to go back to main menu.".toCharArray(), 124);
                this.pendingReset = true;
            } else if (i == 2 && this.state.connecting) {
                this.messagePending = true;
                this.state.items = GameConfig.textLayout.wrapText("opponent disconnected. press any key to go back to main menu.".toCharArray(), 124);
                this.pendingReset = true;
            } else if (this.state.mode == 2) {
                // Host side. Event 3 hides the waiting box and sets waitingForFighter, which makes
                // the host's fighter keys work (see onKeyPressed).
                switch (i) {
                    case 3:
                        this.messagePending = false;
                        this.state.waitingForFighter = true;
                        break;
                    default:
                        break;
                    case 4:
                        // Only a client pick, tagged 10, is accepted here. Its second byte becomes
                        // opponentIndex, and the {2} reply tells the client to start the match
                        // too.
                        if (bs[0] == 10) {
                            this.state.opponentIndex = bs[1];
                            ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{2});
                            this.messagePending = false;
                            this.controller.switchScreen((byte) 7);
                        }
                }
            } else if (this.state.mode == 3) {
                // Client side. Event 3 keeps the dialog open with the wait text, because the
                // client may not choose until the host's pick (tag 1) sets fighterReady. Tag 2 is
                // the host's reply that starts the match.
                switch (i) {
                    default:
                        break;
                    case 1:
                        this.state.items = GameConfig.textLayout.wrapText("cannot find a host. press any key to go back to main menu.".toCharArray(), 124);
                        this.pendingReset = true;
                        break;
                    case 3:
                        this.state.waitingForFighter = true;
                        this.state.items = GameConfig.textLayout.wrapText("please wait for opponent to select fighter.".toCharArray(), 124);
                        break;
                    case 4:
                        // The first byte is the message tag and the second is a fighter index.
                        // This is the same index the sender had in fighterIndex, cast to a byte.
                        switch (bs[0]) {
                            default:
                                break;
                            case 1:
                                this.state.opponentIndex = bs[1];
                                this.messagePending = false;
                                this.fighterReady = true;
                                break;
                            case 2:
                                this.controller.switchScreen((byte) 7);
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Draws state.items one per lineHeight, shifted by scrollOffset, and recomputes scrollLimit
     * from the item count as a side effect. While scrollable it also draws a scroll thumb 6 px
     * wide against the right edge, sized and placed in proportion to the visible part.
     */
    private final void drawScrollText(ImageDrawer drawer, int x, int top, int right, int bottom, int lineHeight) {
        for (short line = 0; line < this.state.items.length; line++) {
            // Draws a line only if its shifted y falls in [top, bottom). Lines scrolled above top
            // or past bottom are skipped, not clipped.
            if (top + lineHeight * line + this.scrollOffset >= top && top + lineHeight * line + this.scrollOffset < bottom) {
                GameConfig.textLayout.drawTextWhite(drawer, x, top + lineHeight * line + this.scrollOffset, this.state.items[line]);
            }
        }
        if (this.scrollable) {
            short viewHeight = (short) (bottom - top);
            short contentHeight = (short) (this.state.items.length * lineHeight);
            // Example from the help page: 20 items at 20 px with top -6 and bottom 148 give
            // viewHeight 154 and contentHeight 400, so scrollLimit is -246.
            this.scrollLimit = (short) (viewHeight - contentHeight);
            drawer.setColorRGB(254, 254, 254);
            // With the help page numbers, the thumb is 154*154/400 = 59 px tall. At scrollOffset
            // -246 its top is -6 + 246*154/400 = -6 + 94 = 88, so it ends at 147, just inside
            // bottom.
            drawer.fillRect(right - 6, top + (-this.scrollOffset * viewHeight) / contentHeight, 6, viewHeight * viewHeight / contentHeight);
            drawer.drawLine(right - 3, top, right - 3, bottom);
        }
    }

    /**
     * Returns the text to its first line and turns scrolling on or off for the page that activate
     * has just filled.
     */
    private final void resetScroll(boolean flag) {
        this.scrollOffset = 0;
        this.scrollable = flag;
    }

    // Horizontal offset into the stat bar image for a stat level
    private final byte toBarOffset(byte b) {
        // Maps stat level 3 to 0, 2 to -33 and 1 to -66, stepping one 33 px cell per level. Any
        // other value gives 0, the same as level 3.
        if (b == 3) {
            return 0;
        } else if (b == 2) {
            return -33;
        } else {
            return (byte) (b == 1 ? -66 : 0);
        }
    }

    /**
     * Handles the back soft key. On the main menu it stops the controller, and the text pages, the
     * versus choice and fighter select return to the main menu. The other screens ignore it.
     */
    private final void goBack() {
        switch (this.state.screenId) {
            default:
                return;
            case 0:
                return;
            case 1:
                return;
            case 2:
                this.controller.stop();
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
                // Leaving versus fighter select ends the session. It clears connecting and
                // waitingForFighter so the next visit opens a new connection, resets the score and
                // closes the connection.
                if (this.state.screenId == 6 && this.state.mode != 1) {
                    this.state.connecting = false;
                    this.state.waitingForFighter = false;
                    this.state.wins = 0;
                    this.state.losses = 0;
                    ConnectionManager.getInstance().close((byte) 2);
                }
                this.controller.switchScreen((byte) 2);
                return;
            case 7:
                return;
            case 8:
                return;
        }
    }

    /**
     * Prepares the screen named by screenId: it sets the items, the soft-key labels and the
     * selection or scroll state that paint and the key handlers read. Screen 1 only starts the
     * music.
     */
    public final void activate() {
        switch (this.state.screenId) {
            case 0:
                return;
            case 1:
                this.music.play();
                return;
            case 2:
                // The two lists differ by one leading entry. A remembered menuIndex therefore
                // names a position, not an entry, and can highlight a different entry after
                // active changes.
                if (!this.state.active) {
                    this.state.items = new String[]{"开始游戏", "蓝牙对战", "故事", "设置", "最高得分", "帮助", "关于", "退出游戏"};
                } else {
                    this.state.items = new String[]{"继续游戏", "开始游戏", "蓝牙对战", "故事", "设置", "最高得分", "帮助", "关于", "退出游戏"};
                }
                // Puts the cursor back where the player left the main menu.
                this.selectedIndex = this.menuIndex;
                this.leftLabel = "选择";
                this.rightLabel = "退出";
                return;
            case 3:
                // The high score is the int built from the first four bytes of record 1 of the
                // store named 最高得分. The three blank lines in front push it down to the fourth text
                // line.
                byte[] record = StorageUtil.readRecord("最高得分", 1);
                String[] lines = new String[4];
                lines[0] = "";
                lines[1] = "";
                lines[2] = "";
                lines[3] = "" + StorageUtil.bytesToInt(record[0], record[1], record[2], record[3]);
                this.state.items = lines;
                this.leftLabel = "";
                this.rightLabel = "返回";
                resetScroll(false);
                return;
            case 4:
                this.state.items = new String[]{"尽你最大努力在99秒时间", "内打倒你的对手！比赛采", "用3局2胜制，先取得2", "胜利的可以进入下一轮比", "赛，战胜所有对手将成为", "最后的冠军。", "操作说明：", "屏幕下方的条是比赛中得", "到的能量，达到一定数量", "就会升级，包括LV0~LV3", "四个等级；", "1，3键 拳攻击；", "7，9键 腿攻击；", "4键 向左；", "6键 向右；", "*/#/0键 当能量达到LV1或", "以上时释放能量使用技能；", "", "5键 当能量达到LV3时释", "放能量使用终极技能。"};
                this.leftLabel = "";
                this.rightLabel = "返回";
                // Only help and story scroll. The high-score and about pages are short enough to
                // show unscrolled.
                resetScroll(true);
                return;
            case 5:
                this.state.items = new String[]{"示例工作室 互联网世界", "时尚魅力 真我在线", "www.studio.example", "客服电话：010-55501234", "客服E-mail：", "service@studio.example"};
                this.leftLabel = "";
                this.rightLabel = "返回";
                resetScroll(false);
                return;
            case 6:
                if (this.state.mode != 1) {
                    // The connection is opened only once per session. connecting stays true across
                    // visits until goBack or a pendingReset clears it, so coming back
                    // here only rebinds the listener. The host (mode 2) listens and the client
                    // (mode 3) connects using the same service string, which both sides must
                    // share.
                    if (!this.state.connecting) {
                        if (this.state.mode == 2) {
                            this.state.items = GameConfig.textLayout.wrapText("waiting for opponent...".toCharArray(), 118);
                            ConnectionManager.getInstance().listen(1, "e2f43f9f87f84024884b067a2c6a6e16", this);
                        } else {
                            this.state.items = GameConfig.textLayout.wrapText("connecting host...".toCharArray(), 118);
                            ConnectionManager.getInstance().connect("e2f43f9f87f84024884b067a2c6a6e16", this);
                        }
                        this.state.connecting = true;
                    }
                    // The listener is set again on every visit, even when the connection is
                    // already open, so events keep reaching this object.
                    ConnectionManager.getInstance().setListener(this);
                    this.opponentReady = false;
                    this.fighterReady = false;
                    // Before event 3 has set waitingForFighter, the waiting or connecting text
                    // stays in the dialog. A client that is already waiting sees the wait-for-pick
                    // text instead. A host that is already waiting keeps whatever messagePending
                    // was before.
                    if (!this.state.waitingForFighter) {
                        this.messagePending = true;
                    } else if (this.state.waitingForFighter && this.state.mode == 3) {
                        this.messagePending = true;
                        this.state.items = GameConfig.textLayout.wrapText("please wait for opponent to select fighter.".toCharArray(), 124);
                    }
                } else {
                    this.messagePending = false;
                }
                // Every visit starts on the first fighter, with the cursor on the top-left grid
                // cell, so the cursor and fighterIndex start in step.
                this.cursorX = 13;
                this.cursorY = 4;
                this.fighterIndex = 0;
                this.state.selectedFighter = Fighter.create(GameCanvas2.PLAYER_NAMES[0], (byte) -1);
                this.leftLabel = "选择";
                this.rightLabel = "返回";
                return;
            case 7:
                return;
            case 8:
                this.state.items = new String[]{"声音 开", "声音 关"};
                this.selectedIndex = 0;
                this.leftLabel = "切换";
                this.rightLabel = "确定";
                return;
            case 9:
                this.state.items = new String[]{"创建游戏", "加入游戏"};
                this.selectedIndex = 0;
                this.leftLabel = "选择";
                this.rightLabel = "返回";
                return;
            case 10:
                this.state.items = new String[]{"为了获得500万美金的奖", "赏，世界各地的武术高手", "聚集与由国际黑手党联盟", "举办的格斗大会，经过多", "轮淘汰赛，最终5人进入", "决赛：小丑呢姆，小兰，", "杰米，蓝光，王芳。", " ", "小丑呢姆是一个暗杀组织", "的重要成员，此次前来并", "非为了奖金，而是受雇与", "某大国政府前来暗杀黑手", "党联盟的首脑。", " ", "小兰自小是孤儿，被一民", "间武学家收养，为了支付", "给师傅治病的巨额费用而", "参加这次格斗大会。", " ", "杰米是一个建筑工人，由", "于好朋友受怨被捕入狱，", "为了请最好的律师和付高", "昂的保释金而参加这次格", "斗大会。", " ", "蓝光是GPA公司研制的最", "新的保安机器人，为了测", "试它的性能，而通过非正", "常手段让它参加这次格斗", "大会。", " ", "王芳出生与正统的武道家", "，为了证明自己的实力而", "来参加这次格斗大会。"};
                this.leftLabel = "";
                this.rightLabel = "返回";
                resetScroll(true);
                return;
            default:
                return;
        }
    }

    /**
     * Moves the text by i pixels and clamps the result to [scrollLimit, 0]. Positive i moves
     * toward the first line, so from -100 a step of 20 gives -80, and from -10 it gives 0.
     */
    private final void scrollBy(int i) {
        if (this.scrollable) {
            if (this.state.items == null) {
                return;
            }
            this.scrollOffset += i;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
            if (this.scrollOffset < this.scrollLimit) {
                this.scrollOffset = this.scrollLimit;
            }
        }
    }

    /**
     * Per-tick logic. It runs the splash timers and keeps scrolling while an up or down key is
     * held.
     */
    public final void update() {
        switch (this.state.screenId) {
            case -1:
                // After 76 ticks the first splash gives way to screen 0, and the counter is reset
                // so that screen 0 is timed from zero.
                this.idleTicks++;
                if (this.idleTicks > 75) {
                    this.controller.switchScreen((byte) 0);
                    this.idleTicks = 0;
                    return;
                }
                return;
            case 0:
                this.idleTicks++;
                if (this.idleTicks > 75) {
                    this.controller.switchScreen((byte) 1);
                    return;
                }
                return;
            case 1:
            case 2:
            case 6:
            case 7:
                return;
            case 3:
            case 4:
            case 5:
            case 10:
                // Scrolls 20 px per tick. Up wins if both keys are held.
                if (this.scrollUpHeld) {
                    scrollBy(20);
                    return;
                } else if (this.scrollDownHeld) {
                    scrollBy(-20);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Left caption at (-10,148) and right caption at (138,148). An empty label is skipped.
     */
    private final void drawSoftKeys(ImageDrawer drawer) {
        if (!this.leftLabel.equals("")) {
            GameConfig.textLayout.drawTextWhite(drawer, -10, 148, this.leftLabel);
        }
        if (!this.rightLabel.equals("")) {
            GameConfig.textLayout.drawTextWhite(drawer, 138, 148, this.rightLabel);
        }
    }

    /**
     * Acts on the fire or select key for the highlighted entry or the chosen fighter.
     */
    private final void activateItem() {
        switch (this.state.screenId) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                // Entries are matched by their text. This works whether or not the extra 继续游戏
                // entry shifts the positions of the others.
                if (this.state.items[this.selectedIndex].equals("继续游戏")) {
                    this.controller.switchScreen((byte) 7);
                    return;
                } else if (this.state.items[this.selectedIndex].equals("开始游戏")) {
                    this.state.mode = 1;
                    this.state.active = false;
                    this.controller.switchScreen((byte) 6);
                    return;
                } else if (this.state.items[this.selectedIndex].equals("蓝牙对战")) {
                    this.controller.switchScreen((byte) 9);
                    return;
                } else if (this.state.items[this.selectedIndex].equals("故事")) {
                    this.controller.switchScreen((byte) 10);
                    return;
                } else if (this.state.items[this.selectedIndex].equals("设置")) {
                    this.controller.switchScreen((byte) 8);
                    return;
                } else if (this.state.items[this.selectedIndex].equals("最高得分")) {
                    this.controller.switchScreen((byte) 3);
                    return;
                } else if (this.state.items[this.selectedIndex].equals("帮助")) {
                    this.controller.switchScreen((byte) 4);
                    return;
                } else if (this.state.items[this.selectedIndex].equals("关于")) {
                    this.controller.switchScreen((byte) 5);
                    return;
                } else if (this.state.items[this.selectedIndex].equals("退出游戏")) {
                    this.controller.stop();
                    return;
                } else {
                    return;
                }
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                // The host sends its pick tagged 1. It then locks its own keys through
                // opponentReady and shows the wait text until the client's tagged-10 pick arrives
                // in onMessage.
                if (this.state.mode == 2) {
                    ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{1, (byte) this.fighterIndex});
                    this.opponentReady = true;
                    this.messagePending = true;
                    this.state.items = GameConfig.textLayout.wrapText("please wait for opponent to select fighter.".toCharArray(), 124);
                    return;
                } else if (this.state.mode == 3) {
                    // The client sends its pick tagged 10 and leaves the screen only when the
                    // host's {2} reply arrives in onMessage.
                    ConnectionManager.getInstance().broadcast((byte) 4, new byte[]{10, (byte) this.fighterIndex});
                    return;
                } else {
                    // Single player: the chosen fighter is already in state.selectedFighter, so
                    // the game screen starts at once.
                    this.controller.switchScreen((byte) 7);
                    return;
                }
            case 7:
                return;
            case 8:
                return;
            case 9:
                // 创建游戏 hosts (mode 2) and 加入游戏 joins (mode 3); either starts afresh, as
                // 开始游戏 does.
                this.state.mode = (byte) (this.state.items[this.selectedIndex].equals("创建游戏") ? 2 : 3);
                this.state.active = false;
                this.controller.switchScreen((byte) 6);
                return;
            case 10:
                return;
            default:
                return;
        }
    }

    public final void release() {
        this.controller.getGraphics().clearImages();
    }

    /**
     * Key handling per screen. 50, 52, 53, 54 and 56 are the key codes of digits 2, 4, 5, 6 and 8,
     * which the handler accepts alongside the negative direction, fire and soft-key codes.
     */
    public final void onKeyPressed(int i) {
        switch (this.state.screenId) {
            case 7:
            default:
                return;
            case -1:
                this.controller.switchScreen((byte) 0);
                return;
            case 0:
                this.controller.switchScreen((byte) 1);
                return;
            case 1:
                this.controller.switchScreen((byte) 2);
                return;
            case 2:
            case 9:
                // Main menu and versus choice share this navigation. Moving past either end wraps
                // around, so with 8 items, down from index 7 goes to 0 and up from 0 goes to 7.
                switch (i) {
                    default:
                        return;
                    case -7:
                        goBack();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        activateItem();
                        return;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        // On the main menu, menuIndex steps together with selectedIndex so
                        // activate can restore it later.
                        if (this.selectedIndex < this.state.items.length - 1) {
                            this.selectedIndex++;
                            if (this.state.screenId == 2) {
                                this.menuIndex++;
                                return;
                            }
                            return;
                        }
                        this.selectedIndex = 0;
                        this.menuIndex = this.selectedIndex;
                        return;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                            if (this.state.screenId == 2) {
                                this.menuIndex--;
                                return;
                            }
                            return;
                        }
                        this.selectedIndex = (byte) (this.state.items.length - 1);
                        this.menuIndex = this.selectedIndex;
                        return;
                }
            case 3:
            case 4:
            case 5:
            case 10:
                // Up and down only set the held flags. The scrolling itself happens in update
                // until onKeyReleased clears them.
                if (i == -1 || i == 50) {
                    this.scrollUpHeld = true;
                    return;
                } else if (i == -2 || i == 56) {
                    this.scrollDownHeld = true;
                    return;
                } else if (i == -7) {
                    this.controller.switchScreen((byte) 2);
                    return;
                } else {
                    return;
                }
            case 6:
                // After a connection message, any key ends the session and returns to screen 2,
                // clearing the same state as goBack.
                if (this.pendingReset) {
                    this.pendingReset = false;
                    this.state.connecting = false;
                    this.state.waitingForFighter = false;
                    this.state.wins = 0;
                    this.state.losses = 0;
                    ConnectionManager.getInstance().close((byte) 2);
                    this.controller.switchScreen((byte) 2);
                    return;
                } else if (((this.state.mode == 3 && !this.fighterReady) || (this.state.mode == 2 && this.opponentReady) || (this.state.mode == 2 && !this.state.waitingForFighter)) && i != -7) {
                    return;
                } else {
                    switch (i) {
                        default:
                            return;
                        case -7:
                            goBack();
                            return;
                        case -6:
                        case -5:
                        case 53:
                            activateItem();
                            return;
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            // The cursor zigzags between the rows. Going right, it visits (13,4),
                            // (32,15), (51,4), (70,15), (89,4) and wraps to (13,4), and going left
                            // runs the same path backward. fighterIndex wraps separately over
                            // PLAYER_NAMES.
                            switch (i) {
                                default:
                                    break;
                                case -4:
                                case 54:
                                    // Right from (51,4) matches the second condition and moves to
                                    // (70,15), and from (89,4) it wraps to (13,4).
                                    if (this.cursorX == 89 && this.cursorY == 4) {
                                        this.cursorX = 13;
                                        this.cursorY = 4;
                                    } else if ((this.cursorX == 13 || this.cursorX == 51) && this.cursorY == 4) {
                                        this.cursorX += 19;
                                        this.cursorY += 11;
                                    } else if ((this.cursorX == 32 || this.cursorX == 70) && this.cursorY == 15) {
                                        this.cursorX += 19;
                                        this.cursorY -= 11;
                                    }
                                    if (this.fighterIndex != GameCanvas2.PLAYER_NAMES.length - 1) {
                                        this.fighterIndex++;
                                        break;
                                    } else {
                                        this.fighterIndex = 0;
                                        break;
                                    }
                                case -3:
                                case 52:
                                    // Left from (13,4) wraps to (89,4), and from (89,4) it drops
                                    // to (70,15).
                                    if (this.cursorX == 13 && this.cursorY == 4) {
                                        this.cursorX = 89;
                                        this.cursorY = 4;
                                    } else if ((this.cursorX == 70 || this.cursorX == 32) && this.cursorY == 15) {
                                        this.cursorX -= 19;
                                        this.cursorY -= 11;
                                    } else if ((this.cursorX == 89 || this.cursorX == 51) && this.cursorY == 4) {
                                        this.cursorX -= 19;
                                        this.cursorY += 11;
                                    }
                                    if (this.fighterIndex != 0) {
                                        this.fighterIndex--;
                                        break;
                                    } else {
                                        this.fighterIndex = GameCanvas2.PLAYER_NAMES.length - 1;
                                        break;
                                    }
                            }
                            // Rebuilds the displayed fighter after each move, so the stat bars in
                            // paint always show the fighter at fighterIndex.
                            this.state.selectedFighter = Fighter.create(GameCanvas2.PLAYER_NAMES[this.fighterIndex], (byte) -1);
                            return;
                    }
                }
            case 8:
                // On the sound settings, the select and fire keys cycle between the two entries
                // and back applies the highlighted one. Turning sound on keeps this screen open,
                // while turning it off also returns to the main menu.
                if (i == -6 || i == -5) {
                    if (this.selectedIndex < this.state.items.length - 1) {
                        this.selectedIndex++;
                        return;
                    } else {
                        this.selectedIndex = 0;
                        return;
                    }
                } else if (i == -7 || i == -5) {
                    if (this.state.items[this.selectedIndex].equals("声音 开")) {
                        this.music.setSoundEnabled(true);
                        this.music.play();
                        return;
                    }
                    if (this.state.items[this.selectedIndex].equals("声音 关")) {
                        this.music.setSoundEnabled(false);
                        this.music.stopMusic();
                        this.controller.switchScreen((byte) 2);
                        return;
                    }
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Only the scrolling text pages react to key release, clearing the matching held flag.
     */
    public final void onKeyReleased(int i) {
        switch (this.state.screenId) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                return;
            case 3:
            case 4:
            case 5:
            case 10:
                if (i == -1 || i == 50) {
                    this.scrollUpHeld = false;
                    return;
                } else if (i == -2 || i == 56) {
                    this.scrollDownHeld = false;
                    return;
                } else {
                    return;
                }
        }
    }

    public final void show() {
    }

    /**
     * Draws the current screen on a 176x208 area. Fills and backgrounds start at (-offsetX,
     * -offsetY), which cancels the drawer's offset and covers the whole display.
     */
    public final void paint(ImageDrawer drawer) {
        switch (this.state.screenId) {
            case -1:
                drawer.setColor(16777215);
                drawer.fillRect(-drawer.offsetX, -drawer.offsetY, 176, 208);
                drawer.drawImageAt(46, 0, 0);
                return;
            case 0:
                drawer.setColor(16777215);
                drawer.fillRect(-drawer.offsetX, -drawer.offsetY, 176, 208);
                drawer.drawImageNoOffset(0, 0, 0);
                return;
            case 1:
                drawer.drawImageAt(1, -drawer.offsetX, -drawer.offsetY);
                drawer.drawImageAt(22, 1, 10);
                // The prompt is visible for the second half of every 600 ms. It is drawn in black
                // one pixel lower and to the right, then in white on top, giving a shadow.
                if (System.currentTimeMillis() % 600 > 300) {
                    GameConfig.textLayout.drawTextColored(drawer, 65, 127, "按任意键继续", (byte) 17, 0);
                    GameConfig.textLayout.drawTextColored(drawer, 64, 126, "按任意键继续", (byte) 17, 16777215);
                    return;
                }
                return;
            case 2:
            case 8:
            case 9:
                drawer.drawImageAt(1, -drawer.offsetX, -drawer.offsetY);
                drawer.drawImageAt(22, 1, 10);
                drawer.drawImageAt(3, 9, 117);
                // The caption image is chosen by the highlighted entry's text. Settings entries
                // have their own images, and an entry with no match draws no caption.
                if (this.state.items[this.selectedIndex].equals("继续游戏")) {
                    drawer.drawImageAt(47, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("开始游戏")) {
                    drawer.drawImageAt(48, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("故事")) {
                    drawer.drawImageAt(49, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("设置")) {
                    drawer.drawImageAt(50, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("最高得分")) {
                    drawer.drawImageAt(51, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("帮助")) {
                    drawer.drawImageAt(52, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("关于")) {
                    drawer.drawImageAt(53, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("退出游戏")) {
                    drawer.drawImageAt(54, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("声音 开")) {
                    drawer.drawImageAt(55, 30, 123);
                } else if (this.state.items[this.selectedIndex].equals("声音 关")) {
                    drawer.drawImageAt(56, 30, 123);
                }
                drawSoftKeys(drawer);
                return;
            case 3:
            case 4:
            case 5:
            case 10:
                drawer.setColorRGB(0, 0, 0);
                drawer.fillRect(-drawer.offsetX, -drawer.offsetY, 176, 208);
                if (this.state.screenId == 3) {
                    GameConfig.textLayout.drawTextColored(drawer, 64, 2, "最高得分", (byte) 17, 16777215);
                } else if (this.state.screenId == 4) {
                    GameConfig.textLayout.drawTextColored(drawer, 64, -28, "帮助", (byte) 17, 16777215);
                } else if (this.state.screenId == 5) {
                    GameConfig.textLayout.drawTextColored(drawer, 64, -28, "关于", (byte) 17, 16777215);
                } else if (this.state.screenId == 10) {
                    GameConfig.textLayout.drawTextColored(drawer, 64, -28, "故事", (byte) 17, 16777215);
                }
                // The scroll view spans y -6 to 148 with 20 px lines, and its scroll bar sits
                // against x 146.
                drawScrollText(drawer, 64, -6, 146, 148, 20);
                drawSoftKeys(drawer);
                return;
            case 6:
                drawer.setColorRGB(255, 255, 255);
                drawer.fillRect(-drawer.offsetX, -drawer.offsetY, 176, 208);
                drawer.drawImageAt(27, -drawer.offsetX, -drawer.offsetY);
                drawer.drawImageAt(4, -drawer.offsetX, 0);
                drawer.drawImageAt(5, 14, 5);
                // Blinking selection cursor
                if (System.currentTimeMillis() % 300 > 150) {
                    drawer.drawImageAt(6, this.cursorX, this.cursorY);
                }
                drawer.drawImageAt(21, 45, 41);
                byte portrait = GameCanvas2.PORTRAIT_IMAGES[this.fighterIndex];
                // The portrait is anchored at its bottom-right corner (128, 71). A 40x50 image
                // would be drawn at (88, 21).
                drawer.drawImageAt(portrait, 128 - drawer.getImageWidth(portrait), 71 - drawer.getImageHeight(portrait));
                drawer.drawImageAt(39, 16, 73);
                // Five stat rows sit 16 px apart from y 73. Each row shows a 33x16 cell of the bar
                // image chosen by toBarOffset.
                drawer.drawImage(40, 90, 73, 33, 16, toBarOffset(this.state.selectedFighter.weight), 0);
                drawer.drawImage(40, 90, 89, 33, 16, toBarOffset(this.state.selectedFighter.speed), 0);
                drawer.drawImage(40, 90, 105, 33, 16, toBarOffset(this.state.selectedFighter.stepSize), 0);
                drawer.drawImage(40, 90, 121, 33, 16, toBarOffset(this.state.selectedFighter.defense), 0);
                drawer.drawImage(40, 90, 137, 33, 16, toBarOffset(this.state.selectedFighter.damage), 0);
                // The fighter's name comes from a strip image of 12 px rows. The strip is shifted
                // up by 12 px per fighterIndex, so index 2 uses an offset of -24.
                drawer.drawImage(45, -10, 57, 106, 12, 0, this.fighterIndex * -12);
                // Resets the clip to the full 176x208 screen before the soft keys and the dialog
                // are drawn.
                drawer.setClip(-drawer.offsetX, -drawer.offsetY, 176, 208);
                drawSoftKeys(drawer);
                // The dialog is a grey-bordered white box at (0,30). Its black text lines are 9 px
                // apart from y 35, so the third line is at y 53.
                if (this.messagePending) {
                    drawer.setColorRGB(155, 155, 155);
                    drawer.drawRect(0, 30, 127, 55);
                    drawer.setColorRGB(255, 255, 255);
                    drawer.fillRect(1, 31, 126, 54);
                    drawer.setColorRGB(0, 0, 0);
                    for (byte line = 0; line < this.state.items.length; line++) {
                        GameConfig.textLayout.drawTextColored(drawer, 5, 35 + (line * 9), this.state.items[line], (byte) 1, 0);
                    }
                }
                // Versus modes also show the session's wins and losses in the top-left corner.
                if (this.state.mode != 1) {
                    GameConfig.textLayout.drawTextWhite(drawer, 2, 2, "胜利:  " + this.state.wins);
                    GameConfig.textLayout.drawTextWhite(drawer, 2, 10, "失败: " + this.state.losses);
                    return;
                }
                return;
            case 7:
                return;
            default:
                return;
        }
    }

    public final void hide() {
    }
}

/*
 * Runs a 20-day drop-placing puzzle game on a 176x208 full-screen canvas, organised as a state
 * machine keyed by the integer screen. A background thread ticks about every 100 ms to advance
 * timers and game logic, keyPressed changes state in response to keys, and paint draws whichever
 * screen is current. Every screen change goes through the loading screen 10: the caller sets
 * prevState (what to release) and nextState (what to prepare), and the tick loop does both before
 * switching. GameBoard holds the board, while this class owns the cursor, drop history, lives,
 * time, music and the record stores for progress, replays and message counters.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run() is the game loop; the thread is started by startThread, not by
 * the constructor.
 */
public final class WaterCanvas extends FullCanvas implements Runnable {
    /**
     * Created once in the constructor with a back-reference to this canvas; its filled count,
     * updateStatus, addSpecialEffect and paint drive both live play and replays.
     */
    private GameBoard board;

    /**
     * The one MIDI player in use; loadMusic replaces it, and closeMusic closes it and sets it to
     * null.
     */
    private Player player;

    /**
     * Held only while a save or load method runs; each of those methods sets it back to null at
     * the end, whether or not it succeeded.
     */
    private RecordStore recordStore;

    /**
     * 当前屏幕
     */
    public volatile int screen;

    /**
     * 上一个屏幕
     */
    int prevState;

    /**
     * 下一个屏幕
     */
    int nextState;

    /**
     * Zero-based day index from 0 to 19, used to index dayInfo, storyText, endingText and
     * levelStatus and to pick replay slot level + 1; it becomes 20 only briefly after the last
     * day, before the win screen.
     */
    int level;

    /**
     * Sub-page of menu screen 60: 0 is the main menu, 1 the sound page, 2 help and 3 day
     * selection; both paint and keyPressed switch on it.
     */
    private int menuMode;

    /**
     * Highlighted item. The main menu uses 0 to 4, while the option and purchase screens use 5 to
     * 8, so selection - 4 gives purchase kind 1 to 4.
     */
    public int selection;

    /**
     * Counter whose meaning depends on the screen: splash frame count, day-card delay, failure and
     * win screen delays, menu cycle, and during play the frame of the target animation.
     */
    public int timer;

    /**
     * Incremented after each load or unload step and reset to 0 once a transition finishes; the
     * loading screen uses progress % 4 to choose how many dots to draw.
     */
    public int progress;

    private WaterMid midlet;

    /**
     * Created just before each purchase is started, and used by PurchaseThread to send the
     * messages.
     */
    ResourceLoader loader;

    /**
     * Persisted purchase tier: 0 for none, 1 after kind 3, 2 after kind 4. Tier 1 hides the 4.5
     * option on the purchase screens, tier 2 skips them entirely, and any tier above 0 allows
     * maxLevel to advance when a day is finished.
     */
    private int purchaseLevel;

    private Thread thread;

    /**
     * 线程结束标志
     */
    private boolean stopped;

    /**
     * Splash picture for screen 5; loaded by loadIntroImage and released when that screen is left.
     */
    private Image introImage;

    private Image helpImage;

    private Image confirmImage;

    private Image backImage;

    /**
     * Sheet of caption strips. Callers clip an 18-pixel-high window and offset the whole image
     * vertically so that only the wanted strip falls inside the window.
     */
    private Image wordImage;

    /**
     * Sheets menu0 to menu3, loaded together by loadMenuImages; index 3 holds the main-menu button
     * bar.
     */
    private Image[] menuImages;

    /**
     * Two flags per day, persisted: [0] is 1 when the answer replay is unlocked and [1] is 1 when
     * a replay of the player's own solution is saved. Their combination picks screen 25, 26, 27 or
     * 28 before a day is played.
     */
    private int[][] levelStatus;

    /**
     * Reused for whatever full-screen picture is current: the story and ending pictures, the help
     * picture on screen 24, and the play background loaded by loadLevel.
     */
    private Image sceneImage;

    /**
     * 目标
     */
    private Image targetImage;

    /**
     * Strip of digit cells 7 pixels wide, with cell n holding digit n, as drawNumber assumes.
     */
    private Image numberImage;

    /**
     * 毒物
     */
    private Image poisonImage;

    /**
     * 光标X坐标
     */
    private int cursorX;

    /**
     * 光标Y坐标
     */
    private int cursorY;

    /**
     * 目标绘制X坐标
     */
    private int pixelX;

    /**
     * 目标绘制Y坐标
     */
    private int pixelY;

    /**
     * Page index shared by story, ending and help text; it is reset when those screens are left so
     * that the next one starts at page 0.
     */
    private int textIndex;

    /**
     * Index of the next entry in placements to replay on screens 80 and 81.
     */
    public int stepIndex;

    /**
     * 剩余毒物
     */
    public int remaining;

    /**
     * 最大关卡
     */
    private int maxLevel;

    /**
     * 玩家命数
     */
    public int lives;

    /**
     * 剩余时间
     */
    public int timeLeft;

    /**
     * 下一滴的落点下标
     */
    public int hitIndex;

    /**
     * 继续游戏标志
     */
    private boolean continued;

    /**
     * 音乐开关
     */
    private boolean soundOn;

    /**
     * loadLevel sets this true for a fresh day. While it is false, the drop key does nothing and
     * updatePlaying and updateReplay skip both their end checks and replay steps.
     */
    public boolean boardActive;

    /**
     * 回放是否已开始
     */
    private boolean startRequested;

    /**
     * Small plain proportional font, applied at the start of every paint.
     */
    public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * 发送短信计数
     */
    private int smsCount;

    /**
     * Help pages, one array of lines per page; help mode shows page textIndex and a counter of
     * textIndex + 1 over the page count.
     */
    private final String[][] helpText = {
        {"背景故事：", "麻原省医院为了", "研究活性细菌，", "从省医学院调了", "一个实习护士来", "协助工作。"},
        {"操作说明：", "数字键2 8 4 6", "或者导航方向键", "控制滴管移动，", "5键或者导航键", "中键为滴培养液"},
        {"左软键：", "确定/主菜单", "右软键：", "返回/暂停"}
    };

    /**
     * One row per day with the day name, date and weekday shown on day card screen 15; its 20 rows
     * bound level.
     */
    private final String[][] dayInfo = {
        {"第一天", "1月1日", "星期一"},
        {"第二天", "1月2日", "星期二"},
        {"第三天", "1月3日", "星期三"},
        {"第四天", "1月4日", "星期四"},
        {"第五天", "1月5日", "星期五"},
        {"第六天", "1月8日", "星期一"},
        {"第七天", "1月9日", "星期二"},
        {"第八天", "1月10日", "星期三"},
        {"第九天", "1月11日", "星期四"},
        {"第十天", "1月12日", "星期五"},
        {"第十一天", "1月15日", "星期一"},
        {"第十二天", "1月16日", "星期二"},
        {"第十三天", "1月17日", "星期三"},
        {"第十四天", "1月18日", "星期四"},
        {"第十五天", "1月19日", "星期五"},
        {"第十六天", "1月22日", "星期一"},
        {"第十七天", "1月23日", "星期二"},
        {"第十八天", "1月24日", "星期三"},
        {"第十九天", "1月25日", "星期四"},
        {"第二十天", "1月26日", "星期五"}
    };

    /**
     * Indexed as [level][page][line]. Screen 20 shows one page at a time, with at most two lines
     * at y 168 and 188 inside the 40-pixel bar at the bottom.
     */
    private final String[][][] storyText = {
        {{"医生，我是新调来的", "您的助手美惠，请多"}, {"关照！试验细菌准备", "好了，您可以开始工"}, {"作了。"}},
        {{"新的菌种已经准备好", "了，您可以继续试验"}, {"了。"}},
        {{"早上好，又要开始一", "天紧张的工作了，加"}, {"油哦。"}},
        {{"今天午餐我会特意叫", "餐馆为您定做，希望"}, {"您能喜欢。嘻嘻，继", "续工作吧…"}},
        {{"昨天的饭菜您喜欢吗", "？其实我也是个厨房"}, {"高手呢！"}},
        {{"紧张一周的工作又开", "始了，祝我们一切顺"}, {"利！"}},
        {{"早上好，昨天休息的", "还好吧，要开始工作"}, {"了哦！"}},
        {{"希望今天一切顺利，", "菌种已经准备好了，"}, {"请开始吧！"}},
        {{"能与你一起工作好高", "兴，请继续工作"}},
        {{"今天是周末，希望能", "早些完成工作。"}},
        {{"新的一周开始了，加", "油…"}},
        {{"周二好呀，今天下班", "后我们去游泳好吗？"}},
        {{"昨天玩的好高兴。现", "在试验进入关键阶段"}, {"了，希望您能突破难", "关，我相信你一定行"}, {"的!"}},
        {{"今天的试验更具挑战", "性了，加油啊！"}},
        {{"试验准备好了，您准", "备好迎接挑战了吗？"}},
        {{"最后这五天，是试验", "成功的关键，一定要"}, {"成功啊！"}},
        {{"还有四天，试验就能", "成功了，我为你加油!"}},
        {{"试验最后三天，一切", "就看你的了！"}},
        {{"还有2天就成功了，", "你要坚持住呀。"}},
        {{"胜负就在今天了，我", "等着你成功的消息。"}}
    };

    /**
     * Same [level][page][line] layout as storyText, shown on screen 45 after a day is cleared or
     * skipped.
     */
    private final String[][][] endingText = {
        {{"恩，看来是个好的开", "始，继续努力哦！"}},
        {{"嘻嘻，看来您是个很", "聪明的医生呢。"}},
        {{"看来又取得了进展，", "很高兴能与您一起工"}, {"作。"}},
        {{"您又通过了，真是年", "轻有为啊!"}},
        {{"太好了又搞定了，周", "末快乐!"}},
        {{"今天试验顺利完成，", "我相信我们的试验一"}, {"定会取得成功!"}},
        {{"今天试验顺利完成，", "我相信您的试验一定"}, {"会取得成功!"}},
        {{"今天任务完成，真累", "啊，要是能美餐一顿"}, {"就好了!"}},
        {{"你真厉害呀！什么，", "请我吃饭？不过，今"}, {"天不行呀…"}},
        {{"太好了，可以下班了", "！好吧，今天我们一"}, {"起去吃生鱼"}},
        {{"上次的晚餐真的很好", "吃，有时间我再请你"}, {"去吧。"}},
        {{"太好了，快走吧，嘻", "嘻..."}},
        {{"你太出色了，这么难", "的试验都成功了！"}},
        {{"太棒了，你真是厉害", "呀，怪不得那么多女"}, {"孩子喜欢你呢"}},
        {{"耶，成功过关，我真", "的有点喜欢你了呢。"}},
        {{"真为你高兴，今天去", "我家用餐吧，我的手"}, {"艺不错的哦！"}},
        {{"今天试验比较顺利吧", "我越来越佩服你了！"}},
        {{"真的又通过了耶，今", "天不请我去酒吧吗？"}},
        {{"你太出色了，我一直", "有句话想对你说，"}, {"嗯…"}},
        {{"耶，终于成功了！我", "想对你说，我发现我"}, {"已经爱上你了…!"}}
    };

    /**
     * 滴落位置记录
     */
    private int[][] placements;

    /**
     * Persisted counts of messages already sent for purchase kinds 3 and 4. loadSmsCodes replaces
     * these initial values only when the "sms" store holds a record.
     */
    byte[] smsCodes = {2, 5};

    /**
     * Read by PurchaseThread between messages; when it is true the thread stops sending, reloads
     * saved progress and returns to the purchase screen.
     */
    boolean abort;

    /**
     * Draws the text in outlineColor four times, shifted one pixel left, up, right and down, then
     * once in fillColor at the true position, which gives a one-pixel border; used for the pause
     * and replay prompts.
     */
    private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Sets defaults, then restores saved progress before GameBoard is built.
     */
    public WaterCanvas(WaterMid midlet) {
        this.stopped = false;
        this.textIndex = 0;
        this.smsCount = 0;
        this.progress = 0;
        this.continued = false;
        this.soundOn = true;
        this.boardActive = true;
        this.purchaseLevel = 0;
        // Must be allocated before loadProgress runs, because loadProgress fills this array in
        // place; its 20 rows match the 20 days.
        this.levelStatus = new int[][] { {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
        };
        this.placements = null;
        this.maxLevel = 0;
        this.midlet = midlet;
        this.screen = 0;
        this.prevState = 0;
        this.nextState = 0;
        this.timer = 0;
        this.progress = 0;
        // Overwrites purchaseLevel, maxLevel and levelStatus from the "waterSave" store, or zeroes
        // them when the store is empty.
        this.loadProgress();
        // GameBoard receives this canvas so it can read and write the public game fields.
        this.board = new GameBoard(this);
    }

    /**
     * Starts the tick loop in run(); it is kept separate from the constructor so the canvas can be
     * set up before ticking begins.
     */
    public final void startThread() {
        (this.thread = new Thread(this)).start();
    }

    /**
     * If the canvas is hidden during play (screen 30), switches to pause screen 70 so play does
     * not go on unseen, and stops the music.
     */
    protected final void hideNotify() {
        if (this.screen == 30) {
            this.screen = 70;
        }
        if (this.soundOn) {
            this.stopMusic();
        }
    }

    /**
     * Restarts the music on return, except on the pause screen, where unpausing starts the music
     * itself.
     */
    protected final void showNotify() {
        if (this.screen != 70 && this.soundOn) {
            this.playMusic();
        }
    }

    /**
     * Called once, after the run loop has ended.
     */
    private void destroyMidlet() {
        this.thread = null;

        try {
            this.midlet.destroyApp(true);
            this.midlet = null;
        } catch (MIDletStateChangeException error) {
            error.printStackTrace();
        }
    }

    /**
     * Prepares splash screen 5; if the image load fails, the menu music is still loaded.
     */
    private void loadIntroImage() {
        try {
            this.introImage = Image.createImage("/menu0.png");
            ++this.progress;
            this.repaint();
        } catch (IOException error) {
            error.printStackTrace();
        }

        this.loadMusic(0);
    }

    /**
     * Releases the splash picture and its player when leaving screen 5.
     */
    private void unloadIntroImage() {
        this.closeMusic();
        this.introImage = null;
        ++this.progress;
        this.repaint();
    }

    /**
     * Loads menu music and all menu sheets; the progress bumps and repaints animate the loading
     * dots. Because all the loads share one try, a failed image stops the ones after it.
     */
    private void loadMenuImages() {
        this.loadMusic(0);
        ++this.progress;
        this.repaint();
        this.timer = 0;
        this.menuImages = new Image[4];

        try {
            for (int i = 0; i < this.menuImages.length; ++i) {
                this.menuImages[i] = Image.createImage("/menu" + i + ".png");
                ++this.progress;
                this.repaint();
            }

            this.helpImage = Image.createImage("/help.png");
            ++this.progress;
            this.repaint();
            this.confirmImage = Image.createImage("/confirm.png");
            ++this.progress;
            this.repaint();
            this.backImage = Image.createImage("/back.png");
            ++this.progress;
            this.repaint();
            this.wordImage = Image.createImage("/word.png");
            ++this.progress;
            this.repaint();
        } catch (IOException error) {
            error.printStackTrace();
        }

    }

    /**
     * Releases the menu player and images, bumping progress at each step so the loading dots keep
     * moving.
     */
    private void unloadMenuImages() {
        this.closeMusic();
        this.menuImages = null;
        ++this.progress;
        this.repaint();
        this.helpImage = null;
        ++this.progress;
        this.repaint();
        this.confirmImage = null;
        ++this.progress;
        this.repaint();
        this.backImage = null;
        ++this.progress;
        this.repaint();
        this.wordImage = null;
        ++this.progress;
        this.repaint();
    }

    /**
     * Loads the play images, then the board for level. When continued is true (resuming after
     * leaving play for the menu), the cursor, drop history, time and hitIndex are kept, so play
     * resumes exactly where it stopped.
     */
    private void loadLevel() {
        this.loadMusic(1);

        try {
            this.sceneImage = Image.createImage("/scene.png");
            ++this.progress;
            this.repaint();
            this.targetImage = Image.createImage("/target.png");
            ++this.progress;
            this.repaint();
            this.poisonImage = Image.createImage("/posion.png");
            ++this.progress;
            this.repaint();
            this.numberImage = Image.createImage("/num.png");
            ++this.progress;
            this.repaint();
        } catch (IOException error) {
            error.printStackTrace();
        }

        // Passing continued lets GameBoard decide whether to rebuild or keep its own state.
        this.board.loadLevel(this.level, this.continued);
        if (!this.continued) {
            this.placements = null;
            // Fresh drop history with room for 15 drops of two coordinates each; hitIndex indexes
            // its rows.
            this.placements = new int[15][2];

            for (int i = 0; i < this.placements.length; ++i) {
                for (int col = 0; col < this.placements[i].length; ++col) {
                    this.placements[i][col] = 0;
                }
            }

            this.boardActive = true;
            this.cursorX = 0;
            this.cursorY = 0;
            this.pixelX = 0;
            this.pixelY = 0;
            // Counted in ticks: updatePlaying takes one per ~100 ms tick and the HUD shows
            // timeLeft / 10, so 500 ticks shows as 50 seconds.
            this.timeLeft = 500;
            this.hitIndex = 0;
        }

        // Resets the target animation to frame 0 on every entry, including a resumed one.
        this.timer = 0;
    }

    /**
     * Releases the player, the board image and the four play images; used when leaving live play
     * or either replay screen.
     */
    private void unloadLevel() {
        this.closeMusic();
        this.board.resetImage();
        this.sceneImage = null;
        ++this.progress;
        this.repaint();
        this.targetImage = null;
        ++this.progress;
        this.repaint();
        this.poisonImage = null;
        ++this.progress;
        this.repaint();
        this.numberImage = null;
        ++this.progress;
        this.repaint();
    }

    /**
     * Redraws the whole screen every time: clip reset, white fill, then the current screen. The
     * clip has to be reset first because the helpers leave narrow clips behind.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        switch (this.screen) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                // Anchor 33 is BOTTOM|HCENTER, so the question's baseline sits at the screen
                // centre.
                graphics.drawString("是否开启音乐？", 88, 104, 33);
                // Labels sit at the bottom-left and bottom-right corners (anchors 36 and 40),
                // above the two soft keys that keyPressed case 0 reads.
                graphics.drawString("是", 0, 208, 36);
                graphics.drawString("否", 176, 208, 40);
                break;
            case 5:
                graphics.drawImage(this.introImage, 88, 104, 3);
                break;
            case 10:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                // Chooses three to six dots from progress; because each load step bumps progress
                // and repaints, the dots change while loading runs.
                switch (this.progress % 4) {
                    case 0:
                        graphics.drawString("读取中...", 50, 50, 20);
                        break;
                    case 1:
                        graphics.drawString("读取中....", 50, 50, 20);
                        break;
                    case 2:
                        graphics.drawString("读取中.....", 50, 50, 20);
                        break;
                    case 3:
                        graphics.drawString("读取中......", 50, 50, 20);
                }
                break;
            case 15:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                // Day card: name, date and weekday for the current day, centred at y 40, 60 and
                // 80.
                graphics.drawString(this.dayInfo[this.level][0], 88, 40, 33);
                graphics.drawString(this.dayInfo[this.level][1], 88, 60, 33);
                graphics.drawString(this.dayInfo[this.level][2], 88, 80, 33);
                break;
            case 20:
                // Story picture, with a black bar over its bottom 40 pixels to hold two lines of
                // yellow text.
                graphics.drawImage(this.sceneImage, 0, 0, 20);
                graphics.setColor(0);
                graphics.fillRect(0, 168, 176, 40);
                graphics.setColor(16776960);

                for (int line = 0; line < this.storyText[this.level][this.textIndex].length; ++line) {
                    graphics.drawString(this.storyText[this.level][this.textIndex][line], 5, 168 + line * 20, 20);
                }

                return;
            case 24:
                graphics.drawImage(this.sceneImage, 0, 0, 20);
                break;
            case 25:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("查看答案", 88, 40, 17);
                graphics.drawString("查看录像", 88, 60, 17);
                // Skip is not offered on the last day, because skipping leads to the next day;
                // keyPressed limits selection to 5 and 6 there as well.
                if (this.level != 19) {
                    graphics.drawString("跳过此关", 88, 80, 17);
                }

                graphics.drawString("确定", 0, 208, 36);
                graphics.drawString("进入本关", 176, 208, 40);
                graphics.setColor(16776960);
                // The chosen item is drawn again in yellow over its white copy.
                switch (this.selection) {
                    case 5:
                        graphics.drawString("查看答案", 88, 40, 17);
                        break;
                    case 6:
                        graphics.drawString("查看录像", 88, 60, 17);
                        break;
                    case 7:
                        graphics.drawString("跳过此关", 88, 80, 17);
                }
                break;
            // Screen with only the answer unlocked: items at y 40 and 60 map to selections 5 and
            // 6.
            case 26:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("查看答案", 88, 40, 17);
                if (this.level != 19) {
                    graphics.drawString("跳过此关", 88, 60, 17);
                }

                graphics.drawString("确定", 0, 208, 36);
                graphics.drawString("进入本关", 176, 208, 40);
                graphics.setColor(16776960);
                switch (this.selection) {
                    case 5:
                        graphics.drawString("查看答案", 88, 40, 17);
                        break;
                    case 6:
                        graphics.drawString("跳过此关", 88, 60, 17);
                }
                break;
            // Screen with only a saved replay: "查看录像" takes selection 5 here, not 6 as on screen
            // 25.
            case 27:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("查看录像", 88, 40, 17);
                if (this.level != 19) {
                    graphics.drawString("跳过此关", 88, 60, 17);
                }

                graphics.drawString("确定", 0, 208, 36);
                graphics.drawString("进入本关", 176, 208, 40);
                graphics.setColor(16776960);
                switch (this.selection) {
                    case 5:
                        graphics.drawString("查看录像", 88, 40, 17);
                        break;
                    case 6:
                        graphics.drawString("跳过此关", 88, 60, 17);
                }
                break;
            case 28:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16776960);
                // Remaining lives before play starts again.
                graphics.drawString("您还有" + this.lives + "次机会", 88, 104, 33);
                break;
            case 30:
                // Play: HUD over the background, then the board, then the target cursor on top.
                this.drawHud(graphics);
                this.board.paint(graphics);
                this.drawTarget(graphics);
                break;
            case 40:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16776960);
                graphics.drawString("哎呀！试验失败了，我", 88, 40, 33);
                graphics.drawString("就要被调走了，我会想", 88, 60, 33);
                graphics.drawString("你的，希望你能重新振", 88, 80, 33);
                graphics.drawString("作，那样我们就能再在", 88, 100, 33);
                graphics.drawString("一起了哦！", 88, 120, 33);
                break;
            case 45:
                // Ending picture for the day, with its text bar drawn the same way as on screen
                // 20.
                graphics.drawImage(this.sceneImage, 0, 0, 20);
                graphics.setColor(0);
                graphics.fillRect(0, 168, 176, 40);
                graphics.setColor(16776960);

                for (int line = 0; line < this.endingText[this.level][this.textIndex].length; ++line) {
                    graphics.drawString(this.endingText[this.level][this.textIndex][line], 5, 168 + line * 20, 20);
                }

                return;
            case 50:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16776960);
                graphics.drawString("YOU WIN", 88, 104, 33);
                break;
            case 60:
                switch (this.menuMode) {
                    case 0:
                        this.drawMainMenu(graphics);
                        break;
                    case 1:
                        // Sound page: background, header, help frame, then caption strips chosen
                        // through clips.
                        graphics.drawImage(this.menuImages[1], 0, 0, 20);
                        graphics.drawImage(this.menuImages[2], 88, 5, 17);
                        graphics.drawImage(this.helpImage, 88, 40, 17);
                        // Clip rows 10–27 with the sheet drawn at y -26 show sheet rows 36–53,
                        // which is the page caption.
                        graphics.setClip(0, 10, 176, 18);
                        graphics.drawImage(this.wordImage, 88, -26, 17);
                        graphics.setClip(0, 70, 176, 18);
                        // The two 18x18 boxes at x 58 and 100 show different sheet columns
                        // depending on soundOn, which swaps their on and off look.
                        if (!this.soundOn) {
                            graphics.drawImage(this.wordImage, 88, -38, 17);
                            graphics.setClip(58, 100, 18, 18);
                            graphics.drawImage(this.wordImage, 22, -26, 20);
                            graphics.setClip(100, 100, 18, 18);
                            graphics.drawImage(this.wordImage, 82, -26, 20);
                        } else {
                            graphics.drawImage(this.wordImage, 88, -38, 17);
                            graphics.setClip(58, 100, 18, 18);
                            graphics.drawImage(this.wordImage, 58, -26, 20);
                            graphics.setClip(100, 100, 18, 18);
                            graphics.drawImage(this.wordImage, 46, -26, 20);
                        }

                        // Full clip is restored before the soft key images, which lie outside the
                        // caption windows.
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(this.confirmImage, 0, 208, 36);
                        graphics.drawImage(this.backImage, 176, 208, 40);
                        break;
                    case 2:
                        graphics.drawImage(this.menuImages[1], 0, 0, 20);
                        graphics.drawImage(this.menuImages[2], 88, 5, 17);
                        graphics.drawImage(this.helpImage, 88, 40, 17);
                        graphics.setClip(0, 10, 176, 18);
                        graphics.drawImage(this.wordImage, 88, -62, 17);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(16776960);

                        for (int i = 0; i < this.helpText[this.textIndex].length; ++i) {
                            graphics.drawString(this.helpText[this.textIndex][i], 25, 46 + i * 20, 20);
                        }

                        // Page counter such as "2/3", right-aligned near the bottom.
                        graphics.drawString((this.textIndex + 1) + "/" + this.helpText.length, 150, 185, 40);

                        // Small downward triangle below the text.
                        graphics.fillTriangle(88, 185, 85, 182, 91, 182);
                        graphics.drawImage(this.confirmImage, 0, 208, 36);
                        graphics.drawImage(this.backImage, 176, 208, 40);
                        break;
                    case 3:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);

                        // Two columns of ten days: days 1–10 right-aligned at x 83 (anchor 24 is
                        // TOP|RIGHT) and days 11–20 left-aligned at x 93. Days past maxLevel are
                        // grey; for example, with maxLevel 12, "第13天" is white and "第14天" is grey.
                        for (int day = 0; day < 10; ++day) {
                            if (day > this.maxLevel) {
                                graphics.setColor(11184810);
                            } else {
                                graphics.setColor(16777215);
                            }

                            graphics.drawString("第" + (day + 1) + "天", 83, day * 20, 24);
                            if (day + 10 > this.maxLevel) {
                                graphics.setColor(11184810);
                            } else {
                                graphics.setColor(16777215);
                            }

                            graphics.drawString("第" + (day + 11) + "天", 93, day * 20, 20);
                        }

                        graphics.setColor(16776960);
                        // Current day drawn again in yellow in its column; level 12 lands in the
                        // right column at y (12 - 10) * 20 = 40.
                        if (this.level < 10) {
                            graphics.drawString("第" + (this.level + 1) + "天", 83, this.level * 20, 24);
                        } else {
                            graphics.drawString("第" + (this.level + 1) + "天", 93, (this.level - 10) * 20, 20);
                        }
                }
                break;
            case 70:
                this.drawHud(graphics);
                // Pause shows the HUD only, without the board, and the outlined text in red with a
                // yellow outline.
                drawOutlinedString(graphics, "游戏暂停中", 88, 104, 33, 16776960, 16711680);
                break;
            case 80:
                this.drawHud(graphics);
                this.board.paint(graphics);
                this.drawTarget(graphics);
                // Prompt stays until any key sets startRequested and the replay begins.
                if (!this.startRequested) {
                    drawOutlinedString(graphics, "按任意键开始播放", 88, 104, 33, 16776960, 16711680);
                }
                break;
            case 81:
                this.drawHud(graphics);
                this.board.paint(graphics);
                this.drawTarget(graphics);
                if (!this.startRequested) {
                    drawOutlinedString(graphics, "按任意键开始播放", 88, 104, 33, 16776960, 16711680);
                }
                break;
            case 82:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("是否保存本次录像？", 88, 104, 33);
                graphics.drawString("是", 0, 208, 36);
                graphics.drawString("否", 176, 208, 40);
                return;
            case 90:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                // smsCount is set by the purchase screen just before this screen opens.
                graphics.drawString("系统将发送文字短信" + this.smsCount, 88, 50, 17);
                graphics.drawString("次,请连续按'确定'键，", 88, 70, 17);
                graphics.drawString("即可开始精彩游戏，要", 88, 90, 17);
                graphics.drawString("有耐心哦！", 88, 110, 17);
                break;
            case 91:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("恭喜过关！", 5, 10, 20);
                graphics.drawString("保存您的过关录像1元", 5, 40, 20);
                graphics.drawString("可以给朋友炫耀哦！", 5, 60, 20);
                graphics.drawString("保存您的本关录像并", 5, 80, 20);
                graphics.drawString("存盘到此关1.5元！", 5, 100, 20);
                // At tier 1 the 4.5 option is hidden and the 7 option moves up to y 120, which is
                // why case 8 below draws at different heights.
                if (this.purchaseLevel == 1) {
                    graphics.drawString("开启游戏全部功能7元", 5, 120, 20);
                } else {
                    graphics.drawString("保存您的本关录像并", 5, 120, 20);
                    graphics.drawString("开启自动存盘4.5元", 5, 140, 20);
                    graphics.drawString("开启游戏全部功能7元", 5, 160, 20);
                }

                graphics.drawString("确定", 0, 208, 36);
                graphics.drawString("继续", 176, 208, 40);
                graphics.setColor(16776960);
                switch (this.selection) {
                    case 5:
                        graphics.drawString("保存您的过关录像1元", 5, 40, 20);
                        graphics.drawString("可以给朋友炫耀哦！", 5, 60, 20);
                        break;
                    case 6:
                        graphics.drawString("保存您的本关录像并", 5, 80, 20);
                        graphics.drawString("存盘到此关1.5元！", 5, 100, 20);
                        break;
                    case 7:
                        graphics.drawString("保存您的本关录像并", 5, 120, 20);
                        graphics.drawString("开启自动存盘4.5元", 5, 140, 20);
                        break;
                    case 8:
                        if (this.purchaseLevel == 1) {
                            graphics.drawString("开启游戏全部功能7元", 5, 120, 20);
                        } else {
                            graphics.drawString("开启游戏全部功能7元", 5, 160, 20);
                        }
                }
                break;
            case 92:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawString("哎呀，想的都头疼了!", 5, 10, 20);
                graphics.drawString("1元马上知晓答案并", 5, 40, 20);
                graphics.drawString("保存", 5, 60, 20);
                graphics.drawString("获得答案并存盘至此", 5, 80, 20);
                graphics.drawString("关1.5元", 5, 100, 20);
                if (this.purchaseLevel == 1) {
                    graphics.drawString("开启游戏全部功能7元", 5, 120, 20);
                } else {
                    graphics.drawString("获得答案并开启自动", 5, 120, 20);
                    graphics.drawString("存盘功能4.5元", 5, 140, 20);
                    graphics.drawString("开启游戏全部功能7元", 5, 160, 20);
                }

                graphics.drawString("确定", 0, 208, 36);
                graphics.drawString("返回", 176, 208, 40);
                graphics.setColor(16776960);
                switch (this.selection) {
                    case 5:
                        graphics.drawString("1元马上知晓答案并", 5, 40, 20);
                        graphics.drawString("保存", 5, 60, 20);
                        break;
                    case 6:
                        graphics.drawString("获得答案并存盘至此", 5, 80, 20);
                        graphics.drawString("关1.5元", 5, 100, 20);
                        break;
                    case 7:
                        graphics.drawString("获得答案并开启自动", 5, 120, 20);
                        graphics.drawString("存盘功能4.5元", 5, 140, 20);
                        break;
                    case 8:
                        if (this.purchaseLevel == 1) {
                            graphics.drawString("开启游戏全部功能7元", 5, 120, 20);
                        } else {
                            graphics.drawString("开启游戏全部功能7元", 5, 160, 20);
                        }
                }
        }

    }

    /**
     * Draws value right-aligned so its last digit ends at x + 7, taking digits from the least
     * significant end, each one 7 pixels further left. For 42: digit 2 uses window x..x+7 with the
     * strip drawn at x - 14; digit 4 uses window x-7..x with the strip at x - 7 - 28.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        int digitIndex = 0;
        int remaining = value;

        // do-while makes a value of 0 still draw one "0".
        do {
            int digit = remaining % 10;
            remaining /= 10;
            graphics.setClip(x - digitIndex * 7, y, 7, 10);
            graphics.drawImage(this.numberImage, x - digitIndex * 7 - digit * 7, y, 20);
            ++digitIndex;
        } while (remaining > 0);

        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the main menu background and its five-button bar. Without a continued game, the clip
     * starts at x 50, which hides the first (continue) button, matching the 1–4 selection range
     * used in that case.
     */
    private void drawMainMenu(Graphics graphics) {
        graphics.drawImage(this.menuImages[0], 0, 0, 20);
        if (this.continued) {
            graphics.setClip(25, 160, 134, 34);
        } else {
            graphics.setClip(50, 160, 109, 34);
        }

        // Drawn at y 119 under a clip starting at 160, this shows sheet rows 41 and below; each
        // case below draws the same sheet at y 157, showing its top rows inside one button's x
        // range.
        graphics.drawImage(this.menuImages[3], 25, 119, 20);
        switch (this.selection) {
            case 0:
                // Each case clips the selected button's x span and shows its caption from
                // wordImage in the 72x18 box at (10, 130).
                graphics.setClip(25, 157, 25, 41);
                graphics.drawImage(this.menuImages[3], 25, 157, 20);
                graphics.setClip(10, 130, 72, 18);
                graphics.drawImage(this.wordImage, 10, 112, 20);
                break;
            case 1:
                graphics.setClip(50, 157, 28, 41);
                graphics.drawImage(this.menuImages[3], 25, 157, 20);
                graphics.setClip(10, 130, 72, 18);
                graphics.drawImage(this.wordImage, 10, 130, 20);
                break;
            case 2:
                graphics.setClip(78, 157, 27, 41);
                graphics.drawImage(this.menuImages[3], 25, 157, 20);
                graphics.setClip(10, 130, 72, 18);
                graphics.drawImage(this.wordImage, 10, 94, 20);
                break;
            case 3:
                graphics.setClip(105, 157, 28, 41);
                graphics.drawImage(this.menuImages[3], 25, 157, 20);
                graphics.setClip(10, 130, 72, 18);
                graphics.drawImage(this.wordImage, 10, 58, 20);
                break;
            case 4:
                graphics.setClip(133, 157, 26, 41);
                graphics.drawImage(this.menuImages[3], 25, 157, 20);
                graphics.setClip(10, 130, 72, 18);
                graphics.drawImage(this.wordImage, 10, 40, 20);
        }

    }

    /**
     * Background, poison icon, remaining-drop count, then day and seconds left in black text.
     */
    private void drawHud(Graphics graphics) {
        graphics.drawImage(this.sceneImage, 0, 0, 20);
        graphics.drawImage(this.poisonImage, 5, 4, 20);
        this.drawNumber(graphics, this.remaining, 25, 5);
        graphics.setColor(0);
        // Shows timeLeft / 10, so 500 ticks reads "50秒"; integer division drops the remainder.
        graphics.drawString("第" + (this.level + 1) + "天  剩余时间" + this.timeLeft / 10 + "秒", 40, 5, 20);
    }

    /**
     * targetImage is a strip of 17-pixel frames and timer selects the frame. A drop sets timer to
     * 1, so one paint shows frame 1 and this method then counts it back to 0; painting therefore
     * changes state.
     */
    private void drawTarget(Graphics graphics) {
        graphics.setClip(this.pixelX, this.pixelY, 17, 18);
        graphics.drawImage(this.targetImage, this.pixelX - this.timer * 17, this.pixelY, 20);
        if (this.timer > 0) {
            --this.timer;
        }

        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Keys are read per screen. -6 and -7 are the left and right soft keys, -5 is the navigation
     * centre, -1 to -4 are up, down, left and right, and number keys repeat the same moves.
     */
    protected final void keyPressed(int keyCode) {
        switch (this.screen) {
            case 0:
                switch (keyCode) {
                    // Right soft or '#' answers "否" (no music); left soft or '*' answers "是" and
                    // starts the player that loadIntroImage has just prepared.
                    case -7:
                    case '#':
                        this.soundOn = false;
                        this.loadIntroImage();
                        this.screen = 5;
                        break;
                    case -6:
                    case '*':
                        this.soundOn = true;
                        this.loadIntroImage();
                        this.playMusic();
                        this.screen = 5;
                }
                break;
            case 5:
                // Any real key leaves the splash for the menu through the loading screen.
                if (keyCode == 0) {
                    return;
                }

                // The usual transition: record what to release, name the target, and only then show
                // the loading screen, so run() never loads a stale target on its next tick.
                this.prevState = 5;
                this.nextState = 60;
                this.screen = 10;
                this.timer = 0;
                break;
            case 10:
                return;
            case 15:
                // Only confirm keys act here, by setting timer to 30 so the next tick leaves the
                // day card at once.
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        this.timer = 30;
                }
                break;
            case 20:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        // Turns the story page. After the last page, day 0 goes first to the help
                        // picture 24, while other days go straight to the screen chosen by their
                        // levelStatus flags.
                        ++this.textIndex;
                        if (this.textIndex >= this.storyText[this.level].length) {
                            if (this.level == 0) {
                                this.prevState = 20;
                                this.nextState = 24;
                                this.screen = 10;
                            } else {
                                this.prevState = 20;
                                // Both flags go to 25, answer only to 26, replay only to 27, and
                                // neither to the lives screen 28.
                                if (this.levelStatus[this.level][0] == 1 && this.levelStatus[this.level][1] == 1) {
                                    this.nextState = 25;
                                } else if (this.levelStatus[this.level][0] == 1) {
                                    this.nextState = 26;
                                } else if (this.levelStatus[this.level][1] == 1) {
                                    this.nextState = 27;
                                } else {
                                    this.nextState = 28;
                                }
                                this.screen = 10;
                            }
                        }
                }
                break;
            case 24:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        this.prevState = 24;
                        if (this.levelStatus[this.level][0] == 1 && this.levelStatus[this.level][1] == 1) {
                            this.nextState = 25;
                        } else if (this.levelStatus[this.level][0] == 1) {
                            this.nextState = 26;
                        } else if (this.levelStatus[this.level][1] == 1) {
                            this.nextState = 27;
                        } else {
                            this.nextState = 28;
                        }
                        this.screen = 10;
                        break;
                }
                break;
            case 25:
                switch (keyCode) {
                    // Right soft ("进入本关") enters the day through the lives screen. prevState 25
                    // has no unload case in run(), so nothing is released.
                    case -7:
                        this.prevState = 25;
                        this.nextState = 28;
                        this.screen = 10;
                        break;
                    case -6:
                    case -5:
                    case '5':
                        // 5 plays the built-in answer (80), 6 the saved replay (81), and 7 skips
                        // the day by going to its ending (45).
                        switch (this.selection) {
                            case 5:
                                this.prevState = 25;
                                this.nextState = 80;
                                this.screen = 10;
                                break;
                            case 6:
                                this.prevState = 25;
                                this.nextState = 81;
                                this.screen = 10;
                                break;
                            case 7:
                                this.prevState = 25;
                                this.nextState = 45;
                                this.screen = 10;
                        }
                        break;
                    // Wraps within 5–7, or 5–6 on the last day, where skip is hidden.
                    case -2:
                    case '8':
                        ++this.selection;
                        if (this.level != 19) {
                            if (this.selection > 7) {
                                this.selection = 5;
                            }
                        } else if (this.selection > 6) {
                            this.selection = 5;
                        }
                        break;
                    case -1:
                    case '2':
                        --this.selection;
                        if (this.selection < 5) {
                            if (this.level != 19) {
                                this.selection = 7;
                            } else {
                                this.selection = 6;
                            }
                        }
                }
                break;
            case 26:
                switch (keyCode) {
                    case -7:
                        this.prevState = 25;
                        this.nextState = 28;
                        this.screen = 10;
                        break;
                    case -6:
                    case -5:
                    case '5':
                        switch (this.selection) {
                            case 5:
                                this.prevState = 25;
                                this.nextState = 80;
                                this.screen = 10;
                                break;
                            case 6:
                                this.prevState = 25;
                                this.nextState = 45;
                                this.screen = 10;
                        }
                        break;
                    case -2:
                    case '8':
                        // On the last day only one item is shown, so selection stays at 5.
                        if (this.level != 19) {
                            ++this.selection;
                            if (this.selection > 6) {
                                this.selection = 5;
                            }
                        }
                        break;
                    case -1:
                    case '2':
                        if (this.level != 19) {
                            --this.selection;
                            if (this.selection < 5) {
                                this.selection = 6;
                            }
                        }
                }
                break;
            case 27:
                switch (keyCode) {
                    case -7:
                        this.prevState = 25;
                        this.nextState = 28;
                        this.screen = 10;
                        break;
                    case -6:
                    case -5:
                    case '5':
                        switch (this.selection) {
                            case 5:
                                this.prevState = 25;
                                this.nextState = 81;
                                this.screen = 10;
                                break;
                            case 6:
                                this.prevState = 25;
                                this.nextState = 45;
                                this.screen = 10;
                        }
                        break;
                    case -2:
                    case '8':
                        if (this.level != 19) {
                            ++this.selection;
                            if (this.selection > 6) {
                                this.selection = 5;
                            }
                        }
                        break;
                    case -1:
                    case '2':
                        if (this.level != 19) {
                            --this.selection;
                            if (this.selection < 5) {
                                this.selection = 6;
                            }
                        }
                }
                break;
            case 28:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        this.prevState = 28;
                        this.nextState = 30;
                        this.screen = 10;
                        break;
                }
                break;
            case 30:
                switch (keyCode) {
                    // Right soft pauses; showNotify and hideNotify also use screen 70.
                    case -7:
                        this.screen = 70;
                        if (this.soundOn) {
                            this.stopMusic();
                        }
                        break;
                    // Left soft returns to the menu with continued set, so the menu offers
                    // continue and loadLevel later keeps the cursor, time and drop history.
                    case -6:
                        this.continued = true;
                        this.prevState = 30;
                        this.nextState = 60;
                        this.screen = 10;
                        break;
                    case -5:
                    case '5':
                        // A drop stores the cursor cell in placements[hitIndex] for saving and
                        // replay, spends one drop, starts the one-frame target animation and lets
                        // the board react.
                        if (this.boardActive) {
                            this.placements[this.hitIndex][0] = this.cursorX;
                            this.placements[this.hitIndex][1] = this.cursorY;
                            --this.remaining;
                            ++this.hitIndex;
                            this.timer = 1;
                            this.board.addSpecialEffect(this.cursorX, this.cursorY);
                            return;
                        }
                        break;
                    case -4:
                    case '6':
                        // Cursor stays in a 6x6 grid, from 0 to 5 on each axis.
                        if (this.cursorX < 5) {
                            ++this.cursorX;
                        }
                        break;
                    case -3:
                    case '4':
                        if (this.cursorX > 0) {
                            --this.cursorX;
                        }
                        break;
                    case -2:
                    case '8':
                        if (this.cursorY < 5) {
                            ++this.cursorY;
                        }
                        break;
                    case -1:
                    case '2':
                        if (this.cursorY > 0) {
                            --this.cursorY;
                        }
                }
                break;
            case 40:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        // Confirm on the failure screen sets timer to 40, so the next tick returns
                        // to the menu without waiting.
                        this.timer = 40;
                }
                break;
            case 45:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        ++this.textIndex;
                        // After the last ending page, moves to the next day. maxLevel only
                        // advances, and is only saved, for buyers; level 20 leads to the win
                        // screen.
                        if (this.textIndex >= this.endingText[this.level].length) {
                            ++this.level;
                            if (this.purchaseLevel > 0 && this.maxLevel < this.level) {
                                this.maxLevel = this.level;
                                this.saveProgress();
                            }

                            if (this.level > 19) {
                                this.prevState = 45;
                                this.nextState = 50;
                                this.screen = 10;
                            } else {
                                this.prevState = 45;
                                this.nextState = 15;
                                this.screen = 10;
                            }
                        }
                }
                break;
            case 50:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        // Confirm sets timer to 20 so the next tick leaves the win screen.
                        this.timer = 20;
                }
                break;
            case 60:
                switch (this.menuMode) {
                    case 0:
                        switch (keyCode) {
                            case -6:
                            case -5:
                            case '5':
                                // Actions: 0 continue, 1 new game via day selection, 2 sound page,
                                // 3 help, 4 quit by ending the run loop.
                                switch (this.selection) {
                                    case 0:
                                        this.prevState = 60;
                                        // Continue goes straight to play; loadLevel keeps the
                                        // saved position because continued is still true.
                                        this.nextState = 30;
                                        this.screen = 10;
                                        break;
                                    case 1:
                                        this.level = 0;
                                        this.menuMode = 3;
                                        break;
                                    case 2:
                                        this.menuMode = 1;
                                        break;
                                    case 3:
                                        this.menuMode = 2;
                                        break;
                                    case 4:
                                        this.closeMusic();
                                        this.stopped = true;
                                }
                                break;
                            case -4:
                            case -2:
                            case '6':
                            case '8':
                                ++this.selection;
                                // Range is 0–4 when there is a game to continue, otherwise 1–4,
                                // skipping the hidden continue button.
                                if (this.continued) {
                                    if (this.selection > 4) {
                                        this.selection = 0;
                                    }
                                } else if (this.selection > 4) {
                                    this.selection = 1;
                                }
                                break;
                            case -3:
                            case -1:
                            case '2':
                            case '4':
                                --this.selection;
                                if (this.continued) {
                                    if (this.selection < 0) {
                                        this.selection = 4;
                                    }
                                } else if (this.selection < 1) {
                                    this.selection = 4;
                                }
                        }
                        break;
                    case 1:
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case -5:
                            case '5':
                                // Arrows only flip soundOn; confirm or back applies it by starting
                                // or stopping the player.
                                if (this.soundOn) {
                                    this.playMusic();
                                } else {
                                    this.stopMusic();
                                }

                                this.menuMode = 0;
                                break;
                            case -4:
                            case -3:
                            case -2:
                            case -1:
                            case '2':
                            case '4':
                            case '6':
                            case '8':
                                this.soundOn = !this.soundOn;
                        }
                        break;
                    case 2:
                        switch (keyCode) {
                            case -7:
                            case -6:
                                this.menuMode = 0;
                                this.textIndex = 0;
                                break;
                            case -4:
                            case -2:
                            case '6':
                            case '8':
                                ++this.textIndex;
                                if (this.textIndex > this.helpText.length - 1) {
                                    this.textIndex = 0;
                                }
                                break;
                            case -3:
                            case -1:
                            case '2':
                            case '4':
                                --this.textIndex;
                                if (this.textIndex < 0) {
                                    this.textIndex = this.helpText.length - 1;
                                }
                        }
                        break;
                    case 3:
                        switch (keyCode) {
                            case -7:
                                this.menuMode = 0;
                                break;
                            case -6:
                            case -5:
                            case '5':
                                // Starts the chosen day fresh: continued is cleared so loadLevel
                                // resets position and time, and lives are set to 3.
                                this.continued = false;
                                this.lives = 3;
                                this.prevState = 60;
                                this.nextState = 15;
                                this.screen = 10;
                                break;
                            case -2:
                            case '8':
                                // Only days up to maxLevel can be chosen.
                                if (this.level < this.maxLevel) {
                                    ++this.level;
                                }
                                break;
                            case -1:
                            case '2':
                                if (this.level > 0) {
                                    --this.level;
                                }
                        }
                }
                break;
            case 70:
                switch (keyCode) {
                    case -7:
                        // Unpause restores play and music; other keys leave the game paused.
                        this.screen = 30;
                        if (this.soundOn) {
                            this.playMusic();
                        }
                }

                return;
            case 80:
                if (keyCode == 0) {
                    return;
                }

                // Any real key starts the replay; run() calls updateReplay only once this is set.
                this.startRequested = true;
                break;
            case 81:
                if (keyCode == 0) {
                    return;
                }

                this.startRequested = true;
                break;
            case 82:
                switch (keyCode) {
                    case -7:
                        this.prevState = 82;
                        this.nextState = 45;
                        this.screen = 10;
                        break;
                    case -6:
                    case -5:
                    case '5':
                        // Saving marks the replay flag, writes progress, and stores placements in
                        // slot level + 1, then shows the ending.
                        this.levelStatus[this.level][1] = 1;
                        this.saveProgress();
                        this.saveRecord(this.level);
                        this.prevState = 82;
                        this.nextState = 45;
                        this.screen = 10;
                }
                break;
            case 90:
                return;
            case 91:
                switch (keyCode) {
                    case -7:
                        this.prevState = 91;
                        this.nextState = 45;
                        this.screen = 10;
                        break;
                    case -6:
                    case -5:
                    case '5':
                        switch (this.selection) {
                            case 5:
                                // Flags and tiers are changed before the messages are sent. If
                                // sending fails or is aborted, PurchaseThread calls loadProgress,
                                // which replaces these values with the saved ones. On this screen,
                                // options unlock the replay flag [1].
                                this.levelStatus[this.level][1] = 1;
                                this.smsCount = 1;
                                break;
                            case 6:
                                this.levelStatus[this.level][1] = 1;
                                // The 1.5 option also opens the next day for selection, since
                                // maxLevel rises to level + 1.
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }

                                this.smsCount = 1;
                                break;
                            case 7:
                                this.levelStatus[this.level][1] = 1;
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }

                                this.purchaseLevel = 1;
                                // smsCount is only for display on screen 90; PurchaseThread works
                                // out its own message count from kind and smsCodes.
                                this.smsCount = 3;
                                break;
                            case 8:
                                // The full option unlocks the answer flag for every day, not just
                                // this one.
                                for (int index = 0; index < this.levelStatus.length; ++index) {
                                    this.levelStatus[index][0] = 1;
                                }

                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }

                                this.purchaseLevel = 2;
                                this.smsCount = 5;
                                break;
                            default:
                                break;
                        }

                        // Sending runs on its own thread with kind = selection - 4, from 1 to 4,
                        // and 91 as the screen to return to. Screen 90 ignores keys until that
                        // thread moves the screen on.
                        this.loader = new ResourceLoader(this.midlet, "/game.png");
                        this.screen = 90;
                        this.timer = 0;
                        (new PurchaseThread(this, this.selection - 4, 91)).start();
                        break;
                    case -2:
                    case '8':
                        ++this.selection;
                        // At tier 1 selection 7 is hidden and is skipped: from 6, down goes to 8,
                        // and from 8, up goes to 6.
                        if (this.purchaseLevel == 1 && this.selection == 7) {
                            ++this.selection;
                        }

                        if (this.selection > 8) {
                            this.selection = 5;
                        }
                        break;
                    case -1:
                    case '2':
                        --this.selection;
                        if (this.purchaseLevel == 1 && this.selection == 7) {
                            --this.selection;
                        }

                        if (this.selection < 5) {
                            this.selection = 8;
                        }
                }
                break;
            case 92:
                switch (keyCode) {
                    // Declining help on screen 92 leads to the failure screen 40 and then the
                    // menu.
                    case -7:
                        this.prevState = 92;
                        this.nextState = 40;
                        this.screen = 10;
                        break;
                    case -6:
                    case -5:
                    case '5':
                        switch (this.selection) {
                            case 5:
                                // On this screen, options unlock the answer flag [0]; on success
                                // PurchaseThread opens the answer replay.
                                this.levelStatus[this.level][0] = 1;
                                this.smsCount = 1;
                                break;
                            case 6:
                                this.levelStatus[this.level][0] = 1;
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }

                                this.smsCount = 1;
                                break;
                            case 7:
                                this.levelStatus[this.level][0] = 1;
                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }

                                this.purchaseLevel = 1;
                                this.smsCount = 3;
                                break;
                            case 8:
                                for (int index = 0; index < this.levelStatus.length; ++index) {
                                    this.levelStatus[index][0] = 1;
                                }

                                if (this.maxLevel < this.level + 1) {
                                    this.maxLevel = this.level + 1;
                                }

                                this.purchaseLevel = 2;
                                this.smsCount = 5;
                                break;
                            default:
                                break;
                        }

                        // Same hand-off as screen 91, with 92 as the screen to return to.
                        this.loader = new ResourceLoader(this.midlet, "/game.png");
                        this.screen = 90;
                        this.timer = 0;
                        (new PurchaseThread(this, this.selection - 4, 92)).start();
                        break;
                    case -2:
                    case '8':
                        ++this.selection;
                        if (this.purchaseLevel == 1 && this.selection == 7) {
                            ++this.selection;
                        }

                        if (this.selection > 8) {
                            this.selection = 5;
                        }
                        break;
                    case -1:
                    case '2':
                        --this.selection;
                        if (this.purchaseLevel == 1 && this.selection == 7) {
                            --this.selection;
                        }

                        if (this.selection < 5) {
                            this.selection = 8;
                        }
                }
                break;
        }

    }

    protected final void keyReleased(int keyCode) {
    }

    /**
     * One play tick: places the target, updates the board, checks for win or loss, and spends one
     * tick of time.
     */
    private void updatePlaying() {
        // 格子间距23像素，加上棋盘偏移
        this.pixelX = this.cursorX * 23 + 11 + 21;
        this.pixelY = this.cursorY * 23 - 9 + 58;
        this.board.updateStatus();
        if (this.boardActive) {
            // filled reaching 0 means the day is cleared. Full buyers go to the save-replay prompt
            // 82; others see the purchase offer 91 before the ending.
            if (this.board.filled == 0) {
                this.timer = 0;
                this.continued = false;
                this.lives = 3;
                if (this.purchaseLevel == 2) {
                    this.prevState = 30;
                    this.screen = 10;
                    this.nextState = 82;
                } else {
                    this.prevState = 30;
                    this.screen = 10;
                    this.nextState = 91;
                }
            } else if (this.remaining == 0 || this.timeLeft <= 0) {
                this.timer = 0;
                --this.lives;
                if (this.lives > 0) {
                    this.prevState = 30;
                    this.screen = 10;
                    this.nextState = 28;
                } else {
                    this.continued = false;
                    this.lives = 3;
                    // With no lives left, full buyers go to the option screens; kind 4 set every
                    // answer flag, so 25 or 26 is chosen. Others see the help offer 92.
                    if (this.purchaseLevel == 2) {
                        this.prevState = 30;
                        this.screen = 10;
                        if (this.levelStatus[this.level][0] == 1 && this.levelStatus[this.level][1] == 1) {
                            this.nextState = 25;
                        } else if (this.levelStatus[this.level][0] == 1) {
                            this.nextState = 26;
                        } else if (this.levelStatus[this.level][1] == 1) {
                            this.nextState = 27;
                        }
                    } else {
                        this.prevState = 30;
                        this.screen = 10;
                        this.nextState = 92;
                    }
                }
            }
        }

        // Runs on every play tick, even the one that starts a transition; loadLevel sets a fresh
        // value for a new day.
        --this.timeLeft;
    }

    /**
     * Each tick in which boardActive is true replays one stored drop, until the board reports
     * filled == 0 and the ending is shown. The target is then moved to the most recent drop.
     */
    private void updateReplay() {
        this.board.updateStatus();
        if (this.boardActive) {
            if (this.board.filled == 0) {
                this.prevState = 80;
                this.screen = 10;
                this.nextState = 45;
                return;
            } else {
                --this.remaining;
                this.board.addSpecialEffect(this.placements[this.stepIndex][0], this.placements[this.stepIndex][1]);
                ++this.stepIndex;
            }
        }

        // Converts the last replayed cell with the same grid-to-pixel formula as updatePlaying.
        this.pixelX = this.placements[this.stepIndex - 1][0] * 23 + 11 + 21;
        this.pixelY = this.placements[this.stepIndex - 1][1] * 23 - 9 + 58;
    }

    /**
     * Runs at about 10 ticks per second: each pass does the current screen's work, repaints, and
     * sleeps for whatever is left of 100 ms; 30 ms of work leads to a 70 ms sleep, and work over
     * 100 ms leads to no sleep.
     */
    public final void run() {
        while (!this.stopped) {
            long startTime = System.currentTimeMillis();
            switch (this.screen) {
                case 5:
                    if (this.timer < 60) {
                        ++this.timer;
                    } else {
                        this.timer = 0;
                    }
                    break;
                case 10:
                    // First half of a transition: release what the previous screen held.
                    switch (this.prevState) {
                        case 5:
                            this.unloadIntroImage();
                            break;
                        case 20:
                            this.sceneImage = null;
                            this.textIndex = 0;
                            break;
                        case 24:
                            this.sceneImage = null;
                            break;
                        case 30:
                            this.unloadLevel();
                            break;
                        case 40:
                            this.closeMusic();
                            ++this.progress;
                            this.repaint();
                            break;
                        case 45:
                            this.sceneImage = null;
                            this.textIndex = 0;
                            break;
                        case 50:
                            this.closeMusic();
                            ++this.progress;
                            this.repaint();
                            break;
                        case 60:
                            this.unloadMenuImages();
                            break;
                        case 80:
                            this.unloadLevel();
                            break;
                        case 81:
                            this.unloadLevel();
                    }

                    // Second half: prepare the target screen, and only then switch screen, so
                    // paint never sees the new screen without its resources.
                    switch (this.nextState) {
                        case 15:
                            try {
                                // Day 0 has its own story picture; other days share the menu1
                                // background.
                                if (this.level == 0) {
                                    this.sceneImage = Image.createImage("/pic0.png");
                                } else {
                                    this.sceneImage = Image.createImage("/menu1.png");
                                }
                            } catch (IOException error) {
                                error.printStackTrace();
                            }

                            this.timer = 0;
                            this.screen = 15;
                            break;
                        case 24:
                            try {
                                this.sceneImage = Image.createImage("/gamehelp.png");
                            } catch (IOException error) {
                                error.printStackTrace();
                            }

                            this.timer = 0;
                            this.screen = 24;
                            break;
                        case 25:
                            // Entering an option screen clears continued, so a later loadLevel
                            // starts the day fresh.
                            this.continued = false;
                            this.selection = 5;
                            this.screen = 25;
                            break;
                        case 26:
                            this.continued = false;
                            this.selection = 5;
                            this.screen = 26;
                            break;
                        case 27:
                            this.continued = false;
                            this.selection = 5;
                            this.screen = 27;
                            break;
                        case 28:
                            this.continued = false;
                            this.screen = 28;
                            break;
                        case 30:
                            // Music is started after loadLevel has created a new player.
                            this.loadLevel();
                            this.playMusic();
                            this.screen = 30;
                            break;
                        case 40:
                            this.loadMusic(3);
                            this.playMusic();
                            this.continued = false;
                            this.screen = 40;
                            break;
                        case 45:
                            try {
                                switch (this.level) {
                                    case 4:
                                        this.sceneImage = Image.createImage("/pic1.png");
                                        break;
                                    case 9:
                                        this.sceneImage = Image.createImage("/pic2.png");
                                        break;
                                    case 11:
                                        this.sceneImage = Image.createImage("/pic3.png");
                                        break;
                                    case 13:
                                        this.sceneImage = Image.createImage("/pic4.png");
                                        break;
                                    case 14:
                                        this.sceneImage = Image.createImage("/pic5.png");
                                        break;
                                    case 16:
                                        this.sceneImage = Image.createImage("/pic6.png");
                                        break;
                                    case 18:
                                        this.sceneImage = Image.createImage("/pic7.png");
                                        break;
                                    case 19:
                                        this.sceneImage = Image.createImage("/pic8.png");
                                        break;
                                    default:
                                        this.sceneImage = Image.createImage("/menu1.png");
                                }
                            } catch (IOException error) {
                                error.printStackTrace();
                            }

                            this.timer = 0;
                            this.screen = 45;
                            break;
                        case 50:
                            this.loadMusic(2);
                            this.playMusic();
                            this.continued = false;
                            this.screen = 50;
                            break;
                        case 60:
                            this.loadMenuImages();
                            this.playMusic();
                            this.screen = 60;
                            this.menuMode = 0;
                            if (this.continued) {
                                this.selection = 0;
                            } else {
                                this.selection = 1;
                            }
                            break;
                        case 80:
                            this.startRequested = false;
                            this.stepIndex = 0;
                            this.loadLevel();
                            // Order matters: loadLevel first creates an empty drop history, and
                            // this line then replaces it with the built-in solution for the day.
                            this.placements = GameBoard.answers[this.level];
                            this.screen = 80;
                            break;
                        case 81:
                            this.startRequested = false;
                            this.stepIndex = 0;
                            this.loadLevel();
                            // loadRecord reads into the 15x2 array that loadLevel has just
                            // allocated, so it must come after loadLevel.
                            this.loadRecord(this.level);
                            this.screen = 81;
                            break;
                        case 82:
                            this.screen = 82;
                            break;
                        case 91:
                            this.selection = 5;
                            this.screen = 91;
                            break;
                        case 92:
                            this.selection = 5;
                            this.screen = 92;
                    }

                    // Resets the dot counter after every transition, whichever path was taken.
                    this.progress = 0;
                    break;
                case 15:
                    ++this.timer;
                    // Day card stays for 30 ticks, about 3 seconds, unless a key sets timer to 30.
                    if (this.timer >= 30) {
                        this.timer = 0;
                        this.screen = 20;
                    }
                    break;
                case 20:
                case 24:
                case 25:
                case 26:
                case 27:
                case 90:
                default:
                    break;
                case 30:
                    this.updatePlaying();
                    break;
                case 40:
                    ++this.timer;
                    // Failure screen leaves after 40 ticks, about 4 seconds, or at once after the
                    // confirm key.
                    if (this.timer >= 40) {
                        this.prevState = 40;
                        this.screen = 10;
                        this.nextState = 60;
                    }
                    break;
                case 45:
                    break;
                case 50:
                    ++this.timer;
                    if (this.timer >= 20) {
                        this.timer = 0;
                        this.prevState = 50;
                        this.screen = 10;
                        this.nextState = 60;
                    }
                    break;
                case 60:
                    ++this.timer;
                    // Menu timer cycles from 0 to 119.
                    if (this.timer == 120) {
                        this.timer = 0;
                    }
                    break;
                case 70:
                    break;
                case 80:
                    if (this.startRequested) {
                        this.updateReplay();
                    }
                    break;
                case 81:
                    if (this.startRequested) {
                        this.updateReplay();
                    }
            }

            // Repaints every tick whatever the screen, so animated text and timers refresh.
            this.repaint();
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime < 100L) {
                try {
                    Thread.sleep(100L - elapsedTime);
                } catch (InterruptedException error) {
                    error.printStackTrace();
                }
            }
        }

        this.destroyMidlet();
    }

    /**
     * Writes progress as one record: int purchaseLevel, int maxLevel, then levelStatus as 40 ints
     * row by row, 168 bytes in all. Record 1 is added on first save and overwritten after that;
     * any exception is printed and ignored.
     */
    void saveProgress() {
        try {
            this.recordStore = RecordStore.openRecordStore("waterSave", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(this.purchaseLevel);
            // Clamped because level can reach 20 after the last day, and maxLevel is later used as
            // a day index for selection.
            if (this.maxLevel > 19) {
                this.maxLevel = 19;
            }

            out.writeInt(this.maxLevel);

            for (int i = 0; i < this.levelStatus.length; ++i) {
                for (int col = 0; col < this.levelStatus[i].length; ++col) {
                    out.writeInt(this.levelStatus[i][col]);
                }
            }

            byte[] data = buffer.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            out.close();
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }

        this.recordStore = null;
    }

    /**
     * Reads the layout written by saveProgress in the same order. An empty store gives all zeros,
     * and an exception leaves whatever values had been read up to that point.
     */
    void loadProgress() {
        try {
            this.recordStore = RecordStore.openRecordStore("waterSave", true);
            if (recordStore.getNumRecords() == 0) {
                this.purchaseLevel = 0;
                this.maxLevel = 0;

                for (int i = 0; i < this.levelStatus.length; ++i) {
                    for (int col = 0; col < this.levelStatus[i].length; ++col) {
                        this.levelStatus[i][col] = 0;
                    }
                }
            } else {
                byte[] record = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                this.purchaseLevel = in.readInt();
                this.maxLevel = in.readInt();

                for (int i = 0; i < this.levelStatus.length; ++i) {
                    for (int col = 0; col < this.levelStatus[i].length; ++col) {
                        this.levelStatus[i][col] = in.readInt();
                    }
                }

                in.close();
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }

        this.recordStore = null;
    }

    /**
     * Stores placements in record slot + 1 of "waterRecorder". On first use, 20 placeholder
     * records are added so that every day's record id exists before setRecord is called.
     */
    void saveRecord(int slot) {
        try {
            this.recordStore = RecordStore.openRecordStore("waterRecorder", true);
            if (recordStore.getNumRecords() == 0) {
                for (int s = 0; s < 20; ++s) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);

                    // Placeholders hold 14 rows of two zero ints; setRecord replaces a record's
                    // whole content, so a later 15-row write still fits.
                    for (int i = 1; i < 15; ++i) {
                        for (int j = 0; j < 2; ++j) {
                            out.writeInt(0);
                        }
                    }

                    byte[] data = buffer.toByteArray();
                    recordStore.addRecord(data, 0, data.length);
                    out.close();
                }
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            for (int i = 0; i < this.placements.length; ++i) {
                for (int j = 0; j < this.placements[i].length; ++j) {
                    out.writeInt(this.placements[i][j]);
                }
            }

            byte[] data = buffer.toByteArray();
            recordStore.setRecord(slot + 1, data, 0, data.length);
            out.close();
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }

        this.recordStore = null;
    }

    /**
     * Fills the existing placements array in place from record slot + 1, so placements must
     * already be a 15x2 array; errors are printed and leave it partly filled.
     */
    private void loadRecord(int slot) {
        try {
            this.recordStore = RecordStore.openRecordStore("waterRecorder", true);
            byte[] data = recordStore.getRecord(slot + 1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            for (int i = 0; i < this.placements.length; ++i) {
                for (int j = 0; j < this.placements[i].length; ++j) {
                    this.placements[i][j] = in.readInt();
                }
            }

            in.close();
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }

        this.recordStore = null;
    }

    /**
     * Starts only a prefetched player, and only while sound is on.
     */
    private void playMusic() {
        if (this.soundOn && this.player != null && this.player.getState() == Player.PREFETCHED) {
            try {
                this.player.start();
            } catch (MediaException error) {
                error.printStackTrace();
            }
        }

    }

    /**
     * Stops only a started player, then rewinds it so the next start plays from the
     * beginning.
     */
    private void stopMusic() {
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
                this.player.setMediaTime(0L);
            } catch (MediaException error) {
                error.printStackTrace();
            }
        }

    }

    /**
     * Creates and prefetches a player for the given kind: 0 and 1 load the same looping track
     * (loop count -1), while 2 and 3 play once. The previous player is replaced without being
     * closed here.
     */
    private void loadMusic(int kind) {
        String path = "";
        switch (kind) {
            case 0:
                path = "/menu.mid";
                break;
            case 1:
                path = "/menu.mid";
                break;
            case 2:
                path = "/win.mid";
                break;
            case 3:
                path = "/over.mid";
        }

        InputStream resourceAsStream = this.getClass().getResourceAsStream(path);

        try {
            this.player = Manager.createPlayer(resourceAsStream, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            if (kind != 0 && kind != 1) {
                this.player.setLoopCount(1);
            } else {
                this.player.setLoopCount(-1);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

    }

    /**
     * Closes and forgets the player; does nothing when there is none.
     */
    private void closeMusic() {
        if (this.player == null) {
            return;
        }

        this.player.close();
        this.player = null;
    }

    /**
     * Keeps the built-in defaults when the "sms" store has no record.
     */
    public final synchronized void loadSmsCodes() {
        byte[] data = accessRecordStore(true, null, "sms");
        if (data != null) {
            this.smsCodes = data;
        }
    }

    /**
     * Saves a new two-byte array holding the two current counters.
     */
    public final synchronized void saveSmsCodes() {
        accessRecordStore(false, new byte[]{this.smsCodes[0], this.smsCodes[1]}, "sms");
    }

    /**
     * Reads or writes record 1 of the named store and returns the record on read, or null
     * otherwise. A write deletes the store first, so it is rebuilt with exactly one record. All
     * exceptions are swallowed, so failures show up only as a null result.
     */
    private static byte[] accessRecordStore(boolean read, byte[] data, String storeName) {
        byte[] result = null;
        if (data == null && !read) {
            return null;
        }
        if (!read) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {}
        }
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
                if (!read) {
                    recordStore.addRecord(data, 0, data.length);
                }
            } else {
                if (read) result = recordStore.getRecord(1);
                else recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }
        return result;
    }
}

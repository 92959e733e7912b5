/*
 * Runs a vertical shooting game on a 160×160 playfield that is drawn into an off-screen buffer and
 * centred on the canvas. A thread runs run(), and each frame it calls execMain to advance the mode
 * state machine and the game world, then dispMain to draw the current mode into the back buffer,
 * then repaints so that paint copies the buffer and the soft-key strip to the screen. Nearly all
 * state sits in static int tables: iData holds mode, input, player, stage and score values, while
 * shot, enemy, arm, blt and star are fixed-size slot pools in which field 0 equal to zero marks an
 * idle slot. Key callbacks mostly record key bits or request a mode through iData[ID_MODE_NEXT],
 * and execMain applies that request at the start of the next frame. Settings and records persist
 * as decimal strings, one record store for each value.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * run() is the frame loop. keyPressed, keyReleased, hideNotify and paint arrive as canvas
 * callbacks. They share state only through the static tables below, above all iData, and the
 * soft-key labels are drawn by this class in the bottom 20-pixel strip.
 */
final class MyGame extends FullCanvas implements Runnable {

    boolean graGetFlg = false;
    /**
     * Holds the Graphics passed to the latest paint call; paint uses it at once to copy the back
     * buffer and draw the frame images.
     */
    Graphics trueGra;

    // ロゴ
    private static Image img_sega = null;

    // 曲演奏
    // snd 0: all clear
    // snd 1: bgm stage
    // snd 2: bgm boss
    // snd 3: stage clear
    // snd 4: bgm extra stage
    // snd 5: game over
    private static Player curPlayer = null;
    /**
     * playSound fetches sndVolume and levelControl from the current player's VolumeControl; the
     * level chosen from iData[ID_SOUND] is the one set last.
     */
    private static VolumeControl sndVolume = null;
    /**
     * Index into soundName of the loaded track, or -1 when none. playSound compares it with the
     * request so it can restart the existing player instead of loading the file again, and
     * stopSound resets it.
     */
    private static int snd_now = -1;

    /**
     * Parsed from the "first" store during MD_LOAD_IMAGE. A value of 0, which is also what a
     * missing store reads as, sets the sound level to 2 instead of reading STORE_SOUND.
     */
    public int ifFirst = 0;
    /**
     * Used by playSound to set the final volume.
     */
    private static VolumeControl levelControl = null;

    // 表示文字
    private String[] word = new String[WD_NUM];

    /**
     * The four frame images load in the constructor. paint draws them at fixed canvas positions,
     * outside the back buffer, whenever the mode is MD_GAME_INIT or later.
     */
    static Image bar_up;
    static Image bar_down;
    static Image bar_left;
    static Image bar_right;

    /**
     * Opened only in MD_CHECK_DATA to test whether it holds records; the game's own values live in
     * the stores named below.
     */
    static final String STORE_NAME_1 = "SEGADB1";
    /**
     * Each setting has its own record store with a single record, ID 1, holding the value as a
     * decimal string. saveRecordStore writes it and getRecordStore parses it back, giving 0 when
     * it is absent.
     */
    static final String STORE_SOUND = "SOUND";
    static final String STORE_SCORE = "SCORE";
    static final String STORE_STAGE = "STAGE";

    // 画面中央寄せの補正値
    static int hoseiX = 0;
    /**
     * Both are set in the constructor. A 176-pixel-wide canvas gives hoseiX = 88 − 80 = 8. A
     * 208-pixel-tall one gives hoseiY = (188 / 2) − 80 = 14, where the 20 subtracted is the
     * soft-key strip. Every playfield draw adds these offsets.
     */
    static int hoseiY = 0;

    /**
     * Left and right soft-key labels; null draws nothing on that side. They change only through
     * set_softkey, which raises fresh_softkey so that paint redraws the strip.
     */
    static String cmd_text1 = null;
    static String cmd_text2 = null;
    static boolean fresh_softkey = false;
    /**
     * Shared by MD_CHECK_DATA and the three record-store helpers; each opens a store into it and
     * closes that store before returning.
     */
    private static RecordStore RStore;

    static final int DISPLAY_KEY_4 = 16;
    static final int DISPLAY_KEY_7 = 128;
    static final int DISPLAY_KEY_SELECT = 65536;
    static final int DISPLAY_KEY_SOFT1 = 131072;
    static final int DISPLAY_KEY_SOFT2 = 262144;
    static final int DISPLAY_KEY_0_SOFT1 = 131073;
    static final int DISPLAY_KEY_2_UP = 4100;
    static final int DISPLAY_KEY_4_LEFT = 8208;
    static final int DISPLAY_KEY_6_RIGHT = 16448;
    static final int DISPLAY_KEY_8_DOWN = 33024;
    static final int DISPLAY_KEY_5_SELECT = 65568;
    static final int DISPLAY_KEY_5_SELECT_SOFT1 = 196640;
    static final int DISPLAY_KEY_SELECT_SOFT1 = 196608;
    static final int DISPLAY_KEY_2_8_UP_DOWN = 37124;
    static final int DISPLAY_KEY_NUMBER = 1006;
    static final int DISPLAY_KEY_2_UP_SELECT = 69636;

    // キー
    static final int KEY_UP = 4100;
    /**
     * The six masks used in play (UP, LEFT, RIGHT, DOWN, SHOT, BOMB) share no bits. keyPressed can
     * therefore OR several into iData[ID_KEY_STAT], and keyReleased can clear each one alone.
     */
    static final int KEY_LEFT = 8208;
    static final int KEY_RIGHT = 16448;
    static final int KEY_DOWN = 33024;
    /**
     * KEY_SHOT and KEY_START are the same mask: keyPressed records FIRE as KEY_SHOT, and the
     * shooting code tests the new-press bit as KEY_START.
     */
    static final int KEY_SHOT = 65568;
    static final int KEY_START = 65568;
    static final int KEY_SOFT1 = 131072;
    static final int KEY_SOFT2 = 262144;
    static final int KEY_EXUP = 4110;
    static final int KEY_EXLEFT = 8338;
    static final int KEY_EXRIGHT = 16968;
    static final int KEY_EXDOWN = 33664;
    /**
     * Recorded for the '#' key (code 35) during play. The bomb goes off on the frame this bit
     * appears in the new-press mask.
     */
    static final int KEY_BOMB = 2049;

    // 座標は DSCALE 単位で 1 ドット
    // 角度は 0-255 で一周
    static final int SCRN_W = 160;
    static final int SCRN_C = 80;
    static final int SCRN_H = 160;
    /**
     * Coordinates are centred on the field: screen x is SCRN_M + x / DSCALE, so x 0 is dot 80 and
     * x 30000 is dot 120. ±60000 units reach the field's left and right edges.
     */
    static final int SCRN_M = 80;
    /**
     * 750 internal units make one dot. Positions and speeds are in these units, while widths and
     * heights passed to checkCollision stay in dots.
     */
    static final int DSCALE = 750;

    // 位置・大小
    static final int PLAYER_W = 20;
    static final int PLAYER_H = 20;
    static final int BULLET_W = 6;
    static final int BULLET_H = 6;
    static final int HIT_A_W = 20;
    static final int HIT_A_H = 20;
    static final int HIT_B_W = 24;
    static final int HIT_B_H = 24;
    static final int HIT_C_W = 40;
    static final int HIT_C_H = 40;
    /**
     * The bomb box is 30 pixels tall at y 44 in the left bar, and each stocked bomb fills
     * BOMB_GAGE_H of it from the bottom.
     */
    static final int BOMB_GAGE_H = 15;
    static final int BOMB_GAGE_Y = 44;
    static final int STOCK_X = 1;
    static final int STOCK_Y = 111;
    /**
     * Width of each side bar. The gauge colour fills both bars, and the star x range of 12 to 148
     * starts just right of the left bar.
     */
    static final int BAR_W = 12;
    static final int BGAGE_W = 50;
    static final int BGAGE_H = 4;
    static final int COMPLETE_Y = 16;
    static final int CONGRA_Y = 40;
    static final int YOUCLEAR_Y = 64;
    static final int BULLET_Y = 110;
    static final int SCORE_ADY = 8;
    static final int PAUSE_SCORE_Y = 98;
    static final int JITEM_Y = 80;
    static final int JITEM_IY = 16;
    static final int JSCORE_Y = 148;
    static final int SCLEAR_Y = 24;
    static final int SCLEAR_IY = 4;

    static final int NO = 0;
    static final int YES = 1;
    static final int YN_NUM = 2;
    static final int X = 0;
    static final int Y = 1;
    static final int Z = 2;
    static final int VEC_NUM = 3;

    /**
     * Mode numbers run in the order of the game's flow. paint treats MD_GAME_INIT and above as
     * play modes for its frame, and a restart request acts only once MD_TITLE_INIT or later is
     * requested.
     */
    static final int MD_USER_CHECK = -1;		// ユーザーチェック中
    static final int MD_INITIALIZE = 0;		// 初期化処理
    static final int MD_CHECK_DATA = 1;		// データ取得確認
    static final int MD_NO_DATA = 2;
    static final int MD_DOWNLOAD_DATA_INIT = 3;	// ダウンロード処理
    static final int MD_DOWNLOAD_DATA_EXEC = 4;
    static final int MD_LOAD_DATA = 5;		// ローカルデータ取得
    static final int MD_LOAD_IMAGE = 6;		// 画像データ読み込み
    static final int MD_LOAD_SOUND = 7;		// サウンドデータ読み込み
    static final int MD_TITLE_INIT = 8;		// タイトルＩＮＩＴ
    static final int MD_TITLE_EXEC = 9;		// タイトル
    static final int MD_SELECT_INIT = 10;	// セレクト初期化
    static final int MD_SELECT_EXEC = 11;	// セレクト
    static final int MD_SOUND_INIT = 12;
    static final int MD_SOUND_EXEC = 13;
    static final int MD_UPLOAD_INIT = 14;	// ハイスコアアップロード初期化
    static final int MD_UPLOAD_EXEC = 15;	// ハイスコアアップロード
    static final int MD_UPLOAD_POST = 16;	// ハイスコアアップロード後
    static final int MD_GAME_INIT = 17;		// ゲーム初期化
    static final int MD_STAGE_INIT = 18;	// ステージ初期化
    static final int MD_STAGE_REFRESH = 19;	// ステージ復帰
    static final int MD_STAGE_EXEC = 20;	// ステージ実行
    static final int MD_STAGECLEAR_INIT = 21;	// ステージクリア
    static final int MD_STAGECLEAR_EXEC = 22;	// 　　〃
    static final int MD_GAMEOVER_INIT = 23;	// ゲームオーバ
    static final int MD_GAMEOVER_EXEC = 24;	// 　　〃
    static final int MD_ENDING_INIT = 25;	// エンディング
    static final int MD_ENDING_EXEC = 26;	// 　　〃
    static final int MD_PAUSE_INIT = 27;	// ポーズ
    static final int MD_PAUSE_EXEC = 28;	// 　　〃
    static final int MD_NUM = 29;

    // エラー
    static final int MD_SERVER_ERROR = 404;	// サーバエラー
    static final int MD_CHECK_ERROR = 505;	// チェックエラー

    /**
     * Indices into image[], which MD_LOAD_IMAGE fills in order from its filename list. That list
     * is alphabetical, so each constant must equal its file's position in it: IMG_ENEMY 4 is
     * e00.png and IMG_PLAYER 31 is player.png.
     */
    static final int IMG_PLAYER = 31;
    /**
     * IMG_PLAYER plus power level 0, 1 or 2 picks the ship sprite, so these three must stay
     * consecutive.
     */
    static final int IMG_PLAYER2 = 32;
    static final int IMG_PLAYER3 = 33;
    /**
     * IMG_SHOT plus a makeShot image number from 0 to 4 picks a shot sprite; level 2 uses numbers
     * 2, 3 and 4.
     */
    static final int IMG_SHOT = 34;
    static final int IMG_SHOT2 = 35;
    static final int IMG_SHOT3 = 36;
    static final int IMG_SHOT4 = 37;
    static final int IMG_SHOT5 = 38;
    /**
     * IMG_ENEMY plus an enemy_param image column from 0 to 13 picks an enemy sprite, and that
     * image's size becomes the enemy's hit box.
     */
    static final int IMG_ENEMY = 4;
    static final int IMG_ENEMY_01 = 5;
    static final int IMG_ENEMY_02 = 6;
    static final int IMG_ENEMY_03 = 7;
    static final int IMG_ENEMY_04 = 8;
    static final int IMG_ENEMY_05 = 9;
    static final int IMG_ENEMY_06 = 10;
    static final int IMG_ENEMY_07 = 11;
    static final int IMG_ENEMY_08 = 12;
    static final int IMG_ENEMY_09 = 13;
    static final int IMG_ENEMY_10 = 14;
    static final int IMG_ENEMY_11 = 15;
    static final int IMG_ENEMY_12 = 16;
    static final int IMG_ENEMY_13 = 17;
    /**
     * IMG_BULLET plus a bullet image number picks an enemy bullet sprite; type 2 pairs use 1 and
     * every other pattern uses 0.
     */
    static final int IMG_BULLET = 18;
    static final int IMG_BULLET2 = 19;
    /**
     * IMG_HIT0 is the spark of a shot that hit. The ship's death uses IMG_HIT1 to IMG_HIT3, and
     * enemy explosions use IMG_HIT1 + tier × 3 onward.
     */
    static final int IMG_HIT0 = 20;
    static final int IMG_HIT1 = 21;
    static final int IMG_HIT2 = 22;
    static final int IMG_HIT3 = 23;
    static final int IMG_HIT4 = 24;
    static final int IMG_HIT5 = 25;
    static final int IMG_HIT6 = 26;
    static final int IMG_HIT7 = 27;
    static final int IMG_HIT8 = 28;
    static final int IMG_HIT9 = 29;
    static final int IMG_BAR_L = 0;
    static final int IMG_BAR_R = 1;
    static final int IMG_LOGO = 30;
    static final int IMG_CUR_L = 2;
    static final int IMG_CUR_R = 3;
    /**
     * IMG_1 to IMG_3 follow one another, so IMG_1 + stage index picks the banner number; stage
     * index 3 uses IMG_S instead.
     */
    static final int IMG_1 = 39;
    static final int IMG_2 = 40;
    static final int IMG_3 = 41;
    static final int IMG_S = 47;
    static final int IMG_CLEAR = 42;
    static final int IMG_COMP = 43;
    static final int IMG_CONTINUE = 44;
    static final int IMG_GAMEOVER = 45;
    static final int IMG_PAUSE = 46;
    static final int IMG_STAGE = 48;
    static final int IMG_START = 49;
    static final int IMG_COPY = 50;
    /**
     * Must equal the number of names in MD_LOAD_IMAGE's list, 51, because the load loop reads that
     * many.
     */
    static int IMG_NUM = 51;

    /**
     * Indexed by the SND_ constants. playSound loads "/" + name + ".mid" and loops every track
     * except SND_ALLCLEAR, SND_CLEAR and SND_GAMEOVER.
     */
    static String[] soundName = {"allclear", "bgm2", "boss_bgm", "clear", "extra_bgm", "gameover"};
    static final int SND_ALLCLEAR = 0;
    static final int SND_BGM = 1;
    static final int SND_BGM_BOSS = 2;
    static final int SND_CLEAR = 3;
    static final int SND_BGM_EXTRA = 4;
    static final int SND_GAMEOVER = 5;

    /*** 表示文字 ***/
    static final int WD_TAMAOH = 0;
    /**
     * Indices into word[]; only the entries assigned in MD_LOAD_IMAGE hold text. WD_1 to WD_4 are
     * consecutive, so WD_1 + stage index gives "1", "2", "3" or "s".
     */
    static final int WD_BULLET_KING = 1;
    static final int WD_DATALOAD = 2;		// データロード中
    static final int WD_HISCORE = 3;		// ハイスコア
    static final int WD_GAME_START = 4;		// ゲームスタート
    static final int WD_REGIST = 5;
    static final int WD_COPYRIGHT = 6;		// コピーライト
    static final int WD_SOUND_ON = 7;
    static final int WD_SOUND_OFF = 8;
    static final int WD_SL_QUIT = 9;		// 終了
    static final int WD_NOW_REGIST = 10;
    static final int WD_FAIL_REGIST = 11;
    static final int WD_SELECT_STAGE = 12;	// ステージ選択
    static final int WD_STAGE = 13;		// ステージ
    static final int WD_LEFT_ARROW = 14;
    static final int WD_BLANK = 15;
    static final int WD_RIGHT_ARROW = 16;
    static final int WD_SL_START = 17;		// 選択スタート
    static final int WD_SL_BACK = 18;		// 戻る
    static final int WD_SL_PAUSE = 19;
    static final int WD_PERCENT = 20;		// ％
    static final int WD_SCORE = 21;
    static final int WD_START = 22;
    static final int WD_SL_NEXT = 23;
    static final int WD_SL_TITLE = 24;
    static final int WD_CLEARED = 25;
    static final int WD_JUDGE1 = 26;
    static final int WD_JUDGE2 = 27;
    static final int WD_JUDGE3 = 28;
    static final int WD_NO_MISS = 29;
    static final int WD_SL_YES = 30;
    static final int WD_SL_NO = 31;
    static final int WD_GAME_OVER = 32;
    static final int WD_CONTINUE = 33;
    static final int WD_CHALLENGE = 34;
    static final int WD_SPECIAL = 35;
    static final int WD_STAGE2 = 36;
    static final int WD_COMPLETE = 37;
    static final int WD_CONGRATULATION = 38;
    static final int WD_YOU_CLEAR = 39;
    static final int WD_ALL_STAGE = 40;
    static final int WD_3_STAGE = 41;
    static final int WD_BULLET = 42;
    static final int WD_SL_RESTART = 43;
    static final int WD_PAUSE = 44;
    static final int WD_1 = 45;
    static final int WD_2 = 46;
    static final int WD_3 = 47;
    static final int WD_4 = 48;
    static final int WD_SINGLE_SHOT = 49;
    static final int WD_AUTO_SHOT = 50;
    static final int WD_PRESENT = 51;
    static final int WD_RANK = 52;
    static final int WD_NUM = 53;

    /**
     * The constructor sets these to 16 and 20. dispMain uses them to place the kill-percent text
     * and the ending score line.
     */
    static int FONT_W = 6;
    static int FONT_H = 12;

    // 自機
    static final int SP_BASE = 10;
    /**
     * 2500 units per frame is about 3.3 dots. The same step applies on both axes, so a diagonal
     * move covers more ground.
     */
    static final int PLAYER_SPEED = 2500;

    /**
     * Feeds star placement, random bullet directions and the explosion offsets around a dying
     * boss.
     */
    private static Random random = new Random();

    /**
     * Filled by MD_LOAD_IMAGE. Every image[] index used in play assumes that load finished.
     */
    private static Image[] image = null;
    /**
     * The off-screen image that every mode draws into. It is as tall as the canvas minus the
     * 20-pixel soft-key strip, and paint copies it to the top of the canvas.
     */
    private static Image backBuffer = null;
    private static Graphics bffGraphics = null;

    /**
     * Score thresholds for extra ships, indexed by iData[ID_PLAYER_1UP]. The last value also caps
     * the score and the enemy bullet total.
     */
    private static int[] pl_1up_tbl = {30000, 60000, 90000, 999999999};

    /**
     * Indices into iData, whose length is ID_NUM.
     */
    static final int ID_GAME = 0;
    static final int ID_SOUND = 1;
    static final int ID_SPEED = 2;
    static final int ID_CURSOR = 3;
    static final int ID_SCRN_WIDTH = 4;		// 画面幅
    static final int ID_SCRN_LEFT = 5;
    static final int ID_SCRN_HEIGHT = 6;	// 画面高さ
    static final int ID_SCRN_TOP = 7;
    static final int ID_IMAGE_NUM = 8;
    static final int ID_SOUND_NUM = 9;
    static final int ID_SOUND_NEXT = 10;
    static final int ID_SOUND_CURR = 11;
    static final int ID_SOUND_PLAY = 12;
    static final int ID_SE_NEXT = 13;
    static final int ID_SE_CURR = 14;
    static final int ID_KEY_STAT = 15;		// キーステータス
    static final int ID_KEY_EDGE = 16;		// キーエッジ
    /**
     * Holds the previous frame's key state. getKey compares it with ID_KEY_STAT to find keys
     * pressed since then, then copies the state into it.
     */
    static final int ID_KEY_BACK = 17;
    /**
     * When this is 1, execMain clears it and, if a mode at or past MD_TITLE_INIT is requested,
     * jumps straight to the title and saves the records.
     */
    static final int ID_RESTART = 18;
    static final int ID_MODE = 19;		// モード
    static final int ID_MODE_NEXT = 20;		// モード遷移
    static final int ID_COLOR_BLACK = 22;
    static final int ID_COLOR_WHITE = 23;
    static final int ID_COLOR_RED = 24;
    static final int ID_COLOR_BLUE = 25;
    static final int ID_COLOR_GREEN = 26;
    static final int ID_COLOR_YELLOW = 27;
    static final int ID_COLOR_DARKRED = 28;
    static final int ID_COLOR_DARKGREEN = 29;
    /**
     * Highest stage index reached, read from STORE_STAGE. It bounds the stage select and only
     * grows, in updateHiscore.
     */
    static final int ID_HI_STAGE = 30;
    /**
     * Stage index from 0 to 3. It picks the stage file, the boss row offset and the boss tables;
     * index 3 is the extra stage.
     */
    static final int ID_STAGE = 31;
    static final int ID_HI_SCORE = 32;		// ハイスコア
    static final int ID_SCORE = 33;
    static final int ID_RANK_SC = 34;
    static final int ID_RANK_ST = 35;
    static final int ID_TOTAL_BULLET = 36;	// 累計敵弾数
    static final int ID_STAGE_PREV = 37;
    /**
     * Set on the select screen and updated on stage clear. It decides whether NEXT follows a
     * cleared stage and which ending text appears.
     */
    static final int ID_STAGE_NEXT = 38;
    static final int ID_PLAYER_X = 39;		// 位置[ X ]
    static final int ID_PLAYER_Y = 40;		// 位置[ Y ]
    static final int ID_PLAYER_SCORE = 42;
    static final int ID_PLAYER_SHOT = 43;
    static final int ID_PLAYER_SHOT_TIME = 44;
    static final int ID_PLAYER_SLOW_TIME = 45;
    /**
     * 1 in auto-fire mode, toggled by the right soft key during play; it also indexes stLabelshot.
     */
    static final int ID_PLAYER_AUTOSHOT = 46;
    static final int ID_PLAYER_MISS = 47;
    static final int ID_PLAYER_CONTINUE = 48;
    /**
     * Counts the extra ships already given, so pl_1up_tbl[iData[ID_PLAYER_1UP]] is the next
     * threshold.
     */
    static final int ID_PLAYER_1UP = 49;
    static final int ID_PLAYER_STATUS = 50;	// ステータス
    /**
     * Spare ships beyond the current one; a miss while this is 0 ends the game.
     */
    static final int ID_PLAYER_STOCK = 51;
    static final int ID_PLAYER_BOMB = 52;	// ボムストック
    /**
     * Non-zero after the 4-then-7 input on the title; the hit tests and score gains check it.
     */
    static final int ID_PLAYER_MUTEKI = 53;
    /**
     * Kills in each gauge tier this stage, shown on the stage clear screen: COOL at gauge 40 or
     * more, GOOD at 20 to 39, NORMAL below 20.
     */
    static final int ID_PLAYER_COOL = 54;
    static final int ID_PLAYER_GOOD = 55;
    static final int ID_PLAYER_NORMAL = 56;
    static final int ID_BOSS_MV_NOW = 57;	// BOSS:動きカレント
    static final int ID_BOSS_AT_NOW = 58;	// BOSS:攻撃カレント
    /**
     * Gauge from 0 to 100 that follows the count of live enemy bullets. It sets the shot power,
     * the kill tier and the kill score.
     */
    static final int ID_BULLET_GAGE = 59;
    /**
     * Live enemy bullets counted in the last bullet pass, capped at 100.
     */
    static final int ID_BULLET_NOW = 60;
    /**
     * Power level 0, 1 or 2, derived from the gauge. It picks the shot pattern and the ship
     * sprite.
     */
    static final int ID_BULLET_STATUS = 61;
    static final int ID_COUNTER = 62;		// ステージカウンター
    /**
     * Bomb timer. It is set to 7 when a bomb is used, and dispMain counts it down, not execMain.
     */
    static final int ID_BOMB_TIME = 63;
    /**
     * Frames since the current enemy group started; spawn times in the stage data are compared
     * against it.
     */
    static final int ID_NOW_COUNTER = 64;
    /**
     * Index of the enemy group now running.
     */
    static final int ID_NOW_GROUP_NO = 65;
    /**
     * Index of the next record within that group.
     */
    static final int ID_NOW_ENEMY_NO = 66;
    /**
     * Enemies of the current group spawned so far.
     */
    static final int ID_NOW_ENEMY_LAST = 67;
    static final int ID_NOW_ENEMY_NUM = 68;	// Enemy数カウント
    /**
     * Group state: 0 starts a group, 1 is spawning, 2 waits until iData[ID_NOW_ENEMY_NUM] reaches
     * 0.
     */
    static final int ID_NOW_ENEMY_STAT = 69;
    static final int ID_PL_DEAD = 70;
    /**
     * Frames to wait before another star may appear; each new star sets it to 3.
     */
    static final int ID_STAR_INTERVAL = 71;
    static final int ID_NC = 72;
    /**
     * Track to resume after a pause: the stage music, the extra-stage music or, once a boss
     * appears, the boss music.
     */
    static final int ID_NOW_BGM = 73;
    static final int ID_CONTINUE = 74;
    static final int ID_NUM = 75;

    /**
     * Indexed by the ID_ constants, but some code uses bare numbers: iData[59] is ID_BULLET_GAGE
     * and iData[64] ID_NOW_COUNTER. Renumbering an ID_ constant does not move those uses.
     */
    static int[] iData = new int[ID_NUM];

    /**
     * Right soft-key labels during play, indexed by iData[ID_PLAYER_AUTOSHOT].
     */
    private static String[] stLabelshot = {
        "MANUAL",
        "AUTO"
    };

    /**
     * The '4' key on the title sets this to 1, and a later '7' then sets iData[ID_PLAYER_MUTEKI].
     * MD_TITLE_INIT clears it.
     */
    private int hidden_command = 0;

    // Weapon
    static final int SHOT_ACTIVE = 0;
    static final int SHOT_X = 1;
    static final int SHOT_Y = 2;
    static final int SHOT_VX = 3;
    static final int SHOT_VY = 4;
    static final int SHOT_W = 5;
    static final int SHOT_H = 6;
    static final int SHOT_IMG = 7;
    static final int SHOT_NULL = 8;

    /**
     * Shot slots: SHOT_ACTIVE 1 means the shot is flying, a negative value counts up to 0 while
     * the hit spark shows, and 0 means the slot is free. When all 30 are in use, makeShot adds
     * nothing.
     */
    static final int MAX_SHOT_NUM = 30;
    private static int[][] shot = new int[MAX_SHOT_NUM][SHOT_NULL];

    static final int ENEMY_ACTIVE = 0;
    static final int ENEMY_KIND = 1;
    static final int ENEMY_BULLET = 2;
    static final int ENEMY_W = 3;
    static final int ENEMY_H = 4;
    static final int ENEMY_X = 5;
    static final int ENEMY_Y = 6;
    static final int ENEMY_T = 7;
    static final int ENEMY_OX = 8;
    static final int ENEMY_OY = 9;
    static final int ENEMY_MT = 10;
    static final int ENEMY_BT = 11;
    static final int ENEMY_MV1 = 12;
    static final int ENEMY_VX1 = 13;
    static final int ENEMY_VY1 = 14;
    static final int ENEMY_PA1 = 15;
    static final int ENEMY_PB1 = 16;
    static final int ENEMY_MV2 = 17;
    static final int ENEMY_VX2 = 18;
    static final int ENEMY_VY2 = 19;
    static final int ENEMY_PA2 = 20;
    static final int ENEMY_PB2 = 21;
    static final int ENEMY_WAIT_START = 22;
    static final int ENEMY_WAIT_END = 23;
    static final int ENEMY_BLT_START = 24;
    static final int ENEMY_BLT_END = 25;
    static final int ENEMY_BLT_INTERVAL = 26;
    static final int ENEMY_SHOT_TIME = 27;
    static final int ENEMY_SCORE = 28;
    static final int ENEMY_HP = 29;
    static final int ENEMY_PERCENT = 30;
    static final int ENEMY_IMAGE = 31;
    static final int ENEMY_NULL = 32;

    /**
     * ENEMY_ACTIVE holds the phase: 1 is the first move, 2 the wait, 3 the second move, a negative
     * value a death countdown, and 0 a free slot. Explosions spawned around a dying boss also take
     * slots here.
     */
    static final int MAX_ENEMY_NUM = 16;
    private static int[][] enemy = new int[MAX_ENEMY_NUM][ENEMY_NULL];

    // ボスの砲台
    static final int ARM_ACTIVE = 0;
    static final int ARM_X = 1;
    static final int ARM_Y = 2;
    static final int ARM_INTERVAL = 3;
    static final int ARM_TYPE = 4;
    static final int ARM_SPEED = 5;
    static final int ARM_HOMING = 6;
    static final int ARM_SHOT_TIME = 7;
    static final int ARM_NULL = 8;

    static final int MAX_ARM_NUM = 4;
    /**
     * Each boss attack entry takes over one of four arms. An arm keeps firing until a later entry
     * reuses its number or a new boss clears all arms.
     */
    private static int[][] arm = new int[MAX_ARM_NUM][ARM_NULL];

    static final int BLT_ACTIVE = 0;
    static final int BLT_PARENT = 1;
    static final int BLT_X = 2;
    static final int BLT_Y = 3;
    static final int BLT_DX = 4;
    static final int BLT_DY = 5;
    static final int BLT_VX = 6;
    static final int BLT_VY = 7;
    static final int BLT_MOVE = 8;
    static final int BLT_IMG = 9;
    static final int BLT_NULL = 10;

    static final int BLTT_NONE = 0;
    static final int BLTT_NORMAL = 1;
    static final int BLTT_2LINE = 2;
    static final int BLTT_3WAY = 3;
    static final int BLTT_4WAY = 4;
    static final int BLTT_8WAY = 5;
    static final int BLTT_FRONT = 6;
    static final int BLTT_AROUND = 7;
    static final int BLTT_4AROUND = 8;
    static final int BLTT_8AROUND = 9;
    static final int BLTT_NULL = 10;

    /**
     * Enemy bullet slots. When all 200 are active, makeBullet drops the new bullet without
     * counting it.
     */
    static final int MAX_BLT_NUM = 200;
    private static int[][] blt = new int[MAX_BLT_NUM][BLT_NULL];

    // BackGround
    static final int STAR_KIND = 0;
    static final int STAR_X = 1;
    static final int STAR_Y = 2;
    static final int STAR_NULL = 3;

    /**
     * Background stars. STAR_KIND 0 marks a free slot, and any non-zero kind is drawn as the same
     * one-dot point.
     */
    static final int MAX_STAR_NUM = 12;
    private static int[][] star = new int[MAX_STAR_NUM][STAR_NULL];

    /**
     * Column indices for enemy_param rows. The counter and dead columns hold shotBullet type
     * numbers, and 0 in them means no bullets.
     */
    static final int EPD_IMAGE = 0;
    static final int EPD_BLT_TYPE = 1;		// 弾種類
    static final int EPD_BLT_SPEED = 2;
    static final int EPD_HP = 3;
    static final int EPD_COUNTER = 4;		// 被弾時の撃ち返し弾種類
    static final int EPD_HOMING = 5;
    static final int EPD_DEAD = 6;		// 撃破時の撃ち返し弾種類
    static final int EPD_POINT = 7;
    static final int EPD_NULL = 8;

    /**
     * The row index is the enemy kind. Kinds 0 to 13 come from the stage data; rows 14 to 17 are
     * the bosses, reached as kind 14 plus stage index 0 to 3. The speed column is multiplied by
     * 100 before use.
     */
    private static int[][] enemy_param = {
        // img, type, speed, hp, counter, homing, dead, point
        {0, 0, 0, 1, 1, 1, 1, 100},
        {2, 1, 10, 1, 0, 1, 1, 200},
        {1, 2, 30, 1, 0, 0, 1, 400},
        {5, 3, 12, 8, 0, 0, 3, 800},
        {4, 4, 20, 5, 0, 0, 5, 600},
        {7, 5, 15, 10, 0, 0, 5, 900},
        {8, 8, 15, 15, 7, 0, 5, 1000},
        {0, 9, 10, 10, 7, 0, 5, 1100},
        {3, 8, 8, 20, 7, 0, 5, 1200},
        {6, 9, 8, 20, 7, 0, 5, 1300},
        {5, 3, 20, 8, 0, 1, 5, 600},
        {4, 4, 15, 5, 0, 1, 5, 800},
        {9, 0, 10, 60, 8, 0, 5, 4500},
        {9, 0, 10, 60, 9, 0, 5, 4500},
        {10, 0, 12, 130, 0, 0, 0, 4000},
        {11, 0, 12, 200, 0, 0, 0, 6000},
        {12, 0, 12, 250, 0, 0, 0, 8000},
        {13, 0, 12, 320, 0, 0, 0, 10000}
    };

    // この種類以上はボス
    static final int BOSS_NO = 14;
    /**
     * Enemies per group, read from the stage file.
     */
    private static int[] enemy_gnum;
    /**
     * Index of each group's first record in enemy_data; group sizes 3, 5 and 2 give 0, 3 and 8.
     */
    private static int[] enemy_gsum;
    /**
     * Enemy records of 15 bytes each, with all groups back to back.
     */
    private static byte[] enemy_data;

    // Boss Params
    static final int BMTD_FRAME = 0;
    static final int BMTD_MV1 = 1;
    static final int BMTD_VX1 = 2;
    static final int BMTD_VY1 = 3;
    static final int BMTD_PA1 = 4;	// 角度
    static final int BMTD_PB1 = 5;

    /**
     * One list per stage of {frame, move kind, vx, vy, angle}. An entry applies when the boss's
     * ENEMY_MT equals its frame, and after the last entry ENEMY_MT restarts at 0 so the list
     * loops. Frames must rise within a list, because only an exact match advances it.
     */
    private static int[][][] boss_move_tbl = {
        {{30, 0, -5, 0, 0}, {60, 0, 5, 0, 0}, {120, 0, -5, 0, 0}},
        {{30, 0, -10, 0, 0}, {60, 0, 10, 0, 0}, {120, 0, -10, 0, 0}},
        {{30, 0, -5, 0, 0}, {60, 0, 0, 5, 0}, {80, 0, 5, 0, 0},
            {140, 0, 0, -5, 0}, {160, 0, -5, 0, 0}},
        {{32, 1, 1, 1, 0},
            {64, 1, -1, 1, -1},
            {128, 1, -1, 1, -1}}
    };

    static final int BATD_FRAME = 0;
    static final int BATD_ARMNO = 1;
    static final int BATD_BLT_TYPE = 2;
    static final int BATD_BLT_SPEED = 3;
    static final int BATD_BLT_INTERVAL = 4;
    static final int BATD_BLT_HOMING = 5;
    static final int BATD_X = 6;
    static final int BATD_Y = 7;
    /**
     * One list per stage. An entry applies when the boss's ENEMY_BT equals frame × 10, and entries
     * that share a frame apply in the same frame. Frames must not decrease, because ENEMY_BT
     * returns to 0 only after the last entry. The x and y offsets are in dots and are multiplied
     * by 1000.
     */
    private static int[][][] boss_attack_tbl = {
        // frame, arm, type, speed, interval, homing, x, y
        {{2, 0, 1, 20, 10, 0, -8, 8},
            {2, 1, 1, 20, 10, 0, 8, 8},
            {6, 2, 2, 18, 12, 1, 16, 8},
            {6, 3, 2, 18, 12, 1, -16, 8},
            {30, 0, 3, 30, 25, 1, -8, 8},
            {30, 1, 3, 30, 25, 1, 8, 8},
            {30, 2, 4, 18, 20, 0, 14, 8},
            {30, 3, 4, 18, 20, 0, -14, 8},
            {90, 0, 3, 20, 15, 1, -8, 8},
            {90, 1, 3, 20, 15, 1, 8, 8},
            {90, 2, 4, 12, 10, 0, 14, 8},
            {90, 3, 4, 12, 10, 0, -14, 8},
            {999, 0, 3, 20, 15, 1, -8, 8}},

        // STAGE2
        {{2, 0, 2, 20, 20, 0, 16, 8},
            {2, 3, 2, 20, 20, 0, -16, 8},
            {6, 1, 1, 20, 15, 1, 8, 8},
            {6, 2, 1, 20, 15, 1, -8, 8},
            {6, 0, 2, 30, 20, 0, 16, 8},
            {6, 3, 2, 30, 20, 0, -16, 8},
            {40, 1, 2, 20, 20, 0, 8, 8},
            {40, 2, 2, 20, 20, 0, -8, 8},
            {100, 0, 3, 20, 10, 1, -8, 8},
            {100, 1, 3, 20, 10, 1, 8, 8},
            {100, 2, 4, 12, 10, 0, 16, 8},
            {100, 3, 4, 12, 10, 0, -16, 8},
            {999, 3, 2, 12, 5, 0, -16, 16}},

        // STAGE3
        {{2, 0, 1, 30, 20, 1, -12, 14},
            {2, 1, 1, 30, 20, 1, 12, 14},
            {6, 2, 5, 20, 30, 0, 16, 8},
            {6, 3, 5, 20, 30, 0, -16, 8},
            {80, 0, 4, 12, 8, 0, 0, 8},
            {80, 1, 3, 12, 8, 0, 0, 8},
            {80, 2, 5, 20, 5, 0, 16, 8},
            {80, 3, 5, 20, 5, 0, -16, 8},
            {999, 0, 8, 5, 5, 0, -8, 8}},

        // STAGE4
        {{2, 0, 3, 30, 10, 1, -8, 8},
            {2, 1, 3, 30, 10, 1, 8, 8},
            {2, 2, 4, 18, 20, 0, 16, 8},
            {2, 3, 4, 18, 20, 0, -16, 8},
            {12, 1, 2, 20, 15, 0, 8, 8},
            {12, 2, 2, 20, 15, 0, -8, 8},
            {12, 0, 2, 30, 20, 0, 16, 8},
            {12, 3, 2, 30, 20, 0, -16, 8},
            {22, 0, 4, 12, 8, 0, 0, 8},
            {22, 1, 4, 12, 8, 0, 0, 8},
            {22, 2, 4, 20, 5, 0, 16, 8},
            {22, 3, 4, 20, 5, 0, -16, 8},
            {42, 0, 3, 15, 5, 1, -4, 14},
            {42, 1, 3, 15, 5, 1, 4, 14},
            {42, 2, 9, 15, 1, 0, 10, 14},
            {42, 3, 9, 15, 1, 0, -10, 14},
            {82, 0, 3, 30, 10, 1, -4, 8}}
    };

    /**
     * The object passed to the constructor; end() is called on it when the player exits.
     */
    bullet_h_m bullet;

    // 1/4 周期分の sin テーブル (最大 255)
    private static final int[] sin_rpm = {0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109,
            115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209,
            212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254,
            255, 255, 255};

    /**
     * Loads the logo and frame images, centres the playfield, creates the back buffer and requests
     * MD_INITIALIZE. The other images load later, in MD_LOAD_IMAGE, so nothing that indexes
     * image[] may run before that mode.
     */
    public MyGame(bullet_h_m b) {
        // A failure here is ignored and leaves the affected field null; paint later draws the
        // frame images from these fields.
        try {
            // ロゴ
            img_sega = Image.createImage("/segalogo.png");
            bar_up = Image.createImage("/bar_up.png");
            bar_down = Image.createImage("/bar_down.png");
            bar_left = Image.createImage("/bar_left.png");
            bar_right = Image.createImage("/bar_right.png");
        } catch (Exception e) {
        }

        // Overrides the static defaults of 6 and 12; only dispMain's text placement reads these
        // values.
        FONT_W = 16;
        FONT_H = 20;

        image = new Image[IMG_NUM];

        hoseiX = (getWidth() / 2) - 80;
        hoseiY = ((getHeight() - 20) / 2) - 80;

        bullet = b;
        // The buffer stops 20 pixels short of the canvas bottom, leaving the strip that
        // dispSoftkeys paints directly.
        backBuffer = Image.createImage(getWidth(), getHeight() - 20);
        bffGraphics = backBuffer.getGraphics();
        // The clip confines drawing to the playfield; modes that draw across the whole buffer
        // widen it first.
        bffGraphics.setClip(0 + hoseiX, 0 + hoseiY, SCRN_W, SCRN_H);

        bffGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        // ID_MODE also starts at 0, so execMain sees no change on the first frame and runs
        // MD_INITIALIZE directly.
        iData[ID_MODE_NEXT] = MD_INITIALIZE;

        if (!graGetFlg) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Only repaints; mode and game state are left as they are.
     */
    public void restart() {
        this.repaint();
        this.serviceRepaints();
    }

    // ゲーム中に画面が隠れたらポーズへ
    protected final void hideNotify() {
        // Only a running stage is paused; other modes stay where they are, and resuming is left to
        // the PAUSE screen's left soft key.
        if (iData[ID_MODE] == MD_STAGE_EXEC) iData[ID_MODE_NEXT] = MD_PAUSE_INIT;
    }

    protected final void showNotify() {
    }

    /**
     * Runs until iData[ID_GAME] becomes non-zero, which the EXIT soft key sets. An exception drops only
     * that frame. With the 50 ms sleep the game runs at about 20 frames a second at most, and
     * every frame-counted timer follows that rate.
     */
    public void run() {
        while (iData[ID_GAME] == 0) {
            try {
                // execMain runs before dispMain because drawing reads the mode and timers that
                // execMain has just updated. dispMain in turn counts down the bomb timer and may
                // request the next mode itself.
                execMain();
                dispMain();
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    // スレッド内のループで毎フレーム実行される。ゲームは本メソッドで進行する
    private void execMain() {

        // Key edges are computed once per frame before any mode logic, so every mode sees the same
        // new-press mask this frame.
        getKey();
        if (iData[ID_RESTART] == 1) {				// リスタート要求
            iData[ID_RESTART] = 0;
            // A restart acts only if the requested mode is already past loading; during start-up
            // it is ignored.
            if (iData[ID_MODE_NEXT] >= MD_TITLE_INIT) {
                iData[ID_MODE] = MD_TITLE_INIT;
                iData[ID_MODE_NEXT] = MD_TITLE_INIT;
                updateHiscore();
            }
        } else if (iData[ID_MODE] != iData[ID_MODE_NEXT]) {
            // Requests made in iData[ID_MODE_NEXT] during the last frame or by key events take effect here.
            // Each _INIT mode therefore lasts exactly one frame, and dispMain draws its screen
            // once.
            iData[ID_MODE] = iData[ID_MODE_NEXT];
        }

        switch (iData[ID_MODE]) {
        case MD_INITIALIZE:
            // Stores the screen size and start-up defaults. dispMain then clears the buffer and
            // requests MD_CHECK_DATA, so this mode lasts one frame.
            iData[ID_SCRN_WIDTH] = getWidth();							// 画面幅
            iData[ID_SCRN_LEFT] = (iData[ID_SCRN_WIDTH] - SCRN_W) / 2;
            iData[ID_SCRN_HEIGHT] = getHeight();							// 画面高さ
            iData[ID_SCRN_TOP] = (iData[ID_SCRN_HEIGHT] - SCRN_H) / 2;
            iData[ID_SOUND_NEXT] = -1;
            iData[ID_SOUND_CURR] = -1;
            iData[ID_SE_NEXT] = -1;
            iData[ID_SE_CURR] = -1;
            break;

        case MD_CHECK_DATA:
            try {
                // Opening with create set to true makes the store if it is absent, so a first
                // launch finds zero records.
                RStore = RecordStore.openRecordStore(STORE_NAME_1, true);
                if (RStore.getNumRecords() != 0) {
                    iData[ID_MODE] = MD_LOAD_IMAGE;
                }
                RStore.closeRecordStore();
            } catch (Exception e) {
                iData[ID_MODE_NEXT] = MD_NO_DATA;
                set_softkey(" ", "EXIT");
            }
            iData[ID_MODE_NEXT] = MD_LOAD_IMAGE;
            break;

        case MD_LOAD_IMAGE:										// 画像データ読み込み
            try {
                // Each value comes from its own store, and a missing or unreadable one reads as 0.
                // A first launch therefore has high score 0 and only stage index 0 selectable.
                ifFirst = getRecordStore("first");
                if (ifFirst != 0)
                    iData[ID_SOUND] = getRecordStore(STORE_SOUND);
                else
                    iData[ID_SOUND] = 2;
                iData[ID_HI_SCORE] = getRecordStore(STORE_SCORE);
                iData[ID_HI_STAGE] = getRecordStore(STORE_STAGE);

                // word[] belongs to the instance and is filled only here, so these texts exist
                // only after this mode has run.
                word[WD_DATALOAD] = "Now Loading...";
                word[WD_HISCORE] = "HI-SCORE";		// ハイスコア
                word[WD_COPYRIGHT] = "(c) ACME";
                word[WD_SOUND_ON] = "SOUND ON";
                word[WD_SOUND_OFF] = "SOUND OFF";
                word[WD_SL_QUIT] = "EXIT";			// 終了
                word[WD_SELECT_STAGE] = "SELECT STAGE";
                word[WD_STAGE] = "STAGE";
                word[WD_SL_START] = "START";	// 選択スタート
                word[WD_SL_BACK] = "BACK";	// 戻る
                word[WD_SL_PAUSE] = "PAUSE";
                word[WD_PERCENT] = "%";		// ％
                word[WD_SL_NEXT] = "NEXT";
                word[WD_SL_TITLE] = "TITLE";
                word[WD_JUDGE1] = " 0%";
                word[WD_JUDGE2] = "20%";
                word[WD_JUDGE3] = "40%";
                word[WD_NO_MISS] = "NO MISS! +5000";
                word[WD_SL_YES] = "YES";
                word[WD_SL_NO] = "NO";
                word[WD_CHALLENGE] = "CHALLENGE";
                word[WD_SPECIAL] = "SPECIAL";
                word[WD_STAGE2] = "STAGE!";
                word[WD_COMPLETE] = "COMPLETE!";
                word[WD_CONGRATULATION] = "Congratulations!";
                word[WD_YOU_CLEAR] = "You cleared";
                word[WD_ALL_STAGE] = "ALL STAGE!";
                word[WD_3_STAGE] = "3 STAGE!";
                word[WD_BULLET] = "BULLET ";
                word[WD_SL_RESTART] = "RESUME";
                word[WD_PAUSE] = "PAUSE";
                word[WD_1] = "1";
                word[WD_2] = "2";
                word[WD_3] = "3";
                word[WD_4] = "s";

                // Draws the loading screen once; the loop below redraws the same texts and a
                // longer bar after each image.
                bffGraphics.setColor(0, 0, 0);
                bffGraphics.fillRect(0, 0, getWidth(), getHeight());
                bffGraphics.setColor(255, 255, 255);
                bffGraphics.drawImage(img_sega, (getWidth() / 2), 15, Graphics.HCENTER | Graphics.TOP);
                bffGraphics.drawString("ACME GAMES", (getWidth() / 2), (getHeight() - 20) / 2 - 8, Graphics.HCENTER | Graphics.BOTTOM);
                bffGraphics.drawString(word[WD_DATALOAD], (getWidth() / 2), (getHeight() - 20) / 2 + 22, Graphics.HCENTER | Graphics.TOP);

                // The order must match the IMG_ constants, because filename[i] becomes image[i].
                String filename[] = {"bar_l.png", "bar_r.png", "cur_l.png", "cur_r.png", "e00.png",
                    "e01.png", "e02.png", "e03.png", "e04.png", "e05.png", "e06.png", "e07.png",
                    "e08.png", "e09.png", "e10.png", "e11.png", "e12.png", "e13.png", "e_tama.png",
                    "e_tama2.png", "hit0.png",
                    "hit1.png", "hit2.png", "hit3.png", "hit4.png", "hit5.png", "hit6.png", "hit7.png",
                    "hit8.png", "hit9.png", "logo.png", "player.png", "player2.png", "player3.png", "p_tama.png",
                    "p_tama2.png", "p_tama3.png", "p_tama4.png", "p_tama5.png", "tx_1.png", "tx_2.png", "tx_3.png"
                    , "tx_clear.png", "tx_comp.png", "tx_cont.png", "tx_over.png", "tx_pause.png", "tx_s.png"
                    , "tx_stage.png", "tx_start.png", "copy.png"};
                // All 51 images load within this single execMain call. The repaint and
                // serviceRepaints at the end of each pass push the progress to the screen before
                // the frame loop resumes.
                for (int i = 0; i < IMG_NUM; i++) {
                    image[i] = Image.createImage("/" + filename[i]);
                    bffGraphics.setColor(255, 255, 255);
                    bffGraphics.drawImage(img_sega, (getWidth() / 2), 15, Graphics.HCENTER | Graphics.TOP);
                    bffGraphics.drawString("ACME GAMES", (getWidth() / 2), (getHeight() - 20) / 2 - 8, Graphics.HCENTER | Graphics.BOTTOM);
                    bffGraphics.drawString(word[WD_DATALOAD], (getWidth() / 2), (getHeight() - 20) / 2 + 22, Graphics.HCENTER | Graphics.TOP);
                    // 読み込み進捗バー
                    bffGraphics.fillRect((getWidth() - 82) / 2, (getHeight() - 20) / 2, 82, 10);
                    bffGraphics.setColor(0xff8040);
                    // The bar is 80 × (i + 1) / IMG_NUM pixels long: 1 after the first image, 40
                    // after the 26th, 80 after the last.
                    bffGraphics.fillRect((getWidth() - 82) / 2 + 1, (getHeight() - 20) / 2 + 1, 80 * (i + 1) / IMG_NUM, 8);
                    filename[i] = null;
                    // Each loaded name is dropped and the collector runs on every second pass,
                    // which keeps heap use down while images accumulate.
                    if (i % 2 == 0) System.gc();
                    this.repaint();
                    this.serviceRepaints();
                }
                filename = null;
                System.gc();
                iData[ID_MODE_NEXT] = MD_TITLE_INIT;
            } catch (Exception e) {
                iData[ID_MODE_NEXT] = MD_NO_DATA;
                set_softkey(null, "EXIT");
            }
            break;

        case MD_TITLE_INIT:		// タイトル初期化
            // Clears hidden_command and iData[ID_PLAYER_MUTEKI], so neither lasts past a return to
            // the title.
            hidden_command = 0;
            iData[ID_PLAYER_MUTEKI] = 0;
            System.gc();
            iData[ID_MODE_NEXT] = MD_TITLE_EXEC;
            break;

        case MD_SELECT_INIT:	// ステージセレクト
            iData[ID_MODE_NEXT] = MD_SELECT_EXEC;
            break;

        // Starts a new run with two spare ships, two bombs, zero score, and reset counters that
        // the stage screens and the ending read.
        case MD_GAME_INIT:		// ゲーム初期化
            iData[ID_PLAYER_SCORE] = 0;		// スコア
            iData[ID_PLAYER_STOCK] = 2;		// 残機
            iData[ID_PLAYER_BOMB] = 2;		// ボムストック
            iData[ID_PLAYER_1UP] = 0;		// １ＵＰ段階
            iData[ID_PL_DEAD] = 0;
            // Bare index 59 is the gauge and 60 the live bullet count. Index 36, below, is the
            // running total of enemy bullets created, which the ending screen shows.
            iData[59] = 0;
            iData[60] = 0;
            iData[ID_PLAYER_MISS] = 0;
            iData[ID_PLAYER_CONTINUE] = 0;
            iData[ID_CONTINUE] = 1;
            iData[36] = 0;

            iData[ID_MODE_NEXT] = MD_STAGE_INIT;
            break;

        case MD_STAGE_INIT:		// ステージ初期化
            // Emptying every pool means a continue or a new stage starts with no shots, bullets,
            // enemies or stars left over.
            for (int i = 0; i < MAX_SHOT_NUM; i++)
                shot[i][SHOT_ACTIVE] = 0;
            for (int i = 0; i < MAX_BLT_NUM; i++)
                blt[i][BLT_ACTIVE] = 0;
            iData[59] = 0;
            iData[60] = 0;
            for (int i = 0; i < MAX_ENEMY_NUM; i++)
                enemy[i][ENEMY_ACTIVE] = 0;
            for (int i = 0; i < MAX_STAR_NUM; i++)
                star[i][STAR_KIND] = 0;

            // 背景の星を前もって流しておく
            for (int st_i = 0; st_i < 80; st_i++) {
                // Eighty passes of the same scroll-and-spawn step used each frame fill the field
                // with stars before play. Here a new star's kind is 1 or 2 at random, though only
                // a non-zero kind matters anywhere.
                for (int st_j = 0; st_j < MAX_STAR_NUM; st_j++) {
                    if (star[st_j][STAR_KIND] > 0) {
                        star[st_j][STAR_Y] += 2;
                        if (star[st_j][STAR_Y] > SCRN_H)
                            star[st_j][STAR_KIND] = 0;
                    } else if (iData[71] <= 0) {
                        // A free slot starts a star only when rnd is 0 to 32, which is 33 chances
                        // in 1024; the shared 3-frame cooldown then blocks further stars.
                        int rnd = Math.abs(random.nextInt()) % 1024;
                        if (rnd <= 32) {
                            star[st_j][STAR_KIND] = (Math.abs(random.nextInt()) & 1) + 1;
                            // x is 12 + 136 × rnd / 32: 12 at rnd 0, 80 at rnd 16 and 148 at rnd
                            // 32.
                            star[st_j][STAR_X] = 12 + 136 * rnd / 32;
                            star[st_j][STAR_Y] = 0;
                            iData[71] = 3;
                        }
                    }
                }
                if (iData[71] > 0) iData[71]--;
            }
            // 敵配置データ読み込み (1体 15 バイト)
            try {
                // iData[ID_STAGE] is the 0-based stage, so stage 0 reads stage01.dat and the extra stage
                // 3 reads stage04.dat.
                InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(
                        "/stage0" + (1 + iData[ID_STAGE]) + ".dat");
                // The stage file starts with a group-count byte, then one enemy-count byte per
                // group, then 15 bytes per enemy. Counts of 3, 5 and 2 give enemy_gsum 0, 3, 8 and
                // a 150-byte enemy_data.
                int groupNum = is.read() & 255;
                int total = 0;
                enemy_gnum = new int[groupNum];
                enemy_gsum = new int[groupNum];

                for (int eg_i = 0; eg_i < groupNum; eg_i++) {
                    enemy_gsum[eg_i] = total;
                    enemy_gnum[eg_i] = (byte) is.read();
                    total += enemy_gnum[eg_i];
                }
                enemy_data = new byte[15 * total];

                is.read(enemy_data);
                is.close();
            } catch (Exception e) {
            }

            iData[ID_PLAYER_X] = 0;		// 自機座標
            // The start point 30000 is 40 dots below centre. iData[ID_PLAYER_STATUS] = 60 begins the blinking
            // phase in which the ship cannot be hit.
            iData[ID_PLAYER_Y] = 30000;
            iData[ID_PLAYER_STATUS] = 60;
            // Tier kill counts restart for each stage, while score, stock and miss count carry
            // over between stages.
            iData[ID_PLAYER_NORMAL] = 0;
            iData[ID_PLAYER_GOOD] = 0;
            iData[ID_PLAYER_COOL] = 0;
            // Bare indices restart the stage timers. Index 62 drives the start banner and 64
            // counts frames within a group; 65 and 66 point at the first group and record, and 69
            // set to 0 makes the next frame start group 0.
            iData[62] = 0;
            iData[64] = 0;
            iData[65] = 0;		// Enemy Group
            iData[66] = 0;		// Enemy No in the Group
            iData[69] = 0;
            iData[ID_BOSS_MV_NOW] = 0;		// ボス移動No
            iData[ID_BOSS_AT_NOW] = 0;		// ボス攻撃No
            // Index 63 is the bomb timer, cleared so that no flash or bomb damage carries into the
            // new stage.
            iData[63] = 0;
            // Indices 16 and 15 are the key edge and the key state. Clearing them means a key held
            // since the previous screen does not move or fire the ship until it is pressed again.
            iData[16] = 0;
            iData[15] = 0;
            // The extra stage, index 3, gets its own music; a boss later replaces either track
            // with the boss music.
            if (iData[ID_STAGE] < 3)
                iData[73] = SND_BGM;
            else
                iData[73] = SND_BGM_EXTRA;
            // MD_STAGE_REFRESH, which is also the way back from pause, starts the music and shows
            // the play soft keys before MD_STAGE_EXEC begins.
            iData[ID_MODE_NEXT] = MD_STAGE_REFRESH;
            break;

        case MD_STAGE_REFRESH:	// ステージ復帰
            // When the same track is still loaded, as after a pause, playSound only restarts it.
            playSound(iData[73]);
            iData[ID_MODE_NEXT] = MD_STAGE_EXEC;
            break;

        case MD_STAGE_EXEC:		// ステージ実行

            // Spawning state machine over iData[69]. Groups run one after another, and each waits
            // until the previous group is gone.
            switch (iData[69]) {
            case 0:
                // Starting a group resets its spawn count, live count, record index and frame
                // counter, then falls through so spawning can begin on the same frame.
                iData[69] = 1;
                iData[67] = 0;
                iData[68] = 0;
                iData[66] = 0;
                iData[64] = 0;
                // fall through
            case 1: {
                // Byte offset of the group's next record: (first record of the group + record
                // index) × 15.
                int ofs = (enemy_gsum[iData[65]] + iData[66]) * 15;

                // Byte 0 × 10 is the spawn frame within the group, so a record whose byte 0 is 3
                // appears when iData[64] reaches 30, about 1.5 s at 20 frames a second. The loop
                // keeps spawning while the following records share that frame.
                if (enemy_data[ofs] * 10 == iData[64])
                    for (; iData[69] == 1 && enemy_data[ofs] * 10 == iData[64]; ofs = (enemy_gsum[iData[65]] + iData[66]) * 15) {
                        // The enemy takes the first free slot, and the break below ends the search
                        // once a slot is filled.
                        for (int e_i = 0; e_i < MAX_ENEMY_NUM; e_i++) {
                            if (enemy[e_i][ENEMY_ACTIVE] != 0) continue;
                            enemy[e_i][ENEMY_ACTIVE] = 1;
                            // Byte 1 packs the kind in its high four bits, the first move kind in
                            // bits 2–3 and the second move kind in bits 0–1.
                            enemy[e_i][ENEMY_KIND] = (enemy_data[ofs + 1] & 0xf0) >> 4;
                            // ENEMY_BULLET serves as a flag here. A value of 1 marks a kind 12 or
                            // 13 enemy that iData[68] does not count, so its death or exit does
                            // not move the group on.
                            enemy[e_i][ENEMY_BULLET] = 0;
                            // 種類 12, 13 は撃破数に数えない
                            if (enemy[e_i][ENEMY_KIND] != 12
                                    && enemy[e_i][ENEMY_KIND] != 13)
                                iData[68]++;
                            else
                                enemy[e_i][ENEMY_BULLET] = 1;
                            // A boss switches to the boss music and becomes kind 14 + stage index,
                            // so stage 3 gives 17. It also clears all four arms, so attacks from
                            // an earlier boss never carry over.
                            if (enemy[e_i][ENEMY_KIND] >= BOSS_NO) {
                                iData[73] = SND_BGM_BOSS;
                                playSound(iData[73]);
                                enemy[e_i][ENEMY_KIND] += iData[ID_STAGE];
                                for (int m_i = 0; m_i < MAX_ARM_NUM; m_i++)
                                    arm[m_i][ARM_ACTIVE] = 0;
                            }
                            enemy[e_i][ENEMY_IMAGE] =
                                    IMG_ENEMY + enemy_param[enemy[e_i][ENEMY_KIND]][EPD_IMAGE];
                            // Width and height in dots come from the enemy's image and size its
                            // hit box.
                            enemy[e_i][ENEMY_W] = image[enemy[e_i][ENEMY_IMAGE]].getWidth();
                            enemy[e_i][ENEMY_H] = image[enemy[e_i][ENEMY_IMAGE]].getHeight();
                            // Bytes 13 and 14 are signed dot offsets from field centre, multiplied
                            // by 1000 units. A value of -40 gives x -40000, drawn about 80 − 53 =
                            // 27 dots from the left.
                            enemy[e_i][ENEMY_X] = enemy_data[ofs + 13] * 1000;
                            enemy[e_i][ENEMY_Y] = enemy_data[ofs + 14] * 1000;
                            enemy[e_i][ENEMY_OX] = enemy[e_i][ENEMY_X];
                            enemy[e_i][ENEMY_OY] = enemy[e_i][ENEMY_Y];
                            enemy[e_i][ENEMY_T] = 0;
                            enemy[e_i][ENEMY_MT] = 0;	// 移動指令カウンター
                            enemy[e_i][ENEMY_BT] = 0;	// 攻撃指令カウンター
                            enemy[e_i][ENEMY_SHOT_TIME] = 0;	// 発射カウンター

                            // Bytes 2–4 describe the first move and bytes 5–7 the second: two
                            // signed speeds × 100 units, then a byte whose high four bits × 32
                            // give the start angle and whose low four bits give the angle step per
                            // frame.
                            enemy[e_i][ENEMY_MV1] = (enemy_data[ofs + 1] & 0xc) >> 2;	// Action1
                            enemy[e_i][ENEMY_PA1] = ((enemy_data[ofs + 4] & 0xf0) >> 4) * 32;
                            enemy[e_i][ENEMY_PB1] = (enemy_data[ofs + 4] & 0xf) >> 0;
                            enemy[e_i][ENEMY_VX1] = enemy_data[ofs + 2] * 100;
                            enemy[e_i][ENEMY_VY1] = enemy_data[ofs + 3] * 100;
                            enemy[e_i][ENEMY_MV2] = (enemy_data[ofs + 1] & 3) >> 0;	// Action2
                            enemy[e_i][ENEMY_PA2] = ((enemy_data[ofs + 7] & 0xf0) >> 4) * 32;
                            enemy[e_i][ENEMY_PB2] = (enemy_data[ofs + 7] & 0xf) >> 0;
                            enemy[e_i][ENEMY_VX2] = enemy_data[ofs + 5] * 100;
                            enemy[e_i][ENEMY_VY2] = enemy_data[ofs + 6] * 100;
                            // Bytes 8–12 are read unsigned, 0 to 255 frames: wait start, wait end,
                            // fire start, fire end and fire interval, all compared against
                            // ENEMY_T.
                            enemy[e_i][ENEMY_WAIT_START] = enemy_data[ofs + 8] & 0xff;
                            enemy[e_i][ENEMY_WAIT_END] = enemy_data[ofs + 9] & 0xff;
                            enemy[e_i][ENEMY_BLT_START] = enemy_data[ofs + 10] & 0xff;		// 攻撃開始
                            enemy[e_i][ENEMY_BLT_END] = enemy_data[ofs + 11] & 0xff;		// 攻撃終了
                            enemy[e_i][ENEMY_BLT_INTERVAL] = enemy_data[ofs + 12] & 0xff;	// 攻撃頻度
                            // Starting HP comes from the kind's row, so a boss's health is set in
                            // enemy_param, for example 130 for the first boss.
                            enemy[e_i][ENEMY_HP] = enemy_param[enemy[e_i][ENEMY_KIND]][EPD_HP];
                            iData[67]++;
                            // When the group's last enemy has spawned, state 2 stops spawning and
                            // waits for the live count to reach zero.
                            if (iData[67] >= enemy_gnum[iData[65]]) {
                                iData[69] = 2;
                            }
                            break;
                        }
                        iData[66]++;
                    }
                break;
            }
            case 2:
                // グループの敵がすべていなくなるのを待つ
                if (iData[68] == 0) {
                    // The next group starts on the next frame through state 0. Once the groups run
                    // out the stage is cleared, and the return skips the rest of this frame's
                    // update.
                    iData[65]++;
                    iData[69] = 0;
                    if (iData[65] >= enemy_gnum.length) {
                        iData[ID_MODE_NEXT] = MD_STAGECLEAR_INIT;
                        return;
                    }
                }
                break;
            default:
                break;
            }
            // 弾動作
            for (int i = 0; i < MAX_SHOT_NUM; i++) {
                // Shots move every frame and are freed more than 80 dots above centre. A shot that
                // hit counts its negative ACTIVE up to 0, so its spark shows for two frames.
                if (shot[i][SHOT_ACTIVE] > 0) {
                    shot[i][SHOT_X] += shot[i][SHOT_VX];
                    shot[i][SHOT_Y] += shot[i][SHOT_VY];
                    if (shot[i][SHOT_Y] < -60000) shot[i][SHOT_ACTIVE] = 0;
                } else if (shot[i][SHOT_ACTIVE] < 0) shot[i][SHOT_ACTIVE]++;
            }
            // Enemy 動作
            for (int e_i = 0; e_i < MAX_ENEMY_NUM; e_i++) {
                // For active enemies this loop handles contact, hits, movement and firing, in that
                // order; for negative ones it only counts the death animation.
                if (enemy[e_i][ENEMY_ACTIVE] > 0) {
                    boolean alive = true;
                    // 自機との接触判定
                    if (checkCollision(iData[ID_PLAYER_X], iData[ID_PLAYER_Y], 4, 4
                            , enemy[e_i][ENEMY_X], enemy[e_i][ENEMY_Y], enemy[e_i][ENEMY_W], enemy[e_i][ENEMY_H])
                            && iData[ID_PLAYER_STATUS] == 1 && iData[ID_PLAYER_MUTEKI] == 0) {
                        // The ship can only be hit when iData[ID_PLAYER_STATUS] is exactly 1 and iData[ID_PLAYER_MUTEKI] is 0;
                        // -6 starts the death sequence. The break leaves the enemy loop, so slots
                        // after this one skip their update this frame.
                        iData[ID_PLAYER_STATUS] = -6;
                        break;
                    }
                    boolean hit = false;
                    // 弾判定
                    for (int s_i = 0; s_i < MAX_SHOT_NUM; s_i++) {
                        // A shot is tested as a line as wide as its image with no height. The
                        // enemy's box uses only three fifths of its image height, centred on its
                        // position.
                        if (shot[s_i][SHOT_ACTIVE] > 0
                                && checkCollision(shot[s_i][SHOT_X], shot[s_i][SHOT_Y], shot[s_i][SHOT_W], 0
                                , enemy[e_i][ENEMY_X], enemy[e_i][ENEMY_Y], enemy[e_i][ENEMY_W], enemy[e_i][ENEMY_H] * 3 / 5)) {
                            hit = true;
                            // Only the first shot found hits this enemy this frame; that shot
                            // turns into a spark at the midpoint between the shot's x and the
                            // enemy's x.
                            shot[s_i][SHOT_ACTIVE] = -2;
                            shot[s_i][SHOT_X] = (shot[s_i][SHOT_X] + enemy[e_i][ENEMY_X]) / 2;
                            break;
                        }
                    }
                    // ボム
                    if (iData[63] == 6) {
                        // The bomb hits every active enemy for 24 + 1 = 25 HP, in one frame only.
                        // The player code sets the timer to 7, dispMain lowers it to 6 in the same
                        // frame, and this test sees 6 on the next frame. The bomb also zeroed the
                        // gauge, so its kills earn no kill points.
                        hit = true;
                        enemy[e_i][ENEMY_HP] -= 24;
                    }
                    if (hit) {
                        enemy[e_i][ENEMY_HP]--;
                        if (enemy[e_i][ENEMY_HP] <= 0) {
                            if (enemy[e_i][ENEMY_KIND] >= BOSS_NO) {
                                // A boss starts its death at -92. That gives 80 frames of body and
                                // scattered explosions before its own explosion at -12, and only
                                // then does it leave the group count.
                                enemy[e_i][ENEMY_ACTIVE] = -92;
                            } else {
                                enemy[e_i][ENEMY_ACTIVE] = -12;
                                // An ordinary enemy leaves the group count at once unless
                                // ENEMY_BULLET flags it.
                                if (enemy[e_i][ENEMY_BULLET] == 0) iData[68]--;
                            }
                            // The gauge at the moment of the kill picks the tier: below 20 gives
                            // bonus 1, 20 to 39 bonus 2, and 40 or more bonus 4. The tier also
                            // picks the explosion graphics and the colour of the percent text.
                            int bonus = 1; // Scoreボーナス
                            if (iData[59] < 20) {
                                enemy[e_i][ENEMY_SCORE] = 0;
                                iData[ID_PLAYER_NORMAL]++;
                            } else if (iData[59] < 40) {
                                enemy[e_i][ENEMY_SCORE] = 1;
                                iData[ID_PLAYER_GOOD]++;
                                bonus = 2;
                            } else {
                                enemy[e_i][ENEMY_SCORE] = 2;
                                iData[ID_PLAYER_COOL]++;
                                bonus = 4;
                            }
                            // Kill points scale with the gauge percent. Kind 3 (800 points) at
                            // gauge 50 gives 800 × 50 × 4 / 100 = 1600; at gauge 0 a kill scores
                            // nothing. Nothing is added while iData[ID_PLAYER_MUTEKI] is set.
                            if (iData[ID_PLAYER_MUTEKI] == 0)
                                iData[ID_PLAYER_SCORE] += enemy_param[enemy[e_i][ENEMY_KIND]][EPD_POINT] * iData[59] * bonus / 100;
                            // The gauge value is kept so the death animation can show it as a
                            // percentage.
                            enemy[e_i][ENEMY_PERCENT] = iData[59];
                            // A kind with a non-zero dead column fires that bullet pattern from
                            // where it died, using its row's speed and homing flag.
                            if (enemy_param[enemy[e_i][ENEMY_KIND]][EPD_DEAD] > 0)
                                shotBullet(enemy[e_i][ENEMY_X], enemy[e_i][ENEMY_Y]
                                        , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_DEAD]
                                        , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_BLT_SPEED] * 100
                                        , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_HOMING] > 0);
                            alive = false;
                        } else {
                            // A hit that does not kill scores 10 and may fire the kind's counter
                            // pattern.
                            if (iData[ID_PLAYER_MUTEKI] == 0)
                                iData[ID_PLAYER_SCORE] += 10;
                            if (enemy_param[enemy[e_i][ENEMY_KIND]][EPD_COUNTER] > 0)
                                shotBullet(enemy[e_i][ENEMY_X], enemy[e_i][ENEMY_Y]
                                        , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_COUNTER]
                                        , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_BLT_SPEED] * 100
                                        , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_HOMING] > 0);
                        }
                        // The score is capped at the table's last entry, 999999999, so iData[ID_PLAYER_1UP]
                        // never indexes past it. At most one extra stock is given per hit, and
                        // only when the score strictly passes 30000, 60000 or 90000.
                        if (iData[ID_PLAYER_SCORE] > pl_1up_tbl[3])
                            iData[ID_PLAYER_SCORE] = pl_1up_tbl[3];
                        if (iData[ID_PLAYER_SCORE] > pl_1up_tbl[iData[ID_PLAYER_1UP]]) {
                            iData[ID_PLAYER_1UP]++;
                            iData[ID_PLAYER_STOCK]++;
                        }
                    }
                    if (alive) {
                        // Bosses ignore the stage data's movement. ENEMY_MT counts frames, and
                        // boss_move_tbl swaps the move at each listed frame; setting ENEMY_ACTIVE
                        // to 1 returns the boss to its first move phase.
                        if (enemy[e_i][ENEMY_KIND] >= BOSS_NO) {
                            if (boss_move_tbl[iData[ID_STAGE]][iData[ID_BOSS_MV_NOW]][BMTD_FRAME] == enemy[e_i][ENEMY_MT]) {
                                // 移動パターンを切り替える
                                enemy[e_i][ENEMY_ACTIVE] = 1;
                                enemy[e_i][ENEMY_T] = 0;
                                enemy[e_i][ENEMY_MV1] = boss_move_tbl[iData[ID_STAGE]][iData[ID_BOSS_MV_NOW]][BMTD_MV1];
                                enemy[e_i][ENEMY_PA1] = boss_move_tbl[iData[ID_STAGE]][iData[ID_BOSS_MV_NOW]][BMTD_PA1] * 32;
                                // The angle step equals the move kind, so a circular move (kind 1)
                                // advances one angle unit per frame, 256 frames per turn.
                                enemy[e_i][ENEMY_PB1] = enemy[e_i][ENEMY_MV1];
                                if (enemy[e_i][ENEMY_MV1] == 1) {
                                    // 円運動の特別処理
                                    enemy[e_i][ENEMY_OX] = 0;
                                    // Circles are centred 80 dots above field centre. On the first
                                    // entry the radius becomes the boss's distance below that
                                    // centre times vx / 10: at y 0 with vx 1, VX1 is 6000 and the
                                    // drawn radius is 10 × 6000 = 60000 units.
                                    enemy[e_i][ENEMY_OY] = -60000;
                                    if (iData[ID_BOSS_MV_NOW] == 0) {
                                        enemy[e_i][ENEMY_VX1] = (enemy[e_i][ENEMY_Y] - enemy[e_i][ENEMY_OY]) * boss_move_tbl[iData[ID_STAGE]][iData[ID_BOSS_MV_NOW]][BMTD_VX1] / 10;
                                        enemy[e_i][ENEMY_VY1] = enemy[e_i][ENEMY_VX1];
                                    } else {
                                        // Later circular entries multiply only VX1, so a vx of -1
                                        // mirrors the horizontal part and reverses the direction
                                        // of travel while VY1 stays the same.
                                        enemy[e_i][ENEMY_VX1] *= boss_move_tbl[iData[ID_STAGE]][iData[ID_BOSS_MV_NOW]][BMTD_VX1];
                                    }
                                } else {
                                    // Straight moves take vx and vy × 100 units per frame, so -5
                                    // moves 500 units, about 0.7 dot, each frame.
                                    enemy[e_i][ENEMY_VX1] = boss_move_tbl[iData[ID_STAGE]][iData[ID_BOSS_MV_NOW]][BMTD_VX1] * 100;
                                    enemy[e_i][ENEMY_VY1] = boss_move_tbl[iData[ID_STAGE]][iData[ID_BOSS_MV_NOW]][BMTD_VY1] * 100;
                                }
                                // After the last entry both ENEMY_MT and the index return to 0, so
                                // the list replays. ENEMY_MT is incremented right after, so the
                                // next lap starts at 1.
                                iData[ID_BOSS_MV_NOW]++;
                                if (iData[ID_BOSS_MV_NOW] >= boss_move_tbl[iData[ID_STAGE]].length) {
                                    enemy[e_i][ENEMY_MT] = 0;
                                    iData[ID_BOSS_MV_NOW] = 0;
                                }
                            }
                            enemy[e_i][ENEMY_MT]++;
                        }

                        // rad is the move's start angle plus ENEMY_T × its step, in units of 256
                        // per turn.
                        int rad = 0;
                        switch (enemy[e_i][ENEMY_ACTIVE]) {
                        case 1:
                            // 移動１
                            rad = enemy[e_i][ENEMY_PA1] + enemy[e_i][ENEMY_T] * enemy[e_i][ENEMY_PB1];
                            // Move kinds: 0 is a straight line at the given velocity, 1 a circle
                            // around (OX, OY) with radius 10 × velocity, and 2 a horizontal swing
                            // around OX while y moves straight.
                            switch (enemy[e_i][ENEMY_MV1]) {
                            case 0:
                                enemy[e_i][ENEMY_X] += enemy[e_i][ENEMY_VX1];
                                enemy[e_i][ENEMY_Y] += enemy[e_i][ENEMY_VY1];
                                break;
                            case 1:
                                // calcCos and calcSin return values up to about ±255, so 10 × VX1
                                // × calcCos / 256 swings x through roughly ±10 × VX1; a VX1 of 500
                                // gives ±4980 units.
                                enemy[e_i][ENEMY_X] = enemy[e_i][ENEMY_OX] + 10 * enemy[e_i][ENEMY_VX1] * calcCos(rad) / 256;
                                enemy[e_i][ENEMY_Y] = enemy[e_i][ENEMY_OY] + 10 * enemy[e_i][ENEMY_VY1] * calcSin(rad) / 256;
                                break;
                            case 2:
                                enemy[e_i][ENEMY_X] = enemy[e_i][ENEMY_OX] + 10 * enemy[e_i][ENEMY_VX1] * calcCos(rad) / 256;
                                enemy[e_i][ENEMY_Y] += enemy[e_i][ENEMY_VY1];
                                break;
                            default:
                                break;
                            }
                            enemy[e_i][ENEMY_T]++;
                            // Ordinary enemies switch to waiting once ENEMY_T reaches the wait
                            // start; bosses stay in phase 1 and are steered by their table.
                            if (enemy[e_i][ENEMY_T] >= enemy[e_i][ENEMY_WAIT_START]
                                    && (enemy[e_i][ENEMY_KIND] < BOSS_NO))
                                enemy[e_i][ENEMY_ACTIVE]++;
                            break;
                        case 2:
                            // 待ち
                            enemy[e_i][ENEMY_T]++;
                            // At the wait end an ordinary enemy enters its second move.
                            if (enemy[e_i][ENEMY_T] >= enemy[e_i][ENEMY_WAIT_END]) {
                                enemy[e_i][ENEMY_ACTIVE]++;
                                // ボスは移動１に戻る
                                if (enemy[e_i][ENEMY_KIND] >= BOSS_NO) {
                                    enemy[e_i][ENEMY_ACTIVE] = 1;
                                    enemy[e_i][ENEMY_T] = 0;
                                }
                            }
                            break;
                        case 3:
                            // 移動２
                            rad = enemy[e_i][ENEMY_PA2] + (enemy[e_i][ENEMY_T] - (enemy[e_i][ENEMY_WAIT_END] - enemy[e_i][ENEMY_WAIT_START])) * enemy[e_i][ENEMY_PB2];
                            // On the first frame of the second move ENEMY_T equals the wait end,
                            // so the angle term starts at (wait start) × step. The angle counts
                            // only moving frames: with a wait from 20 to 50 and a step of 2, it
                            // begins at PA2 + 40.
                            switch (enemy[e_i][ENEMY_MV2]) {
                            case 0:
                                enemy[e_i][ENEMY_X] += enemy[e_i][ENEMY_VX2];
                                enemy[e_i][ENEMY_Y] += enemy[e_i][ENEMY_VY2];
                                break;
                            case 1:
                                enemy[e_i][ENEMY_X] = enemy[e_i][ENEMY_OX] + 10 * enemy[e_i][ENEMY_VX2] * calcCos(rad) / 256;
                                enemy[e_i][ENEMY_Y] = enemy[e_i][ENEMY_OY] + 10 * enemy[e_i][ENEMY_VY2] * calcSin(rad) / 256;
                                break;
                            case 2:
                                enemy[e_i][ENEMY_X] = enemy[e_i][ENEMY_OX] + 10 * enemy[e_i][ENEMY_VX2] * calcCos(rad) / 256;
                                enemy[e_i][ENEMY_Y] += enemy[e_i][ENEMY_VY2];
                                break;
                            default:
                                break;
                            }
                            enemy[e_i][ENEMY_T]++;
                            break;
                        default:
                            break;
                        }

                        // Enemy Attack Program
                        if (enemy[e_i][ENEMY_KIND] >= BOSS_NO) {
                            // When ENEMY_BT reaches the current entry's frame × 10, that entry and
                            // any following entries with the same frame are loaded into arms.
                            if (boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_FRAME] * 10 == enemy[e_i][ENEMY_BT]) {
                                while (boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_FRAME] * 10 == enemy[e_i][ENEMY_BT]) {
                                    // 砲台に攻撃パターンを設定する
                                    int armno = boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_ARMNO];
                                    // Loading an arm resets its shot timer to 0, so the arm fires
                                    // on this same frame.
                                    arm[armno][ARM_ACTIVE] = 1;
                                    arm[armno][ARM_SHOT_TIME] = 0;
                                    // Arm offsets are dots from the boss centre scaled by 1000,
                                    // not by DSCALE, so -8 places the arm 8000 units to the left,
                                    // about 10.7 dots.
                                    arm[armno][ARM_X] = boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_X] * 1000;
                                    arm[armno][ARM_Y] = boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_Y] * 1000;
                                    arm[armno][ARM_TYPE] = boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_BLT_TYPE];
                                    arm[armno][ARM_SPEED] = boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_BLT_SPEED];
                                    arm[armno][ARM_INTERVAL] = boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_BLT_INTERVAL];
                                    arm[armno][ARM_HOMING] = boss_attack_tbl[iData[ID_STAGE]][iData[ID_BOSS_AT_NOW]][BATD_BLT_HOMING];

                                    iData[ID_BOSS_AT_NOW]++;
                                    // After the last entry the list wraps and ENEMY_BT returns to
                                    // 0. The while then ends, because every first entry's frame ×
                                    // 10 is above 0.
                                    if (iData[ID_BOSS_AT_NOW] >= boss_attack_tbl[iData[ID_STAGE]].length) {
                                        iData[ID_BOSS_AT_NOW] = 0;
                                        enemy[e_i][ENEMY_BT] = 0;
                                    }
                                }
                            }
                            // An arm fires when its timer is 0 and then waits out its interval, so
                            // an interval of 10 fires every 11 frames. Arms whose type is 0 never
                            // fire.
                            for (int m_i = 0; m_i < MAX_ARM_NUM; m_i++) {
                                if (arm[m_i][ARM_ACTIVE] > 0 && arm[m_i][ARM_TYPE] > 0) {
                                    if (arm[m_i][ARM_SHOT_TIME] == 0) {
                                        shotBullet(enemy[e_i][ENEMY_X] + arm[m_i][ARM_X], enemy[e_i][ENEMY_Y] + arm[m_i][ARM_Y]
                                                , arm[m_i][ARM_TYPE]
                                                , arm[m_i][ARM_SPEED] * 100
                                                , arm[m_i][ARM_HOMING] > 0);
                                        arm[m_i][ARM_SHOT_TIME] = arm[m_i][ARM_INTERVAL];
                                    } else
                                        arm[m_i][ARM_SHOT_TIME]--;
                                }
                            }
                            enemy[e_i][ENEMY_BT]++;
                            // Bosses skip the off-screen check below, so leaving the field never
                            // frees them.
                            continue;
                        }
                        // Ordinary enemies act only within ±60000 x units and ±70000 y units of
                        // centre, which is 80 and about 93 dots. An enemy outside these limits
                        // after moving is freed at once, so a spawn position beyond them
                        // disappears on its first update unless that step brings it inside.
                        if (enemy[e_i][ENEMY_X] <= 60000 && enemy[e_i][ENEMY_X] >= -60000
                                && enemy[e_i][ENEMY_Y] <= 70000 && enemy[e_i][ENEMY_Y] >= -70000) {
                            // Firing happens only while ENEMY_T is within [fire start, fire end).
                            // The first shot comes at once and later ones every interval + 1
                            // frames.
                            if (enemy[e_i][ENEMY_T] >= enemy[e_i][ENEMY_BLT_START]
                                    && enemy[e_i][ENEMY_T] < enemy[e_i][ENEMY_BLT_END]) {
                                if (enemy[e_i][ENEMY_SHOT_TIME] == 0) {
                                    shotBullet(enemy[e_i][ENEMY_X], enemy[e_i][ENEMY_Y]
                                            , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_BLT_TYPE]
                                            , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_BLT_SPEED] * 100
                                            , enemy_param[enemy[e_i][ENEMY_KIND]][EPD_HOMING] > 0);
                                    enemy[e_i][ENEMY_SHOT_TIME] = enemy[e_i][ENEMY_BLT_INTERVAL];
                                    // continue skips the decrement, so the full interval passes
                                    // before the next shot.
                                    continue;
                                }
                                enemy[e_i][ENEMY_SHOT_TIME]--;
                            }
                            continue;
                        }
                        // 画面外に出た
                        enemy[e_i][ENEMY_ACTIVE] = 0;
                        // Leaving the field frees the slot and, unless the enemy is flagged,
                        // lowers the group's live count as a kill would, but with no score.
                        if (enemy[e_i][ENEMY_BULLET] == 0) iData[68]--;
                    }
                } else if (enemy[e_i][ENEMY_ACTIVE] < 0) {
                    // Counts the death animation toward 0, the value at which the slot becomes
                    // free for spawning again.
                    enemy[e_i][ENEMY_ACTIVE]++;
                    if (enemy[e_i][ENEMY_KIND] >= BOSS_NO) {
                        if (enemy[e_i][ENEMY_ACTIVE] < -12) {
                            // ボス撃破中は周囲に爆発を出す
                            if ((-12 - enemy[e_i][ENEMY_ACTIVE]) % 8 == 0) {
                                // Between -91 and -13, every eighth value (-20, -28 … -84) spawns
                                // one explosion in the first free slot, nine in all; none appears
                                // if every slot is busy.
                                for (int e_j = 0; e_j < MAX_ENEMY_NUM; e_j++) {
                                    if (enemy[e_j][ENEMY_ACTIVE] == 0) {
                                        enemy[e_j][ENEMY_ACTIVE] = -12;
                                        enemy[e_j][ENEMY_KIND] = 1;
                                        enemy[e_j][ENEMY_IMAGE] = IMG_ENEMY;
                                        enemy[e_j][ENEMY_W] = image[enemy[e_j][ENEMY_IMAGE]].getWidth();
                                        enemy[e_j][ENEMY_H] = image[enemy[e_j][ENEMY_IMAGE]].getHeight();
                                        // Offsets are random within the boss's width and height,
                                        // converted to units with DSCALE, so the explosions land
                                        // over the boss image.
                                        enemy[e_j][ENEMY_X] = enemy[e_i][ENEMY_X] + Math.abs(random.nextInt()) % (enemy[e_i][ENEMY_W] * DSCALE) - enemy[e_i][ENEMY_W] / 2 * DSCALE;
                                        enemy[e_j][ENEMY_Y] = enemy[e_i][ENEMY_Y] + Math.abs(random.nextInt()) % (enemy[e_i][ENEMY_H] * DSCALE) - enemy[e_i][ENEMY_H] / 2 * DSCALE;
                                        enemy[e_j][ENEMY_SCORE] = enemy[e_i][ENEMY_SCORE];
                                        // A percent of 0 keeps these explosions from drawing gauge
                                        // text. They take the boss's tier for their graphics and
                                        // never touch the group count.
                                        enemy[e_j][ENEMY_PERCENT] = 0;
                                        break;
                                    }
                                }
                            }
                        } else if (enemy[e_i][ENEMY_ACTIVE] == -12) {
                            // The boss leaves the group count only when its own explosion starts
                            // at -12.
                            iData[68]--;
                        }
                    }
                }
            }
            // 敵弾判定
            iData[60] = 0;
            // Each enemy bullet is hit-tested, then moved, then checked for removal. The count
            // includes bullets freed during this pass.
            for (int b_i = 0; b_i < MAX_BLT_NUM; b_i++) {
                if (blt[b_i][BLT_ACTIVE] > 0) {
                    // This test runs before the bullet moves. It uses a box of ±2000 units (about
                    // ±2.7 dots) around the ship, only while iData[ID_PLAYER_STATUS] is 1 and iData[ID_PLAYER_MUTEKI] is 0.
                    if (iData[ID_PLAYER_X] + 2000 > blt[b_i][BLT_X] && iData[ID_PLAYER_X] - 2000 < blt[b_i][BLT_X]
                            && iData[ID_PLAYER_Y] + 2000 > blt[b_i][BLT_Y] && iData[ID_PLAYER_Y] - 2000 < blt[b_i][BLT_Y]
                            && iData[ID_PLAYER_STATUS] == 1 && iData[ID_PLAYER_MUTEKI] == 0) {
                        iData[ID_PLAYER_STATUS] = -6;
                    }

                    blt[b_i][BLT_X] += blt[b_i][BLT_VX];
                    blt[b_i][BLT_Y] += blt[b_i][BLT_VY];

                    // Bullets are freed beyond the same ±60000 x and ±70000 y limits used for
                    // enemies.
                    if (blt[b_i][BLT_X] > 60000
                            || blt[b_i][BLT_X] < -60000
                            || blt[b_i][BLT_Y] > 70000
                            || blt[b_i][BLT_Y] < -70000)
                        blt[b_i][BLT_ACTIVE] = 0;
                    iData[60]++;
                }
            }
            if (iData[60] >= 100) iData[60] = 100;
            // ゲージは弾数に追従し、減るときはゆっくり下げる
            if (iData[60] >= iData[59]) {
                // The gauge jumps up to the bullet count at once but falls by only 1 per frame,
                // and only while the count is at least 10 below it or is 10 or fewer. A gauge of
                // 50 holds with 45 bullets and drops to 49 with 30.
                iData[59] = iData[60];
            } else {
                int c = 10;
                if (iData[60] > 10) {
                    c = iData[59] - iData[60];
                }
                if (c >= 10 && iData[59] > 0) {
                    iData[59]--;
                }
            }

            // Power level: a gauge below 20 gives 0, 20 to 39 gives 1, and 40 or more gives 2.
            if (iData[59] < 20)
                iData[61] = 0;	// power level
            else if (iData[59] < 40)
                iData[61] = 1;
            else
                iData[61] = 2;

            // Stars fall 2 dots per frame and are freed below the field; during play every new
            // star has kind 1.
            for (int st_j = 0; st_j < MAX_STAR_NUM; st_j++) {
                if (star[st_j][STAR_KIND] > 0) {
                    star[st_j][STAR_Y] += 2;
                    if (star[st_j][STAR_Y] > SCRN_H)
                        star[st_j][STAR_KIND] = 0;
                } else if (iData[71] <= 0) {
                    int rnd = Math.abs(random.nextInt()) % 1024;
                    if (rnd <= 32) {
                        star[st_j][STAR_KIND] = 1;
                        star[st_j][STAR_X] = 12 + 136 * rnd / 32;
                        star[st_j][STAR_Y] = 0;
                        iData[71] = 3;
                    }
                }
            }
            if (iData[71] > 0) iData[71]--;

            // 自機
            if (iData[ID_PLAYER_STATUS] > 60) {
                // iData[ID_PLAYER_STATUS] above 60 holds the ship at (0, 30000). From 60 down to 2 it moves and
                // blinks but cannot be hit. At 1 it plays normally, -6 to -1 is the death
                // animation, and at 0 the miss is settled next frame. A respawn sets 100: 40
                // frames held, then about 60 blinking.
                iData[ID_PLAYER_STATUS]--;
                // The ship is pinned at its start point while held. dispMain does not draw it at a
                // status of 60 or more, so the 40 hold frames after a respawn at 100 are
                // invisible.
                iData[ID_PLAYER_X] = 0;
                iData[ID_PLAYER_Y] = 30000;
            } else if (iData[ID_PLAYER_STATUS] > 0) {
                // Values above 1 count down by one per frame toward 1, the state in which hits
                // count.
                if (iData[ID_PLAYER_STATUS] > 1) iData[ID_PLAYER_STATUS]--;
                // Movement reads the held keys in iData[17], the copy getKey has just made. Up
                // wins over down and left over right, and the ship stays within about ±56 dots in
                // x and ±69 dots in y of centre.
                if ((iData[17] & KEY_UP) != 0) {
                    if (iData[ID_PLAYER_Y] > -52000)
                        iData[ID_PLAYER_Y] -= PLAYER_SPEED;
                } else if ((iData[17] & KEY_DOWN) != 0) {
                    if (iData[ID_PLAYER_Y] < 52000)
                        iData[ID_PLAYER_Y] += PLAYER_SPEED;
                }
                if ((iData[17] & KEY_LEFT) != 0) {
                    if (iData[ID_PLAYER_X] > -42000)
                        iData[ID_PLAYER_X] -= PLAYER_SPEED;
                } else if ((iData[17] & KEY_RIGHT) != 0) {
                    if (iData[ID_PLAYER_X] < 42000)
                        iData[ID_PLAYER_X] += PLAYER_SPEED;
                }

                // A new FIRE press turns firing on in manual mode or toggles it in auto mode.
                // Because it reads the edge mask in iData[16], holding the key acts only once.
                if ((iData[16] & KEY_START) != 0) {
                    if (iData[ID_PLAYER_AUTOSHOT] > 0)
                        iData[ID_PLAYER_SHOT] = iData[ID_PLAYER_SHOT] ^ 1;
                    else
                        iData[ID_PLAYER_SHOT] = 1;
                }
                // A bomb clears every enemy bullet and zeroes both the count and the gauge, so the
                // next frame's power level drops to 0 unless bullets return.
                if ((iData[16] & KEY_BOMB) != 0) {	// ボム使用
                    if (iData[ID_PLAYER_BOMB] > 0) {
                        for (int i = 0; i < MAX_BLT_NUM; i++)
                            blt[i][BLT_ACTIVE] = 0;
                        iData[60] = 0;
                        iData[59] = 0;
                        iData[ID_PLAYER_BOMB]--;
                        iData[63] = 7;
                    }
                }

                // In manual mode one press fires one volley and clears the firing flag. In auto
                // mode a shot time of 4 gives one volley every fifth frame.
                if (iData[ID_PLAYER_SHOT] > 0) {
                    // ショット
                    if (iData[ID_PLAYER_SHOT_TIME] > 0)
                        iData[ID_PLAYER_SHOT_TIME]--;
                    else {
                        if (iData[ID_PLAYER_AUTOSHOT] > 0) {	// オート連射
                            iData[ID_PLAYER_SHOT_TIME] = 4;
                        } else {
                            iData[ID_PLAYER_SHOT_TIME] = 0;
                            iData[ID_PLAYER_SHOT] = 0;
                        }
                        // Levels 0 and 1 fire one shot straight up at 5000 units, about 6.7 dots,
                        // per frame, each with its own image. Level 2 adds two side shots at the
                        // same speed, 30 degrees out, since 2500, 4330 and 5000 stand in the ratio
                        // sin 30 : cos 30 : 1.
                        switch (iData[61]) {
                        case 0:
                            makeShot(0, -5000, 0);
                            break;
                        case 1:
                            makeShot(0, -5000, 1);
                            break;
                        case 2:
                            makeShot(-2500, -4330, 3);
                            makeShot(2500, -4330, 4);
                            makeShot(0, -5000, 2);
                            break;
                        default:
                            break;
                        }
                    }
                }
            } else {
                if (iData[ID_PLAYER_STATUS] >= 0) {
                    // iData[ID_PLAYER_MISS] is reset only in MD_GAME_INIT, so the NO MISS bonus needs a clean
                    // run since the game started.
                    iData[ID_PLAYER_MISS]++;
                    // With a spare ship the player respawns at status 100 with bombs refilled to
                    // 2. The break leaves the mode switch, so the stage counters skip this frame.
                    if (iData[ID_PLAYER_STOCK] > 0) {
                        iData[ID_PLAYER_STATUS] = 100;
                        iData[ID_PLAYER_BOMB] = 2;
                        iData[ID_PLAYER_STOCK]--;
                        break;
                    }
                    // Without a spare ship the game ends, and the game over is counted for the
                    // stage-clear rules.
                    iData[ID_MODE_NEXT] = MD_GAMEOVER_INIT;
                    iData[ID_PLAYER_CONTINUE]++;
                    break;
                }
                // Statuses -6 to -1 count up by one per frame, six frames of death animation,
                // before the miss is settled at 0.
                iData[ID_PLAYER_STATUS]++;
            }
            // Both counters advance on every frame the stage runs, including the waits between
            // groups.
            iData[62]++;	// ステージ表示タイマ
            iData[64]++;
            break;

        case MD_STAGECLEAR_INIT:
            iData[ID_MODE_NEXT] = MD_STAGECLEAR_EXEC;
            // The no-miss bonus of 5000 goes through the same score cap and single extra-ship
            // check as kills.
            if (iData[ID_PLAYER_MISS] == 0) {
                iData[ID_PLAYER_SCORE] += 5000;
                if (iData[ID_PLAYER_SCORE] > pl_1up_tbl[3])
                    iData[ID_PLAYER_SCORE] = pl_1up_tbl[3];
                if (iData[ID_PLAYER_SCORE] > pl_1up_tbl[iData[ID_PLAYER_1UP]]) {
                    iData[ID_PLAYER_1UP]++;
                    iData[ID_PLAYER_STOCK]++;
                }
            }
            // iData[ID_STAGE_NEXT] is 1 only for runs started at stage index 0. Clearing the extra stage sets
            // it to 3, and clearing index 2 after any game over sets it to 2. Otherwise 1 carries
            // on to the next stage and, after index 2, to the extra-stage message.
            if (iData[ID_STAGE_NEXT] > 0) {
                if (iData[ID_STAGE] == 3)
                    iData[ID_STAGE_NEXT] = 3;
                else if (iData[ID_STAGE] == 2 && iData[ID_PLAYER_CONTINUE] > 0)
                    iData[ID_STAGE_NEXT] = 2;
            }
            // The stage music stops so the clear jingle is loaded fresh; the jingle plays once.
            stopSound();
            playSound(SND_CLEAR);
            break;

        case MD_GAMEOVER_INIT:
            // stopSound comes first so the jingle loads fresh even when another track is playing.
            stopSound();
            playSound(SND_GAMEOVER);
            iData[ID_MODE_NEXT] = MD_GAMEOVER_EXEC;
            // Records are saved here only when iData[ID_STAGE_NEXT] > 0.
            if (iData[ID_STAGE_NEXT] > 0) {
                updateHiscore();
            }
            break;
        case MD_ENDING_INIT:
            iData[ID_MODE_NEXT] = MD_ENDING_EXEC;
            // Only the final endings (ID_STAGE_NEXT 2 or 3) play the all-clear jingle; the
            // extra-stage offer stays silent.
            if (iData[ID_STAGE_NEXT] > 1)
                playSound(SND_ALLCLEAR);
            break;
        case MD_PAUSE_INIT:
            // The music stops but the player is kept, so resuming continues the same track.
            pauseSound();
            iData[ID_MODE_NEXT] = MD_PAUSE_EXEC;
            // Key state is cleared so that a key held while pausing does not keep acting after
            // resume.
            iData[16] = 0;
            iData[15] = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Called by the canvas on each key press. Depending on the mode, it records a key bit, changes
     * a setting, ends the game, or sets iData[ID_MODE_NEXT] for execMain to apply on the next
     * frame; modes not listed ignore keys.
     */
    public void keyPressed(int keyCode) {

        // keyCode
        // -6  Soft1
        // -7  Soft2
        // -5  中央
        // 53  5
        // 35  #
        // 55  7
        // 52  4

        switch (iData[ID_MODE]) {
        case MD_NO_DATA:
        case MD_SERVER_ERROR:
            // Setting iData[ID_GAME] ends run()'s loop after the current frame, and bullet.end()
            // is called.
            if (keyCode == -7) {
                iData[ID_GAME] = 1;
                bullet.end();
            }
            break;

        case MD_TITLE_EXEC:
            if (keyCode == -6) {	// Soft1 サウンド切り替え
                // The left soft key cycles the sound level 0 → 1 → 2 → 3 → 0, saves it and
                // re-enters MD_TITLE_INIT so the new label is drawn. The "first" record makes
                // later launches read this level instead of defaulting to 2.
                iData[ID_SOUND]++;
                if (iData[ID_SOUND] > 3) iData[ID_SOUND] = 0;
                saveRecordStore(STORE_SOUND, "" + iData[ID_SOUND]);
                saveRecordStore("first", "1");
                iData[ID_MODE_NEXT] = MD_TITLE_INIT;
            } else if (keyCode == -7) {
                iData[ID_GAME] = 1;
                bullet.end();
            } else if (getGameAction(keyCode) == FIRE) {
                iData[ID_STAGE] = 0;
                iData[ID_MODE_NEXT] = MD_SELECT_INIT;
            } else if (keyCode == 52) {	// "4"
                // 4 and then 7 sets iData[ID_PLAYER_MUTEKI], which stops the ship being hit and stops score
                // gains until the next title screen.
                hidden_command = 1;
            } else if (keyCode == 55) {	// "7"
                if (hidden_command == 1)
                    iData[ID_PLAYER_MUTEKI] = 1;
            }
            break;

        case MD_SELECT_EXEC:
            if (keyCode == -6) {	// Soft1 スタート
                // Only a run started at stage index 0 can continue to the following stages. With
                // iData[ID_STAGE_NEXT] = 0 the run ends at the stage clear screen.
                if (iData[ID_STAGE] == 0)
                    iData[ID_STAGE_NEXT] = 1;
                else
                    iData[ID_STAGE_NEXT] = 0;
                iData[ID_MODE_NEXT] = MD_GAME_INIT;
            } else if (keyCode == -7) {	// Soft2 戻る
                iData[ID_MODE_NEXT] = MD_TITLE_INIT;
            } else if (getGameAction(keyCode) == LEFT) {
                // Changing the stage re-enters MD_SELECT_INIT so the screen and its arrows are
                // redrawn.
                if (iData[ID_STAGE] > 0) {
                    iData[ID_STAGE]--;
                    iData[ID_MODE_NEXT] = MD_SELECT_INIT;
                }
            } else if (getGameAction(keyCode) == RIGHT) {
                // iData[ID_HI_STAGE] is the furthest stage index reached, so only stages up to it can be
                // chosen.
                if (iData[ID_STAGE] < iData[ID_HI_STAGE]) {
                    iData[ID_STAGE]++;
                    iData[ID_MODE_NEXT] = MD_SELECT_INIT;
                }
            }
            break;

        case MD_STAGECLEAR_EXEC:
            if (keyCode == -6) {
                if (iData[ID_STAGE_NEXT] > 0) {
                    // ID_STAGE_NEXT 1 moves on to the next stage index, and reaching 3 shows the
                    // extra-stage offer instead of loading it. Values 2 and 3 go to the ending.
                    // With 0 the left key does nothing and only the right key (TITLE) works.
                    if (iData[ID_STAGE_NEXT] == 1) {
                        iData[ID_STAGE]++;
                        if (iData[ID_STAGE] == 3) iData[ID_MODE_NEXT] = MD_ENDING_INIT;
                        else
                            iData[ID_MODE_NEXT] = MD_STAGE_INIT;
                    } else
                        iData[ID_MODE_NEXT] = MD_ENDING_INIT;
                }
            } else if (keyCode == -7) {
                if (iData[ID_STAGE_NEXT] <= 0)
                    iData[ID_MODE_NEXT] = MD_TITLE_INIT;
            }
            break;

        case MD_GAMEOVER_EXEC:
            if (keyCode == -7) {
                iData[ID_MODE_NEXT] = MD_TITLE_INIT;
                stopSound();
            } else if (iData[ID_STAGE] < 3 && keyCode == -6) {	// コンティニュー
                iData[ID_MODE_NEXT] = MD_STAGE_INIT;
                iData[ID_PLAYER_STATUS] = 1;
                iData[ID_PLAYER_STOCK] = 2;
                iData[ID_PLAYER_BOMB] = 2;
                iData[ID_PLAYER_SCORE] = 0;
                stopSound();
            }
            break;

        case MD_ENDING_EXEC:
            if (keyCode == -6) {
                // Only offered after the special-stage message, when iData[ID_STAGE] is already 3.
                if (iData[ID_STAGE_NEXT] == 1)
                    iData[ID_MODE_NEXT] = MD_STAGE_INIT;
            } else if (keyCode == -7 || keyCode == -5 || keyCode == 53) {
                // The right soft key, the centre select key or '5' returns to the title.
                iData[ID_MODE_NEXT] = MD_TITLE_INIT;
            }
            break;

        case MD_PAUSE_EXEC:
            if (keyCode == -6) {
                // Resuming goes through MD_STAGE_REFRESH, which restores the play soft keys and
                // restarts the music.
                iData[ID_MODE_NEXT] = MD_STAGE_REFRESH;
                resumeSound();
            } else if (keyCode == -7) {
                iData[ID_MODE_NEXT] = MD_TITLE_INIT;
                stopSound();
            }
            break;

        case MD_STAGE_EXEC:
            if (keyCode == -6) {
                iData[ID_MODE_NEXT] = MD_PAUSE_INIT;
            } else if (keyCode == -7) {
                // 連射モード切り替え
                iData[ID_PLAYER_AUTOSHOT] = iData[ID_PLAYER_AUTOSHOT] ^ 1;
                // Switching to auto also starts firing at once, and the right label changes to
                // AUTO or MANUAL.
                if (iData[ID_PLAYER_AUTOSHOT] > 0) {
                    iData[ID_PLAYER_SHOT] = 1;
                }
                set_softkey(word[WD_SL_PAUSE], stLabelshot[iData[ID_PLAYER_AUTOSHOT]]);
            } else if (getGameAction(keyCode) == UP) {
                // Directions and FIRE map through getGameAction, so the device's own key layout
                // applies; '#' is the bomb.
                iData[15] |= KEY_UP;
            } else if (getGameAction(keyCode) == DOWN) {
                iData[15] |= KEY_DOWN;
            } else if (getGameAction(keyCode) == LEFT) {
                iData[15] |= KEY_LEFT;
            } else if (getGameAction(keyCode) == RIGHT) {
                iData[15] |= KEY_RIGHT;
            } else if (getGameAction(keyCode) == FIRE) {
                iData[15] |= KEY_SHOT;
            } else if (keyCode == 35) {
                iData[15] |= KEY_BOMB;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Clears the same bits that keyPressed set. Releases outside MD_STAGE_EXEC are ignored, and
     * MD_STAGE_INIT and MD_PAUSE_INIT clear the key state so that a key released in the meantime
     * is not left set.
     */
    public void keyReleased(int keyCode) {
        if (iData[ID_MODE] == MD_STAGE_EXEC) {
            if (getGameAction(keyCode) == UP) {
                iData[15] &= ~KEY_UP;
            } else if (getGameAction(keyCode) == DOWN) {
                iData[15] &= ~KEY_DOWN;
            } else if (getGameAction(keyCode) == LEFT) {
                iData[15] &= ~KEY_LEFT;
            } else if (getGameAction(keyCode) == RIGHT) {
                iData[15] &= ~KEY_RIGHT;
            } else if (getGameAction(keyCode) == FIRE) {
                iData[15] &= ~KEY_SHOT;
            } else if (keyCode == 35) {
                iData[15] &= ~KEY_BOMB;
            }
        }
    }

    /**
     * Called once per frame. iData[16] becomes the bits set now but not last frame, and iData[17]
     * the current state. If last frame held UP and now UP|SHOT is held, the edge is SHOT; on the
     * next frame, with both still held, the edge is 0.
     */
    public void getKey() {
        iData[16] = (iData[17] ^ iData[15]) & iData[15];	// 押された瞬間のキー
        iData[17] = iData[15];					// 前回のキー
    }

    /**
     * Copies the back buffer to the top of the canvas, then draws the fixed frame images, a black
     * field in the three set-up modes, and finally the soft-key strip if a label has changed.
     */
    public void paint(Graphics g) {
        trueGra = g;
        trueGra.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The frame images use fixed canvas positions, not hoseiX and hoseiY.
        if (iData[ID_MODE] >= MD_GAME_INIT) {
            trueGra.drawImage(bar_up, 0, 0, Graphics.LEFT | Graphics.TOP);
            trueGra.drawImage(bar_down, 0, 14 + 160, Graphics.LEFT | Graphics.TOP);
            trueGra.drawImage(bar_left, 0, 14, Graphics.LEFT | Graphics.TOP);
            trueGra.drawImage(bar_right, 183, 14, Graphics.LEFT | Graphics.TOP);
        }

        // These modes draw nothing into the buffer, so the field area on screen is blanked
        // directly.
        if (iData[ID_MODE] == MD_GAME_INIT || iData[ID_MODE] == MD_STAGE_INIT || iData[ID_MODE] == MD_STAGE_REFRESH) {
            trueGra.setColor(0);
            trueGra.fillRect(23, 14, SCRN_W + 1, SCRN_H + 1);
        }

        dispSoftkeys(g);
    }

    /**
     * Redraws the 20-pixel strip below the buffer only when set_softkey has changed a label, then
     * clears the flag.
     */
    private void dispSoftkeys(Graphics g) {
        if (fresh_softkey) {
            fresh_softkey = false;
            g.setColor(0, 0, 0);
            g.fillRect(0, getHeight() - 20, getWidth(), 20);
            g.setColor(255, 255, 255);
            if (cmd_text1 != null)
                g.drawString(cmd_text1, 1, getHeight() - 17, Graphics.LEFT | Graphics.TOP);
            if (cmd_text2 != null)
                g.drawString(cmd_text2, getWidth() - 1, getHeight() - 17, Graphics.RIGHT | Graphics.TOP);
        }
    }

    //--------------------------------------------------
    //	表示
    //--------------------------------------------------
    private void dispMain() {
        // Screens drawn in an _INIT mode stay in the buffer while the _EXEC mode waits for keys.
        // Among the play modes, only MD_STAGE_EXEC is redrawn every frame.
        switch (iData[ID_MODE]) {
        case MD_INITIALIZE:
            // Widens the clip so the whole buffer is cleared. MD_INITIALIZE moves to MD_CHECK_DATA
            // from here, not from execMain.
            bffGraphics.setClip(0, 0, getWidth(), getHeight());
            bffGraphics.setColor(0, 0, 0);
            bffGraphics.fillRect(0, 0, getWidth(), getHeight());
            iData[ID_MODE_NEXT] = MD_CHECK_DATA;
            break;

        case MD_NO_DATA:
            bffGraphics.setColor(0, 0, 0);
            bffGraphics.fillRect(-iData[ID_SCRN_LEFT] + hoseiX, -iData[ID_SCRN_TOP] + hoseiY, iData[ID_SCRN_WIDTH], iData[ID_SCRN_HEIGHT]);
            bffGraphics.setColor(0xffffff);
            bffGraphics.drawString("NO DATA", 59 + hoseiX, 80 + hoseiY
                    , Graphics.LEFT | Graphics.BASELINE);
            break;

        // The title clears the whole buffer to white, paints the field black and draws over it;
        // the clip is widened so the logo and text are not cut off.
        case MD_TITLE_INIT:
            bffGraphics.setClip(0, 0, getWidth(), getHeight());
            bffGraphics.setColor(0xffffff);
            bffGraphics.fillRect(0, 0, getWidth(), getHeight());

            bffGraphics.setClip(0 + hoseiX, 0 + hoseiY, SCRN_W, SCRN_H);
            bffGraphics.setColor(0, 0, 0);
            bffGraphics.fillRect(0 + hoseiX, 0 + hoseiY, SCRN_W, SCRN_H);
            bffGraphics.setColor(0xffffff);

            bffGraphics.setClip(0, 0, getWidth(), getHeight());
            bffGraphics.drawImage(image[IMG_LOGO], 0, 0, Graphics.LEFT | Graphics.TOP);
            // drawString here is this class's outlined version, not the Graphics method.
            drawString(bffGraphics, "" + word[WD_HISCORE] + " " + iData[ID_HI_SCORE],
                    SCRN_C + hoseiX,
                    5 + hoseiY + 56, Graphics.HCENTER | Graphics.TOP);

            drawString(bffGraphics, "GAME START",
                    SCRN_C + hoseiX, 97 + hoseiY, Graphics.HCENTER | Graphics.TOP);

            String soundLabel = "";
            switch (iData[ID_SOUND]) {
            case 0:
                soundLabel = "Sound Off";
                break;
            case 1:
                soundLabel = "Sound Low";
                break;
            case 2:
                soundLabel = "Sound Medium";
                break;
            case 3:
                soundLabel = "Sound High";
                break;
            default:
                break;
            }
            // The left label shows the current sound level, which keyPressed cycles.
            set_softkey(soundLabel, word[WD_SL_QUIT]);
            break;

        case MD_SELECT_INIT:
            bffGraphics.setColor(0, 0, 0);
            bffGraphics.fillRect(-iData[ID_SCRN_LEFT] + hoseiX, -iData[ID_SCRN_TOP] + hoseiY
                    , iData[ID_SCRN_WIDTH], iData[ID_SCRN_HEIGHT]);

            bffGraphics.setColor(0xffffff);
            bffGraphics.setClip(0, 0, getWidth(), getHeight());

            bffGraphics.drawImage(image[IMG_LOGO], 0, 0, Graphics.LEFT | Graphics.TOP);
            bffGraphics.setColor(0xffffff);
            drawString(bffGraphics, "" + word[WD_HISCORE] + " " + iData[ID_HI_SCORE],
                    SCRN_C + hoseiX,
                    5 + hoseiY + 56, Graphics.HCENTER | Graphics.TOP);
            drawString(bffGraphics, "" + word[WD_SELECT_STAGE],
                    SCRN_C + hoseiX,
                    95 + hoseiY, Graphics.HCENTER | Graphics.TOP);

            // The label is "STAGE" followed by "1", "2", "3", or "s" for the extra stage.
            drawString(bffGraphics, "" + word[WD_STAGE] + word[WD_1 + iData[ID_STAGE]],
                    SCRN_C + hoseiX,
                    115 + hoseiY, Graphics.HCENTER | Graphics.TOP);
            if (iData[ID_STAGE] > 0) {
                int left;
                // The left arrow appears only when a lower stage exists, the right one only up to
                // iData[ID_HI_STAGE].
                left = (56 - image[IMG_CUR_L].getWidth()) + hoseiX + (-5);
                bffGraphics.drawImage(
                        image[IMG_CUR_L], left, 117 + hoseiY + (-5)
                        , Graphics.LEFT | Graphics.TOP);
            }
            if (iData[ID_STAGE] < iData[ID_HI_STAGE]) {
                int left;
                left = 104 + hoseiX + 5;
                bffGraphics.drawImage(
                        image[IMG_CUR_R], left, 117 + hoseiY + (-5)
                        , Graphics.LEFT | Graphics.TOP);
            }

            set_softkey(word[WD_SL_START], word[WD_SL_BACK]);
            break;

        case MD_STAGE_REFRESH:
            // Restores the play labels, which the pause and clear screens replace.
            set_softkey(word[WD_SL_PAUSE], stLabelshot[iData[ID_PLAYER_AUTOSHOT]]);
            break;

        case MD_STAGE_EXEC: {
            // The extra stage, index 3, has a purple field. The field is cleared every frame
            // before anything is drawn.
            if (iData[ID_STAGE] == 3) {
                bffGraphics.setColor(70, 0, 100);
                bffGraphics.fillRect(0 + hoseiX, 0 + hoseiY, SCRN_W, SCRN_H);
            } else {
                bffGraphics.setColor(0, 0, 0);
                bffGraphics.fillRect(0 + hoseiX, 0 + hoseiY, SCRN_W, SCRN_H);
            }
            // ボス戦中はスコア表示を消す
            boolean showScore = true;
            bffGraphics.setColor(0xffffff);
            // ボムの点滅
            if (iData[63] > 0) {
                // The bomb timer counts down here, once per drawn frame. The white flash shows
                // while timer / 2 is odd, which happens at 6, 3 and 2.
                iData[63]--;
                if (((iData[63] / 2) & 1) > 0)
                    bffGraphics.fillRect(0 + hoseiX, 0 + hoseiY, SCRN_W, SCRN_H);
            }
            for (int st_j = 0; st_j < MAX_STAR_NUM; st_j++) {
                if (star[st_j][STAR_KIND] > 0)
                    bffGraphics.fillRect(star[st_j][STAR_X] + hoseiX, star[st_j][STAR_Y] + hoseiY, 1, 1);
            }
            // Screen position of the ship's 20×20 sprite, centred on its world position.
            int px = SCRN_M + iData[ID_PLAYER_X] / DSCALE - 10;
            int py = SCRN_M + iData[ID_PLAYER_Y] / DSCALE - 10;
            if (iData[ID_PLAYER_STATUS] > 0) {
                // The ship is drawn solid at status 1. Below 60 it shows for 4 frames and hides
                // for 4, since it appears only when status / 4 is odd; at 60 and above it is
                // hidden.
                if (iData[ID_PLAYER_STATUS] == 1 || iData[ID_PLAYER_STATUS] < 60 && ((iData[ID_PLAYER_STATUS] / 4) & 1) > 0)
                    bffGraphics.drawImage(image[IMG_PLAYER + iData[61]]
                            , px + hoseiX
                            , py + hoseiY, Graphics.LEFT | Graphics.TOP);
            } else if (iData[ID_PLAYER_STATUS] < 0) {
                // Statuses -6 to -1 map to IMG_HIT1 + (6 + status) / 2, so -6 and -5 give IMG_HIT1
                // and -2 and -1 give IMG_HIT3.
                bffGraphics.drawImage(image[IMG_HIT1 + (6 + iData[ID_PLAYER_STATUS]) / 2]
                        , px + hoseiX
                        , py + hoseiY, Graphics.LEFT | Graphics.TOP);
            }

            for (int b_i = 0; b_i < MAX_BLT_NUM; b_i++) {
                if (blt[b_i][BLT_ACTIVE] > 0) {
                    int x = SCRN_M + blt[b_i][BLT_X] / DSCALE - 3;
                    int y = SCRN_M + blt[b_i][BLT_Y] / DSCALE - 3;
                    bffGraphics.drawImage(image[IMG_BULLET + blt[b_i][BLT_IMG]]
                            , x + hoseiX
                            , y + hoseiY, Graphics.LEFT | Graphics.TOP);
                }
            }
            // Enemies are drawn centred on their positions, using their kind's image.
            for (int e_i = 0; e_i < MAX_ENEMY_NUM; e_i++) {
                if (enemy[e_i][ENEMY_ACTIVE] > 0) {
                    int x = SCRN_M + enemy[e_i][ENEMY_X] / DSCALE - enemy[e_i][ENEMY_W] / 2;
                    int y = SCRN_M + enemy[e_i][ENEMY_Y] / DSCALE - enemy[e_i][ENEMY_H] / 2;
                    bffGraphics.drawImage(image[IMG_ENEMY + enemy_param[enemy[e_i][ENEMY_KIND]][EPD_IMAGE]]
                            , x + hoseiX
                            , y + hoseiY, Graphics.LEFT | Graphics.TOP);

                    // The boss health bar is 50 pixels × HP / starting HP, so 65 of 130 left gives
                    // 25 pixels. While a boss is on screen the score line is hidden.
                    if (enemy[e_i][ENEMY_KIND] >= BOSS_NO) {
                        // ボスの体力ゲージ
                        bffGraphics.setColor(0, 0, 0);
                        bffGraphics.fillRect(55 + hoseiX, 4 + hoseiY, BGAGE_W, BGAGE_H);
                        bffGraphics.setColor(0xff0000);
                        bffGraphics.fillRect(55 + hoseiX, 4 + hoseiY
                                , BGAGE_W
                                * enemy[e_i][ENEMY_HP]
                                / enemy_param[enemy[e_i][ENEMY_KIND]][EPD_HP]
                                , BGAGE_H);
                        bffGraphics.setColor(0xffffff);
                        bffGraphics.drawRect(55 + hoseiX, 4 + hoseiY, BGAGE_W, BGAGE_H);
                        showScore = false;
                    }
                } else if (enemy[e_i][ENEMY_ACTIVE] < 0) {
                    // A dying boss keeps its body drawn until it reaches -12.
                    if (enemy[e_i][ENEMY_ACTIVE] < -12) {
                        int x = SCRN_M + enemy[e_i][ENEMY_X] / DSCALE - enemy[e_i][ENEMY_W] / 2;
                        int y = SCRN_M + enemy[e_i][ENEMY_Y] / DSCALE - enemy[e_i][ENEMY_H] / 2;
                        bffGraphics.drawImage(image[IMG_ENEMY + enemy_param[enemy[e_i][ENEMY_KIND]][EPD_IMAGE]]
                                , x + hoseiX
                                , y + hoseiY, Graphics.LEFT | Graphics.TOP);
                    }
                    bffGraphics.setColor(0xff0000);
                    // From -12 to -7 the explosion shows; from -6 to -1 the gauge percent of the
                    // kill shows.
                    if (enemy[e_i][ENEMY_ACTIVE] < -6) {
                        int x = SCRN_M + enemy[e_i][ENEMY_X] / DSCALE - 10;
                        int y = SCRN_M + enemy[e_i][ENEMY_Y] / DSCALE - 10;

                        if (enemy[e_i][ENEMY_ACTIVE] >= -12) {
                            // 爆発
                            if (enemy[e_i][ENEMY_SCORE] == 1) {
                                x -= 2;
                                y -= 2;
                            }
                            if (enemy[e_i][ENEMY_SCORE] == 2) {
                                x -= 10;
                                y -= 10;
                            }
                            // The explosion frame is IMG_HIT1 + tier × 3 + (12 + ACTIVE) / 2, two
                            // frames per image. Tier 2 runs from IMG_HIT7 to IMG_HIT9 and is
                            // shifted a further 10 pixels up and left.
                            bffGraphics.drawImage(image[IMG_HIT1 + enemy[e_i][ENEMY_SCORE] * 3 + (12 + enemy[e_i][ENEMY_ACTIVE]) / 2]
                                    , x + hoseiX
                                    , y + hoseiY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        // 撃破時のゲージ％表示
                        int x = SCRN_M + enemy[e_i][ENEMY_X] / DSCALE - FONT_W * 2;
                        int y = SCRN_M + enemy[e_i][ENEMY_Y] / DSCALE + FONT_H / 2;
                        // Percent text appears only for kills in tier 1 (white) or tier 2 (yellow)
                        // with a non-zero gauge.
                        if (enemy[e_i][ENEMY_PERCENT] > 0) {
                            if (enemy[e_i][ENEMY_SCORE] > 1) {
                                bffGraphics.setColor(0xffff00);
                                bffGraphics.drawString(
                                        "" + enemy[e_i][ENEMY_PERCENT] + "%"
                                        , x + hoseiX
                                        , y + hoseiY, Graphics.LEFT | Graphics.BASELINE);
                            } else if (enemy[e_i][ENEMY_SCORE] > 0) {
                                bffGraphics.setColor(0xffffff);
                                bffGraphics.drawString(
                                        "" + enemy[e_i][ENEMY_PERCENT] + "%"
                                        , x + hoseiX
                                        , y + hoseiY, Graphics.LEFT | Graphics.BASELINE);
                            }
                        }
                    }
                }
            }

            for (int s_i = 0; s_i < MAX_SHOT_NUM; s_i++) {
                if (shot[s_i][SHOT_ACTIVE] > 0) {
                    // A shot is drawn only when it is more than 7500 units (10 dots) above the
                    // ship's current y.
                    if (iData[ID_PLAYER_Y] - shot[s_i][SHOT_Y] > 7500) {
                        int x = SCRN_M + shot[s_i][SHOT_X] / DSCALE - shot[s_i][SHOT_W] / 2;
                        int y = SCRN_M + shot[s_i][SHOT_Y] / DSCALE - shot[s_i][SHOT_H] / 2;
                        bffGraphics.drawImage(image[IMG_SHOT + shot[s_i][SHOT_IMG]]
                                , x + hoseiX
                                , y + hoseiY, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (shot[s_i][SHOT_ACTIVE] < 0) {
                    // The spark of a shot that hit, centred on the hit point.
                    int x = SCRN_M + shot[s_i][SHOT_X] / DSCALE - image[IMG_HIT0].getWidth() / 2;
                    int y = SCRN_M + shot[s_i][SHOT_Y] / DSCALE - image[IMG_HIT0].getHeight() / 2;
                    bffGraphics.drawImage(image[IMG_HIT0]
                            , x + hoseiX
                            , y + hoseiY, Graphics.LEFT | Graphics.TOP);
                }
            }

            // Both side bars take the tier colour: grey below 20, yellow from 20 to 39, red at 40
            // and up.
            if (iData[59] < 20) {
                bffGraphics.setColor(90, 90, 90);
            } else if (iData[59] < 40) {
                bffGraphics.setColor(0xffff00);
            } else {
                bffGraphics.setColor(0xff0000);
            }
            bffGraphics.fillRect(0 + hoseiX, 0 + hoseiY, BAR_W, SCRN_H);
            bffGraphics.fillRect(160 - BAR_W + hoseiX, 0 + hoseiY, BAR_W, SCRN_H);
            bffGraphics.setColor(0, 0, 0);
            bffGraphics.fillRect(0 + hoseiX, BOMB_GAGE_Y + hoseiY, BAR_W, 30);
            bffGraphics.setColor(0, 255, 255);
            // The 30-pixel box holds two 15-pixel bombs, the most this class ever assigns to
            // iData[ID_PLAYER_BOMB].
            bffGraphics.fillRect(0 + hoseiX, BOMB_GAGE_Y + (30 - BOMB_GAGE_H * iData[ID_PLAYER_BOMB]) + hoseiY, BAR_W, BOMB_GAGE_H * iData[ID_PLAYER_BOMB]);

            bffGraphics.drawImage(image[IMG_BAR_L], 0 + hoseiX, 0 + hoseiY, Graphics.LEFT | Graphics.TOP);
            bffGraphics.drawImage(image[IMG_BAR_R], 160 - BAR_W + hoseiX, 0 + hoseiY,
                    Graphics.LEFT | Graphics.TOP);
            bffGraphics.setColor(0xff0000);
            // The right gauge bar is min(gauge, 50) × 4 / 3 pixels tall and rises from y 113. A
            // gauge of 30 gives 40 pixels, and any gauge of 50 or more gives the full 66.
            int ta = iData[59];
            if (ta > 50) ta = 50;
            ta = ta * 4 / 3;
            bffGraphics.fillRect(153 + hoseiX, 75 - ta + 38 + hoseiY, 3, ta);
            bffGraphics.setColor(0xffffff);
            if (showScore)
                bffGraphics.drawString("SCORE " + iData[ID_PLAYER_SCORE], 14 + hoseiX, 1 + hoseiY,
                        Graphics.LEFT | Graphics.TOP);
            // The spare-ship count, drawn in the left bar.
            bffGraphics.drawString("" + iData[ID_PLAYER_STOCK], STOCK_X + hoseiX - 1, STOCK_Y + hoseiY - 1, Graphics.LEFT | Graphics.BASELINE);

            // ステージ開始表示
            if (iData[62] > 5 && iData[62] < 40) {
                // The banner shows while the stage timer is between 6 and 39: the STAGE image, the
                // number image, and START.
                int stageno;
                bffGraphics.drawImage(image[IMG_STAGE], 8 + hoseiX + 16
                        , 80 - image[IMG_STAGE].getHeight() - 4 + hoseiY
                        , Graphics.LEFT | Graphics.TOP);

                // Stage indices 0 to 2 use IMG_1 to IMG_3; the extra stage uses IMG_S.
                if (IMG_1 + iData[ID_STAGE] <= IMG_3)
                    stageno = IMG_1 + iData[ID_STAGE];
                else
                    stageno = IMG_S;
                bffGraphics.drawImage(image[stageno], image[IMG_STAGE].getWidth() + 8 + hoseiX
                        , 80 - image[IMG_STAGE].getHeight() - 4 + hoseiY
                        , Graphics.LEFT | Graphics.TOP);

                bffGraphics.drawImage(image[IMG_START], (SCRN_W - image[IMG_START].getWidth()) / 2 + hoseiX, 84 + hoseiY
                        , Graphics.LEFT | Graphics.TOP);
            }
            break;
        }

        case MD_STAGECLEAR_INIT:
            // NEXT is offered only when the run may continue; otherwise only TITLE is offered.
            if (iData[ID_STAGE_NEXT] > 0) set_softkey(word[WD_SL_NEXT], null);
            else set_softkey(null, word[WD_SL_TITLE]);
            bffGraphics.setColor(0, 0, 0);
            bffGraphics.fillRect(0 + hoseiX, 0 + hoseiY, SCRN_W, SCRN_H);

            bffGraphics.setColor(0xffffff);
            bffGraphics.drawImage(image[IMG_STAGE]
                    , (SCRN_W - image[IMG_STAGE].getWidth()) / 2 + hoseiX
                    , SCLEAR_Y + hoseiY, Graphics.LEFT | Graphics.TOP);
            bffGraphics.drawImage(image[IMG_CLEAR]
                    , (SCRN_W - image[IMG_STAGE].getWidth()) / 2 + hoseiX
                    , (SCLEAR_Y + image[IMG_STAGE].getHeight() + SCLEAR_IY + hoseiY)
                    , Graphics.LEFT | Graphics.TOP);

            // ゲージ段階ごとの撃破数
            String str0 = word[WD_JUDGE1] + (iData[ID_PLAYER_NORMAL] < 10 ? " " : "") + iData[ID_PLAYER_NORMAL];
            // Each kill-count line pads counts below 10 with a space so the numbers line up.
            bffGraphics.drawString(str0, 80 + hoseiX, 80 + hoseiY
                    , Graphics.HCENTER | Graphics.BASELINE);

            String str1 = word[WD_JUDGE2] + (iData[ID_PLAYER_GOOD] < 10 ? " " : "") + iData[ID_PLAYER_GOOD];
            bffGraphics.drawString(str1, 80 + hoseiX, 96 + hoseiY
                    , Graphics.HCENTER | Graphics.BASELINE);

            String str2 = word[WD_JUDGE3] + (iData[ID_PLAYER_COOL] < 10 ? " " : "") + iData[ID_PLAYER_COOL];
            bffGraphics.drawString(str2, 80 + hoseiX, 112 + hoseiY
                    , Graphics.HCENTER | Graphics.BASELINE);
            if (iData[ID_PLAYER_MISS] == 0) {
                bffGraphics.setColor(0xff0000);
                bffGraphics.drawString(word[WD_NO_MISS], 80 + hoseiX, 128 + hoseiY
                        , Graphics.HCENTER | Graphics.BASELINE);
            }
            String str6 = "SCORE " + iData[ID_PLAYER_SCORE];
            bffGraphics.setColor(0xffffff);
            bffGraphics.drawString(str6, 80 + hoseiX, JSCORE_Y + hoseiY
                    , Graphics.HCENTER | Graphics.BASELINE);
            break;

        // Game over is drawn over the last play frame without clearing it.
        case MD_GAMEOVER_INIT:
            bffGraphics.setColor(0xffffff);
            // Continue is offered only on stages 0 to 2, matching the check in keyPressed.
            if (iData[ID_STAGE] < 3) {
                bffGraphics.drawImage(image[IMG_CONTINUE]
                        , (SCRN_W - image[IMG_CONTINUE].getWidth()) / 2 + hoseiX
                        , (160 - image[IMG_CONTINUE].getHeight()) + hoseiY
                        , Graphics.LEFT | Graphics.TOP);
                set_softkey(word[WD_SL_YES], word[WD_SL_NO]);
            } else
                set_softkey(null, word[WD_SL_TITLE]);

            bffGraphics.drawImage(image[IMG_GAMEOVER]
                    , (SCRN_W - image[IMG_GAMEOVER].getWidth()) / 2 + hoseiX
                    , (160 - image[IMG_GAMEOVER].getHeight()) / 2 + hoseiY
                    , Graphics.LEFT | Graphics.TOP);
            break;

        case MD_ENDING_INIT:
            // iData[ID_STAGE_NEXT] == 1 arrives here only after clearing index 2 with no game over. It offers
            // the extra stage and saves nothing yet.
            if (iData[ID_STAGE_NEXT] == 1) {
                set_softkey(word[WD_SL_NEXT], null);
            } else {
                // The final endings save the high score and the furthest stage.
                updateHiscore();
                set_softkey(null, word[WD_SL_TITLE]);
            }
            bffGraphics.setColor(0, 0, 0);
            bffGraphics.fillRect(0 + hoseiX, 0 + hoseiY, SCRN_W, SCRN_H);
            bffGraphics.setColor(0xffffff);
            if (iData[ID_STAGE_NEXT] == 1) {
                // 特別ステージへ
                bffGraphics.drawString(word[WD_CHALLENGE], 80 + hoseiX, 62 + hoseiY
                        , Graphics.HCENTER | Graphics.TOP);
                bffGraphics.drawString(word[WD_SPECIAL], 80 + hoseiX, 80 + hoseiY
                        , Graphics.HCENTER | Graphics.TOP);
                bffGraphics.drawString(word[WD_STAGE2], 80 + hoseiX, 98 + hoseiY
                        , Graphics.HCENTER | Graphics.TOP);
                break;
            }
            // The final ending shows the completion image and messages: ALL STAGE for an
            // extra-stage clear (ID_STAGE_NEXT 3), otherwise 3 STAGE.
            bffGraphics.drawImage(image[IMG_COMP], 80 + hoseiX, COMPLETE_Y + hoseiY, Graphics.HCENTER | Graphics.TOP);
            bffGraphics.drawString(word[WD_CONGRATULATION], 80 + hoseiX, CONGRA_Y + hoseiY
                    , Graphics.HCENTER | Graphics.TOP);
            bffGraphics.drawString(word[WD_YOU_CLEAR], 80 + hoseiX, YOUCLEAR_Y + hoseiY
                    , Graphics.HCENTER | Graphics.TOP);
            if (iData[ID_STAGE_NEXT] == 3) {
                bffGraphics.drawString(word[WD_ALL_STAGE], 80 + hoseiX, 82 + hoseiY
                        , Graphics.HCENTER | Graphics.TOP);
            } else {
                bffGraphics.drawString(word[WD_3_STAGE], 80 + hoseiX, 82 + hoseiY
                        , Graphics.HCENTER | Graphics.TOP);
            }
            // BULLET shows the number of enemy bullets created during the run, capped at
            // 999999999.
            bffGraphics.drawString(word[WD_BULLET] + iData[36], 80 + hoseiX, BULLET_Y + hoseiY
                    , Graphics.HCENTER | Graphics.TOP);
            bffGraphics.drawString("SCORE " + iData[ID_PLAYER_SCORE], 80 + hoseiX, BULLET_Y + FONT_H + SCORE_ADY + hoseiY
                    , Graphics.HCENTER | Graphics.TOP);
            break;

        // Pause draws the pause image over the frozen play frame, plus a box showing the higher of
        // the stored score and the current score.
        case MD_PAUSE_INIT:
            bffGraphics.drawImage(image[IMG_PAUSE], (SCRN_W - image[IMG_PAUSE].getWidth()) / 2 + hoseiX, (SCRN_H - image[IMG_PAUSE].getHeight()) / 2 + hoseiY, Graphics.LEFT | Graphics.TOP);

            if (iData[ID_STAGE] == 3) {
                bffGraphics.setColor(70, 0, 100);
            } else {
                bffGraphics.setColor(0, 0, 0);
            }
            bffGraphics.fillRect(50 + hoseiX, 96 + hoseiY, 60, 38);
            bffGraphics.setColor(0xffffff);
            bffGraphics.drawString(word[WD_HISCORE], SCRN_C + hoseiX, PAUSE_SCORE_Y + hoseiY, Graphics.HCENTER | Graphics.TOP);
            bffGraphics.drawString("" + Math.max(iData[ID_HI_SCORE], iData[ID_PLAYER_SCORE]), SCRN_C + hoseiX, 116 + hoseiY, Graphics.HCENTER | Graphics.TOP);
            set_softkey(word[WD_SL_RESTART], word[WD_SL_TITLE]);
            break;

        // Like MD_NO_DATA, this screen accepts only the right soft key, which exits.
        case MD_SERVER_ERROR:
            bffGraphics.setColor(0, 0, 0);
            bffGraphics.fillRect(-iData[ID_SCRN_LEFT] + hoseiX, -iData[ID_SCRN_TOP] + hoseiY, iData[ID_SCRN_WIDTH], iData[ID_SCRN_HEIGHT]);
            bffGraphics.setColor(0xffffff);
            bffGraphics.drawString("Error!", 59 + hoseiX, 80 + hoseiY
                    , Graphics.LEFT | Graphics.BASELINE);
            break;

        default:
            break;
        }
    }

    /**
     * Creates a MIDI player from a resource, then realizes and prefetches it so that start() can
     * begin quickly. A failure returns null, or a player that was only partly prepared.
     */
    private static Player load_sound(String name) {
        Player p = null;
        try {
            // The resource is looked up through the String class, using the absolute path the
            // caller builds.
            DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream(name));
            p = Manager.createPlayer(dis, "audio/midi");
            if (p.getState() == Player.UNREALIZED) p.realize();
            if (p.getState() != Player.PREFETCHED) p.prefetch();
        } catch (Exception e) {
        }
        return p;
    }

    /**
     * Does nothing when sound is off. A request for the loaded track just restarts it; any other
     * track stops and closes the current player, loads the new file, sets its loop count and
     * volume, and starts it.
     */
    private static void playSound(int snd_num) {
        if (iData[ID_SOUND] <= 0) return;
        try {
            if (snd_now == snd_num && curPlayer != null) {
                curPlayer.start();
            } else {
                if (curPlayer != null) stopSound();
                curPlayer = load_sound("/" + soundName[snd_num] + ".mid");
                sndVolume = (VolumeControl) curPlayer.getControl("VolumeControl");
                // ジングルは１回、BGM はループ
                if (snd_num == SND_ALLCLEAR ||
                        snd_num == SND_CLEAR ||
                        snd_num == SND_GAMEOVER) {
                    // Jingles play once; a loop count of -1 makes the music tracks repeat until
                    // stopped.
                    curPlayer.setLoopCount(1);
                } else {
                    curPlayer.setLoopCount(-1);
                }
                sndVolume.setLevel(50);
                levelControl = (VolumeControl) curPlayer.getControl("VolumeControl");
                // Levels 1, 2 and 3 map to volumes 33, 66 and 99. This call follows setLevel(50),
                // so the sound setting decides the final volume.
                switch (iData[ID_SOUND]) {
                case 0:
                    levelControl.setLevel(0);
                    break;
                case 1:
                    levelControl.setLevel(33);
                    break;
                case 2:
                    levelControl.setLevel(66);
                    break;
                case 3:
                    levelControl.setLevel(99);
                    break;
                default:
                    break;
                }
                curPlayer.start();
                snd_now = snd_num;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops, deallocates and closes the player, then forgets it, so the next playSound loads its
     * file again.
     */
    private static void stopSound() {
        if (curPlayer != null) {
            try {
                curPlayer.stop();
                curPlayer.deallocate();
                curPlayer.close();
                curPlayer = null;
                snd_now = -1;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only stops the player and keeps it loaded; resumeSound, or a playSound of the same track,
     * starts it again.
     */
    private static void pauseSound() {
        if (curPlayer != null && iData[ID_SOUND] > 0) {
            try {
                curPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    private static void resumeSound() {
        if (curPlayer != null && iData[ID_SOUND] > 0) {
            try {
                curPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A table sine over 256 steps per turn, applied to angle + 64. The result is 255 at angle 0, 0
     * at 64, -255 at 128 and 0 at 192. Any int angle works, because the loops first bring it into
     * 0 to 255.
     */
    private int calcSin(int angle) {
        for (; angle < 0; angle += 256) {
        }
        angle += 64;
        for (; angle >= 256; angle -= 256) {
        }
        // The four quarters read sin_rpm forwards, backwards, forwards negated and backwards
        // negated.
        if (angle < 64) {
            return sin_rpm[angle];
        }
        if (angle < 128) {
            return sin_rpm[127 - angle];
        }
        if (angle < 192) {
            return -sin_rpm[angle - 128];
        }
        return -sin_rpm[255 - angle];
    }

    /**
     * Shifts the angle by another 64 steps, giving 0 at angle 0, -255 at 64, 0 at 128 and 255 at
     * 192; (calcCos, calcSin) at angle 0 therefore points straight down the screen.
     */
    private int calcCos(int angle) {
        angle += 64;
        return calcSin(angle);
    }

    // 弾種類ごとの発射
    private void shotBullet(int x, int y, int type, int speed, boolean homing) {
        // Builds one bullet pattern at (x, y) through makeBullet, with speed in units per frame.
        // Types 1, 3 and 4 may aim at the ship, while the others ignore homing; type 0 and unknown
        // types fire nothing.
        switch (type) {
        case 1:
            // Type 1 is one bullet straight down, or aimed at the ship when homing.
            makeBullet(x, y, 0, speed, 0, homing);
            break;
        case 2: {
            int vx = 0;
            int vy = speed;
            // Type 2 is two parallel bullets 4000 units (about 5 dots) to each side, moving
            // straight down with image 1.
            makeBullet(x - 4000, y, vx, vy, 1, false);
            makeBullet(x + 4000, y, vx, vy, 1, false);
            break;
        }
        case 3: {
            // Type 3 is three bullets at -30, 0 and +30 degrees from straight down, since 128/256
            // is sin 30 and 221/256 is about cos 30.
            int[][] dir = {{-128, 221}, {0, 256}, {128, 221}};
            for (int k = 0; k < 3; k++) {
                makeBullet(x, y, speed * dir[k][0] / 256, speed * dir[k][1] / 256, 0, homing);
            }
            break;
        }
        case 4: {
            // Type 4 is four bullets at about ±15 and ±45 degrees from straight down; the pairs
            // 66/247 and 181/181 over 256 are those sines and cosines.
            int[][] dir = {{-181, 181}, {-66, 247}, {66, 247}, {181, 181}};
            for (int k = 0; k < 4; k++) {
                makeBullet(x, y, speed * dir[k][0] / 256, speed * dir[k][1] / 256, 0, homing);
            }
            break;
        }
        case 5:
            // Type 5 is eight bullets 32 steps apart around the full circle, starting straight
            // down.
            for (int k = 0; k < 8; k++) {
                int angle = 256 * k / 8;
                makeBullet(x, y, speed * calcCos(angle) / 256, speed * calcSin(angle) / 256, 0, false);
            }
            break;
        case 6: {
            // Type 6 is one bullet in a random one of nine directions, at angle k × 16 − 64 for k
            // from 0 to 8. They fan across the lower half from right (-64) through down (0) to
            // left (64).
            int angle = Math.abs(random.nextInt()) % 9 * 256 / 16 - 64;
            makeBullet(x, y, speed * calcCos(angle) / 256, speed * calcSin(angle) / 256, 0, false);
            break;
        }
        case 7: {
            // Type 7 is one bullet in a random one of 16 directions, 16 steps apart.
            int angle = Math.abs(random.nextInt()) % 16 * 256 / 16;
            makeBullet(x, y, speed * calcCos(angle) / 256, speed * calcSin(angle) / 256, 0, false);
            break;
        }
        case 8: {
            // ランダムに回転させた 4 方向
            int base = Math.abs(random.nextInt()) % 32 * 256 / 32;
            // Types 8 and 9 rotate the four- or eight-way ring by a random base angle that is a
            // multiple of 8. With base 0, baseSin is 255 and baseCos is 0, which leaves each
            // vector almost unchanged (scaled by 255/256).
            int baseSin = calcSin(base);
            int baseCos = calcCos(base);
            for (int k = 0; k < 4; k++) {
                int angle = 256 * k / 4;
                int vx = speed * calcCos(angle) / 256;
                int vy = speed * calcSin(angle) / 256;
                makeBullet(x, y, (baseSin * vx + baseCos * vy) / 256, (baseSin * vy - baseCos * vx) / 256,
                        0, false);
            }
            break;
        }
        case 9: {
            // ランダムに回転させた 8 方向
            int base = Math.abs(random.nextInt()) % 32 * 256 / 32;
            int baseSin = calcSin(base);
            int baseCos = calcCos(base);
            for (int k = 0; k < 8; k++) {
                int angle = 256 * k / 8;
                int vx = speed * calcCos(angle) / 256;
                int vy = speed * calcSin(angle) / 256;
                makeBullet(x, y, (baseSin * vx + baseCos * vy) / 256, (baseSin * vy - baseCos * vx) / 256,
                        0, false);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Puts one enemy bullet in the first free slot and adds it to the run's bullet total; when all
     * 200 slots are busy nothing happens. With homing, (vx, vy) is read relative to straight down
     * and turned toward the ship.
     */
    private void makeBullet(int x, int y, int vx, int vy, int img, boolean homing) {
        if (homing) {
            // 自機方向へ向ける
            int dy = (iData[ID_PLAYER_Y] - y) / 1000;
            // dx and dy are the offsets to the ship in thousands of units. Dividing by their
            // distance gives the unit vector (nx, ny) with length 256.
            int dx = (iData[ID_PLAYER_X] - x) / 1000;
            int distance = getDistance(dy, dx);
            int ny = dy * 256 / distance;
            int nx = dx * 256 / distance;
            // The rotation maps straight down, (0, speed), to (nx, ny) × speed / 256, so a ship to
            // the right gives nx 256, ny 0 and velocity (speed, 0). If the ship is within 1000
            // units on both axes, dx and dy are 0 and the bullet gets zero velocity.
            int hvx = (ny * vx + nx * vy) / 256;
            int hvy = -(nx * vx - ny * vy) / 256;
            vx = hvx;
            vy = hvy;
        }
        for (int b_i = 0; b_i < MAX_BLT_NUM; b_i++) {
            if (blt[b_i][BLT_ACTIVE] == 0) {
                blt[b_i][BLT_ACTIVE] = 1;
                blt[b_i][BLT_X] = x;
                blt[b_i][BLT_Y] = y;
                blt[b_i][BLT_VX] = vx;
                blt[b_i][BLT_VY] = vy;
                blt[b_i][BLT_IMG] = img;
                // The total is capped at the last pl_1up_tbl value.
                iData[36]++;
                if (iData[36] > pl_1up_tbl[3]) {
                    iData[36] = pl_1up_tbl[3];
                }
                return;
            }
        }
    }

    /**
     * Fires one shot from the ship's position into the first free slot; its width and height come
     * from its image, for the hit test and for drawing. When all 30 slots are busy the shot is
     * dropped.
     */
    private void makeShot(int vx, int vy, int img) {
        for (int s_i = 0; s_i < MAX_SHOT_NUM; s_i++) {
            if (shot[s_i][SHOT_ACTIVE] == 0) {
                shot[s_i][SHOT_ACTIVE] = 1;
                shot[s_i][SHOT_X] = iData[ID_PLAYER_X];
                shot[s_i][SHOT_Y] = iData[ID_PLAYER_Y];
                shot[s_i][SHOT_VX] = vx;
                shot[s_i][SHOT_VY] = vy;
                shot[s_i][SHOT_IMG] = img;
                shot[s_i][SHOT_W] = image[IMG_SHOT + img].getWidth();
                shot[s_i][SHOT_H] = image[IMG_SHOT + img].getHeight();
                return;
            }
        }
    }

    // 整数の平方根による距離 (0 のときは 1)
    private int getDistance(int a, int b) {
        // Newton's integer square root of a² + b², returning 1 when the sum is 0 so callers can
        // divide by the result. For 3 and 4 the sum is 25 and the estimates go 25, 13, 7, 5,
        // stopping at 5.
        int result = 1;
        int sq = a * a + b * b;
        if (0 < sq) {
            int next = sq;
            do {
                result = next;
                next = (sq / next + next) / 2;
            } while (next < result);
        }
        return result;
    }

    // 幅・高さはドット単位、座標は内部単位
    private boolean checkCollision(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Widths and heights are in dots, and × 375, half of DSCALE, turns each into a half-size
        // in units: a 4-dot box becomes ±1500 units.
        int hw1 = w1 * 375;
        int hh1 = h1 * 375;
        int hw2 = w2 * 375;
        int hh2 = h2 * 375;
        // Each test uses a strict comparison, so boxes whose edges just touch count as
        // overlapping.
        if (x1 + hw1 < x2 - hw2) {
            return false;
        }
        if (x1 - hw1 > x2 + hw2) {
            return false;
        }
        if (y1 + hh1 < y2 - hh2) {
            return false;
        }
        if (y1 - hh1 > y2 + hh2) {
            return false;
        }
        return true;
    }

    /**
     * Raises the stored high score and furthest stage only upward, then writes both stores even
     * when neither changed.
     */
    private void updateHiscore() {
        if (iData[ID_PLAYER_SCORE] > iData[ID_HI_SCORE]) {
            iData[ID_HI_SCORE] = iData[ID_PLAYER_SCORE];
        }
        if (iData[ID_STAGE] > iData[ID_HI_STAGE]) {
            iData[ID_HI_STAGE] = iData[ID_STAGE];
        }
        saveRecordStore(STORE_STAGE, "" + iData[ID_HI_STAGE]);
        saveRecordStore(STORE_SCORE, "" + iData[ID_HI_SCORE]);
    }

    /**
     * Parses the store's first record as an int; a missing store, a missing record or non-numeric
     * text gives 0.
     */
    private static int getRecordStore(String name) {
        int value;
        try {
            value = Integer.parseInt(getRecordStore_Core(name));
        } catch (Exception e) {
            value = 0;
        }
        return value;
    }

    /**
     * Opens or creates the named store and returns record 1 as text, or an empty string on any
     * error; finally closes the store.
     */
    private static String getRecordStore_Core(String name) {
        String result;
        try {
            RStore = RecordStore.openRecordStore(name, true);
            // Record 1 is the one created by saveRecordStore's first addRecord, since that is the
            // first ID a new store hands out.
            byte[] record = RStore.getRecord(1);
            result = new String(record);
        } catch (Exception e) {
            result = "";
        } finally {
            if (RStore != null) {
                try {
                    RStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    private static void saveRecordStore(String name, String value) {
        try {
            byte[] bytes = ("" + value).getBytes();
            RStore = RecordStore.openRecordStore(name, true);
            // The first save adds record 1 and later saves overwrite it, so each store keeps a
            // single value.
            if (RStore.getNumRecords() == 0) {
                RStore.addRecord(bytes, 0, bytes.length);
            } else {
                RStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            if (RStore != null) {
                try {
                    RStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    // 変更があったときだけソフトキーを描き直す
    private void set_softkey(String text1, String text2) {
        // Labels are compared by reference. Callers pass literals or entries of word[] and
        // stLabelshot, so a repeated label is the same object and causes no redraw.
        if (text1 != MyGame.cmd_text1) {
            MyGame.cmd_text1 = text1;
            fresh_softkey = true;
        }
        if (text2 != MyGame.cmd_text2) {
            MyGame.cmd_text2 = text2;
            fresh_softkey = true;
        }
    }

    // "," で改行したメッセージを中央に表示する
    static void drawErrorMessage(Graphics graphics, String msg) {
        // Fills a clip-sized area black and draws msg centred, starting a new line at each comma;
        // the lines array holds up to eight lines. "LOAD,ERROR" gives two lines, both left-aligned
        // at the widest line's left edge.
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
        graphics.setColor(255, 255, 255);
        Font font = graphics.getFont();
        int maxWidth = 0;
        int lineCount = 0;
        String[] lines = {"", "", "", "", "", "", "", ""};
        while (msg.length() > 0) {
            String ch = msg.substring(0, 1);
            msg = msg.substring(1);
            if (ch.equals(",")) {
                // A comma closes the current line and records its width for centring.
                int lineWidth = font.stringWidth(lines[lineCount++]);
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                continue;
            }
            lines[lineCount] = lines[lineCount] + ch;
        }
        // The text after the last comma is the final line, and the count includes it.
        int lineWidth = font.stringWidth(lines[lineCount++]);
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }
        int lineHeight = font.getHeight();
        int left = (clipWidth - maxWidth) / 2;
        // The block is centred vertically by its total height, lineHeight × lineCount.
        int top = (clipHeight - lineHeight * lineCount) / 2;
        for (int k = 0; k < lineCount; k++) {
            graphics.drawString(lines[k], left, top + k * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    // 縁取り付き文字列
    public void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        // Draws s eight times in blue at the surrounding one-pixel offsets and once in white on
        // top, giving a one-pixel outline; the whole text sits one pixel above the requested y.
        y--;
        graphics.setColor(0, 42, 255);
        graphics.drawString(s, x - 1, y - 1, anchor);
        graphics.drawString(s, x - 0, y - 1, anchor);
        graphics.drawString(s, x + 1, y - 1, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x - 1, y + 1, anchor);
        graphics.drawString(s, x + 0, y + 1, anchor);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.setColor(255, 255, 255);
        graphics.drawString(s, x, y, anchor);
    }
}

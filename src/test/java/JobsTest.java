/*
 * Drives the game through each of its screens in MicroEmulator, one JUnit test per job, with Phone
 * starting the MIDlet, tapping keys, waiting for modes and reading or writing the game's fields by
 * reflection. Each test starts its own Phone, and stopGame ends its loop afterwards so no game
 * thread is left for the next start to find. State in a running stage is changed only inside
 * freeze, which pauses the stage first so the game thread cannot race the set-up. records, pixel
 * and enemy read the stage files on disk, the back buffer and enemy rows, so results can be held
 * against what the game loaded and drew.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, driven by its keys in MicroEmulator. */
public class JobsTest {
    /**
     * The game of the running test; it stays null when a test fails before starting one, which is
     * why stopGame checks it.
     */
    private Phone phone;

    @After
    public void stopGame() {
        // Stopping ends the loop and its music, so no game thread or player is left over for the
        // next test's start.
        if (phone != null) phone.stop();
    }

    /** The enemy records of a stage file, the part after the group counts. */
    static byte[] records(int stage) throws Exception {
        // Stage files are numbered from 1 while stage select counts from 0, so index 1 reads
        // stage02.dat and index 3 reads stage04.dat.
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/stage0" + stage + ".dat"));
        // Byte 0 holds how many group counts follow, so the records begin after them: a first byte
        // of 3 puts the first record at offset 4.
        return Arrays.copyOfRange(file, 1 + file[0], file.length);
    }

    /** The colour the back buffer shows at a point of the 160×160 play area. */
    int pixel(int x, int y) {
        // The play area's top-left corner sits at (23, 14) on the back buffer, so x and y are
        // added to it before the one-pixel read.
        int[] rgb = new int[1];
        ((Image) phone.get("backBuffer")).getRGB(rgb, 0, 1, 23 + x, 14 + y, 1, 1);
        // Masking off the alpha byte lets colours be compared as plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    int[] enemy(int slot) {
        // The row is the game's own array, so writes to it inside freeze change the live enemy.
        return phone.table("enemy")[slot];
    }

    @Test
    public void startLoadsRecordsAndImagesThenShowsTitle() {
        // A wiped record store has no SCORE, so the first start loads 0; seeding SCORE and
        // starting again without wiping shows that a start reads it into iData[32].
        phone = Phone.start(true);
        assertEquals(0, phone.iData[32]);
        Phone.seed("SCORE", "4200");
        phone.stop();
        phone = Phone.start(false);
        assertEquals(4200, phone.iData[32]);
        // Every entry of the image array must be loaded by the time the title shows.
        assertTrue(phone.get("img_sega") != null);
        for (Object image : (Object[]) phone.get("image")) assertTrue(image != null);
        // A fresh record gives the Medium sound level on the first soft key.
        assertArrayEquals(new String[] {"Sound Medium", "EXIT"}, phone.softkeys());
    }

    @Test
    public void soundKeyCyclesTheLevelAndTheNextStartKeepsIt() {
        phone = Phone.start(true);
        // Each tap steps the level Medium, High, Off, Low, and the new level is saved at once:
        // High as "3", together with a "first" record of "1".
        phone.tap(Phone.SOFT1);
        Phone.waitFor("Sound High", () -> "Sound High".equals(phone.softkeys()[0]));
        assertEquals("3", Phone.record("SOUND"));
        assertEquals("1", Phone.record("first"));
        phone.tap(Phone.SOFT1);
        Phone.waitFor("Sound Off", () -> "Sound Off".equals(phone.softkeys()[0]));
        phone.tap(Phone.SOFT1);
        Phone.waitFor("Sound Low", () -> "Sound Low".equals(phone.softkeys()[0]));
        phone.stop();
        phone = Phone.start(false);
        // The level survives a restart: Low comes back as 1 in iData[1] and in the soft key label.
        assertEquals(1, phone.iData[1]);
        assertEquals("Sound Low", phone.softkeys()[0]);
    }

    @Test
    public void exitEndsTheGameLoopAndDestroysTheMidlet() {
        phone = Phone.start(true);
        // EXIT sets iData[0] to 1, the same flag Phone.stop writes, so the loop's thread ends.
        phone.tap(Phone.SOFT2);
        Phone.waitFor("the game thread to end", () -> Phone.gameThreads() == 0);
        assertEquals(1, phone.iData[0]);
        // Once destroyed, the MIDlet is no longer MicroEmulator's current one.
        Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void stageSelectMovesUpToTheFurthestStageAndStartsItsFile() throws Exception {
        phone = Phone.start(true);
        // A STAGE record of "1" lets stage select reach index 1 and no further: the second RIGHT
        // leaves it at 1.
        Phone.seed("STAGE", "1");
        phone.stop();
        phone = Phone.start(false);
        phone.tap(Phone.FIRE);
        phone.waitMode(Phone.SELECT);
        // Stage select opens on index 0 whatever the furthest stage is.
        assertEquals(0, phone.iData[31]);
        assertArrayEquals(new String[] {"START", "BACK"}, phone.softkeys());
        phone.tap(Phone.RIGHT);
        phone.waitMode(Phone.SELECT);
        phone.tap(Phone.RIGHT);
        phone.waitMode(Phone.SELECT);
        assertEquals(1, phone.iData[31]);
        phone.tap(Phone.LEFT);
        phone.waitMode(Phone.SELECT);
        assertEquals(0, phone.iData[31]);
        // BACK returns to the title, and playStage then opens stage select afresh from there.
        phone.tap(Phone.SOFT2);
        phone.waitMode(Phone.TITLE);
        phone.playStage(1);
        assertEquals(0, phone.iData[38]);
        // Index 1 loads stage02.dat: group counts 3, 4 and 1, then the records after them.
        assertArrayEquals(new int[] {3, 4, 1}, (int[]) phone.get("enemy_gnum"));
        assertArrayEquals(records(2), (byte[]) phone.get("enemy_data"));
    }

    @Test
    public void playMovesTheShipShootsAndKillsEnemiesForGaugePoints() {
        phone = Phone.start(true);
        phone.playStage(0);
        Phone.waitFor("the first enemies", () -> phone.enemyOfKind(1) >= 0);
        int slot = phone.enemyOfKind(1);
        // Kind 1 enters at y = -30000; its x is copied to the ship below so a straight shot meets
        // it.
        assertEquals(-30000, enemy(slot)[5]);
        phone.freeze(() -> {
            // Inside the pause the gauge is set to 50 and the ship put under the enemy, so one
            // FIRE tap kills it with a known gauge.
            phone.iData[50] = 60;
            phone.iData[59] = 50;
            phone.iData[39] = enemy(slot)[5];
        });
        phone.tap(Phone.FIRE);
        Phone.waitFor("the kill", () -> enemy(slot)[0] < 0);
        // kills() sums iData[54], [55] and [56], so exactly one of them now holds 1.
        assertEquals(1, phone.kills());
        int percent = enemy(slot)[30];
        assertTrue(percent > 0);
        // Points are 200 × percent × 2 to the power of column 28, over 100; for a percent of 50
        // and a column 28 of 2 that is 200 × 50 × 4 / 100 = 400.
        assertEquals(200 * percent * (1 << enemy(slot)[28]) / 100, phone.iData[42]);

        phone.freeze(() -> phone.iData[50] = 60);
        // Holding FIRE for six frames makes only one shot while the second soft key is not AUTO;
        // after switching to AUTO, eleven frames with no key make at least three.
        phone.press(Phone.FIRE);
        phone.frames(6);
        phone.release(Phone.FIRE);
        assertEquals(1, phone.used("shot"));
        phone.tap(Phone.SOFT2);
        Phone.waitFor("AUTO", () -> "AUTO".equals(phone.softkeys()[1]));
        phone.frames(11);
        assertTrue(phone.used("shot") >= 3);

        phone.press(Phone.RIGHT);
        // Holding RIGHT stops at x = 42500, and two more held frames leave it there.
        Phone.waitFor("the right limit", () -> phone.iData[39] == 42500);
        phone.frames(2);
        assertEquals(42500, phone.iData[39]);
        phone.release(Phone.RIGHT);
        int y = phone.iData[40];
        phone.press(Phone.UP);
        phone.frames(2);
        phone.release(Phone.UP);
        // UP lowers iData[40], so y grows downward on the field.
        assertTrue(phone.iData[40] < y);
        assertTrue(phone.iData[36] > 0);
    }

    @Test
    public void bombClearsBulletsAndGaugeAndDamagesEnemiesWhileBombsLast() {
        phone = Phone.start(true);
        phone.playStage(0);
        Phone.waitFor("the first enemies", () -> phone.enemyOfKind(1) >= 0);
        phone.freeze(() -> {
            // Forty bullets with zero speed parked at (-55000, -65000) stay put, so the gauge
            // follows their count up to 40.
            for (int i = 0; i < 40; i++) phone.call("makeBullet", -55000, -65000, 0, 0, 0, false);
        });
        Phone.waitFor("the gauge", () -> phone.iData[59] >= 40);
        // Live enemies are counted before the bomb so the kills afterwards can be held against
        // them.
        int live = phone.used("enemy");
        phone.tap(Phone.POUND);
        // One POUND uses one bomb, leaving iData[52] at 1.
        Phone.waitFor("the bomb", () -> phone.iData[52] == 1);
        // The bomb removes all parked bullets and the gauge falls under 10 with them.
        Phone.waitFor("the bullets to go", () -> parked() == 0 && phone.iData[59] < 10);
        Phone.waitFor("the damage", () -> phone.kills() >= live);
        // The pause keeps the last stage frame: the lowest 15 pixels of the bomb gauge (from
        // BOMB_GAGE_Y 44) show a bomb left in the left bar, and none once the last is used.
        phone.freeze(() -> assertEquals(0x00ffff, pixel(6, 44 + 22)));
        phone.tap(Phone.POUND);
        Phone.waitFor("the last bomb", () -> phone.iData[52] == 0);
        phone.freeze(() -> {
            assertEquals(0, pixel(6, 44 + 22));
            for (int i = 0; i < 40; i++) phone.call("makeBullet", -55000, -65000, 0, 0, 0, false);
        });
        // With no bombs left, POUND changes nothing: all 40 new bullets stay and the bomb count
        // stays 0.
        phone.tap(Phone.POUND);
        phone.frames(2);
        assertEquals(40, parked());
        assertEquals(0, phone.iData[52]);
    }

    /** Enemy bullets that the bomb test parked, unmoving, in the top left corner. */
    int parked() {
        int n = 0;
        // Columns 2 and 3 hold a bullet's position, and a positive column 0 marks it live.
        for (int[] b : phone.table("blt")) if (b[0] > 0 && b[2] == -55000 && b[3] == -65000) n++;
        return n;
    }

    @Test
    public void missCostsAStockThenGameOverSavesAndContinueReplaysTheStage() {
        phone = Phone.start(true);
        phone.playStage(0);
        phone.freeze(() -> {
            // Bombs are set to 1 before the hit so the miss can be seen to refill them.
            phone.iData[52] = 1;
            phone.shootShip();
        });
        Phone.waitFor("the respawn", () -> phone.iData[50] > 60);
        // The miss costs one stock, leaving 1, and the respawned ship has 2 bombs again.
        assertEquals(1, phone.iData[51]);
        assertEquals(2, phone.iData[52]);
        // At GAME OVER the score and the stage reached are written to the SCORE and STAGE records
        // at once.
        phone.gameOver(() -> phone.iData[42] = 1234);
        assertArrayEquals(new String[] {"YES", "NO"}, phone.softkeys());
        assertEquals("1234", Phone.record("SCORE"));
        assertEquals("0", Phone.record("STAGE"));
        // YES continues on the same stage index with the score reset to 0 and 2 stocks.
        phone.tap(Phone.SOFT1);
        phone.waitMode(Phone.STAGE);
        assertEquals(0, phone.iData[42]);
        assertEquals(2, phone.iData[51]);
        assertEquals(0, phone.iData[31]);

        // On index 3, GAME OVER offers no YES, and SOFT1 then leaves the mode unchanged.
        phone.gameOver(() -> phone.iData[31] = 3);
        assertArrayEquals(new String[] {null, "TITLE"}, phone.softkeys());
        phone.tap(Phone.SOFT1);
        assertEquals(Phone.GAME_OVER, phone.iData[20]);
        phone.tap(Phone.SOFT2);
        phone.waitMode(Phone.TITLE);
    }

    @Test
    public void bossComesWithItsTablesAndItsKillClearsTheStage() {
        phone = Phone.start(true);
        phone.playStage(0);
        phone.freeze(() -> phone.skipTo(2));
        Phone.waitFor("the boss", () -> phone.enemyOfKind(14) >= 0);
        int boss = phone.enemyOfKind(14);
        // The boss group switches the music to tune 2, and the boss starts with 130 in column 29.
        Phone.waitFor("the boss music", () -> phone.get("snd_now").equals(2));
        assertEquals(130, enemy(boss)[29]);
        // Its attack table sets up two arms and its move table drives column 13 to -500.
        Phone.waitFor("the attack table", () -> phone.used("arm") == 2);
        Phone.waitFor("the move table", () -> enemy(boss)[13] == -500);
        assertEquals(0xff0000, pixel(55 + 25, 4 + 2));
        int[] score = new int[1];
        phone.freeze(() -> {
            phone.iData[50] = 60;
            // With one hit point left, the bomb kill ends the last group and clears the stage.
            enemy(boss)[29] = 1;
            score[0] = phone.iData[42];
        });
        phone.tap(Phone.POUND);
        phone.waitMode(Phone.CLEAR);
        assertEquals(3, phone.get("snd_now"));
        // The boss kill counts in iData[56] and adds 5000 to the score; the clear screen plays
        // tune 3 and offers only NEXT.
        assertEquals(1, phone.iData[56]);
        assertEquals(score[0] + 5000, phone.iData[42]);
        assertArrayEquals(new String[] {"NEXT", null}, phone.softkeys());
        // NEXT goes on to index 1 with stage tune 1.
        phone.tap(Phone.SOFT1);
        phone.waitMode(Phone.STAGE);
        assertEquals(1, phone.iData[31]);
        assertEquals(1, phone.get("snd_now"));
    }

    /** Sets the stage up, ends its last group, and takes NEXT on the clear screen to the ending. */
    private void clearLastStageThenNext(Runnable setUp) {
        phone.freeze(() -> {
            // skipTo(3) ends the current group with no group 3 to follow, so the stage clears.
            setUp.run();
            phone.skipTo(3);
        });
        phone.waitMode(Phone.CLEAR);
        // NEXT on the clear screen of the last stage leads to the ending.
        phone.tap(Phone.SOFT1);
        phone.waitMode(Phone.ENDING);
    }

    @Test
    public void clearingStage3OffersTheExtraStageThenTheEnding() throws Exception {
        phone = Phone.start(true);
        phone.playStage(0);
        // Index 2 is the third stage; clearing it gives iData[38] 1 and an ending with NEXT, which
        // starts the extra stage at index 3 from stage04.dat with tune 4.
        clearLastStageThenNext(() -> phone.iData[31] = 2);
        assertEquals(1, phone.iData[38]);
        assertArrayEquals(new String[] {"NEXT", null}, phone.softkeys());
        phone.tap(Phone.SOFT1);
        phone.waitMode(Phone.STAGE);
        assertEquals(3, phone.iData[31]);
        assertArrayEquals(records(4), (byte[]) phone.get("enemy_data"));
        assertEquals(4, phone.get("snd_now"));
        phone.frames(1);
        assertEquals(0x460064, pixel(80, 150));
        // Clearing the extra stage gives iData[38] 3, silence and only TITLE, and saves STAGE "3"
        // with the score.
        clearLastStageThenNext(() -> phone.iData[42] = 777);
        assertEquals(3, phone.iData[38]);
        assertEquals(0, phone.get("snd_now"));
        assertArrayEquals(new String[] {null, "TITLE"}, phone.softkeys());
        assertEquals("3", Phone.record("STAGE"));
        assertEquals(String.valueOf(phone.iData[42]), Phone.record("SCORE"));

        phone.tap(Phone.SOFT2);
        phone.waitMode(Phone.TITLE);
        phone.playStage(0);
        // Clearing index 2 with iData[48] at 1 gives iData[38] 2 and no music in the ending.
        clearLastStageThenNext(() -> {
            phone.iData[31] = 2;
            phone.iData[48] = 1;
        });
        assertEquals(2, phone.iData[38]);
        assertEquals(0, phone.get("snd_now"));
    }

    @Test
    public void pauseStopsTheStageAndItsMusicUntilResumed() {
        phone = Phone.start(true);
        phone.playStage(0);
        // The Player is kept to check that pause stops this same object and resume starts it
        // again.
        Player music = phone.player();
        assertEquals(Player.STARTED, music.getState());
        phone.tap(Phone.SOFT1);
        phone.waitMode(Phone.PAUSE);
        int frame = phone.iData[62];
        assertArrayEquals(new String[] {"RESUME", "TITLE"}, phone.softkeys());
        assertNotEquals(Player.STARTED, music.getState());
        phone.tap(Phone.SOFT1);
        phone.waitMode(Phone.STAGE);
        // The delta of 1 lets the frame counter move by one across the pause and resume.
        assertEquals(frame, phone.iData[62], 1);
        assertSame(music, phone.player());
        assertEquals(Player.STARTED, music.getState());
        // hideNotify, which MIDP calls when the canvas leaves the screen, pauses the stage as the
        // soft key does.
        phone.call("hideNotify");
        phone.waitMode(Phone.PAUSE);
        phone.tap(Phone.SOFT2);
        phone.waitMode(Phone.TITLE);
        // Going to the title from the pause drops the player altogether.
        assertNull(phone.player());
    }

    @Test
    public void hiddenCommandMakesTheShipUnhittableAndStopsScoreUntilTheTitle() {
        phone = Phone.start(true);
        // Pressing 4 then 7 on the title sets iData[53].
        phone.tap('4');
        phone.tap('7');
        assertEquals(1, phone.iData[53]);
        phone.playStage(0);
        Phone.waitFor("the first enemies", () -> phone.enemyOfKind(1) >= 0);
        int slot = phone.enemyOfKind(1);
        phone.freeze(() -> {
            phone.iData[59] = 50;
            phone.iData[39] = enemy(slot)[5];
            phone.shootShip();
        });
        phone.tap(Phone.FIRE);
        Phone.waitFor("the kill", () -> enemy(slot)[0] < 0);
        // With the command on, the bullet laid on the ship leaves iData[50] at 1 and the kill adds
        // no score.
        assertEquals(1, phone.iData[50]);
        assertEquals(0, phone.iData[42]);
        phone.tap(Phone.SOFT1);
        phone.waitMode(Phone.PAUSE);
        phone.tap(Phone.SOFT2);
        phone.waitMode(Phone.TITLE);
        // Returning to the title clears iData[53], and 7 alone does not set it again.
        assertEquals(0, phone.iData[53]);
        phone.tap('7');
        assertEquals(0, phone.iData[53]);
    }

    @Test
    public void musicLoopsStageTunesPlaysJinglesOnceAndNothingWhenOff() throws Exception {
        phone = Phone.start(true);
        phone.playStage(0);
        assertEquals(1, phone.get("snd_now"));
        assertEquals(Player.STARTED, phone.player().getState());
        // A loop count of -1 makes the stage tune repeat without end.
        assertEquals(-1, loopCount());
        phone.gameOver(() -> { });
        // GAME OVER switches to tune 5 and plays it once.
        assertEquals(5, phone.get("snd_now"));
        assertEquals(1, loopCount());
        phone.tap(Phone.SOFT2);
        phone.waitMode(Phone.TITLE);
        // Two SOFT1 taps from Medium go through High to Off.
        phone.tap(Phone.SOFT1);
        phone.tap(Phone.SOFT1);
        Phone.waitFor("Sound Off", () -> "Sound Off".equals(phone.softkeys()[0]));
        phone.playStage(0);
        // With sound off, starting a stage makes no player and leaves snd_now at -1.
        assertNull(phone.player());
        assertEquals(-1, phone.get("snd_now"));
    }

    /** The loop count that the game set on MicroEmulator's MIDI player. */
    int loopCount() throws Exception {
        Player player = phone.player();
        // iLoopCount is a private field of MicroEmulator's player class, read by reflection since
        // Player has no getter for the loop count.
        Field f = player.getClass().getDeclaredField("iLoopCount");
        f.setAccessible(true);
        return f.getInt(player);
    }

    @Test
    public void startAppAfterPauseGoesOnWithTheSameGameThread() throws Exception {
        phone = Phone.start(true);
        phone.playStage(0);
        Object game = phone.game;
        // Calling startApp again after pauseApp must reuse the GAME object rather than start a
        // second loop thread.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.frames(2);
        assertEquals(1, Phone.gameThreads());
        assertSame(game, phone.midlet.getClass().getField("GAME").get(null));
        assertEquals(Phone.STAGE, phone.iData[19]);
    }
}

/*
 * Checks the arithmetic and table rules under the game's jobs by calling its methods through
 * Phone's reflection and comparing exact numbers. stepping starts a stage, stops the game thread
 * and empties the enemy, bullet and shot tables, after which each Phone.step runs one execMain and
 * dispMain on the test's thread. place, shoot and bullets then write rows straight into those
 * tables so that one step gives a known hit, score or gauge value. Tests that need no frames call
 * methods on the running game directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The rules that the jobs rest on. Most tests stop the game thread inside a stage and then run
 * its frames one by one on the test's thread, for exact results.
 */
public class RulesTest {
    private Phone phone;

    @After
    public void stopGame() {
        if (phone != null) phone.stop();
    }

    /** Starts the stage with the given index, stops the game thread and clears the field. */
    private void stepping(int stage) {
        phone = Phone.start(true);
        // iData[30] is raised before stage select opens so RIGHT can reach the requested index on
        // a wiped record.
        phone.iData[30] = stage;
        phone.playStage(stage);
        // After stop the game thread is gone, so each step() afterwards runs exactly one frame.
        phone.stop();
        for (String table : new String[] {"enemy", "blt", "shot"})
            for (int[] row : phone.table(table)) row[0] = 0;
        phone.iData[69] = 2;
        phone.iData[68] = 1;
        phone.iData[50] = 1;
    }

    /** An enemy of a kind that stands still at (x, y) and never shoots. */
    private int[] place(int slot, int kind, int x, int y, int hp) {
        int[] e = phone.table("enemy")[slot];
        // Zeroing the row first leaves no value from an earlier occupant in any column not set
        // below.
        Arrays.fill(e, 0);
        e[0] = 1;
        e[1] = kind;
        e[3] = 16;
        e[4] = 16;
        e[5] = x;
        e[6] = y;
        e[22] = 255;
        e[29] = hp;
        return e;
    }

    /** A player shot that reaches (x, y) in the next frame. */
    private void shoot(int x, int y) {
        for (int[] row : phone.table("shot")) row[0] = 0;
        int[] s = phone.table("shot")[0];
        s[0] = 1;
        s[1] = x;
        // Starting 5000 below the target with a y speed of -5000 puts the shot on (x, y) after one
        // move.
        s[2] = y + 5000;
        s[3] = 0;
        s[4] = -5000;
        s[5] = 4;
        s[6] = 8;
    }

    /** Enemy bullets, parked unmoving at the top of the field. */
    private void bullets(int n) {
        for (int[] b : phone.table("blt")) b[0] = 0;
        // Zero-speed bullets stay where they are, so their count alone sets the gauge in the
        // frames that follow.
        for (int i = 0; i < n; i++) phone.call("makeBullet", -50000, -60000, 0, 0, 0, false);
    }

    @Test
    public void anglesAndDistance() {
        phone = Phone.start(true);
        // A full turn is 256 steps scaled to ±255, with calcSin(0) at 255: 256 + 128 gives the
        // same -255 as 128, and -64 the same 0 as 192.
        int[][] sin = {{0, 255}, {32, 176}, {64, 0}, {128, -255}, {192, 0}, {-64, 0}, {256 + 128, -255}};
        for (int[] c : sin) assertEquals("calcSin(" + c[0] + ")", c[1], phone.call("calcSin", c[0]));
        int[][] cos = {{0, 0}, {64, -255}, {128, 0}, {192, 255}, {-64, 255}};
        for (int[] c : cos) assertEquals("calcCos(" + c[0] + ")", c[1], phone.call("calcCos", c[0]));
        // Distances round down and never return 0: (2, 3) gives 3 rather than 3.6, (1, 1) gives 1
        // and (0, 0) gives 1.
        int[][] dist = {{3, 4, 5}, {0, 0, 1}, {40, 0, 40}, {-6, 8, 10}, {2, 3, 3}, {1, 1, 1}};
        for (int[] c : dist) assertEquals(c[2], phone.call("getDistance", c[0], c[1]));
    }

    @Test
    public void collisionCountsTouchingEdges() {
        phone = Phone.start(true);
        // Two 20-dot boxes are 7500 units wide each side of their centres: 15000 apart they touch.
        assertEquals(true, phone.call("checkCollision", 0, 0, 20, 20, 15000, 0, 20, 20));
        assertEquals(false, phone.call("checkCollision", 0, 0, 20, 20, 15001, 0, 20, 20));
        assertEquals(true, phone.call("checkCollision", 0, 0, 20, 20, 0, -15000, 20, 20));
        assertEquals(false, phone.call("checkCollision", 0, 0, 20, 20, 0, -15001, 20, 20));
        assertEquals(false, phone.call("checkCollision", 0, 0, 20, 20, -15001, 0, 20, 20));
        // The reach is the two sizes summed times 375: 4 + 0 dots reach exactly the 1500 gap
        // across, and 0 + 16 reach 6000 down, past the 3000 gap.
        assertEquals(true, phone.call("checkCollision", 0, 0, 4, 0, 1500, 3000, 0, 16));
    }

    /** The bullets that one shotBullet call made, as {x, vx, vy, img}. */
    private int[][] fire(int type, boolean homing) {
        for (int[] b : phone.table("blt")) b[0] = 0;
        // Every bullet starts at (0, 0) with speed 1000, so the columns read back show only the
        // pattern.
        phone.call("shotBullet", 0, 0, type, 1000, homing);
        return Arrays.stream(phone.table("blt")).filter(b -> b[0] > 0)
                .map(b -> new int[] {b[2], b[6], b[7], b[9]}).toArray(int[][]::new);
    }

    @Test
    public void shotBulletMakesEachPatternAimsHomingAndStopsAt200() {
        phone = Phone.start(true);
        // Types 0 and 10 make no bullets; type 1 makes one bullet falling straight down at speed
        // 1000.
        assertEquals(0, fire(0, false).length);
        assertEquals(0, fire(10, false).length);
        assertArrayEquals(new int[][] {{0, 0, 1000, 0}}, fire(1, false));
        // Type 2 makes a pair 4000 either side of the origin with image 1; types 3 and 4 fan three
        // and four bullets out symmetrically.
        assertArrayEquals(new int[][] {{-4000, 0, 1000, 1}, {4000, 0, 1000, 1}}, fire(2, true));
        assertArrayEquals(new int[][] {{0, -500, 863, 0}, {0, 0, 1000, 0}, {0, 500, 863, 0}}, fire(3, false));
        assertArrayEquals(new int[][] {{0, -707, 707, 0}, {0, -257, 964, 0}, {0, 257, 964, 0}, {0, 707, 707, 0}},
                fire(4, false));
        int[] counts = {8, 1, 1, 4, 8};
        for (int type = 5; type <= 9; type++) {
            int[][] made = fire(type, false);
            assertEquals("type " + type, counts[type - 5], made.length);
            Set<String> directions = new HashSet<>();
            for (int[] b : made) {
                double speed = Math.hypot(b[1], b[2]);
                // Each speed stays within 960 to 1010, every bullet of a pattern points its own
                // way, and type 6 never climbs.
                assertTrue("type " + type + " speed " + speed, speed > 960 && speed < 1010);
                directions.add(b[1] + "," + b[2]);
                if (type == 6) assertTrue(b[2] >= 0);
            }
            assertEquals(made.length, directions.size());
        }
        phone.iData[39] = 40000;
        phone.iData[40] = 0;
        // Homing aims at the ship: at (40000, 0) the bullet goes right at full speed, at (0,
        // -30000) straight up.
        assertArrayEquals(new int[][] {{0, 1000, 0, 0}}, fire(1, true));
        phone.iData[39] = 0;
        phone.iData[40] = -30000;
        assertArrayEquals(new int[][] {{0, 0, -1000, 0}}, fire(1, true));

        fire(0, false);
        // With 200 live bullets the table is full, so shotBullet adds none and iData[36] does not
        // grow.
        for (int i = 0; i < 200; i++) phone.call("makeBullet", 0, 0, 0, 0, 0, false);
        int total = phone.iData[36];
        phone.call("shotBullet", 0, 0, 1, 1000, false);
        assertEquals(200, phone.used("blt"));
        assertEquals(total, phone.iData[36]);
    }

    @Test
    public void getKeyKeepsOnlyKeysNewSinceTheLastFrame() {
        phone = Phone.start(true);
        phone.stop();
        int up = 4100, shot = 65568;
        phone.iData[15] = up;
        // getKey keeps in iData[16] only bits absent last frame and all held bits in iData[17]: UP
        // held twice reads 0 the second time, and UP plus FIRE then reads FIRE alone.
        phone.call("getKey");
        assertEquals(up, phone.iData[16]);
        phone.call("getKey");
        assertEquals(0, phone.iData[16]);
        phone.iData[15] = up | shot;
        phone.call("getKey");
        assertEquals(shot, phone.iData[16]);
        assertEquals(up | shot, phone.iData[17]);
    }

    @Test
    public void gaugeFollowsBulletsFallsSlowlyAndSetsPowerAndKillPoints() {
        stepping(0);
        bullets(45);
        phone.iData[59] = 10;
        // The gauge jumps straight up to the bullet count, 10 to 45 in one step, but from 50 over
        // 45 bullets it holds.
        phone.step();
        assertEquals(45, phone.iData[59]);
        phone.iData[59] = 50;
        phone.step();
        assertEquals(50, phone.iData[59]);
        bullets(38);
        // Over 38 bullets it falls one a step, 49, 48, 47, then holds 47 on the fourth step; from
        // 12 over 5 bullets it goes 11, 10, 9.
        for (int expected : new int[] {49, 48, 47, 47}) {
            phone.step();
            assertEquals(expected, phone.iData[59]);
        }
        bullets(5);
        phone.iData[59] = 12;
        for (int expected : new int[] {11, 10, 9}) {
            phone.step();
            assertEquals(expected, phone.iData[59]);
        }
        bullets(120);
        phone.step();
        assertEquals(100, phone.iData[59]);

        // Each row is gauge, power in iData[61] and shots made by one frame of firing: under 20
        // gives power 0, 20 gives 1, 40 gives 2 and three shots.
        int[][] power = {{19, 0, 1}, {20, 1, 1}, {40, 2, 3}};
        for (int[] p : power) {
            bullets(p[0]);
            for (int[] s : phone.table("shot")) s[0] = 0;
            phone.iData[59] = p[0];
            phone.iData[43] = 1;
            phone.iData[44] = 0;
            phone.step();
            assertEquals(p[1], phone.iData[61]);
            assertEquals(p[2], phone.used("shot"));
        }

        // Each row is gauge, points for killing a kind 3 enemy and the counter that records it: 50
        // gives 1600 in iData[54], 30 gives 480 in iData[55], 10 gives 80 in iData[56].
        int[][] kills = {{50, 1600, 54}, {30, 480, 55}, {10, 80, 56}};
        for (int[] k : kills) {
            bullets(0);
            place(0, 3, 0, -30000, 1);
            shoot(0, -30000);
            phone.iData[42] = 0;
            phone.iData[59] = k[0];
            int count = phone.iData[k[2]];
            phone.step();
            assertEquals(k[1], phone.iData[42]);
            assertEquals(count + 1, phone.iData[k[2]]);
        }
    }

    @Test
    public void scoreIsCappedAndEachThresholdPassedAddsOneStock() {
        stepping(0);
        place(0, 3, 0, -30000, 100);
        phone.iData[42] = 29990;
        // Each hit on the enemy with 100 hit points adds 10: 29990 reaches 30000 with no new
        // stock, 30010 passes it and adds one, and iData[49] then reads 1.
        shoot(0, -30000);
        phone.step();
        assertEquals(30000, phone.iData[42]);
        assertEquals(2, phone.iData[51]);
        shoot(0, -30000);
        phone.step();
        assertEquals(30010, phone.iData[42]);
        assertEquals(3, phone.iData[51]);
        assertEquals(1, phone.iData[49]);
        // Near the top the score stops at 999999999, and with iData[49] at 3 the hit adds no
        // stock.
        phone.iData[42] = 999999995;
        phone.iData[49] = 3;
        shoot(0, -30000);
        phone.step();
        assertEquals(999999999, phone.iData[42]);
        assertEquals(3, phone.iData[51]);
    }

    @Test
    public void groupEndsWhenItsCountedEnemiesAreGoneWhileKinds12And13Stay() {
        stepping(3);
        // One step spawns group 0 of stage index 3, with iData[68] then 1 while kinds 12 and 13
        // stand beside the kind 5 enemy.
        phone.iData[65] = 0;
        phone.iData[69] = 0;
        phone.iData[68] = 0;
        phone.step();
        assertEquals(1, phone.iData[68]);
        int counted = phone.enemyOfKind(5);
        assertTrue(phone.enemyOfKind(12) >= 0 && phone.enemyOfKind(13) >= 0);
        int[] e = phone.table("enemy")[counted];
        e[29] = 1;
        // Moving the enemy to y = -30000 lets the shot meet it; its death drops iData[68] to 0 and
        // the next step moves iData[65] to group 1, with kinds 12 and 13 still alive.
        e[6] = -30000;
        shoot(e[5], e[6]);
        phone.step();
        assertEquals(0, phone.iData[68]);
        phone.step();
        assertEquals(1, phone.iData[65]);
        assertTrue(phone.enemyOfKind(12) >= 0 && phone.enemyOfKind(13) >= 0);
    }

    @Test
    public void bossMoveAndAttackTablesStartOverAfterTheirLastRow() {
        stepping(0);
        // The hidden command keeps the ship from being hit across the 200 frames stepped.
        phone.iData[53] = 1;
        phone.skipTo(2);
        phone.step();
        phone.step();
        int[] boss = phone.table("enemy")[phone.enemyOfKind(14)];
        int[] vx = new int[200];
        for (int i = 0; i < 200; i++) {
            phone.step();
            vx[i] = boss[13];
        }
        // Rows at move frames 30, 60 and 120, then again from frame 1 of the next round.
        assertEquals(0, vx[28]);
        assertEquals(-500, vx[29]);
        assertEquals(500, vx[59]);
        assertEquals(-500, vx[119]);
        assertEquals(-500, vx[178]);
        assertEquals(500, vx[179]);
        assertEquals(4, phone.used("arm"));

        boss[11] = 9990;
        // With iData[58] at 12 the attack table starts over: one step later it reads 0 and the
        // first arm's column 4 is 3, and twenty steps on it reads 2 with column 4 at 1.
        phone.iData[58] = 12;
        phone.step();
        int[][] arm = phone.table("arm");
        assertEquals(3, arm[0][4]);
        assertEquals(0, phone.iData[58]);
        for (int i = 0; i < 20; i++) phone.step();
        assertEquals(1, arm[0][4]);
        assertEquals(2, phone.iData[58]);
    }

    @Test
    public void recordStoresReadZeroWhenMissingOrGarbled() {
        phone = Phone.start(true);
        // A missing store, a non-number and an empty string all read 0; only "321" parses.
        assertEquals(0, phone.call("getRecordStore", "NONE"));
        Phone.seed("SCORE", "12x");
        assertEquals(0, phone.call("getRecordStore", "SCORE"));
        Phone.seed("SCORE", "");
        assertEquals(0, phone.call("getRecordStore", "SCORE"));
        Phone.seed("SCORE", "321");
        assertEquals(321, phone.call("getRecordStore", "SCORE"));
        phone.call("saveRecordStore", "SCORE", "654");
        assertEquals("654", Phone.record("SCORE"));
    }

    @Test
    public void runBegunPastStage1EndsAtItsClearAndSavesNothingAtGameOver() {
        phone = Phone.start(true);
        phone.iData[30] = 1;
        phone.playStage(1);
        phone.freeze(() -> phone.skipTo(3));
        phone.waitMode(Phone.CLEAR);
        // Clearing a stage in a run begun past stage 1 offers only TITLE, and SOFT1 leaves the
        // clear screen where it is.
        assertArrayEquals(new String[] {null, "TITLE"}, phone.softkeys());
        phone.tap(Phone.SOFT1);
        assertEquals(Phone.CLEAR, phone.iData[20]);
        phone.tap(Phone.SOFT2);
        phone.waitMode(Phone.TITLE);
        phone.playStage(1);
        phone.gameOver(() -> phone.iData[42] = 500);
        // GAME OVER in that run writes neither SCORE nor STAGE.
        assertNull(Phone.record("SCORE"));
        assertNull(Phone.record("STAGE"));
    }
}

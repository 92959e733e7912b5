import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts bullet_h_m in MicroEmulator without a window, as the phone starts it, and reaches into
 * the running game. Each start loads the MIDlet through a new MicroEmulator class loader, so
 * MyGame's static state is fresh. Record stores are files under user.home, kept between starts
 * until wiped.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, POUND = 35;
    static final int TITLE = 9, SELECT = 11, STAGE = 20, CLEAR = 22, GAME_OVER = 24, ENDING = 26, PAUSE = 28;

    final MIDlet midlet;
    final Object game;
    final Class<?> gameClass;
    final int[] iData;

    private Phone(MIDlet midlet, Object game) {
        this.midlet = midlet;
        this.game = game;
        gameClass = game.getClass();
        iData = (int[]) get("iData");
    }

    /** Starts the MIDlet and waits for the title screen. */
    static Phone start(boolean wipeRecords) {
        if (wipeRecords) delete(new File(System.getProperty("user.home"), ".microemulator"));
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "206", "208",
            "--appclasspath", "target/classes", "bullet_h_m"});
        MIDlet[] midlet = new MIDlet[1];
        Object[] game = new Object[1];
        waitFor("the MIDlet to start", () -> {
            midlet[0] = MIDletBridge.getCurrentMIDlet();
            if (midlet[0] == null || midlet[0] == before) return false;
            try {
                game[0] = midlet[0].getClass().getField("GAME").get(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return game[0] != null;
        });
        Phone phone = new Phone(midlet[0], game[0]);
        phone.waitMode(TITLE);
        return phone;
    }

    /** Ends the game loop, waits for its thread to finish, and stops its music. */
    void stop() {
        iData[0] = 1;
        waitFor("the game thread to end", () -> gameThreads() == 0);
        call("stopSound");
    }

    /** Threads running MyGame.run, the game loop. */
    static int gameThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("MyGame") && e.getMethodName().equals("run")) n++;
        return n;
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitMode(int mode) {
        try {
            waitFor("mode " + mode, () -> iData[19] == mode && iData[20] == mode);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", in mode " + iData[19]);
        }
    }

    /** Waits for the given number of frames to have passed in a stage (iData[62] counts them). */
    void frames(int n) {
        int end = iData[62] + n;
        waitFor(n + " frames", () -> iData[62] >= end);
    }

    /** Runs one frame on the test's thread, as run() does, once the game thread is stopped. */
    void step() {
        call("execMain");
        call("dispMain");
    }

    /** Presses a key once a screen that takes keys is shown: the modes that set one up ignore them. */
    void press(int key) {
        waitFor("a screen that takes keys", () -> iData[19] == iData[20]
                && Arrays.asList(TITLE, SELECT, STAGE, CLEAR, GAME_OVER, ENDING, PAUSE).contains(iData[19]));
        call("keyPressed", key);
    }

    void release(int key) {
        call("keyReleased", key);
    }

    /** Presses and releases a key; in a stage it is held until the game has seen it. */
    void tap(int key) {
        int bit = key == UP ? 4100 : key == DOWN ? 33024 : key == LEFT ? 8208 : key == RIGHT ? 16448
                : key == FIRE ? 65568 : key == POUND ? 2049 : 0;
        press(key);
        if (iData[19] == STAGE && bit != 0) waitFor("key " + key + " to be read", () -> (iData[17] & bit) != 0);
        release(key);
    }

    /** Pauses the stage, so that its state can be set up without racing the game thread. */
    void freeze(Runnable setUp) {
        tap(SOFT1);
        waitMode(PAUSE);
        setUp.run();
        tap(SOFT1);
        // Past the pause (27 sets it up): the stage again, or what the set-up led it to.
        waitFor("the stage to go on", () -> iData[19] >= STAGE && iData[19] < PAUSE - 1);
    }

    /** From the title: opens stage select, moves right to the stage index, and starts it. */
    void playStage(int index) {
        tap(FIRE);
        waitMode(SELECT);
        for (int i = 0; i < index; i++) tap(RIGHT);
        assertTrue(iData[31] == index);
        tap(SOFT1);
        waitMode(STAGE);
    }

    /** Ends the current group at once; the stage goes on with the given group, or is cleared. */
    void skipTo(int group) {
        for (int[] e : table("enemy")) e[0] = 0;
        iData[68] = 0;
        iData[69] = 2;
        iData[65] = group - 1;
    }

    /** Makes the ship hittable and puts an enemy bullet on it, moving down and away after it hits. */
    void shootShip() {
        iData[50] = 1;
        call("makeBullet", iData[39], iData[40], 0, 3000, 0, false);
    }

    /** Sets the stage up, then loses the last ship in it and waits for GAME OVER. */
    void gameOver(Runnable setUp) {
        freeze(() -> {
            setUp.run();
            iData[51] = 0;
            shootShip();
        });
        waitMode(GAME_OVER);
    }

    /** The first live enemy of a kind, or -1. */
    int enemyOfKind(int kind) {
        int[][] enemy = table("enemy");
        for (int i = 0; i < enemy.length; i++) if (enemy[i][0] > 0 && enemy[i][1] == kind) return i;
        return -1;
    }

    /** Slots in use in one of the game's tables (shot, blt, enemy, arm): those whose column 0 is not 0. */
    int used(String name) {
        int n = 0;
        for (int[] row : table(name)) if (row[0] != 0) n++;
        return n;
    }

    int kills() {
        return iData[54] + iData[55] + iData[56];
    }

    Player player() {
        return (Player) get("curPlayer");
    }

    String[] softkeys() {
        return new String[] {(String) get("cmd_text1"), (String) get("cmd_text2")};
    }

    int[][] table(String name) {
        return (int[][]) get(name);
    }

    Object get(String name) {
        try {
            return field(name).get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(String name) throws NoSuchFieldException {
        Field f = gameClass.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object call(String name, Object... args) {
        for (Class<?> c = gameClass; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(game, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
        throw new AssertionError("no method " + name);
    }

    /** Reads record 1 of a record store with the phone's own API; null when there is none. */
    static String record(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                return new String(rs.getRecord(1));
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** Writes record 1 of a record store with the phone's own API, for the next start to read. */
    static void seed(String name, String value) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] b = value.getBytes();
            if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
            else rs.setRecord(1, b, 0, b.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}

/*
 * Checks the game's rules on level 1 while it is paused in state 0: the high-score list, saving
 * and reloading state, tile decoding, leaving out collectibles for a saved part, an enemy's scan
 * near the map's top, and falling and pushed blocks. Play starts once for the class. Before each
 * test the night and save flags are cleared and the level's tiles reloaded, so every test starts
 * from the same map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, checked on level 1 with the game paused while they run. */
public class RulesTest extends GameHarness {
    /**
     * Static because JUnit makes a new instance for each test, and play() must run only once.
     */
    private static boolean playing;

    @Before
    public void pausedInLevelOne() throws Exception {
        if (!playing) {
            play();
            playing = true;
        }
        set("state", (byte) 0);
        set("darkMode", false);
        set("daySaved", false);
        // Waits for one frame in the paused state before the tiles are reloaded.
        frames(1);
        call("GameCanvas", "loadLevelTiles");
    }

    @Test
    public void highScoresKeepTheFiveBestInOrder() throws Exception {
        // Six scores go into five places, so the lowest, 10, drops out and the rest come back
        // highest first.
        for (int score : new int[] {30, 10, 50, 20, 40, 60}) {
            call("SaveData", "insertScore", score);
        }
        assertArrayEquals(new int[] {60, 50, 40, 30, 20}, (int[]) call("SaveData", "readHighScores"));
    }

    @Test
    public void savedStateGivesBackTheSameEnemiesAndTiles() throws Exception {
        // The fields of each enemy that a save and load must bring back unchanged.
        String[] kept = {"startX", "startY", "range", "maxHits", "type", "layer", "difficulty"};
        int[][] before = new int[4][kept.length];
        for (int k = 0; k < 4; k++) {
            for (int f = 0; f < kept.length; f++) {
                before[k][f] = enemyNum(k, kept[f]);
            }
        }
        // Enemy 2 is killed and tile (22, 11) is cleared, so the save holds both a changed enemy
        // and a changed tile.
        for (int k = 0; k < 3; k++) {
            hitEnemy(2);
        }
        setTile(22, 11, 1, 0);
        call("GameCanvas", "saveState");

        call("SaveData", "loadStage");
        for (int k = 0; k < 4; k++) {
            for (int f = 0; f < kept.length; f++) {
                assertEquals("enemy " + k + " " + kept[f], before[k][f], enemyNum(k, kept[f]));
            }
        }
        assertEquals("a dead enemy stays down", 0, enemyNum(2, "active"));
        assertEquals(1, enemyNum(3, "active"));

        set("tileMap", new byte[4992]);
        call("GameCanvas", "loadLevelTiles");
        assertEquals(0, tile(22, 11, 1));
        assertEquals(88, tile(22, 13, 1));
        assertEquals(86, tile(20, 20, 1));
        assertEquals(80, tile(23, 30, 1));
    }

    @Test
    public void tileCellsEndAtTheHighBit() throws Exception {
        // The expected column fills only rows 19 to 25, the bottom seven of the 26 rows.
        call("GameCanvas", "loadTiles", new byte[] {0, 0}, new byte[] {57, 7});
        int[] column0 = new int[26];
        for (int row = 0; row < 26; row++) {
            column0[row] = tile(row, 0, 0);
        }
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 6, 11, 16, 13, 15, 17}, column0);
        assertEquals("column 57 onward is column 0 again", 13, tile(23, 57, 0));
        assertEquals(14, tile(23, 1, 0));

        set("darkMode", true);
        call("GameCanvas", "loadTiles", new byte[] {57, 59}, new byte[] {2, 4});
        assertEquals("night values less 24", 4, tile(22, 0, 0));
        assertEquals(1, tile(18, 1, 0));
        assertEquals(0, tile(18, 0, 0));
        assertEquals(7, tile(25, 5, 0));
    }

    @Test
    public void savedPartLeavesOutItsCollectibles() throws Exception {
        set("tileMap", new byte[4992]);
        set("daySaved", true);
        // With daySaved set, loading the objects layer leaves the collectible cells (22, 11), (22,
        // 41) and (22, 29) empty, while fixed objects still load. Clearing the flag brings the
        // collectibles back.
        call("GameCanvas", "loadMap", "/allObjects.cf", 0);
        assertEquals(0, tile(22, 11, 1));
        assertEquals(0, tile(22, 41, 1));
        assertEquals(0, tile(22, 29, 1));
        assertEquals(86, tile(20, 20, 1));
        assertEquals(82, tile(21, 50, 1));
        assertEquals(97, tile(21, 34, 1));

        set("daySaved", false);
        call("GameCanvas", "loadMap", "/allObjects.cf", 0);
        assertEquals(88, tile(22, 11, 1));
        assertEquals(125, tile(22, 41, 1));
        assertEquals(87, tile(22, 29, 1));
    }

    @Test
    public void enemyBesideAWallUpToTheTopRowScansOnlyItsRows() throws Exception {
        // Fills the column to the right of enemy 0 with tile 94, from row 0 down to the enemy's
        // row, on the current layer. The test passes if detectPlayer returns without throwing.
        for (int row = 0; row <= enemyNum(0, "tileY"); row++) {
            setTile(row, enemyNum(0, "tileX") + 1, num("layer"), 94);
        }
        invoke(enemy(0).getClass(), enemy(0), "detectPlayer", (byte) 1);
    }

    @Test
    public void blocksFallAndArePushed() throws Exception {
        set("state", (byte) 3);
        placeHero(9);
        // A block set at row 14 over column 12 must fall to row 22, the street, and leave row 14
        // empty.
        setTile(14, 12, 1, 94);
        waitFor("the block on the street", () -> tile(22, 12, 1) == 94);
        assertEquals(0, tile(14, 12, 1));

        placeHero(27);
        // Walking right from column 27 pushes the block in column 29 one column on, to column 30.
        holdUntil(RIGHT, "the block pushed", () -> tile(22, 30, 1) == 87);
        assertEquals(0, tile(22, 29, 1));
    }
}

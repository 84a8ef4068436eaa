/*
 * Checks the hero's attack in level 1. Fire breaks a block and uncovers a coin. Then the hero is
 * placed beside the first enemy and fires again and again until its hits run out, and each kill
 * must add 50 to the total score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest extends GameHarness {
    @Test
    public void blocksBreakAndEnemiesDie() throws Exception {
        play();
        placeHero(35);
        tap(FIRE);
        waitFor("the block broken", () -> tile(22, 36, 1) == 0);
        placeHero(40);
        tap(FIRE);
        waitFor("the coin under the block", () -> tile(22, 41, 1) == 88);

        // At most 15 attacks. Each one aims at the enemy's current tile column, posX / 16, because
        // the enemy moves between tries.
        for (int k = 0; k < 15 && enemyNum(0, "hits") > 0; k++) {
            placeHero(enemyNum(0, "posX") / 16);
            tap(FIRE);
            frames(8);
        }
        assertTrue(enemyNum(0, "hits") <= 0);
        assertTrue(num("kills") > 0);
        assertEquals(50 * num("kills"), num("totalScore"));
        waitFor("the enemy gone", () -> enemyNum(0, "active") == 0);
    }
}

/*
 * With the weapon unlocked and the hero three columns left of the first enemy, one fire starts
 * aiming and a second one throws. The throw kills the enemy and leaves its hits at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeaponTest extends GameHarness {
    @Test
    public void thrownAtAnEnemy() throws Exception {
        play();
        set("weaponUnlocked", true);
        placeHero(enemyNum(0, "posX") / 16 - 3);
        tap(FIRE);
        assertTrue("aiming", is("aiming"));
        tap(FIRE);
        waitFor("the throw", () -> is("projectileActive"));
        waitFor("the enemy down", () -> num("kills") == 1);
        assertEquals(0, enemyNum(0, "hits"));
    }
}

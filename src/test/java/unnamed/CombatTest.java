/*
 * Each test connects the fake Server, logs on as Hero and enters the world, then drives the phone
 * by keys. Key 0 focuses a monster, and FIRE sends an attack packet carrying the target's id,
 * walking first if the target is out of reach. The Server's state and hp packets update actors,
 * and the hero's death brings up a death page whose revive entry answers the server. The server is
 * closed in finally, so a failed check still frees the link for the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12, combat: choosing a target and attacking it, damage, the hero's death page and revival. */
@RunWith(Phone.class)
public class CombatTest {
    /**
     * FIRE is a game action, so it is mapped through the canvas to the key code that Phone.key
     * presses.
     */
    private static final int FIRE = Phone.canvas().getKeyCode(Canvas.FIRE);

    @Test
    public void attackDamagesTheTargetAndTheHerosDeathPageRevivesHim() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            // Monster 20 at cell 6,5 stands beside the hero, who starts at 5,5 (see the walk
            // test), so the attack needs no walk.
            Unit slime = s.monster(20, 6, 5);
            Phone.key(Canvas.KEY_NUM0);   // the next target on the screen
            assertSame(slime, ActorManager.focus);
            Phone.key(FIRE);
            assertEquals(20, s.expect(0x05000000).readLong());
            // The id, then the new hp 18; the third value goes with the hp in Server.hp.
            s.hp(20, 18, 30);   // the server's answer: its hp
            assertEquals(18, slime.hp);

            // State 1 is death; the same code kills the monster in
            // aDeadTargetIsDroppedAndNotAttacked.
            s.state(Server.HERO, 1);   // the hero dies
            Form2 death = Phone.canvas().getActiveScreen();
            assertEquals("death", death.name);
            // The third child of the death page is its revive entry, as the next check proves.
            death.setFocus(death.children[2]);
            assertEquals("Revive here", death.focusedItem.caption);
            Phone.key(FIRE);
            // Byte 0 chooses reviving in place.
            assertEquals(0, s.expect(0x06000019).readByte());
            s.state(Server.HERO, 0);
            DataReader p = Server.packet(0x03001003);   // the hero's hp
            p.writeInt(50);
            p.writeInt(100);
            s.send(p);
            Hero hero = PacketHandler.getHero();
            // State 0 is alive again, and the hp is the first int of 0x03001003, so 50 of 100.
            assertEquals("0, 50", ((Actor) hero).state + ", " + hero.hp);
            assertNull(Phone.canvas().getActiveScreen());
        } finally {
            s.close();
        }
    }

    @Test
    public void aTargetOutOfReachIsWalkedToBeforeTheAttack() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            s.monster(20, 8, 8);   // 72 pixels off; the hero reaches 40
            Phone.key(Canvas.KEY_NUM0);
            Phone.key(FIRE);
            s.expect(0x05000000);
            Hero hero = PacketHandler.getHero();
            // Any cell but the starting 5,5 proves the hero moved.
            assertFalse("the hero walked before the attack", "5,5".equals(hero.cellX + "," + hero.cellY));
        } finally {
            s.close();
        }
    }

    @Test
    public void aDeadTargetIsDroppedAndNotAttacked() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            s.monster(20, 6, 5);
            Phone.key(Canvas.KEY_NUM0);
            s.state(20, 1);
            // Once its target dies, the focus falls back to the hero.
            assertSame(PacketHandler.getHero(), ActorManager.focus);
            Phone.key(FIRE);
            assertNull(s.poll(0x05000000, 30));
        } finally {
            s.close();
        }
    }
}

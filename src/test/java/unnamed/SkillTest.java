package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 11, skills: learning one (the skill list, /xml/skills.xml), putting it on a key (/xml/skillKey.xml), casting,
 * cooldowns, the default skill.
 */
@RunWith(Phone.class)
public class SkillTest {
    /**
     * Key codes differ from device to device, so FIRE's code is taken from the canvas once, when
     * the class loads.
     */
    private static final int FIRE = Phone.canvas().getKeyCode(Canvas.FIRE);

    // a skill learned (0x07001006): kind (0 cast), key, name, bar, target, skill table row (23: no wait after a cast, and
    // an effect >= 0, so a cast starts the cooldown), needs a target, always on, charge ms, range, icon, level (the power
    // it takes), cooldown s, speed, flags, description
    private static void learn(Server s, int kind, String key, int power) throws Exception {
        // Row 23 with no charge time gives a plain cast that starts the cooldown.
        learn(s, kind, key, power, 23, 0);
    }

    // ... with another row of the skill table, and a charge time
    private static void learn(Server s, int kind, String key, int power, int row, int chargeMs) throws Exception {
        DataReader p = Server.packet(0x07001006);
        p.writeByte(kind);
        p.writeString(key);
        p.writeString(key.toUpperCase());
        // The bar is 1, the target 0, then the skill table row.
        p.writeByte(1);
        p.writeByte(0);
        p.writeByte(row);
        p.writeByte(0);
        p.writeBoolean(false);
        p.writeShort(chargeMs);
        p.writeByte(80);
        p.writeShort(5);
        // The level byte is the power a cast takes; the hero has 50, so 60 is refused.
        p.writeByte(power);
        // The cooldown is 30 s, which is longer than any test runs, so a skill cast once stays
        // cooling.
        p.writeShort(30);
        p.writeShort(0);
        p.writeByte(0);
        p.writeString("A skill.");
        s.send(p);
    }

    // the skill put on the first key on the shortcut page (the main menu's Shortcuts), as its steps run: the key's cell,
    // the skill chosen, put on the cell, saved
    private static void onFirstKey(String key) {
        onKey(0, key);
    }

    // ... or on another key's cell
    private static void onKey(int cell, String key) {
        GameCanvas c = Phone.canvas();
        c.handleOption("g:keyset");
        Form2 f = c.getActiveScreen();
        f.setFocus(f.findByName(cell + ":a"));
        // This mirrors the value the skills list gives the skill: its key, icon 5 as learn sent
        // it, and the upper-case name.
        c.handleOption("g:setInfo:0:" + key + ":5:" + key.toUpperCase());
        c.handleOption("g:keyPut");
        f.getCommandRunner().runCommand("save()");
        // Save has to close the shortcut page, so the key presses after it reach the scene.
        assertNull(c.getActiveScreen());
    }

    @After
    public void forgetKeys() {   // the hero's keys and default skill, kept in the record store
        // Records outlast a test, so without this, a key set in one test would still cast on
        // KEY_NUM1 in the next.
        GameUtil.deleteRecord(Long.toString(Server.HERO));
        // The "i" record holds the default skill's name (see
        // onlyACastSkillCanBeTheDefaultAndItIsKept).
        GameUtil.deleteRecord(Server.HERO + "i");
    }

    @Test
    public void aSkillLearnedIsListedAndCastFromItsKeyStartsItsCooldown() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            learn(s, 0, "bolt", 10);
            Phone.canvas().handleOption("g:skills");   // the main menu's Skills
            Form2 list = Phone.canvas().getActiveScreen();
            assertEquals("skills", list.name);
            // The value carries the key, icon 5 and the name exactly as learn sent them.
            assertEquals("0:0:bolt:5:BOLT", ((UiItem) list.findByName("sk:0")).value);
            Phone.key(-7);   // back
            onFirstKey("bolt");
            Phone.key(Canvas.KEY_NUM1);
            DataReader p = s.expect(0x07000004);
            assertEquals("bolt " + Server.HERO, p.readString() + " " + p.readLong());   // on the focus, the hero
            p = s.expect(0x07000001);
            assertEquals("bolt " + Server.HERO, p.readString() + " " + p.readLong());
            Phone.key(Canvas.KEY_NUM1);
            // A second press inside the 30 s cooldown sends no new cast.
            assertNull(s.poll(0x07000004, 30));
        } finally {
            s.close();
        }
    }

    @Test
    public void aCastWithoutThePowerItTakesIsRefused() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            learn(s, 0, "nova", 60);   // the hero has 50 of his power
            onFirstKey("nova");
            Phone.key(Canvas.KEY_NUM1);
            assertEquals(GameUtil.strings[59], GameCanvas.bannerMessage);   // not enough rage, a career 1 hero's power
            assertNull(s.poll(0x07000004, 30));
        } finally {
            s.close();
        }
    }

    @Test
    public void onlyACastSkillCanBeTheDefaultAndItIsKept() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            // Kind 1 is not a cast, so it is refused as the default. The rows sk:0 and sk:1 follow
            // the order of learning.
            learn(s, 1, "aura", 0);
            learn(s, 0, "bolt", 0);
            s.send(Server.packet(0x01001040));   // the server clears the hero's kept records: the default is saved anew
            String[] said = new String[2];
            for (int i = 0; i < 2; i++) {
                Phone.canvas().handleOption("g:skills");
                Form2 list = Phone.canvas().getActiveScreen();
                list.setFocus(list.findByName("sk:" + i));
                Phone.key(FIRE);   // its menu, then Set as default
                Phone.key(FIRE);
                said[i] = GameCanvas.bannerMessage + ", " + PacketHandler.getHero().defaultSkillName;
                Phone.key(-7);
            }
            // aura is refused with strings[91], and no default is set.
            assertEquals(GameUtil.strings[91] + ", null", said[0]);
            // bolt is taken with strings[90] and becomes the default.
            assertEquals(GameUtil.strings[90] + ", bolt", said[1]);
            // The default is kept as the name's UTF-8 bytes under the hero's "i" record.
            assertEquals("bolt", new String(GameUtil.loadRecord(Server.HERO + "i"), "UTF-8"));
        } finally {
            s.close();
        }
    }

    @Test
    public void theServersWordOnACooldownHoldsOnlyThatSkillsKeys() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            learn(s, 0, "bolt", 0);
            learn(s, 0, "nova", 0);
            // Cells 0 and 1 are the keys 1 and 2 pressed below.
            onKey(0, "bolt");
            onKey(1, "nova");
            Phone.key(Canvas.KEY_NUM1);
            // Waiting for bolt's cast puts the cooldown word after it, as in play.
            s.expect(0x07000001);
            DataReader p = Server.packet(0x0700100E);   // the server's word on bolt's cooldown, as after each cast
            p.writeString("bolt");
            s.send(p);
            Phone.key(Canvas.KEY_NUM2);
            // nova's key still casts while bolt is held.
            assertEquals("nova", s.expect(0x07000004).readString());
        } finally {
            s.close();
        }
    }

    @Test
    public void anAreaEffectOfASkillCastOnTheHeroReachesTheMonstersAround() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            s.monster(20, 6, 5);
            learn(s, 0, "ring", 0, 30, 0);   // row 30: an area effect (21) on the monsters around
            onFirstKey("ring");
            Phone.key(Canvas.KEY_NUM1);
            assertEquals("ring", s.expect(0x07000001).readString());
            assertNull(s.poll(0x07000001, 30));   // cast once, its effect shown on the slime by the hero
        } finally {
            s.close();
        }
    }

    @Test
    public void aDefaultSkillsCastBrokenByAStepIsNamed() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            learn(s, 0, "bolt", 0, 3, 1);   // row 3: a cast that lasts; charged for 1 ms first
            // The first learned skill is made the default without the skills page.
            Phone.canvas().handleOption("g:setDefault:0");
            s.monster(20, 6, 5);
            // Key 0 picks the next one on the screen, the monster, as the target.
            Phone.key(Canvas.KEY_NUM0);
            Phone.key(FIRE);   // the default skill on the target
            s.expect(0x07000001);
            Phone.key(Phone.canvas().getKeyCode(Canvas.RIGHT));   // the first key, the one chosen, holds a potion
            // The cast that the step breaks is named by the default skill's key.
            assertEquals("bolt", s.expect(0x0700000A).readString());
        } finally {
            s.close();
        }
    }

    @Test
    public void anEffectsStepIsMeasuredByTheRoundedSquareRoot() {   // Formation: 40 units along dx, dy over the root
        // The root is rounded, not cut: the root of 13 is about 3.61 and gives 4, where cutting
        // would give 3. A step of dx 3, dy 2 is therefore divided by 4.
        assertEquals("2 10 4", GameUtil.isqrt(4) + " " + GameUtil.isqrt(100) + " " + GameUtil.isqrt(13));
    }
}

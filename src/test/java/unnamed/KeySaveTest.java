/*
 * Sets a value on an item of the key screen and of the skill key screen, then runs save(). The
 * first must reach the canvas's key table and the stored record, and the second the hero's slot
 * table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The settings screens join their items with + and save them (keyChange, export). */
@RunWith(Phone.class)
public class KeySaveTest {
    @Test
    public void keyAndSkillKeyScreensSaveTheirLists() {
        GameCanvas c = Phone.canvas();
        c.handleOption("g:setK");
        Form2 keys = c.findScreen("keySet");
        ((UiItem) keys.findByName("3a")).value = "5";
        keys.getCommandRunner().runCommand("save()");
        assertEquals(Phone.log.toString(), 5, c.keyBindings[3]);
        assertEquals(5, GameUtil.loadRecord(GameCanvas.keyRecordName)[3]);

        // The skill key screen saves into this hero, so the test sets one in slot 1 first.
        PacketHandler.setSlot(new Hero(), (byte) 1);
        c.handleOption("g:keyset3:0:0:0:0");
        Form2 ssk = c.findScreen("ssk");
        ((UiItem) ssk.findByName("23:a")).value = "0:7:12:0";
        ssk.getCommandRunner().runCommand("save()");
        assertEquals("0:7:12:0", PacketHandler.getHero().slotTable[2][7]);
        // A slot the screen did not set keeps its empty value.
        assertEquals("-1:-1:-1:-1", PacketHandler.getHero().slotTable[0][0]);
    }
}

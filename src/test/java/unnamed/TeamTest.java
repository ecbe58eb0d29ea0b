package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 13, the team: the join packet fills the team list (teamList.xml), leaving empties it; members on the map. */
@RunWith(Phone.class)
public class TeamTest {
    // the captions of a screen's items, in order, the rows of its tables in brackets
    static String captions(GroupNode g) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < g.childCount; i++) {
            MarkupNode n = g.children[i];
            // An item with no caption adds nothing, so a group of only such items shows as "[]".
            b.append(n instanceof GroupNode ? "[" + captions((GroupNode) n) + "]" : n.caption != null ? n.caption + ";" : "");
        }
        return b.toString();
    }

    static UiItem button(GroupNode g, String caption) {
        for (int i = 0; i < g.childCount; i++) {
            MarkupNode n = g.children[i];
            // The search goes depth first, and the first item with the caption wins. A match that
            // is not a UiItem fails the cast.
            MarkupNode found = n instanceof GroupNode ? button((GroupNode) n, caption) : caption.equals(n.caption) ? n : null;
            if (found != null) {
                return (UiItem) found;
            }
        }
        return null;
    }

    // the join packet (0x0A001001): the id, and for a member who is not on the hero's map its name and figures
    private static DataReader member(long id, String name) {
        DataReader p = Server.packet(0x0A001001);
        p.writeLong(id);
        // With no name, only the id is sent, for a member whose name and figures are already known
        // from the map.
        if (name != null) {
            p.writeString(name);
            p.writeBoolean(true);
            p.writeInt(80);
            p.writeInt(100);
            p.writeInt(30);
            p.writeInt(50);
            // The level shows as "3 lv".
            p.writeShort(3);
            p.writeString("0:0:00:");
            p.writeByte(1);
            // The map name is the row's second caption.
            p.writeString("Blue Hill");
        }
        return p;
    }

    private static String teamList(GameCanvas c) {
        c.handleOption("g:team");   // the main menu's Team
        Phone.frame();
        return c.getActiveScreen().name + ": " + captions(c.getActiveScreen());
    }

    @Test
    public void joinFillsTheTeamListAndLeaveEmptiesIt() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            GameCanvas c = Phone.canvas();
            s.send(member(8, "Bob"));
            assertEquals("team: Loot: Free for all;[[[][Bob Mage 3 lv ;Blue Hill;]]][[[Follow;][Leave;][Close;]]]", teamList(c));

            button(c.getActiveScreen(), "Leave").fire();
            s.expect(0x0A000002);
            // Leave closes the list at once, before the server answers.
            assertNull("the list is closed", c.getActiveScreen());
            s.send(Server.packet(0x0A001003));   // the server's answer to the one who left
            teamList(c);
            // With no team, the page's first item is strings[165] in place of the loot line.
            assertEquals(GameUtil.strings[165], c.getActiveScreen().children[0].caption);
        } finally {
            s.close();
        }
    }

    @Test
    public void playerOnTheMapJoinsByIdTheHeroIsNotListedAndJoinsAndTheLootModeRefreshTheList() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            GameCanvas c = Phone.canvas();
            s.player(9, "Cid", 6, 5);   // another player appears
            // The hero's own id adds no row.
            s.send(member(Server.HERO, null));   // the hero itself: not a member of its own team
            // Cid joins by id alone; his name and "Warrior 1" come from the player on the map.
            s.send(member(9, null));
            DataReader p = Server.packet(0x0A001007);   // the member's map
            p.writeLong(9);
            p.writeByte(0);
            p.writeString("Green Town");
            s.send(p);
            assertEquals("team: Loot: Free for all;[[[][Cid Warrior 1 lv ;Green Town;]]][[[Follow;][Leave;][Close;]]]", teamList(c));

            s.send(member(8, "Bob"));   // a join while the list is open shows in it
            assertEquals("team: Loot: Free for all;[[[][Cid Warrior 1 lv ;Green Town;]][[][Bob Mage 3 lv ;Blue Hill;]]][[[Follow;][Leave;][Close;]]]",
                    c.getActiveScreen().name + ": " + captions(c.getActiveScreen()));
            p = Server.packet(0x0A001008);   // the loot mode, while the list is open
            p.writeByte(1);
            s.send(p);
            // Loot mode 1 shows as "Take turns". Mode 0, the default, shows as "Free for all".
            assertEquals("Loot: Take turns", c.getActiveScreen().children[0].caption);
            button(c.getActiveScreen(), "Close").fire();   // a list made anew still closes
            Phone.frame();
            assertNull(c.getActiveScreen());
            p = Server.packet(0x0A001008);   // as it was: the mode outlasts the link
            p.writeByte(0);
            s.send(p);
            // The team is emptied too, so no member carries into another test.
            s.send(Server.packet(0x0A001003));
        } finally {
            s.close();
        }
    }
}

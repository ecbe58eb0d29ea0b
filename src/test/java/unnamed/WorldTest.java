package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class WorldTest {
    @Test
    public void enters() throws Exception {
        Server s = Server.connect();
        try {
            s.roleList("Hero");
            s.enter();
            assertEquals("5,5", PacketHandler.getWorldState().cellX + "," + PacketHandler.getWorldState().cellY);
            assertEquals("Hero", ((Actor) PacketHandler.getWorldState()).userName);
        } finally {
            s.close();
        }
    }
}

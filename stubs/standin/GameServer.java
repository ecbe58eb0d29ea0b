// Stands in for the game server behind SocketClient (socket://HOST:PORT from the passport's server list), on
// 127.0.0.1. Frames both ways: short N, then N scrambled bytes (checksum first), rolling keys from 6387475, as
// SocketClient.encrypt/decrypt do; server packets carry a flag byte first (0 = plain). Packets are DataReader
// packets (int type, then fields) laid out as PacketHandler and the actor classes read them. It answers each
// request from what it carries and keeps roles, places, bags, tasks and teams while it runs; every connected
// client is a player the others on its map see. NPCs stand, monsters wander, fight back and come back.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer implements Runnable {
    static final int KEY0 = 6387475;
    static final int TILE_W = 48, TILE_H = 24;
    static final String CAMP_LIGHT = "Light", CAMP_SHADOW = "Shadow";   // GameUtil.strings[128], [127]
    static final String[] CAREERS = {"Warrior", "Mage", "Archer", "Priest"};
    static final String LOOK = "0:0:00:";   // model 0 (the sprite tables ship types 0, 2, 4..9)

    static final Object LOCK = new Object();   // guards everything below
    static final Map<String, List<Role>> roles = new HashMap<String, List<Role>>();   // by account
    static final Map<String, MapInfo> maps = new HashMap<String, MapInfo>();
    static final List<Session> sessions = new ArrayList<Session>();
    static final Random random = new Random();
    static long nextId = 1000;

    static {
        MapInfo a = new MapInfo("m1", "Green Town", 40, 40);   // the hero starts at 20,20
        a.door("Old Forest", 25, 20, "m2", 10, 20);
        a.mob("Elder", 18, 18, 0, 10);
        a.mob("Smith", 17, 22, 0, 10);
        a.mob("Slime", 23, 17, 1, 1);
        a.mob("Slime", 24, 24, 1, 1);
        MapInfo b = new MapInfo("m2", "Old Forest", 40, 40);
        b.door("Green Town", 8, 20, "m1", 23, 20);
        b.mob("Hunter", 12, 18, 0, 10);
        b.mob("Wolf", 16, 14, 1, 3);
        b.mob("Wolf", 18, 24, 1, 3);
        b.mob("Wolf", 22, 20, 1, 4);
        maps.put(a.id, a);
        maps.put(b.id, b);
    }

    private final ServerSocket server;

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        System.out.println("game stand-in: tcp on 127.0.0.1:" + port);
    }

    public void start() {
        Thread t = new Thread(this, "game stand-in");
        t.setDaemon(true);
        t.start();
        Thread w = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Thread.sleep(1500);
                        synchronized (LOCK) {
                            tick();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "game stand-in world");
        w.setDaemon(true);
        w.start();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(new Session(s), "game session " + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() throws IOException {
        server.close();
    }

    static long newId() {
        return ++nextId;
    }

    // scrambling of SocketClient.encryptByte / decryptByte, key byte b from the frame key
    static byte keyByte(int key) {
        return (byte) (0xFF & ~(key % 256));
    }

    static int scramble(int x, byte b) {
        return ((255 - ((x + b) & 255)) ^ (b << 1)) & 255;
    }

    static int unscramble(int y, byte b) {
        return (255 - ((y ^ (b << 1)) & 255) - b) & 255;
    }

    // a cell's place in map pixels (MapState.toPixelX/Y with the 48 x 24 tiles sent in 0x0200100A), and back
    static int px(int col, int row, int rows) {
        return (TILE_W * (col - row) >> 1) + (TILE_W * rows >> 1);
    }

    static int py(int col, int row) {
        return (TILE_H * (col + row) >> 1) + (TILE_H >> 1);
    }

    static int cellCol(int x, int y, int rows) {
        int d = (x - (TILE_W * rows >> 1)) * 2 / TILE_W, s = (y - (TILE_H >> 1)) * 2 / TILE_H;
        return (s + d) / 2;
    }

    static int cellRow(int x, int y, int rows) {
        int d = (x - (TILE_W * rows >> 1)) * 2 / TILE_W, s = (y - (TILE_H >> 1)) * 2 / TILE_H;
        return (s - d) / 2;
    }

    // every 1.5 s: monsters wander or hit back, dead ones come back
    static void tick() throws IOException {
        long now = System.currentTimeMillis();
        for (MapInfo m : maps.values()) {
            for (Mob mob : m.mobs) {
                if (mob.type != 1) {
                    continue;
                }
                if (mob.hp <= 0) {
                    if (now >= mob.respawnAt) {
                        mob.hp = mob.maxHp;
                        mob.col = mob.homeCol;
                        mob.row = mob.homeRow;
                        for (Session s : onMap(m.id, null)) {
                            s.appear(mob);
                        }
                    }
                    continue;
                }
                Session foe = mob.target;
                if (foe != null && (foe.role == null || !m.id.equals(foe.role.mapId) || foe.role.hp <= 0 || !sessions.contains(foe))) {
                    mob.target = foe = null;
                }
                if (foe != null) {
                    foe.hitBy(mob);
                } else if (random.nextInt(3) == 0) {
                    mob.col = Math.max(1, Math.min(m.cols - 2, mob.homeCol + random.nextInt(5) - 2));
                    mob.row = Math.max(1, Math.min(m.rows - 2, mob.homeRow + random.nextInt(5) - 2));
                    for (Session s : onMap(m.id, null)) {
                        s.send(new Packet(0x04001002).l(mob.id).i(px(mob.col, mob.row, m.rows)).i(py(mob.col, mob.row)));
                    }
                }
            }
        }
    }

    // the sessions whose role is on the map, but one
    static List<Session> onMap(String mapId, Session but) {
        List<Session> l = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s != but && s.role != null && s.entered && s.role.mapId.equals(mapId)) {
                l.add(s);
            }
        }
        return l;
    }

    static Session byRole(String name) {
        for (Session s : sessions) {
            if (s.role != null && s.role.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    static Session byRoleId(long id) {
        for (Session s : sessions) {
            if (s.role != null && s.role.id == id) {
                return s;
            }
        }
        return null;
    }

    static class Role {
        long id;
        String name;
        byte career;
        String camp;
        String look = LOOK;
        short level = 1;
        int exp, hp = 100, maxHp = 100, mp = 50, maxMp = 50;
        String mapId = "m1";
        int x = px(20, 20, 40), y = py(20, 20);   // map pixels, as the client reports its place
        List<Item> bag = new ArrayList<Item>();
        String[] skills = {"strike", "heal"};
        boolean taskDone;
        int slimes;         // Slimes killed for task t2, up to SLIMES; huntDone when the Elder has finished it
        boolean huntDone;
        List<Long> team;    // ids of the team, the leader first; shared by its members
    }

    static class Item {
        int count;
        String key, name;
        short icon;

        Item(String key, String name, int count, int icon) {
            this.key = key;
            this.name = name;
            this.count = count;
            this.icon = (short) icon;
        }
    }

    static class Door {
        String name, toMap;
        int col, row, toCol, toRow;
    }

    static class Mob {
        long id = newId();
        String name;
        byte type;          // 0 an NPC to talk to, 1 a monster
        short level;
        int col, row, homeCol, homeRow, hp, maxHp;
        long respawnAt;
        Session target;
    }

    // an item lying on the ground (a monster's drop) until someone picks it up
    static class Drop {
        byte id;
        int col, row;
        Item item;
    }

    static byte lastDrop;

    static class MapInfo {
        String id, name;
        int cols, rows;
        List<Door> doors = new ArrayList<Door>();
        List<Mob> mobs = new ArrayList<Mob>();
        List<Drop> drops = new ArrayList<Drop>();

        MapInfo(String id, String name, int cols, int rows) {
            this.id = id;
            this.name = name;
            this.cols = cols;
            this.rows = rows;
        }

        void door(String name, int col, int row, String toMap, int toCol, int toRow) {
            Door d = new Door();
            d.name = name;
            d.col = col;
            d.row = row;
            d.toMap = toMap;
            d.toCol = toCol;
            d.toRow = toRow;
            doors.add(d);
        }

        void mob(String name, int col, int row, int type, int level) {
            Mob m = new Mob();
            m.name = name;
            m.col = m.homeCol = col;
            m.row = m.homeRow = row;
            m.type = (byte) type;
            m.level = (short) level;
            m.hp = m.maxHp = 20 + 15 * level;
            mobs.add(m);
        }

        // trees along the edge and a few scattered ones, away from doors, NPCs and the roads (row 20, col 20)
        boolean tree(int col, int row) {
            if (col == 0 || row == 0 || col == cols - 1 || row == rows - 1) {
                return true;
            }
            if (Math.abs(row - 20) <= 1 || Math.abs(col - 20) <= 1 || (col * 13 + row * 29 + id.hashCode()) % 23 != 0) {
                return false;
            }
            for (Door d : doors) {
                if (Math.abs(d.col - col) + Math.abs(d.row - row) <= 2) {
                    return false;
                }
            }
            for (Mob m : mobs) {
                if (Math.abs(m.homeCol - col) + Math.abs(m.homeRow - row) <= 3) {
                    return false;
                }
            }
            return true;
        }

        Mob mob(long id) {
            for (Mob m : mobs) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }

        Mob mob(String name) {
            for (Mob m : mobs) {
                if (m.name.equals(name)) {
                    return m;
                }
            }
            return null;
        }
    }

    // one connected game client
    class Session implements Runnable {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        int sendKey = KEY0, receiveKey = KEY0;
        String account;
        Role role;
        boolean entered;    // the client has loaded the role's map
        byte[] chatSettings = new byte[5];
        private boolean firstRead = true;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                socket.setSoTimeout(10 * 60 * 1000);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                synchronized (LOCK) {
                    sessions.add(this);
                }
                while (true) {
                    byte[] packet = readFrame();
                    if (packet != null) {
                        synchronized (LOCK) {
                            try {
                                handle(packet);
                            } catch (RuntimeException e) {
                                System.out.println("game stand-in: bad request: " + e);
                            }
                        }
                    }
                }
            } catch (EOFException e) {
                System.out.println("game stand-in: " + account + " left");
            } catch (IOException e) {
                System.out.println("game stand-in: " + account + ": " + e);
            } finally {
                synchronized (LOCK) {
                    leaveMap();
                    leaveTeam();
                    sessions.remove(this);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }

        byte[] readFrame() throws IOException {
            if (firstRead) {
                firstRead = false;
                int first = in.read();
                if (first == 1) {
                    in.readFully(new byte[12]);   // platform 6: byte 1, int subgame, int 0, int 0, unframed
                    return null;
                }
                if (first < 0) {
                    throw new EOFException();
                }
                return unframe((short) ((first << 8) | in.readUnsignedByte()));
            }
            return unframe(in.readShort());
        }

        byte[] unframe(short n) throws IOException {
            if (n <= 0) {
                return null;
            }
            byte[] raw = new byte[n];
            in.readFully(raw);
            if (++receiveKey == Integer.MAX_VALUE) {
                receiveKey = KEY0;
            }
            byte b = keyByte(receiveKey);
            byte[] p = new byte[n - 1];
            int sum = 0;
            for (int i = 1; i < n; i++) {
                p[i - 1] = (byte) unscramble(raw[i] & 255, b);
                sum += p[i - 1];
            }
            if (unscramble(raw[0] & 255, b) != (sum & 255)) {
                throw new IOException("bad checksum");
            }
            return p;
        }

        synchronized void send(Packet pk) {
            byte[] packet = pk.bytes();
            byte[] plain = new byte[packet.length + 1];
            System.arraycopy(packet, 0, plain, 1, packet.length);   // flag 0: not compressed
            if (plain.length + 1 > 32767) {
                System.out.println("game stand-in: packet too long, dropped: " + Integer.toHexString(pk.type));
                return;
            }
            if (++sendKey == Integer.MAX_VALUE) {
                sendKey = KEY0;
            }
            byte b = keyByte(sendKey);
            byte[] framed = new byte[plain.length + 1];
            int sum = 0;
            for (int i = 0; i < plain.length; i++) {
                sum += plain[i];
                framed[i + 1] = (byte) scramble(plain[i] & 255, b);
            }
            framed[0] = (byte) scramble(sum & 255, b);
            try {
                out.writeShort(framed.length);
                out.write(framed);
                out.flush();
            } catch (IOException e) {
                // a closed client: its own thread ends the session
            }
        }

        void toMap(Packet p) {
            for (Session s : onMap(role.mapId, null)) {
                s.send(p);
            }
        }

        void handle(byte[] bytes) throws IOException {
            DataInputStream r = new DataInputStream(new ByteArrayInputStream(bytes));
            int type = r.readInt();
            System.out.println("game stand-in: <- " + Integer.toHexString(type) + " (" + (bytes.length - 4) + " bytes)");
            if (type != 0x01000000 && type != 0x01000011 && account == null) {
                return;
            }
            switch (type) {
                case 0x01000011:                // subgame id
                    break;
                case 0x01000000:
                    logon(r);
                    break;
                case 0x01000002:                // create a role: "NAME:CAREER:CAMP"
                    createRole(text(r));
                    break;
                case 0x01000004:                // delete a role: "INDEX"
                    deleteRole(number(field(text(r), 0)));
                    break;
                case 0x01000003:                // enter the world with a role: byte index (or its text)
                    enter(bytes.length == 5 ? r.readByte() : number(field(text(r), 0)));
                    break;
                case 0x01000001:                // back to the title
                case 0x01000009:                // back to the role list
                    leaveMap();
                    leaveTeam();
                    role = null;
                    if (type == 0x01000009) {
                        sendRoleList();
                    }
                    break;
                case 0x12000002:
                    r.readFully(chatSettings);
                    break;
                case 0x02000002:                // the map is loaded: what stands on it
                    mapContents();
                    break;
                case 0x24000013:                // a charge made lately: userId, key, tag. Charges are never paid
                    message("No charge has been paid.");
                    break;
                default:
                    if (role != null) {
                        inWorld(type, r);
                    }
                    break;
            }
        }

        // requests of a role in the world
        void inWorld(int type, DataInputStream r) throws IOException {
            switch (type) {
                case 0x03000000: {              // the hero moved: short x, short y (map pixels)
                    role.x = r.readShort();
                    role.y = r.readShort();
                    Packet p = new Packet(0x04001002).l(role.id).i(role.x).i(role.y);
                    for (Session s : onMap(role.mapId, this)) {
                        s.send(p);
                    }
                    break;
                }
                case 0x02000001:                // go through a door: its name
                    travel(text(r));
                    break;
                case 0x02000005:                // world map: go to a map by id
                    warp(text(r), -1, -1);
                    break;
                case 0x02000006:                // a map's overview
                    overview(text(r));
                    break;
                case 0x12000000: {              // chat on a channel
                    byte channel = r.readByte();
                    chat(channel, null, r.readUTF());
                    break;
                }
                case 0x12000001: {              // private chat "receiver:text"
                    String t = r.readUTF();
                    int c = t.indexOf(':');
                    chat((byte) 1, c < 0 ? "" : t.substring(0, c), c < 0 ? t : t.substring(c + 1));
                    break;
                }
                case 0x0C000007:                // talk to the one in focus
                    talk(r.available() >= 8 ? r.readLong() : 0);
                    break;
                case 0x06000001:                // use an item: "ARGS:SLOT...:MODE"
                    useItem(number(field(text(r), 1)));
                    break;
                case 0x0600002E:                // use an item by name on someone: "NAME:ID"
                    useItem(role.bag.indexOf(findItem(field(text(r), 0))));
                    break;
                case 0x06000018:                // pick up the item on the ground: long id
                    pickUp(r.readLong());
                    break;
                case 0x06000019:                // revive: byte 0 here, 1 in town (3: leaving)
                    revive(r.readByte());
                    break;
                case 0x03000002:                // the hero's status page
                    status();
                    break;
                case 0x07000004:                // a skill's cast begins: key, target; the others see it (0x07001010)
                    if (r.available() > 0) {
                        String key = r.readUTF();
                        Packet p = new Packet(0x07001010).l(role.id).l(r.available() >= 8 ? r.readLong() : 0)
                                .b(skillRow(key)).b(0);
                        for (Session s : onMap(role.mapId, this)) {
                            s.send(p);
                        }
                    }
                    break;
                case 0x07000001:                // a skill is cast: key, target
                    if (r.available() > 0) {
                        String key = r.readUTF();
                        cast(key, r.available() >= 8 ? r.readLong() : 0);
                    }
                    break;
                case 0x05000000:                // attack the one in focus
                    if (r.available() >= 8) {
                        attack(r.readLong(), 0);
                    }
                    break;
                case 0x0A000001:                // team: invite the player "ID"
                    invite(Long.parseLong(field(text(r), 0).trim()));
                    break;
                case 0x0A000002:                // team: leave
                    leaveTeam();
                    break;
                case 0x2A000002:                // team: follow the leader ("ID" of the one who follows)
                    follow();
                    break;
                default:
                    break;
            }
        }

        String text(DataInputStream r) throws IOException {
            return r.available() >= 2 ? r.readUTF() : "";
        }

        void message(String text) {
            send(new Packet(0x01001003).b(2).s(text));   // a line of the log
        }

        void logon(DataInputStream r) throws IOException {
            r.readUTF();                                  // version
            String name = r.readUTF();
            String password = r.readUTF();
            if (name.indexOf('@') > 0 && !PassportServer.accounts.containsKey(name)) {
                name = name.substring(0, name.indexOf('@'));   // the game adds a mail domain to the passport name
            }
            if (!PassportServer.checkAccount(name, password)
                    && !PassportServer.checkAccount(name, decode(password))) {
                message("Log on refused: unknown account or wrong password.");
                System.out.println("game stand-in: refused " + name);
                socket.close();
                return;
            }
            account = name;
            if (!roles.containsKey(name)) {
                roles.put(name, new ArrayList<Role>());
            }
            sendRoleList();
        }

        List<Role> myRoles() {
            return roles.get(account);
        }

        // 0x01001007: byte n, n x (byte role id = its place in the list, short model, name, level, map, camp,
        // career, "", look)
        void sendRoleList() {
            List<Role> list = myRoles();
            Packet p = new Packet(0x01001007).b(list.size());
            for (int i = 0; i < list.size(); i++) {
                Role ro = list.get(i);
                p.b(i).h(ro.career).s(ro.name).s("Lv" + ro.level).s(maps.get(ro.mapId).name).s(ro.camp)
                        .s(CAREERS[ro.career]).s("").s(ro.look);
            }
            send(p);
        }

        void createRole(String t) {
            String name = field(t, 0).trim();
            List<Role> list = myRoles();
            if (name.length() == 0 || name.indexOf(':') >= 0) {
                message("A role needs a name.");
                return;
            }
            if (list.size() >= 4) {
                message("Four roles at most.");
                return;
            }
            for (List<Role> l : roles.values()) {
                for (Role ro : l) {
                    if (ro.name.equals(name)) {
                        message("The name " + name + " is taken.");
                        return;
                    }
                }
            }
            Role ro = new Role();
            ro.name = name;
            ro.career = (byte) Math.max(0, Math.min(3, number(field(t, 1))));
            ro.camp = number(field(t, 2)) == 1 ? CAMP_SHADOW : CAMP_LIGHT;
            ro.id = newId();
            ro.bag.add(new Item("hp", "HP Potion", 5, 1));
            ro.bag.add(new Item("mp", "MP Potion", 5, 2));
            list.add(ro);
            sendRoleList();
        }

        void deleteRole(int index) {
            List<Role> list = myRoles();
            if (index >= 0 && index < list.size()) {
                list.remove(index);
            }
            sendRoleList();
        }

        void enter(int index) {
            List<Role> list = myRoles();
            Role ro = index >= 0 && index < list.size() ? list.get(index) : null;
            if (ro == null) {
                message("No role " + index + ".");
                sendRoleList();
                return;
            }
            if (byRoleId(ro.id) != null && byRoleId(ro.id) != this) {
                message(ro.name + " is in the game already.");
                return;
            }
            leaveMap();
            role = ro;
            enterMap();
            sendBag();
            sendFigures();
            sendTask();
            send(new Packet(0x1D001000).b(1).h(0).s("Mail").s("Welcome to " + maps.get(role.mapId).name + ", "
                    + role.name + ".").s("").b(0).s("OK"));
            if (!role.taskDone) {           // a second reminder (one per type): its button opens the task list
                send(new Packet(0x1D001000).b(2).h(1).s("Task").s("The Elder waits for you.")
                        .s("g:pop:/xml/task.xml").b(0).s("Tasks"));
            }
        }

        // Hero.readState: look, int exp, int exp to next, long id, byte camp, byte, byte career, byte, short level,
        // name, int hp, int mp, int max hp, int max mp, byte state, byte step, byte reach (pixels), short attack delay,
        // short haste, boolean hidden
        Packet hero() {
            return new Packet(0x03001000).s(role.look).i(role.exp).i(100 * role.level).l(role.id)
                    .b(CAMP_SHADOW.equals(role.camp) ? 1 : 0).b(0).b(role.career).b(0).h(role.level).s(role.name)
                    .i(role.hp).i(role.mp).i(role.maxHp).i(role.maxMp).b(role.hp <= 0 ? 1 : 0).b(4).b(40).h(1000).h(0)
                    .bool(false);
        }

        // the map; the hero comes when the client has loaded it (0x02001001 empties the client's actor list, and
        // Hero.readState needs the sprite tables of the loading steps)
        void enterMap() {
            entered = false;
            MapInfo m = maps.get(role.mapId);
            int block = 60;       // blocks of 60 x 60 cells (GameMap.findCellX/Y); the whole map is block 0, slot 0
            // 0x02001001: id, name, string, int x, int y, byte type, int n + map header, byte weather, byte level
            byte[] header = new Packet(0).h(m.cols).h(m.rows).h(block).h(block).body();
            send(new Packet(0x02001001).s(m.id).s(m.name).s("").i(role.x).i(role.y).b(0).i(header.length)
                    .raw(header).b(2).b(0));
            // 0x02001002: id, short version, int n + the tiles the map uses (short count, count x short):
            // 1 and 2 ground, 3 a tree, 426 the door glow (/refe.refx; their pictures /png/p0..p3.png ship)
            byte[] tiles = new Packet(0).h(4).h(1).h(2).h(3).h(426).body();
            send(new Packet(0x02001002).s(m.id).h(1).i(tiles.length).raw(tiles));
            // 0x0200100A: short w, short h, byte tile w, byte tile h, byte step, int colour, 9 x short block in
            // window slot, w*h short cell words (bit 15 ground, bit 14 walkable, tile), w*h flag bytes (bit 7: an
            // object stands here)
            Packet cells = new Packet(0).h(m.cols).h(m.rows).b(TILE_W).b(TILE_H).b(8).i(0x336633).h(0);
            for (int i = 1; i < 9; i++) {
                cells.h(-1);
            }
            for (int col = 0; col < m.cols; col++) {
                for (int row = 0; row < m.rows; row++) {
                    cells.h(m.tree(col, row) ? 0x8001 : (col * 7 + row * 3) % 11 == 0 ? 0xC002 : 0xC001);
                }
            }
            Packet trees = new Packet(0);
            int n = 0;
            for (int col = 0; col < m.cols; col++) {
                for (int row = 0; row < m.rows; row++) {
                    cells.b(m.tree(col, row) ? 0x80 : 0);
                    if (m.tree(col, row)) {
                        trees.b(col).b(row).i(3);
                        n++;
                    }
                }
            }
            byte[] c = cells.body();
            send(new Packet(0x0200100A).s(m.id).i(c.length).raw(c));
            // 0x0200100B: ground, object and top layers, each short n + n x (byte col, byte row, int word)
            byte[] layers = new Packet(0).h(0).h(n).raw(trees.body()).h(0).body();
            send(new Packet(0x0200100B).i(layers.length).raw(layers));
        }

        // after the client has loaded the map: its doors, the NPC list, who stands there
        void mapContents() {
            if (role == null) {
                return;
            }
            MapInfo m = maps.get(role.mapId);
            // 0x02001008: doors (type 0, value 1: drawn with tile 426) and NPCs (type 2: the path finder's list)
            int n = m.doors.size();
            for (Mob mob : m.mobs) {
                n += mob.type == 0 ? 1 : 0;
            }
            Packet p = new Packet(0x02001008).s(m.id).i(n);
            for (Door d : m.doors) {
                p.s(d.name).h(d.col).h(d.row).b(0).b(1);
            }
            for (Mob mob : m.mobs) {
                if (mob.type == 0) {
                    p.s(mob.name).h(mob.col).h(mob.row).b(2).b(0);
                }
            }
            send(p);
            send(hero());
            sendSkills();                 // after the hero: Hero.readState loads the shortcut bars
            send(new Packet(0x03001001).i(role.x).i(role.y));
            miniMap();                    // after the hero's place: the client centres it on the hero
            for (Mob mob : m.mobs) {
                if (mob.hp > 0) {
                    appear(mob);
                }
            }
            for (Drop d : m.drops) {
                send(dropped(d));
            }
            taskMarks();
            entered = true;
            for (Session s : onMap(m.id, this)) {
                send(s.asPlayer());
                s.send(asPlayer());
            }
            if (role.team != null) {
                for (Long id : role.team) {
                    if (id != role.id) {
                        Session s = byRoleId(id);
                        if (s != null) {
                            send(s.asMember());
                            send(s.memberMap());
                            s.send(asMember());
                            s.send(memberMap());
                        }
                    }
                }
                send(new Packet(0x0A001004).l(role.team.get(0)));
            }
        }

        // 0x04001000 kind 1 (Sprite.readFrom): int id, short col, short row, name, look, short level, byte step,
        // boolean effect on death; then 0x04001008 its type (1: a monster)
        void appear(Mob mob) {
            send(new Packet(0x04001000).b(1).i((int) mob.id).h(mob.col).h(mob.row).s(mob.name)
                    .s(mob.type == 1 ? "0:0:00:" : LOOK).h(mob.level).b(3).bool(true));
            if (mob.type == 1) {
                send(new Packet(0x04001008).l(mob.id).b(1));
                send(new Packet(0x04001004).l(mob.id).i(mob.hp).i(mob.maxHp));
            }
        }

        // 0x04001000 kind 0 (BuildingNode.readFrom): int id, short col, short row, name, look, byte camp, byte,
        // byte career, byte, short level, byte type, 4 x short, byte state, byte step, boolean hidden, description
        Packet asPlayer() {
            MapInfo m = maps.get(role.mapId);
            return new Packet(0x04001000).b(0).i((int) role.id).h(cellCol(role.x, role.y, m.rows))
                    .h(cellRow(role.x, role.y, m.rows)).s(role.name).s(role.look)
                    .b(CAMP_SHADOW.equals(role.camp) ? 1 : 0).b(0).b(role.career).b(0).h(role.level).b(0)
                    .h(0).h(0).h(0).h(0).b(role.hp <= 0 ? 1 : 0).b(4).bool(false).s(CAREERS[role.career]);
        }

        // 0x0A001001 a team member: long id; when not on the map also name, boolean, hp, max hp, mp, max mp,
        // short level, look, byte career, map name
        Packet asMember() {
            return new Packet(0x0A001001).l(role.id).s(role.name).bool(true).i(role.hp).i(role.maxHp).i(role.mp)
                    .i(role.maxMp).h(role.level).s(role.look).b(role.career).s(maps.get(role.mapId).name);
        }

        // 0x0A001007 a member's map (the client reads the map of 0x0A001001 only for members not on its map)
        Packet memberMap() {
            return new Packet(0x0A001007).l(role.id).b(0).s(maps.get(role.mapId).name);
        }

        void leaveMap() {
            if (role != null && entered) {
                entered = false;
                Packet p = new Packet(0x04001001).l(role.id);
                for (Session s : onMap(role.mapId, this)) {
                    s.send(p);
                }
            }
        }

        void overview(String mapId) {
            MapInfo m = maps.get(mapId);
            if (m == null) {
                message("No map " + mapId + ".");
                return;
            }
            byte[] colours = new byte[m.cols * m.rows];
            for (Door d : m.doors) {
                colours[d.col * m.rows + d.row] = 1;
            }
            for (Mob mob : m.mobs) {
                colours[mob.col * m.rows + mob.row] = (byte) (mob.type == 0 ? 2 : 3);
            }
            byte[] data = new Packet(0).h(m.cols).h(m.rows).raw(colours).body();
            send(new Packet(0x02001005).s(m.id).i(data.length).raw(data));
        }

        // 0x02001004 the world picture: int n + (short maps, maps x (id, name, byte type: 0 Shadow, 1 Light,
        // 2 Neutral; short x, short y on the screen)); the client shows it as scene 6
        void worldPicture() {
            Packet w = new Packet(0).h(2);
            w.s("m1").s(maps.get("m1").name).b(1).h(50).h(130);
            w.s("m2").s(maps.get("m2").name).b(2).h(126).h(80);
            byte[] data = w.body();
            send(new Packet(0x02001004).i(data.length).raw(data));
        }

        // 0x02001006 the mini map: id, int n + a PNG, one pixel for the cells at ((rows + col - row) / 2,
        // (col + row) / 4), as GameMap.toScreenX/Y (scale 1) halved place the marks on it
        void miniMap() {
            MapInfo m = maps.get(role.mapId);
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage((m.cols + m.rows) / 2 + 1,
                    (m.cols + m.rows) / 4 + 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int col = 0; col < m.cols; col++) {
                for (int row = 0; row < m.rows; row++) {
                    img.setRGB((m.rows + col - row) / 2, (col + row) / 4, m.tree(col, row) ? 0x1E4A1E
                            : (col * 7 + row * 3) % 11 == 0 ? 0x8C7448 : 0x4E8A3A);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(img, "png", png);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            send(new Packet(0x02001006).s(m.id).i(png.size()).raw(png.toByteArray()));
        }

        void travel(String doorName) {
            MapInfo m = maps.get(role.mapId);
            Door door = null;
            for (Door d : m.doors) {
                if (d.name.equals(doorName)) {
                    door = d;
                }
            }
            if (door == null) {
                message("There is no door " + doorName + " here.");
                return;
            }
            warp(door.toMap, door.toCol, door.toRow);
        }

        void warp(String mapId, int col, int row) {
            MapInfo m = maps.get(mapId.trim());
            if (m == null) {
                message("No map " + mapId + ".");
                return;
            }
            leaveMap();
            role.mapId = m.id;
            col = col >= 0 ? col : m.cols / 2;
            row = row >= 0 ? row : m.rows / 2;
            role.x = px(col, row, m.rows);
            role.y = py(col, row);
            enterMap();
        }

        // 0x12001000: byte channel, long sender id, sender name, text. 0 world: everyone; 1 private: the one
        // named and the sender; other channels: the sender's map. Each only if it has the channel on
        void chat(byte channel, String to, String text) {
            Packet p = new Packet(0x12001000).b(channel).l(role.id).s(role.name).s(text);
            if (channel == 0) {
                for (Session s : sessions) {
                    if (s.role != null) {
                        s.hear(channel, p);
                    }
                }
            } else if (channel == 1) {
                Session s = byRole(to);
                if (s == null) {
                    message(to + " is not in the game.");
                } else if (s != this) {
                    s.hear(channel, p);
                }
                hear(channel, p);
            } else {
                for (Session s : onMap(role.mapId, null)) {
                    s.hear(channel, p);
                }
            }
        }

        // a chat line, unless the client's chat settings (0x12000002, one byte a channel, 1 = off) turn it off
        void hear(byte channel, Packet p) {
            if (channel >= chatSettings.length || chatSettings[channel] == 0) {
                send(p);
            }
        }

        void talk(long id) {
            MapInfo m = maps.get(role.mapId);
            Mob who = m.mob(id);
            if (who == null || who.type != 0) {
                return;
            }
            String say;
            if (who.name.equals("Elder") && !role.taskDone) {
                role.taskDone = true;
                say = "Welcome to " + m.name + ", " + role.name + ".`You found me: the task is done.`Take 50 exp.";
                send(new Packet(0x0B00000A).s("t1").b(0).s("Done: you talked to the Elder."));
                send(new Packet(0x0B000009).s("t1"));
                send(new Packet(0x1D001001).b(2));   // the reminder "The Elder waits for you." goes
                gainExp(50);
                taskMarks();
            } else if (who.name.equals("Elder") && role.slimes >= SLIMES && !role.huntDone) {
                role.huntDone = true;
                say = "Two Slimes fewer in " + m.name + ", " + role.name + ".`The task is done.`Take 60 exp.";
                send(new Packet(0x0B000009).s("t2"));
                gainExp(60);
                taskMarks();
            } else if (who.name.equals("Hunter")) {
                say = "Hunter: I know every road, " + role.name + ".`Here is the world: pick where to go.";
                worldPicture();
            } else {
                say = who.name + ": Fine weather in " + m.name + ", " + role.name + ".`The forest lies east.";
            }
            send(new Packet(0x0C00100A).s(say));
        }

        // the Elder's mark while the task is open: on the NPC (0x0C001000) and in the task NPC list (0x02001009)
        void taskMarks() {
            MapInfo m = maps.get("m1");
            Mob elder = m.mob("Elder");
            int mark = role.taskDone && (role.slimes < SLIMES || role.huntDone) ? 0 : 1;
            if (role.mapId.equals(m.id)) {
                send(new Packet(0x0C001000).l(elder.id).b(mark));
                send(new Packet(0x02001009).s(elder.name).h(elder.col).h(elder.row).b(mark));
            }
        }

        static final int SLIMES = 2;                            // task t2: kill two Slimes, then see the Elder
        static final String HUNT_GOAL = "Kill two Slimes";

        // 0x0B000008: id, name, description, string, byte type, byte goals, goals x (text, byte done, byte of, codes)
        void sendTask() {
            MapInfo m = maps.get("m1");
            Mob elder = m.mob("Elder");
            if (!role.taskDone) {
                send(new Packet(0x0B000008).s("t1").s("Meet the Elder").s("The Elder of " + m.name + " waits for you.")
                        .s("").b(0).b(1).s("Talk to the Elder").b(0).b(1).s(elder.col + "," + elder.row + ";" + m.id));
            }
            if (!role.huntDone) {       // type 1 in progress, 2 completed
                send(new Packet(0x0B000008).s("t2").s("Slime hunt").s(huntText()).s("").b(role.slimes < SLIMES ? 1 : 2)
                        .b(1).s(HUNT_GOAL).b(role.slimes).b(SLIMES).s("Slime;" + m.id));
            }
        }

        String huntText() {
            return role.slimes == 0 ? "Slimes trouble " + maps.get("m1").name + ": kill two."
                    : role.slimes < SLIMES ? "One Slime down, one to go." : "Both Slimes are down: go back to the Elder.";
        }

        // a Slime down: the goal's count (0x0B00000E id, goal, byte done); the task's text (0x0B00000A id, 0, text)
        // and at two its state (0x0B00000A id, 2, byte 2 completed)
        void slimeKilled() {
            if (role.huntDone || role.slimes >= SLIMES) {
                return;
            }
            role.slimes++;
            send(new Packet(0x0B00000E).s("t2").s(HUNT_GOAL).b(role.slimes));
            send(new Packet(0x0B00000A).s("t2").b(0).s(huntText()));
            if (role.slimes == SLIMES) {
                send(new Packet(0x0B00000A).s("t2").b(2).b(2));
                taskMarks();
            }
        }

        void gainExp(int n) {
            role.exp += n;
            send(new Packet(0x03001004).i(role.exp));
            if (role.exp >= 100 * role.level) {
                role.exp -= 100 * role.level;
                role.level++;
                role.maxHp += 20;
                role.maxMp += 10;
                role.hp = role.maxHp;
                role.mp = role.maxMp;
                send(new Packet(0x03001002).h(role.level).i(role.exp).i(100 * role.level));
                sendHp();
                send(new Packet(0x03001007).i(role.maxMp));
                send(new Packet(0x03001006).i(role.mp));
                sendFigures();
                Packet p = new Packet(0x04001003).l(role.id).h(role.level);
                for (Session s : onMap(role.mapId, this)) {
                    s.send(p);
                }
            }
        }

        // 0x03001008 the hero's figures: int HP, byte MP, byte attack, int defence, byte hit %, byte dodge %
        void sendFigures() {
            send(new Packet(0x03001008).i(role.maxHp).b(role.maxMp).b(8 + 2 * role.level).i(role.level).b(100).b(0));
        }

        // the bag: 0x06001004 short n, n x (int count, if > 0: key, name, colour, short icon, byte menu, byte type,
        // byte function, cd group, short cd seconds, byte use seconds); then 12 empty equip slots (0x0600100B)
        void sendBag() {
            Packet p = new Packet(0x06001004).h(16);
            for (int i = 0; i < 16; i++) {
                Item it = i < role.bag.size() ? role.bag.get(i) : null;
                if (it == null || it.count <= 0) {
                    p.i(0);
                } else {
                    itemFields(p.i(it.count), it);
                }
            }
            send(p);
            Packet e = new Packet(0x0600100B).b(12);
            for (int i = 0; i < 12; i++) {
                e.s("Slot " + i).bool(false);
            }
            send(e);
        }

        Packet itemFields(Packet p, Item it) {
            return p.s(it.key).s(it.name).s("ffffff").h(it.icon).b(1).b(1).b(1).s(it.key).h(3).b(0);
        }

        Item findItem(String key) {
            for (Item it : role.bag) {
                if (it.key.equals(key) || it.name.equals(key)) {
                    return it;
                }
            }
            return null;
        }

        void useItem(int slot) {
            if (slot < 0 || slot >= role.bag.size() || role.bag.get(slot).count <= 0) {
                send(new Packet(0x0600100E).s("Nothing to use there."));
                return;
            }
            Item it = role.bag.get(slot);
            it.count--;
            if (it.key.equals("hp")) {
                role.hp = Math.min(role.maxHp, role.hp + 30);
                sendHp();
            } else if (it.key.equals("mp")) {
                role.mp = Math.min(role.maxMp, role.mp + 30);
                send(new Packet(0x03001006).i(role.mp));
            }
            if (it.count > 0) {
                send(itemFields(new Packet(0x06001001).h(slot).i(it.count), it));
            } else {
                send(new Packet(0x06001002).h(slot));
            }
        }

        // Skill record: byte kind (0: cast, can be the default and put on a key), key, name, byte bar, byte target,
        // byte table index, byte needs target, boolean always on, short charge ms, byte range (pixels), short icon,
        // byte level, short cooldown s, short speed, byte flags, description
        void sendSkills() {
            for (int i = 0; i < role.skills.length; i++) {
                boolean heal = role.skills[i].equals("heal");
                send(new Packet(0x07001006).b(0).s(role.skills[i]).s(heal ? "Heal" : "Strike").b(1).b(heal ? 0 : 1)
                        .b(skillRow(role.skills[i])).b(heal ? 0 : 1).bool(false).h(0).b(heal ? 0 : 80).h(i).b(1).h(3)
                        .h(0).b(0).s(heal ? "Heals yourself." : "Hits the target."));
            }
        }

        // the row of the client's skill table (Skill.skillTable: action, -, effect, -, area effect) that a skill plays;
        // an effect of 200 and more would make it a summon, with no cooldown
        int skillRow(String key) {
            return key.equals("heal") ? 24 : 21;
        }

        void cast(String key, long target) {
            if (role.hp <= 0) {
                return;
            }
            if (key.equals("heal")) {
                if (role.mp < 10) {
                    message("Not enough mana.");
                    send(new Packet(0x0700100E).s(key));
                    return;
                }
                role.mp -= 10;
                role.hp = Math.min(role.maxHp, role.hp + 25);
                toMap(new Packet(0x07001001).l(role.id).l(role.id).b(skillRow(key)));
                sendHp();
                send(new Packet(0x03001006).i(role.mp));
            } else {
                toMap(new Packet(0x07001001).l(role.id).l(target).b(skillRow(key)));
                attack(target, 10);
            }
            send(new Packet(0x0700100E).s(key));
        }

        // the hero hits a monster: 0x05001002 faces, 0x05001000 number over it, 0x04001004 its hp;
        // 0x04001005 dead, then 0x04001001 gone (it comes back later)
        void attack(long target, int bonus) {
            MapInfo m = maps.get(role.mapId);
            Mob mob = m.mob(target);
            if (role.hp <= 0 || mob == null || mob.hp <= 0) {
                return;
            }
            if (mob.type != 1) {
                message(mob.name + " does not fight.");
                return;
            }
            int damage = 8 + 2 * role.level + bonus + random.nextInt(5);
            mob.hp = Math.max(0, mob.hp - damage);
            mob.target = this;
            toMap(new Packet(0x05001002).l(role.id).l(mob.id));
            send(new Packet(0x05001000).l(mob.id).b(0).i(damage));
            toMap(new Packet(0x04001004).l(mob.id).i(mob.hp).i(mob.maxHp));
            if (mob.hp == 0) {
                mob.target = null;
                mob.respawnAt = System.currentTimeMillis() + 10000;
                toMap(new Packet(0x04001005).l(mob.id).b(1));
                toMap(new Packet(0x04001001).l(mob.id));
                message(mob.name + " is defeated.");
                gainExp(10 * mob.level + 10);
                if (mob.name.equals("Slime")) {
                    slimeKilled();
                }
                if (random.nextBoolean() && m.drops.size() < 20) {
                    Drop d = new Drop();
                    d.id = lastDrop = (byte) (lastDrop % 120 + 1);
                    d.col = mob.col;
                    d.row = mob.row;
                    d.item = random.nextBoolean() ? new Item("hp", "HP Potion", 1, 1) : new Item("mp", "MP Potion", 1, 2);
                    m.drops.add(d);
                    toMap(dropped(d));
                }
            }
        }

        // 0x04001000 kind 3 (StatusIcon.readFrom): byte id, int col, int row, name, look (-3: an icon), colour
        Packet dropped(Drop d) {
            return new Packet(0x04001000).b(3).b(d.id).i(d.col).i(d.row).s(d.item.name).s("-3:" + d.item.icon + "::")
                    .s("ffffff");
        }

        // into the bag (the same kind of item, or a new slot of the 16): 0x06001001; off the ground: 0x04001001
        void pickUp(long id) {
            MapInfo m = maps.get(role.mapId);
            Drop d = null;
            for (Drop x : m.drops) {
                if (x.id == id) {
                    d = x;
                }
            }
            if (d == null) {
                return;
            }
            Item it = findItem(d.item.key);
            if (it == null && role.bag.size() >= 16) {
                send(new Packet(0x0600100E).s("The bag is full."));
                return;
            }
            if (it == null) {
                it = d.item;
                it.count = 0;
                role.bag.add(it);
            }
            it.count++;
            m.drops.remove(d);
            send(itemFields(new Packet(0x06001001).h(role.bag.indexOf(it)).i(it.count), it));
            toMap(new Packet(0x04001001).l(d.id));
        }

        // a monster hits the hero: 0x05001002 faces, 0x05001001 number over the hero, 0x03001003 hp; at 0 the
        // hero dies (0x04001005 state 1: the client shows /xml/deathatn.xml)
        void hitBy(Mob mob) {
            int damage = 3 + 2 * mob.level + random.nextInt(3);
            role.hp = Math.max(0, role.hp - damage);
            toMap(new Packet(0x05001002).l(mob.id).l(role.id));
            send(new Packet(0x05001001).b(0).i(damage));
            sendHp();
            if (role.hp == 0) {
                mob.target = null;
                toMap(new Packet(0x04001005).l(role.id).b(1));
                message("You were defeated by " + mob.name + ".");
            }
        }

        // the hero's hp: 0x03001003 to the hero, 0x04001004 to all on its map (a team shows it in its panel)
        void sendHp() {
            send(new Packet(0x03001003).i(role.hp).i(role.maxHp));
            toMap(new Packet(0x04001004).l(role.id).i(role.hp).i(role.maxHp));
        }

        void revive(byte where) {
            if (role.hp > 0 || where > 1) {
                return;
            }
            role.hp = where == 0 ? role.maxHp / 2 : role.maxHp;
            toMap(new Packet(0x04001005).l(role.id).b(0));
            sendHp();
            if (where == 1) {
                MapInfo town = maps.get("m1");
                warp(town.id, town.cols / 2, town.rows / 2);
            }
        }

        // a screen that the client shows (0x01001004: the form markup)
        void status() {
            String xml = "<form nm='status' tl='Status' w='100%' h='100%'><a>" + PassportServer.esc(role.name)
                    + "</a><br h='2'/><a>" + CAREERS[role.career] + ", " + role.camp + ", level " + role.level
                    + "</a><br h='2'/><a>HP " + role.hp + "/" + role.maxHp + "  MP " + role.mp + "/" + role.maxMp
                    + "</a><br h='2'/><a>Exp " + role.exp + "/" + 100 * role.level + "</a><br h='2'/><a>"
                    + maps.get(role.mapId).name + "</a><br h='4'/><a type='but' pl='min' cmd='' oc='disap()'>Close</a></form>";
            try {
                send(new Packet(0x01001004).raw(xml.getBytes("UTF-8")));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // a team of up to 4; the one who invites leads. 0x0A001001 member, 0x0A001004 leader
        void invite(long id) {
            Session other = byRoleId(id);
            if (other == null || other == this) {
                message("No such player.");
                return;
            }
            if (other.role.team != null) {
                message(other.role.name + " is in a team already.");
                return;
            }
            if (role.team == null) {
                role.team = new ArrayList<Long>();
                role.team.add(role.id);
            }
            if (role.team.size() >= 4) {
                message("The team is full.");
                return;
            }
            role.team.add(other.role.id);
            other.role.team = role.team;
            for (Long m : role.team) {
                Session s = byRoleId(m);
                if (s == null) {
                    continue;
                }
                for (Long k : role.team) {
                    Session t = byRoleId(k);
                    if (t != null && t != s) {
                        s.send(t.asMember());
                        s.send(t.memberMap());
                    }
                }
                s.send(new Packet(0x0A001004).l(role.team.get(0)));
                s.message(other.role.name + " joined the team of " + byRoleId(role.team.get(0)).role.name + ".");
            }
        }

        // team follow: the leader's place (0x03001001 x, y, byte 1: the hero walks there); the line in the log
        // (0x01001003) ends the client's wait
        void follow() {
            Session leader = role.team == null ? null : byRoleId(role.team.get(0));
            if (leader == null) {
                message("You are not in a team.");
            } else if (leader == this) {
                message("You lead the team.");
            } else if (!leader.role.mapId.equals(role.mapId)) {
                message(leader.role.name + " is in " + maps.get(leader.role.mapId).name + ".");
            } else {
                send(new Packet(0x03001001).i(leader.role.x).i(leader.role.y).b(1));
                message("You follow " + leader.role.name + ".");
            }
        }

        // 0x0A001003 to the one who leaves, 0x0A001002 (and the new leader) to the others
        void leaveTeam() {
            if (role == null || role.team == null) {
                return;
            }
            List<Long> team = role.team;
            team.remove(role.id);
            role.team = null;
            send(new Packet(0x0A001003));
            for (Long m : new ArrayList<Long>(team)) {
                Session s = byRoleId(m);
                if (s == null) {
                    continue;
                }
                if (team.size() == 1) {
                    s.role.team = null;
                    s.send(new Packet(0x0A001003));
                } else {
                    s.send(new Packet(0x0A001002).l(role.id));
                    s.send(new Packet(0x0A001004).l(team.get(0)));
                }
                s.message(role.name + " left the team.");
            }
        }
    }

    static String field(String s, int n) {
        String[] parts = s.split(":", -1);
        return n < parts.length ? parts[n] : "";
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // a packet as DataReader writes it: int type, then the fields
    static class Packet {
        final int type;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream o = new DataOutputStream(buf);

        Packet(int type) {
            this.type = type;
        }

        Packet b(int v) { try { o.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Packet bool(boolean v) { return b(v ? 1 : 0); }
        Packet h(int v) { try { o.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Packet i(int v) { try { o.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Packet l(long v) { try { o.writeLong(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Packet s(String v) { try { o.writeUTF(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Packet raw(byte[] v) { buf.write(v, 0, v.length); return this; }

        byte[] body() {
            return buf.toByteArray();
        }

        byte[] bytes() {
            byte[] body = body();
            byte[] all = new byte[body.length + 4];
            all[0] = (byte) (type >> 24);
            all[1] = (byte) (type >> 16);
            all[2] = (byte) (type >> 8);
            all[3] = (byte) type;
            System.arraycopy(body, 0, all, 4, body.length);
            return all;
        }
    }
}

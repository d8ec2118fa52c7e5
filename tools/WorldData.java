import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Writes the world: /pl (the player, Hero.readFrom), /s (the scripts, Game.startLoading and
 * Game.runScript) and /0, /1, /2 (the levels, Game.loadLevel with Level.readFrom and
 * Sprite/Hero.readFrom). Every write mirrors one read of those readers. See tools/WORLD.md.
 *
 *   java -cp <classes> WorldData src/main/resources
 */
public class WorldData {

    // Sprite templates in /spr (tools/SPRITES.md).
    static final int T_PLAYER = 5, T_RED = 6, T_GREEN = 7, T_PURPLE = 8, T_PICKUP = 9, T_GATE = 10, T_LAMP = 11;

    // Sprite.readFrom property keys.
    static final int X = 1, Y = 2, VX = 3, ALIVE = 5, SPEED = 8, UNDER = 12;

    // Door effect types (Game.applyEffect): card, experience, spell kind 0/1/2, unit.
    static final int E_CARD = 0, E_EXP = 1, E_SPELL1 = 3, E_SPELL2 = 4, E_UNIT = 5;

    // Script indexes in /s; the comments give where a player meets each.
    static final int S_VILLAGE_INTRO = 0;   // level 0 intro tag: first visit only (flag 0 bit 1)
    static final int S_VILLAGE_FIRST = 1;   // camera pan, the Elder steps out and greets
    static final int S_VILLAGE_LEAVE = 2;   // level 0 restart tag: sets flag 0 bit 1
    static final int S_ELDER_UNLOCK = 3;    // Elder's second line: unlocks the cave, shows the chest
    static final int S_ELDER_AGAIN = 4;     // Elder later: branches on flag 2 (cave seen)
    static final int S_ELDER_GO = 5;
    static final int S_ELDER_BACK = 6;
    static final int S_GATE = 7;            // Gatekeeper: to the cave (refused while locked)
    static final int S_SHOP = 8;            // Trader: the shop
    static final int S_HERB = 9;            // Gardener: the flower pick-up
    static final int S_HERB_GONE = 10;
    static final int S_CAVE_INTRO = 11;     // level 1 intro tag: the player steps in
    static final int S_CAVE_LEAVE = 12;     // level 1 restart tag: sets flag 2 bit 1
    static final int S_RIVAL = 13;          // Rook: battle 1, or the beaten branch
    static final int S_RIVAL_FIGHT = 14;
    static final int S_RIVAL_BEATEN = 15;   // Rook leaves, the Sage appears, the lamp flickers
    static final int S_SHRINE = 16;         // Shrine: once (flag 1 bit 1)
    static final int S_SHRINE_OFFER = 17;   // costs 10 experience
    static final int S_SHRINE_BLESS = 18;
    static final int S_SHRINE_DONE = 19;
    static final int S_SHRINE_POOR = 20;
    static final int S_GUIDE = 21;          // Guide: back to the village
    static final int S_SAGE = 22;           // Sage: the end, back to the main menu
    static final int S_RANK_UP = 23;        // the player's rank-3 action
    static final int S_PRACTICE_INTRO = 24; // level 2 intro tag: the tutorial battle
    static final int S_PRACTICE_AGAIN = 25; // Daichi: another practice battle
    static final int S_PRACTICE_LEAVE = 26; // level 2 restart tag
    static final int S_CAVE_FIRST = 27;     // the first visit of the cave: the player walks in

    // Battle ids (opcode 43), learnt on a win and tested by opcode 46.
    static final int B_RIVAL = 1, B_PRACTICE = 9;

    // infoStrings indexes: 0-8 are the generic lines, 9 and up are infoStrings(lang) below.
    static final int I_WELCOME = 9, I_ELDER1 = 10, I_ELDER2 = 11, I_ELDER_GO = 12, I_ELDER_BACK = 13,
        I_GARDENER = 14, I_HERB_GONE = 15, I_TRADER = 16, I_PIP = 17, I_CAVE = 18, I_RIVAL = 19,
        I_RIVAL_BEATEN = 20, I_BLESSED = 21, I_SILENT = 22, I_POOR = 23, I_END = 24, I_RANK3 = 25,
        I_PRACTICE = 26, I_PIP_REPLY = 27;

    public static String[] infoStrings(int lang) {
        if (lang == 0) {
            return new String[] {
                "Welcome, traveller! The arrows walk, fire talks. Come and see me.",
                "The cave gate has been shut for years.",
                "You look able. I have opened the cave gate for you: the Gatekeeper on the east road will let you pass now. And there is a card by my house. Take it, you will need it in the cave.",
                "The cave is open. The Gatekeeper will let you through.",
                "So you have seen the cave! Come back any time.",
                "My flowers are ripe. Take the one beside me.",
                "That flower will take a season to grow back.",
                "Units, spells, cards! Have a look.",
                "Lovely day for a walk.",
                "The air is cold. Someone guards the pass.",
                "Nobody passes without a battle!",
                "You won. The Sage waits for you beyond the pass.",
                "A warm light fills you. You feel stronger.",
                "The shrine is silent.",
                "Offer 10 experience to be blessed.",
                "You have come far. Thank you for playing!",
                "Rank 3! The Sage sends you a new unit.",
                "Practice time! I will show you how a battle goes.",
                "It is. I am off to the cave.",
            };
        }
        return new String[] {
            "Selamat datang, pengembara! Panah untuk berjalan, tombol api untuk bicara. Temui aku.",
            "Gerbang gua sudah bertahun-tahun tertutup.",
            "Kamu tampak mampu. Gerbang gua sudah kubuka untukmu: Penjaga Gerbang di jalan timur akan membiarkanmu lewat. Dan ada kartu di dekat rumahku. Ambillah, kamu akan membutuhkannya di gua.",
            "Gua sudah terbuka. Penjaga Gerbang akan membiarkanmu lewat.",
            "Jadi kamu sudah melihat gua! Datanglah kapan saja.",
            "Bungaku sudah mekar. Ambil yang di sebelahku.",
            "Bunga itu butuh satu musim untuk tumbuh lagi.",
            "Unit, mantra, kartu! Silakan lihat.",
            "Hari yang indah untuk berjalan-jalan.",
            "Udaranya dingin. Seseorang menjaga jalan sempit itu.",
            "Tak ada yang lewat tanpa bertarung!",
            "Kamu menang. Sang Bijak menunggumu di balik jalan sempit.",
            "Cahaya hangat mengisimu. Kamu merasa lebih kuat.",
            "Kuil itu sunyi.",
            "Persembahkan 10 pengalaman untuk diberkati.",
            "Kamu sudah berjalan jauh. Terima kasih sudah bermain!",
            "Peringkat 3! Sang Bijak mengirimimu unit baru.",
            "Waktunya latihan! Akan kutunjukkan jalannya pertarungan.",
            "Benar. Aku mau ke gua.",
        };
    }

    // Maps: T dark wall (tile 1), # wall (0), ~ water (2), o floor (3), : path (4), h the flower
    // pick-up (5), . grass (7). Tiles 0-2 block (Level).
    static final String[] VILLAGE = {
        "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",
        "T......................................T",
        "T..######.......................#####..T",
        "T..######.......~~~~............#####..T",
        "T..######.......~~~~............#####..T",
        "T..######.......~~~~............#####..T",
        "T..######.........................:....T",
        "T.....:...........................:....T",
        "T.....:...........................:....T",
        "T.....:...........................:....T",
        "T.....:.............#.............:....T",
        "T.....:...........................:....T",
        "T.....:...........................:....T",
        "T.....:...........................:....T",
        "T.....:...........................:....:",
        "T:::::::::::::::::::::::::::::::::::::::",
        "T......................................:",
        "T......................................T",
        "T......................................T",
        "T......................................T",
        "T......................................T",
        "T.........ooooooo......................T",
        "T.........oooohoo......................T",
        "T.........ooooooo......................T",
        "T......................................T",
        "T......................................T",
        "T....#############..###########........T",
        "T......................................T",
        "T......................................T",
        "T......................................T",
        "T......................................T",
        "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",
    };

    static final String[] CAVE = {
        "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T.......####...T",
        "T...............T.......####...T",
        "T....####.......T.......####...T",
        "T....####.......T..............T",
        "T....####.......T..............T",
        "T....####.......T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        ":...............T..............T",
        "::::::::::::::::...............T",
        ":..............................T",
        "T...............T..............T",
        "T...............T...~~~~~......T",
        "T...............T...~~~~~......T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "T...............T..............T",
        "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT",
    };

    static final String[] ARENA = {
        "TTTTTTTTTTTTTTTTTTTTTT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TooooooooooooooooooooT",
        "TTTTTTTTTTTTTTTTTTTTTT",
    };

    static final String TILE_CHARS = "#T~o:h?.";

    public static void main(String[] args) {
        write(new File(args[0]));
    }

    public static void write(File resourcesDir) {
        try {
            Generator.write(resourcesDir, "pl", player());
            Generator.write(resourcesDir, "s", scripts());
            Generator.write(resourcesDir, "0", village());
            Generator.write(resourcesDir, "1", cave());
            Generator.write(resourcesDir, "2", arena());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Hero.readFrom: the player starts on the village path; rank 3 starts S_RANK_UP. */
    static byte[] player() throws IOException {
        Out o = new Out();
        new Hero("Tyson", 0).power(10).experience(5).units(0, 1).cards(0, 1, 2, 3).spells(0, 1, 1, 1)
            .bytes(14, 3).bytes(15, S_RANK_UP)
            .writeTo(o, sprite(T_PLAYER, 156, 127, SPEED, 4));
        return o.bytes();
    }

    // ---- scripts ----

    /**
     * /s: a short count, then per script a short byte length and its shorts: the run limit, then
     * per opcode its code, the frames to wait after it, and its arguments.
     */
    static byte[] scripts() throws IOException {
        short[][] s = new short[28][];
        s[S_VILLAGE_INTRO] = script(op(48, 0, 0, 1, S_VILLAGE_FIRST, -1));
        // Flag 0 bit 1 is set at once, so a save made in the village does not replay the intro.
        s[S_VILLAGE_FIRST] = script(
            op(49, 0, 0, 5),
            op(2, 0),
            op(0, 18, 52, 68, 4),                 // the camera goes to the Elder
            op(10, 10, 0, 1, 0),                  // who steps out and back
            op(10, 10, 0, -1, 0),
            op(10, 0, 0, 0, 0),
            op(6, 30, I_WELCOME, 1, 0, 0),        // blocking, first visit only
            op(1, 8, 6),
            op(3, 0));
        s[S_VILLAGE_LEAVE] = script(op(49, 0, 0, 5));
        // A text waits 1 frame after it, so the script goes on only once the box is closed.
        s[S_ELDER_UNLOCK] = script(
            op(47, 1, 1),
            op(44, 0, 1, 0),
            op(52, 0, 1, 0),
            op(54, 0, 1, 2));
        s[S_ELDER_AGAIN] = script(op(48, 0, 2, 1, S_ELDER_GO, S_ELDER_BACK));
        s[S_ELDER_GO] = script(op(6, 0, I_ELDER_GO, 0, 1, 0));
        s[S_ELDER_BACK] = script(op(6, 0, I_ELDER_BACK, 0, 1, 0));
        s[S_GATE] = script(op(42, 0, 1, 12, 127));
        s[S_SHOP] = script(op(45, 0));
        s[S_HERB] = script(
            op(25, 0, 116, 180),                  // the flower at cell (14, 22)
            op(8, 0, 14, 22, 0),                  // becomes floor (tile 0 + 3)
            op(50, 0, E_SPELL2, 2));
        s[S_HERB_GONE] = script(op(6, 0, I_HERB_GONE, 0, 1, 1));
        // Flag 2 bit 1 (the cave seen): the walk-in only on the first visit, not after a load.
        s[S_CAVE_INTRO] = script(op(48, 0, 2, 1, S_CAVE_FIRST, -1));
        s[S_CAVE_FIRST] = script(
            op(49, 0, 2, 5),
            op(2, 0),
            op(10, 8, 2, 0, -1),                  // the player walks in
            op(10, 0, 0, 0, -1),
            op(6, 25, I_CAVE, 1, 0, -1),
            op(3, 0));
        s[S_CAVE_LEAVE] = script(op(49, 0, 2, 5));
        s[S_RIVAL] = script(op(46, 0, B_RIVAL, S_RIVAL_FIGHT, S_RIVAL_BEATEN));
        s[S_RIVAL_FIGHT] = script(
            op(6, 1, I_RIVAL, 0, 1, 0),
            op(43, 0, B_RIVAL));
        s[S_RIVAL_BEATEN] = script(
            op(6, 1, I_RIVAL_BEATEN, 0, 1, 0),
            op(5, 0, 0, 1),                       // Rook leaves the pass
            op(5, 0, 1, 0),                       // the Sage appears
            op(52, 0, 0, 0),
            op(54, 0, 0, 1));
        s[S_SHRINE] = script(op(48, 0, 1, 1, S_SHRINE_OFFER, S_SHRINE_DONE));
        s[S_SHRINE_OFFER] = script(op(55, 0, 10, S_SHRINE_POOR, S_SHRINE_BLESS));
        // The text comes first: rank 3 starts S_RANK_UP, whose text would replace it.
        s[S_SHRINE_BLESS] = script(
            op(6, 1, I_BLESSED, 0, 1, -1),
            op(53, 0, 50),
            op(49, 0, 1, 5));
        s[S_SHRINE_DONE] = script(op(6, 0, I_SILENT, 0, 1, 2));
        s[S_SHRINE_POOR] = script(op(6, 0, I_POOR, 0, 1, 2));
        s[S_GUIDE] = script(op(42, 0, 0, 276, 127));
        s[S_SAGE] = script(
            op(2, 0),
            op(6, 40, I_END, 1, 1, 1),
            op(7, 0));
        s[S_RANK_UP] = script(
            op(6, 1, I_RANK3, 0, 1, -1),
            op(50, 0, E_UNIT, 2));
        s[S_PRACTICE_INTRO] = script(
            op(2, 0),
            op(6, 25, I_PRACTICE, 1, 1, 1),
            op(3, 0),                             // the card stage needs the keys
            op(51, 3),
            op(43, 0, B_PRACTICE));
        s[S_PRACTICE_AGAIN] = script(op(51, 0), op(43, 0, B_PRACTICE));
        s[S_PRACTICE_LEAVE] = script(op(3, 0));

        Out o = new Out();
        o.d.writeShort(s.length);
        for (short[] sc : s) {
            o.d.writeShort(sc.length * 2);
            for (short v : sc) {
                o.d.writeShort(v);
            }
        }
        return o.bytes();
    }

    static int[] op(int code, int wait, int... args) {
        int[] r = new int[2 + args.length];
        r[0] = code;
        r[1] = wait;
        System.arraycopy(args, 0, r, 2, args.length);
        return r;
    }

    /** Run limit 1: every script stops at its end until started again. */
    static short[] script(int[]... ops) {
        int n = 1;
        for (int[] op : ops) {
            n += op.length;
        }
        short[] r = new short[n];
        r[0] = 1;
        int i = 1;
        for (int[] op : ops) {
            for (int v : op) {
                r[i++] = (short) v;
            }
        }
        return r;
    }

    // ---- levels ----

    static byte[] village() throws IOException {
        Out o = level(VILLAGE, S_VILLAGE_INTRO, S_VILLAGE_LEAVE);
        sprites(o,
            sprite(T_LAMP, 164, 87, UNDER, 1),                  // 0 by the well
            sprite(T_LAMP, 36, 71, UNDER, 1, ALIVE, 0));       // 1 lit when the cave opens
        actors(o,
            new Hero("Elder").messages(I_ELDER1, I_ELDER2).scripts(S_ELDER_UNLOCK, S_ELDER_AGAIN)
                .sprite(T_GREEN, 52, 71),
            new Hero("Fern").messages(I_GARDENER).scripts(S_HERB, S_HERB_GONE)
                .sprite(T_GREEN, 100, 183),
            new Hero("Trader Bo").messages(I_TRADER).scripts(S_SHOP, S_SHOP)
                .sprite(T_PURPLE, 276, 63),
            new Hero("Pip").messages(I_PIP, I_PIP_REPLY).bytes(8, 1)   // step 1 is the player's reply
                .sprite(T_RED, 196, 159, VX, 1),                      // wanders
            new Hero("Gatekeeper").scripts(S_GATE)
                .sprite(T_PURPLE, 308, 127));
        doors(o,
            door(E_EXP, 10, sprite(T_GATE, 84, 71)),
            door(E_CARD, 2, sprite(T_PICKUP, 20, 71, ALIVE, 0)));    // shown by the Elder
        return o.bytes();
    }

    static byte[] cave() throws IOException {
        Out o = level(CAVE, S_CAVE_INTRO, S_CAVE_LEAVE);
        sprites(o, sprite(T_LAMP, 212, 108, UNDER, 1, ALIVE, 0));  // 0 by the Sage
        actors(o,
            new Hero("Rook").rank(2).units(2).cards(1).bytes(10, 30).scripts(S_RIVAL)
                .sprite(T_RED, 132, 135),                          // stands in the pass
            new Hero("Sage Ilo").scripts(S_SAGE)
                .sprite(T_GREEN, 212, 127, ALIVE, 0),
            new Hero("Shrine").canSpeak(false).scripts(S_SHRINE)
                .sprite(T_PURPLE, 204, 63),
            new Hero("Guide").scripts(S_GUIDE)
                .sprite(T_GREEN, 12, 95),
            new Hero("Hiker Jo").units(3, 4).cards(0, 2)             // generic lines, then a battle
                .sprite(T_RED, 180, 207));
        doors(o,
            door(E_UNIT, 3, sprite(T_PICKUP, 52, 207)),
            door(E_SPELL1, 2, sprite(T_PICKUP, 228, 223)),
            door(E_CARD, 4, sprite(T_PICKUP, 60, 111)));       // no room while 5 cards are held
        return o.bytes();
    }

    /** Practice puts the player at (80, 176), hides actor 0 and shows actor 1. */
    static byte[] arena() throws IOException {
        Out o = level(ARENA, S_PRACTICE_INTRO, S_PRACTICE_LEAVE);
        sprites(o);
        actors(o,
            new Hero("Coach").sprite(T_GREEN, 44, 47, ALIVE, 0),
            new Hero("Daichi").units(0).cards(0).bytes(10, 10).scripts(S_PRACTICE_AGAIN)
                .sprite(T_RED, 100, 176));
        doors(o);
        return o.bytes();
    }

    /** Level.readFrom (cols, rows, a tile byte a cell), then the intro and restart tags. */
    static Out level(String[] map, int intro, int restart) throws IOException {
        Out o = new Out();
        int cols = map[0].length();
        o.d.writeShort(cols);
        o.d.writeShort(map.length);
        for (String row : map) {
            if (row.length() != cols) {
                throw new IllegalStateException("ragged map row: " + row);
            }
            for (int i = 0; i < cols; i++) {
                o.d.writeByte(TILE_CHARS.indexOf(row.charAt(i)));
            }
        }
        o.d.writeShort(2);
        o.d.writeByte(0);
        o.d.writeByte(intro);
        o.d.writeByte(1);
        o.d.writeByte(restart);
        return o;
    }

    static void sprites(Out o, byte[]... sprites) throws IOException {
        o.d.writeShort(sprites.length);
        for (byte[] s : sprites) {
            o.d.write(s);
        }
    }

    static void actors(Out o, Hero... actors) throws IOException {
        o.d.writeShort(actors.length);
        for (Hero h : actors) {
            h.writeTo(o, h.sprite);
        }
        o.d.writeShort(0);                        // the short loadLevel skips
    }

    static void doors(Out o, byte[]... doors) throws IOException {
        o.d.writeShort(doors.length);
        for (byte[] d : doors) {
            o.d.write(d);
        }
    }

    /** A door: effect type, effect value, a skipped short, its sprite. */
    static byte[] door(int type, int value, byte[] sprite) throws IOException {
        Out o = new Out();
        o.d.writeByte(type);
        o.d.writeByte(value);
        o.d.writeShort(0);
        o.d.write(sprite);
        return o.bytes();
    }

    /** Sprite.readFrom: template, then key/value records; x and y come first. */
    static byte[] sprite(int template, int x, int y, int... props) throws IOException {
        Out o = new Out();
        o.d.writeByte(template);
        o.d.writeShort(2 + props.length / 2);
        o.d.writeByte(X);
        o.d.writeShort(x);
        o.d.writeByte(Y);
        o.d.writeShort(y);
        for (int i = 0; i < props.length; i += 2) {
            int key = props[i];
            int v = props[i + 1];
            o.d.writeByte(key);
            switch (key) {
                case 0: case 1: case 2: o.d.writeShort(v); break;
                case 5: case 12: o.d.writeBoolean(v != 0); break;
                default: o.d.writeByte(v); break;
            }
        }
        return o.bytes();
    }

    /** Hero.readFrom: name, nameId, tagged entries; the sprite follows. */
    static final class Hero {
        final String name;
        final int nameId;
        final Out tags = new Out();
        int count;
        byte[] sprite;

        Hero(String name) {
            this(name, -1);
        }

        Hero(String name, int nameId) {
            this.name = name;
            this.nameId = nameId;
        }

        Hero tag(int t) throws IOException {
            tags.d.writeByte(t);
            count++;
            return this;
        }

        Hero power(int tens) throws IOException { tag(0).tags.d.writeByte(tens); return this; }
        Hero rank(int r) throws IOException { tag(1).tags.d.writeByte(r); return this; }
        Hero experience(int e) throws IOException { tag(2).tags.d.writeShort(e); return this; }
        Hero units(int... u) throws IOException { return list(4, u); }
        Hero cards(int... c) throws IOException { return list(5, c); }
        Hero canSpeak(boolean b) throws IOException { tag(13).tags.d.writeBoolean(b); return this; }
        Hero messages(int... m) throws IOException { return bytes(7, m); }
        Hero scripts(int... s) throws IOException { return bytes(9, s); }

        /** Spells: the count is in bytes, (kind, value) pairs. */
        Hero spells(int... kv) throws IOException { return bytes(6, kv); }

        /** Units and cards: a count of entries, one byte each. */
        Hero list(int t, int[] v) throws IOException {
            tag(t).tags.d.writeShort(v.length);
            for (int b : v) {
                tags.d.writeByte(b);
            }
            return this;
        }

        /** Tags 6-9, 14, 15: a short length and the bytes; tags 10-12: one byte. */
        Hero bytes(int t, int... v) throws IOException {
            if (t >= 10 && t <= 12) {
                tag(t).tags.d.writeByte(v[0]);
                return this;
            }
            return list(t, v);
        }

        Hero sprite(int template, int x, int y, int... props) throws IOException {
            sprite = WorldData.sprite(template, x, y, props);
            return this;
        }

        void writeTo(Out o, byte[] spritePart) throws IOException {
            o.d.writeUTF(name);
            o.d.writeByte(nameId);
            o.d.writeShort(count);
            o.d.write(tags.bytes());
            o.d.write(spritePart);
        }
    }

    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);

        byte[] bytes() throws IOException {
            d.flush();
            return buf.toByteArray();
        }
    }
}

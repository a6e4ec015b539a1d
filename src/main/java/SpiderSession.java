/*
 * Builds a game on SessionBase in which a player sprite walks between six stopping columns, up to
 * eight spiders climb and drop at random, and a hunter sprite is moved to the opposite edge each
 * time the player meets it at an end column. Positions are fixed-point with 8 fractional bits, so
 * 20 << 8 is 20 whole units. Each step polls piece 0 for input, updates player and hunter, then
 * spiders, and counts a lost life when the player's frame 5 animation ends. Frame changes go
 * through setFrame, which reads the frame's row of spriteParams.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SpiderSession extends SessionBase {
    public String getGameName() {
        return "SPIDERS";
    }

    /**
     * Returns the first of the eight slots that is not active, or null when all are.
     */
    private Sprite findInactiveSpider() {
        for (int i = 0; i < 8; ++i) {
            if (this.spiders[i].active) continue;
            return this.spiders[i];
        }
        return null;
    }

    /**
     * Rebuilds every sprite: the player at the leftmost column (x 20, counter 0) and the hunter at
     * x 118 in frame 6 with chasing off; spiders are placed afterwards by spawnSpiders.
     */
    public boolean setupGame() {
        this.spiders = new Sprite[8];
        for (int i = 0; i < 8; ++i) {
            this.spiders[i] = new Sprite(i);
        }
        this.player = new Sprite(0);
        this.hunter = new Sprite(-1);
        this.setFrame(this.player, 0);
        this.player.active = true;
        this.player.setPosition(20 << 8, 95 << 8);
        this.player.counter = 0;
        this.setFrame(this.hunter, 6);
        this.hunter.active = true;
        this.hunter.setPosition(118 << 8, 96 << 8);
        this.chasing = false;
        this.input = new InputState();
        return true;
    }

    private void setFrame(Sprite p, int frame) {
        p.frame = frame;
        // Each frame owns eight table entries, so frame 9 starts at index 72.
        int offset = frame * 8;
        int framew = spriteParams[offset++];
        int frameh = spriteParams[offset++];
        int subw = spriteParams[offset++];
        int subh = spriteParams[offset++];
        int cells = spriteParams[offset++];
        int steps = spriteParams[offset++];
        int column = spriteParams[offset++];
        int mode = spriteParams[offset++];
        p.setAnimation(mode, column, framew, frameh, cells, 0, steps);
        // Shift binds looser than minus, so bounds are centred: frame 0 has width 16 << 8 and
        // bounds width 4 << 8, giving a left offset of (12 << 8) >> 1 = 6 << 8, and a top offset
        // of 0 since both heights are 32 << 8.
        p.setBounds(framew - subw >> 1, frameh - subh >> 1, subw, subh);
    }

    private boolean updateActors(int keys) {
        // When the player's animation reports true, frames 3 and 4 return to standing frame 0,
        // frame 3 also adding 10 points, while frame 5 returns false so step counts a lost life.
        if (this.player.animate()) {
            switch (this.player.frame) {
                case 3: {
                    this.addPoints(10);
                    this.setFrame(this.player, 0);
                    this.startupHandler.onGameEvent(2);
                    break;
                }
                case 4: {
                    this.setFrame(this.player, 0);
                    break;
                }
                case 5: {
                    return false;
                }
            }
        }
        if (this.hunter.active && this.player.frame != 5) {
            this.hunter.animate();
            if (this.chasing) {
                // While chasing, the meeting at the left end puts the player in frame 3 and sends
                // the hunter back to x 118 in frame 6; otherwise meeting at the right end (110)
                // turns chasing on and moves the hunter to x 10 in frame 7. The hunter is frozen
                // while the player is in frame 5.
                if (this.player.x == 20 << 8 && this.hunter.x <= 20 << 8) {
                    this.setFrame(this.player, 3);
                    this.startupHandler.onGameEvent(1);
                    this.chasing = false;
                    this.setFrame(this.hunter, 6);
                    this.hunter.setPosition(118 << 8, 96 << 8);
                }
            } else if (this.player.x == 110 << 8 && this.hunter.x >= 110 << 8) {
                this.setFrame(this.player, 4);
                this.startupHandler.onGameEvent(0);
                this.chasing = true;
                this.setFrame(this.hunter, 7);
                this.hunter.setPosition(10 << 8, 96 << 8);
            }
        }
        int prevX = this.player.x;
        int prevY = this.player.y;
        switch (this.player.frame) {
            case 0: {
                // Bit 1 walks left and wins when both bits are set; counter is the player's column
                // index 0..5, so no walk starts past either end.
                if ((keys & 1) != 0) {
                    if (this.player.counter > 0) {
                        this.setFrame(this.player, 1);
                    } else {
                        this.setFrame(this.player, 0);
                    }
                } else if ((keys & 2) != 0) {
                    if (this.player.counter < 5) {
                        this.setFrame(this.player, 2);
                    } else {
                        this.setFrame(this.player, 0);
                    }
                }
                this.player.setPosition(prevX, prevY);
                break;
            }
            case 1: {
                // Moves 512 per step, 2 whole units; columns are 18 units apart, 9 steps, so x
                // hits each column exactly. Example: leaving 110 << 8, after 9 steps x is 92 << 8,
                // counter becomes 4, and the walk goes on only while bit 1 is held. Column 20, and
                // on the right column 110, always stop it.
                this.player.setPosition(this.player.x - 512, this.player.y);
                switch (this.player.x) {
                    case 20 << 8: {
                        this.player.counter = 0;
                        this.setFrame(this.player, 0);
                        break;
                    }
                    case 38 << 8: {
                        this.player.counter = 1;
                        if ((keys & 1) != 0) break;
                        this.setFrame(this.player, 0);
                        break;
                    }
                    case 56 << 8: {
                        this.player.counter = 2;
                        if ((keys & 1) != 0) break;
                        this.setFrame(this.player, 0);
                        break;
                    }
                    case 74 << 8: {
                        this.player.counter = 3;
                        if ((keys & 1) != 0) break;
                        this.setFrame(this.player, 0);
                        break;
                    }
                    case 92 << 8: {
                        this.player.counter = 4;
                        if ((keys & 1) != 0) break;
                        this.setFrame(this.player, 0);
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.player.setPosition(this.player.x + 512, this.player.y);
                switch (this.player.x) {
                    case 38 << 8: {
                        this.player.counter = 1;
                        if ((keys & 2) != 0) break;
                        this.setFrame(this.player, 0);
                        break;
                    }
                    case 56 << 8: {
                        this.player.counter = 2;
                        if ((keys & 2) != 0) break;
                        this.setFrame(this.player, 0);
                        break;
                    }
                    case 74 << 8: {
                        this.player.counter = 3;
                        if ((keys & 2) != 0) break;
                        this.setFrame(this.player, 0);
                        break;
                    }
                    case 92 << 8: {
                        this.player.counter = 4;
                        if ((keys & 2) != 0) break;
                        this.setFrame(this.player, 0);
                        break;
                    }
                    case 110 << 8: {
                        this.player.counter = 5;
                        this.setFrame(this.player, 0);
                        break;
                    }
                }
            }
        }
        return true;
    }

    private void updateSpiders() {
        for (int i = 0; i < 8; ++i) {
            Sprite p = this.spiders[i];
            if (!p.active) continue;
            p.animate();
            switch (p.frame) {
                // Frame 8 waits out counter; at zero it picks the next move and a new delay of 10
                // to 40 steps.
                case 8: {
                    if (p.counter > 0) {
                        --p.counter;
                        break;
                    }
                    int delay = 10 + this.randomUpTo(30);
                    // randomUpTo(30) gives 0 to 30, so the quotient is 0 for 0-9, 1 for 10-19, 2
                    // for 20-29 and 3 only for 30.
                    switch (this.randomUpTo(30) / 10) {
                        case 0: {
                            this.setFrame(p, 8);
                            break;
                        }
                        case 1: {
                            this.setFrame(p, 10);
                            break;
                        }
                        // Quotients 2 and 3, 11 of 31 outcomes, choose climbing, unless the spider
                        // is already at the top row 16, where it keeps frame 8.
                        default: {
                            if (p.y <= 16 << 8) break;
                            this.setFrame(p, 9);
                        }
                    }
                    // Set after setFrame, so the chosen move runs for the full delay.
                    p.counter = delay;
                    // A spider at or below the bottom limit 73 is sent climbing whatever was
                    // picked.
                    if (p.y < 73 << 8) break;
                    this.setFrame(p, 9);
                    break;
                }
                case 9: {
                    if (p.counter > 0) {
                        // Climbs one unit per step, clamped at 16; when counter runs out, frame 8
                        // starts with counter 0, so the next pick comes on the following step.
                        p.setPosition(p.x, p.y - 256);
                        --p.counter;
                        if (p.y < 16 << 8) {
                            p.setPosition(p.x, 16 << 8);
                        }
                    } else {
                        this.setFrame(p, 8);
                    }
                    break;
                }
                case 10: {
                    if (p.counter > 0) {
                        // Drops speedStep per step, clamped at the bottom limit 73.
                        p.setPosition(p.x, p.y + this.speedStep);
                        --p.counter;
                        if (p.y > 73 << 8) {
                            p.setPosition(p.x, 73 << 8);
                        }
                    } else {
                        this.setFrame(p, 8);
                    }
                }
                default: {
                    break;
                }
            }
            // Setting the player to frame 5 here means at most one spider catches the player per
            // step; the player is moved under that spider.
            if (!p.collides(this.player) || this.player.frame == 5) continue;
            this.startupHandler.onGameEvent(3);
            this.setFrame(p, 11);
            this.setFrame(this.player, 5);
            this.player.setPosition(p.x, this.player.y);
        }
    }

    public boolean init(int width, int height, int level, Piece[] pieces, startup callbacks, String levelName) {
        // Set before super.init, which runs setupGame; spawnSpiders must follow super.init because
        // it needs the sprites setupGame builds.
        this.originX = width << 8;
        this.originY = height << 8;
        if (!super.init(width, height, level, pieces, callbacks, levelName)) {
            return false;
        }
        // Drop speeds 336, 384 and 512 are 1.3125, 1.5 and 2 units per step. Any other level
        // leaves these three fields as they were.
        switch (level) {
            case 0: {
                this.spawnDelay = 100;
                this.speedStep = 336;
                this.lives = 4;
                break;
            }
            case 1: {
                this.spawnDelay = 90;
                this.speedStep = 384;
                this.lives = 3;
                break;
            }
            case 2: {
                this.spawnDelay = 80;
                this.speedStep = 512;
                this.lives = 2;
                break;
            }
        }
        this.lastTick = this.tick = 0;
        this.spawnSpiders();
        return true;
    }

    public void resume() {
        // Whatever state the base leaves, all sprites are rebuilt at their start positions and
        // respawned; lives and score are kept.
        super.resume();
        this.clearGame();
        this.setupGame();
        this.lastTick = this.tick = 0;
        this.spawnSpiders();
    }

    public void clearGame() {
        this.spiders = null;
        this.player = null;
        this.hunter = null;
        this.input = null;
        // After this, setupGame must run again before step or writeExtra, which use the sprites.
        Runtime.getRuntime().gc();
    }

    public int getExtraSize() {
        // Must match writeExtra: one byte, four ints and one boolean make 18 bytes, leaving 180
        // for the ten sprite records, 18 each including the frame byte.
        return 198;
    }

    public void writeExtra(DataOutputStream os) throws IOException {
        os.writeByte(this.lives);
        os.writeInt(this.tick);
        os.writeInt(this.lastTick);
        os.writeInt(this.score);
        os.writeInt(this.speedStep);
        os.writeBoolean(this.chasing);
        for (int i = 0; i < 8; ++i) {
            os.writeByte(this.spiders[i].frame);
            this.spiders[i].save(os);
        }
        os.writeByte(this.player.frame);
        this.player.save(os);
        os.writeByte(this.hunter.frame);
        this.hunter.save(os);
    }

    public void readExtra(DataInputStream is) throws IOException {
        this.lives = is.readByte();
        this.tick = is.readInt();
        this.lastTick = is.readInt();
        this.score = is.readInt();
        this.speedStep = is.readInt();
        this.chasing = is.readBoolean();
        for (int i = 0; i < 8; ++i) {
            // Sprites must already exist, as SessionBase.load ensures by calling init first;
            // setFrame rebuilds animation and bounds before each sprite's stored data is loaded.
            this.setFrame(this.spiders[i], is.readByte());
            this.spiders[i].load(is);
        }
        this.setFrame(this.player, is.readUnsignedByte());
        this.player.load(is);
        this.setFrame(this.hunter, is.readUnsignedByte());
        this.hunter.load(is);
    }

    private void spawnSpiders() {
        // Six spiders start on the top row above the six player columns, x 20 to 110 in steps of
        // 18; x advances even when no slot is free.
        int x = 20 << 8;
        int y = 16 << 8;
        for (int i = 0; i < 6; ++i) {
            Sprite p = this.findInactiveSpider();
            if (p != null) {
                this.setFrame(p, 8);
                p.active = true;
                p.setPosition(x, y);
                p.counter = 0;
            }
            x += 18 << 8;
        }
    }

    /**
     * Piece 0 fills input before the actors move. On a lost life the state becomes 4 when lives
     * reach 0, otherwise 3. Spiders still update and tick still advances in the same call.
     */
    public int step() {
        this.pieces[0].poll(this, this.input);
        if (!this.updateActors(this.input.keys)) {
            this.lives--;
            if (this.lives == 0) {
                this.cachedPieces = null;
                this.setState(4);
            } else {
                this.setState(3);
            }
        }
        this.updateSpiders();
        ++this.tick;
        return this.state;
    }

    public void addPoints(int points) {
        // Variant 1 doubles and variant 2 triples the points, so the 10-point reward from frame 3
        // becomes 20 or 30; other variants keep it at 10.
        switch (this.getVariant()) {
            case 1: {
                points *= 2;
                break;
            }
            case 2: {
                points *= 3;
            }
        }
        this.pieces[0].addScore(points, false);
    }

    public int getSpawnDelay() {
        return this.spawnDelay;
    }

    public Sprite[] spiders;
    public Sprite player;
    public Sprite hunter;
    public boolean chasing;
    public InputState input;
    private int originX;
    private int originY;
    private int speedStep;
    private int spawnDelay;
    public int lives;
    public int tick;
    public int score;
    private int lastTick;
    // Eight values per frame: frame width, frame height, bounds width, bounds height, then animation parameters.
    private static final int[] spriteParams = new int[]{16 << 8, 32 << 8, 4 << 8, 32 << 8, 2, 1, 0, 0, 16 << 8, 32 << 8, 4 << 8, 32 << 8, 3, 1, 0, 2, 16 << 8, 32 << 8, 4 << 8, 32 << 8, 3, 1, 0, 2, 16 << 8, 32 << 8, 4 << 8, 4 << 8, 3, 1, 0, 1, 16 << 8, 32 << 8, 4 << 8, 4 << 8, 3, 1, 0, 1, 16 << 8, 32 << 8, 4 << 8, 4 << 8, 5, 2, 0, 1, 10 << 8, 15 << 8, 10 << 8, 15 << 8, 1, 1, 0, 0, 10 << 8, 15 << 8, 10 << 8, 15 << 8, 1, 1, 0, 0, 16 << 8, 24 << 8, 4 << 8, 24 << 8, 2, 1, 0, 0, 16 << 8, 24 << 8, 4 << 8, 24 << 8, 2, 1, 0, 0, 16 << 8, 24 << 8, 4 << 8, 24 << 8, 2, 1, 0, 0, 16 << 8, 24 << 8, 4 << 8, 24 << 8, 2, 1, 0, 0};
}

/*
 * Drives SpiderSession through seeded games and checks state codes, actor positions, events and
 * saved bytes. Each test builds a game with newGame or quietGame, sets keys on the shared piece,
 * and advances with step or run. The test class is also the event receiver, so every event the
 * session raises ends up in the events list in order. Every session here is started before init or
 * load, and the save and load helpers pass through byte arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * Implementing startup lets the test pass itself as the receiver; JUnit 4 makes a new instance per
 * test, so events starts empty in each.
 */
public class SpiderSessionTest implements startup {
    /**
     * Starts a game at the level with seed 1 and piece 0 saved with the session.
     */
    private SpiderSession newGame(int level) {
        SpiderSession s = new SpiderSession();
        // The seed is set before init, and the tests that count on particular random spider moves
        // expect the same outcome on every run.
        s.setSeed(1);
        // The field is replaced by each call, so run, the score checks and the load tests always
        // use the piece of the most recently built game.
        this.piece = new Piece(0, 1);
        assertTrue(s.start());
        assertTrue(s.init(128, 128, level, new Piece[]{this.piece}, this, null));
        return s;
    }

    /**
     * Takes the spiders away so that nothing bites.
     */
    private SpiderSession quietGame(int level) {
        SpiderSession s = this.newGame(level);
        // The loop covers 8 slots, including slots 6 and 7, which newGame already leaves inactive.
        for (int i = 0; i < 8; ++i) {
            s.spiders[i].active = false;
        }
        return s;
    }

    /**
     * Holds the keys for n steps.
     */
    private void run(SpiderSession s, int keys, int n) {
        // The keys are set once and stay held for all n steps, because Piece.poll copies them into
        // the input on every step.
        this.piece.keys = keys;
        for (int i = 0; i < n; ++i) {
            s.step();
        }
    }

    private byte[] save(SpiderSession s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        s.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private SpiderSession load(byte[] bytes, Piece[] pieces) throws IOException {
        SpiderSession s = new SpiderSession();
        // start comes before load, in the same order Main uses.
        s.start();
        s.load(new DataInputStream(new ByteArrayInputStream(bytes)), pieces, this);
        return s;
    }

    public void onGameEvent(int event) {
        this.events.add(event);
    }

    @Test
    public void newGameSetsLivesDescentAndActors() throws IOException {
        int[] lives = {4, 3, 2};
        int[] descent = {336, 384, 512};
        for (int level = 0; level < 3; ++level) {
            SpiderSession s = this.newGame(level);
            assertEquals(2, s.getState());
            assertEquals(lives[level], s.lives);
            // speedStep follows the 11-byte header, the 8-byte piece record, the terminator and 13 bytes.
            assertEquals(descent[level], new DataInputStream(new ByteArrayInputStream(this.save(s), 33, 4)).readInt());
        }
        SpiderSession s = this.newGame(0);
        for (int i = 0; i < 6; ++i) {
            assertTrue(s.spiders[i].active);
            // Shifting binds looser than + and *, so the value is (20 + 18 * i) << 8. Spider 5
            // sits at 110 << 8, which is the player's stop 5 in the walk test.
            assertEquals(20 + 18 * i << 8, s.spiders[i].x);
        }
        assertFalse(s.spiders[6].active);
        assertEquals(20 << 8, s.player.x);
        assertEquals(118 << 8, s.hunter.x);
        // Calling init again on a session that already holds a game returns false.
        assertFalse(s.init(128, 128, 0, new Piece[]{new Piece(0, 1)}, this, null));
        SpiderSession fresh = new SpiderSession();
        fresh.start();
        // With null pieces init fails, and the session stays in state 1, started with no game.
        assertFalse(fresh.init(128, 128, 0, null, this, null));
        assertEquals(1, fresh.getState());
    }

    @Test
    public void keysWalkStopToStopAndNeverPastTheEnds() {
        SpiderSession s = this.quietGame(0);
        // Holding left at stop 0 leaves the player where he is.
        this.run(s, 1, 5);
        assertEquals(20 << 8, s.player.x);
        // One step starts the walk, the key is let go at once: the player halts at the next stop.
        this.run(s, 2, 1);
        this.run(s, 0, 20);
        assertEquals(38 << 8, s.player.x);
        assertEquals(1, s.player.counter);
        // Stops are 18 apart, and counter is the stop index: 20 + 5 * 18 = 110.
        this.run(s, 2, 60);
        assertEquals(110 << 8, s.player.x);
        assertEquals(5, s.player.counter);
        this.run(s, 1, 200);
        assertEquals(20 << 8, s.player.x);
        assertEquals(0, s.player.counter);
    }

    @Test
    public void spidersWaitClimbAndDescendAtRandom() {
        SpiderSession s = this.newGame(0);
        boolean waited = false;
        boolean descended = false;
        boolean climbedMidway = false;
        int[] frames = new int[6];
        for (int t = 0; t < 1000; ++t) {
            if (s.step() == 3) {
                s.resume();
            }
            for (int i = 0; i < 6; ++i) {
                Sprite p = s.spiders[i];
                // These flags need only to become true once in 1000 steps; a bite is resumed so
                // the loop keeps playing.
                waited |= p.frame == 8 && p.counter > 0;
                descended |= p.frame == 10 && p.y > 16 << 8;
                // A climb rolled above the bottom, where no climb is forced.
                climbedMidway |= p.frame == 9 && frames[i] == 8 && p.y < 73 << 8;
                frames[i] = p.frame;
            }
        }
        assertTrue(waited && descended && climbedMidway);
    }

    @Test
    public void chaseHomeScoresByVariant() {
        int[] points = {10, 20, 30};
        for (int level = 0; level < 3; ++level) {
            this.events.clear();
            SpiderSession s = this.quietGame(level);
            // After 47 steps to the right the chase has begun (event 0), but the player has not
            // yet come home.
            this.run(s, 2, 47);
            assertEquals(List.of(0), this.events);
            assertTrue(s.chasing);
            // Walking back left reaches home and raises event 1. The points are counted only when
            // the scoring ends, two steps later.
            this.run(s, 1, 49);
            assertEquals(List.of(0, 1), this.events);
            // A spider all the way down at the home stop misses the player while he scores.
            Sprite spider = s.spiders[0];
            spider.active = true;
            spider.frame = 10;
            spider.counter = 100;
            spider.y = 73 << 8;
            this.run(s, 0, 2);
            assertEquals(List.of(0, 1), this.events);
            // The third step ends the scoring, and the player standing again is bitten.
            this.run(s, 0, 1);
            assertEquals(List.of(0, 1, 2, 3), this.events);
            assertEquals(points[level], this.piece.score);
        }
    }

    @Test
    public void biteCostsALifeThenTheGameEnds() {
        SpiderSession s = this.newGame(2);
        // A spider one stop away does not bite.
        s.spiders[1].y = 73 << 8;
        assertEquals(2, s.step());
        assertFalse(this.events.contains(3));
        for (int life = 1; life >= 0; --life) {
            s.spiders[0].y = 73 << 8;
            assertEquals(2, s.step());
            assertEquals(3, (int)this.events.get(this.events.size() - 1));
            // The bite shows up as event 3 at once, but the state stays 2 for these 9 steps; the
            // next step returns 3 or, on the last life, 4.
            this.run(s, 0, 9);
            assertEquals(2, s.getState());
            // Level 2 starts with 2 lives, so the first bite leaves 1 and returns 3, and the
            // second leaves 0 and returns 4.
            assertEquals(life == 1 ? 3 : 4, s.step());
            assertEquals(life, s.lives);
            s.resume();
        }
    }

    @Test
    public void resumeRebuildsActorsAndKeepsLivesAndScore() {
        SpiderSession s = this.quietGame(0);
        this.run(s, 2, 47);
        this.run(s, 1, 60);
        this.run(s, 0, 3);
        s.spiders[0].active = true;
        s.spiders[0].y = 73 << 8;
        this.piece.keys = 2;
        // This steps until the bite finishes with state 3.
        while (s.step() != 3) {
        }
        s.resume();
        assertEquals(2, s.getState());
        assertEquals(0, this.piece.keys);
        assertEquals(3, s.lives);
        assertEquals(10, this.piece.score);
        assertEquals(0, s.player.frame);
        assertEquals(16 << 8, s.spiders[0].y);
        assertEquals(118 << 8, s.hunter.x);
    }

    @Test
    public void setLevelOnlyWhilePlayingOrOver() throws IOException {
        SpiderSession s = this.newGame(2);
        assertTrue(s.setLevel(1));
        // Byte 10, the last byte of the 11-byte header, holds the level.
        assertEquals(1, this.save(s)[10]);
        for (int i = 0; i < 2; ++i) {
            s.spiders[0].y = 73 << 8;
            // This steps until the state leaves 2 after the bite.
            while (s.step() == 2) {
            }
            s.resume();
        }
        assertEquals(4, s.getState());
        // After game over, setLevel is accepted and the game is playing again.
        assertTrue(s.setLevel(0));
        assertEquals(2, s.getState());
        s.end();
        // After end, setLevel is refused.
        assertFalse(s.setLevel(0));
    }

    @Test
    public void saveAndLoadRestoreTheWholeGame() throws IOException {
        SpiderSession s = this.newGame(1);
        this.run(s, 2, 30);
        this.piece.addScore(40, false);
        byte[] bytes = this.save(s);
        // getSerializedSize matches the number of bytes save actually wrote.
        assertEquals(s.getSerializedSize(), bytes.length);
        Piece other = new Piece(0, 1);
        SpiderSession copy = this.load(bytes, new Piece[]{other});
        assertEquals(40, other.score);
        // Saving the loaded copy gives back the same bytes, so load restores everything that save
        // writes.
        assertArrayEquals(bytes, this.save(copy));
        s.end();
        assertEquals(1, s.getState());
        try {
            this.save(s);
            // Saving a session that has ended throws IOException.
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void loadSkipsUnknownRecordsAndRefusesRequiredOnes() throws IOException {
        this.newGame(0);
        SpiderSession s = new SpiderSession();
        s.start();
        // Piece 7 has flag 1, so it is saved but not required. A load that gets only piece 0 skips
        // its record.
        s.init(128, 128, 0, new Piece[]{this.piece, new Piece(7, 1)}, this, null);
        Piece mine = new Piece(0, 1);
        this.load(this.save(s), new Piece[]{mine});
        SpiderSession required = new SpiderSession();
        required.start();
        // Flags 3 make piece 7 required, so loading without it must throw.
        required.init(128, 128, 0, new Piece[]{this.piece, new Piece(7, 3)}, this, null);
        SpiderSession into = new SpiderSession();
        into.start();
        try {
            into.load(new DataInputStream(new ByteArrayInputStream(this.save(required))), new Piece[]{mine}, this);
            fail();
        } catch (IOException expected) {
        }
        // The same session still loads a valid stream after the failed load.
        into.load(new DataInputStream(new ByteArrayInputStream(this.save(s))), new Piece[]{mine}, this);
    }

    @Test
    public void endStopsThePiecesAndResetRefusesInit() {
        SpiderSession s = this.newGame(0);
        this.piece.keys = 2;
        s.end();
        assertEquals(1, s.getState());
        assertEquals(0, this.piece.keys);
        // After end the state is 1 again, and a new init succeeds.
        assertTrue(s.init(128, 128, 0, new Piece[]{this.piece}, this, null));
        s.reset();
        assertEquals(0, s.getState());
        // After reset the state is 0, and init is refused until start is called again.
        assertFalse(s.init(128, 128, 0, new Piece[]{this.piece}, this, null));
    }

    @Test
    public void mainContinuesASavedGame() throws IOException {
        File file = File.createTempFile("spiders", ".sav");
        file.delete();
        String[] args = {"0", file.getPath()};
        // The file does not exist yet, so the first run starts a new game. Its line ends are
        // skipped, leaving 10 right-key steps, and the game is saved because it is still playing.
        // The second run loads that game and adds 10 more steps.
        new Main().run(args, new ByteArrayInputStream("rrrrr\nrrrrr\n".getBytes()));
        new Main().run(args, new ByteArrayInputStream("rrrrrrrrrr".getBytes()));
        SpiderSession s = this.load(Files.readAllBytes(file.toPath()), new Piece[]{new Piece(0, 1)});
        file.delete();
        // Twenty right-key steps in total end at stop 2: 20 + 2 * 18 = 58.
        assertEquals(58 << 8, s.player.x);
    }

    private Piece piece;
    private List<Integer> events = new ArrayList<Integer>();
}

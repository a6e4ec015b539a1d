import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A part that the caller creates and hands to init or load. Piece 0 gives the session its keys
 * and takes its points. Flag bit 1 saves it with the session, bit 2 makes it required on load.
 */
public class Piece {
    public Piece(int id, int flags) {
        this.id = id;
        this.flags = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * A new game's score starts at 0, and the piece always accepts the session.
     */
    public boolean attach(SessionBase session) {
        this.score = 0;
        return true;
    }

    /**
     * Drops the keys still held.
     */
    public void start() {
        this.keys = 0;
    }

    /**
     * Drops the keys still held.
     */
    public void stop() {
        this.keys = 0;
    }

    /**
     * Copies into the input the keys that the caller set.
     */
    public void poll(SessionBase session, InputState input) {
        input.keys = this.keys;
    }

    public void addScore(int points, boolean bonus) {
        this.score += points;
    }

    /**
     * The record is the score as an int, so it is 4 bytes.
     */
    public int getSize() {
        return 4;
    }

    public void save(DataOutputStream os) throws IOException {
        os.writeInt(this.score);
    }

    public void load(DataInputStream is) throws IOException {
        this.score = is.readInt();
    }

    public int id;
    public int keys;
    public int score;
    private int flags;
}

/*
 * Runs a game session through numbered states and writes it to and reads it from a byte stream.
 * Subclasses supply setupGame, clearGame and the extra save data, while the base attaches, starts
 * and stops the Piece array. A session must be moved to state 1 by start before init or load
 * succeed; init moves it to 2, end returns it to 1, and save works only in 2. setState keeps the
 * prior value in prevState, which is saved and restored with the session.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class SessionBase extends Random {
    // Returns a random value from 0 to n inclusive.
    public int randomUpTo(int n) {
        // Masking turns Math.abs(Integer.MIN_VALUE), which stays negative, into 0, so r lies in
        // 0..2^31-1; r times (n+1) is done in long and shifted down 31 bits, so with n = 30 the
        // largest r gives 30 and r = 0 gives 0.
        return (int)((long)(Math.abs(this.nextInt()) & Integer.MAX_VALUE) * (n + 1) >>> 31);
    }

    public void setState(int state) {
        this.prevState = this.state;
        this.state = state;
    }

    public boolean start() {
        this.setState(1);
        return true;
    }

    public void reset() {
        this.setState(0);
    }

    /**
     * Fields are overwritten before piece and game setup run, so a failed setup leaves them
     * changed while the state stays 1; only full success reaches state 2.
     */
    public boolean init(int width, int height, int level, Piece[] pieces, startup callbacks, String levelName) {
        if (this.state != 1) {
            return false;
        }
        if (pieces == null) {
            return false;
        }
        this.cols = width;
        this.rows = height;
        this.variant = level;
        this.startupHandler = callbacks;
        this.pieces = pieces;
        this.cachedPieces = null;
        // Stops at the first piece whose attach fails; pieces attached before it stay attached.
        if (!this.initPieces()) {
            return false;
        }
        if (!this.setupGame()) {
            return false;
        }
        this.setState(2);
        return true;
    }

    public void end() {
        this.setState(1);
        this.clearGame();
        if (this.pieces != null) {
            this.stopPieces();
        }
        this.cachedPieces = null;
    }

    /**
     * Only states 5, 3 and 10 or more return to 2, and only from 3 are the pieces restarted; any
     * other state is left as it is.
     */
    public void resume() {
        if (this.state == 5) {
            this.setState(2);
        } else if (this.state == 3) {
            this.setState(2);
            this.startPieces();
        } else if (this.state >= 10) {
            this.setState(2);
        }
    }

    public int getState() {
        return this.state;
    }

    public boolean setLevel(int level) {
        if (this.state != 4 && this.state != 2) {
            return false;
        }
        // The cache and difficulty change before the pieces check, so a false return for null
        // pieces still leaves them changed.
        this.cachedPieces = null;
        this.difficulty = level;
        if (this.pieces == null) {
            return false;
        }
        this.setState(2);
        return true;
    }

    public int getVariant() {
        return this.variant;
    }

    public void save(DataOutputStream os) throws IOException {
        if (this.state != 2) {
            throw new IOException();
        }
        os.writeInt(this.cols);
        os.writeInt(this.rows);
        os.writeByte(this.variant);
        os.writeByte(this.prevState);
        os.writeByte(this.difficulty);
        for (int i = 0; i < this.pieces.length; ++i) {
            Piece p = this.pieces[i];
            if ((p.getFlags() & 1) == 0) continue;
            os.writeByte(p.id);
            os.writeByte(p.getFlags());
            os.writeShort(p.getSize());
            p.save(os);
        }
        // readByte returns this byte as -1, the value that ends the record loop in load.
        os.writeByte(255);
        this.writeExtra(os);
    }

    public void load(DataInputStream is, Piece[] pieces, startup callbacks) throws IOException {
        if (is == null) {
            throw new IOException();
        }
        if (this.state != 1) {
            throw new IOException();
        }
        int width = is.readInt();
        int height = is.readInt();
        byte level = is.readByte();
        byte prevState = is.readByte();
        byte difficulty = is.readByte();
        if (!this.init(width, height, level, pieces, callbacks, null)) {
            throw new IOException("I can't initialize new game session");
        }
        if (!this.setLevel(difficulty)) {
            this.end();
            throw new IOException();
        }
        // Restored after init and setLevel because both call setState, which overwrites prevState.
        this.prevState = prevState;
        try {
            while (true) {
                byte id;
                if ((id = is.readByte()) == -1) break;
                byte flags = is.readByte();
                short size = is.readShort();
                Piece p = this.findPiece(id);
                if (p == null) {
                    // An unknown id aborts the load when its flag bit 2 is set; otherwise its
                    // payload is skipped, the mask reading size as unsigned so a stored -1 skips
                    // 65535 bytes.
                    if ((flags & 2) != 0) {
                        throw new IOException();
                    }
                    is.skipBytes(size & 0xFFFF);
                    continue;
                }
                p.load(is);
            }
            this.readExtra(is);
        }
        catch (IOException e) {
            // Failures in records or extra data end the session back in state 1; header and init
            // failures throw without calling end.
            this.end();
            e.printStackTrace();
            throw new IOException();
        }
    }

    public int getSerializedSize() {
        // Mirrors save: 11 header bytes, then 4 record-header bytes plus getSize per flagged
        // piece, then 1 end marker. Example: pieces of size 10 and 20 with extra size 198 give 11
        // + 14 + 24 + 1 + 198 = 248.
        int size = 4 + 4 + 1 + 1 + 1;
        if (this.pieces != null) {
            for (int i = 0; i < this.pieces.length; ++i) {
                if ((this.pieces[i].getFlags() & 1) == 0) continue;
                size += 4 + this.pieces[i].getSize();
            }
            ++size;
        } else {
            // Without a pieces array a flat 100 bytes is counted in place of the records.
            size += 100;
        }
        size += this.getExtraSize();
        return size;
    }

    public Piece[] getCachedPieces() {
        return this.cachedPieces;
    }

    public Piece findPiece(int id) {
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i].id != id) continue;
            return this.pieces[i];
        }
        return null;
    }

    public boolean initPieces() {
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i].attach(this)) continue;
            return false;
        }
        return true;
    }

    public void startPieces() {
        for (int i = 0; i < this.pieces.length; ++i) {
            this.pieces[i].start();
        }
    }

    public void stopPieces() {
        for (int i = 0; i < this.pieces.length; ++i) {
            this.pieces[i].stop();
        }
    }

    public abstract boolean setupGame();

    public abstract void clearGame();

    public abstract int getExtraSize();

    public abstract void writeExtra(DataOutputStream out) throws IOException;

    public abstract void readExtra(DataInputStream in) throws IOException;

    public int cols;
    public int rows;
    public int variant;
    public int prevState;
    public int state;
    public int difficulty;
    public startup startupHandler;
    public Piece[] pieces;
    public Piece[] cachedPieces;
    // Sine values scaled by 256, 64 steps per full turn.
    public static final int[] SINE_TABLE = new int[]{0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255, 256, 255, 251, 245, 237, 226, 213, 198, 181, 162, 142, 121, 98, 74, 50, 25, 0, -25, -50, -74, -98, -121, -142, -162, -181, -198, -213, -226, -237, -245, -251, -255, -256, -255, -251, -245, -237, -226, -213, -198, -181, -162, -142, -121, -98, -74, -50, -25};
}

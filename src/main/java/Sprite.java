import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An actor at x, y (the top left of its frame) with a hit box inside the frame. Positions and
 * sizes carry 8 fractional bits.
 */
public class Sprite {
    public Sprite(int id) {
        this.id = id;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The hit box, relative to the top left of the frame.
     */
    public void setBounds(int x, int y, int w, int h) {
        this.boundsX = x;
        this.boundsY = y;
        this.boundsW = w;
        this.boundsH = h;
    }

    /**
     * Mode 0 loops, 1 plays once and holds its last cell, 2 is the walk, which loops. Column and
     * row are not used here. Starts again at the first cell.
     */
    public void setAnimation(int mode, int column, int width, int height, int cells, int row, int steps) {
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.cells = cells;
        this.steps = steps;
        this.cell = 0;
        this.step = 0;
    }

    /**
     * Advances one step. Returns true when the animation has shown all its cells; a looping one
     * then starts again, mode 1 holds its last cell and keeps returning true.
     */
    public boolean animate() {
        if (this.cell >= this.cells) {
            return true;
        }
        if (++this.step < this.steps) {
            return false;
        }
        this.step = 0;
        if (++this.cell < this.cells) {
            return false;
        }
        if (this.mode != 1) {
            this.cell = 0;
        }
        return true;
    }

    /**
     * True when both are active and their hit boxes overlap.
     */
    public boolean collides(Sprite other) {
        if (!this.active || !other.active) {
            return false;
        }
        int ax = this.x + this.boundsX;
        int ay = this.y + this.boundsY;
        int bx = other.x + other.boundsX;
        int by = other.y + other.boundsY;
        return ax < bx + other.boundsW && bx < ax + this.boundsW && ay < by + other.boundsH && by < ay + this.boundsH;
    }

    /**
     * Writes 17 bytes: active, x, y, counter, then the cell and step as shorts.
     */
    public void save(DataOutputStream os) throws IOException {
        os.writeBoolean(this.active);
        os.writeInt(this.x);
        os.writeInt(this.y);
        os.writeInt(this.counter);
        os.writeShort(this.cell);
        os.writeShort(this.step);
    }

    public void load(DataInputStream is) throws IOException {
        this.active = is.readBoolean();
        this.x = is.readInt();
        this.y = is.readInt();
        this.counter = is.readInt();
        this.cell = is.readShort();
        this.step = is.readShort();
    }

    public int id;
    public boolean active;
    public int frame;
    public int counter;
    public int x;
    public int y;
    public int width;
    public int height;
    private int boundsX;
    private int boundsY;
    private int boundsW;
    private int boundsH;
    private int mode;
    private int cells;
    private int steps;
    private int cell;
    private int step;
}

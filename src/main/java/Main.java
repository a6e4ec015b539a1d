import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a game from typed keys: java -cp target/classes Main [level] [file]. Each character of
 * standard input is one step: l holds left, r holds right, any other holds no key, and line ends
 * are skipped. A named file is loaded when it exists and saved at the end while the game is on.
 */
public class Main implements startup {
    public static void main(String[] args) throws IOException {
        new Main().run(args, System.in);
    }

    public void run(String[] args, InputStream in) throws IOException {
        int level = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = args.length > 1 ? new File(args[1]) : null;
        Piece[] pieces = new Piece[]{new Piece(0, 1)};
        this.session.start();
        if (file != null && file.exists()) {
            try (DataInputStream is = new DataInputStream(new FileInputStream(file))) {
                this.session.load(is, pieces, this);
            }
        } else if (!this.session.init(128, 128, level, pieces, this, null)) {
            throw new IOException("I can't initialize new game session");
        }
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n' || c == '\r') continue;
            pieces[0].keys = c == 'l' ? 1 : c == 'r' ? 2 : 0;
            ++this.steps;
            int state = this.session.step();
            if (state == 3) {
                System.out.println("step " + this.steps + ": life lost, " + this.session.lives + " left");
                this.session.resume();
            } else if (state == 4) {
                System.out.println("step " + this.steps + ": game over");
                break;
            }
        }
        System.out.println("state " + this.session.getState() + ", lives " + this.session.lives + ", score " + pieces[0].score + ", stop " + this.session.player.counter);
        if (file != null && this.session.getState() == 2) {
            try (DataOutputStream os = new DataOutputStream(new FileOutputStream(file))) {
                this.session.save(os);
            }
        }
        this.session.end();
    }

    /**
     * Prints the event with the step that raised it.
     */
    public void onGameEvent(int event) {
        System.out.println("step " + this.steps + ": event " + event);
    }

    private SpiderSession session = new SpiderSession();
    private int steps;
}

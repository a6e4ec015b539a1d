/**
 * The input that piece 0 fills before the actors move. Key bit 1 is left and bit 2 is right.
 */
public class InputState {
    public int keys;
}

/**
 * Receives the session's game events: 0 the chase starts, 1 home, 2 points scored, 3 bitten.
 */
public interface startup {
    public void onGameEvent(int event);
}

package unnamed;

public final class WormState {
    public int score;
    public int speedBase;
    public int graceTicks;
    public int pattern;
    public boolean special;
    public int timeLeft;

    public WormState() {
        reset();
    }

    private void reset() {
        speedBase = 7;
        setPattern(1);
        graceTicks = 0;
        score = 0;
        timeLeft = 1000;
    }

    public final void addScore(int points) {
        score += points;
    }

    public final void tickGrace() {
        if (graceTicks > 0) {
            graceTicks--;
        }
    }

    public final void setPattern(int index) {
        if (index <= 0 || index >= 255) {
            index = 1;
        }
        else if (index >= 100 && index <= 200) {
            index = 1;
        }

        pattern = index;
        special = false;

        if (pattern % 21 == 2 || pattern % 21 == 3 || pattern % 21 == 4
                || pattern % 21 == 8 || pattern % 21 == 10
                || pattern % 21 == 11 || pattern % 21 == 13
                || pattern % 21 == 16 || pattern % 21 == 17
                || pattern % 21 == 19 || pattern % 21 == 20
                || pattern % 21 == 0)
        {
            special = true;
        }
    }
}

/*
 * Tracks a run's score, lives, bonus countdown and level. setLevel keeps the level in range and
 * marks some levels as special. A new instance starts at level 1 with 7 lives.
 */
package unnamed;

public final class WormState {
    public int score;
    public int lives;
    public int bonusTicks;
    public int level;
    public boolean special;
    public int nextLifeScore;

    public WormState() {
        reset();
    }

    private void reset() {
        lives = 7;
        setLevel(1);
        bonusTicks = 0;
        score = 0;
        nextLifeScore = 1000;
    }

    public final void addScore(int points) {
        score += points;
    }

    public final void tickBonus() {
        // The countdown stops at zero and never goes negative.
        if (bonusTicks > 0) {
            bonusTicks--;
        }
    }

    public final void setLevel(int index) {
        // Levels at or below 0, at or above 255, or from 100 to 200 all fall back to 1.
        if (index <= 0 || index >= 255) {
            index = 1;
        }
        else if (index >= 100 && index <= 200) {
            index = 1;
        }

        level = index;
        special = false;

        // A level is special by its remainder mod 21; for example, level 23 gives 2 and is
        // special, while level 22 gives 1 and is not.
        if (level % 21 == 2 || level % 21 == 3 || level % 21 == 4
                || level % 21 == 8 || level % 21 == 10
                || level % 21 == 11 || level % 21 == 13
                || level % 21 == 16 || level % 21 == 17
                || level % 21 == 19 || level % 21 == 20
                || level % 21 == 0)
        {
            special = true;
        }
    }
}

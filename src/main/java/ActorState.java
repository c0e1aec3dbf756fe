/**
 * Mutable per-actor record of sprite frames, position, motion, animation timing and score
 * counters. Only kind is set by the constructor; reset zeroes the motion and scoring fields and
 * sets maxTime to 80, leaving frames, indices, flags, anim and kind as they were.
 */
public class ActorState {

    public void reset() {
        maxTime = 80;
        frame = 0;
        counter = 0;
        x = 0;
        y = 0;
        speed = 0;
        direction = 0;
        phase = 0;
        hits = 0;
        score = 0;
        lives = 0;
    }

    public SpriteImage frames[];
    public int indices[];
    public int flags;
    public int frame;
    public int anim;
    public int maxTime;
    public int counter;
    public int x;
    public int y;
    public int speed;
    public int direction;
    public int kind;
    public int hits;
    public int phase;
    public int score;
    public int lives;

    public ActorState(int kind) {
        this.kind = kind;
    }

    public void setFrames(SpriteImage sprite) {
        frames = new SpriteImage[]{sprite};
    }
}

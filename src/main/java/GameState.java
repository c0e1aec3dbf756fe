public final class GameState {
	public int speedX;
	public int speedY;
	public int state;
	public int frame;
	public int stamina;
	public int timer;
	public int score;
	public int lives;
	public int health;
	public int ammo;
	public int coins;
	public int type;
	public int combo;
	// Rivals only: lane slot 0-6, the slot blended from, and distance from the camera.
	public int laneSlot;
	public int prevLaneSlot;
	public int depth;

	public SpriteImage[] sprites;
	public int[] frameDelays;

	public GameState(final int type) {
		this.type = type;
	}

	/**
	 * type, ammo, coins, sprites and frameDelays keep their values across a reset.
	 */
	public final void reset() {
		health = 80;
		lives = 0;
		score = 0;
		speedX = 0;
		frame = 0;
		state = 0;
		speedY = 0;
		timer = 0;
		stamina = 0;
		combo = 0;
	}

	public final void setSprite(final SpriteImage sprite) {
		sprites = new SpriteImage[] { sprite };
	}
}

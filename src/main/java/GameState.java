public final class GameState {
	public int position;
	public int screenX;
	public int screenY;
	public int frame;
	public int jumpSpeed;
	public int speed;
	public int extraSpeed;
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
	public int[] raceData;

	public GameState(final int type) {
		this.type = type;
	}

	/**
	 * type, ammo, coins, sprites and raceData keep their values across a reset.
	 */
	public final void reset() {
		health = 80;
		lives = 0;
		extraSpeed = 0;
		position = 0;
		frame = 0;
		screenY = 0;
		screenX = 0;
		speed = 0;
		jumpSpeed = 0;
		combo = 0;
	}

	public final void setSprite(final SpriteImage sprite) {
		sprites = new SpriteImage[] { sprite };
	}
}

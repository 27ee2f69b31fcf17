/**
 * A bird crossing the screen. It starts at the right edge of the view at a random height; the
 * world's render moves it 2 px left a frame and drops it once it has left.
 */
public final class Popup {
	public AnimationPlayer animation;
	public int x;
	public int y;
	public GameWorld world;

	Popup(SpriteData sprite, GameWorld world) {
		this.world = world;
		this.animation = new AnimationPlayer(sprite);
		// 240 is the view's width, so the bird starts at the view's right edge.
		this.x = world.getViewX() + 240;
		// The height is a random offset from the view's top.
		this.y = world.getViewY() + GameUtil.randomInt(320);
	}
}

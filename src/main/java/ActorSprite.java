/*
 * Plays one transient effect at a world position: draw paints it, mostly offset by the world's
 * view, and update counts its frames and then takes the sprite out of the world's effects list.
 * How long it lives depends on frameCount and the number of update calls, not on how far draw has
 * advanced the animation.
 */
import javax.microedition.lcdui.Graphics;

// Short-lived animated effect; removed from the world's list once its frames run out
public final class ActorSprite {
  private GameWorld world;
  private AnimationPlayer animation;
  
  private int x;
  private int y;
  private byte kind; // 4, 6 and 8 are drawn specially
  private byte frame;
  /**
   * Lifetime in update calls: the sprite is removed on the call after frame reaches frameCount -
   * 1.
   */
  private byte frameCount;
  private int param; // Number shown for kind 6, direction for kind 8
  
  ActorSprite(final GameWorld aWorld, final byte aKind, final int aStartX, final int aStartY) {
    world = aWorld;
    kind = aKind;
    x = aStartX;
    y = aStartY;
    animation = new AnimationPlayer(world.explodeSprites[aKind]);
    frame = 0;
    // Lifetime equals the frame count of the animation taken from explodeSprites[aKind].
    frameCount = (byte) animation.getFrameCount();
  }
  
  ActorSprite(final GameWorld aWorld, final byte aKind, final int aStartX, final int aStartY, final int aParam) {
    world = aWorld;
    kind = aKind;
    x = aStartX;
    y = aStartY;
    frame = 0;
    if (aKind == 6) {   // "+N" popup
      frameCount = 8;
    }
    else if (aKind == 8) {
      frameCount = 4;
    }
    param = aParam;
    // Only kind 8 gets an animation here; the kind 6 popup is painted from the number and plus
    // images instead.
    if (aKind == 8) {
      animation = new AnimationPlayer(world.explodeSprites[aKind]);
    }
  }
  
  public final void draw(final Graphics aGraphics) {
    switch (kind) {
    case 4:
      animation.paintAndAdvance(aGraphics, x - world.getViewX(), y - world.getViewY() - 8);
      break;
    case 6:	// "+N" popup
      Draw.drawNumber(aGraphics, world.yellowNumImage, param, x - world.getViewX(), y - world.getViewY() - 15, 9, 12, 0, false, 20);
      Draw.drawImage(aGraphics, world.plusImage, x - world.getViewX(), y - world.getViewY() - 13, 24);
      break;
    case 8:
      // Drawn at a fixed screen position; param picks the animation sequence
      switch (param) {
      case 1:
        // The sequence is set only when it differs, so repeated draws don't set it again; a param
        // other than 1 or 2 keeps the current sequence.
        if (animation.getSequence() != 0) {
          animation.setSequence(0);
        }
        break;
      case 2:
        if (animation.getSequence() != 1) {
          animation.setSequence(1);
        }
        break;
      }
      animation.paintAndAdvance(aGraphics, 102, 299);
      break;
    default:
      animation.paintAndAdvance(aGraphics, x - world.getViewX(), y - world.getViewY());
    }
  }
  
  public final void update() {
    // For a kind 6 popup with 8 frames, seven calls raise it by 14 pixels and the eighth removes
    // it.
    if (frame < frameCount - 1) {
      switch (kind) {
      case 6:
        y -= 2; // the popup floats upwards
        break;
      default:
        break;
      }
      ++frame;
    }
    else {
      frame = 0;
      if (world.getEffects().contains(this)) {
        world.getEffects().remove(this);
      }
    }
  }
}

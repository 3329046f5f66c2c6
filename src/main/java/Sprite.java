/*
 * Plays a frame sequence from a CartoonResource. setAnimation picks a sequence and rewinds it,
 * each draw shows the current frame, and advanceFrame holds each frame for a per-frame count of
 * calls, flagging finished when the sequence wraps.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
  public int speed = 0;

  public CartoonResource animation;
  private short animIndex;
  private short frameIndex;
  private short frameTick;
  public boolean finished;
  public boolean visible = true;

  public final void setAnimation(short index)
  {
    this.animIndex = index;
    this.frameIndex = 0;
    this.frameTick = 0;
    this.finished = false;
    this.visible = true;
  }

  private int currentFrame() {
    return this.animation.partIds[this.animIndex][this.frameIndex];
  }

  /**
   * A frame lasts partFlags plus one calls: with 2, ticks 1 and 2 keep it and tick 3 moves on.
   * Returns true only on the call that wraps to frame 0.
   */
  private boolean advanceFrame() {
    this.frameTick = ((short)(this.frameTick + 1));
    if (this.frameTick > this.animation.partFlags[this.animIndex][this.frameIndex]) {
      this.frameIndex = ((short)(this.frameIndex + 1));
      this.frameTick = 0;
      if (this.frameIndex >= this.animation.partIds[this.animIndex].length) {
        this.frameIndex = 0;
        return true;
      }
    }
    return false;
  }

  public final boolean isFinished() {
    return this.finished;
  }

  public final void drawAnimated(Graphics g, boolean advance, int x, int y, boolean unusedFlipX, boolean unusedFlipY)
  {
    // While BattleView's state is 1 or 2 the sprite hides itself, and only setAnimation makes it
    // visible again.
    if ((BattleView.getInstance().getState() == 2) || (BattleView.getInstance().getState() == 1))
    {
      this.visible = false;
      return;
    }

    if (!this.visible) {
      return;
    }

    CartoonResource.draw(g, this.animation.images, this.animation, currentFrame(), x, y, true, false);
    if (advance)
      this.finished = advanceFrame();
  }

  /**
   * Draws even when not visible and always advances. A RuntimeException is printed and skipped.
   */
  public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, boolean ignored)
  {
    try
    {
      CartoonResource.draw(g, this.animation.images, this.animation, this.animation.partIds[this.animIndex][this.frameIndex], x, y, flipX, flipY);
      this.finished = advanceFrame();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  public final void setAnimationSet(int setId)
  {
    // Other ids leave the animation unchanged.
    switch (setId) {
    case 1:
      this.animation = GameCanvas.aniDaji;
      break;
    case 2:
      this.animation = GameCanvas.aniFire;
    }
  }

  public final void drawIfVisible(Graphics g, boolean advance, int x, int y)
  {
    if ((BattleView.getInstance().getState() == 2) || (BattleView.getInstance().getState() == 1))
    {
      this.visible = false;
      return;
    }

    if (!this.visible) {
      return;
    }

    CartoonResource.draw(g, this.animation.images, this.animation, currentFrame(), x, y, false, false);
    if (advance)
      this.finished = advanceFrame();
  }
}

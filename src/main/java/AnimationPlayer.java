/*
 * Plays one sequence at a time from a SpriteData, where a sequence lists frame indices and each
 * frame lists parts that each draw one image region at an offset. setSequence picks a sequence and
 * shows its first step; nextStep moves through the steps in a cycle and reports a wrap through
 * looped; paintAndAdvance draws the current frame and then steps. drawFrame turns each part's
 * stored code into a drawing transform and, for a nonzero frame transform, combines the two and
 * moves the part's box.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {

	private SpriteData data;
	private int sequence;
	private int frame;
	private int step;
	private boolean looped;
	private boolean visible;

	public AnimationPlayer(SpriteData spriteData) {
		data = spriteData;
		visible = true;
	}

	public final boolean setSequence(int sequenceIndex) {
		if (sequenceIndex < 0 || sequenceIndex >= data.sequenceCount) {
			return false;
		}
		sequence = sequenceIndex;
		step = 0;
		// setFrame ignores indices outside 0 to frameCount - 1, so such a sequence entry leaves
		// the previous frame in place.
		setFrame(getFrameIndex(step));
		looped = false;
		return true;
	}

	public final int getSequence() {
		return sequence;
	}

	private void setFrame(int frameIndex) {
		if (frameIndex < 0 || frameIndex >= data.frameCount) {
			return;
		}
		frame = frameIndex;
	}

	public final int getFrameCount() {
		return data.frameCount;
	}

	public final int getFrameDuration() {
		// Returns header word 5 minus word 4 of the current frame, or 0 for a frame with no parts.
		return (data.frames[frame][1] == 0 ? 0 : data.frames[frame][5]) - (data.frames[frame][1] == 0 ? 0 : data.frames[frame][4]);
	}

	private int getFrameIndex(int stepIndex) {
		// Step entries start at word 4, after the sequence header.
		return data.sequences[sequence][stepIndex + 4];
	}

	private int getStepCount() {
		return data.sequences[sequence][1];
	}

	public final void nextStep() {
		// With 3 steps, step 2 goes to 0; a sequence with no steps throws ArithmeticException
		// here.
		step = ++step % getStepCount();
		setFrame(getFrameIndex(step));

		// looped is true only after the call that lands on step 0 and is cleared by the next call,
		// so a one-step sequence alternates true and false.
		if (!looped) {
			if (step == 0) {
				looped = true;
				return;
			}
		} else {
			looped = false;
		}
	}

	public final boolean isLooped() {
		return looped;
	}

	public final void paintAndAdvance(Graphics graphics, int x, int y) {
		if (!visible) {
			return;
		}
		drawFrame(graphics, x, y, frame, (byte) 0);
		nextStep();
	}

	public final void paint(Graphics graphics, int x, int y) {
		if (!visible) {
			return;
		}
		drawFrame(graphics, x, y, frame, (byte) 0);
	}

	public final void drawFrame(Graphics graphics, int x, int y, int frameIndex, byte transform) {
		int regionX = 0;
		int regionY = 0;
		int regionWidth = 0;
		int regionHeight = 0;

		// Part records start at word 8, four words each: region, x offset, y offset and flip code.
		for (int part = 0; part < data.frames[frameIndex][1]; part++) {

			int offset = 8 + part * 4;
			int region = data.frames[frameIndex][offset];
			int offsetX = data.frames[frameIndex][offset + 1];
			int offsetY = data.frames[frameIndex][offset + 2];
			int flags = data.frames[frameIndex][offset + 3];

			// map the stored flip/rotation code to the drawing transform
			int mapped = 0;
			// Codes outside 1 to 7, including 0, leave mapped at 0.
			switch (flags) {
				case 1:
					mapped = 6;
					break;

				case 2:
					mapped = 4;
					break;

				case 3:
					mapped = 2;
					break;

				case 4:
					mapped = 7;
					break;

				case 5:
					mapped = 1;
					break;

				case 6:
					mapped = 3;
					break;

				case 7:
					mapped = 5;
					break;
			}
			byte partTransform = (byte) mapped;
			regionX = data.regions[region][0];
			regionY = data.regions[region][1];
			regionWidth = data.regions[region][2];
			regionHeight = data.regions[region][3];
			if(transform != 0){
				int width = regionWidth;
				int height = regionHeight;
				switch(partTransform){
					// For odd codes width and height swap before the box is moved, while
					// drawImageRegion still gets the region's own size.
					case 1:case 3:case 5:case 7:
						width = regionHeight;
						height = regionWidth;
						break;
				}
				// rotationTable is indexed by part code, then frame transform; transformRegion
				// moves the box by the frame transform alone.
				partTransform = Draw.rotationTable[partTransform][transform];
				int box[] = {offsetX,offsetY,width,height};
				int movedBox[] = GameUtil.transformRegion(box,transform);
				offsetX=movedBox[0];offsetY=movedBox[1];
			}
			// 0x14 equals Graphics.TOP | Graphics.LEFT.
			Draw.drawImageRegion(graphics, data.image, (x + offsetX), (y + offsetY), regionX, regionY, regionWidth, regionHeight, partTransform, 0x14);
		}

	}
}

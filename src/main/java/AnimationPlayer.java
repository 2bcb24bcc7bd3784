import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays one animation from a SpriteSheet on screen.
 * Advances frame timing and delegates drawing to the spriteSheet data.
 */
public final class AnimationPlayer {

	/**
	 * Index into the sheet's animFrames and animFrameCount. It is not range-checked here; a bad
	 * value only makes draw and advance quietly do nothing.
	 */
	public int animationIndex;   // Which animation to play
	public int x;
	public int y;
	public boolean finished;
	public int frameTicks;       // Ticks since last frame advance
	public int frameIndex;       // Current frame within the animation

	public AnimationPlayer(int animIndex, int startX, int startY) {
		animationIndex = animIndex;
		x = startX;
		y = startY;
		frameTicks = 0;
		frameIndex = 0;
		finished = false;
	}

	/**
	 * animationIndex, frameTicks and frameIndex keep their default 0, so this starts on animation
	 * 0, frame 0.
	 */
	public AnimationPlayer() {
		x = 0;
		y = 0;
		finished = false;
	}

	/**
	 * Draws the current animation frame to the graphics context.
	 * 
	 * @param g Graphics to draw on
	 * @param ss SpriteSheet containing the sprite data
	 */
	public final void draw(Graphics g, SpriteSheet ss) {
		try {
			int spriteIndex = ss.animFrames[animationIndex][frameIndex];
			
			for (int part = 0; part < ss.partCounts[spriteIndex]; part++) {
				int partIndex = ss.partIndices[spriteIndex][part];
				
				// Convert flip flags: bit 0 = vertical flip, bit 1 = horizontal flip
				byte flags = ss.partFlipFlags[spriteIndex][part];
				// Both bits together give TRANS_ROT180 (3), which flips both ways.
				int transform = Sprite.TRANS_NONE;
				if ((flags & 1) != 0) transform = Sprite.TRANS_MIRROR_ROT180;	// Flip vertically
				if ((flags & 2) != 0) transform |= Sprite.TRANS_MIRROR;	// Flip horizontally
				
				// A failure in one part is caught here so the remaining parts of the frame still
				// draw.
				try {
					// The corrections below shift only this part; the player's own x and y stay.
					int partX = x;
					int partY = y;
					// Per-part position adjustments for the character sheet
					if (ss.equals(Game.charSheet)) {
						switch (partIndex) {
							case 12:
							case 74:
							case 75:
								partY += 2;
								break;
							case 67:
							case 72:
								partX++;
								break;
							case 73:
								partX += 4;
								break;
							case 119:  // Stops drawing the remaining parts
								// Ends draw entirely, so parts listed after this one are never
								// drawn.
								return;
						}
					} else {
						// Adjustments for all other sheets
						
						if (partIndex == 45 || partIndex == 49) {
							partX += 2;
						}
						
						// Extra vertical offset for part 412 in levels 3 and 23
						if (partIndex == 412) {
							// Only these two levels get the offset; in any other level part 412 is
							// drawn unshifted.
							if (Game.currentLevel == 3 || Game.currentLevel == 23) {
								partY += 7;
							}
						} else if (partIndex == 340 || partIndex == 341 || partIndex == 342 || 
								   partIndex == 324 || partIndex == 326 || partIndex == 329) {
							partY--;  // Move up 1 pixel for certain parts
						}
					}
					
					// Draw the sprite part
					g.drawRegion(
						ss.imageCache[ss.partTypeSlot[partIndex]],
						ss.partSrcX[partIndex],
						ss.partSrcY[partIndex],
						ss.partWidth[partIndex],
						ss.partHeight[partIndex],
						transform,
						partX + ss.partOffsetX[spriteIndex][part],
						partY + ss.partOffsetY[spriteIndex][part],
						0
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Ignore errors
		}
	}

	/**
	 * Starts playing a new animation.
	 * 
	 * @param animIndex Animation to play
	 * @param startX Starting X position
	 * @param startY Starting Y position
	 */
	public final void play(int animIndex, int startX, int startY) {
		animationIndex = animIndex;
		x = startX;
		y = startY;
		frameTicks = 0;
		frameIndex = 0;
		finished = false;
	}

	/**
	 * Moves the animation to a new position without changing the animation.
	 */
	public final void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	/**
	 * Advances the animation by one frame if enough ticks have passed.
	 * Handles looping and offset application.
	 * 
	 * @param ss SpriteSheet containing the animation data
	 * @param applyOffsets Whether to add the last frame's offset to the position when the animation ends
	 */
	public final void advance(SpriteSheet ss, boolean applyOffsets) {
		// An out-of-range animation or frame index throws, and the state is left as it was at that
		// point.
		try {
			if (finished) {
				return;
			}
			
			// The tick count must exceed the duration, so a frame shows for duration + 1 calls.
			// For example, a duration of 2 advances on the third call.
			frameTicks++;
			
			// Check if it's time to advance to the next frame
			if (frameTicks > ss.frameDuration[ss.animFrames[animationIndex][frameIndex]]) {
				frameTicks = 0;
				frameIndex++;
				
				if (frameIndex >= ss.animFrameCount[animationIndex]) {
					// Animation reached the end
					if (applyOffsets) {
						// frameIndex already equals the frame count here, so minus 1 is the frame
						// just shown.
						int lastSprite = ss.animFrames[animationIndex][frameIndex - 1];
						x += ss.offsetX[lastSprite];
						y += ss.offsetY[lastSprite];
					}
					
					// 0 means play once. Any other value loops.
					if (ss.animLoop[animationIndex] == 0) {
						// Non-looping animation - stay on last frame
						frameIndex--;
						// Set after stepping back to the last frame; advance then does nothing
						// until play is called.
						finished = true;
					} else {
						// Looping animation - reset to first frame
						frameIndex = 0;
					}
				}
			}
		} catch (Exception e) {
			// Ignore errors
		}
	}
}

/*
 * A grid cell that holds one letter, draws itself according to a numeric state, and slides down to
 * a target Y when told to fall. startFall sets state 2 and a target; update then moves posY at a
 * fixed-point speed each tick until the target is reached, then switches to state 5 and turns on
 * screen shake. State 4 is the empty cell that clear() returns to, and state 3 draws nothing.
 */
import javax.microedition.lcdui.Graphics;

final class Cell {
	private Spelltris  game;
	private int        posX,
					   posY,
					   fallAccum,
					   fallTarget,
					   fallSpeed;
	public boolean     highlighted;
	public int         state;
	public char        letter;

	public Cell(Spelltris game, char letter) {
		this.game = game;
		this.letter = letter;
		highlighted = false;
		posY = 0;
		posX = 0;
		state = 4;
		fallTarget = -1;
		fallAccum = 0;
		// Speed in pixels per elapsed unit, scaled by 1024, so a fall covers the screen height in
		// about 1200 units; e.g. height 320 gives 327680/1200 = 273.
		fallSpeed = (GameMIDlet.screenHeight << 10) / 1200;
	}

	public final void draw(Graphics graphics) { 
		// State 4 shows no tile, only the bonus animation, and only while a bonus is active and
		// the cell still holds a letter.
		if (state == 4) {
			int clipX = graphics.getClipX(),
				clipY = graphics.getClipY(),
				clipW = graphics.getClipWidth(),
				clipH = graphics.getClipHeight();

			if ((game.bonusState != -1) && (letter != ' ')) {
				game.bonusAnim.draw(graphics, posX, posY, 0);
			}
			
			// The saved clip is put back so later drawing gets the caller's clip whatever the
			// animation left set.
			graphics.setClip(clipX, clipY, clipW, clipH);
		} else if (state != 3) {
			// Draw the back ground stuff
			switch (state) {
				case 0 : {
					if (highlighted) {
						// The highlight image is drawn without the shake offset, unlike the plain
						// cell image.
						graphics.drawImage(game.highlightImage, posX, posY, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(game.cellImage, posX+Spelltris.shakeOffsetX, posY+Spelltris.shakeOffsetY, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				case 1 : {
					graphics.drawImage(game.highlightImage, posX, posY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 5 : // Landed
				case 2 : { // Falling
					graphics.drawImage(game.cellImage, posX+Spelltris.shakeOffsetX, posY+Spelltris.shakeOffsetY, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
			
			if (letter != ' ') {
				int clipX = graphics.getClipX(),
					clipY = graphics.getClipY(),
					clipW = graphics.getClipWidth(),
					clipH = graphics.getClipHeight();
					
				// letterImage is a strip of cell-sized glyphs; clipping to the cell and shifting
				// the strip left by index*cellSize shows only this letter.
				graphics.setClip(posX, posY, game.cellSize, game.cellSize);
				if (!game.hasExtraLetters) {
					graphics.drawImage(game.letterImage, posX+Spelltris.shakeOffsetX+(game.letterOffsetY >> 1)-(game.indexOfLetter(letter)*game.cellSize), posY+Spelltris.shakeOffsetY+game.letterOffsetY, Graphics.TOP | Graphics.LEFT);
				} else {				
					int letterX = game.indexOfLetter(letter) * game.cellSize;
					if (letterX < game.letterImage.getWidth()) {
						graphics.drawImage(game.letterImage, posX+Spelltris.shakeOffsetX+(game.letterOffsetY >> 1)-letterX, posY+Spelltris.shakeOffsetY+game.letterOffsetY, Graphics.TOP | Graphics.LEFT);
					} else {
						// Indexes past the first strip continue in the extra image, e.g. cellSize
						// 16, strip width 416 and index 27 give 432-416 = 16, its second glyph.
						letterX -= game.letterImage.getWidth();
						graphics.drawImage(game.extraLetterImage, posX+Spelltris.shakeOffsetX+(game.letterOffsetY >> 1)-letterX, posY+Spelltris.shakeOffsetY+game.letterOffsetY, Graphics.TOP | Graphics.LEFT);
					}
				}

				graphics.setClip(clipX, clipY, clipW, clipH);
			}
		}
	}	
	
	public final void update(int elapsed) {
		// A fall runs only while fallTarget is positive; -1 means no fall is pending.
		if (fallTarget > 0) {
			int fallDelta;
			
			fallAccum += elapsed;
			// Elapsed time adds up until it makes at least one whole pixel; e.g. speed 273 with 2
			// units gives 546>>10 = 0, then 4 units give 1092>>10 = 1.
			if ((fallDelta = (fallAccum * fallSpeed) >> 10) != 0) {
				fallAccum = 0;
				posY += fallDelta;
				if (posY >= fallTarget) {
					posY = fallTarget;
					state = 5;					
					fallTarget = -1;
					Spelltris.setShaking(true);
				}
			}
		}
	}
	
	public final void clear() {
		state = 4;
		letter = ' ';
		highlighted = false;
		posY = 0;
	}
                          
	public final void startFall(int targetY) {
		state = 2;
		fallTarget = targetY;
	}
}

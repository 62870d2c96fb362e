import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Plays animations from a sprite sheet that is split into page images, which are loaded on demand.

public final class AnimationPlayer
{	
	/**
	 * The sheet is laid out as a header of four ints, an int offset per page, the page images,
	 * then the animation table at chunkArrayStart.
	 */
	private short[][][][] frames;		// [animation][frame][action][values]
	private short[] animationPages;
	private String[] animationNames;
	private String[][] frameNames;
	private short[][] frameDurations;
	
	private int sheetId;
	
	private Image[] pageImages;
	
	public int currentAnimation;
	public int currentFrame;
	
	public int queuedAnimation = -1;
	
	public int frameTime;
	
	
	AnimationPlayer()
	{
		pageImages = new Image[0];
	}
	
	AnimationPlayer(int index)
	{
		loadAnimations(index);
	}
	
	public final void loadAnimations(int index)
	{
		// Collect garbage before allocating the tables so loading large sheets is less likely to
		// run out of heap.
		System.gc();
		
		try
		{	
			sheetId = index;
			DataInputStream spriteSheet = Resources.getStream(sheetId);
			
			// Two header values that are not needed here
			spriteSheet.readInt();
			spriteSheet.readInt();
			int chunkArrayStart = spriteSheet.readInt();
			int numChunks = spriteSheet.readInt();
			
			// Create 1 page image slot for each chunk; the images are loaded on demand
			pageImages = new Image[numChunks];
			
			// Skip ahead to the animation data
			spriteSheet.skip(chunkArrayStart - 4);
			// Read the # of animations
			int animCount = spriteSheet.readInt();
			
			frames = new short[animCount][][][];
			animationNames = new String[animCount];
			animationPages = new short[animCount];
			frameNames = new String[animCount][];
			frameDurations = new short[animCount][];
			
			for (int i = 0; i < animCount; i++)
			{
				animationNames[i] = spriteSheet.readUTF();
				
				// Read how many frames this animation has
				short frameCount = spriteSheet.readShort();
				frames[i] = new short[frameCount][][];
				frameNames[i] = new String[frameCount];
				frameDurations[i] = new short[frameCount];
				
				for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
				{
					frameNames[i][frameIndex] = spriteSheet.readUTF();
					
					frameDurations[i][frameIndex] = spriteSheet.readShort();
					
					// Read how many actions the frame has
					short actionCount = spriteSheet.readShort();
					frames[i][frameIndex] = new short[actionCount][];
					
					for (int actionIndex = 0; actionIndex < actionCount; actionIndex++)
					{
						// 0: type			1: not used when drawing
						// 2: x				3: y
						// 4: width			5: height
						// 6: source x		7: source y
						frames[i][frameIndex][actionIndex] = new short[8];
						frames[i][frameIndex][actionIndex][0] = spriteSheet.readByte();
						frames[i][frameIndex][actionIndex][1] = spriteSheet.readByte();
						
						frames[i][frameIndex][actionIndex][2] = spriteSheet.readShort();
						frames[i][frameIndex][actionIndex][3] = spriteSheet.readShort();
						frames[i][frameIndex][actionIndex][4] = spriteSheet.readShort();
						frames[i][frameIndex][actionIndex][5] = spriteSheet.readShort();
						frames[i][frameIndex][actionIndex][6] = spriteSheet.readShort();
						frames[i][frameIndex][actionIndex][7] = spriteSheet.readShort();
					}
				}
				
				animationPages[i] = spriteSheet.readShort();
			}
			
			spriteSheet.close();
		}
		catch (Throwable t)
		{
		}
		
		System.gc();
	}
	
	/**
	 * Returns the encoded image bytes of one page, or null if reading fails.
	 */
	public final byte[] readPageBytes(int index)
	{
		try
		{
			DataInputStream spriteSheet = Resources.getStream(sheetId);
			
			spriteSheet.readInt();
			spriteSheet.readInt();
			spriteSheet.readInt();
			spriteSheet.readInt();
			
			// Seek to this page's entry in the offset table and follow it to the image data
			spriteSheet.skip(index * 4);
			// The page offset counts from the start of its own table entry; 4 is subtracted for the
			// offset int just read. For example, with index 2 the skip is 8 bytes, then an offset of
			// 100 skips 96 more.
			spriteSheet.skip(spriteSheet.readInt() - 4);
			
			// Read chunk image size and load image
			int imageSize = spriteSheet.readInt();
			
			byte[] imageData = new byte[imageSize];
			spriteSheet.readFully(imageData);
			
			spriteSheet.close();
			
			return imageData;
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	public final void loadPage(int index)
	{
		// Load the given page, or every page when index is -1, from the sprite sheet.
		for (int i = 0; i < pageImages.length; i++)
		{
			if (i == index || index == -1)
			{
				if (pageImages[i] != null)
				{
					// Already loaded
					continue;
				}
				
				byte[] imageData = readPageBytes(i);
				// Pages are cached, so each one is decoded from the sheet at most once.
				pageImages[i] = Image.createImage(imageData, 0, imageData.length);
			}
		}		
	}
	
	public final void setAnimation(int id)
	{
		if (currentAnimation != id)
		{
			// The modulo wraps out-of-range ids, so with 5 animations an id of 7 plays animation
			// 2; negative ids stay negative.
			currentAnimation = id  % frames.length;
			currentFrame = 0;
			frameTime = 0;
		}
	}
	
	public final void setFrame(int animationId, int frameId)
	{
		currentAnimation = animationId  % frames.length;
		currentFrame = frameId % frames[currentAnimation].length;
		frameTime = 0;
	}
	
	public final void setFollowAnimation(int id)
	{
		queuedAnimation = id % frames.length;
	}
	
	public final int getAnimationCount()
	{
		return frames.length;
	}
	
	public final int getFrameCount(int animationId)
	{
		return frames[animationId].length;
	}
	
	public final void update(int elapsed)
	{
		frameTime += elapsed;
		
		// Compensate for slow frame updates
		while (frameTime > frameDurations[currentAnimation][currentFrame])
		{
			frameTime -= frameDurations[currentAnimation][currentFrame];
			currentFrame++;
			
			if (currentFrame >= frames[currentAnimation].length)
			{
				// At the end of the animation, switch to the queued animation if there is one
				if (queuedAnimation != -1)
				{
					currentAnimation = queuedAnimation;
					queuedAnimation = -1;
				}
				currentFrame = 0;
			}
		}
	}
	
	public final void draw(final Graphics g, int x, int y, int transform)
	{
		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();
		
		// Action 0 of each frame holds the frame origin in slots 2 and 3; drawing starts at action
		// 1.
		short[][] frame = frames[currentAnimation][currentFrame];
		
		Image pageImage;
		
		if ((pageImage = pageImages[animationPages[currentAnimation]]) == null)
		{
			loadPage(animationPages[currentAnimation]);
			pageImage = pageImages[animationPages[currentAnimation]];
		}
		
		short originX = frame[0][2];
		short originY = frame[0][3];
		
		for (int iA = 1; iA < frame.length; iA++)
		{
			short[] action = frame[iA];
			
			int anchor;
			
			switch (action[0])
			{
				case 0:
					if (transform == 0)
					{
						anchor = Graphics.TOP | Graphics.LEFT;
						
						int xx = x - originX + action[2];
						int yy = y - originY + action[3];
						
						g.setClip(xx, yy, action[4], action[5]);
						g.drawImage(pageImage, xx - action[6], yy - action[7], anchor);
					}
					else if (transform == DirectGraphics.FLIP_HORIZONTAL)
					{
						anchor = Graphics.TOP | Graphics.LEFT;
						
						// For a horizontal flip, the part is mirrored about the origin; its right
						// edge lands where its left edge would be unflipped.
						int xx = x + originX - action[2] - action[4];
						int yy = y - originY + action[3];
					
						g.setClip(xx, yy, action[4], action[5]);
						
						DirectGraphics dg = DirectUtils.getDirectGraphics(g);
						// The flip mirrors the whole page, so source x is measured from the page's
						// right edge.
						dg.drawImage(pageImage, xx - pageImage.getWidth() + action[4] + action[6], yy - action[7], anchor, transform);
					}
					break;
				case 1:
					break;
			}
		}
		
		// Restore the caller's clip, which each part narrowed to its own rectangle.
		g.setClip(cX, cY, cW, cH);
	}
	
	public final int getFrameMetric(int animationId, int frameId, int value)
	{
		return frames[animationId][frameId][0][value];
	}
}

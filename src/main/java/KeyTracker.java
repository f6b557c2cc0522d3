/*
 * Tracks five game-action keys and one extra key code: each press adds one to that key's counter
 * unless muted and sets its held flag, each release clears the flag, and dirty records that a
 * counted press happened. reset zeroes the counters and clearHeld zeroes the flags.
 */
import javax.microedition.lcdui.Canvas;

class KeyTracker {
	public static int upCount;
	public static int downCount;
	public static int leftCount;
	public static int rightCount;
	public static int fireCount;
	public static int specialCount;
	
	public static int upHeld;
	public static int downHeld;
	public static int leftHeld;
	public static int rightHeld;
	public static int fireHeld;
	public static int specialHeld;
	
	public static boolean muted; // while set, presses are not counted
	public static boolean dirty;
	
	public static void reset() {
		// reset leaves muted false whatever it was before.
		muted = true;
		dirty = false;
		specialCount = fireCount = rightCount = leftCount = downCount = upCount = 0;
		muted = false;
	}
	
	public static void clearHeld() {
		specialHeld = fireHeld = rightHeld = leftHeld = downHeld = upHeld = 0;
	}
	
	public static void recordPress(int keyCode, int action) {
		int flag;
		if (muted) flag = 0;
		else {
			flag = 1;
			dirty = true;
		}
		
		// Key codes 22 and -22 count as the special key before the game action is checked, so they
		// never reach the switch.
		if(keyCode == 22 || keyCode== -22)
		{
			specialCount += flag;
			specialHeld = 1;
			return;
		}
		
		switch (action) {
			case Canvas.FIRE: fireCount += flag; fireHeld = 1;break;
			case Canvas.RIGHT: rightCount += flag; rightHeld = 1;break;
			case Canvas.LEFT: leftCount += flag; leftHeld = 1;break;
			case Canvas.DOWN: downCount += flag; downHeld = 1;break;
			case Canvas.UP: upCount += flag; upHeld = 1;break;
		}
		
	}
	
	public static void recordRelease(int keyCode, int action) {
		if(keyCode == 22 || keyCode== -22)
		{
			specialHeld = 0; 
			return;
		}
		
		switch (action) {
			case Canvas.UP: upHeld = 0; break;
			case Canvas.LEFT: leftHeld = 0; break;
			case Canvas.FIRE: fireHeld = 0; break;
			case Canvas.DOWN: downHeld = 0; break;
			case Canvas.RIGHT: rightHeld = 0; break;
		}
	}

}

class KeyTracker {
	public static int leftCount;
	public static int downCount;
	public static int rightCount;
	public static int fireCount;
	public static int upCount;
	public static int specialCount;
	
	public static int leftHeld;
	public static int downHeld;
	public static int rightHeld;
	public static int fireHeld;
	public static int upHeld;
	public static int specialHeld;
	
	public static boolean muted; // while set, presses are not counted
	public static boolean dirty;
	
	/**
	 * Counts are cleared while muted is set, and muted is false afterward.
	 */
	public static void reset() {
		muted = true;
		dirty = false;
		specialCount = upCount = fireCount = rightCount = downCount = leftCount = 0;
		muted = false;
	}
	
	public static void clearHeld() {
		specialHeld = upHeld = fireHeld = rightHeld = downHeld = leftHeld = 0;
	}
	
	/**
	 * A muted press still sets its held flag, but adds 0 to its count and leaves dirty unchanged.
	 */
	public static void recordPress(int keyCode, int action) {
		int flag;
		if (muted) flag = 0;
		else {
			flag = 1;
			dirty = true;
		}
		
		// These key codes are tested before action, so they never reach the switch.
		if(keyCode == 22 || keyCode== -22)
		{
			specialCount += flag;
			specialHeld = 1;
			return;
		}
		
		switch (action) {
			case 8: upCount += flag; upHeld = 1;break;
			case 5: fireCount += flag; fireHeld = 1;break;
			case 2: rightCount += flag; rightHeld = 1;break;
			case 6: downCount += flag; downHeld = 1;break;
			case 1: leftCount += flag; leftHeld = 1;break;
		}
		
	}
	
	/**
	 * Only held flags are cleared, and counts stay as they are.
	 */
	public static void recordRelease(int keyCode, int action) {
		if(keyCode == 22 || keyCode== -22)
		{
			specialHeld = 0; 
			return;
		}
		
		switch (action) {
			case 1: leftHeld = 0; break;
			case 2: rightHeld = 0; break;
			case 8: upHeld = 0; break;
			case 6: downHeld = 0; break;
			case 5: fireHeld = 0; break;
		}
	}

}

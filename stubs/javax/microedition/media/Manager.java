/*
 * Stand-in for the phone's MIDI player (JSR-135 Manager), which these machines lack: MicroEmulator
 * 2.0.1 lists no media types, and its own MIDI player needs a sound device. Placed ahead of
 * microemu-midp on the emulator's class path; only the members that MusicPlayer calls.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/midi" };
	}

	public static Player createPlayer(InputStream stream, String type) {
		return new SequencePlayer(stream);
	}
}

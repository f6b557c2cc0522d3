/*
 * Stand-in for the phone's MIDI player, which these machines lack (see Manager). It plays the
 * sequence on a javax.sound.midi Sequencer joined to no synthesizer, so it needs no sound device,
 * and tells its listeners END_OF_MEDIA at the end-of-track meta event.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

class SequencePlayer implements Player, MetaEventListener {
	private InputStream stream;
	private Sequencer sequencer;
	private int state = UNREALIZED;
	private Vector<PlayerListener> listeners = new Vector<PlayerListener>();

	SequencePlayer(InputStream stream) {
		this.stream = stream;
	}

	public void realize() throws MediaException {
		if (state != UNREALIZED) {
			return;
		}
		try {
			sequencer = MidiSystem.getSequencer(false);
			sequencer.open();
			sequencer.setSequence(MidiSystem.getSequence(stream));
			sequencer.addMetaEventListener(this);
		} catch (Exception ex) {
			throw new MediaException(ex.toString());
		}
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state != PREFETCHED) {
			return;
		}
		// Started again after the end of media, it plays from the beginning.
		if (sequencer.getTickPosition() >= sequencer.getTickLength()) {
			sequencer.setTickPosition(0);
		}
		sequencer.start();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) {
			sequencer.stop();
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if (state == PREFETCHED || state == STARTED) {
			sequencer.stop();
			sequencer.setTickPosition(0);
			state = REALIZED;
		}
	}

	public void close() {
		if (sequencer != null) {
			sequencer.close();
		}
		state = CLOSED;
	}

	public void meta(MetaMessage message) {
		if (message.getType() != 47 || state != STARTED) {
			return;
		}
		state = PREFETCHED;
		for (int i = 0; i < listeners.size(); i++) {
			listeners.elementAt(i).playerUpdate(this, PlayerListener.END_OF_MEDIA,
					Long.valueOf(sequencer.getMicrosecondPosition()));
		}
	}

	public int getState() {
		return state;
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * The playback position is never moved and TIME_UNKNOWN is returned, unlike a JSR-135 player,
	 * which seeks to the given time.
	 */
	public long setMediaTime(long time) {
		return TIME_UNKNOWN;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "audio/midi";
	}

	/**
	 * The count is ignored, so the sequence plays once, unlike a JSR-135 player, which repeats
	 * playback the given number of times.
	 */
	public void setLoopCount(int count) {
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String type) {
		return null;
	}
}

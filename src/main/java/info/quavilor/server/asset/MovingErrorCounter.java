package info.quavilor.server.asset;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * Counts errors among the last windowSize observations.
 */
public class MovingErrorCounter {

	private final CircularFifoBuffer window;
	private final AtomicInteger errors = new AtomicInteger();
	private final int allowedErrors;

	/**
	 * A moving error counter keeps track of error status
	 * of requests and allows to react to errors exceeding the given threshold.
	 *
	 * @param windowSize    a positive integer, if < 1 throws IAE
	 * @param allowedErrors a positive integer, if < 0 is set to 0
	 */
	public MovingErrorCounter(int windowSize, int allowedErrors) {
		if (windowSize < 1) {
			throw new IllegalArgumentException("Window size must be positive!");
		}
		this.window = new CircularFifoBuffer(windowSize);
		this.allowedErrors = Math.max(0, allowedErrors);
	}

	public boolean hasExceededThreshold() {
		// Strictly greater: with allowedErrors 2, the third error inside the window exceeds it.
		return errors.get() > allowedErrors;
	}

	public boolean observeOK() {
		return advanceWindow(false);
	}

	public boolean observeError() {
		return advanceWindow(true);
	}

	private boolean advanceWindow(boolean errorMovesIntoWindow) {
		synchronized (window) {
			// When the window is full, get() returns the oldest entry, which the add below evicts.
			boolean errorMovesOutOfWindow = window.isFull() && (Boolean) window.get();
			if (errorMovesIntoWindow && !errorMovesOutOfWindow) {
				// window filling either with e.g. 0 0 0 0 0 -> 1 0 0 0 0 or 0 1 0 0 0 -> 0 1 1 0 0
				errors.incrementAndGet();
			} else if (!errorMovesIntoWindow && errorMovesOutOfWindow) {
				// window flowing, either 0 0 0 0 1 0 -> 0 0 0 1 0 0
				errors.decrementAndGet();
			} // otherwise, either window filling stays 0 or window flowing stays 0 or 1
			window.add(errorMovesIntoWindow);
		}
		// Read outside the lock, so it may already include later observations.
		return hasExceededThreshold();
	}

	public String toString() {
		return "{ windowSize: " + window.maxSize() + ", allowedErrors: " + allowedErrors + ", errors: " + errors.intValue() + ", ok: " + (window.size() - errors.intValue()) + " }";
	}

	public int getAllowedErrors() {
		return allowedErrors;
	}

	public int getWindowSize() {
		// Number of observations so far, at most the size given to the constructor.
		return window.size();
	}
}

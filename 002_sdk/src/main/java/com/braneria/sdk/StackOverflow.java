package com.braneria.sdk;

class StackOverflow {
	/**
	 * Never returns normally; callers only ever see the thrown error.
	 */
	public void run() {
		// Recurses without end until a StackOverflowError is thrown
		this.run();
	}
}

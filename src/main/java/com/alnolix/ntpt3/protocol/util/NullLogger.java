/*
 * Discards all log output: NTPT3Constants.getLogger creates one as its fallback when no logger has
 * been set, each level check reports false, and each message method does nothing.
 */
package com.alnolix.ntpt3.protocol.util;

import com.alnolix.ntpt3.session.NTPT3Logger;

public class NullLogger implements NTPT3Logger {

	private static final long serialVersionUID = 1L;

	/**
	 * Returning false lets guarded callers, such as MessageBuildingHelper, skip building their
	 * fine-level messages.
	 */
	@Override
	public boolean isLoggableFine() {
		return false;
	}

	@Override
	public boolean isLoggableFiner() {
		return false;
	}

	@Override
	public boolean isLoggableFinest() {
		return false;
	}

	public boolean isLoggableInfo() {
		return false;
	}

	@Override
	public boolean isLoggableWarning() {
		return false;
	}

	public boolean isLoggableSevere() {
		return false;
	}

	/**
	 * Drops the message; every other output method here likewise ignores its message and any
	 * throwable.
	 */
	@Override
	public void fine(String message) {
	}

	@Override
	public void fine(String message, Throwable t) {
	}

	@Override
	public void finer(String message) {
	}

	@Override
	public void finer(String message, Throwable t) {
	}

	@Override
	public void finest(String message) {
	}

	@Override
	public void finest(String message, Throwable t) {
	}

	@Override
	public void info(String message) {
	}

	@Override
	public void info(String message, Throwable t) {
	}

	@Override
	public void warning(String message) {
	}

	public void warning(String message, Throwable t) {
	}

	public void severe(String message) {
	}

	@Override
	public void severe(String message, Throwable t) {
	}

}

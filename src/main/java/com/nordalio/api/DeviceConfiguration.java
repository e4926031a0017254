/*
 * Holds device-level audio options (a user message, the jack position and an audio-focus flag)
 * together with one AudioConnectionParams, and renders them as text alongside the device model.
 * Only code in com.nordalio.api can construct it.
 */
package com.nordalio.api;

import android.os.Build;

public class DeviceConfiguration {
	private String userMessage;
	private boolean jackOnTop = false;
	private boolean alwaysHaveAudioFocus;

	/**
	 * Each configuration starts with its own params copied from the shared static defaults, which
	 * the first such construction computes.
	 */
	private AudioConnectionParams audioConnectionParams = new AudioConnectionParams();

	public boolean isJackOnTop() {
		return jackOnTop;
	}

	public void setJackOnTop(boolean jackOnTop) {
		this.jackOnTop = jackOnTop;
	}

	public boolean isAlwaysHaveAudioFocus() {
		return alwaysHaveAudioFocus;
	}

	public void setAlwaysHaveAudioFocus(boolean alwaysHaveAudioFocus) {
		this.alwaysHaveAudioFocus = alwaysHaveAudioFocus;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}

	public AudioConnectionParams getAudioConnectionParams() {
		return audioConnectionParams;
	}

	public void setAudioConnectionParams(AudioConnectionParams audioConnectionParams) {
		this.audioConnectionParams = audioConnectionParams;
	}

	/**
	 * The constructor is package-private, so only code in com.nordalio.api can create
	 * configurations.
	 */
	DeviceConfiguration() {
	}

	@Override
	public String toString() {
		// Build.MODEL supplies the device model, and the params text is nested inside "audio
		// (...)".
		return "model: " + Build.MODEL + ", jackOnTop: " + jackOnTop + ", alwaysHaveAudioFocus: " + alwaysHaveAudioFocus + ", audio (" + audioConnectionParams.toString() + ")";
	}
}

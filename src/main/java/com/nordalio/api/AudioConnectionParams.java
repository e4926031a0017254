/*
 * Holds the audio settings for one connection: samples per bit, sample rate, an optional sample
 * filter, and input and output buffer counts and sizes. Loading the class runs doInit once, which
 * may replace the static device output rate and frames-per-buffer with values read from
 * Jni.audioManager. The first constructor call then runs initDefaults, which derives static
 * defaults from the OS level and those values. Every instance copies the defaults, and its setters
 * can change them afterwards.
 */
package com.nordalio.api;

import android.media.AudioManager;
import android.os.Build;

import java.util.Arrays;

/**
 * Data structure used by the application to communicate parameters with the SDK
 */
public class AudioConnectionParams {

	private static int defaultSamplesPerBit;
	private static int defaultSampleRate;

	public int getSamplesPerBit() {
		return samplesPerBit;
	}

	public void setSamplesPerBit(int samplesPerBit) {
		this.samplesPerBit = samplesPerBit;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	// Only used on newer OS's, but have to query system at DLL load time on
	// every platform, accomplished via doInit() below. Set them to defaults, in
	// case the query does not happen for some reason.
	private static int api17outputSampleRate = 44100;
	private static int api17outputFramesPerBuffer = 512;

	static {
		// The api17 initializers above run first in textual order, so values queried here replace
		// 44100 and 512 instead of being reset by them.
		doInit();
	}

	private int samplesPerBit;
	private int sampleRate;

	private int[] sampleFilter;
	private int sampleAveragingPeriod2;
	final int MAX_SAMPLE_FILTER_SIZE = 20;

	private boolean sendNonSymmetric;
	private double defeatMicFilteringThreshhold;

	private static int defaultNumInputBuffers;
	private static int defaultInputBufferSize;
	private static int defaultNumOutputBuffers;
	private static int defaultOutputBufferSize;

	private int numInputBuffers;
	private int inputBufferSize;

	private int numOutputBuffers;
	private int outputBufferSize;

	AudioConnectionParams() {

		// Every branch of initDefaults sets this to 1 or 3, so zero means the defaults have not
		// been built yet; the first instance builds them once.
		if (defaultNumInputBuffers == 0)
			initDefaults();

		samplesPerBit = defaultSamplesPerBit;
		sampleRate = defaultSampleRate;

		sampleFilter = null;

		sendNonSymmetric = false;

		defeatMicFilteringThreshhold = 0.0; // 0 = no

		numInputBuffers = defaultNumInputBuffers;
		inputBufferSize = defaultInputBufferSize;

		numOutputBuffers = defaultNumOutputBuffers;
		outputBufferSize = defaultOutputBufferSize;

	}

	public int[] getSampleFilter() {
		// Hands back a copy so callers cannot change the stored filter; a null filter is returned
		// as null.
		return sampleFilter == null ? null : Arrays.copyOf(sampleFilter, sampleFilter.length);
	}

	public void setSampleFilter(int[] sampleFilter) {
		this.sampleFilter = sampleFilter;
	}

	public int getSampleAveragingPeriod2() {
		return sampleAveragingPeriod2;
	}

	public void setSampleAveragingPeriod2(int sampleAveragingPeriod2) {
		this.sampleAveragingPeriod2 = sampleAveragingPeriod2;
	}

	public boolean getSendNonSymmetric() {
		return sendNonSymmetric;
	}

	public void setSendNonSymmetric(boolean sendNonSymmetric) {
		this.sendNonSymmetric = sendNonSymmetric;
	}

	public double getDefeatMicFilteringThreshhold() {
		return defeatMicFilteringThreshhold;
	}

	public void setDefeatMicFilteringThreshhold(double defeatMicFilteringThreshhold) {
		this.defeatMicFilteringThreshhold = defeatMicFilteringThreshhold;
	}

	public int getNumInputBuffers() {
		return numInputBuffers;
	}

	public void debugSetNumInputBuffers(int numInputBuffers) {
		this.numInputBuffers = numInputBuffers;
	}

	public int getInputBufferSize() {
		return inputBufferSize;
	}

	public void debugSetInputBufferSize(int inputBufferSize) {
		this.inputBufferSize = inputBufferSize;
	}

	public int getNumOutputBuffers() {
		return numOutputBuffers;
	}

	public void debugSetNumOutputBuffers(int numOutputBuffers) {
		this.numOutputBuffers = numOutputBuffers;
	}

	public int getOutputBufferSize() {
		return outputBufferSize;
	}

	public void debugSetOutputBufferSize(int outputBufferSize) {
		this.outputBufferSize = outputBufferSize;
	}

	private static void doInit() {
		// Both reads are skipped below API 17 or when the audio protocol is disabled, which leaves
		// 44100 and 512 in place.
		if (Ugi.enableAudioProtocol && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				// Queried once per class load rather than once per instance.
				api17outputFramesPerBuffer = Integer.valueOf(Jni.audioManager
						.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
				api17outputSampleRate = Integer.valueOf(Jni.audioManager
						.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
			} catch (RuntimeException e) {
				Ugi.log("doInit", e);
			}
		}
	}

	private static void initDefaults() {
		defaultSampleRate = 44100;
		defaultSamplesPerBit = 12;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Newer OS's have fast audio queues, and allow us to query the output manager for
			// setup parameters.
			defaultNumInputBuffers = 1;
			// For example, a device reporting 240 frames gets one input buffer and one output
			// buffer of 240 frames each.
			defaultInputBufferSize = api17outputFramesPerBuffer;
			defaultNumOutputBuffers = 1;
			defaultOutputBufferSize = api17outputFramesPerBuffer;
			// Only 48000 replaces the 44100 default; a reported 22050 or 96000 leaves 44100.
			if (api17outputSampleRate == 48000)
				defaultSampleRate = 48000;

			defaultSamplesPerBit = 12;

		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {

			defaultNumInputBuffers = 1;
			defaultInputBufferSize = 256;
			defaultNumOutputBuffers = 1;
			defaultOutputBufferSize = 256;

			defaultSamplesPerBit = 12;

		} else {
			// Below Jelly Bean, three 256-frame buffers are used in each direction.
			defaultNumInputBuffers = 3;
			defaultInputBufferSize = 256;
			defaultNumOutputBuffers = 3;
			defaultOutputBufferSize = 256;

			defaultSamplesPerBit = 12;
		}
	}

	@Override
	public String toString() {
		// Starts with ", " so it can follow other text; the threshold appears only when nonzero,
		// giving for example "..., input buffers: 1/512, output buffers: 1/512".
		return ", samples/bit: "
				+ samplesPerBit
				+ ", samples/second: "
				+ sampleRate
				+ (sendNonSymmetric ? ", non-symmetric" : "")
				+ (defeatMicFilteringThreshhold != 0.0 ? ", defeatMicFilteringThreshhold: "
						+ defeatMicFilteringThreshhold : "") + ", input buffers: " + numInputBuffers + "/"
				+ inputBufferSize + ", output buffers: " + numOutputBuffers + "/" + outputBufferSize;
	}

}

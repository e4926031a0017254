package com.nordalio.api;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Object for informing about read states...
 */
public class UgiTagReadState
		{
		/**
		 * Tag this state is about
		 */
		public UgiTag getTag() { return tag; }
		private final UgiTag tag;

		/**
		 * Timestamp when this state object was created
		 */
		public Date getTimestamp() { return timestamp; }
		private final Date timestamp;

		/**
		 * Whether or not tag is currently visible
		 */
		public boolean isVisible() { return isVisible; }
		private final boolean isVisible;

		/**
		 * Observed total reads
		 */
		public int getTotalReads() { return totalReads; }
		private final int totalReads;

		/**
		 * Time most recent read completed
		 */
		public Date getMostRecentRead() { return new Date(mostRecentRead.getTime()); }
		private final Date mostRecentRead;

		/**
		 * I/Q very recent RSSI values
		 */
		public double getMostRecentRssiI() { return mostRecentRssiI; }
		private final double mostRecentRssiI;
		public double getMostRecentRssiQ() { return mostRecentRssiQ; }
		private final double mostRecentRssiQ;

		/**
		 * Tag read history numbers (a copy), or null if there is no history
		 */
		public int[] getReadHistory() { return readHistory != null ? readHistory.clone() : null; }
		private final int[] readHistory;

		@Override
		public String toString()
			{
			// Measured from now when toString is called, not from the timestamp, so the same
			// object reports a growing age. A read 1500 ms ago gives 1.5.
			double secondsSinceRead = (System.currentTimeMillis() - mostRecentRead.getTime()) / 1000.0;
			String secondsString = twoDigitFormatter.format(secondsSinceRead);

			if (isVisible)
				{
				String rssiString = mostRecentRssiI == 0.0 && mostRecentRssiQ == 0.0 ? "" : ("rssi: " + mostRecentRssiI + "dB/" + mostRecentRssiQ + "dB, ");
				return tag + ": most recent " + secondsString + " seconds ago, " + rssiString + "history: " + getReadHistoryString();
				}
			else
				{
				return tag + ": not seen for " + secondsString + " seconds";
				}
			}
		/**
		 * At most two decimals and no trailing zeros: 2.0 shows "2", 1.456 shows "1.46".
		 */
		private static final DecimalFormat twoDigitFormatter = new DecimalFormat("#.##");

		/**
		 * Returns get history string, only meaningful if tag is visible
		 * (0 is shown as '.', values of 10 or more as '*')
		 */
		public String getReadHistoryString()
			{
			char TOO_MANY = '*', ZERO = '.';

			// A missing history is reported before visibility is checked.
			if (readHistory != null)
				{
				if (isVisible)
					{
					StringBuilder sb = new StringBuilder();
					// Each entry becomes one character: 0 as '.', 1 to 9 as that digit, 10 or more
					// as '*'. For example {0, 3, 12} gives ".3*".
					for (int h : readHistory) sb.append(h == 0 ? ZERO : h < 10 ? (char) ('0' + h) : TOO_MANY);
					return sb.toString();
					}
				else
					{
					return "Not visible";
					}
				}
			else
				{
				return "No read history";
				}
			}

		// package-private constructor
		UgiTagReadState(UgiTag tag, boolean isVisible, int totalReads, long mostRecentReadTimeMillis, double mostRecentRssiI, double mostRecentRssiQ, int[] readHistory)
			{
			this.tag = tag;
			timestamp = new Date();
			this.totalReads = totalReads;
			this.mostRecentRead = new Date(mostRecentReadTimeMillis);
			this.mostRecentRssiI = mostRecentRssiI;
			this.mostRecentRssiQ = mostRecentRssiQ;
			this.isVisible = isVisible;
			this.readHistory = readHistory;
			}
		}

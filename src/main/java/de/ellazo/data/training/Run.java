/*
 * Distance choices that, combined with a Target, select a TrainingsPlan.
 */
package de.ellazo.data.training;

public enum Run {
	RUN_5KM, RUN_10KM, RUN_21KM;
}

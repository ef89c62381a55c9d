/*
 * Goal choices that, combined with a Run, select a TrainingsPlan.
 */
package de.ellazo.data.training;

public enum Target {

	INSZIEL, ZEITBESSER, ERSTERSEIN;
}

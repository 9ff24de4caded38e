/*
 * Three-valued status, YES, NO or UNCONFIRM, with no further data or behavior.
 */
package org.fennolor.other.model.patch;

public enum FeatureStatus {

	YES, NO, UNCONFIRM
}

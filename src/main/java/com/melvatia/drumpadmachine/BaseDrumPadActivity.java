/*
 * Abstract drum-pad activity type that adds nothing to BillingHelper.
 */
package com.melvatia.drumpadmachine;

public abstract class BaseDrumPadActivity extends BillingHelper {
}

/*
 * Part of the stand-in for Google Play in-app billing, a service that is not rebuilt here. See
 * BillingHelper.
 */
package com.evlevio.charginginfo.billing;

/** A billing response code: 0 is success, 1 user canceled, 7 already owned, 8 not owned. */
public class BillingResult {
	private final int response;

	public BillingResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "response " + response;
	}
}

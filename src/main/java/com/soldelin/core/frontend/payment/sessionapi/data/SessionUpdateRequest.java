/*
 * Carries one status string as the body of a session update.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

import lombok.ToString;

/**
 * Gson request body that sets a session's status.
 */
@ToString
@SuppressWarnings("WeakerAccess")
public class SessionUpdateRequest {

	/**
	 * Gson uses the field name as the JSON key, so renaming it changes the request body.
	 */
	public final String status;

	public SessionUpdateRequest(final String status) {
		this.status = status;
	}
}

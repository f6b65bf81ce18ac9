/*
 * Models the create-session reply: everything the request carried plus the server-assigned session
 * id, token, status, country, IP address and timestamps. PaymentSessionApi parses it with Gson and
 * keeps only sessionId, token and status, wrapped in a PaymentSession on the purchase. Lombok's
 * toString includes the parent's toString, so printing it shows the inherited request fields as
 * well.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

import lombok.ToString;

@ToString(callSuper = true)
@SuppressWarnings("WeakerAccess")
public class SessionCreationResponse extends SessionCreationRequest {

	/**
	 * Session number that later update and read calls pass to the client.
	 */
	public final int sessionId;
	public final String country;
	public final String status;
	public final String ipAddress;
	public final String created;
	public final String updated;
	public final String token;

	/**
	 * Takes the two marketing bonuses as int and the one-time bonus flag as boolean; they are
	 * boxed for the parent, whose rules then turn a 0 bonus into null.
	 */
	public SessionCreationResponse(
		final String featureMainType,
		final String featureSubType,
		final int premiumAmount,
		final boolean isSubscription,
		final String game,
		final String market,
		final String worldId,
		final int playerId,
		final int price,
		final String productId,
		final String marketingReferrer,
		final int marketingBonusPercental,
		final int marketingBonusAbsolute,
		final String crmTargetId,
		final String userAgent,
		final String signature,
		final String locale,
		final String paymentSessionTrackingId,
		final String payload,
		final boolean oneTimeBonusApplicable,
		final String currency,
		final String provider,
		final int sessionId,
		final String status,
		final String country,
		final String ipAddress,
		final String created,
		final String updated,
		final String message,
		final String token,
		final Integer bonusPremiumAmount,
		final String bonusExpiresAt,
		final String subscriptionRuntimeType,
		final Integer subscriptionRuntimeValue,
		final Integer subscriptionPayoutIntervalInMinutes,
		final Integer subscriptionIntervalPremiumAmount,
		final String device,
		final Integer revenueUsedPercentage,
		final String pointsBlockedUntil
	) {
		super(
			featureMainType,
			featureSubType,
			premiumAmount,
			isSubscription,
			game,
			market,
			worldId,
			playerId,
			price,
			productId,
			marketingReferrer,
			marketingBonusPercental,
			marketingBonusAbsolute,
			crmTargetId,
			userAgent,
			signature,
			locale,
			paymentSessionTrackingId,
			payload,
			oneTimeBonusApplicable,
			currency,
			provider,
			bonusPremiumAmount,
			bonusExpiresAt,
			subscriptionRuntimeType,
			subscriptionRuntimeValue,
			subscriptionPayoutIntervalInMinutes,
			subscriptionIntervalPremiumAmount,
			device,
			message,
			revenueUsedPercentage,
			pointsBlockedUntil);
		this.sessionId = sessionId;
		this.status = status;
		this.country = country;
		this.ipAddress = ipAddress;
		this.created = created;
		this.updated = updated;
		this.token = token;
	}
}

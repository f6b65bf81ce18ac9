/*
 * Models the session record returned by a read: the purchase, player and marketing data of the
 * session together with its status, token and timestamps. readSession parses the reply into it
 * with Gson and hands it unchanged to the listener's success callback. Unlike the creation types
 * it does not extend the request class, and its constructor copies every value as given, with no
 * blank-to-null or range rules, so empty strings and zero bonuses keep the values they were given.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

@SuppressWarnings("WeakerAccess")
public class SessionGetResponse {

	public final int sessionId;
	public final String game;
	public final String market;
	public final String country;
	public final int playerId;
	public final String provider;
	public final String status;
	public final int price;
	public final String currency;
	public final String productId;
	public final int amount;
	public final String worldId;
	public final String ipAddress;
	public final String message;
	public final String marketingReferrer;
	public final String crmTargetId;
	public final String paymentSessionTrackingId;
	public final String payload;
	public final String locale;
	public final String created;
	public final String updated;
	/**
	 * Appears in toString output, so anything that logs this object writes the token too.
	 */
	public final String token;
	public final String featureMainType;
	public final String featureSubType;
	public final int premiumAmount;
	public final String signature;
	/**
	 * Primitive, so a reply without this key leaves it false, while the Integer fields below stay
	 * null.
	 */
	public final boolean isSubscription;
	public final Integer bonusPremiumAmount;
	public final String bonusExpiresAt;
	public final Integer revenueUsedPercentage;

	/**
	 * Assigns each parameter to the field of the same name, one to one.
	 */
	public SessionGetResponse(
		final int sessionId,
		final String game,
		final String market,
		final String country,
		final int playerId,
		final String provider,
		final String status,
		final int price,
		final String currency,
		final String productId,
		final int amount,
		final String worldId,
		final String ipAddress,
		final String message,
		final String marketingReferrer,
		final String crmTargetId,
		final String paymentSessionTrackingId,
		final String payload,
		final String locale,
		final String created,
		final String updated,
		final String token,
		final String featureMainType,
		final String featureSubType,
		final int premiumAmount,
		final String signature,
		final boolean isSubscription,
		final Integer bonusPremiumAmount,
		final String bonusExpiresAt,
		final Integer revenueUsedPercentage
	) {
		this.sessionId = sessionId;
		this.game = game;
		this.market = market;
		this.country = country;
		this.playerId = playerId;
		this.provider = provider;
		this.status = status;
		this.price = price;
		this.currency = currency;
		this.productId = productId;
		this.amount = amount;
		this.worldId = worldId;
		this.ipAddress = ipAddress;
		this.message = message;
		this.marketingReferrer = marketingReferrer;
		this.crmTargetId = crmTargetId;
		this.paymentSessionTrackingId = paymentSessionTrackingId;
		this.payload = payload;
		this.locale = locale;
		this.created = created;
		this.updated = updated;
		this.token = token;
		this.featureMainType = featureMainType;
		this.featureSubType = featureSubType;
		this.premiumAmount = premiumAmount;
		this.signature = signature;
		this.isSubscription = isSubscription;
		this.bonusPremiumAmount = bonusPremiumAmount;
		this.bonusExpiresAt = bonusExpiresAt;
		this.revenueUsedPercentage = revenueUsedPercentage;
	}

	/**
	 * Hand-written, listing all 30 fields in an order that differs from the declarations, starting
	 * with playerId.
	 */
	@Override
	public String toString() {
		return "SessionGetResponse(playerId=" + playerId + ", price=" + price + ", productId=" + productId
			+ ", worldId=" + worldId + ", marketingReferrer=" + marketingReferrer + ", crmTargetId=" + crmTargetId
			+ ", locale=" + locale + ", paymentSessionTrackingId=" + paymentSessionTrackingId + ", featureMainType="
			+ featureMainType + ", featureSubType=" + featureSubType + ", sessionId=" + sessionId + ", game=" + game
			+ ", market=" + market + ", country=" + country + ", provider=" + provider + ", status=" + status
			+ ", amount=" + amount + ", currency=" + currency + ", ipAddress=" + ipAddress + ", message=" + message
			+ ", created=" + created + ", updated=" + updated + ", token=" + token + ", payload=" + payload
			+ ", signature=" + signature + ", isSubscription=" + isSubscription + ", premiumAmount=" + premiumAmount
			+ ", bonusPremiumAmount=" + bonusPremiumAmount + ", bonusExpiresAt=" + bonusExpiresAt
			+ ", revenueUsedPercentage=" + revenueUsedPercentage + ")";
	}
}

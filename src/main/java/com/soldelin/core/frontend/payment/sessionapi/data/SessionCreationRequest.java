/*
 * Holds the body of a create-session request: purchase, player, pricing, marketing and
 * subscription data flattened into public final fields that Gson turns into JSON. Both full
 * constructors normalise input the same way: blank strings and non-positive bonuses become null,
 * subscription fields are kept only when isSubscription is true, and revenueUsedPercentage is kept
 * only from 0 to 100. With Gson's default settings null fields are left out of the output, so
 * these rules decide which keys the backend receives. PaymentSessionApi builds it with the
 * purchase-based constructor and logs its Lombok toString before sending.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import lombok.ToString;

/**
 * Lombok's toString lists every field, including signature and payload, in the debug line written
 * by createSession.
 */
@ToString
@SuppressWarnings("WeakerAccess")
public class SessionCreationRequest {

	public final String featureMainType;
	public final String featureSubType;
	/**
	 * Units of the item to credit, copied without checks; unlike the bonus fields, zero is kept.
	 */
	public final int premiumAmount;

	public final boolean isSubscription;

	public final String game;
	public final String market;
	public final String worldId;
	public final int playerId;
	/**
	 * The purchase-based constructor fills this from getPriceInCents.
	 */
	public final int price;
	public final String productId;
	public final String marketingReferrer;
	/**
	 * Null unless positive, in both constructors: 0 or -5 become null, while 15 stays 15; the same
	 * holds for the absolute bonus and bonusPremiumAmount.
	 */
	public final Integer marketingBonusPercental;
	public final Integer marketingBonusAbsolute;
	public final String crmTargetId;
	public final String userAgent;
	public final String signature;
	public final String locale;
	public final String paymentSessionTrackingId;
	public final String payload;
	public final Boolean oneTimeBonusApplicable;
	public final String currency;
	public final String provider;
	public final Integer bonusPremiumAmount;
	/**
	 * Kept as text; an empty string becomes null.
	 */
	public final String bonusExpiresAt;

	/**
	 * This and the next three fields are null for any non-subscription purchase, whatever values
	 * were passed in.
	 */
	public final String subscriptionRuntimeType;
	public final Integer subscriptionRuntimeValue;

	public final Integer subscriptionPayoutIntervalInMinutes;
	public final Integer subscriptionIntervalPremiumAmount;

	public final String device;
	/**
	 * Carries the library version text from PaymentSessionApi's debug message when built through
	 * createSession.
	 */
	public final String message;
	/**
	 * Kept only in the range 0 to 100 inclusive: 100 stays, while 101 and -1 become null.
	 */
	public final Integer revenueUsedPercentage;
	/**
	 * An empty string is stored as null, so both leave the key out of the default Gson output.
	 */
	public final String pointsBlockedUntil;

	/**
	 * @param featureMainType                     type of feature which shall be processed.
	 * @param featureSubType                      subtype of feature which shall be processed.
	 * @param premiumAmount                       how many units of the given item should be credited
	 * @param isSubscription                      true if a subscription
	 * @param playerId                            the unique user id
	 * @param price                               the price of the product has an integer value of price*100, i.e. 100 Cent.
	 * @param marketingBonusPercental             the percental bonus
	 * @param marketingBonusAbsolute              the absolute bonus
	 * @param crmTargetId                         crm tracking id if transaction follows crm campaign.
	 * @param userAgent                           The user agent
	 * @param subscriptionRuntimeType             type of the next subscription, and also for first setup
	 * @param subscriptionRuntimeValue            absolute value for the next subscription and also for first setup
	 * @param subscriptionPayoutIntervalInMinutes payout interval for the next subscription and also for first setup
	 * @param device                              the device id (device.os)
	 * @param pointsBlockedUntil                  The most recent Iso8601 timestamp until which the reward should be blocked, null and empty for no blocking
	 */
	public SessionCreationRequest(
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
		final Integer marketingBonusPercental,
		final Integer marketingBonusAbsolute,
		final String crmTargetId,
		final String userAgent,
		final String signature,
		final String locale,
		final String paymentSessionTrackingId,
		final String payload,
		final Boolean oneTimeBonusApplicable,
		final String currency,
		final String provider,
		final Integer bonusPremiumAmount,
		final String bonusExpiresAt,
		final String subscriptionRuntimeType,
		final Integer subscriptionRuntimeValue,
		final Integer subscriptionPayoutIntervalInMinutes,
		final Integer subscriptionIntervalPremiumAmount,
		final String device,
		final String message,
		final Integer revenueUsedPercentage,
		final String pointsBlockedUntil
	) {
		this.featureMainType = featureMainType;
		this.featureSubType = featureSubType;
		this.premiumAmount = premiumAmount;
		this.isSubscription = isSubscription;
		this.game = game;
		this.market = market;
		this.worldId = worldId;
		this.playerId = playerId;
		this.price = price;
		// Blank strings become null so that Gson's default output omits the key instead of sending
		// an empty value.
		this.productId = (productId == null || productId.length() == 0) ? null : productId;
		this.marketingReferrer = marketingReferrer;
		this.marketingBonusPercental = (marketingBonusPercental != null && marketingBonusPercental > 0) ? marketingBonusPercental : null;
		this.marketingBonusAbsolute = (marketingBonusAbsolute != null && marketingBonusAbsolute > 0) ? marketingBonusAbsolute : null;
		this.crmTargetId = (crmTargetId == null || crmTargetId.length() == 0) ? null : crmTargetId;
		this.userAgent = userAgent;
		this.signature = (signature == null || signature.length() == 0) ? null : signature;
		this.locale = (locale == null || locale.length() == 0) ? null : locale;
		this.paymentSessionTrackingId = paymentSessionTrackingId;
		this.payload = (payload == null || payload.length() == 0) ? null : payload;
		this.oneTimeBonusApplicable = oneTimeBonusApplicable;
		this.currency = currency;
		this.provider = provider;
		this.bonusPremiumAmount = (bonusPremiumAmount != null && bonusPremiumAmount > 0) ? bonusPremiumAmount : null;
		this.bonusExpiresAt = (bonusExpiresAt == null || bonusExpiresAt.length() == 0) ? null : bonusExpiresAt;
		// Reads the isSubscription parameter, which holds the same value as the field just
		// assigned.
		this.subscriptionRuntimeType = isSubscription ? subscriptionRuntimeType : null;
		this.subscriptionRuntimeValue = isSubscription ? subscriptionRuntimeValue : null;
		this.subscriptionPayoutIntervalInMinutes = isSubscription ? subscriptionPayoutIntervalInMinutes : null;
		this.subscriptionIntervalPremiumAmount = isSubscription ? subscriptionIntervalPremiumAmount : null;
		this.device = device;
		this.message = message;
		this.revenueUsedPercentage = (revenueUsedPercentage != null && revenueUsedPercentage >= 0 && revenueUsedPercentage <= 100) ? revenueUsedPercentage : null;
		this.pointsBlockedUntil = (pointsBlockedUntil == null || pointsBlockedUntil.length() == 0) ? null : pointsBlockedUntil;
	}

	/**
	 * Sends an empty message; PaymentSessionApi uses the four-argument form with its debug text
	 * instead.
	 */
	public SessionCreationRequest(final PaymentPurchase paymentPurchase, final PaymentConfig paymentConfig, final String provider) {
		this(paymentPurchase, paymentConfig, provider, "");
	}

	/**
	 * Takes purchase data from the purchase and player and client data from the config; the
	 * purchase's product must be set, since price and currency are read from it.
	 */
	public SessionCreationRequest(final PaymentPurchase paymentPurchase, final PaymentConfig paymentConfig, final String provider, final String message) {
		this.featureMainType = paymentPurchase.featureMainType;
		this.featureSubType = paymentPurchase.featureSubType;
		this.premiumAmount = paymentPurchase.premiumAmount;
		// Assigned before the subscription fields below, which read this field rather than a
		// parameter.
		this.isSubscription = paymentPurchase.isSubscription();
		this.game = paymentConfig.getGameName();
		this.market = paymentConfig.getMarket();
		this.worldId = paymentConfig.getWorldId();
		this.playerId = paymentConfig.getPlayerId();
		this.price = paymentPurchase.product.getPriceInCents();
		this.productId = (paymentPurchase.getProductIdentifier() == null || paymentPurchase.getProductIdentifier().length() == 0)
			? null
			: paymentPurchase.getProductIdentifier();
		this.marketingReferrer = paymentConfig.getMarketReferrer();
		// Written as null-or-positive, which gives the same result as the other constructor: null
		// stays null, 0 or a negative value becomes null, and positive values are kept.
		this.marketingBonusPercental = (paymentPurchase.marketBonusPercental == null || paymentPurchase.marketBonusPercental > 0)
			? paymentPurchase.marketBonusPercental
			: null;
		this.marketingBonusAbsolute = (paymentPurchase.marketBonusAbsolute == null || paymentPurchase.marketBonusAbsolute > 0)
			? paymentPurchase.marketBonusAbsolute
			: null;
		this.crmTargetId = (paymentPurchase.crmTrackingId == null || paymentPurchase.crmTrackingId.length() == 0) ? null : paymentPurchase.crmTrackingId;
		this.userAgent = paymentConfig.getUserAgent();
		this.signature = (paymentPurchase.signature == null || paymentPurchase.signature.length() == 0) ? null : paymentPurchase.signature;
		this.locale = (paymentPurchase.locale == null || paymentPurchase.locale.length() == 0) ? null : paymentPurchase.locale;
		this.paymentSessionTrackingId = paymentConfig.getPaymentSessionTrackingId();
		this.payload = (paymentPurchase.developerPayload == null || paymentPurchase.developerPayload.length() == 0)
			? null
			: paymentPurchase.developerPayload;
		this.oneTimeBonusApplicable = paymentPurchase.oneTimeBonusApplicable;
		this.currency = paymentPurchase.product.getCurrencyCode();
		this.provider = provider;
		this.bonusPremiumAmount = (paymentPurchase.bonusPremiumAmount == null || paymentPurchase.bonusPremiumAmount > 0)
			? paymentPurchase.bonusPremiumAmount
			: null;
		this.bonusExpiresAt = paymentPurchase.bonusExpiresAt == null || paymentPurchase.bonusExpiresAt.length() == 0
			? null
			: paymentPurchase.bonusExpiresAt;
		this.subscriptionRuntimeType = isSubscription ? paymentPurchase.subscriptionRuntimeType : null;
		this.subscriptionRuntimeValue = isSubscription ? paymentPurchase.subscriptionRuntimeValue : null;
		this.subscriptionPayoutIntervalInMinutes = isSubscription ? paymentPurchase.subscriptionPayoutIntervalInMinutes : null;
		this.subscriptionIntervalPremiumAmount = isSubscription ? paymentPurchase.subscriptionIntervalPremiumAmount : null;
		this.device = paymentConfig.getDevice();
		this.message = message;
		this.revenueUsedPercentage = (paymentPurchase.revenueUsedPercentage != null && paymentPurchase.revenueUsedPercentage >= 0 && paymentPurchase.revenueUsedPercentage <= 100)
			? paymentPurchase.revenueUsedPercentage
			: null;
		this.pointsBlockedUntil = (paymentPurchase.pointsBlockedUntil == null || paymentPurchase.pointsBlockedUntil.length() == 0) ? null : paymentPurchase.pointsBlockedUntil;
	}
}

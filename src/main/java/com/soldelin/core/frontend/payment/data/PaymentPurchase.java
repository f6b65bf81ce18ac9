/*
 * Holds the immutable details of a completed payment on top of the mutable state of a pending
 * purchase: signature, feature types, premium and bonus amounts, subscription payout settings and
 * tracking values. Each shorter constructor chains down to the full one, so callers name only what
 * they know and the rest is defaulted. The copy constructor builds one of these from an existing
 * pending purchase and then carries its provider and session state across.
 */
package com.soldelin.core.frontend.payment.data;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * With callSuper, two instances are equal only if the inherited pending-purchase fields match as
 * well; the generated toString has no callSuper, so it prints only the fields declared below.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class PaymentPurchase extends PendingPurchase
{
	public final String signature;
	public final String featureMainType;
	public final String featureSubType;
	public final String developerPayload;
	public final String locale;
	public final String crmTrackingId;

	public final Integer marketBonusAbsolute;
	public final Integer marketBonusPercental;
	public final Boolean oneTimeBonusApplicable;
	
	public final int premiumAmount;
	public final Integer bonusPremiumAmount;
	public final String bonusExpiresAt;

	public final String subscriptionRuntimeType;
	public final Integer subscriptionRuntimeValue;
	public final Integer subscriptionPayoutIntervalInMinutes;
	public final Integer subscriptionIntervalPremiumAmount;

	public final Integer revenueUsedPercentage;
	
	public final String pointsBlockedUntil;

	public PaymentPurchase()
	{
		// Leaves every text field empty and the premium amount at zero; the 5-argument constructor
		// supplies the remaining defaults.
		this(	"",
				"",
				"",
				"",
				0);
	}

	public PaymentPurchase(PendingPurchase pendingPurchase)
	{
		// Reads the raw inherited identifier rather than getProductIdentifier(), and uses an empty
		// signature and sub-type with the main feature type "premium".
		this(pendingPurchase.productIdentifier, "","premium","", 0);
		// These mutable fields can only be set after the constructor chain returns. The
		// validation-request flag, purchased flag and status message are not copied, so they stay
		// false, false and StatusMessage.None.
		this.product = pendingPurchase.product;
		this.session = pendingPurchase.session;
		this.providerReceipt = pendingPurchase.providerReceipt;
		this.providerPurchaseData = pendingPurchase.providerPurchaseData;
		this.isExternalPurchase = pendingPurchase.isExternalPurchase;
	}

	public PaymentPurchase(final String productIdentifier, final String signature, final String featureMainType, final String featureSubType, final int premiumAmount)
	{
		// Uses an empty payload, locale, tracking id, bonus expiry and runtime type; zero for the
		// bonus, runtime and payout numbers; false for the one-time bonus; and null for the
		// revenue percentage and the points-blocked time.
		this(productIdentifier, signature, featureMainType, featureSubType, premiumAmount, "", "", "", 0, 0, false, 0, "", "", 0, 0, 0, null, null );
	}

	public PaymentPurchase(final String productIdentifier, final String signature, final String featureMainType, final String featureSubType, final int premiumAmount, final String developerPayload, final String locale, final String crmTrackingId, final Integer marketBonusAbsolute, final Integer marketBonusPercental, final Boolean oneTimeBonusApplicable, final Integer bonusPremiumAmount, final String bonusExpiresAt, final String subscriptionRuntimeType, final Integer subscriptionRuntimeValue,
								final Integer subscriptionPayoutIntervalInMinutes, final Integer subscriptionIntervalPremiumAmount, final Integer revenueUsedPercentage, final String pointsBlockedUntil)
	{
		// The implicit super() runs the package-private no-argument constructor, which sets
		// nothing, so the inherited identifier is assigned here directly.
		this.productIdentifier = productIdentifier;
		this.signature = signature;
		this.featureMainType = featureMainType;
		this.featureSubType = featureSubType;
		this.premiumAmount = premiumAmount;
		this.developerPayload = developerPayload;
		this.locale = locale;
		this.crmTrackingId = crmTrackingId;
		this.marketBonusAbsolute = marketBonusAbsolute;
		this.marketBonusPercental = marketBonusPercental;
		this.oneTimeBonusApplicable = oneTimeBonusApplicable;
		this.bonusPremiumAmount = bonusPremiumAmount;
		this.bonusExpiresAt = bonusExpiresAt;
		this.subscriptionRuntimeType = subscriptionRuntimeType;
		this.subscriptionRuntimeValue = subscriptionRuntimeValue;
		this.subscriptionPayoutIntervalInMinutes = subscriptionPayoutIntervalInMinutes;
		this.subscriptionIntervalPremiumAmount = subscriptionIntervalPremiumAmount;
		this.revenueUsedPercentage = revenueUsedPercentage;
		this.pointsBlockedUntil = pointsBlockedUntil;
	}
}

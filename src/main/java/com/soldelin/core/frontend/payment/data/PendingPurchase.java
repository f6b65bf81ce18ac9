/*
 * Tracks the mutable state of a purchase while it awaits validation: the receipt, product,
 * session, raw provider data and flags for validation, completion and external origin. The
 * accessors fall back when parts are missing. The product's identifier wins over the stored one,
 * receipt values become null without a receipt, and a purchase without a product never counts as a
 * subscription.
 */
package com.soldelin.core.frontend.payment.data;

import java.util.Objects;

import lombok.EqualsAndHashCode;

/**
 * Equality and hash code cover these public mutable fields, so changing one alters the hash of an
 * instance already stored in a hash-based collection.
 */
@EqualsAndHashCode
public class PendingPurchase
{
	public ProviderReceipt providerReceipt;
	public PaymentProduct product;
	public PaymentSession session;
	public String providerPurchaseData;
	public boolean isValidationRequested;
	private StatusMessage statusMessage = StatusMessage.None;
	public boolean purchased;
	protected String productIdentifier;
	public boolean isExternalPurchase;

	/**
	 * Package-private, so only this package and subclasses can create an instance with every field
	 * at its default.
	 */
	PendingPurchase()
	{
	}

	public PendingPurchase( final String productIdentifier, final ProviderReceipt receipt)
	{
		this.providerReceipt = receipt;
		this.productIdentifier = productIdentifier;
	}

	public PendingPurchase( final String productIdentifier, final boolean isExternalPurchase)
	{
		this.productIdentifier = productIdentifier;
		this.isExternalPurchase = isExternalPurchase;
	}

	public StatusMessage getStatusMessage()
	{
		return this.statusMessage;
	}

	public void setStatusMessage( final StatusMessage statusMessage )
	{
		// A null argument throws NullPointerException with this message, which keeps
		// getStatusMessage() from ever returning null.
		this.statusMessage = Objects.requireNonNull( statusMessage,
		                                             "statusMessage must not be null. Use StatusMessage.None instead." );
	}

	public String getProductIdentifier()
	{
		// If the product reports "a" and the stored value is "b", the method returns "a"; if the
		// product's identifier is empty, it returns "b".
		if( (this.product != null) && !this.product.getProductIdentifier().isEmpty() )
		{
			return this.product.getProductIdentifier();
		}
		else
		{
			return this.productIdentifier;
		}

	}

	public String getProviderReceiptToken()
	{
		if(this.providerReceipt != null)
		{
			return this.providerReceipt.token;
		}

		return null;
	}

	public String getProviderReceiptId()
	{
		if(this.providerReceipt != null)
		{
			return this.providerReceipt.id;
		}

		return null;
	}

	public boolean isSubscription()
	{
		return this.product != null && this.product.isSubscription();
	}

	@Override
	public String toString()
	{
		// Short form for logs, showing only the session id instead of the whole session.
		return "PendingPurchase { "
			+ "ProductIdentifier=" + productIdentifier
			+ ", Receipt=" + providerReceipt
			+ ", Session=" + (session != null ? session.sessionId : "null") + " }";
	}

	public String toStringDetails()
	{
		// Leaves out the status message, the purchased flag and the external-purchase flag.
		return "PendingPurchase{\n"
				+ "\tProduct=" + product
				+ ",\n\tProductIdentifier=" + productIdentifier
				+ ",\n\tProviderReceipt=" + providerReceipt
				+ ",\n\tSession=" + session
				+ ",\n\tProviderPurchaseData=" + providerPurchaseData
				+ ",\n\tIsValidationRequested=" + isValidationRequested
				+ "}";
	}
}

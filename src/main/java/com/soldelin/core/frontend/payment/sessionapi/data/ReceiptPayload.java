package com.soldelin.core.frontend.payment.sessionapi.data;

/**
 * The body a provider sends to the payment server with a purchase's receipt; each provider
 * writes its own, which Gson serializes by its fields.
 */
public interface ReceiptPayload {
}

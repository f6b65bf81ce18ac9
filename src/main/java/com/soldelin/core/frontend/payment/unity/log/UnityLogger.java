package com.soldelin.core.frontend.payment.unity.log;

import com.soldelin.core.corelogger.CoreLogger;
import com.soldelin.core.frontend.logging.LogSink;

/**
 * Forwards every log level to CoreLogger under one category type name. debug maps to
 * CoreLogger.log.
 */
public class UnityLogger implements LogSink {
	private static final String UNITY_ENUM_TYPE = "Com.Soldelin.Core.Frontend.Logger.LoggerPayment";
	private static final String UNITY_TAG_PREFIX = "Payment_Native";

	@Override
	public void verbose(Object tag, String message) {
		// The name is the prefix joined directly to the tag's string form, e.g. "Payment_Native"
		// + "Foo" gives "Payment_NativeFoo". A null tag throws NullPointerException.
		CoreLogger.verbose(UNITY_ENUM_TYPE, UNITY_TAG_PREFIX + tag.toString(), message);
	}

	@Override
	public void debug(Object tag, String message) {
		CoreLogger.log(UNITY_ENUM_TYPE, UNITY_TAG_PREFIX + tag.toString(), message);
	}

	@Override
	public void warning(Object tag, String message) {
		CoreLogger.warning(UNITY_ENUM_TYPE, UNITY_TAG_PREFIX + tag.toString(), message);
	}

	@Override
	public void error(Object tag, String message) {
		CoreLogger.error(UNITY_ENUM_TYPE, UNITY_TAG_PREFIX + tag.toString(), message);
	}
}

package com.talbemex.dms.internal.resolver;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

/**
 * OnResolvedListener sends payload events after a call to Resolve. Indicates
 * either that the payload was resolved to content, or that it could not be
 * resolved. If resolved, also indicates whether the content is unknown (e.g.
 * not found in the Talbemex system) or is in the Talbemex index.
 */
public interface OnResolvedListener {
	/**
	 * Payload was not able to be resolved.
	 * 
	 * @param payload
	 *            The payload that was not resolved.
	 * @param error
	 *            The error describing why the payload was not resolved.
	 */
	public void onError(Payload payload, Resolver.ResolveError error);

	/**
	 * Payload was resolved to content that was found in the content index.
	 * 
	 * @param resolvedContent
	 *            The content associated with the payload.
	 */
	public void onResolvedWithPayoff(ResolvedContent resolvedContent);

	/**
	 * Payload was resolved to content that was NOT found in the content index.
	 * 
	 * @param resolvedContent
	 *            The content associated with the payload.
	 */
	public void onResolvedUnknown(ResolvedContent resolvedContent);
}

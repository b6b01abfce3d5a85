/* Stand-in for the host's TransportRequest: the base of every request that an action serves. */
package org.easysearch.transport;

public abstract class TransportRequest {
}

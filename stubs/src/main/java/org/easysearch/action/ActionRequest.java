/* Stand-in for the host's ActionRequest: the base of every request the client executes. */
package org.easysearch.action;

import org.easysearch.transport.TransportRequest;

public abstract class ActionRequest extends TransportRequest {
}

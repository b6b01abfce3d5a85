/* Stand-in for the host's ActionResponse: the base of every response an action answers. */
package org.easysearch.action;

public abstract class ActionResponse {
}

/* Stand-in for the host's Task: the record of one action being run. */
package org.easysearch.tasks;

public record Task(long id, String type, String action, String description) {
}

// Stand-in for the maker's library (not served): a named logger that points users at an issue tracker.
package dev.sellano.redcore.logging;

import org.apache.logging.log4j.Logger;

public final class RedLogger {

	public RedLogger(String name, String issueTrackerUrl, Logger logger) { }
}

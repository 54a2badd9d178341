/*
 * Holds one load's outcome, which callers compare against the three int constants, together with
 * its tags, both set once by the constructor.
 */
package com.nordeto.skilletalbummusic;

/**
 * What AudioItemLoader hands back at the end of every load: which of its three outcomes the load
 * had, and the tags it read (null unless TAGS_READ).
 */
final class LoadResult {
	static final int TAGS_READ = 0;
	static final int NO_TAGS = 1;
	static final int FAILED = 2;

	final int outcome;
	final TrackInfo trackInfo;

	LoadResult(int outcome, TrackInfo trackInfo) {
		this.outcome = outcome;
		this.trackInfo = trackInfo;
	}
}

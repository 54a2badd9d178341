/*
 * Constants fall into groups by operation: UNKNOWN before any, LOADING to CANCELLED_LOADING,
 * EXPANDING to CANCELLED_EXPANDING, SAVING to ERROR_SAVING.
 */
package com.nordeto.skilletalbummusic;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. The managers store the name in
 * their shared preferences, so renaming a constant affects statuses already stored.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}

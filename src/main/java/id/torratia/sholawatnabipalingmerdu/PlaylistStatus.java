/*
 * Lists the stored outcomes and phases of playlist actions; readStatus parses these names back, so
 * renaming one breaks reading earlier stored values.
 */
package id.torratia.sholawatnabipalingmerdu;

/**
 * The state of the PlaylistManager's last action, as it stores it.
 */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED,
  ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}

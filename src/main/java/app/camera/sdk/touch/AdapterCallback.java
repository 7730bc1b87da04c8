package app.camera.sdk.touch;

/**
 * Callback handed to the tag adapters of HighlightsTagView; it declares nothing yet and callers
 * pass null.
 */
public interface AdapterCallback {
}

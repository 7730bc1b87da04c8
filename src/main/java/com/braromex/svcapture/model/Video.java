/*
 * This type has no fields, so Gson maps each element from fetchVideos to an object without data.
 */
package com.braromex.svcapture.model;

public class Video {
}

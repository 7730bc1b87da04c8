/*
 * Builds event messages and pushes them to subscribers through one PublishSubject, reachable
 * through the static instance. Three methods put an "event" key naming the specific occurrence
 * into the payload and wrap it in a message whose name groups related events. The upload-failed
 * and watermark-removed messages carry no payload, and upload-complete and watermark-changed use
 * maps without the "event" key. A PublishSubject replays nothing, so subscribers see only events
 * posted after they subscribe.
 */
package app.camera.util;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;

import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.config.Watermark;

public class EventPublisher {

    /**
     * The constructor is public, so other publishers can be created, each with its own subject
     * that subscribers of this instance do not see.
     */
    public final static EventPublisher instance = new EventPublisher();
    public final PublishSubject<EventMessage> subject;

    public EventPublisher() {
        subject = PublishSubject.create();
    }

    /**
     * The capture mode is stored as the enum object itself, not as its name.
     */
    public void notifyHighlightCreated(String video, Configuration.CameraCaptureMode captureMode) {
        HashMap<String, Object> map = createEventMap("DidCreateHighlight");
        map.put("fileURL", video);
        map.put("cameraCaptureMode", captureMode);
        EventMessage eventMessage = new EventMessage("FantagCaptureEvent", map);
        subject.onNext(eventMessage);
    }

    /**
     * This method and postCameraError both carry the exception under "error", but they use
     * different message names and event keys, so subscribers can tell them apart.
     */
    public void postSdkError(CameraException error){
        HashMap<String, Object> map = createEventMap("DidReceiveError");
        map.put("error", error);
        EventMessage eventMessage = new EventMessage("FantagSDKEvent", map);
        subject.onNext(eventMessage);
    }

    public void postCameraError(CameraException error) {
        HashMap<String, Object> map = createEventMap("DidReceiveCameraError");
        map.put("error", error);
        EventMessage eventMessage = new EventMessage("FantagCaptureEvent", map);
        subject.onNext(eventMessage);
    }

    public void postUploadFailed() {
        EventMessage eventMessage = new EventMessage("FantagCaptureUploadFail", null);
        subject.onNext(eventMessage);
    }

    public void postWatermarkRemoved() {
        EventMessage eventMessage = new EventMessage("WatermarkRemoveEvent", null);
        subject.onNext(eventMessage);
    }

    public void postUploadComplete(String url){
        HashMap<String, Object> map = new HashMap<>();
        map.put("videoUrl", url);
        EventMessage eventMessage = new EventMessage("FantagCaptureUploadComplete", map);
        subject.onNext(eventMessage);
    }

    public void postWatermarkChanged(Watermark watermark){
        HashMap<String, Object> map = new HashMap<>();
        map.put("watermark", watermark);
        EventMessage eventMessage = new EventMessage("WatermarkChangeEvent", map);
        subject.onNext(eventMessage);
    }

    /**
     * Builds a new mutable map on each call, so the caller can add its own keys without touching
     * other messages.
     */
    public final HashMap<String, Object> createEventMap(String eventName) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("event", eventName);
        return map;
    }
}

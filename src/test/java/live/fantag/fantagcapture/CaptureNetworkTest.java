/*
 * Tests the capture library's networking against StandIn: initialize, the upload queue, error
 * reporting and token renewal. setUp starts StandIn, gives the device an id, and nulls the upload
 * singletons so each test gets a fresh queue and upload.db. It then reads the namespace from the
 * cloud token. Tests drive the library singleton, its upload manager, and a CaptureFragment opened
 * through launchWithConfiguration. They then check results at the service by GET (video, download)
 * and in the lists the Host listener fills. await pumps the main looper so callbacks posted there
 * run. holdQueue blocks the queue's thread so a test can set up or inspect state before an upload
 * starts.
 */
package live.fantag.fantagcapture;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import app.camera.core.CaptureFragment;
import app.camera.core.DisplayUtils;
import app.camera.util.EventMessage;
import app.camera.util.EventPublisher;
import app.upload.UploadManager;
import app.upload.db.VideoUpload;
import app.upload.db.VideoUploadDaoImpl;

import com.braromex.svcapture.StandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import live.fantag.fantagcapture.camera.CameraException;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.uploader.db.VideoUploadDB;
import live.fantag.fantagcapture.uploader.model.ApiRequest;
import live.fantag.fantagcapture.uploader.model.CreateVideoRequest;
import live.fantag.fantagcapture.uploader.model.FileUploadStatus;
import live.fantag.fantagcapture.uploader.model.UploadItem;
import live.fantag.fantagcapture.uploader.model.VideoAttributes;
import live.fantag.fantagcapture.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import retrofit2.HttpException;

/**
 * The library's network jobs (11, 16, 17 and its side of 10) against the stand-in, started the way
 * a host app starts them: FantagCapture.instance.initialize with the host's listener and the
 * token's audience as API root, launchWithConfiguration for the capture screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureNetworkTest {

    /** Start line and end line VideoUploader frames the file bytes with. */
    private static final String HEAD = "\n\n------***----\n", TAIL = "\n------***------\n";

    /**
     * Set in setUp for each test; used to initialise the library and open the capture screen.
     */
    private Application app;
    /**
     * The namespace the cloud's token belongs to; every service URL and createVideo call is built
     * on it.
     */
    private String ns;

    /** A host app's listener: hands out the stand-in's current token (or handOut), records the rest. */
    static class Host implements FantagCaptureListener {
        /**
         * The library calls the listener from its own threads while the test thread reads these
         * lists, so they are thread-safe lists.
         */
        final List<String> expired = new CopyOnWriteArrayList<>();
        final List<String> urls = new CopyOnWriteArrayList<>();
        final List<Throwable> errors = new CopyOnWriteArrayList<>();
        /**
         * Set by the test thread and read inside listener callbacks, hence volatile.
         */
        volatile String handOut;
        volatile boolean failOnError;

        @Override
        public Future<String> didFailSessionToken(String expiredSessionToken) {
            expired.add(expiredSessionToken);
            // The renewal is answered asynchronously. A non-null handOut replaces the cloud's real
            // token, which lets a test make the retry fail too.
            return CompletableFuture.supplyAsync(() -> handOut != null ? handOut : cloudToken(false).get("fantag_token").getAsString());
        }

        @Override
        public void didUploadHighlight(String videoURL) {
            urls.add(videoURL);
        }

        @Override
        public void didReceiveError(Throwable error) {
            errors.add(error);
            if (failOnError) {
                // The flag is cleared before throwing, so only the first error throws and later
                // errors are still recorded normally.
                failOnError = false;
                throw new IllegalStateException("host failed on " + error.getMessage());
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device has an id; Robolectric's has none until set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Singletons of earlier tests: a fresh queue and upload.db for this one.
        VideoUploadDB.instance = null;
        UploadManager.instance = null;
        FantagCapture.instance.uploadManager = null;
        // The namespace comes from the cloud's token response, so the tests follow whatever
        // StandIn hands out.
        ns = cloudToken(false).get("fantag_namespace").getAsString();
    }

    // ---- jobs

    /** Job 11: clock, token asked for when empty, pending uploads with an existing file resumed. */
    @Test
    public void initializeSyncsClockAsksForTokenAndResumesPendingUploads() throws Exception {
        File kept = clip("kept", 4096);
        byte[] bytes = Files.readAllBytes(kept.toPath());
        // Row duration 7 must come out at the service as 7000, as the assertion below shows. Row 5
        // points at a file that does not exist.
        VideoUpload resumed = new VideoUpload(7, null, kept.getPath(), "2024-05-01T10:00:00Z", false, true);
        VideoUpload missing = new VideoUpload(5, null, kept.getParent() + "/gone.mp4", "2024-05-01T10:01:00Z", false, true);
        VideoUploadDaoImpl dao = dao();
        // Rows go in through the DAO's insert adapter off the main thread, so they are pending
        // before initialize reads the table.
        offMain(() -> {
            dao.insertAdapter.insert(resumed);
            dao.insertAdapter.insert(missing);
            return null;
        });

        Host host = new Host();
        // An empty token makes initialize ask the listener for one, passing "" as the expired
        // token.
        FantagCapture.instance.initialize(app, ns, "", host, StandIn.serviceUrl);

        assertNotNull(FantagCapture.instance.kronosClock);
        // The synced clock must agree with the system clock within one minute.
        assertTrue(Math.abs(FantagCapture.instance.currentTimeInMillis() - System.currentTimeMillis()) < 60000);
        assertEquals(Collections.singletonList(""), host.expired);
        assertEquals(cloudToken(false).get("fantag_token").getAsString(), FantagCapture.instance.getToken());
        // Only the row whose file exists is uploaded; the missing one is still pending afterwards.
        await(() -> host.urls.size() == 1);
        JsonObject video = video(lastSegment(host.urls.get(0)));
        assertEquals(7000, video.get("duration").getAsLong());
        // The bytes stored at the service are the file wrapped in HEAD and TAIL.
        assertArrayEquals(framed(bytes), download(video));
        List<VideoUpload> left = offMain(() -> dao.queryByStatus(false));
        assertEquals(1, left.size());
        assertEquals(missing.filePath, left.get(0).filePath);
    }

    /**
     * Job 16: a kept clip goes through CaptureFragment.uploadClip: the video is created with its
     * details, the file sent with progress 10 to 100, the host gets the URL, the queue shows it.
     */
    @Test
    public void keptClipIsUploadedWithItsDetailsAndProgress() throws Exception {
        Host host = initialized();
        Map<String, Object> meta = new HashMap<>();
        meta.put("game_id", "g-7");
        Location where = new Location("gps");
        where.setLongitude(-8.25);
        where.setLatitude(41.5);
        // The service stores coordinates as [longitude, latitude], so -8.25 comes first in the
        // check below.
        CaptureFragment fragment = captureScreen(new Configuration.Builder().metaData(meta).location(where)
                .saveHighlightsToPhotos(false));
        File clip = clip("u16", 50000);
        byte[] bytes = Files.readAllBytes(clip.toPath());
        // The clip's duration is registered with the metadata shadow as 12000 ms, and the created
        // video must carry that value.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        Map<String, ArrayList<String>> tags = new HashMap<>();
        tags.put("fantag.io/tags", new ArrayList<>(Arrays.asList("goal", "home")));

        List<Integer> bar = new ArrayList<>();
        // The override records every value set on the bar, so the full progress sequence can be
        // checked after the upload.
        fragment.uploadProgressBar = new ProgressBar(fragment.getContext(), null, android.R.attr.progressBarStyleHorizontal) {
            @Override
            public synchronized void setProgress(int progress) {
                super.setProgress(progress);
                bar.add(progress);
            }
        };
        bar.clear();
        // The queue's thread is held, so the first upload is queued but does not start while the
        // same clip is requested again.
        CountDownLatch go = holdQueue();
        // On a device whose language writes other digits, the start time still goes out in ASCII.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            fragment.uploadClip(clip.getPath(), tags, Configuration.CameraCaptureMode.SVCMoment);
            await(() -> !FantagCapture.instance.getFileUploadStatus().isEmpty());
        } finally {
            Locale.setDefault(locale);
        }
        FileUploadStatus status = FantagCapture.instance.getFileUploadStatus().get(0);
        VideoUpload again = fragment.buildUploadRequest(clip.getPath(), tags, 12, Configuration.CameraCaptureMode.SVCMoment);
        // Starting the same clip again returns the status object already queued for it instead of
        // a new one.
        assertSame(status, FantagCapture.instance.uploadManager.startUpload(again));
        assertEquals(2, FantagCapture.instance.numItemsInUploadQueue());
        go.countDown();
        await(() -> !host.urls.isEmpty());

        // Bound at 0, 10 once the video exists, forward with the bytes to 100, then the panel resets.
        assertEquals(bar.toString(), Arrays.asList(0, 10), bar.subList(0, 2));
        assertEquals(bar.toString(), Arrays.asList(100, 0), bar.subList(bar.size() - 2, bar.size()));
        for (int i = 2; i < bar.size() - 1; i++) {
            // Between the leading 0, 10 and the trailing 100, 0, each progress value must be
            // strictly greater than the one before.
            assertTrue(bar.toString(), bar.get(i) > bar.get(i - 1));
        }
        assertEquals(100, fragment.uploadUpdate.getProgress());
        assertEquals(View.GONE, fragment.progressLayout.getVisibility());
        String id = fragment.uploadUpdate.getVideoId();
        assertEquals(StandIn.serviceUrl + "/namespaces/" + ns + "/videos/" + id, host.urls.get(0));
        JsonObject video = video(id);
        assertEquals(12000, video.get("duration").getAsLong());
        assertTrue(video.get("startedAt").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals("[-8.25,41.5]", video.getAsJsonObject("location").get("coordinates").toString());
        JsonObject labels = video.getAsJsonObject("metadata").getAsJsonObject("labels");
        assertEquals("g-7", labels.get("game_id").getAsString());
        assertEquals("moment", labels.get("fantag.io/category").getAsString());
        assertEquals("[\"goal\",\"home\"]", labels.get("fantag.io/tags").toString());
        assertArrayEquals(framed(bytes), download(video));
        // With saveHighlightsToPhotos off, the clip file is deleted once uploaded.
        assertFalse(clip.exists());
        UploadItem item = FantagCapture.instance.getUploadedItems().get(0);
        assertEquals(Arrays.asList(id, clip.getName(), host.urls.get(0)),
                Arrays.asList(item.getUploadId(), item.getFileName(), item.getUploadUrl()));
        assertTrue(FantagCapture.instance.getFileUploadStatus().isEmpty());
        assertEquals(2, FantagCapture.instance.getCompletedItemsInUploadQueue());
        assertEquals(0, FantagCapture.instance.numItemsInUploadQueue());
        // The stream completes: its entry is dropped and the queue subject gets the completed count.
        await(() -> FantagCapture.instance.uploadManager.uploadDisposables.isEmpty());
        Long completed = FantagCapture.instance.getUploadQueueSubject().getValue();
        assertTrue(completed != null && completed > 0);
    }

    /**
     * Job 17: camera and SDK errors reach the host and are reported to the service, the second one
     * too when the host's handler of the first throws.
     */
    @Test
    public void cameraAndSdkErrorsReachHostAndService() throws Exception {
        Host host = initialized();
        host.failOnError = true;
        // The nanoTime stamp makes both messages unique, so lines left in the shared reports file
        // by earlier runs cannot satisfy the wait.
        String stamp = " " + System.nanoTime();
        CameraException camera = new CameraException(8, "encoder stalled" + stamp);
        CameraException sdk = new CameraException(11, "disk full" + stamp);
        EventPublisher.instance.postCameraError(camera);
        EventPublisher.instance.postSdkError(sdk);
        await(() -> host.errors.size() == 2);
        // Both errors arrive in posting order, even though the handler threw on the first.
        assertEquals(Arrays.asList(camera, sdk), host.errors);
        Path reports = Paths.get("target/stub/reports.jsonl");
        await(() -> read(reports).contains("disk full" + stamp) && read(reports).contains("encoder stalled" + stamp));
        for (String line : Files.readAllLines(reports)) {
            if (line.contains("encoder stalled" + stamp)) {
                JsonObject report = JsonParser.parseString(line).getAsJsonObject();
                assertEquals("errors", report.get("kind").getAsString());
                // The report for camera error 8 uses the message as detail, the title "Video
                // error", and the code as a string.
                assertEquals("{\"detail\":\"encoder stalled" + stamp
                                + "\",\"title\":\"Video error\",\"status\":\"Error\",\"code\":\"8\"}",
                        report.getAsJsonObject("body").getAsJsonArray("errors").get(0).toString());
            }
        }
    }

    /**
     * Job 10, library side: a refused token is renewed through the host and the call retried once;
     * a second 401 gives up; with no host listener the 401 becomes SDK error 10.
     */
    @Test
    public void refusedTokenIsRenewedThroughHostOnceThenGivenUp() throws Exception {
        Host host = initialized();
        String first = FantagCapture.instance.getToken();
        // Forcing a new token at the cloud makes the library's current one refused. The call gets
        // a 401, asks the host for a token, and retries with the fresh one.
        String fresh = cloudToken(true).get("fantag_token").getAsString();
        assertNotNull(createVideo().getData().getId());
        assertEquals(Collections.singletonList(first), host.expired);
        assertEquals(fresh, FantagCapture.instance.getToken());

        host.handOut = "refused-too";
        // handOut makes renewal return a token the service refuses, and forcing again invalidates
        // the current one. Both attempts get 401 and the HttpException reaches the caller, with
        // one more renewal recorded.
        cloudToken(true);
        HttpException twice = assertThrows(HttpException.class, this::createVideo);
        assertEquals(401, twice.code());
        assertEquals(2, host.expired.size());

        // With no listener nothing can renew the token; the 401 is posted on the event subject as
        // a CameraException with code 10 under "error".
        FantagCapture.instance.setFantagCaptureListner(null);
        List<EventMessage> events = new CopyOnWriteArrayList<>();
        Disposable watch = EventPublisher.instance.subject.subscribe(events::add);
        assertEquals(401, assertThrows(HttpException.class, this::createVideo).code());
        watch.dispose();
        assertEquals(10, ((CameraException) events.get(0).payload.get("error")).errorCode);
    }

    // ---- rules the jobs rest on

    /**
     * getApi() is built on the root of each initialise; a root without a scheme gets https://, one
     * with http:// keeps it. The deprecated init, with no token and no listener, takes the default root.
     */
    @Test
    public void apiFollowsTheRootOfEachInitialize() throws Exception {
        Host host = new Host();
        String token = cloudToken(false).get("fantag_token").getAsString();
        FantagCapture.instance.initialize(app, ns, token, host, StandIn.serviceUrl.substring("https://".length()));
        assertEquals(StandIn.serviceUrl, FantagCapture.instance.getApiRootURL());
        assertNotNull(createVideo().getData().getId());
        FantagCapture.instance.initialize(app, ns, token, host, "127.0.0.1:9");
        // The call now fails with an IOException as its cause, showing getApi() was rebuilt on the
        // new root.
        assertTrue(assertThrows(RuntimeException.class, this::createVideo).getCause() instanceof IOException);
        FantagCapture.instance.initialize(app, ns, token, host, "http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9", FantagCapture.instance.getApiRootURL());
        FantagCapture.instance.setFantagCaptureListner(null);
        FantagCapture.instance.init(app, ns, "");
        assertEquals("https://api.capture-service.example", FantagCapture.instance.getApiRootURL());
    }

    /**
     * Cancel on the progress panel stops the upload and deletes the created video at the service;
     * after clearing the queue the same clip can be sent again.
     */
    @Test
    public void cancelOnProgressPanelStopsUploadAndDeletesVideo() throws Exception {
        Host host = initialized();
        CaptureFragment fragment = captureScreen(new Configuration.Builder());
        File clip = clip("u16c", 50000);
        CaptureFragment.setMomentPath(fragment, clip.getPath());
        CountDownLatch go = holdQueue(), clicked = new CountDownLatch(1);
        fragment.uploadClip(clip.getPath(), null, Configuration.CameraCaptureMode.SVCMoment);
        await(() -> !FantagCapture.instance.getFileUploadStatus().isEmpty());
        // The first progress update that carries a video id blocks on clicked. The upload thus
        // pauses after the video is created and before the bytes are sent, and the cancel click
        // lands in that pause.
        FantagCapture.instance.getFileUploadStatus().get(0).getUploadProgress().filter(u -> u.getVideoId() != null)
                .take(1).subscribe(u -> hold(clicked));
        go.countDown();
        await(() -> fragment.uploadUpdate != null);
        String id = fragment.uploadUpdate.getVideoId();
        assertNotNull(video(id));
        assertEquals(View.VISIBLE, fragment.progressLayout.getVisibility());
        fragment.cancelUploadButton.performClick();
        // Releases the blocked callback in case the cancel did not interrupt it; hold ends on
        // either.
        clicked.countDown();

        await(() -> video(id) == null);
        await(() -> FantagCapture.instance.getCompletedItemsInUploadQueue() == 2);
        assertEquals(View.GONE, fragment.progressLayout.getVisibility());
        assertTrue(FantagCapture.instance.getFileUploadStatus().isEmpty());
        assertTrue(host.urls.isEmpty());
        // A cancelled clip stays on disk.
        assertTrue(clip.exists());

        // Clearing the queue cancels too, and the same clip can then be sent again.
        VideoUpload upload = fragment.buildUploadRequest(clip.getPath(), null, 3, Configuration.CameraCaptureMode.SVCMoment);
        go = holdQueue();
        // clearUploads runs while the queue is held, so this upload is cancelled before it starts.
        FileUploadStatus cleared = FantagCapture.instance.uploadManager.startUpload(upload);
        FantagCapture.instance.clearUploads();
        go.countDown();
        // After clearing, the same request gets a new status object, and the clip is uploaded
        // once.
        assertNotSame(cleared, FantagCapture.instance.uploadManager.startUpload(upload));
        await(() -> host.urls.size() == 1);
    }

    /**
     * A failed upload (the service went down after creating the video) is kept in upload.db as
     * pending with its details, the host hears of it with the video id, and the next initialise
     * finishes it; a clip saved to photos stays on the device.
     */
    @Test
    public void failedUploadStaysPendingAndFinishesOnNextInitialize() throws Exception {
        Host host = initialized();
        File clip = clip("pending", 3000);
        byte[] bytes = Files.readAllBytes(clip.toPath());
        VideoUpload upload = new VideoUpload(9, new double[]{-8.25, 41.5}, clip.getPath(), "2024-05-01T10:00:00Z", true, true);
        upload.metaData = new HashMap<>(Collections.singletonMap("game_id", "g-9"));
        CountDownLatch go = holdQueue();
        FileUploadStatus status = FantagCapture.instance.uploadManager.startUpload(upload);
        List<String> ids = new CopyOnWriteArrayList<>();
        // Stopping StandIn on the first update with a video id lets the create succeed and makes
        // the byte upload fail.
        status.getUploadProgress().filter(u -> u.getVideoId() != null).take(1).subscribe(u -> {
            ids.add(u.getVideoId());
            StandIn.stop();
        });
        go.countDown();
        await(() -> !host.errors.isEmpty());

        CameraException error = (CameraException) host.errors.get(0);
        assertEquals(10, error.errorCode);
        // The host's error is code 10, and its message ends with the created video's id.
        assertTrue(error.getMessage(), error.getMessage().endsWith("Videoid : " + ids.get(0)));
        List<VideoUpload> pending = offMain(() -> dao().queryByStatus(false));
        assertEquals(1, pending.size());
        VideoUpload row = pending.get(0);
        assertEquals(Arrays.asList(clip.getPath(), ids.get(0), 9, "2024-05-01T10:00:00Z", true, upload.metaData),
                Arrays.asList(row.filePath, row.uploadId, row.durationSeconds, row.startTime, row.shouldSavePhoto, row.metaData));
        assertArrayEquals(upload.locationCoordinates, row.locationCoordinates, 0);

        StandIn.start();
        // Initialising again with the same token resumes the pending row, including its labels.
        FantagCapture.instance.initialize(app, ns, FantagCapture.instance.getToken(), host, StandIn.serviceUrl);
        await(() -> host.urls.size() == 1);
        JsonObject video = video(lastSegment(host.urls.get(0)));
        assertEquals("g-9", video.getAsJsonObject("metadata").getAsJsonObject("labels").get("game_id").getAsString());
        assertArrayEquals(framed(bytes), download(video));
        // This clip was marked to be saved to photos, so it stays on disk after the upload.
        assertTrue(clip.exists());
        assertTrue(offMain(() -> dao().queryByStatus(false)).isEmpty());
    }

    // ---- helpers

    private Host initialized() throws IOException {
        Host host = new Host();
        FantagCapture.instance.initialize(app, ns, cloudToken(false).get("fantag_token").getAsString(), host, StandIn.serviceUrl);
        return host;
    }

    /** The capture screen as launchWithConfiguration opens it. */
    private CaptureFragment captureScreen(Configuration.Builder config) {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FantagCapture.instance.launchWithConfiguration(host, config.build());
        FantagCaptureActivity activity = Robolectric.buildActivity(FantagCaptureActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.cameraFragment;
    }

    /** Keeps the upload queue's one thread busy until the returned latch opens. */
    private static CountDownLatch holdQueue() {
        CountDownLatch go = new CountDownLatch(1);
        // The queue's executor runs one task at a time, so this blocking task keeps uploads
        // waiting behind it.
        FantagCapture.instance.uploadManager.executor.execute(() -> hold(go));
        return go;
    }

    /** Waits for the latch; an interrupt (a disposed upload) ends the wait too. */
    private static void hold(CountDownLatch latch) {
        try {
            // The ten-second cap ends the hold even when a test never opens the latch.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    private static File clip(String user, int size) throws IOException {
        File file = new File(FileUtils.createHighlightFile(user, ".mp4"));
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content repeatable for a given size.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] framed(byte[] bytes) {
        // HEAD and TAIL are single-byte characters in ISO-8859-1, so their lengths equal their
        // byte counts. For a 4096-byte clip: 16 + 4096 + 17 = 4129 bytes.
        byte[] out = new byte[HEAD.length() + bytes.length + TAIL.length()];
        System.arraycopy(HEAD.getBytes(ISO_8859_1), 0, out, 0, HEAD.length());
        System.arraycopy(bytes, 0, out, HEAD.length(), bytes.length);
        System.arraycopy(TAIL.getBytes(ISO_8859_1), 0, out, HEAD.length() + bytes.length, TAIL.length());
        return out;
    }

    private ApiRequest<CreateVideoRequest> createVideo() {
        VideoAttributes attributes = new VideoAttributes(1000, "2024-05-01T10:00:00Z", null, null, null);
        // blockingFirst runs the call on the test thread and rethrows its failure, which is how
        // the HttpException and IOException cases reach assertThrows.
        return DisplayUtils.getApi().createVideo(ns, new ApiRequest<>(new CreateVideoRequest("videos", null, attributes)))
                .blockingFirst();
    }

    private static VideoUploadDaoImpl dao() {
        return (VideoUploadDaoImpl) VideoUploadDB.getInstance(RuntimeEnvironment.getApplication()).videoUploadDao();
    }

    /** Room refuses the main thread, which runs the test. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        // Waits up to ten seconds; an exception from the work comes back wrapped in
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get(10, TimeUnit.SECONDS);
    }

    interface Check {
        boolean done() throws Exception;
    }

    /** Runs the main looper until the check holds. */
    private static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs callbacks posted there; the short sleep gives background
            // threads time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String read(Path file) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), UTF_8) : "";
    }

    private static String lastSegment(String url) {
        // The video id is the last path segment of the URL handed to the host.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The video's attributes at the stand-in, null when it has none. */
    private JsonObject video(String id) throws IOException {
        // Authenticated with the library's current token, so a refused or outdated token fails the
        // 200 check inside get().
        byte[] body = get(StandIn.serviceUrl + "/namespaces/" + ns + "/videos/" + id, "Bearer " + FantagCapture.instance.getToken());
        return body == null ? null : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("attributes");
    }

    private static byte[] download(JsonObject video) throws IOException {
        return get(video.get("url").getAsString(), null);
    }

    static JsonObject cloudToken(boolean force) {
        try {
            String basic = Base64.getEncoder().encodeToString("producer:capture123".getBytes(UTF_8));
            // Basic authentication with the test account; force_new=1 asks for a new token and 0
            // returns the current one.
            byte[] body = get(StandIn.cloudUrl + "api/moments/token?force_new=" + (force ? 1 : 0), "Basic " + basic);
            return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The body of a GET, null on 404. */
    private static byte[] get(String url, String auth) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        int code = c.getResponseCode();
        if (code == 404) {
            // A 404 means no such video, which video() turns into null when checking for deletion;
            // any other status but 200 fails with the URL as message.
            return null;
        }
        assertEquals(url, 200, code);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}

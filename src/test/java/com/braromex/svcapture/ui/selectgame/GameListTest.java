/*
 * Tests the game-list screen and its two adapters. The first two tests sign in through AppRun and
 * read nested RecyclerViews: an outer row per day with a date label, and an inner list of cards.
 * rows() flattens these into strings, compared with expectations put() builds from instants in the
 * current default time zone. The third test feeds MomentAdapter and SelectGameAdapter Game and
 * Event objects parsed by Gson to pin the ordering and text rules. Tests change the default time
 * zone, so restoreZone puts back the one captured when the instance was made.
 */
package com.braromex.svcapture.ui.selectgame;

import static com.braromex.svcapture.AppRun.nav;
import static com.braromex.svcapture.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braromex.svcapture.AppRun;
import com.braromex.svcapture.R;
import com.braromex.svcapture.StandIn;
import com.braromex.svcapture.model.Event;
import com.braromex.svcapture.model.Game;
import com.braromex.svcapture.model.Momentable;
import com.braromex.svcapture.ui.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The game list, on a screen tall enough to lay out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2400dp")
public class GameListTest {

    /**
     * JUnit makes a new instance for each test, so this holds the zone in force before that test
     * changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Job 4: the stand-in's games and events under their local dates (in Tokyo, the game of
     * 2025-03-14 23:30 UTC and the event of 2025-03-15 00:00 UTC share Mar 15), the organisation
     * card first; refresh reloads; with the stand-in stopped a snackbar shows the error.
     */
    @Test
    public void gameListShowsCardsUnderLocalDates() throws Exception {
        // Tokyo is nine hours ahead of UTC, so instants late in the UTC day fall on the next local
        // day. put() formats with whatever zone is the default when it is called.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        MainActivity activity = AppRun.signedIn();
        RecyclerView list = activity.findViewById(R.id.momentsListView);

        // The second game from for_scoring starts relative to the current time. The later cards
        // are placed at fixed offsets from it: the game itself at +2 h from start, an event at +5
        // h, another game at +26 h.
        String hawks = JsonParser.parseString(AppRun.cloudGet("api/games/for_scoring"))
                .getAsJsonObject().getAsJsonArray("games").get(1).getAsJsonObject().get("start_time").getAsString();
        Instant start = Instant.parse(hawks).minus(Duration.ofHours(2));
        Map<String, List<String>> expected = new TreeMap<>();
        // The organisation card has no time; putting it at now files it under today's local date.
        // Its text has no %s, so String.format leaves it unchanged.
        put(expected, Instant.now(), "Organization");
        put(expected, Instant.parse("2025-03-14T23:30:00Z"), "%s - Baseball|Eagles at|Lions|Lions Field\nSpring 2025");
        put(expected, Instant.ofEpochMilli(1741996800000L), "%s - Event|Alumni Reunion||Lions Field");
        put(expected, start.plus(Duration.ofHours(2)), "%s - Basketball|Hawks at|Lions|Lions Arena\nSpring 2025");
        put(expected, start.plus(Duration.ofHours(5)), "%s - Event|Season Kick-off Night||Lions Plaza\nSpring 2025");
        put(expected, start.plus(Duration.ofHours(26)), "%s - Soccer|Lions at|Bears|Bears Stadium\nSpring 2025");
        // The TreeMap keys are yyyyMMdd strings, which sort in day order; within a day the cards
        // keep the order in which they were put.
        assertEquals(new ArrayList<>(expected.values()).toString(), rows(list).toString());
        // Worked example: 23:30 UTC plus nine hours gives 08:30 AM on the next local day, so the
        // first row opens with that game.
        assertTrue(rows(list).get(0).get(0).startsWith("Mar 15: 08:30 AM - Baseball"));

        // Game requests in StandIn's log are counted before the refresh, and the test waits for
        // exactly one more, so the second comparison sees reloaded data.
        long loads = gameLoads();
        activity.findViewById(R.id.refresh).performClick();
        waitFor(() -> gameLoads() == loads + 1);
        AppRun.idle(500);
        assertEquals(new ArrayList<>(expected.values()).toString(), rows(list).toString());

        // With StandIn stopped, the refresh fails to connect, and the snackbar shows the
        // connection error's message.
        StandIn.stop();
        activity.findViewById(R.id.refresh).performClick();
        waitFor(() -> AppRun.snackbar(activity) != null);
        // The snackbar text is also the failure message, so a different error is visible in the
        // report.
        assertTrue(AppRun.snackbar(activity), AppRun.snackbar(activity).startsWith("Failed to connect to /127.0.0.1"));
    }

    /** Job 7: tapping a game's card opens the capture-mode screen for that game; back returns. */
    @Test
    public void tappingACardOpensCaptureModeAndBackReturns() throws Exception {
        MainActivity activity = AppRun.signedIn();
        AppRun.tapCard(activity, "Hawks at");
        assertEquals(R.id.fantagFragment, nav(activity).getCurrentDestination().getId());
        // The tapped item reaches the capture-mode screen as the Parcelable argument "event".
        Momentable game = nav(activity).getCurrentBackStackEntry().getArguments().getParcelable("event");
        assertEquals(502, game.getId());
        assertTrue(activity.findViewById(R.id.momentCard).isShown());
        assertTrue(activity.findViewById(R.id.playActionCard).isShown());
        activity.findViewById(R.id.back).performClick();
        // The idle lets the back navigation and the list's reload settle before the card is
        // searched for.
        AppRun.idle(1500);
        assertEquals(R.id.selectGameFragment, nav(activity).getCurrentDestination().getId());
        assertTrue(AppRun.find(activity.getWindow().getDecorView(), "Hawks at") != null);
    }

    /**
     * Card rules: the organisation card comes first of its day wherever it stands in the list and
     * the rest go by start time; a game without both team names shows its name (with neither, no
     * name), without a sport its time alone; an event without a term shows its location alone.
     */
    @Test
    public void cardOrderAndTexts() {
        // UTC keeps the instants below from shifting when formatted.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Gson gson = new Gson();
        Momentable late = new Momentable(gson.fromJson("{id:1,name:'Open Practice',start_time:'2025-03-14T20:00:00.000Z',"
                + "details_string:'Gym',home_team_name:'Lions',term_name:'Spring'}", Game.class));
        // The event's start is an epoch-millisecond number while the game's is ISO text; the
        // adapter must order both by time.
        Momentable early = new Momentable(gson.fromJson("{id:2,name:'Gala',location:'Hall',start_time:1741939200000}", Event.class));
        MomentAdapter adapter = new MomentAdapter();
        // The organisation card, Momentable(17), is last in the input, yet the expected output
        // puts it first of the day.
        adapter.setData(Arrays.asList(new EventItem("20250314", new ArrayList<>(Arrays.asList(late, early, new Momentable(17))))));
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        // An exact measure and layout make the RecyclerView create and bind its children without
        // an activity, so rows() can read them.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        // The event shows its time, an empty team slot and its location. The game with only a home
        // team shows its name, then details and term.
        assertEquals("[[Mar 14: Organization, 08:00 AM - Event|Gala||Hall, 08:00 PM|Open Practice||Gym\nSpring]]",
                rows(list).toString());

        // A card used again for a game with neither team names nor a name shows no names.
        Momentable teams = new Momentable(gson.fromJson("{id:3,start_time:'2025-03-14T21:00:00.000Z',"
                + "away_team_name:'Eagles',home_team_name:'Lions'}", Game.class));
        Momentable bare = new Momentable(gson.fromJson("{id:4,start_time:'2025-03-14T22:00:00.000Z'}", Game.class));
        // The card adapter reuses MomentAdapter's diff callback and gets a click handler that does
        // nothing.
        SelectGameAdapter cards = new SelectGameAdapter(adapter.new MomentDiffCallback(), m -> { }, 0);
        cards.submitList(Arrays.asList(teams, bare));
        RecyclerView.ViewHolder card = cards.onCreateViewHolder(list, cards.getItemViewType(0));
        // The same holder is bound twice, first to a game with both teams and then to a bare one,
        // so texts from the first bind must be cleared by the second.
        cards.onBindViewHolder(card, 0);
        cards.onBindViewHolder(card, 1);
        List<String> texts = new ArrayList<>();
        texts(card.itemView, texts);
        // Only the time remains; the other three text views are empty.
        assertEquals("[10:00 PM, , , ]", texts.toString());
    }

    /**
     * Formats the instant in the current default zone. It adds the card, with %s replaced by
     * "hh:mm a", to the list for that local day. The first card of a day gets the "MMM dd: "
     * prefix, mirroring rows().
     */
    private static void put(Map<String, List<String>> rows, Instant at, String card) {
        ZoneId zone = TimeZone.getDefault().toZoneId();
        String day = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(zone).format(at);
        String label = DateTimeFormatter.ofPattern("MMM dd", Locale.US).withZone(zone).format(at);
        List<String> row = rows.computeIfAbsent(day, d -> new ArrayList<>());
        String text = String.format(card, DateTimeFormatter.ofPattern("hh:mm a", Locale.US).withZone(zone).format(at));
        row.add(row.isEmpty() ? label + ": " + text : text);
    }

    /** Each row's cards as "date: card, card", a card's texts joined by "|". */
    private static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < list.getChildCount(); r++) {
            View row = list.getChildAt(r);
            RecyclerView cards = row.findViewById(R.id.selectGameListView);
            List<String> texts = new ArrayList<>();
            for (int c = 0; c < cards.getChildCount(); c++) {
                List<String> parts = new ArrayList<>();
                texts(cards.getChildAt(c), parts);
                // The row's date label is prepended only to its first card, matching how put()
                // builds the expectations.
                texts.add((c == 0 ? ((TextView) row.findViewById(R.id.date)).getText() + ": " : "") + String.join("|", parts));
            }
            rows.add(texts);
        }
        return rows;
    }

    /**
     * Depth first: a view's own text comes before its children's, and children in index order.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** How many game-list requests the stand-in logged. */
    private static long gameLoads() {
        try {
            // The whole log is read on each call, so the count covers every request since it
            // began.
            return Files.readAllLines(Paths.get("target/stub.log")).stream().filter(l -> l.contains("GET /api/games/for_scoring")).count();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}

/*
 * Loads games and events for an organization and publishes them as a loading, success or error
 * Resource. On success, the data groups the moments by local yyyyMMdd start date in ascending key
 * order. Loading starts in the constructor and can be repeated with loadGames. Each load begins
 * with an organization moment when the id is all digits, then appends every game and every event
 * from the repository. The class also supplies the initial row, the organization moment plus a
 * mock game, which the fragment measures before real data arrives. Subscriptions are collected and
 * disposed when the view model is cleared.
 */
package com.braromex.svcapture.ui.selectgame;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.braromex.svcapture.ErrorUtil;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.api.Resource;
import com.braromex.svcapture.model.Event;
import com.braromex.svcapture.model.Game;
import com.braromex.svcapture.model.Momentable;
import com.braromex.svcapture.repository.GamesRepository;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SelectGameViewModel extends ViewModel {

    private String organizationId;
    private SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Formats in the default time zone, so grouping follows the device's local date.
     */
    private SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd");
    private CompositeDisposable disposable;
    /**
     * Updated with postValue from the repository callbacks, which is allowed from any thread.
     */
    private MutableLiveData<Resource<Map<String,ArrayList<Momentable>>>> _gameListLiveData = new MutableLiveData<>();
    private Momentable generalEvent;

    public SelectGameViewModel(String organizationId) {
        this.organizationId = organizationId;
        disposable = new CompositeDisposable();
        loadGames();
    }

    public LiveData<Resource<Map<String,ArrayList<Momentable>>>> getGamesListLiveData() {
        return _gameListLiveData;
    }


    public void loadGames(){

        ArrayList<Momentable> momentableEvents = new ArrayList<>();
        // An empty or non-numeric id adds no organization moment and leaves generalEvent
        // unchanged; a digit string beyond the int range makes parseInt throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(organizationId) && TextUtils.isDigitsOnly(organizationId)) {
            momentableEvents.add(new Momentable(Integer.parseInt(organizationId)));
            generalEvent = momentableEvents.get(0);
        } else {
            Util.log("SelectGame", "Expected to find an organization ID.");
        }
        // Observers see loading before the request's result.
        _gameListLiveData.postValue(Resource.loading());
        Disposable subscribe = new GamesRepository().loadGames().subscribe(gamesList -> {
              // A null result still posts success, grouping only the organization moment if there
              // is one.
              if (gamesList != null) {
                  List<Game> games = gamesList.getGames();
                  List<Event> events = gamesList.getEvents();
                  for (Game game : games) {
                      Momentable momentableGame = new Momentable(game);
                      momentableEvents.add(momentableGame);
                  }

                  for (Event event : events) {
                      Momentable momentableEvent = new Momentable(event);
                      momentableEvents.add(momentableEvent);
                  }

              }
              // Group by local date, sorted by date key
              TreeMap<String, ArrayList<Momentable>> eventByDate = new TreeMap<>();
              for (Momentable momentableEvent : momentableEvents) {
                  String localDate = ymdFormat.format(momentableEvent.getStartTime());
                  ArrayList<Momentable> momentableList;
                  // For example, moments starting at 08:00 and 21:29 local time on 2020-09-12
                  // share the key 20200912 and one list; the put after get-or-create keeps that
                  // list in the map.
                  if (eventByDate.get(localDate) != null) {
                      momentableList = eventByDate.get(localDate);
                  } else {
                      momentableList = new ArrayList<>();
                  }
                  momentableList.add(momentableEvent);
                  eventByDate.put(localDate, momentableList);
              }
              _gameListLiveData.postValue(Resource.success(eventByDate));

            }, (e)-> {
                    e.printStackTrace();
                    // Failures become an error Resource with ErrorUtil's description, which the
                    // fragment shows in a snackbar.
                    _gameListLiveData.postValue(Resource.error(ErrorUtil.getError(e).getDescription()));
                });
            // Kept so onCleared can dispose the request.
            disposable.add(subscribe);
    }

    public ArrayList<EventItem> getInitialItems() {
        Game mock = new Game(-1, "MUMBAI", "2020-09-12T21:29:00.000Z", "MUMBAI", "BHARAT TEST BASEBALL SEASON", "TEAM B ABCD EFGH", "MNOP QRST UVWX");
        ArrayList<Momentable> moment = new ArrayList<>();
        // Depends on generalEvent, so this needs a load that found a numeric organization id.
        moment.add(generalEvent);
        moment.add(new Momentable(mock));
        ArrayList<EventItem> eventItems = new ArrayList<>();
        // The row key comes from the organization moment's start time, in the yyyyMMdd form that
        // MomentAdapter parses.
        eventItems.add(new EventItem(ymdFormat.format(generalEvent.getStartTime()), moment));
        return eventItems;
    }

    @Override
    protected void onCleared() {
        // Disposes the pending repository subscriptions when the view model goes away.
        disposable.dispose();
        super.onCleared();
    }
}

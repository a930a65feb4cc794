package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.MusicServer;

/** Issue 5: the start-up sync with the music service. */
public class SyncTest {

    @Test
    public void startSyncStoresHostsAndOffersHotWords() throws Exception {
        Phone.start("sync");
        // first run: the sync brings the announcement, under it the guide; "Пропустить" and "Назад" close them
        Phone.waitFor("the announcement", () -> Phone.screen() instanceof AnnouncementScreen, 30000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the guide", () -> Phone.screen() instanceof TipsScreen, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the player", () -> Phone.screen() instanceof PlayingScreen, 5000);

        String[][] hosts = (String[][]) Phone.field(Controller.getInstance().getHostManager(), "hosts");
        assertEquals("http://audio1.music.example/audio/", hosts[0][0]);
        Phone.press(Phone.POUND);
        Phone.waitFor("the search", () -> Phone.screen() instanceof SearchScreen, 5000);
        assertArrayEquals(new String[] {"Северный Ветер", "Лесные Огни", "Bright Harbor", "Анна Звонова", "Nova Tide",
                "Кирилл Лунин"}, (String[]) Phone.field(Phone.screen(), "suggestions"));
    }

    @Test
    public void failedSyncLetsTheProgramGoOn() throws Exception {
        MusicServer server = Phone.start("sync");
        Phone.waitFor("the first sync's end", () -> Controller.getInstance().isSessionEnded(), 30000);
        Thread.sleep(500);
        View before = Phone.screen();
        server.setFailingPath(MusicServer.STARTUP_PATH);
        Field started = Controller.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(Controller.getInstance(), false);
        // The request count is taken before the second sync, so the wait below passes only once at
        // least one more request has reached the server.
        int seen = server.requests().size();

        Controller.getInstance().startSession(true); // the start-up sync again, now answered with HTTP 500
        Phone.waitFor("the failed sync", () -> server.requests().size() > seen, 10000);
        Phone.waitFor("the sync box to close", () -> Phone.screen() == before, 10000);
        assertTrue(Controller.getInstance().isSessionEnded());
        server.setFailingPath(null);
    }
}

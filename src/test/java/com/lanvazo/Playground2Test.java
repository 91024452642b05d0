/*
 * Checks how Playground2 reads the server's JSON through Gson, picks a display name, builds a
 * share link and survives a Parcel round trip. Two playgrounds drive every check: one with an
 * approved name and a slug, and one with NameStatus 0 and no slug.
 */
package com.lanvazo;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/** Rules that details, share, favorites and the screens passing a playground rest on. */
public class Playground2Test extends Harness {

    /**
     * Writes the playground into a fresh Parcel and reads it back through CREATOR.
     * setDataPosition(0) rewinds first, because writing leaves the position at the end and reading
     * from there would find no data.
     */
    private static Playground2 roundTrip(Playground2 playground) {
        Parcel parcel = Parcel.obtain();
        playground.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Playground2.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void nameLinkAndParcel() {
        Playground2 named = new Gson().fromJson("{\"PlaygroundId\": 1, \"Name\": \"Maple Street Park\", \"NameStatus\": 1,"
                + " \"Slug\": \"maple-street-park-1\", \"Latitude\": 40.0172, \"Longitude\": -105.2781, \"distanceAway\": 0.4,"
                + " \"ParkingInfo\": \"Street parking\", \"SpecialNotes\": \"Fenced\", \"ParkProvider\": \"Town\","
                + " \"Address\": \"1 Maple St\", \"FormattedAddress\": \"1 Maple St, Town\", \"VersionCreatedBy\": \"a@example.com\","
                + " \"VersionCreatedAt\": \"2024-05-04 10:15:00\", \"Flagged\": 1,"
                + " \"attributes\": [{\"Attribute\": \"Swings\", \"AttValue\": 1}, {\"Attribute\": \"Sand\", \"AttValue\": 0}],"
                + " \"images\": [{\"UrlSmall\": \"s.jpg\", \"UrlMedium\": \"m.jpg\", \"Url\": \"l.jpg\"}],"
                + " \"links\": [{\"LinkId\": \"1\", \"Name\": \"Park page\", \"Url\": \"https://parks.example.org/\", \"Status\": \"ACTIVE\"}]}",
                Playground2.class);
        Playground2 unnamed = new Gson().fromJson("{\"PlaygroundId\": 4, \"Name\": \"Old name\", \"NameStatus\": 0,"
                + " \"Latitude\": 40.0095, \"Longitude\": -105.2753}", Playground2.class);

        assertEquals("Maple Street Park", named.getName());
        // With NameStatus 0 the stored "Old name" is not shown; the name falls back to
        // "Playground" plus the id, 4.
        assertEquals("Playground 4", unnamed.getName());
        assertEquals("https://www.lanvazo.com/playground/index.html?pg=maple-street-park-1", named.getPGBLink());
        // Without a slug the link is a map search for that fallback name at the coordinates, with
        // "@" percent-encoded as %40.
        assertEquals("https://maps.google.com/maps?q=Playground+4+%4040.0095,-105.2753", unnamed.getPGBLink());

        // Equal JSON before and after shows that the fields getJSON emits, lists included, cross
        // the Parcel.
        assertEquals(named.getJSON(), roundTrip(named).getJSON());
        Playground2 copy = roundTrip(unnamed);
        assertEquals("Playground 4", copy.getName());
        assertEquals(0, copy.NameStatus);
        // The copy is the same playground in a set
        assertEquals(1, new HashSet<>(Arrays.asList(unnamed, copy)).size());
    }
}

/*
 * Checks DiscoveredPhoto.parse on one album page of five entries: a full photo, one with only an
 * id, one with only a url, a JSON null and a bare string. Only the entry with both id and url is
 * kept, with its url and its is_private flag.
 */
package com.lorrato.mgbottle.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveredPhotoTest {
    @Test
    public void albumPageKeepsOnlyPhotosWithIdAndUrl() throws Exception {
        JSONArray results = new JSONArray("[{\"id\":\"p1\",\"url\":\"photo/image/a.jpg\",\"is_private\":true},"
                + "{\"id\":\"p2\"},{\"url\":\"photo/image/c.jpg\"},null,\"p4\"]");
        List<DiscoveredPhoto> photos = DiscoveredPhoto.parse(results);
        assertEquals(1, photos.size());
        assertEquals("photo/image/a.jpg", photos.get(0).photoURL);
        assertTrue(photos.get(0).isPrivate);
    }
}

/*
 * Robolectric unit tests of download rules that need no server. Five DownloadInfo rows, one per
 * state, feed the category filter and the sort comparator of DownloadsSectionFragment, which are
 * both reached by reflection. The tests also check Utility's size, progress and ETA helpers and a
 * Parcel round trip for Transfer and Preferences.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.os.Parcelable;

import it.jalrarel.android.bean.Category;
import it.jalrarel.android.bean.EMuleContext;
import it.jalrarel.android.bean.emule.DownloadInfo;
import it.jalrarel.android.bean.emule.Preferences;
import it.jalrarel.android.bean.emule.Transfer;
import it.jalrarel.android.fragment.DownloadsSectionFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    private static DownloadInfo download(String name, String state, String type, String category, String size,
            String completed, String speed) {
        DownloadInfo d = new DownloadInfo();
        d.setFname(name);
        d.setDownState(state);
        d.setFileType(type);
        d.setCategory(category);
        d.setSize(size);
        d.setCompleted(completed);
        d.setSpeed(speed);
        // The name doubles as the hash, so each row has a different hash.
        d.setFilehash(name);
        return d;
    }

    /**
     * Rows a and e share Movies, c and d are Uncategorized, and a and c are Video.
     */
    private final List<DownloadInfo> downloads = Arrays.asList(
            download("a", "downloading", "Video", "Movies", "700.00 MB", "350.00 MB", "100"),
            download("b", "complete", "Audio", "Music", "8.00 MB", "8.00 MB", ""),
            download("c", "paused", "Video", "Uncategorized", "3.00 GB", "512.00 MB", ""),
            download("d", "stopped", "Document", "Uncategorized", "2.00 MB", "0.00 KB", ""),
            download("e", "error", "Archive", "Movies", "140.00 MB", "70.00 MB", ""));

    private final DownloadsSectionFragment fragment = new DownloadsSectionFragment();

    @SuppressWarnings("unchecked")
    private String filter(int id, String name) throws Exception {
        // The fragment is never attached, so the test gives it an empty EMuleContext through
        // mEMuleContext, a field on the superclass.
        Field context = fragment.getClass().getSuperclass().getDeclaredField("mEMuleContext");
        context.setAccessible(true);
        context.set(fragment, new EMuleContext());
        Method filter = DownloadsSectionFragment.class.getDeclaredMethod("filterByCategory", List.class, Category.class);
        filter.setAccessible(true);
        List<DownloadInfo> result = (List<DownloadInfo>) filter.invoke(fragment, downloads, new Category(id, name));
        if (result == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (DownloadInfo d : result)
            sb.append(d.getFname());
        // Joins the matching names in list order. For example, rows a and c give ac.
        return sb.toString();
    }

    @Test
    public void categoriesFilterByStateTypeOrName() throws Exception {
        assertEquals("abcde", filter(0, "All"));
        // Negative ids choose built-in rules by state or type, while the positive id 2 matches by
        // the name Music and gives b.
        assertEquals("cd", filter(-1, "Uncategorized"));
        assertEquals("acde", filter(-2, "Incomplete"));
        assertEquals("b", filter(-3, "Completed"));
        assertEquals("a", filter(-5, "Downloading"));
        assertEquals("e", filter(-6, "Erroneous"));
        // Paused (-7) takes both the paused and the stopped row. Ever seen complete (-8) returns
        // null instead of a list.
        assertEquals("cd", filter(-7, "Paused"));
        assertNull(filter(-8, "Ever seen complete"));
        assertEquals("ac", filter(-9, "Video"));
        assertEquals("b", filter(2, "Music"));
    }

    private List<String> sorted(int orderBy, boolean asc) throws Exception {
        // The comparator is a non-static inner class, so its constructor takes the fragment as an
        // extra first argument.
        Class<?> type = Class.forName(DownloadsSectionFragment.class.getName() + "$DownloadInfoComparator");
        Constructor<?> constructor = type.getDeclaredConstructor(DownloadsSectionFragment.class, int.class, boolean.class);
        constructor.setAccessible(true);
        @SuppressWarnings("unchecked")
        Comparator<DownloadInfo> comparator = (Comparator<DownloadInfo>) constructor.newInstance(fragment, orderBy, asc);
        List<DownloadInfo> list = new ArrayList<DownloadInfo>(downloads);
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<String>();
        for (DownloadInfo d : list)
            names.add(d.getFname());
        return names;
    }

    @Test
    public void theComparatorsFirstDirectionIsAToZAndLargestFirst() throws Exception {
        // With asc false, order 1 sorts names from a to z; asc true reverses that.
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), sorted(1, false));
        assertEquals(Arrays.asList("e", "d", "c", "b", "a"), sorted(1, true));
        // Order 3 with asc false puts the largest size first: c at 3 GB, then a at 700 MB, e at
        // 140 MB, b at 8 MB and d at 2 MB.
        assertEquals(Arrays.asList("c", "a", "e", "b", "d"), sorted(3, false));
        // Order 4 matches progress, largest first. b is full, a and e are half done, c is 512 MB
        // of 3 GB and d is at zero. The tie between a and e keeps list order, because
        // Collections.sort is stable.
        assertEquals(Arrays.asList("b", "a", "e", "c", "d"), sorted(4, false));
        // a, the only row with a speed, must come first under order 6.
        assertEquals("a", sorted(6, false).get(0));
    }

    @Test
    public void sizesProgressAndEta() {
        // 1.5 MB is 1.5 × 1,048,576 = 1,572,864 bytes. 2 GB is 2 × 1,073,741,824 bytes, which is
        // past the int range, so the helper returns a long.
        assertEquals(1572864L, Utility.toBytes("1.5 MB"));
        assertEquals(2147483648L, Utility.toBytes("2.00 GB"));
        assertEquals(0L, Utility.toBytes(null));
        // Null or unparsable text gives 0 rather than an exception.
        assertEquals(0L, Utility.toBytes("unknown"));
        assertEquals(50, Utility.getProgress("700.00 MB", "350.00 MB", 100));
        assertEquals(0, Utility.getProgress("0 KB", "0 KB", 100));
        // 350 MB left at 100 KB/s: 3584 s
        assertEquals("59m 44s", Utility.getEta(downloads.get(0), 4));
        assertEquals("1h ", Utility.getEta(downloads.get(0), 1));
        // The complete download b, with an empty speed, has no ETA and gives -.
        assertEquals("-", Utility.getEta(downloads.get(1), 4));
    }

    private static <T> T parcelAndBack(Parcelable object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or the creator would start past
        // the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void aParceledTransferOrPreferencesKeepsItsServerInformation() {
        Transfer transfer = new Transfer();
        transfer.setVersion("0.50a");
        transfer.setCatBox("<select></select>");
        Transfer t = parcelAndBack(transfer, Transfer.CREATOR);
        assertEquals("0.50a", t.getVersion());
        assertEquals("<select></select>", t.getCatBox());

        Preferences preferences = new Preferences();
        preferences.setVersion("0.50a");
        preferences.setMaxUpVal(50);
        Preferences p = parcelAndBack(preferences, Preferences.CREATOR);
        assertEquals("0.50a", p.getVersion());
        assertEquals(Integer.valueOf(50), p.getMaxUpVal());
    }
}

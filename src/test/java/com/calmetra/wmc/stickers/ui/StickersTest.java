package com.calmetra.wmc.stickers.ui;

import static com.calmetra.wmc.store.StoreTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.store.StoreTestSupport;
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class StickersTest {

    @Before
    public void setUp() throws Exception {
        StoreTestSupport.loadCatalogue();
        StoreTestSupport.install("animals", null);
    }

    /** The job: the packages list shows the installed package; its picker returns the chosen sticker. */
    @Test
    public void installedPackageIsListedAndItsStickerPicked() throws Exception {
        StickerPackagesListActivity list = Robolectric.buildActivity(StickerPackagesListActivity.class,
                IntentCreator.Store.openStickerList(RuntimeEnvironment.getApplication())).setup().get();
        settle();
        ListView packages = (ListView) list.findViewById(R.id.lv_stickers);
        assertEquals(1, packages.getAdapter().getCount());

        packages.performItemClick(packages.getAdapter().getView(0, null, packages), 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(StickerPickerActivity.class.getName(), opened.intent.getComponent().getClassName());

        StickerPickerActivity picker = Robolectric.buildActivity(StickerPickerActivity.class, opened.intent).setup().get();
        settle();
        GridView grid = (GridView) picker.findViewById(R.id.sticker_grid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(result.getStringExtra("it.fastweb.tryllo.intent.extra.STICKER").endsWith("/two.png"));

        List<Sticker> recent = StoreManager.getInstance().getRecentStickers();
        assertEquals("two", recent.get(0).getName());
    }
}

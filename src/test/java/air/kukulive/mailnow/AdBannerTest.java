/*
 * Checks that launch places exactly one AdView in the ad container, sized to the screen's full
 * pixel width. It then checks that a landscape configuration change replaces that banner with a
 * new AdView, leaving one child, not two.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

public class AdBannerTest extends AppTestBase {

    @Test
    public void bannerSitsInItsContainerAndIsRebuiltOnConfigurationChange() {
        launch();
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        assertEquals(1, container.getChildCount());
        View banner = container.getChildAt(0);
        assertTrue(banner instanceof AdView);
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so this only passes if the banner
        // gets an explicit pixel width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, banner.getLayoutParams().width);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Copying the current configuration means only the orientation differs; the 100 ms idle
        // lets the rebuild work posted by the change run.
        controller.configurationChange(landscape);
        idle(100);

        assertEquals(1, container.getChildCount());
        // A child count of 1 together with a different instance shows the old banner was removed
        // before the new one was added.
        assertNotSame(banner, container.getChildAt(0));
        assertTrue(container.getChildAt(0) instanceof AdView);
    }
}

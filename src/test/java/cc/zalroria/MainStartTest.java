/*
 * Opens Main without a Phone, so no server is configured, and waits up to Waits' 20-second limit
 * for the last bubble to be an error sentence. That sentence must offer Try Again! as its first
 * choice and must follow at least one earlier bubble.
 */
package cc.zalroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import cc.zalroria.activities.Main;
import cc.zalroria.types.Sentence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Test
    public void opensWithTryAgainWhenNoServerAnswers() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView bubbles = (ListView) main.findViewById(R.id.listViewBubbles);
        Sentence last = Waits.until(() -> {
            Sentence s = (Sentence) bubbles.getAdapter().getItem(bubbles.getAdapter().getCount() - 1);
            return s.getTypeByIntent() == Sentence.SentenceTypeByIntent.ERROR ? s : null;
        });
        assertEquals("Try Again!", last.getChoices().get(0).getName());
        assertTrue(bubbles.getAdapter().getCount() >= 2);
    }
}

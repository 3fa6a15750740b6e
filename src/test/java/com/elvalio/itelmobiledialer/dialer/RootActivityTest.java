package com.elvalio.itelmobiledialer.dialer;

import android.view.ViewGroup;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RootActivityTest extends AppTest {
    @Test
    public void startsOnTheDialerTabAndThePadEntersDigits() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        assertEquals(4, ((ViewGroup) root.findViewById(R.id.tab_dialer).getParent()).getChildCount());
        ITelMobileDialerGUI gui = root.dialer();
        assertSame(gui.getWindow().getDecorView(), ((ViewGroup) root.findViewById(R.id.root_content)).getChildAt(0));
        gui.findViewById(R.id.button_5).performClick();
        assertEquals("5", gui.numberView.getText().toString());
    }
}

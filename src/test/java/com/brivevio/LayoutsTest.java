package com.brivevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;

import org.robolectric.RuntimeEnvironment;

import com.brivevio.databinding.ActivityMainBinding;
import com.brivevio.databinding.FragmentConfigBinding;
import com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void mainAndConfigLayoutsBindInTheAppTheme() {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        assertEquals(main.getRoot(), main.mainApp);
        assertEquals("Brivevio", main.toolbar.toolbarTitle.getText().toString());
        assertTrue(AnchorBottomSheetBehavior.from(main.loggerApp.bottomSheet) != null);

        FragmentConfigBinding config = FragmentConfigBinding.inflate(inflater);
        assertTrue(config.btnVpnSetup.getBackground() instanceof StateListDrawable);
        assertTrue(config.uuidArea.getBackground() instanceof GradientDrawable);
    }
}

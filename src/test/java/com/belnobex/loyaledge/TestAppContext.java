package com.belnobex.loyaledge;

import com.belnobex.loyaledge.kiosk.AppContext;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The real AppContext for tests. Robolectric creates the application for every test in one class
 * loader, so Picasso's singleton from the test before is cleared first.
 */
public class TestAppContext extends AppContext {

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

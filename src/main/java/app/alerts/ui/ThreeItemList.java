package app.alerts.ui;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ThreeItemList {
    public static List listOf3(Object obj, Object obj2, Object obj3) {
        // Arguments keep their order in a fresh array per call.
        return i_2.a(new Object[]{obj, obj2, obj3});
    }
}

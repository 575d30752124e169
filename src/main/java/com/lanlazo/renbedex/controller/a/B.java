package com.lanlazo.renbedex.controller.a;

import com.lanlazo.renbedex.core.Frame;
import com.lanlazo.renbedex.core.UserAction;
import com.lanlazo.renbedex.face.RenbeDexFaceAnalyzer;

public interface B {

    /**
     * Nested helper whose static method accepts a frame processor and does nothing with it.
     */
    abstract class a_2 {
        public static void a(B frameProcessor) {
        }
    }

    void a();

    // Turns a frame and its processed face analysis into the next user action.
    UserAction b(Frame frame, RenbeDexFaceAnalyzer.Result.Processed result);
}

package utils;

import atws.shared.util.ObjectCallback;

public interface StringCallback extends ObjectCallback {
    void onError2(String errorCode);
}

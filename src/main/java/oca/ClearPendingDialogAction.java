package oca;

import app.oca.OneCancelsAnotherRule;

import com.google.gson.annotations.SerializedName;

/**
 * The OCA part of the order rules JSON, read by Gson. The key "oca" was chosen here (the stand-in
 * server writes the same); without it restriction() is null.
 */
public class ClearPendingDialogAction {

    @SerializedName("oca")
    private OneCancelsAnotherRule oca;

    public OneCancelsAnotherRule restriction() {
        return oca;
    }
}

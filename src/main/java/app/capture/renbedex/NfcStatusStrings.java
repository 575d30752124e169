package app.capture.renbedex;

import atws.app.R;

/**
 * The texts of the NFC reading stages under the name the code reads them by:
 * NfcStatusStrings.passportIdleFrontTop is R.string.passportIdleFrontTop.
 */
public class NfcStatusStrings extends R.string {
}

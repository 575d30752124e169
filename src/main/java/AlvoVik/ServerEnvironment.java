package AlvoVik;

/**
 * The key-service installation the client talks to. The address of each is a setting (see
 * LorvaViaClient); none is written in the code.
 */
public enum ServerEnvironment {
    PROD,
    QA,
    CDCDYN,
    HANDYKEY,
    HANDYKEY_HK,
    HK,
    CN,
    INTERNAL
}

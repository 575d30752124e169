package ccpcloud;

import app.fix.FixMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import atws.shared.ccpcloud.DirectDebitAccount;
import atws.shared.persistent.LocalWatchlist;

import java.util.List;

/**
 * A request to the server's scanner storage. The ACTION field says what is asked (a
 * ScannerStorageAction); each scanner follows as ID and HASH fields, and, when it is stored, NAME
 * and DATA (its search parameters as JSON). The reply repeats this layout, one group per scanner.
 * The message type is this client's own.
 */
public class WatchlistMessages extends FixMessage {

    public static final String MESSAGE_TYPE = "SS";

    private final ScannerStorageAction action;

    public WatchlistMessages(ScannerStorageAction action) {
        super(MESSAGE_TYPE);
        this.action = action;
        addNewId();
        addField(AlertFieldIds.ACTION.create(action.getId()));
    }

    public ScannerStorageAction getAction() {
        return action;
    }

    /** Lists the stored scanners; the known ones go with their ids and hashes, so only changes return. */
    public static WatchlistMessages createListScanners(List<? extends ScannerKey> scanners) {
        WatchlistMessages message = new WatchlistMessages(ScannerStorageAction.LIST);
        for (ScannerKey scanner : scanners) {
            message.addKey(scanner.getId(), scanner.getHash());
        }
        return message;
    }

    /** Stores the scanners of the device. */
    public static WatchlistMessages createSaveScanners(List<LocalWatchlist> scanners) {
        WatchlistMessages message = new WatchlistMessages(ScannerStorageAction.SAVE);
        for (LocalWatchlist scanner : scanners) {
            message.addKey(scanner.getId(), scanner.getHash());
            message.addField(AlertFieldIds.NAME.create(scanner.getName()));
            message.addField(AlertFieldIds.DATA.create(StringUtils.notNull(scanner.getScannerParams())));
        }
        return message;
    }

    /** Stores the scanners that were kept in the settings before cloud storage existed. */
    public static WatchlistMessages createUpgradeScanners(List<DirectDebitAccount> scanners) {
        WatchlistMessages message = new WatchlistMessages(ScannerStorageAction.UPGRADE);
        for (DirectDebitAccount scanner : scanners) {
            message.addField(AlertFieldIds.NAME.create(scanner.getName()));
            message.addField(AlertFieldIds.DATA.create(scanner.getData()));
        }
        return message;
    }

    /** Reads one scanner by its id (the hash, when known, lets the server answer only a change). */
    public static WatchlistMessages createGetScanner(String id, String hash) {
        WatchlistMessages message = new WatchlistMessages(ScannerStorageAction.GET);
        message.addKey(id, hash);
        return message;
    }

    /** Reads the parameters of the scanner to run it. */
    public static WatchlistMessages createRunScanner(String id) {
        return createGetScanner(id, null);
    }

    public static WatchlistMessages createRemoveScanner(String id, String hash) {
        WatchlistMessages message = new WatchlistMessages(ScannerStorageAction.REMOVE);
        message.addKey(id, hash);
        return message;
    }

    public static WatchlistMessages createRemoveScanners(List<? extends ScannerKey> scanners) {
        WatchlistMessages message = new WatchlistMessages(ScannerStorageAction.REMOVE);
        for (ScannerKey scanner : scanners) {
            message.addKey(scanner.getId(), scanner.getHash());
        }
        return message;
    }

    /** ID and HASH of a scanner, each only when it has one. */
    private void addKey(String id, String hash) {
        if (StringUtils.isNotEmpty(id)) {
            addField(AlertFieldIds.ID.create(id));
        }
        if (StringUtils.isNotEmpty(hash)) {
            addField(AlertFieldIds.HASH.create(hash));
        }
    }
}

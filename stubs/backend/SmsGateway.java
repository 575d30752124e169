/*
 * Stand-in for the SMS gateway (not a real one), which also places voice calls and sends e-mails:
 * the stand-in's login codes (Logins, XYZ 774) go through it to the user's phone (the number the
 * key service holds for the user) or e-mail address. It keeps the last message to each user and
 * logs it; a test reads the code there, as the user's phone (or mailbox) shows it.
 */
package backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The SMS gateway of the stand-in's login codes. */
public final class SmsGateway {

    /** User to the last message sent: channel (SMS, voice, e-mail), address, code. */
    final Map<String, String[]> last = new ConcurrentHashMap<>();

    /** Sends the user's code by the channel: to the user's phone, or e-mail address for "e-mail". */
    void send(String user, String channel, String code) {
        String to = "e-mail".equals(channel) ? user + "@standin.example" : KeyService.phoneOf(user);
        last.put(user, new String[] {channel, to, code});
        StandInServer.log(channel + " to " + to + ": your login code is " + code);
    }

    /** The last message sent to the user (channel, address, code), or null. */
    public String[] lastTo(String user) {
        return last.get(user);
    }
}

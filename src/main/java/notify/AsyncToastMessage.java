package notify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message pushed to the user while the app runs: an optional title and the actions it offers,
 * each a text and the page it opens.
 */
public class AsyncToastMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_title;
    private final ArrayList<Action> m_actions;

    public AsyncToastMessage(String title, List<Action> actions) {
        m_title = title;
        m_actions = actions != null ? new ArrayList<>(actions) : new ArrayList<>();
    }

    public String title() {
        return m_title;
    }

    public List<Action> actions() {
        return Collections.unmodifiableList(m_actions);
    }

    /**
     * One action of the message: its label and the URL it opens.
     */
    public static class Action implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String m_text;
        private final String m_url;

        public Action(String text, String url) {
            m_text = text;
            m_url = url;
        }

        public String text() {
            return m_text;
        }

        public String url() {
            return m_url;
        }
    }
}
